/*
 * Provides a QWERTY on-screen keyboard that sends key events to the input service, with no
 * multi-tap handling. init loads the layout and sets the base IDs that are OR'd with a key's index
 * to form events. startInput then sends a reset event, sets up the keyboard and language
 * databases, and restores the normal/quick mode from default shared preferences. Delete is sent on
 * press. On release, keys accepted by isAlphabet are sent with their touch-down coordinates, and
 * the other keys are dispatched by their first code.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class CJPQwertySIP extends CEZSipView implements IHTCSIP {
    private static final String LOG_TAG = "CJPQwertySIP";
    /**
     * Returned by getSIPData; sipHeight is only set once init has loaded the layout.
     */
    private HTCSIPData mMyData = new HTCSIPData();

    private Keyboard.Key mKey;

    /**
     * Mirrors the stored normal/quick preference and the toggle of the key with code -56.
     */
    private boolean bNormalCJMode = true;

    public CJPQwertySIP(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMyData.sipName = "ChangJie Qwerty";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 9;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
    }

    @Override
    public void init(HTCIMEService htcIMM) {
        this.mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();

        // setKeyboard must precede the read of mKeyboard below, and it also fills mKeys, which the
        // key handlers index.
        setKeyboard(new Keyboard(mContext, R.xml.cj_pqwerty_sip));
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0, 2);

        // OR'd with a key index when sending, e.g. 50331648 | 2 gives 50331650, since the base has
        // no low bits set.
        mSIP_ID = 50331648;
        mSIP_LP_ID = 251658240;
    }

    @Override
    public HTCSIPData getSIPData() {
        return mMyData;
    }

    @Override
    public void onCursorChanged() {

    }

    @Override
    public void restartInput() {

    }

    @Override
    public void setStatusIcon() {

    }

    @Override
    public void startInput() {
        sendKeyEvent(122159104);

        initKeyboardDB(mMyData);

        initLanguageDB(mMyData);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to normal mode when the preference is absent; the -56 toggle writes the same
        // key.
        bNormalCJMode = sp.getBoolean(mContext.getResources().getString(R.string.changjei_settings_normal_quick_mode), true);
        if (bNormalCJMode) {
            sendKeyEvent(121634819);
        } else {
            sendKeyEvent(121634820);
        }
        // Assumes the layout contains a key with code -56 and shows the restored mode on it.
        Keyboard.Key CJModeKey = mKeyboard.getKey(-56);
        CJModeKey.setToggle(bNormalCJMode);

        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);

        if (mPreviewPopup != null) {
            mPreviewPopup.dismiss();
        }

        setStatusIcon();

        invalidate();

    }

    @Override
    public void finishInput() {

        closing();
    }

    @Override
    protected void onKeyDown(int ButtonIndex, int x, int y) {

        // Indices outside mKeys, negative ones included, are ignored before any array access.
        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;

        mKey = mKeys[ButtonIndex];

        // -999 means the key has no XT9 index mapping
        int iSendBtnIdx;
        if (mKey.mXT9IdxMap == -999) {
            iSendBtnIdx = ButtonIndex;
        } else {
            iSendBtnIdx = mKey.mXT9IdxMap;
        }

        Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status=" + HTCIMMData.mCurrIM.getIMEStatus() +
                " codes[0]=" + Integer.toHexString(mKey.codes[0]));

        // Only a non-letter delete acts on press. It is not sent again on release, because the
        // default branch there ignores negative codes.
        if (!isAlphabet(mKey)) {
            switch (mKey.codes[0]) {

            case -5: // delete
                sendKeyEvent(mSIP_ID | iSendBtnIdx);
                break;

            default:
                break;
            }

        }
    }

    @Override
    protected void onKeyMove(int ButtonIndex, int x, int y)
    {

    }

    @Override
    protected void onKeyUp(int ButtonIndex, int nDownX, int nDownY) {
        Log.i(LOG_TAG, "[onKeyUp]: ButtonIndex=" + ButtonIndex);

        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;

        mKey = mKeys[ButtonIndex];

        int iSendBtnIdx;
        if (mKey.mXT9IdxMap == -999) {
            iSendBtnIdx = ButtonIndex;
        } else {
            iSendBtnIdx = mKey.mXT9IdxMap;
        }

        // handleAccent gets the release first; if it returns true, nothing else is sent.
        if (!handleAccent(mKey, nDownX, nDownY)) {

            if (!isAlphabet(mKey)) {
                switch (mKey.codes[0]) {
                case -56: // normal / quick mode toggle
                    sendKeyEvent(119275520);
                    bNormalCJMode = !bNormalCJMode;
                    if (bNormalCJMode) {
                        sendKeyEvent(121634819);
                    } else {
                        sendKeyEvent(121634820);
                    }
                    mKeys[iSendBtnIdx].setToggle(bNormalCJMode);
                    invalidateAll();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // commit writes synchronously, so the next startInput reads the new mode.
                    sp.edit().putBoolean(mContext.getResources().getString(R.string.changjei_settings_normal_quick_mode), bNormalCJMode).commit();

                    break;

                case -16:
                    sendKeyEvent(119275520);
                    mHTCIMM.getSIPSwitcher().doLanguageOption();
                    break;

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

                case -15:
                    sendKeyEvent(119275520);
                    // The fixed event is always sent, but settings open only when the press was
                    // long.
                    if (mLongPress) {
                        launchSettings();
                    }
                    break;

                case -3:
                    sendKeyEvent(119275520);
                    launchSettings();
                    break;

                case -2:
                    sendKeyEvent(119275520);

                    // The force-update flag is raised before setSIP(20, false) is called.
                    mHTCIMMData.mForceUpdateSIP = true;
                    mHTCIMM.setSIP(20, false);
                    break;

                case 32:
                    sendKeyEvent(mSIP_ID | iSendBtnIdx);
                    break;

                case 10:
                    sendKeyEvent(mSIP_ID | iSendBtnIdx);
                    break;

                case -4: // close
                    sendKeyEvent(119275520);
                    sendKeyEvent(120586241);
                    mHTCIMM.mHTCIMMView.hideIMMView();
                    break;

                default:
                    // Positive codes without a case are OR'd into 0xf000000, e.g. 0x100 becomes
                    // 0xf000100; negative ones do nothing.
                    if (mKey.codes[0] > 0) {
                        sendKeyEvent(119275520);
                        sendKeyEvent(0xf000000 | mKey.codes[0]);
                    }
                    break;
                }
            } else {
                // Letter keys send mSIP_ID | index together with the touch-down point.
                sendKeyEvent(mSIP_ID | iSendBtnIdx, nDownX, nDownY);
            }
        }

    }

    @Override
    public void notify(int action, int iParam, String sParam)
    {
    }
}
