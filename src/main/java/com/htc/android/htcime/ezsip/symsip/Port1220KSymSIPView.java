/*
 * Shows a portrait 12/20-key symbol keypad whose pages, split layouts and shift state are driven
 * from onClick and sent to the editor through the shared IME service. init loads the layout and
 * must precede startInput, which sets the page count by language, selects split layout 1, sets cap
 * mode 1 and applies the add-word rule for input type 18. Paging with -12 wraps around and
 * switches to split layout 2 on the accent page, where adjustCase uppercases labels when shifted.
 * Typing a letter on the accent page, or confirming an accent through handleAccent, returns to the
 * portrait primary SIP.
 */
package com.htc.android.htcime.ezsip.symsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;

public class Port1220KSymSIPView extends KeyboardView implements IHTCSIP
{
    private static final String TAG = "Port1220KSymSIPView";

    /**
     * Descriptor returned by getSIPData; sipHeight is added in init once the layout is loaded.
     */
    private HTCSIPData mMyData = new HTCSIPData();

    public Port1220KSymSIPView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mMyData.sipName = "Portrait 12/20Key Symbol";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 5;
        mMyData.isWCLVisible = false;
    }

    public void init(HTCIMEService htcIMM)
    {
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        
        Keyboard symbolKeypad = new Keyboard(mContext, R.xml.p1220_symbol_sip);

        setKeyboard(symbolKeypad);
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0, 2);
        mSIP_ID = 0;
        // 251658240 equals the 0xf000000 mask used in onClick, so handleAccent sends its character
        // the same way ordinary keys do.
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

        // Language 6 gets three pages, every other language four; -12 paging wraps at this total.
        if(HTCIMMData.mLanguage == 6){
        	mKeyboard.mTotalPage = 3;
        }
        else{
        	mKeyboard.mTotalPage = 4;
        }
        // mKeys must be replaced whenever the split layout changes, because onClick indexes keys
        // through it.
        mKeys = mKeyboard.setSplitKeyLayout(1);
        mKeyboard.setPage(1);

        // Input type 18 sets add-word mode and disables key -4; every other type clears the mode
        // and enables it.
        switch (mHTCIMMData.mInputMethodType) {
            case 18:
                AddWordDisableButtons(true);
                break;
            default:
                AddWordDisableButtons(false);
                break;
        }
        // Starts in cap mode 1, the state the -1 key switches back to from mode 3.
        setIMECapMode(1, true);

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

    /**
     * Outside the accent page a long press opens no popup at all.
     */
    protected boolean openPopupIfRequired(MotionEvent me)
    {
        // popups only on the accent page
        if (mKeyboard.mPage == mKeyboard.mAccentPage)
            return super.openPopupIfRequired(me);
        return false;
    }

    /**
     * Uppercases a label only when the keyboard is shifted and its first character is lowercase,
     * e.g. "é" becomes "É"; "ß" is returned unchanged and so is any label already uppercase or not
     * a letter.
     */
    protected CharSequence adjustCase(CharSequence label)
    {
        if (!label.equals("ß") && mKeyboard.isShifted() && label != null && Character.isLowerCase(label.charAt(0)))
        {
            return label.toString().toUpperCase();
        }
        return label;
    }

    public boolean handleBack() // Handle the back key for each IMM.
    {
        return false;
    }
    
    /**
     * When accent mode is on, sends the first character of the accent window's string, returns to
     * the primary SIP, leaves accent mode and returns true; otherwise it does nothing and returns
     * false.
     */
    protected boolean handleAccent()
    {
        boolean handled = false;
        if (getAccentMode())
        {
            sendKeyEvent(mSIP_LP_ID | mAccentWindow.getAccentString().charAt(0));                
            mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);          
            setAccentMode(false);
            handled = true;
        }
        return handled;
    }
    
    public void AddWordDisableButtons(boolean disable){
        // Unlike the landscape keypad, this stores the flag as well as setting key -4's enabled
        // state.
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
        // Picks the code for the current page, e.g. codes {33, 64, 35} on page 3 give 35; keys
        // with fewer codes than the page number use codes[0].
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

            // Sends the key's label rather than its code, so the shift state can change its case.
            case -14:
                sendKeyEvent(adjustCase(tmpKey.label).charAt(0) | 0xf000000);
                break;

            // The key's text goes out one character at a time within one batch edit; nothing is
            // sent without an input connection.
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
                // A key that is on steps back a page, otherwise forward; e.g. with four pages,
                // forward from 4 gives 5 and wraps to 1, and back from 1 gives 0 and wraps to 4.
                if (tmpKey.on)
                {
                    mKeyboard.mPage--;
                }
                else
                {
                    mKeyboard.mPage++;
                }

                if (mKeyboard.mPage > mKeyboard.mTotalPage)
                {
                    mKeyboard.mPage = 1;
                }
                else if (mKeyboard.mPage <= 0)
                {
                    mKeyboard.mPage = mKeyboard.mTotalPage;
                }

				// The accent page uses split layout 2 and all other pages layout 1; the layout is
				// swapped before setPage so mKeys matches the page shown.
				if (mKeyboard.mPage == mKeyboard.mAccentPage)
                {
                    mKeys = mKeyboard.setSplitKeyLayout(2);
                }
                else
                {
                    mKeys = mKeyboard.setSplitKeyLayout(1);
                }
                mKeyboard.setPage(mKeyboard.mPage);
                invalidateAll();
            }
            break;

            case -1:
            {
                // Toggles between cap modes 1 and 3 based on whether mShiftState is 1.
                if (mShiftState == 1)
                {
                    setIMECapMode(3, false);
                }
                else
                {
                    setIMECapMode(1, false);
                }
            }
            break;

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
            case -5:		// send FAKE event
            	mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_DEL);
            	break;
            case 10:	// send FAKE event
				mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                break;
            case -4: // hidden symbol sip.
                mHTCIMM.mHTCIMMView.hideIMMView();
                break;
            default:
            {
                // The code is treated as one char, case-adjusted, then sent with the mask, e.g.
                // 'a' (97) while shifted goes out as 0xf000041.
                String lableStr = String.valueOf((char)keyCode);
                String adjustStr = adjustCase(lableStr).toString();
                keyCode = adjustStr.codePointAt(0);
                // send the code as a unicode character event
                sendKeyEvent(0xf000000 | keyCode);

            	// Only letters on the accent page close the symbol keypad; digits and punctuation
            	// leave it open.
            	if(mKeyboard.mPage == mKeyboard.mAccentPage && Character.isLetter(keyCode))
            	{
            		mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);
            	}
            }
                break;
    		}
    }

	@Override
	public void notify(int action, int iParam, String sParam) {
		
	}

}
