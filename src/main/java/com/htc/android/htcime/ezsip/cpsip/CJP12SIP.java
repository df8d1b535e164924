/*
 * Provides a 12-key on-screen keyboard that turns touches into numeric events for the input
 * service, with multi-tap for keys whose first code lies in 0x32..0x39. init must run before
 * startInput, because it loads the layout, fills the key arrays and sets the base IDs that are
 * OR'd with a key index to form events. onKeyDown sends only delete, and onKeyUp and repeatKey
 * send the rest. These share the multi-tap handler's last-key index, where 65535 means no tap is
 * pending. The normal/quick mode flag is read from default shared preferences in startInput and
 * written back on each toggle.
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

public class CJP12SIP extends CEZSipView implements IHTCSIP {
    private static final String LOG_TAG = "CJP12SIP";
    /**
     * Describes this keyboard to the service through getSIPData; sipHeight is only filled in by
     * init.
     */
    private HTCSIPData mMyData = new HTCSIPData();
    private int mPreIMEStatus = -1;

    private Keyboard.Key mKey;

    /**
     * Mirrors the stored preference and the toggle state of the key with code -56.
     */
    private boolean bNormalCJMode = true;

    public CJP12SIP(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMyData.sipName = "ChangJie 12Key";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 8;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
    }

    @Override
    public void init(HTCIMEService htcIMM) {
        this.mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        // setKeyboard must come first because the following lines read mKeyboard and mKeys;
        // mMultiTapIndex gets one slot per key.
        setKeyboard(new Keyboard(mContext, R.xml.cj_p12_sip));
        mMyData.sipHeight = mKeyboard.getHeight();
        mMultiTapIndex = new int[mKeys.length];
        setPopupOffset(0, 2);

        // These base IDs are OR'd with a key index when sending, e.g. 16777216 | 5 gives 16777221,
        // since the index bits lie below the base bit.
        mSIP_ID = 16777216;
        mSIP_LP_ID = 67108864;
    }

    @Override
    protected boolean repeatKey() {
        // Repeats the key at mRepeatKeyIndex, sending its mapped index unless the map holds -999;
        // a key at 7 mapped to 3 sends mSIP_ID | 3.
        Keyboard.Key key = mKeys[mRepeatKeyIndex];

        // -999 means the key has no XT9 index mapping
        int iRepeatKeyIndex;
        if (key.mXT9IdxMap == -999) {
            iRepeatKeyIndex = mRepeatKeyIndex;
        } else {
            iRepeatKeyIndex = key.mXT9IdxMap;
        }

        switch (key.codes[0]) {
        default:
            mHTCIMM.sendInternalKeyDownEvent(mSIP_ID | iRepeatKeyIndex);
            break;
        }

        // Setting 65535 drops any pending multi-tap, so the next symbol tap in onKeyUp skips
        // MultitapDone.
        mMultiTapHandler.mLastMultitapKeyIndex = 65535;

        return true;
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
        // A fixed event is sent before the keyboard and language databases are set up from
        // mMyData, and the mode events follow that setup.
        sendKeyEvent(122159104);

        initKeyboardDB(mMyData);

        initLanguageDB(mMyData);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to normal mode when the preference was never written; the -56 toggle in onKeyUp
        // writes the same key.
        bNormalCJMode = sp.getBoolean(mContext.getResources().getString(R.string.changjei_settings_normal_quick_mode), true);
        if (bNormalCJMode) {
            sendKeyEvent(121634819);
        } else {
            sendKeyEvent(121634820);
        }
        // Assumes the layout has a key with code -56; its toggle is made to show the mode just
        // read.
        Keyboard.Key CJModeKey = mKeyboard.getKey(-56);
        CJModeKey.setToggle(bNormalCJMode);

        sendKeyEvent(121962499);

        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        if (mPreviewPopup != null) {
            mPreviewPopup.dismiss();
        }

        sendKeyEvent(118816770);

        // Zeroes the per-key tap counters allocated in init at the start of each session.
        for (int i = 0; i < mKeys.length; i++) {
            mMultiTapIndex[i] = 0;
        }

        setStatusIcon();

        invalidateAll();
    }

    @Override
    public void finishInput() {

        closing();
    }

    /**
     * True only for first codes 0x32 through 0x39 inclusive; these keys do nothing on press and go
     * through multi-tap on release.
     */
    protected boolean isCJSymb(Keyboard.Key key) {
        int code = key.codes[0];
        if (code >= 0x32 && code <= 0x39) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onKeyDown(int ButtonIndex, int x, int y) {

        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;

        mKey = mKeys[ButtonIndex];

        int iSendBtnIdx;
        if (mKey.mXT9IdxMap == -999) {
            iSendBtnIdx = ButtonIndex;
        } else {
            iSendBtnIdx = mKey.mXT9IdxMap;
        }

        Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status=" + HTCIMMData.mCurrIM.getIMEStatus() +
                " codes[0]=" + Integer.toHexString(mKey.codes[0]));

        // Only delete acts on press: it is sent at once and cancels multi-tap. onKeyUp does not
        // resend it, because its default branch ignores negative codes that have no case.
        if (!isCJSymb(mKey)) {
            switch (mKey.codes[0]) {
            case -5: // delete
                sendKeyEvent(mSIP_ID | iSendBtnIdx);
                mMultiTapHandler.Cancel();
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
    public void onKeyUp(int ButtonIndex, int nDownX, int nDownY) {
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

        if (!handleAccent(mKey, nDownX, nDownY)) {
            // Handle MultiTap
            if (isCJSymb(mKey)) {
                // A tap on a different symbol key first finishes the pending one. For taps on
                // indices 4, 4, 6, MultitapDone runs only before the 6.
                if (65535 != mMultiTapHandler.mLastMultitapKeyIndex && mMultiTapHandler.mLastMultitapKeyIndex != iSendBtnIdx) {
                    mMultiTapHandler.MultitapDone();
                }

                sendKeyEvent(mSIP_ID | iSendBtnIdx);
                mMultiTapHandler.mLastMultitapKeyIndex = iSendBtnIdx;

                mMultiTapHandler.KeyDown(iSendBtnIdx);
                return;
            }

            switch (mKey.codes[0]) {
            case -56: // normal / quick mode toggle
                // Like most command keys below, the toggle cancels multi-tap and sends the fixed
                // event 119275520 before acting.
                mMultiTapHandler.Cancel();
                sendKeyEvent(119275520);
                bNormalCJMode = !bNormalCJMode;
                if (bNormalCJMode) {
                    sendKeyEvent(121634819);
                } else {
                    sendKeyEvent(121634820);
                }
                mKey.setToggle(bNormalCJMode);
                invalidateAll();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                // commit writes synchronously, so a later startInput reads the new mode.
                sp.edit().putBoolean(mContext.getResources().getString(R.string.changjei_settings_normal_quick_mode), bNormalCJMode).commit();
                break;

            case -16:
                mMultiTapHandler.Cancel();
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
                mMultiTapHandler.Cancel();
                sendKeyEvent(119275520);
                // A short press only ends multi-tap and sends the fixed event; settings open only
                // on a long press.
                if (mLongPress) {
                    launchSettings();
                }
                break;

            case -3:
                mMultiTapHandler.Cancel();
                sendKeyEvent(119275520);
                launchSettings();
                break;

            case -2:
                mMultiTapHandler.Cancel();
                sendKeyEvent(119275520);

                // The force-update flag is raised before setSIP(19, false) is called.
                mHTCIMMData.mForceUpdateSIP = true;
                mHTCIMM.setSIP(19, false);
                break;

            case 32:
                sendKeyEvent(mSIP_ID | iSendBtnIdx);
                break;

            case 10:
                sendKeyEvent(mSIP_ID | iSendBtnIdx);
                // Unlike space, enter also clears the last multi-tap index, so a following symbol
                // tap starts without MultitapDone.
                mMultiTapHandler.mLastMultitapKeyIndex = 65535;
                break;

            case -4: // close
                mMultiTapHandler.Cancel();
                sendKeyEvent(119275520);
                sendKeyEvent(120586241);
                mHTCIMM.mHTCIMMView.hideIMMView();
                break;

           default:
                // Positive codes with no case of their own are OR'd into 0xf000000 (e.g. 0x100
                // gives 0xf000100); negative ones are ignored.
                if (mKey.codes[0] > 0) {
                    mMultiTapHandler.Cancel();
                    sendKeyEvent(119275520);
                    sendKeyEvent(0xf000000 | mKey.codes[0]);
                }
                break;
            }
        }

    }

    @Override
    public void notify(int action, int iParam, String sParam)
    {
    }
}
