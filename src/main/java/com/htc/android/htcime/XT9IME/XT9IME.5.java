package com.htc.android.htcime.XT9IME;
import android.os.DeadObjectException;
import android.os.SystemClock;
import android.util.AndroidException;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.util.SIPUtils;

/**
 * Handles hardware QWERTY keys and candidate list (WCL) navigation. It maps a key index through
 * per-layout tables to either a character or an action.
 */
public class XT9IME implements IHTCIM
{
    /* This is WWE Key mapping */
    public static final int[] QW_KEYMAP_WWE = {
            101, 101, 101, 101, 101, 101, 101, 101, 101, 101,
            101, 101, 101, 101, 101, 101, 101, 101, 101, 100,
            101, 101, 101, 101, 101, 101, 101, 103, 100, 100,
            102, 104, 102, 100, 105, 102, 102, 102, 102
    };
    protected int[] QW_KEYMAP;

    /**
     * Same length and index as QW_KEYMAP_WWE. Entries of -1 have no mapping here.
     */
    public static final int[] QW_KDBMAP_WWE = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18, -1,
            19, 20, 21, 22, 23, 24, 25, 103, -1, -1,
            102, 104, 102, -1, 105, -1, -1, -1, -1
    };

    private void onKDBChange(int kdbID) {
        // Only the low byte selects the layout, so 0x10C and 0x0C both take the French (12)
        // branch.
        int LowkdbID = (kdbID & 0xff);

        // The keymaps are reset to the WWE tables on every call, so a Russian layout picked
        // earlier does not persist after switching away; only case 25 replaces them.
        QW_KEYMAP = QW_KEYMAP_WWE;
        QW_KDBMAP = QW_KDBMAP_WWE;

        switch(LowkdbID)
        {
            case 12:    // FRENCH
                // Portrait may follow the Orange Swiss build check, but the landscape tables below
                // always use the French set.
                QWERTY_Text_Lower = SIPUtils.isOrangeSwissBuild() ? GER_Xt9QWL2TextLower : FRA_Xt9QWL2TextLower;
                QWERTY_Text_Upper = SIPUtils.isOrangeSwissBuild() ? GER_Xt9QWL2TextUpper : FRA_Xt9QWL2TextUpper;
                QWERTY_LP_Text = Xt9QWL1Text;

                L_QWERTY_Text_Lower = FRA_Xt9QWL2TextLower;
                L_QWERTY_Text_Upper = FRA_Xt9QWL2TextUpper;
                L_QWERTY_LP_Text = Xt9QWL1Text;
                break;
            case 7:   // DEUTSCH
                QWERTY_Text_Lower = GER_Xt9QWL2TextLower;
                QWERTY_Text_Upper = GER_Xt9QWL2TextUpper;
                QWERTY_LP_Text = GER_Xt9QWL1Text;

                L_QWERTY_Text_Lower = GER_Xt9QWL2TextLower;
                L_QWERTY_Text_Upper = GER_Xt9QWL2TextUpper;
                L_QWERTY_LP_Text = GER_Xt9QWL1Text;
                break;
            case 10:
            case 16:
                QWERTY_Text_Lower = Xt9QWL2TextLower;
                QWERTY_Text_Upper = Xt9QWL2TextUpper;
                QWERTY_LP_Text = Xt9QWL1Text;

                L_QWERTY_Text_Lower = Xt9QWL2TextLower;
                L_QWERTY_Text_Upper = Xt9QWL2TextUpper;
                L_QWERTY_LP_Text = Xt9QWL1Text;
                break;
            case 9:
                // As in the French case, only portrait follows the Orange Swiss check; landscape
                // keeps the default tables.
                QWERTY_Text_Lower = SIPUtils.isOrangeSwissBuild() ? GER_Xt9QWL2TextLower : Xt9QWL2TextLower;   // For Orange Swiss
                QWERTY_Text_Upper = SIPUtils.isOrangeSwissBuild() ? GER_Xt9QWL2TextUpper : Xt9QWL2TextUpper;   // For Orange Swiss
                QWERTY_LP_Text = Xt9QWL1Text;

                L_QWERTY_Text_Lower = Xt9QWL2TextLower;
                L_QWERTY_Text_Upper = Xt9QWL2TextUpper;
                L_QWERTY_LP_Text = Xt9QWL1Text;
                break;
            case 8:
                QWERTY_Text_Lower = GRE_Xt9QWL2TextLower;
                QWERTY_Text_Upper = GRE_Xt9QWL2TextUpper;
                QWERTY_LP_Text = Xt9QWL1Text;

                L_QWERTY_Text_Lower = GRE_Xt9QWL2TextLower;
                L_QWERTY_Text_Upper = GRE_Xt9QWL2TextUpper;
                L_QWERTY_LP_Text = Xt9QWL1Text;
                break;
            case 25:    // RUSSIAN
                QW_KEYMAP = QW_KEYMAP_RUS;
                QW_KDBMAP = QW_KDBMAP_RUS;

                QWERTY_Text_Lower = RUS_Xt9QWL2TextLower;
                QWERTY_Text_Upper = RUS_Xt9QWL2TextUpper;
                QWERTY_LP_Text = Xt9QWL1Text;

                L_QWERTY_Text_Lower = RUS_Xt9QWL2TextLower;
                L_QWERTY_Text_Upper = RUS_Xt9QWL2TextUpper;
                L_QWERTY_LP_Text = Xt9QWL1Text;
                break;
            default:
                QWERTY_Text_Lower = Xt9QWL2TextLower;
                QWERTY_Text_Upper = Xt9QWL2TextUpper;
                QWERTY_LP_Text = Xt9QWL1Text;

                L_QWERTY_Text_Lower = Xt9QWL2TextLower;
                L_QWERTY_Text_Upper = Xt9QWL2TextUpper;
                L_QWERTY_LP_Text = Xt9QWL1Text;
                break;
        }
    }

    /**
     * These tables are static and stay null until onKDBChange runs, so any key press before that
     * fails. Changing the layout on one instance changes it for all instances.
     */
    public static CharSequence QWERTY_Text_Lower[] = null;
    public static CharSequence QWERTY_Text_Upper[] = null;
    public static CharSequence QWERTY_LP_Text[] = null;

    public static CharSequence L_QWERTY_Text_Lower[] = null;
    public static CharSequence L_QWERTY_Text_Upper[] = null;
    public static CharSequence L_QWERTY_LP_Text[] = null;

    public static final CharSequence Xt9QWL1Text[];
    public static final CharSequence GER_Xt9QWL1Text[];

    public static final CharSequence Xt9QWL2TextLower[];
    public static final CharSequence Xt9QWL2TextUpper[];

    public static final CharSequence RUS_Xt9QWL2TextLower[];
    public static final CharSequence RUS_Xt9QWL2TextUpper[];

    public static final CharSequence FRA_Xt9QWL2TextLower[];
    public static final CharSequence FRA_Xt9QWL2TextUpper[];
    public static final CharSequence GER_Xt9QWL2TextLower[];
    public static final CharSequence GER_Xt9QWL2TextUpper[];
    public static final CharSequence GRE_Xt9QWL2TextLower[];
    public static final CharSequence GRE_Xt9QWL2TextUpper[];

    public static enum WCLSELECTION {
        WORDS,
        DROP_DOWN_BUTTON,
        ADD_WORD_BUTTON,
        CLOSE_BUTTON,
        WCL_ADDWORD_BTN
    }

    /** Input mode **/
    protected int mMode;

    /** Pasted Candidate option **/
    protected String mPasteCandString;

    /** WCL GUI display option **/
    protected boolean mWCLDisplay;

    /** Candidate Count **/
    protected int candidate_count;

    protected int mShiftState;

    protected class Position {
        public int x, y;
        public Position(int pos_x, int pos_y)
        {
            x = pos_x;
            y = pos_y;
        }
    }

    /** Current WCL selection **/
    protected WCLSELECTION mWCLSELECTION;

    HTCIMEService mHTCIMM = null;

    HTCIMMData mHTCIMMData = null;

    InputConnection mInputConnection = null;

    protected HTCIMEInfo mHTCIMEInfo;

    protected static long mLastSpaceTime = 0;

    protected int[] QW_KDBMAP;
    protected int mapQWERTYKdbIndex(int keyIndex, boolean landScape)
    {
        // There is no bounds check, so keyIndex must be within the active table (0..38 for WWE).
        // The result can be -1.
        int ret = QW_KDBMAP[keyIndex];

        return ret;
    }

    public char convertAlphaKeyCode2Unicode(int keycode, boolean CapOn)
    {
        // Maps KEYCODE_A..KEYCODE_Z to the matching Latin letter
        if (keycode >= KeyEvent.KEYCODE_A && keycode <= KeyEvent.KEYCODE_Z)
            return CapOn ? (char) (keycode - KeyEvent.KEYCODE_A + 'A') : (char) (keycode - KeyEvent.KEYCODE_A + 'a');
        return '\uffff';
    }

    public boolean handleQWERTYKey(InputConnection InputConnection, int keyIndex, Position pos, KeyEvent event,
            boolean landScape) throws AndroidException
    {
        boolean bHandle;
        if (1 == mMode)
        {
            // In mode 1, the recognition path is used when a candidate is already pasted or the
            // diagnose check passes. Otherwise the key is typed directly.
            if (mPasteCandString == null && !mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
                bHandle = handleQWERTYKey_Dscr(InputConnection, keyIndex, event, landScape);
            else
                bHandle = handleQWERTYKey_Regn(InputConnection, keyIndex, pos, event, landScape);
        }
        else
            bHandle = handleQWERTYKey_Dscr(InputConnection, keyIndex, event, landScape);
        return bHandle;
    }

    public boolean handleQWERTYKey_Dscr(InputConnection InputConnection, int keyIndex, KeyEvent event,
            boolean landScape)
    {
        int real_handle_key = QW_KEYMAP[keyIndex];
        char ch;
        try
        {
            switch (real_handle_key) {
                case 101:
                    mHTCIMMData.touchDown_doLagAlert = true;
                    // Only a shift state of exactly 1 gives lowercase; every other value,
                    // including 0, reads the upper table.
                    if (mShiftState == 1)
                        ch = landScape ? L_QWERTY_Text_Lower[keyIndex].charAt(0) : QWERTY_Text_Lower[keyIndex].charAt(0);
                    else
                        ch = landScape ? L_QWERTY_Text_Upper[keyIndex].charAt(0) : QWERTY_Text_Upper[keyIndex].charAt(0);
                    replaceInlineString(InputConnection, "", String.valueOf(ch), false);
                    if (mHTCIMMData.mInputMethodType != 3 && mHTCIMMData.mInputMethodType == 2) {
                        return true;
                    }
                    break;
                case 102:
                    // Keys mapped to 102 always use the lower table, whatever the shift state.
                    ch = landScape ? L_QWERTY_Text_Lower[keyIndex].charAt(0) : QWERTY_Text_Lower[keyIndex].charAt(0);
                    replaceInlineString(InputConnection, "", String.valueOf(ch), false);
                    break;
                case 103:
                    mHTCIMMData.touchDown_doLagAlert = true;
                    doNormalKey(KeyEvent.KEYCODE_DEL);
                    break;
                case 104:
                    mHTCIMMData.touchDown_doLagAlert = true;
                    try
                    {
                        if(mInputConnection != null) {
                            // The batch makes deleting the earlier space and inserting ". " reach
                            // the editor as one change. Without it, the editor could briefly show
                            // the text with the space removed.
                            mInputConnection.beginBatchEdit();
                            if(doubleSpaceForPreiod(mInputConnection)) {
                                // When a double space is detected, the space typed just before is
                                // removed and replaced by ". ", so two spaces become a period and
                                // a space.
                                mInputConnection.deleteSurroundingText(1, 0);
                                showInlineContent(mInputConnection, ". ", true);
                            } else {
                                replaceInlineString(InputConnection, "", " ", false);
                            }
                            mInputConnection.endBatchEdit();
                        }
                        // This is set even when there is no connection. It is static and shared
                        // across instances, so the next space press compares against it.
                        mLastSpaceTime = SystemClock.uptimeMillis();
                    }
                    catch(DeadObjectException e)
                    {
                    }
                    catch(AndroidException e)
                    {
                    }
                    break;
                case 105:
                    // Both branches send Enter; with auto-completion, the completion list is also
                    // cleared.
                    if (mHTCIMEInfo.isIMFAutoCompletion)
                    {
                        doNormalKey(KeyEvent.KEYCODE_ENTER);
                        clearWCL_GC();
                    }
                    else
                        doNormalKey(KeyEvent.KEYCODE_ENTER);
                    break;
                default:
                    break;
            }
        }
        catch(AndroidException e)
        {
            e.printStackTrace();
        }
        // Key presses always count as consumed here, even for unmapped codes or when an
        // AndroidException was caught.
        return true;
    }

    public boolean handleSystemKeyDown(InputConnection InputConnection , int keyCode, KeyEvent event) {
        boolean bReturn = true;
        try
        {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    nativeClearAllSymb();
                    clearWCL();
                    // Returning false lets the system still process Back after the candidate state
                    // is cleared.
                    bReturn = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (candidate_count > 0) moveLineWCLWord(InputConnection, true);
                    else bReturn = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (candidate_count > 0) moveLineWCLWord(InputConnection, false);
                    else bReturn = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if ( (candidate_count > 0) && mWCLDisplay )
                    {
                        // The view gets the D-pad key first; the word selection moves only if the
                        // view does not consume it.
                        if(!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(keyCode))
                            moveWCLWord(InputConnection, true);
                    }
                    else bReturn = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if ( (candidate_count > 0) && mWCLDisplay )
                    {
                        if(!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(keyCode))
                            moveWCLWord(InputConnection, false);
                    }
                    else bReturn = false;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // On key down, Enter is consumed only while a candidate is pasted, so the
                    // key-up handler can commit it.
                    bReturn = (mPasteCandString != null);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(keyCode))
                    {
                        if (mPasteCandString != null)
                        {
                            if ( (candidate_count > 0) && mWCLDisplay )
                            {
                                mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 0);
                            }
                        }
                        else
                            bReturn = false;
                    }
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // Delete is never consumed here and passes through.
                    bReturn = false;
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    if( mPasteCandString == null )
                    {
                        if(mInputConnection != null) {
                            mInputConnection.beginBatchEdit();
                            if(doubleSpaceForPreiod(mInputConnection)) {
                                mInputConnection.deleteSurroundingText(1, 0);
                                showInlineContent(mInputConnection, ". ", true);
                            } else {
                                insertInlineString(InputConnection," ", false);
                            }
                            mInputConnection.endBatchEdit();
                        }
                        else bReturn = false;
                    }
                    else
                    {
                        // Only in orientation 0 with SIP 2, or orientation 1 with SIP 0, and with
                        // a non-rejected suggestion, does the advised candidate replace the pasted
                        // one. The substitute string is preferred, and the plain candidate string
                        // is the fallback.
                        if ( ( (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2)
                                || (mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0)  )
                                && mPasteCandString.length() >= 1 && !isSuggestionRejected() )
                        {
                            mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
                            mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
                            if (mPasteCandString == null) mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
                        }
                        // Commits the candidate with a trailing space, then clears the pasted
                        // string, native symbols and the list so the next key starts a new word.
                        replaceInlineString(InputConnection, mPasteCandString, mPasteCandString + " ", false);
                        mPasteCandString = null;
                        nativeClearAllSymb();
                        clearWCL();
                    }
                    // Updated in both space paths so the double-space check measures from this
                    // press.
                    mLastSpaceTime = android.os.SystemClock.uptimeMillis();
                    break;
                default:
                    bReturn = false;
                    break;
            }
        }
        catch(AndroidException e)
        {
            e.printStackTrace();
        }

        return bReturn;
    }

    public boolean handleSystemKeyUp(InputConnection InputConnection, int keyCode, KeyEvent event) {
        boolean bRet=true;
        try
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(!mHTCIMM.mHTCIMMView.onDpadKeyEventUp(keyCode))
                    {
                        if(mPasteCandString!=null)
                        {
                            if(mWCLSELECTION == WCLSELECTION.WORDS)
                            {
                                if ( ( (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2)
                                        || (mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0)  )
                                        && !isSuggestionRejected() )
                                {
                                    mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
                                    // The candidate is resolved the same way as for Space, but it
                                    // is committed without a trailing space.
                                    mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
                                    if (mPasteCandString == null) mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
                                }
                                replaceInlineString(InputConnection, mPasteCandString, mPasteCandString, false);
                                // The index and string are used here before clearWCL and the
                                // reset, which discard them.
                                nativeSelWordDonePure(mHTCIMEInfo.idxPastedCand);

                                promoteLowerCaseFREQ(mHTCIMEInfo.idxPastedCand, mPasteCandString);
                                clearWCL();
                                mPasteCandString = null;
                            }
                            else
                            {
                                // 1 is the ACTION_UP motion event action
                                mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION , 1);
                            }
                        }
                        else if(mHTCIMEInfo.isIMFAutoCompletion)
                        {
                            // Commits the editor completion at the currently active list index.
                            mHTCIMM.getCurrentInputConnection().commitCompletion(mHTCIMEInfo.IMFcompletions[mHTCIMEInfo.idxWCLActived]);
                            clearWCL_GC();
                        }
                        else
                            bRet = false;
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    if(mPasteCandString != null)
                    {
                        if ( ( (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2)
                                || (mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0)  )
                                && !isSuggestionRejected() )
                        {
                            mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
                            mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
                            if (mPasteCandString == null) mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
                        }
                        // Unlike the D-pad commit, Enter does not call nativeSelWordDonePure or
                        // promote the word frequency.
                        replaceInlineString(InputConnection, mPasteCandString, mPasteCandString, false);
                        mPasteCandString = null;
                        nativeClearAllSymb();
                        clearWCL();
                    }
                    else if(mHTCIMEInfo.isIMFAutoCompletion)
                    {
                        doNormalKey(KeyEvent.KEYCODE_ENTER);
                        clearWCL_GC();
                    }
                    else
                        bRet = false;
                    break;
                default:
                    bRet = false;
            }
        }
        catch(AndroidException e)
        {
            e.printStackTrace();
        }
        return bRet;
    }
}
