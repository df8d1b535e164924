/*
 * Shows a portrait QWERTY symbol keypad from an XML layout and turns its key presses into editor
 * input through the shared IME service. init stores the service and shared data and loads the
 * layout; startInput, which depends on it, resets to page 1 of 2 and applies the add-word rule for
 * input type 18. onClick picks each key's code for the current page and sends a character, a
 * simulated delete or enter, an arrow key, a page flip, a hide request or a switch back to the
 * portrait primary SIP.
 */
package com.htc.android.htcime.ezsip.symsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;

public class PortQweSymSIPView extends KeyboardView implements IHTCSIP
{
    private static final String TAG = "PortQweSymSIPView";

    /**
     * Descriptor returned by getSIPData; sipHeight is filled in init after the layout loads.
     */
    private HTCSIPData mMyData = new HTCSIPData();

    public PortQweSymSIPView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mMyData.sipName = "Portrait Qwerty Symbol";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 3;
        mMyData.isWCLVisible = false;
    }

    public void init(HTCIMEService htcIMM)
    {
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();

        Keyboard symbolKeypad = new Keyboard(mContext, R.xml.qwe_symbol_sip);

        setKeyboard(symbolKeypad);
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0, 2);
        mSIP_ID = 0;
        // 251658240 is the same value as the 0xf000000 mask onClick applies to character codes.
        mSIP_LP_ID = 251658240;
    }

    public HTCSIPData getSIPData()
    {
        return mMyData;
    }

    public void startInput()
    {
        init_lpd_data();
        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        previewDismiss();

        // Two pages starting at page 1; the -12 key alternates them.
        mKeyboard.mTotalPage = 2;
        mKeyboard.setPage(1);

        // Input type 18 sets add-word mode, which disables key -4 and makes space do nothing;
        // other types clear it.
        switch (mHTCIMMData.mInputMethodType) {
            case 18:
                AddWordDisableButtons(true);
                break;
            default:
                AddWordDisableButtons(false);
                break;
        }
        
        mShiftState = 1;

        setStatusIcon();
        mKeyboard.setImeOptions(mHTCIMMData.mInputFieldAttribute.imeOptions);

        invalidateAll();
    }

    public void restartInput()
    {

    }

    public void finishInput()
    {
        closing();
    }

    public void setStatusIcon()
    {
    }

    public void onCursorChanged()
    {

    }

    public boolean handleBack() // Handle the back key for each IMM.
    {
        return false;
    }
    
    /**
     * Stores the flag read by the space case in onClick and disables key -4 while it is true; a
     * layout without key -4 only gets the flag.
     */
    public void AddWordDisableButtons(boolean disable){
        mAddWordFlag = disable;
        Keyboard.Key key = mKeyboard.getKey(-4);
        if (key != null) {
            key.setEnable(!mAddWordFlag);
        }
    }

    public void onClick(int ButtonIndex, int pos_x, int pos_y)
    {

        Keyboard.Key tmpKey = mKeys[ButtonIndex];
        
        int keyCode = tmpKey.codes[0];
        // With one code per page, codes {33, 64} on page 2 give 64; a key with a single code uses
        // codes[0] on both pages.
        if (tmpKey.codes.length >= mKeyboard.mPage && mKeyboard.mPage > 0)
        {
            keyCode = tmpKey.codes[mKeyboard.mPage - 1];
        }
        switch (keyCode)
        {
            case -11:
            	mHTCIMMData.mForceUpdateSIP = true;
                mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);
                break;
            case -4: // hidden symbol sip.
                mHTCIMM.mHTCIMMView.hideIMMView();
                break;
            case ' ':
            	// Outside add-word mode, space passes the platform space key code unmasked and
            	// then returns to the primary SIP.
            	if(!mAddWordFlag){ // for add words
    				sendKeyEvent(KeyEvent.KEYCODE_SPACE);
    				mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);
            	}
                break;
            case -5:		// send FAKE event
            	mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_DEL);
            	break;
            case 10:	// send FAKE event
				mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                break;
            // Key text is sent as masked characters inside one batch edit, and is dropped when
            // there is no input connection.
            case -13:
            {
                InputConnection ic = mHTCIMM.getCurrentInputConnection();
                if (ic != null)
                {
                	ic.beginBatchEdit();
                	for (int i = 0; i < tmpKey.text.length(); i++)
                	{
                        sendKeyEvent(tmpKey.text.charAt(i) | 0xf000000);
                	}
                	ic.endBatchEdit();
                }
            }
                break;

            case -12:
            {
                // Any page other than 1 returns to 1, so presses alternate 1, 2, 1.
                if (mKeyboard.mPage == 1)
                {
                    mKeyboard.mPage = 2;
                }
                else
                {
                    mKeyboard.mPage = 1;
                }
                mKeyboard.setPage(mKeyboard.mPage);

                invalidateAll();
            }
            break;

            // Codes -18 to -21 become the four cursor directions through the service's arrow-key
            // path.
            case -20:
            {
        		mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
            }
                break;

            case -19:
            {
        		mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
            }
                break;

            case -18:
            {
        		mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
            }
                break;

            case -21:
            {
        		mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
                break;
            default:
            	// send the code as a unicode character event
            	sendKeyEvent(0xf000000 | keyCode);
                break;
        }

    }

	@Override
	public void notify(int action, int iParam, String sParam) {
		
	}
}
