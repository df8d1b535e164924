/*
 * Drives a QWERTY Pinyin soft keyboard. Each touch is mapped to a button index; letter keys 'a' to
 * 'z' go to the input engine as mSIP_ID OR'd with that index plus the touch position, while
 * command keys send fixed event codes, move the cursor or switch keyboards. init must run before
 * startInput, since it loads the keyboard and sets the SIP IDs that every key event uses. There is
 * no spelling row, so notify ignores engine updates.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

/**
 * QWERTY Pinyin SIP.
 */

public class PYPQwertySIP extends CEZSipView implements IHTCSIP {

    private static final String LOG_TAG = "PYPQwertySIP";

    /**
     * Descriptor returned by getSIPData; its height is filled in by init from the loaded keyboard.
     */
    private HTCSIPData mMyData = new HTCSIPData();

    /**
     * Key resolved by the latest key event, overwritten on each one.
     */
    private Keyboard.Key mKey;


    public PYPQwertySIP(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyData.sipName = "PinYin Qwerty";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 13;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
    }

    @Override
    public void init(HTCIMEService imm) {
        mHTCIMM = imm;
        mHTCIMMData = mHTCIMM.getShareData();

        // init current keyboard
        Keyboard mCurrKB = new Keyboard(mContext, R.xml.py_pqwerty_sip);
        setKeyboard(mCurrKB);
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0, 2);

        // set initial info
        mSIP_ID = 50331648;
        mSIP_LP_ID = 251658240;
    }

    @Override
    public void startInput() {

        sendKeyEvent(122159104);

        initKeyboardDB(mMyData);
        initLanguageDB(mMyData);
        initDefaultSetting(mMyData);
        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        if (mPreviewPopup != null) {
            mPreviewPopup.dismiss();
        }

        setStatusIcon();
        // Only a redraw follows; no split layout is applied on this keyboard.
        invalidate();
    }

    @Override
    public HTCSIPData getSIPData() {
        return mMyData;
    }

    @Override
    public void restartInput() {
    }

    @Override
    public void finishInput() {
        closing();
    }

    @Override
    public void setStatusIcon() {
    }

    @Override
    public void onCursorChanged() {

    }

    /**
     * Letters 'a' to 'z' count as Pinyin input and are the only keys sent along with the touch
     * coordinates.
     */
    private boolean isPinYinSymb(Keyboard.Key key) {
        if (key.codes[0] >= 0x61 && key.codes[0] <= 0x7A) // 'a' to 'z'
            return true;
        else
            return false;
    }

    @Override
    public void notify(int action, int iParam, String sParam) {
    }

    @Override
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {

        int sendBtnIdx;
        mKey = mKeys[ButtonIndex];
        // need to map returned button index to match XT9 table
        if (mKey.mXT9IdxMap == -999)
            sendBtnIdx = ButtonIndex;
        else
            sendBtnIdx = mKey.mXT9IdxMap;

        // Only the -5 key acts on press; the rest are handled in onKeyUp.
        if (!isPinYinSymb(mKey) && mKey.codes[0] == -5)
            sendKeyEvent(mSIP_ID | sendBtnIdx);
    }

    @Override
    protected void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {

        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;

        int sendBtnIdx;
        mKey = mKeys[ButtonIndex];
        // need to map returned button index to match XT9 table
        if (mKey.mXT9IdxMap == -999)
            sendBtnIdx = ButtonIndex;
        else
            sendBtnIdx = mKey.mXT9IdxMap;

        // handleAccent may consume the release before any key code is examined.
        if (handleAccent(mKey, pos_x, pos_y))
            return;

        if (isPinYinSymb(mKey)) {
            sendKeyEvent(mSIP_ID | sendBtnIdx, pos_x, pos_y);
        } else if (mKey.codes[0] == -25) // setting
        {
            sendKeyEvent(119275520);
            // A long press on -25 opens settings, while a short tap switches the keyboard type.
            if (mLongPress == true)
                launchSettings();
            else
                mHTCIMM.getSIPSwitcher().swicthKeyboardType();
        } else
        {
            switch (mKey.codes[0]) {
                case -16:
                    sendKeyEvent(119275520);
                    mHTCIMM.getSIPSwitcher().doLanguageOption();
                    break;
                case '\n':
                    sendKeyEvent(mSIP_ID | sendBtnIdx);
                    break;
                case ' ': // Spacebar
                    sendKeyEvent(mSIP_ID | sendBtnIdx); // send as SPACE
                    break;

                case -2:
                    sendKeyEvent(119275520);
                    // The force-update flag is set before switching to SIP 20.
                    mHTCIMMData.mForceUpdateSIP = true;
                    mHTCIMM.setSIP(20, false);
                    break;

                case 239:
                    sendKeyEvent(121831424);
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

                // Both -15 and -3 send the extra 117702656 event, which the 12-key version does
                // not; -15 opens settings only on a long press, and -3 always does.
                case -15:
                    sendKeyEvent(119275520);
                    sendKeyEvent(117702656);
                    if (mLongPress) {
                        // long press opens the settings
                        launchSettings();
                    }
                    break;

                case -3:
                    sendKeyEvent(119275520);
                    sendKeyEvent(117702656);
                    launchSettings();
                    break;

                case -4:
                    sendKeyEvent(119275520);
                    sendKeyEvent(120586241);
                    mHTCIMM.mHTCIMMView.hideIMMView();
                    break;

                default: {
                    // Any other positive code is sent as 0xf000000 OR'd with the character code,
                    // preceded by the 119275520 event.
                    if (mKey.codes[0] > 0x0) // key char, all IM
                    {
                        sendKeyEvent(119275520);
                        sendKeyEvent(0xf000000 | mKey.codes[0]);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onKeyMove(int ButtonIndex, int pos_x, int pos_y) {
        // nothing need to do
    }

}
