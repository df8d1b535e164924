/*
 * Shows a symbol keyboard that switches between a half-width and a full-width symbol layout and
 * pages through three symbol pages. `init` must run before `startInput` or `onClick`, because it
 * sets `mHTCIMM` and `mHTCIMMData`, which both methods use. `startInput` picks the layout from the
 * switcher's current SIP ID and the shared input method type, then labels the -11 key and sets the
 * -55 toggle. `onClick` resolves a page-specific code for the touched key and dispatches on it.
 * The -11 key returns to the primary portrait SIP.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;

public class CPPortQweSymSIPView extends KeyboardView implements IHTCSIP {
    private static final String TAG = "CPPortQweSymSIPView";
    /**
     * Descriptor returned by `getSIPData`; its `sipHeight` is filled in only once `init` has
     * loaded a keyboard.
     */
    private HTCSIPData mMyData = new HTCSIPData();
    /**
     * True while the half-width layout is loaded; `onClick` flips it on -55 to choose which layout
     * to rebuild.
     */
    private boolean mSymbHalfWidth = true;
    
    public CPPortQweSymSIPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyData.sipName = "Portrait Qwerty Symbol";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 20;
        mMyData.isWCLVisible = false;
    }
    public void init(HTCIMEService htcIMM){
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        setKeyboard(new Keyboard(mContext,R.xml.cp_qwe_symbol_sip));
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0,2);
        mSIP_ID = 0;
        mSIP_LP_ID = 0xF000000;
    }
    public HTCSIPData getSIPData() {
        return mMyData;
    }
    public void startInput() {
        // A current SIP ID of 6 or below always gets the half-width layout, whatever the input
        // method type.
        if(mHTCIMM.getSIPSwitcher().getCurSIPID()<=6) {
            setKeyboard(new Keyboard(mContext,R.xml.cp_qwe_symbol_sip));
            mSymbHalfWidth = true;
            mKeyboard.mTotalPage = 3;
        }
        else {
            // these input method types start with the full-width symbol layout
            switch(mHTCIMMData.mInputMethodType) {
            case 0:
            case 1:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 26:
                setKeyboard(new Keyboard(mContext,R.xml.cp_qwe_full_symbol_sip));
                mSymbHalfWidth = false;
                break;
            default:
                setKeyboard(new Keyboard(mContext,R.xml.cp_qwe_symbol_sip));
                mSymbHalfWidth = true;
            }
            mKeyboard.mTotalPage = 3;
        }  
        // Reapplies the keyboard's stored page to the freshly built layout.
        mKeyboard.setPage(mKeyboard.mPage);
        Keyboard.Key key = mKeyboard.getKey(-11);
        // The -11 key shows the switcher's display text for the SIP it returns to.
        key.label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
        key = mKeyboard.getKey(-55);
        // The toggle state of the -55 key mirrors `mSymbHalfWidth`, so it shows which layout is
        // loaded.
        key.setToggle(mSymbHalfWidth);
        invalidateAll();
    }
    public void restartInput() {
    }
    public void finishInput() {
        closing();
    }    
    public void setStatusIcon() {
    }
    public void onCursorChanged() {
    }
    public boolean handleBack() {
        return false;
    }
    public void AddWordDisableButtons(boolean Flag) {
        mAddWordFlag = Flag;
        // If the current layout has no -4 key, the flag is still stored but no key changes.
        Keyboard.Key keyTmp = mKeyboard.getKey(-4);
        if(keyTmp!=null)
            keyTmp.setEnable(!mAddWordFlag);
    }
    public void onClick(int ButtonIndex, int pos_x, int pos_y) {
        Keyboard.Key key = mKeys[ButtonIndex]; 
        int code = key.codes[0];
        InputConnection ic = mHTCIMM.getCurrentInputConnection();
        // Keys carry one code per page; for example, on page 2 a key with codes {x, y, z} yields
        // y. If the key has fewer codes than the page number, `codes[0]` is used.
        if(key.codes.length>=mKeyboard.mPage && mKeyboard.mPage>0)
            code = key.codes[mKeyboard.mPage-1];
        switch (code) {
        case -55: // half/full width toggle
            mSymbHalfWidth = !mSymbHalfWidth;
            if(mSymbHalfWidth)
                setKeyboard(new Keyboard(mContext,R.xml.cp_qwe_symbol_sip));
            else
                setKeyboard(new Keyboard(mContext,R.xml.cp_qwe_full_symbol_sip));
            // `mKeys` must be rebuilt from the new keyboard, or later `ButtonIndex` lookups would
            // read keys of the discarded layout.
            mKeys = mKeyboard.setSplitKeyLayout(1);
            mKeyboard.mTotalPage = 3;
            // A layout swap always restarts at page 1, with its split layout 1.
            mKeyboard.mPage = 1;
            mKeyboard.setPage(mKeyboard.mPage);
            Keyboard.Key keyABC = mKeyboard.getKey(-11);
            keyABC.label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
            mKeyboard.getKey(-55).setToggle(mSymbHalfWidth);
            invalidateAll();
            break;
        case -12: // next symbol page
            // Advances the page and wraps past `mTotalPage`; with 3 pages the order is 1→2→3→1.
            mKeyboard.mPage = ++mKeyboard.mPage>mKeyboard.mTotalPage? 1 : mKeyboard.mPage;
            switch(mKeyboard.mPage) {
            case 1:
                // Page 1 uses split layout 1; pages 2 and 3 share split layout 2.
                mKeys = mKeyboard.setSplitKeyLayout(1);
                break;
            default:                
                mKeys = mKeyboard.setSplitKeyLayout(2);
                break;
            }
            mKeyboard.setPage(mKeyboard.mPage);
            keyABC = mKeyboard.getKey(-11);
            keyABC.label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
            invalidateAll();
            break;
        case -11: // back to the primary SIP
            mHTCIMMData.mForceUpdateSIP = true;
            // `mForceUpdateSIP` is set first so the switch is applied even if that SIP is already
            // recorded.
            mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);
            break;
        case -4: // hide the keyboard
            mHTCIMM.mHTCIMMView.hideIMMView();
            break;
        case -5: // delete
            mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_DEL);
            break;
        case 10:
            mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
            break;
        case 32:
            // In add-word mode space does nothing; otherwise it is sent and the view leaves at
            // once for the primary SIP.
            if(mAddWordFlag==false) {
                sendKeyEvent(0xF000000|code);
                mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);
            }
            break;
        case -62: // key with several characters
            if (ic != null) {
                // Each character goes out as its own key event ORed with 0xF000000, grouped in one
                // batch edit; nothing is sent without an input connection.
                ic.beginBatchEdit();
                for(int i=0; i<key.multichars.length();i++)
                    sendKeyEvent(key.multichars.charAt(i)|0xF000000);
                ic.endBatchEdit();
            }
            break;
        case -13: // key with text
            if (ic != null) {
                ic.beginBatchEdit();
                for(int i=0; i<key.text.length();i++)
                    sendKeyEvent(key.text.charAt(i)|0xF000000);
                ic.endBatchEdit();
            }
            break;
        case -21:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
            break;
        case -20:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
            break;
        case -19:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
            break;
        case -18:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
            break;
        default:
            // Any other code, such as a plain symbol, is sent as 0xF000000 ORed with the code.
            sendKeyEvent(0xF000000|code);
            break;
        }
    }
    public void notify(int action, int iParam, String sParam) {
    }
}
