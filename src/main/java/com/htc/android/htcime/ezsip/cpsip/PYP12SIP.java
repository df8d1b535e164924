/*
 * Drives a 12-key Pinyin soft keyboard: touches on the digit keys '2' to '9' and on command keys
 * become integer events passed to sendKeyEvent, while four spelling keys (codes 242 to 245) show
 * the spelling list held by the current input method and let the user pick from it or page through
 * it. init loads the keyboard and allocates the four-slot spelling-key cache, so it must run
 * before startInput, which fills that cache through initPhonKeys. onKeyUp and notify share
 * mSipSplitType, mPhonListStart and mActivePhonIndex. Each switches the split layout, looks the
 * spelling keys up again when the layout changes, then calls updatePhonList to relabel and re-mark
 * them before redrawing.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

/**
 * 12-key Pinyin SIP.
 */
public class PYP12SIP extends CEZSipView implements IHTCSIP {

    private static final String LOG_TAG = "PYP12SIP";

    /**
     * Descriptor returned by getSIPData; the constructor fills in its name, ID and visibility
     * flags, and init adds the height of the loaded keyboard.
     */
    private HTCSIPData mMyData = new HTCSIPData();

    /**
     * Key resolved by the latest onKeyDown or onKeyUp, overwritten on every event.
     */
    private Keyboard.Key mKey;
    /**
     * The four spelling keys, holding codes 242, 243, 244 and 245 in that order; the array is
     * allocated in init and its slots stay null until initPhonKeys runs.
     */
    private Keyboard.Key[] mPhonKey;
    /**
     * Spelling key shown as selected, or null; the selection is marked by setToggle(false), while
     * every other spelling key is set to true.
     */
    private Keyboard.Key mActivePhonKey;
    /**
     * Absolute index of the selected spelling in the input method's list; updatePhonList compares
     * it with the visible window to restore the mark after paging.
     */
    private int mActivePhonIndex;
    private int mPreIMEStatus = 1; // set to NORMAL for
    // first init
    private int mPhonListStart = 0; // the start index of spell list
    /**
     * Split-layout types for Keyboard.setSplitKeyLayout. SPELL_ONLY is chosen when there are at
     * most four spellings, SPELL_NAVI when there are more, and SPELL_LAST when paging reaches the
     * final page.
     */
    private static final int SIP_LAYOUT_NORMAL = 1;
    private static final int SIP_LAYOUT_SPELL_ONLY = 2;
    private static final int SIP_LAYOUT_SPELL_LAST = 3;
    private static final int SIP_LAYOUT_SPELL_NAVI = 4;
    /**
     * Layout currently applied; each change compares against it so the key array is rebuilt only
     * when the type really differs.
     */
    private int mSipSplitType = SIP_LAYOUT_NORMAL;

    /**
     * Only fills the descriptor; the keyboard itself is not loaded until init.
     */
    public PYP12SIP(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyData.sipName = "PinYin 12Key";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 12;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
    }

    @Override
    public void init(HTCIMEService imm) {
        mHTCIMM = imm;
        mHTCIMMData = mHTCIMM.getShareData();

        // init current keyboard
        Keyboard mCurrKB = new Keyboard(mContext, R.xml.py_p12_sip);
        setKeyboard(mCurrKB);
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0, 2);

