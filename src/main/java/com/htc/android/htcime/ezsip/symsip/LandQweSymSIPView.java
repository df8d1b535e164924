/*
 * Shows a landscape QWERTY symbol keypad built from an XML layout and turns its key presses into
 * editor input through the shared IME service. init stores the service and its shared data and
 * loads the layout. startInput must follow it: it resets the keypad to page 1 of 2 and enables or
 * disables keys by the current input method type. onClick picks each key's code for the current
 * page, then sends a character, a simulated delete or enter, an arrow key, a page flip, a hide
 * request or a switch back to the landscape primary SIP.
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

public class LandQweSymSIPView extends KeyboardView implements IHTCSIP
{
    private static final String TAG = "LandQweSymSIPView";

    /**
     * Descriptor returned by getSIPData; the constructor fills its fixed identity fields and init
     * adds sipHeight once the layout is loaded.
     */
    private HTCSIPData mMyData = new HTCSIPData();

    public LandQweSymSIPView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mMyData.sipName = "Landscape Qwerty Symbol";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 1;
        mMyData.isWCLVisible = false;
    }

    public void init(HTCIMEService htcIMM)
    {
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();

        Keyboard symbolKeypad = new Keyboard(mContext, R.xml.land_qwe_symbol_sip);

        setKeyboard(symbolKeypad);
        // Height is read from mKeyboard only after setKeyboard has been handed the layout, so it
        // describes the symbol keypad.
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0, 3);
        mSIP_ID = 0;
        // 251658240 is the same value as the 0xf000000 mask that onClick ORs into character codes.
        mSIP_LP_ID = 251658240;
    }

    public HTCSIPData getSIPData()
    {
        return mMyData;
    }

    /**
     * Relies on init having run, since it uses mKeyboard and mHTCIMMData set there.
     */
    public void startInput()
    {
        init_lpd_data();
        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        previewDismiss();

        // Two pages, starting on page 1; the -12 key in onClick flips between them.
        mKeyboard.mTotalPage = 2;
        mKeyboard.setPage(1);
        mAddWordFlag = false;
        
        // Key -11 returns to the primary SIP; it is disabled for input type 10, and input type 18
        // also turns on add-word mode, which later blocks space and disables key -4.
        Keyboard.Key tmpKey = mKeyboard.getKey(-11);
        if(tmpKey != null){
	        switch (mHTCIMMData.mInputMethodType) {
	        	case 10:
		            tmpKey.setEnable(false);
	        	    break;
		        case 18:
		            mAddWordFlag = true;
		            tmpKey.setEnable(true);
		            break;
		        default:
		            tmpKey.setEnable(true);
		            break;
	        }
        }
        // In this class only startInput sets mAddWordFlag; AddWordDisableButtons uses just the
        // argument it is given.
        AddWordDisableButtons(mAddWordFlag);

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
     * Disables key -4 when disable is true and enables it otherwise; a layout without that key is
     * left unchanged.
     */
    public void AddWordDisableButtons(boolean disable){
            	Keyboard.Key key = mKeyboard.getKey(-4);
        		if(key != null)
        			key.setEnable(!disable);
    }
    
    public void onClick(int ButtonIndex, int pos_x, int pos_y)
    {
        Keyboard.Key tmpKey = mKeys[ButtonIndex];
        
        int keyCode = tmpKey.codes[0];
        // Each key can hold one code per page, e.g. codes {33, 64} on page 2 give 64, while a key
        // with a single code falls back to codes[0] on every page.
        if (tmpKey.codes.length >= mKeyboard.mPage && mKeyboard.mPage > 0)
        {
            keyCode = tmpKey.codes[mKeyboard.mPage - 1];
        }
        switch (keyCode)
        {
            case -11:
            	mHTCIMMData.mForceUpdateSIP = true;
                mHTCIMM.setSIP(mHTCIMMData.mLandPrimarySIP, false);
                break;

            case -4:		// hidden symbol sip.
                mHTCIMM.mHTCIMMView.hideIMMView();
                break;

            case ' ':
            	// In add-word mode a space press does nothing; otherwise it passes the platform
            	// space key code unmasked and returns to the primary SIP.
            	if(!mAddWordFlag){ // for add words
            		sendKeyEvent(KeyEvent.KEYCODE_SPACE);
            		mHTCIMM.setSIP(mHTCIMMData.mLandPrimarySIP, false);
            	}
                break;
                
            case -5:		// send FAKE event
            	mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_DEL);
            	break;
            case 10:			// send FAKE event
            	mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                break;

            // The key's whole text is sent character by character inside one batch edit; with no
            // input connection nothing is sent.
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

            // Any page other than 1 goes back to 1, so pages alternate 1, 2, 1.
            case -12:
            {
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
							
            // Codes -18 to -21 are mapped to the four cursor directions through the service's
            // arrow-key path.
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
