/*
 * Provides a landscape symbol keyboard where each click's code depends on the current symbol page.
 * That code is turned into an arrow, delete or enter key, committed text, or a switch back to the
 * primary SIP. The keyboard cycles through three pages and can swap between a half-width and a
 * full-width symbol layout. Each swap builds a new Keyboard, so the label of key -11 and the
 * toggle of key -55 are set again afterwards. Space and key -11 both return to the landscape
 * primary SIP stored in the shared data.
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

public class CPLandQweSymSIPView extends KeyboardView implements IHTCSIP {
    private static final String TAG = "CPLandQweSymSIPView";

    private HTCSIPData mMyData = new HTCSIPData();
    /**
     * Set to true on every startInput and flipped by key -55; it chooses which symbol layout is
     * loaded.
     */
    private boolean mSymbHalfWidth = true;

    public CPLandQweSymSIPView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMyData.sipName = "Landscape Qwerty Symbol";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 8;
        mMyData.isWCLVisible = false;
    }

    @Override
    public void init(HTCIMEService htcIMM) {
        this.mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();

        setKeyboard(new Keyboard(mContext, R.xml.cp_land_qwe_symbol_sip));
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0, 3);

        mSIP_ID = 0;
        mSIP_LP_ID = 251658240;
    }

    @Override
    public HTCSIPData getSIPData() {
        return mMyData;
    }

    @Override
    public void setStatusIcon() {

    }

    @Override
    public void onCursorChanged() {

    }

    @Override
    public void startInput() {
        // Either branch loads the half-width layout with three pages, so every session starts in
        // half width.
        if (mHTCIMM.getSIPSwitcher().getCurSIPID() <= 0x0002) {
            setKeyboard(new Keyboard(mContext, R.xml.cp_land_qwe_symbol_sip));
            mSymbHalfWidth = true;

            mKeyboard.mTotalPage = 3;
        } else {
            setKeyboard(new Keyboard(mContext, R.xml.cp_land_qwe_symbol_sip));
            mSymbHalfWidth = true;
            mKeyboard.mTotalPage = 3;
        }

        mKeyboard.setPage(mKeyboard.mPage);

        Keyboard.Key key = mKeyboard.getKey(-11);
        // Key -11 shows the display name of the current SIP.
        key.label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();

        key = mKeyboard.getKey(-55);
        key.setToggle(mSymbHalfWidth);

        invalidateAll();
    }

    @Override
    public void restartInput() {
    }

    @Override
    public void finishInput() {
        closing();
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    /**
     * Besides enabling or disabling key -4 when it exists, the flag blocks the space key in
     * onClick while it is set.
     */
    public void AddWordDisableButtons(boolean Disable) {
        mAddWordFlag = Disable;
        Keyboard.Key keyTmp = mKeyboard.getKey(-4);
        if (keyTmp != null)
            keyTmp.setEnable(!Disable);
    }

    @Override
    public void onClick(int ButtonIndex, int x, int y)
    {
        Keyboard.Key key = mKeys[ButtonIndex];
        // Each key carries one code per symbol page
        int iCode = key.codes[0];
        // Picks the code for the current page, falling back to codes[0] when the page is not
        // positive or exceeds the code count. Page 2 with three codes uses codes[1]; page 3 with
        // two codes uses codes[0].
        if (key.codes.length < mKeyboard.mPage || mKeyboard.mPage <= 0) {
            iCode = key.codes[0];
        } else {
            iCode = key.codes[mKeyboard.mPage - 1];
        }

        switch (iCode)
        {

        case -20:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
            break;

        case -21:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
            break;

        case -18:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
            break;

        case -19:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
            break;

        case -5: // delete
            mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_DEL);
            break;

        case 10: // enter
            mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
            break;

        case -4: // close
            mHTCIMM.mHTCIMMView.hideIMMView();
            break;

        case -11: // back to the primary SIP
            mHTCIMMData.mForceUpdateSIP = true;
            mHTCIMM.setSIP(mHTCIMMData.mLandPrimarySIP, false);
            break;

        case -55: // half / full width symbols
            mSymbHalfWidth = !mSymbHalfWidth;
            if (mSymbHalfWidth) {
                setKeyboard(new Keyboard(mContext, R.xml.cp_land_qwe_symbol_sip));
            } else {
                setKeyboard(new Keyboard(mContext, R.xml.cp_land_qwe_full_symbol_sip));
            }
            // The split layout returns a new key array, which replaces mKeys so later clicks index
            // the new keys.
            mKeys = mKeyboard.setSplitKeyLayout(1);

            mKeyboard.mTotalPage = 3;
            // A freshly built keyboard restarts on page 1 of 3, and its -11 label and -55 toggle
            // are set again below.
            mKeyboard.mPage = 1;
            mKeyboard.setPage(mKeyboard.mPage);

            Keyboard.Key keyABC = mKeyboard.getKey(-11);
            keyABC.label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
            Keyboard.Key keySymbolFullShape = mKeyboard.getKey(-55);
            keySymbolFullShape.setToggle(mSymbHalfWidth);

            invalidateAll();
            break;

        case -12: // next symbol page
            mKeyboard.mPage++;
            // Pages wrap after the last one: with three pages, 3 goes to 4 and then back to 1.
            // Page 1 uses split layout 1, and every other page uses layout 2.
            mKeyboard.mPage = mKeyboard.mPage > mKeyboard.mTotalPage ? 1 : mKeyboard.mPage;
            switch (mKeyboard.mPage)
            {
            case 1:
                mKeys = mKeyboard.setSplitKeyLayout(1);
                break;

            default:
                mKeys = mKeyboard.setSplitKeyLayout(2);
                break;
            }
            mKeyboard.setPage(mKeyboard.mPage);

            Keyboard.Key keyABC2 = mKeyboard.getKey(-11);
            keyABC2.label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();

            invalidateAll();
            break;

        case 32:
            // While the add-word flag is set, space sends nothing and stays on this keyboard.
            if (!mAddWordFlag) {
                sendKeyEvent(0xf000000 | 0x20);
                mHTCIMM.setSIP(mHTCIMMData.mLandPrimarySIP, false);
            }
            break;

        case -13: // key that commits its text
            // Each character of the key's text is sent as its own event inside one batch edit;
            // without an input connection, nothing is sent.
            InputConnection ic = mHTCIMM.getCurrentInputConnection();
            if (ic != null) {
                ic.beginBatchEdit();
                for (int i = 0; i < key.text.length(); i++) {
                    sendKeyEvent(key.text.charAt(i) | 0xf000000);
                }
                ic.endBatchEdit();
            }
            break;
        default:
            // Any other page code is sent OR'd into 0xf000000.
            sendKeyEvent(0xf000000 | iCode);
            break;
        }
    }

    @Override
    public void notify(int action, int iParam, String sParam)
    {
    }

}