        // set initial info
        mSIP_ID = 16777216;
        mSIP_LP_ID = 67108864;
        // startInput's initPhonKeys writes into this array, so init must be called first.
        mPhonKey = new Keyboard.Key[4];
    }

    @Override
    public HTCSIPData getSIPData() {
        return mMyData;
    }

    @Override
    public void startInput() {

        sendKeyEvent(122159104);

        initKeyboardDB(mMyData);
        initLanguageDB(mMyData);

        sendKeyEvent(121634816);
        sendKeyEvent(121896963);
        initDefaultSetting(mMyData);
        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        if (mPreviewPopup != null) {
            mPreviewPopup.dismiss();
        }
        // Reapplies the layout last in force, which is not necessarily NORMAL because
        // mSipSplitType survives between sessions; initPhonKeys then looks up the spelling keys
        // from that layout.
        mKeys = mKeyboard.setSplitKeyLayout(mSipSplitType);
        mPreIMEStatus = 1;
        initPhonKeys();
        setStatusIcon();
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
    public void setStatusIcon() {
    }

    @Override
    public void onCursorChanged() {

    }

    /**
     * Digits '2' to '9' are the input keys; on key-up they go to the engine as mSIP_ID OR'd with
     * the button index, not as characters.
     */
    protected boolean isPYSymb(Keyboard.Key key) {
        if (key.codes[0] >= 0x32 && key.codes[0] <= 0x39) // '2' to '9'
            return true;
        else
            return false;
    }

    @Override
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {

        // Out-of-range indices are dropped before mKeys is indexed.
        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;

        int sendBtnIdx;
        mKey = mKeys[ButtonIndex];
        // need to map returned button index to match XT9 table
        if (mKey.mXT9IdxMap == -999)
            sendBtnIdx = ButtonIndex;
        else
            sendBtnIdx = mKey.mXT9IdxMap;

        Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status="
                + mHTCIMMData.mCurrIM.getIMEStatus() + " codes[0]=" + Integer.toHexString(mKey.codes[0]));

        // Only code -5 is forwarded on press; every other key waits for onKeyUp.
        if (!isPYSymb(mKey) && mKey.codes[0] == -5)
            sendKeyEvent(mSIP_ID | sendBtnIdx);
    }

    @Override
    public void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {
        Log.i(LOG_TAG, "[onClick]: ButtonIndex=" + ButtonIndex);

        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;

        int sendBtnIdx;
        mKey = mKeys[ButtonIndex];
        // need to map returned button index to match XT9 table
        if (mKey.mXT9IdxMap == -999)
            sendBtnIdx = ButtonIndex;
        else
            sendBtnIdx = mKey.mXT9IdxMap;

        // handleAccent gets first claim on the release, and if it consumes it nothing else runs.
        if (handleAccent(mKey, pos_x, pos_y))
            return;

        if (isPYSymb(mKey)) {
            sendKeyEvent(mSIP_ID | sendBtnIdx);
        } else if (mKey.codes[0] == -25) // setting
        {
            sendKeyEvent(119275520);
            // On the -25 key a long press opens settings, while a short tap switches the keyboard
            // type.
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
                    sendKeyEvent(mSIP_ID | sendBtnIdx);
                    break;

                case -2:
                    sendKeyEvent(119275520);
                    // The force-update flag is set before switching to SIP 19.
                    mHTCIMMData.mForceUpdateSIP = true;
                    mHTCIMM.setSIP(19, false);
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

                case -15:
                    sendKeyEvent(119275520);
                    if (mLongPress) {
                        // long press opens the settings
                        launchSettings();
                    }
                    break;

                case -3:
                    sendKeyEvent(119275520);
                    launchSettings();
                    break;

                case -4:
                    sendKeyEvent(119275520);
                    sendKeyEvent(120586241);
                    mHTCIMM.mHTCIMMView.hideIMMView();
                    break;

                // Picking a spelling sends 0x7460000 OR'd with its absolute index (mPhonListStart
                // plus the slot), moves the selected mark from the old key to this one, and
                // records the index for updatePhonList. Key 242 sends even when it is already
                // selected, whereas 243 to 245 do nothing in that case.
                case 242:
                    if (mKey.label != "") {
                        sendKeyEvent(0x7460000 | mPhonListStart);
                        if (mActivePhonKey != mPhonKey[0]) {
                            mPhonKey[0].setToggle(false);
                            if (mActivePhonKey != null)
                                mActivePhonKey.setToggle(true);
                            mActivePhonKey = mPhonKey[0];
                            mActivePhonIndex = mPhonListStart;
                            invalidateAll();
                        }
                    }
                    break;
                case 243:
                    if (mKey.label != "" && mActivePhonKey != mPhonKey[1]) {
                        sendKeyEvent(0x7460000 | (mPhonListStart + 1));
                        mPhonKey[1].setToggle(false);
                        if (mActivePhonKey != null)
                            mActivePhonKey.setToggle(true);
                        mActivePhonKey = mPhonKey[1];
                        mActivePhonIndex = mPhonListStart + 1;
                        invalidateAll();
                    }
                    break;
                case 244:
                    if (mKey.label != "" && mActivePhonKey != mPhonKey[2]) {
                        sendKeyEvent(0x7460000 | (mPhonListStart + 2));
                        mPhonKey[2].setToggle(false);
                        if (mActivePhonKey != null)
                            mActivePhonKey.setToggle(true);
                        mActivePhonKey = mPhonKey[2];
                        mActivePhonIndex = mPhonListStart + 2;
                        invalidateAll();
                    }
                    break;
                // With at most four spellings this is a fourth spelling key; with more it becomes
                // a next-page key. For example, with 8 spellings, start 0 becomes 3 and keys show
                // indices 3 to 5; the next press gives 6, and since 8 <= 9 the layout switches to
                // SPELL_LAST. A further press would give 9, which is not below 8, so start falls
                // back to 6 and the page stays.
                case 245:
                {
                    int count = mHTCIMMData.mCurrIM.getSpellCount();
                    if (count <= 4) {
                        if (mKey.label != "" && mActivePhonKey != mPhonKey[3]) {
                            sendKeyEvent(0x7460000 | (mPhonListStart + 3));
                            mPhonKey[3].setToggle(false);
                            if (mActivePhonKey != null)
                                mActivePhonKey.setToggle(true);
                            mActivePhonKey = mPhonKey[3];
                            mActivePhonIndex = mPhonListStart + 3;
                            invalidateAll();
                        }
                    } else {
                        // show the next page of spellings
                        mPhonListStart += 3;
                        if (count > mPhonListStart) {
                            if (count <= (mPhonListStart + 3)) {
                                int new_type = SIP_LAYOUT_SPELL_LAST;
                                if (new_type != mSipSplitType) {
                                    mKeys = mKeyboard.setSplitKeyLayout(new_type);
                                    mSipSplitType = new_type;
                                    initPhonKeys();
                                }
                            }
                            updatePhonList();
                            invalidateAll();

                        } else {
                            mPhonListStart -= 3;
                        }
                    }
                    break;
                }
                // Returns to the first page in the navigation layout; the getSpellCount result is
                // not used, and nothing happens when the window already starts at 0.
                case 246:
                {
                    int count = this.mHTCIMMData.mCurrIM.getSpellCount();
                    if (mPhonListStart > 0) {
                        int new_type = SIP_LAYOUT_SPELL_NAVI;
                        if (new_type != mSipSplitType) {
                            mKeys = mKeyboard.setSplitKeyLayout(new_type);
                            mSipSplitType = new_type;
                            initPhonKeys();
                        }
                        mPhonListStart = 0;
                        updatePhonList();
                        invalidateAll();
                    }
                    break;
                }
                default: {
                    // Any other positive code is sent as 0xf000000 OR'd with the character code,
                    // after the 119275520 event, and paging is reset to the first page.
                    if (mKey.codes[0] > 0x0) // key char, all IM
                    {
                        sendKeyEvent(119275520);
                        sendKeyEvent(0xf000000 | mKey.codes[0]);
                        mPhonListStart = 0;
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


    /**
     * Relabels the spelling keys from the window starting at mPhonListStart and enables only those
     * with text. It then clears every selection mark and re-marks the key whose slot holds
     * mActivePhonIndex, if that index lies in the visible window.
     */
    public void updatePhonList() {
        int count = this.mHTCIMMData.mCurrIM.getSpellCount();
        Resources res = mContext.getResources();
        String country = res.getConfiguration().locale.getCountry();

        mPhonKey[0].label = (mPhonListStart >= count) ? "" : this.mHTCIMMData.mCurrIM
                .getSpellString(mPhonListStart);
        mPhonKey[1].label = (mPhonListStart >= count) ? "" : this.mHTCIMMData.mCurrIM
                .getSpellString(mPhonListStart + 1);
        mPhonKey[2].label = (mPhonListStart >= count) ? "" : this.mHTCIMMData.mCurrIM
                .getSpellString(mPhonListStart + 2);
        // The fourth key shows a spelling only when the whole list fits in four; otherwise its
        // label is left as the layout set it and it serves as the next-page key.
        if (count <= 4) {
            mPhonKey[3].label = ((mPhonListStart + 3) >= count) ? "" : this.mHTCIMMData.mCurrIM
                    .getSpellString(mPhonListStart + 3);
            mPhonKey[3].setEnable(true);
        }

        // Under a CN locale, a first label beginning with '簡' is replaced by the
        // simplified-character label.
        if (mPhonKey[0].label.length() > 0 && mPhonKey[0].label.charAt(0) == '簡'
                && country.equals("CN")) {
            mPhonKey[0].label = "简拼";
        }

        if (mPhonKey[1].label == "" || mPhonKey[1].label == null) {
            mPhonKey[1].setEnable(false);
        } else {
            mPhonKey[1].setEnable(true);
        }

        if (mPhonKey[2].label == "" || mPhonKey[2].label == null) {
            mPhonKey[2].setEnable(false);
        } else {
            mPhonKey[2].setEnable(true);
        }
        if (mPhonKey[3].label == "") {
            mPhonKey[3].setEnable(false);
        } else {
            mPhonKey[3].setEnable(true);
        }
        mPhonKey[0].setToggle(true);
        mPhonKey[1].setToggle(true);
        mPhonKey[2].setToggle(true);
        mPhonKey[3].setToggle(true);
        mActivePhonKey = null; // set active key to default.
        // Last visible absolute index: with count <= 4 it is count - 1; otherwise it is start + 2,
        // capped at count - 1, so count 8 with start 6 gives 7.
        int PhonListEnd = mPhonListStart;
        if (count <= 4) {
            // only show until the spell list end.
            PhonListEnd = count - 1;
        } else {
            // full 4 keys.
            PhonListEnd += 2;
            if (PhonListEnd >= (count - 1)) {
                PhonListEnd = (count - 1);
            }
        }
        // With start 3 and active index 5 the slot is 2, so mPhonKey[2] is marked; an active index
        // of 1 lies outside the window and nothing is marked.
        if (mActivePhonIndex >= mPhonListStart && mActivePhonIndex <= PhonListEnd) {
            // active keys is in the displaying range.
            int key_index = mActivePhonIndex - mPhonListStart;
            switch (key_index) {
                case 0:
                    mActivePhonKey = mPhonKey[0];
                    break;
                case 1:
                    mActivePhonKey = mPhonKey[1];
                    break;
                case 2:
                    mActivePhonKey = mPhonKey[2];
                    break;
                case 3:
                    mActivePhonKey = mPhonKey[3];
                    break;
                default:
                    mActivePhonKey = null;
                    break;

            }
            if (mActivePhonKey != null)
                mActivePhonKey.setToggle(false);
        }
    }

    @Override
    // this function is used for updating this IME display
    public void notify(int action, int iParam, String sParam) {
        int count = this.mHTCIMMData.mCurrIM.getSpellCount();
        switch (action) {
            case 1:
                Log.i("[20100428]", "[PY_12]XT9IMEDef.ACTION_SIP_UPDATE_STATUS");
                switch (iParam) {
                    // Status 1 or 5 returns to the NORMAL layout without touching the spelling
                    // window.
                    case 1: // restore
                    case 5:

                        if (SIP_LAYOUT_NORMAL != mSipSplitType) {
                            mKeys = mKeyboard.setSplitKeyLayout(SIP_LAYOUT_NORMAL);
                            mSipSplitType = SIP_LAYOUT_NORMAL;
                        }
                        invalidateAll();

                        break;
                    // Status 3 picks the layout by list size and takes the window start from
                    // sParam, which must parse as an integer or Integer.valueOf throws; the
                    // selection resets to index 0.
                    case 3:
                        int new_type;
                        if (count > 4)
                            new_type = SIP_LAYOUT_SPELL_NAVI;
                        else
                            new_type = SIP_LAYOUT_SPELL_ONLY;
                        if (new_type != mSipSplitType) {
                            mKeys = mKeyboard.setSplitKeyLayout(new_type);
                            mSipSplitType = new_type;
                            initPhonKeys();
                        }
                        mPhonListStart = Integer.valueOf(sParam).intValue();
                        mActivePhonIndex = 0;// set default value to 0 when
                        // state changed by the IME.
                        updatePhonList();
                        invalidateAll();
                        break;
                    default:
                        break;

                }
                break;

            case 2:
            {
                Log.i("[20100428]", "[PY_12]XT9IMEDef.ACTION_SIP_UPDATE_SPELLING iParam="
                        + iParam);
                // A spelling update resets the window to the first page and selects absolute index
                // iParam, so iParam 2 marks the third key.
                int splitType = SIP_LAYOUT_SPELL_ONLY;
                if (count > 4)
                    splitType = SIP_LAYOUT_SPELL_NAVI;

                if (splitType != mSipSplitType) {
                    mKeys = mKeyboard.setSplitKeyLayout(splitType);
                    mSipSplitType = splitType;
                    initPhonKeys();
                }
                mPhonListStart = 0;
                mActivePhonIndex = iParam;
                updatePhonList();
                invalidateAll();
                break;
            }
            case 5:
            {
                Log.i("[20100428]", "[PY_12]XT9IMEDef.ACTION_SIP_ONLY_JIANPIN_SPELLING");
                // Restores the NORMAL layout, as status 1 and 5 do.
                if (SIP_LAYOUT_NORMAL != mSipSplitType) {
                    mKeys = mKeyboard.setSplitKeyLayout(SIP_LAYOUT_NORMAL);
                    mSipSplitType = SIP_LAYOUT_NORMAL;
                }
                invalidateAll();

                break;
            }
            default:
                break;
        }
    }

    /**
     * Looks up the spelling keys by code from the keyboard, so calling this after
     * setSplitKeyLayout refreshes the cache; it also clears the selection and marks all four keys
     * as unselected.
     */
    void initPhonKeys() {
        mPhonKey[0] = mKeyboard.getKey(242);
        mPhonKey[1] = mKeyboard.getKey(243);
        mPhonKey[2] = mKeyboard.getKey(244);
        mPhonKey[3] = mKeyboard.getKey(245);
        mActivePhonKey = null;
        mPhonKey[0].setToggle(true);
        mPhonKey[1].setToggle(true);
        mPhonKey[2].setToggle(true);
        mPhonKey[3].setToggle(true);

    }
}
