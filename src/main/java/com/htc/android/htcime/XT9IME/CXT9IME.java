/*
 * Turns key codes from the soft keyboard and function messages into calls on a native Chinese
 * input engine, and shows what the engine offers as inline composing text and as a candidate list
 * (WCL). onKeyDown splits each key code and routes it to a SIP, QWERTY, function or system
 * handler. Those handlers feed symbols through processInputKey, rebuild spellings with
 * buildSpellingList and phrases with buildPhraseList, and let buildWCL fill mCands for display.
 * All of them share one status field: 1 idle, 2 spelling list, 3 and 4 phrase lists, 5 the list
 * left after a commit. init must run before startInput, and finishInput writes user data and
 * commits pending text.
 */
package com.htc.android.htcime.XT9IME;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class CXT9IME implements IHTCIM {


    /**
     * Loads the native library when the class loads. A missing library is only printed to stderr,
     * so the class still loads and the first native call then throws UnsatisfiedLinkError.
     */
    static
    {
        try {
            Log.i("XT9_CIME_J", "<<<<<<<<<<< Loading share library");
            System.loadLibrary("cpt9");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("WARNING: Could not load libcpt9.so");
        }
    }
    private static final String IM_LABEL = "";
    /**
     * Fills both coordinates of a Position when the key carries no touch point, as in the
     * single-argument onKeyDown and in every processInputKey call made here.
     */
    private static final int INVALID_POS = -1;

    // XT9 Constants
    protected static final String DEBUG_TAG = "XT9_CIME_J";
    protected static final int MODE_XT9 = 1;
    protected static final int MODE_ABC = 2;
    /**
     * Splits syllable segments inside engine spelling strings. buildSpellingList strips it for
     * display unless compact spelling is on; in that case the text before the first one becomes
     * the group key. removeChar drops it before text goes inline.
     */
    protected static final char SPELL_SEG_DEMILITER = '|';
    /**
     * Caps mSpellings and each CandContent.mCompSpells, so at most 30 spellings and prefixes are
     * listed per key. Because a group is built from at most 30 spellings, no compact group can
     * hold more than 30 real indexes.
     */
    protected static final int MAX_SPELLING_COUNT = 30;
    protected static final int TYPED_HILITE_COLOR =        0xE6B0B0B0;
    /**
     * SELECTED_HILITE_COLOR backs SELECTION_SPAN, the background drawn over the highlighted range
     * of the inline text.
     */
    protected static final int SELECTED_HILITE_COLOR =     0xE680D040;
    protected static final boolean mCompactSpelling = true;
    protected static final boolean DEBUG_DUMP = true;

    // CXT9 Local Variable
    HTCIMData mIMData = new HTCIMData();

    // CXT9 Local Variable
    HTCIMEService mHTCIMM = null;
    /**
     * Shared data obtained from the service in init. It carries the current SIP, which receives
     * every notify call, the keyboard and dictionary numbers and resource IDs used by database
     * switches, and the flags read by buildWCL and chooseCandidate.
     */
    HTCIMMData mHTCIMMData = null;
    /**
     * Set by startInput and cleared by unsetInputConnection; processFinishJob commits nothing
     * while it is null. Handlers receive it as inputContext, but the insert methods write text
     * through the service and do not use that argument.
     */
    InputConnection mInputConnection = null;
    String mAppName = null;
    IBinder mAppToken = null;

    // CXT9 Member
    protected HTCIMEInfo mHTCIMEInfo = new HTCIMEInfo();
    /**
     * Rebuilt on each buildSpellingList call when compact spelling is on. The key is a spelling's
     * text before the first '|' (or its whole text with '|' removed), and the value is the
     * comma-joined engine indexes grouped under it, e.g. "0,1". Insertion order is kept, so groups
     * come out in first-seen order.
     */
    LinkedHashMap <String, String> mapCompactToRealSpellIndex = new LinkedHashMap<String, String>();//<KEY_SPELL, VALUES_INDEXLIST>
    /**
     * True only when startInput sees SIP ID 13, 6, 11 or 4. In that case a status 48 after a
     * phrase selection makes chooseCandidate rebuild the key input instead of falling back to
     * idle.
     */
    private boolean mAutoAddSyllableSip = false;
    /**
     * Records which part of the WCL has keyboard focus: the words, or one of the buttons that
     * moveWCLWord and moveLineWCLWord step through. buildWCL resets it to WORDS, and the D-pad
     * center handlers act on it.
     */
    protected XT9IME.WCLSELECTION mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
    /**
     * Tone marks that processToneSymb commits while idle, indexed by tone number minus one, so
     * tone 1 commits the leading space.
     */
    public char[] ZY_TOMB = {' ', '\u02ca', '\u02c7', '\u02cb', '\u02d9'};
    /**
     * handleEnterKey clears it when the event's key code is not ENTER. chooseCandidate reads it to
     * decide whether an emptied spelling list moves to status 5 or to idle, and sets it back to
     * true after each phrase choice.
     */
    private boolean mEnableNextPrediction = true;
    /**
     * Set when a keyboard database switch (FN 65, value 1) succeeds with the QWERTY Cangjie or
     * QWERTY BPMF keyboard. When set, status 3 shows spelling 0 as the first WCL entry, the
     * default highlight moves to index 1, and QWERTY keys settle in status 3 instead of 4.
     */
    private boolean mShowSpellingOnWCL = false;

    // Constants
    public static class KeyType{
        public static final int NONE        = 100;
        public static final int CHAR        = 101;
        public static final int SYM         = 102;
        public static final int DEL         = 103;
        public static final int SPACE       = 104;
        public static final int NEWLINE     = 105;
    }
    // Candidate
    public class CandContent
    {
        int     mType = 0;
        /**
         * Engine type of the spelling. Type 5 entries are left out of every list, and a lone
         * spelling of type 3 is the case isOnlyJianPinSpelling tests.
         */
        int     mSpellType = 0;
        int     mIndex= 0;
        String  mContent = new String();
        /**
         * Holds at most MAX_SPELLING_COUNT real spelling indexes for one compact spelling;
         * mCompSpellsCount of them are valid.
         */
        int[]   mCompSpells = new int[MAX_SPELLING_COUNT];
        int     mCompSpellsCount = 0;
        /**
         * Engine index of the spelling a compact phrase came from; chooseCandidate reactivates
         * that spelling before selecting the phrase.
         */
        int     mCompPhraseSpellIndex = 0;  // only for compact phrase
    }

    // IME Status
    protected class HTCIMEInfo
    {
        public int mStatus;                // IME status
        public int mInputType;             // Key Input mode
        public int mCandsCount;            // Candidate count
        public CandContent[] mCands;       // Candidates
        public String mWCLString;          // WCL content
        /**
         * -1 means nothing is highlighted. Enter, D-pad center, and Space outside status 2 then
         * close the list instead of choosing a candidate.
         */
        public int mPredictIdx;            // select candidate id
        public boolean mWCLDisplay;        // WCL display on/off
        public int mLastInputKeyIndex;

        // XT9
        public int mSpellCount;            // Spelling count
        public int mActiveSpellIndex;
        public CandContent[] mSpellings;   // Spellings
        public int mPhraseCount;
        public CandContent[] mPhrases;     // Phrases

        //draw inline mSpellings
        public String mInlineString;
        /**
         * Highlight range last passed to the four-argument insertInlineString, saved together with
         * mInlineString; FN 24 redraws mInlineString fully highlighted.
         */
        public int mHiliteStart;
        public int mHiliteEnd;
        /**
         * One span object of each kind, reused for every composing-text redraw; setting a span
         * that is already attached to mSpanSB moves it to the new range.
         */
        public final UnderlineSpan UNDERLINE_SPAN = new UnderlineSpan();
        public final BackgroundColorSpan SELECTION_SPAN = new BackgroundColorSpan(SELECTED_HILITE_COLOR);

        /**
         * mMultitapModeOn follows FN 21. mMultitapDone is false while a 12-key multitap character
         * is still cycling, and becomes true on Delete, Space, Enter, FN 24 or reset.
         * buildSpellingList leaves the last character unhighlighted while a multitap cycle is open
         * in input types 3 and 4.
         */
        public boolean mMultitapModeOn;
        public boolean mMultitapDone;
        public int mLDBResID;
        public HTCIMEInfo()
        {
            reset();
        }
        /**
         * Returns to status 1 with no highlight and zero counts. Input type, multitap mode and
         * inline text are left as they were, and the arrays keep their contents, so readers must
         * stay within the counts.
         */
        public void reset()
        {
            mStatus         = 1;
            mCandsCount     = 0;
            mWCLDisplay     = false;
            mPredictIdx     = -1;
            mSpellCount     = 0;
            mPhraseCount    = 0;
            mCandsCount     = 0;
            mMultitapDone   = true;   // this var is for XT9 Multitap mode only
        }
    }

    /**
     * Touch coordinates of a key press, or INVALID_POS for both when there are none;
     * processInputKey accepts one but reads neither field.
     */
    protected class Position{
        public int x;
        public int y;

        public Position(int pos_x, int pos_y){
            x = pos_x;
            y = pos_y;
        }
    }
    // Local variable
    protected int[] QW_KEYMAP = QW_KEYMAP_WWE;
    /**
     * Default table fields. mapQWERTYKdbIndex and mapP12KdbIndex read the static tables directly
     * rather than these fields.
     */
    protected int[] QW_KDBMAP = QW_KDBMAP_WWE;
    /**
     * One builder reused by every highlighting insertInlineString call. It is cleared, filled and
     * passed to setComposingText each time, so its content is only valid until the next call.
     */
    protected SpannableStringBuilder mSpanSB;

    /**
     * Candidate kinds, in order: plain engine spelling, engine phrase, grouped spelling from
     * compact mode, phrase fetched for a compact group, and phrase prefix appended after the
     * spellings.
     */
    protected static final int CAND_TYPE_SPELL          = 0;
    protected static final int CAND_TYPE_PHRASE         = 1;
    protected static final int CAND_TYPE_COMPACT_SPELL  = 2;
    protected static final int CAND_TYPE_COMPACT_PHRASE = 3;
    protected static final int CAND_TYPE_PREFIX         = 4;

    /**
     * The default WCL fetches and shows 10 entries. expandFullWCL refetches up to 150 phrases, the
     * size of mPhrases. 255 bounds mCands and the candidates buildWCL adds.
     */
    protected static final int MAX_DEFAULT_WCL_COUNT = 10;  // Max display word count in Default WCL
    protected static final int MAX_PHRASE_COUNT     = 150;
    protected static final int FLOATING_WCL         = 2;    // Floating Candidate WCL
    protected static final int DEFAULT_WCL          = 0;    // Default WCL
    protected static final int MAX_CAND_COUNT       = 0xFF;



    // Keyboard database numbers
    protected static final int KDB_NUM_QWE_PINYIN = 0x0D04;  // 3332
    /**
     * Compared with the shared keyboard number. 12-key pinyin and BPMF turn on compact spelling.
     * QWERTY Cangjie and BPMF put a spelling on the WCL. QWERTY BPMF makes Delete also clear
     * delimiter symbols. 12-key Cangjie gets the status 48 recovery in processCommonErrorHandling.
     */
    protected static final int KDB_NUM_12KEY_PINYIN =  0x0A04;  // 2564
    protected static final int KDB_NUM_QWE_CANGJIE = 0x0F04; // 3844
    protected static final int KDB_NUM_12KEY_CANGJIE = 0x1104; // 4356
    protected static final int KDB_NUM_QWE_BPMF = 0x0E04; // 3588
    protected static final int KDB_NUM_12KEY_BPMF = 0x0B04; // 2820
    protected static final int KDB_NUM_QWE_STROKE = 0x1004; // 4100
    protected static final int KDB_NUM_12KEY_STROKE = 0x0C04; // 3076



    // Key types of the QWERTY keys
    public static final int QW_KEYMAP_WWE[] = {
            KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR,
            KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR,
            KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR,
            KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.NONE,
            KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR, KeyType.CHAR,
            KeyType.CHAR, KeyType.CHAR, KeyType.DEL, KeyType.NONE, KeyType.NONE,
            KeyType.SYM, KeyType.SPACE, KeyType.SYM, KeyType.NONE, KeyType.NEWLINE,
            KeyType.SYM, KeyType.SYM, KeyType.SYM, KeyType.SYM};

    /**
     * Key-index tables map a keyboard key ID (the array index) to what the engine receives. Values
     * from 0 up are key indexes for the engine, 102 to 105 are KeyType sentinels handled in Java,
     * and -1 marks keys without an engine key. E.g. key ID 27 gives 103 here, which is
     * KeyType.DEL.
     */
    public static final int QW_KDBMAP_WWE[] = {
            0, 1, 2, 3, 4,
            5, 6, 7, 8, 9,
            10, 11, 12, 13, 14,
            15, 16, 17, 18, -1,
            19, 20, 21, 22, 23,
            24, 25, 103,-1, -1,
            -1, 104, 102, -1, 105,
            -1, -1, -1, -1};

    /**
     * Used for QWERTY keys in input type 1. It has 41 engine key indexes (0 to 40), more than the
     * WWE table, and its tail holds the symbol, space, delete and newline keys.
     */
    public static final int QW_KDBMAP_BPMF[] = {
            0, 1, -1, -1, 4,
            -1, -1, 7, 8, 9,
            10, 11, 12, 13, 14,
            15, 16, 17, 18, 19,
            20, 21, 22, 23, 24,
            25, 26, 27, 28, 29,
            30, 31, 32, 33, 34,
            35, 36, 37, 38, 39,
            -1, -1, 102, 104, 40, -1, 103, 105};

    /**
     * Used for QWERTY keys in input types 3 and 4; keys 19 and 20 map to the symbol sentinel 102
     * rather than to engine letters.
     */
    public static final int QW_KDBMAP_CJ[] = {
            0, 1, 2, 3, 4,
            5, 6, 7, 8, 9,
            10, 11, 12, 13, 14,
            15, 16, 17, 18, 102,
            102, 19, 20, 21, 22,
            23, 24, 103, -1, -1,
            102, 104, 102,
            -1, 105, -1, -1, -1, -1};

    /**
     * Stroke QWERTY table for input type 2. Only six engine keys exist, 0 to 5, and the remaining
     * keys are symbols or control sentinels.
     */
    public static final int QW_KDBMAP_ST[] = {
        -1, 0, 1, 2,    -1,
        -1, 3, 4, 5,    -1,
        102,102,102,102,102,
        102,102,102,103,-1,
        -1, 102, 104, 102, -1,
        105, -1, -1, -1, -1};

    /**
     * Landscape stroke table, chosen when the key code had the 0x08 high byte; key 4 maps to
     * engine key 5 here, while the portrait table has -1 there.
     */
    public static final int L_QW_KDBMAP_ST[] = {
        -1, 0, 1, 2,    5,
        -1, 3, 4, -1,   102,
        102,102,102,102,102,
        102,102,103,-1, -1,
        102, 104, 102, -1,
        105};

    /**
     * 12-key tables, chosen by mapP12KdbIndex from the input type: BPMF for 1, stroke for 2,
     * Cangjie for 3, pinyin for anything else. E.g. in this BPMF table key 14 gives 103 (delete)
     * and key 17 gives 104 (space).
     */
    public static final int P12_KDBMAP_BPMF[] = {
        102, 0, 1, 2,   102,
        -1, 3, 4, 5, -1,   //2
        -1, 6, 7, 8, 103,   //3
        -1, 9, 104,10,105}; //4

    /**
     * Only eight engine keys, 0 to 7; keys 0 and 1 are symbol keys and key 17 has no engine key.
     */
    public static final int P12_KDBMAP_PINYIN[] = {
        102,102,    0,  1,  102,
        102,    2,  3,  4,   102,
        -1, 5,  6,  7,   103,//3
        102,  104,  -1,  105}; //4

    public static final int P12_KDBMAP_CANGJIE[] = {
        -1, 102,    0,  1,  102,
        -1, 2,  3,  4,  102,
        -1, 5,  6,  7,103, //3
        102,104,   102, 105}; //4

    /**
     * Keys 10 to 13 have no engine key, and only keys mapped to 0 through 5 reach the engine.
     */
    public static final int P12_KDBMAP_STROKE[] = {
        102, 0, 1, 2, 102,
        -1, 3, 4, 5, -1, //2
        -1, -1,-1,-1,103, //3
        102,104, 102,105};

    /**
     * This is the interface for XT9 components of HTCIME.
     */
    public CXT9IME()
    {
        Log.i(DEBUG_TAG, "Do constructor");
        // Name and ID reported through getInputMethodData; startInput writes the same ID 8 into
        // the shared primary-IM field.
        mIMData.imName = "CXT9";
        mIMData.imID = 8;
    }

    /**
     * HTCIMM calls for IMData.
     */
    public HTCIMData getInputMethodData()
    {
        return mIMData;
    }

    /**
     * The engine keeps symbols, spellings, the active spelling, phrases and the selection between
     * calls. Callers here follow one order: add symbols (key, symbol or BPMF tone), build
     * spellings, then read spellings, activate one and read its phrases. Every int result is a
     * status where 0 means success; 34 from a read is answered by building spellings before
     * reading on.
     */
    static protected native int nativeInitial();
    static protected native int nativeInitialAsset(AssetManager asset_mgr);
    static protected native int nativeXT9CPProcessBPMFTone(int tone);
    /**
     * Takes a region of an open file (descriptor, offset and length from an AssetFileDescriptor)
     * plus a database type. The FN 65 callers pass 1 for the keyboard database and 2 for the
     * Chinese language database, and 3 goes with the separate language resource. LoadDictionary
     * treats a negative result as failure.
     */
    static public native int nativeLoadDictionary(FileDescriptor filedescriptor, long startOffset, long length, int dbtype) throws IOException, IllegalArgumentException, IllegalStateException;
    static protected native int nativeXT9SetAmbigiousMode();
    static protected native int nativeXT9SetMultiTapMode();
    static protected native int nativeXT9SetMohuPairs(int mohuPairs);
    static protected native int nativeXT9IsMohuPairEnabled(int mohuPairs);
    static protected native int nativeXT9SetSpellType(int spellType);
    static protected native int nativeXT9ClearSpellType(int spellType);
    static protected native int nativeXT9SetSmartPunct(boolean bOn);
    static protected native int nativeXT9SetNameInput(boolean bOn);
    static protected native int nativeXT9ClearAllSymbs();
    static protected native int nativeXT9ClearOneSymb();
    static protected native int nativeXT9ClearSpecSymb(char spell);
    static protected native int nativeXT9ProcessKey(int key);
    static protected native int nativeXT9KdbInit(int KdbNum);
    static protected native int nativeXT9GetInputSymbCount();
    static protected native int nativeXT9CPEnableComponent(boolean enable);
    static protected native int nativeXT9CPRebuildKeyInput();
    static protected native int nativeXT9CPInitInputModeAndKdb(int InputMode, int KdbNum);
    static protected native int nativeXT9CPSetInputMode(int InputMode);
    static protected native int nativeXT9CPBuildSpellings();
    static protected native int nativeXT9CPGetSpellingsCount();
    static protected native int nativeXT9CPGetSpell(int nIndex);
    static protected native int nativeXT9CPGetSpellType(int nIndex);
    static protected native String nativeXT9CPGetSpellString(int nIndex);
    static protected native int nativeXT9CPGetPrefixCount();
    static protected native int nativeXT9CPGetPrefix(int nIndex);
    static protected native String nativeXT9CPGetSpellStringFromBuffer(char[] sSpellBuff, int nSpellType);
    static protected native String nativeXT9GetExactWord();
    static protected native int nativeXT9CPSetActiveSpell(int nIndex);
    static protected native int nativeXT9CPSetActivePhrasePrefix(int nIndex);
    static protected native int nativeXT9CPGetActiveSpellIndex();

    static protected native int nativeXT9CPSetActivePrefix(int nIndex);
    static protected native int nativeXT9CPGetActivePrefixIndex();
    static protected native boolean nativeXT9CPIsPrefixBufActive();
    static protected native int nativeXT9CPActivatePrefixBuf(boolean bset);
    static protected native int nativeXT9CPResetPrefix();
    static protected native int nativeXT9CPSetContext(String sContext);
    static protected native void nativeXT9MultiTapWordDone();
    static protected native int nativeXT9CPLdbInit(int LdbNum);
    static protected native int nativeXT9CPUdbInit(int LdbNum);
    static protected native int nativeXT9CPUdbReset();
    static protected native int nativeXT9CPUdbActive();
    static protected native int nativeXT9CPFlushContext();
    static protected native int nativeXT9CPCommitSelection();
    static protected native int nativeXT9CPGetSelection();
    static protected native int nativeXT9CPSelectPhrase(int idx);
    static protected native String[] nativeXT9CPUdbGetPhrase(int idx);
    static protected native int[] nativeXT9CPUdbGetPhraseCount();
    static protected native int nativeXT9CPUdbAddPhrase(String phrase, String reading);
    static protected native int nativeXT9CPUdbDeletePhrase(String phrase);
    static protected native int nativeXT9CPCommitUDBBuffer();
    static protected native void nativeXT9CPDumpWordSymbInfo();
    static protected native int nativeXT9CPGetKdbNum();
    static protected native int nativeXT9CPGetLdbNum();
    static protected native String nativeXT9CPGetCharSpellString(char ch, boolean bEUC, int InputMode);
    static protected native String nativeXT9CPGetBPMFSpellString(int nIndex);
    static protected native int nativeXT9CPUnselectPhrase();
    static protected native int nativeXT9CPUnselectAll();

    static protected native int nativeXT9CPGetPhrase(int idx);
    /**
     * These natives are instance methods, unlike the rest. The phrase string getter returns null
     * past the last phrase, and that null ends every phrase loop in this class.
     */
    protected native String[] nativeXT9CPGetPhraseArrayByCount(int nCount);
    protected native String nativeXT9CPGetPhraseStringByCount(int nCount);
    protected native String nativeXT9CPGetPhraseString(int idx);
    protected native String nativeXT9CPGetPrefixString(int nIndex);
    static protected native int nativeXT9CPProcessSymb(int symbol, int index);
    /**
     * This function is used to initial IM. It called when IM are loaded.
     *
     * @param htcIMM HTCIME main service instant.
     */
    public void init(HTCIMEService htcIMM)
    {
        int i;

        Log.i(DEBUG_TAG, "[init]: htcIMM=" + htcIMM);
        mHTCIMM = htcIMM;

        mHTCIMMData = mHTCIMM.getShareData();

        // CXT9
        mHTCIMEInfo.mCands = new CandContent[MAX_CAND_COUNT];
        // mCands gets 255 empty slots only; the list builders point them at mSpellings and
        // mPhrases elements, except the idle-status list of buildWCL, which makes its own.
        mHTCIMEInfo.mSpellings = new CandContent[MAX_SPELLING_COUNT];
        // Each spelling and phrase slot gets one CandContent up front, which is then rewritten in
        // place on every key. Because mCands entries alias these objects, changing a candidate
        // changes the list it came from.
        for(i = 0; i < MAX_SPELLING_COUNT; i++) mHTCIMEInfo.mSpellings[i] = new CandContent();
        mHTCIMEInfo.mPhrases = new CandContent[MAX_PHRASE_COUNT];
        for(i = 0; i < MAX_PHRASE_COUNT; i++) mHTCIMEInfo.mPhrases[i] = new CandContent();
        mHTCIMEInfo.mWCLString = new String();
        mHTCIMEInfo.mPredictIdx = 0;

        mSpanSB = new SpannableStringBuilder();

        //load CP LDB
        mHTCIMMData.mCPLDBResID = R.raw.ldb_00e0;
        // The Chinese language database is recorded and loaded as type 2 before nativeInitial
        // runs, and its result is not checked. FN 65 and CP FN 1 later reload from these shared
        // fields.
        mHTCIMMData.mCPLDBNum = 0xE0;
        LoadDictionary(R.raw.ldb_00e0, 2);

        nativeInitial();
    }

    public void preProcess() {}
    public void onInterrupt() {}


    /**
     * HTCIMM calls when a fresh new IM is started
     */
    public void startInput()
    {
        Log.i(DEBUG_TAG, "[startInput]");

        // CXT9 - init variable
        mHTCIMMData.mCurrPriIMID = 8;
        // Attaches the service's current connection, clears engine symbols and the status, and
        // turns multitap mode off; input type and loaded dictionaries stay as they were.
        setInputConnection(mHTCIMM.getCurrentInputConnection());
        nativeXT9ClearAllSymbs();
        mHTCIMEInfo.reset();
        mHTCIMEInfo.mMultitapModeOn = false;

        // The SIP in use fixes mAutoAddSyllableSip for the session; any ID other than 13, 6, 11 or
        // 4 turns it off.
        int sip_id = mHTCIMMData.mCurrSIP.getSIPData().sipID;
        mAutoAddSyllableSip = (13 == sip_id
                || 6 == sip_id
                || 11 == sip_id
                || 4 == sip_id);
    }


    /**
     * Flush user data to user dictionary before input finished.
     */
    public void finishInput()
    {
        Log.i(DEBUG_TAG, "[finishInput]");
        // Engine symbols are cleared and the user dictionary buffer written before
        // processFinishJob commits any highlighted candidate and resets to idle.
        nativeXT9ClearAllSymbs();

        nativeXT9CPCommitUDBBuffer();

        try {
            // tell composing text finished to IME Manager and do appropriate processing.
            processFinishJob();
        }
        catch(AndroidException e) {
            e.printStackTrace();
        }
    }


    public void onDestroy() {
        Log.i(DEBUG_TAG, "[onDestroy]: ");
    }

    public int getIMEStatus() {
        return mHTCIMEInfo.mStatus;
    }

    public void addUserWord(String str) {}

    public boolean onKeyDown(KeyEvent event){
        Log.i(DEBUG_TAG, "[onKeyDown]: keyCode=" + Integer.toHexString(event.getKeyCode()));

        boolean bHandle = false;
        // Key codes pack a source in the top byte and a payload in the low 24 bits. E.g.
        // 0x01000005 splits into 0x01000000 (SIP) and key index 5, and 0x07460003 into FN with
        // function info 0x460003. An AndroidException from a handler is only logged, and the key
        // is then reported as unhandled.
        int HiKeyCode = event.getKeyCode();
        int LoKeyCode = HiKeyCode;

        // 0xff000000 (Highest 8bits)
        HiKeyCode &= 0xff000000;
        // 0x00ffffff (Lowest 24bits)
        LoKeyCode &= 0x00ffffff;

        try
        {
            switch(HiKeyCode)
            {
                case 0x00000000: // system key
                    bHandle = handleSystemKeyDown(mInputConnection, LoKeyCode, event);
                    break;
                case 0x01000000: // SIP_ID
                    bHandle = handleSIPKeyDown(mInputConnection, LoKeyCode, event);
                    break;
                case 0x03000000: // QWERTY
                    // do not have position info. So, position is (-1, -1)
                    bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, new Position(INVALID_POS, INVALID_POS), event, false);
                    break;
                case 0x0F000000: // Unicode char
                    // The low 24 bits are cast to char, so only their lower 16 bits reach
                    // handleUnicodeChar; the key is always reported handled.
                    handleUnicodeChar(mInputConnection, (char)LoKeyCode, event);
                    bHandle = true;
                    break;
                case 0x07000000: // FN
                    bHandle = handleFNKeyDown(mInputConnection, LoKeyCode, event);
                    break;
                case 0x08000000: // QWERTY (landscape)
                    bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, new Position(INVALID_POS, INVALID_POS), event, true);
                    break;
                case 0x17000000: // CP_FN
                    bHandle = handleCPFNKeyDown(mInputConnection, LoKeyCode, event);
                    break;
                default:
                    break;
            }
        }
        catch(AndroidException e)
        {
            e.printStackTrace();
        }

        return bHandle;
    }

    public boolean onKeyUp(KeyEvent event){
        boolean bHandle = false;

        int HiKeyCode = event.getKeyCode();
        int LoKeyCode = HiKeyCode;

        // 0xff000000 (Highest 8bits)
        HiKeyCode &= 0xff000000;
        // 0x00ffffff (Lowest 24bits)
        LoKeyCode &= 0x00ffffff;


        // Only system keys are handled on release, and of those handleSystemKeyUp acts only on
        // D-pad center.
        switch(HiKeyCode)
        {
            case 0x00000000: // system key
                bHandle = handleSystemKeyUp(mInputConnection, LoKeyCode, event);
                break;
        }

        return bHandle;
    }

    public boolean onKeyDown(KeyEvent event, int pos_x, int pos_y){
        Log.i(DEBUG_TAG, "[onKeyDown]: keyCode=" + Integer.toHexString(event.getKeyCode())
                + ", pos_x=" + pos_x + ", pos_y=" + pos_y);

        // Unlike the one-argument overload, this one ignores handler results and always reports
        // the key handled. It also takes long presses (0x04), whose payload is a character code,
        // but not SIP, FN or Unicode keys. handleQWERTYKey receives the position but passes
        // INVALID_POS on to processInputKey.
        int HiKeyCode = event.getKeyCode();
        int LoKeyCode = HiKeyCode;

        // 0xff000000 (Highest 8bits)
        HiKeyCode &= 0xff000000;
        // 0x00ffffff (Lowest 24bits)
        LoKeyCode &= 0x00ffffff;

        try
        {
            switch(HiKeyCode)
            {
                case 0x00000000: // system key
                    handleSystemKeyDown(mInputConnection, LoKeyCode, event);
                    break;
                case 0x03000000: // QWERTY
                    Log.i(DEBUG_TAG, "[onKeyDown]: QWERTY Key_ID=" + LoKeyCode);
                    handleQWERTYKey(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);
                    break;
                case 0x08000000: // QWERTY (landscape)
                    Log.i(DEBUG_TAG, "[onKeyDown]: QWERTY Key_ID=" + LoKeyCode);
                    handleQWERTYKey(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);
                    break;
                case 0x04000000: // Long_press key
                    handleSIPKeyLongPress(mInputConnection,LoKeyCode, new Position(pos_x, pos_y), event);
                    break;
                default:
                    break;
            }
        }
        catch(AndroidException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    public boolean onKeyUp(KeyEvent event, int pos_x, int pos_y){
        return true;
    }
	

    public int keyRegionCorrect(int event, int pos_x, int pos_y) {
		return 0;
	}

    
    public void buildWCL_AutoCompleteText(CompletionInfo[] completions) {

    }

    /**
     * index is not checked here, so callers must keep it below getWCLCount; slots past the count
     * may be null or hold entries from an earlier list.
     */
    public String getWCLCand(int index, int WCLMode) {
        // WCLMode is ignored
        Log.i(DEBUG_TAG, "[getWCLCand]: Cand[" + index + "]=" + mHTCIMEInfo.mCands[index].mContent);
        return mHTCIMEInfo.mCands[index].mContent;
    }

    public int getWCLCount(int WCLMode) {
        // WCLMode is ignored
        Log.i(DEBUG_TAG, "[getWCLCount]: Count =" + mHTCIMEInfo.mCandsCount);
        return mHTCIMEInfo.mCandsCount;
    }

    public int expandFullWCL()
    {
        Log.i(DEBUG_TAG, "[expandFullWCL]: mStatus =" + mHTCIMEInfo.mStatus);
        Log.i(DEBUG_TAG, "[expandFullWCL]: Phrase list Count =" + mHTCIMEInfo.mCandsCount);
        // Only phrase lists can grow. Fewer than 10 candidates means the earlier fetch of 10
        // already reached the end, so the count is returned unchanged. Otherwise up to 150 phrases
        // are refetched and mCands points at all of them, replacing any spelling buildWCL put
        // first, and 0 is returned. E.g. 10 shown with 42 available gives mCandsCount 42 and a
        // result of 0.
        if(4 == mHTCIMEInfo.mStatus
            || 3 == mHTCIMEInfo.mStatus)
        {
            if(mHTCIMEInfo.mCandsCount < MAX_DEFAULT_WCL_COUNT) return mHTCIMEInfo.mCandsCount;

            buildPhraseList(MAX_PHRASE_COUNT);
            Log.i(DEBUG_TAG, "[expandFullWCL]: New Phrase list, Count =" + (mHTCIMEInfo.mPhraseCount));
            for(int i = 0; i < mHTCIMEInfo.mPhraseCount; i++) mHTCIMEInfo.mCands[i] = mHTCIMEInfo.mPhrases[i];
            mHTCIMEInfo.mCandsCount = mHTCIMEInfo.mPhraseCount;
        }
        return 0;
    }

    public int getSpellCount()
    {
        return mHTCIMEInfo.mSpellCount;
    }

    public String getSpellString(int idx)
    {
        // Indexes at or past mSpellCount give null here, and CAND_TYPE_SPELL from getSpellType.
        // The count includes compact groups and appended prefixes.
        return (idx >= mHTCIMEInfo.mSpellCount) ? null : mHTCIMEInfo.mSpellings[idx].mContent;
    }

    public int getSpellType(int idx)
    {
        return (idx >= mHTCIMEInfo.mSpellCount) ? CAND_TYPE_SPELL : mHTCIMEInfo.mSpellings[idx].mSpellType;
    }

    public void setInputConnection(InputConnection inputContext)
    {
        mInputConnection = inputContext;
    }

    public void unsetInputConnection()
    {
        Log.i(DEBUG_TAG, "[unsetInputConnection]");
        mInputConnection = null;
    }

    public boolean handleFNKeyDown(InputConnection inputContext, int FnInfo, KeyEvent event) throws AndroidException
    {
        int ret;

        // FnInfo packs a function ID in bits 16 to 23 and a value in the low 16 bits; e.g.
        // 0x460003 gives fn_id 70 and fn_val 3. Every case returns true except a rejected input
        // mode (FN 64), and the recursive call from FN 18 returns whatever FN 70 returns.
        int fn_id = (0xFF0000 & FnInfo) >> 16;
        int fn_val = (0xFFFF & FnInfo);
        Log.i(DEBUG_TAG, "[handleFNKeyDown]: FnInfo=0x"+Integer.toHexString(FnInfo)+" ,status="+mHTCIMEInfo.mStatus);
        switch(fn_id)
        {
            case 4: // change primary IM
                // Switching the primary IM drops engine symbols and the WCL but commits nothing.
                if(1 != mHTCIMEInfo.mStatus)
                {
                    nativeXT9ClearAllSymbs();
                    clearWCL();
                    mHTCIMEInfo.mStatus = 1;
                }
                break;
            case 11: // select candidate word
                Log.i(DEBUG_TAG, "[FN_SELCANDWORD] index =" + fn_val+" IMS status="+mHTCIMEInfo.mStatus);
                // mPredictIdx is updated before choosing, so the highlight follows the tapped
                // index even when chooseCandidate returns early.
                mHTCIMEInfo.mPredictIdx = fn_val;
                chooseCandidate(inputContext, mHTCIMEInfo.mPredictIdx);
                break;
            case 18: // move WCL word
                // Moves the highlight to fn_val; moveWCLWord(int) ignores indexes outside the list
                // and lists of one entry.
                moveWCLWord(inputContext, fn_val);
                // In spelling status of a phonetic mode, tapping a word on WCL also selects that spelling.
                if(2 == mHTCIMEInfo.mStatus && isPhoneticMode())
                    return handleFNKeyDown(inputContext, 0x07460000 | fn_val, event);
                break;
            case 21: // set multitap
                // Only 1 (ambiguous) and 2 (multitap) are accepted; other values are ignored but
                // still reported handled.
                if(fn_val < 1 || fn_val > 2) return true;
                Log.i(DEBUG_TAG, "^^^^^^^^^^^^^^^^^^^^^^[handleFNKeyDown]: Set "
                    + ((1 == fn_val)?"Ambigious mode" : "Multitap mode"));
                if(1 == fn_val)
                {
                    nativeXT9SetAmbigiousMode();
                    mHTCIMEInfo.mMultitapModeOn = false;
                }
                else
                {
                    nativeXT9SetMultiTapMode();
                    mHTCIMEInfo.mMultitapModeOn = true;
                }
                break;
            case 24: // multitap commit
                // Ends the multitap cycle. With no phrases, the composition is deleted the way
                // Delete would delete it (the null event is not read); otherwise mInlineString is
                // redrawn fully highlighted, which needs it to hold text already.
                nativeXT9MultiTapWordDone();
                mHTCIMEInfo.mMultitapDone = true;
                if(0 == mHTCIMEInfo.mPhraseCount) handleDelKey(inputContext, null);
                else insertInlineString(inputContext, mHTCIMEInfo.mInlineString, 0, mHTCIMEInfo.mInlineString.length());
                break;
            case 28: // delete all
                // Delete-all clears the engine symbols and then runs the same commit-and-reset
                // path as finishInput.
                nativeXT9ClearAllSymbs();
                processFinishJob();
                break;
            case 29: // undo all
                // Undo-all depends on this order. processFinishJob stores the committed
                // candidate's length in imActiveCandLen, the composing text is finished, and the
                // cursor is then rolled back by that length: 3 for a three-character candidate, 0
                // when nothing was committed.
                nativeXT9ClearAllSymbs();
                processFinishJob();
                mHTCIMM.finishComposingText();
                mHTCIMM.RollbackCursorPosition(mIMData.imActiveCandLen);
                break;
            case 48: // setting changed
                // Value 1 writes buffered user dictionary data; other values do nothing.
                if(1 == fn_val)
                {
                    nativeXT9CPCommitUDBBuffer();
                }
                break;
            case 64: // set input mode
                // Input types 0 to 4 are accepted. An engine failure leaves mInputType unchanged
                // and reports the FN as unhandled. The new type selects the key tables and the
                // per-type branches in the list builders.
                if(4 < fn_val) return false;
                ret = nativeXT9CPSetInputMode(fn_val);
                if(0 != ret){ Log.i(DEBUG_TAG, "[handleFNKeyDown]: nativeXT9CPSetInputMode ret="+ret); return false; }
                mHTCIMEInfo.mInputType = fn_val;
                // disable Chinese component by inputtype change.
                if(MODE_ABC == fn_val) nativeXT9CPEnableComponent(false);
                break;

            case 65: // switch database
                // Each database switch loads the resource recorded in the shared data, then
                // initialises that engine part with the matching number; the init calls are
                // skipped when loading fails.
                switch(fn_val)
                {
                    case 1: // KDB
                    {
                        boolean bRet = LoadDictionary(mHTCIMMData.mKBDResID, 1);
                        if(bRet && 0 == nativeXT9KdbInit(mHTCIMMData.mKBDNum))
                        {
                            // mShowSpellingOnWCL is only recomputed after a successful load and
                            // init, so a failed switch keeps the previous value.
                            if(KDB_NUM_QWE_CANGJIE == mHTCIMMData.mKBDNum
                                    || KDB_NUM_QWE_BPMF == mHTCIMMData.mKBDNum) mShowSpellingOnWCL = true;
                            else mShowSpellingOnWCL = false;
                        }
                        break;
                    }
                    case 2: // Chinese language DB
                    {
                        boolean bRet = LoadDictionary(mHTCIMMData.mCPLDBResID, 2);
                        Log.i(DEBUG_TAG, "[CP_DBTYPE_CHINESE_LANGUAGE]: mCPLDBNum="+Integer.toHexString(mHTCIMMData.mCPLDBNum)+" ret="+bRet);

                        if(bRet)
                        {
                            // Here both the language and the user database are initialised with
                            // the language database number itself; the CP FN variant passes 1 or 0
                            // to the language init instead.
                            nativeXT9CPLdbInit(mHTCIMMData.mCPLDBNum);
                            nativeXT9CPUdbInit(mHTCIMMData.mCPLDBNum);
                        }
                        break;
                    }
                    case 3:
                    {
                        boolean bRet = LoadDictionary(mHTCIMMData.mLDBResID, 3);
                        if(bRet)
                        {
                            nativeXT9CPLdbInit(mHTCIMMData.mCPLDBNum);
                            nativeXT9CPUdbInit(mHTCIMMData.mCPLDBNum);
                        }
                        break;
                    }
                }
                break;
            case 66: // input tone
                // fn_val is the tone number 1 to 5, and while idle it is used as ZY_TOMB[fn_val -
                // 1].
                processToneSymb(inputContext, fn_val);
                break;
            case 67: // input syllable delimiter
                processSyllDelimiterSymb(inputContext);
                break;
            case 68:
                // FN 68 and 69 set and clear one spell type in the engine; no list is rebuilt
                // here.
                nativeXT9SetSpellType(fn_val);
                break;
            case 69:
                nativeXT9ClearSpellType(fn_val);
                break;
            case 70: // select spelling
            {
                // fn_val is a position in mSpellings and must be below mSpellCount. The entry's
                // mType decides whether the engine's prefix buffer is switched off (spellings) or
                // on (prefixes) before activation.
                int type = mHTCIMEInfo.mSpellings[fn_val].mType;
                String spell_str;
                switch(type)
                {
                    case CAND_TYPE_SPELL:
                    case CAND_TYPE_COMPACT_SPELL:
                    {
                        nativeXT9CPActivatePrefixBuf(false);
                        int spell_idx;
                        // A compact group activates its first real engine index. E.g. group "A"
                        // holding spellings "A|AI" (0) and "A|AN" (1) activates 0, and the inline
                        // text is "AAI" with only the first character highlighted.
                        if(CAND_TYPE_COMPACT_SPELL == type) spell_idx = mHTCIMEInfo.mSpellings[fn_val].mCompSpells[0];
                        else spell_idx = mHTCIMEInfo.mSpellings[fn_val].mIndex;
                        // Activation happens only when the engine still has that spelling (status
                        // 0); the first 10 phrases are then fetched and the WCL rebuilt in the
                        // current status.
                        if(0 == nativeXT9CPGetSpell(spell_idx))
                        {
                            nativeXT9CPGetSpellType(spell_idx);
                            nativeXT9CPSetActiveSpell(spell_idx);
                            spell_str = removeChar(nativeXT9CPGetSpellString(spell_idx), SPELL_SEG_DEMILITER);
                            insertInlineString(inputContext, spell_str, 0, mHTCIMEInfo.mSpellings[fn_val].mContent.length());
                            buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                            buildWCL(inputContext);
                        }
                        break;
                    }
                    case CAND_TYPE_PREFIX:
                    {
                        nativeXT9CPActivatePrefixBuf(true);
                        nativeXT9CPSetActivePhrasePrefix(mHTCIMEInfo.mSpellings[fn_val].mIndex);
                        spell_str = removeChar(nativeXT9CPGetSpellString(nativeXT9CPGetActiveSpellIndex()), SPELL_SEG_DEMILITER);
                        String follow_spell_string = "";
                        try {
                            // Capitalize the first letter following the selected prefix
                            follow_spell_string = spell_str.substring(mHTCIMEInfo.mSpellings[fn_val].mContent.length());
                            follow_spell_string = follow_spell_string.substring(0, 1).toUpperCase() + follow_spell_string.substring(1);
                        } catch (StringIndexOutOfBoundsException e) {
                            // nothing follows the prefix
                        }
                        // E.g. prefix "zh" with active spelling "zhang": the tail "ang" becomes
                        // "Ang", and the inline text is "zhAng" with "zh" highlighted. If the
                        // spelling is no longer than the prefix, the catch leaves the tail empty
                        // and only the prefix shows.
                        spell_str = mHTCIMEInfo.mSpellings[fn_val].mContent + follow_spell_string;
                        insertInlineString(inputContext, spell_str, 0, mHTCIMEInfo.mSpellings[fn_val].mContent.length());
                        buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                        buildWCL(inputContext);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 71: // set mohu pairs
                Log.i(DEBUG_TAG, "Set Mohu Pinyin value = 0x"+Integer.toHexString(fn_val));
                nativeXT9SetMohuPairs(fn_val);
                break;
            case 74: // check whether BPMF tone 1 is valid
            {
                // Tests whether tone 1 would give a valid spelling, without keeping the tone. With
                // no symbols it reports invalid first. It then adds tone 1, builds spellings,
                // notifies 3 with 1 (valid) or 0, removes the last symbol, which is the tone, and
                // rebuilds the spelling and phrase lists. No buildWCL follows.
                if(nativeXT9GetInputSymbCount() == 0){
                    mHTCIMMData.mCurrSIP.notify(3, 0, "");
                }
                nativeXT9CPGetSpell(0);
                ret = nativeXT9CPProcessBPMFTone(1);
                if(ret != 0){
                    Log.i("[OVDEBUG]", "(FN_CP_CHK_BPMF_TONE1_VALID) FAIL 1 : status="+ret+" Count="+nativeXT9GetInputSymbCount());
                    mHTCIMMData.mCurrSIP.notify(3, 0, "");
                    break;
                }
                Log.i("[OVDEBUG]", "(FN_CP_CHK_BPMF_TONE1_VALID) OK 2 : status="+ret+" Count="+nativeXT9GetInputSymbCount());
                ret = nativeXT9CPBuildSpellings();
                Log.i("[OVDEBUG]", "(FN_CP_CHK_BPMF_TONE1_VALID) OK 2_1 : status="+ret+" Count="+nativeXT9GetInputSymbCount());
                if(ret != 0)
                {
                    //notify correct spell is invalid.
                    mHTCIMMData.mCurrSIP.notify(3, 0, "");
                }else{
                    //notify correct spell is valid.
                    mHTCIMMData.mCurrSIP.notify(3, 1, "");
                }
                nativeXT9ClearOneSymb();
                ret = nativeXT9CPBuildSpellings();
                if(ret == 0) { ret = buildSpellingList(inputContext);
                    if(ret == 0) ret = buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                }
                Log.i("[OVDEBUG]", "(FN_CP_CHK_BPMF_TONE1_VALID) OK 2_2 : status="+ret+" Count="+nativeXT9GetInputSymbCount());
                break;
            }
            case 75:
                // Reinitialises only the user database, with the current language database number.
                nativeXT9CPUdbInit(mHTCIMMData.mCPLDBNum);
                break;
            case 96:
                if(1 == fn_val) nativeXT9CPDumpWordSymbInfo();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * handleCPFNKeyDown
     * @param inputContext
     * @param FnInfo
     * @param event
     * @return
     * @throws AndroidException
     */
    public boolean handleCPFNKeyDown(InputConnection inputContext, int FnInfo, KeyEvent event) throws AndroidException
    {
        int ret;

        // Same packing as handleFNKeyDown with a smaller set of IDs: 0 input mode, 1 database
        // switch, 2 tone, 3 delimiter. Unlike FN 64, type 2 here does not disable the component,
        // and the keyboard switch leaves mShowSpellingOnWCL untouched.
        int fn_id = (0xFF0000 & FnInfo) >> 16;
        int fn_val = (0xFFFF & FnInfo);
        Log.i(DEBUG_TAG, "[handleFNKeyDown]: FnInfo=0x"+Integer.toHexString(FnInfo)+" ,status="+mHTCIMEInfo.mStatus);
        switch(fn_id)
        {
            case 0: // init input mode
                    if(4 < fn_val) return false;
                    ret = nativeXT9CPSetInputMode(fn_val);
                    if(0 != ret){ Log.i(DEBUG_TAG, "[handleFNKeyDown]: nativeXT9CPSetInputMode ret="+ret); return false; }
                    mHTCIMEInfo.mInputType = fn_val;
                break;
            case 1: // switch database
                switch(fn_val)
                {
                    case 1: // KDB
                    {
                        boolean bRet = LoadDictionary(mHTCIMMData.mKBDResID, 1);
                        if(bRet)
                        {
							nativeXT9KdbInit(mHTCIMMData.mKBDNum);
                        }
                        break;
                    }
                    case 2: // Chinese language DB
                    {
                        boolean bRet = LoadDictionary(mHTCIMMData.mCPLDBResID, 2);
                        Log.i(DEBUG_TAG, "[CP_DBTYPE_CHINESE_LANGUAGE]: mCPLDBNum="+Integer.toHexString(mHTCIMMData.mCPLDBNum)+" ret="+bRet);
                        if(bRet)
                        {
                            // The language database init gets 1 when the number is 0xE0, the one
                            // init loads, and 0 for any other number; the user database still gets
                            // the number itself.
                            nativeXT9CPLdbInit((0xE0 == mHTCIMMData.mCPLDBNum) ? 1 : 0);
                            nativeXT9CPUdbInit(mHTCIMMData.mCPLDBNum);
                        }
                        break;
                    }
                    case 3:
                    {
                        boolean bRet = LoadDictionary(mHTCIMMData.mLDBResID, 3);
                        if(bRet)
                        {
                            nativeXT9CPLdbInit(mHTCIMMData.mCPLDBNum);
                            nativeXT9CPUdbInit(mHTCIMMData.mCPLDBNum);
                        }
                        break;
                    }
                    default:
                          break;
                }
                return true;
            case 2: // input tone
                processToneSymb(inputContext, fn_val);
                break;
            case 3: // input delimiter
                processSyllDelimiterSymb(inputContext);
                break;
        }

        return true;
    }

    /**
     * Sends a plain key event through the service. The key handlers use it for Delete, Space and
     * Enter while idle, so those keys act on the editor directly.
     */
    void doNormalKey(int key)
    {
        mHTCIMM.sendSimKeyEvent(key);
    }

    void handleUnicodeChar(InputConnection inputContext, char uniChar, KeyEvent event) throws AndroidException
    {
        // Insert Unicode character to EditText
        if(1 != mHTCIMEInfo.mStatus)
        {
            // Any open composition is dropped without a commit and the SIP is told of idle status.
            // The char is then committed; replaceInlineString ignores old_str and setHilite.
            nativeXT9ClearAllSymbs();
            clearWCL();
            mHTCIMEInfo.mStatus = 1;
			mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
        }

        replaceInlineString(mInputConnection, "", String.valueOf(uniChar) , false);
    }
	protected int mapP12KdbIndex(int keyIndex)
	{
		int ret;

		// keyIndex must lie inside the chosen table, which has 20 entries for BPMF and 19 for the
		// others; a larger index throws ArrayIndexOutOfBoundsException.
		switch(mHTCIMEInfo.mInputType)
		{

			case 1:
				ret = P12_KDBMAP_BPMF[keyIndex];
				break;
			case 2:
				ret = P12_KDBMAP_STROKE[keyIndex];
				break;
			case 3:
				ret = P12_KDBMAP_CANGJIE[keyIndex];
				break;
			default:
				ret = P12_KDBMAP_PINYIN[keyIndex];
		}
    	return ret;
	}
    public boolean handleSIPKeyDown(InputConnection inputContext, int keyIndex, KeyEvent event) throws AndroidException
    {
        Log.i("XT9IME", "[handleSIPKeyDown]: inputContext="+inputContext+", keyIndex="+keyIndex+", mHTCIMEInfo.mStatus="+mHTCIMEInfo.mStatus);

        boolean bHandle = false;
        int curr_status = mHTCIMEInfo.mStatus;

		// The pad key index becomes an engine key index or a KeyType sentinel. SYM keys do
		// nothing. DEL, SPACE and NEWLINE act on the editor while idle and go through the
		// system-key path while composing.
		int real_handle_key = mapP12KdbIndex(keyIndex);

		switch(real_handle_key)
		{
		case KeyType.SYM:
			break;
		case KeyType.DEL:
		    Log.i(DEBUG_TAG, "[handleSIPKeyDown]: DELETE, mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus);
            // Any control key ends an open multitap cycle.
            mHTCIMEInfo.mMultitapDone = true;

			if(1 == mHTCIMEInfo.mStatus)
				doNormalKey(KeyEvent.KEYCODE_DEL);
		    else
				handleSystemKeyDown(inputContext, KeyEvent.KEYCODE_DEL, event);
			break;
		case KeyType.SPACE:
			Log.i(DEBUG_TAG, "[handleSIPKeyDown]: SPACE, mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus);
            mHTCIMEInfo.mMultitapDone = true;

			if(1 == mHTCIMEInfo.mStatus)
				doNormalKey(KeyEvent.KEYCODE_SPACE);
			else
				handleSystemKeyDown(inputContext, KeyEvent.KEYCODE_SPACE, event);
			break;
        case KeyType.NEWLINE:
            Log.i(DEBUG_TAG, "[handleSIPKeyDown]: ENTER, mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus);
            mHTCIMEInfo.mMultitapDone = true;

            if(1 == mHTCIMEInfo.mStatus)
                doNormalKey(KeyEvent.KEYCODE_ENTER);
            else
				handleSystemKeyDown(inputContext, KeyEvent.KEYCODE_ENTER, event);
			break;
		default:
                // In input type 4, once two symbols are in and the multitap cycle is closed,
                // further letter keys are ignored and reported handled.
                if(4 == mHTCIMEInfo.mInputType && mHTCIMEInfo.mMultitapDone && 2 == nativeXT9GetInputSymbCount())
                  return true;
                mHTCIMEInfo.mMultitapDone = false;

            // On success the status moves from idle to 4 for input types 2 to 4 and to 3 for the
            // others, a non-idle status is kept, and the first 10 phrases are fetched.
            int status = processInputKey(inputContext, real_handle_key, new Position(INVALID_POS, INVALID_POS));
            if(0 == status)
            {
                switch(mHTCIMEInfo.mInputType)
                {
                case 2:
                case 3:
                case 4:
                    mHTCIMEInfo.mStatus = (1 == mHTCIMEInfo.mStatus) ?  4 : mHTCIMEInfo.mStatus;
                    buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                    break;
                default:
                    mHTCIMEInfo.mStatus = (1 == mHTCIMEInfo.mStatus) ?  3 : mHTCIMEInfo.mStatus;
                    buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                    break;
                }
                // Scenario: notify correct spell
                if(1 == curr_status)
                {
                    // The first key of a composition reports both the new status (with the active
                    // spell index as text) and the active spell index. Later keys report only the
                    // index, and not even that when the only spelling has type 3.
                    mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, String.valueOf(nativeXT9CPGetActiveSpellIndex()));
                    mHTCIMMData.mCurrSIP.notify(2, nativeXT9CPGetActiveSpellIndex(), "");
                }
                else if(!isOnlyJianPinSpelling())
                  mHTCIMMData.mCurrSIP.notify(2, nativeXT9CPGetActiveSpellIndex(), "");
            }
            else
            {
                // process common error handling
                if(processCommonErrorHandling(inputContext, status)) return true;
                // Otherwise drop the last keyin and get the list of spellings again.
                nativeXT9ClearOneSymb();
                status = nativeXT9CPBuildSpellings();
				Log.i(DEBUG_TAG, "[handleQWERTYKey]: nativeXT9CPBuildSpellings status=" + status);
                // A failed rebuild returns false here before buildWCL runs.
                if(0 != status) return false;
                status = buildSpellingList(inputContext);
                if(0 != status) return false;
                buildPhraseList(MAX_DEFAULT_WCL_COUNT);
            }
            buildWCL(inputContext);
            break;
        }

        // Runs for every key, control keys included: a lone type 3 spelling puts the first phrase
        // inline, highlighted, and notifies the SIP with 5.
        if(isOnlyJianPinSpelling())
        {
        	insertInlineString(inputContext, removeChar(mHTCIMEInfo.mPhrases[0].mContent, SPELL_SEG_DEMILITER), 0, mHTCIMEInfo.mPhrases[0].mContent.length());
            mHTCIMMData.mCurrSIP.notify(5, 0, "");
        }
    	
    	// Apart from the early true returns, the result is always false, since bHandle is never
    	// set.
    	return bHandle;
    }

    public boolean handleSIPKeyLongPress(InputConnection inputContext, int ucode, Position pos, KeyEvent event) throws AndroidException
    {
        Log.i("XT9IME", "[handleSIPKeyLongPress]: inputContext="+inputContext+", ucode="+ucode+", event"+event);

        boolean bHandle = true;

        // A long press drops any open composition and commits the character in ucode directly;
        // unlike handleUnicodeChar, the SIP is not notified of the status change.
        if(1 != mHTCIMEInfo.mStatus)
        {
            nativeXT9ClearAllSymbs();
            clearWCL();
            mHTCIMEInfo.mStatus = 1;
        }
		insertInlineString(inputContext, String.valueOf((char)ucode), false);

        return bHandle;
    }
	protected int mapQWERTYKdbIndex(int keyIndex, boolean landScape)
	{
		int ret;
		Log.i("XT9IME", "[mapQWERTYKdbIndex]: keyIndex="+keyIndex+", landScape="+landScape);
		// Input type 2 picks the landscape stroke table for keys that arrived with the 0x08 high
		// byte. Types 3 and 4 share the Cangjie table, and 0 or any other type uses WWE.
		switch(mHTCIMEInfo.mInputType)
		{
			case 1:
				ret = QW_KDBMAP_BPMF[keyIndex];
				break;
			case 2:
				ret = landScape? L_QW_KDBMAP_ST[keyIndex]: QW_KDBMAP_ST[keyIndex];
				break;
			case 3:
			case 4:
				ret = QW_KDBMAP_CJ[keyIndex];
				break;
			default:
				ret = QW_KDBMAP_WWE[keyIndex];
		}
    	return ret;
	}

      public boolean handleQWERTYKey(InputConnection inputContext, int keyIndex, Position pos, KeyEvent event, boolean landScape) throws AndroidException
	{
        boolean bHandle = false;
        int status;

        Log.i("XT9_CIME_J", "[handleQWERTYKey]: keyIndex=" + keyIndex + ", landScape="+landScape+", mHTCIMEInfo.mStatus="+mHTCIMEInfo.mStatus);

		int real_handle_key = mapQWERTYKdbIndex(keyIndex, landScape);
		

		switch(real_handle_key)
		{
		case KeyType.SYM:
			break;
		case KeyType.DEL:
            Log.i(DEBUG_TAG, "[handleQWERTYKey]: DELETE, mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus);

			if(1 == mHTCIMEInfo.mStatus)
            {
                    doNormalKey(KeyEvent.KEYCODE_DEL);
            }else
                handleSystemKeyDown(inputContext, KeyEvent.KEYCODE_DEL, event);
			break;
		case KeyType.SPACE:
            Log.i(DEBUG_TAG, "[handleQWERTYKey]: SPACE, mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus);

			if(1 == mHTCIMEInfo.mStatus)
            {
                    doNormalKey(KeyEvent.KEYCODE_SPACE);
            }else
                handleSystemKeyDown(inputContext, KeyEvent.KEYCODE_SPACE, event);
			break;
        case KeyType.NEWLINE:
            Log.i(DEBUG_TAG, "[handleQWERTYKey]: ENTER, mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus);
            Log.i(DEBUG_TAG, "[handleQWERTYKey]: ENTER, mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus);
            if(1 == mHTCIMEInfo.mStatus)
            {
                    doNormalKey(KeyEvent.KEYCODE_ENTER);
            }else
                handleSystemKeyDown(inputContext, KeyEvent.KEYCODE_ENTER, event);
			break;
    	default:
            // A key typed in status 5 closes that list first, so the new symbol starts a
            // composition from idle.
            if(5 == mHTCIMEInfo.mStatus)
            {
                clearWCL();
                mHTCIMEInfo.mStatus = 1;
            }
            status = processInputKey(inputContext, real_handle_key, new Position(INVALID_POS, INVALID_POS));
            Log.i(DEBUG_TAG, "[handleQWERTYKey]: nativeXT9GetInputSymbCount() ="+nativeXT9GetInputSymbCount());
            // In phonetic modes, retry the key after inserting a syllable delimiter.
            if(48 == status && (1 == mHTCIMEInfo.mInputType || 0 == mHTCIMEInfo.mInputType))
            {
                // The rejected key's symbol is removed and a delimiter symbol, code 0x1a, is
                // added; Delete clears the same code on QWERTY BPMF. The key is then tried once
                // more, and if it fails again its symbol is removed.
                nativeXT9ClearOneSymb();
                status = nativeXT9CPProcessSymb(0x1a, 0);
                if(0 == status)
                {
                    status = processInputKey(inputContext, real_handle_key, new Position(INVALID_POS, INVALID_POS));
                    if(0 != status)
                    {
                        nativeXT9ClearOneSymb();
                    }
                }
			}
            // Failure path: drop the last symbol and rebuild. If that succeeds, the method sets
            // the status and returns true at once without calling buildWCL. If it fails, the
            // status is left as it was and buildWCL still runs.
            if(0 != status)
            {
				nativeXT9ClearOneSymb();
                status = nativeXT9CPBuildSpellings();
                Log.i(DEBUG_TAG, "[handleQWERTYKey]: nativeXT9CPBuildSpellings status=" + status);
                if(0 == status)
                {
                    status = buildSpellingList(inputContext);
                    Log.i(DEBUG_TAG, "[handleQWERTYKey] buildSpellingList(1) staus=" + status);
                    if(0 == status)
                    {
                        buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                        mHTCIMEInfo.mStatus = (mShowSpellingOnWCL)?3:4;
                        bHandle = true;
                        break;
                    }
                }
			}
            else
            {
                // Success sets status 3 only when mShowSpellingOnWCL is set and 4 otherwise, so
                // QWERTY input never shows the spelling list of status 2.
                buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                mHTCIMEInfo.mStatus = (mShowSpellingOnWCL)?3:4;
            }

            buildWCL(inputContext);
            break;
    	}
		return bHandle;
	}

    public boolean handleDPADUpKey(InputConnection inputContext, KeyEvent event) throws AndroidException {
        boolean bRet = false;
        // Up and Down act only while composing, and then always report the key handled, even when
        // moveLineWCLWord does nothing because it needs WCL mode 3 and at least two candidates.
        if(1 != mHTCIMEInfo.mStatus)
        {
            moveLineWCLWord(inputContext, true);
            bRet = true;
        }
        return bRet;
    }

    public boolean handleDPADDownKey(InputConnection inputContext, KeyEvent event) throws AndroidException {
        boolean bRet = false;
        if(1 != mHTCIMEInfo.mStatus)
        {
            moveLineWCLWord(inputContext, false);
            bRet = true;
        }
        return bRet;
    }

    public boolean handleDPADCenterKeyDown(InputConnection inputContext, KeyEvent event) throws AndroidException {
        boolean bRet = false;
        if(1 != mHTCIMEInfo.mStatus)
        {
            // With a highlighted candidate, the view gets the key first; if the view declines,
            // trackball action 0 goes to the element in mWCLSELECTION, and the candidate itself is
            // chosen on key-up. With no highlight the list closes and the SIP is told of idle
            // status.
            if(mHTCIMEInfo.mPredictIdx >= 0)
            {
				if(!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(KeyEvent.KEYCODE_DPAD_CENTER))
                    mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 0);
			}
            else
            {
                clearWCL();
                mHTCIMEInfo.mStatus = 1;
                mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
            }
            bRet = true;
		}
        return bRet;
    }

    public boolean handleDPADCenterKeyUp(InputConnection inputContext, KeyEvent event) throws AndroidException {
        boolean bRet = false;
        if(1 != mHTCIMEInfo.mStatus)
        {
			// The shared static commit flag is set first, and if the view consumes the key-up
			// nothing is chosen. Otherwise focus on WORDS chooses mPredictIdx, and focus on a
			// button dispatches trackball action 1. bRet is never set, so key-up is always
			// reported unhandled.
			HTCIMMData.mCPWCLCOMMIT = true;
			if(mHTCIMM.mHTCIMMView.onDpadKeyEventUp(KeyEvent.KEYCODE_DPAD_CENTER)) return false;

            if(mWCLSELECTION == XT9IME.WCLSELECTION.WORDS)
            chooseCandidate(inputContext, mHTCIMEInfo.mPredictIdx);
			else
                mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 1);
    	}
		Log.i(DEBUG_TAG, "[handleDPADCenterKeyUp]:  mWCLMode=" + mHTCIMM.mHTCIMMView.getWCLMode());

        return bRet;
    }

    public boolean handleEnterKey(InputConnection inputContext, KeyEvent event) throws AndroidException {
        boolean bRet = true;
        Log.i(DEBUG_TAG, "[handleEnterKey]:  IME status=" + mHTCIMEInfo.mStatus + " mHTCIMEInfo.mPredictIdx=" + mHTCIMEInfo.mPredictIdx);
        switch(mHTCIMEInfo.mStatus)
        {
            case 1:
                bRet = false;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Next-word prediction survives only when the event's own key code is ENTER. A SIP
                // or QWERTY Enter whose event carries another code therefore commits without
                // moving to status 5.
                mEnableNextPrediction = (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) ? true : false;

                if(mHTCIMEInfo.mPredictIdx >= 0)
                {
                    chooseCandidate(inputContext, mHTCIMEInfo.mPredictIdx);
                    HTCIMMData.mCPWCLCOMMIT = true;
                }
                else
                {
                    // With nothing highlighted the list closes. A real ENTER returns false so the
                    // editor gets the key; otherwise a synthetic Enter is sent. Either way the
                    // flag goes back to true.
                    clearWCL();
                    if(mEnableNextPrediction)
                    {
                        bRet = false;
                    }
                    else
                        doNormalKey(KeyEvent.KEYCODE_ENTER);

                    mHTCIMEInfo.mStatus = 1;
                    mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                    mEnableNextPrediction =true;
                }
                break;
            default:
                bRet = false;
                break;
        }
        return bRet;
    }

    public boolean handleSpaceKey(InputConnection inputContext, KeyEvent event) throws AndroidException {
        boolean bRet = true;

        // Space chooses the highlighted candidate in statuses 2 to 4, and in status 2 with no
        // highlight it is swallowed. In status 5 it commits the highlighted prediction, or a space
        // when there is none, then always returns to idle.
        switch(mHTCIMEInfo.mStatus)
        {
            case 1:
                bRet = false;
                break;
            case 2:
                if(mHTCIMEInfo.mPredictIdx >= 0)
                {
                    chooseCandidate(inputContext, mHTCIMEInfo.mPredictIdx);
                }
                break;
            case 3:
            case 4:
                if(mHTCIMEInfo.mPredictIdx >= 0)
                {
                    chooseCandidate(inputContext, mHTCIMEInfo.mPredictIdx);
                    HTCIMMData.mCPWCLCOMMIT = true;
                } else{
                    clearWCL();
                    bRet = false;
                    mHTCIMEInfo.mStatus = 1;
                    mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                }
                break;
            case 5:
                if(mHTCIMEInfo.mPredictIdx >= 0)
                {
                    insertInlineString(inputContext, mHTCIMEInfo.mCands[mHTCIMEInfo.mPredictIdx].mContent, false);
                    HTCIMMData.mCPWCLCOMMIT = true;
                }
                else
                {
                    insertInlineString(inputContext, " ", false);
                }

                nativeXT9ClearAllSymbs();
                clearWCL();
                mHTCIMEInfo.mStatus = 1;
                mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                break;
            default:
                bRet = false;
                break;
        }
        return bRet;
    }

    public boolean handleDelKey(InputConnection inputContext, KeyEvent event) throws AndroidException {
        boolean bRet = false;

        switch(mHTCIMEInfo.mStatus)
        {
            case 2:
            case 3:
            case 4:
                // Delete closes any multitap cycle, removes one symbol and rebuilds the spelling
                // list. Status 6 (no spellings) or 101 means the composition is emptied: WCL and
                // symbols are cleared, an empty string is committed, and the status returns to
                // idle. Status 5 only closes the list, and idle returns false so the editor
                // deletes.
                nativeXT9MultiTapWordDone();
                mHTCIMEInfo.mMultitapDone = true;
                nativeXT9ClearOneSymb();

                // clear delimiter symbol
                if(KDB_NUM_QWE_BPMF == mHTCIMMData.mKBDNum)
                    nativeXT9ClearSpecSymb('\u001a');

                int status = buildSpellingList(inputContext);
                Log.i(DEBUG_TAG, "[handleDelKey] STATUS_SPELL,CANDIDATE buildSpellingList status=" + status);
                // Any other status, errors included, goes to processCommonErrorHandling. Unless
                // that handles it, phrases and the WCL are rebuilt from what is left.
                if(6 != status && 101 != status)
                {
                    if(processCommonErrorHandling(inputContext, status)) {bRet = true; break;}
					buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                    if(isOnlyJianPinSpelling())
                        mHTCIMMData.mCurrSIP.notify(5, 0, "");
                    else
                        mHTCIMMData.mCurrSIP.notify(2, nativeXT9CPGetActiveSpellIndex(), "");
                    buildWCL(inputContext);
                    break;
                }
                clearWCL();
                // Reset XT9 internal buffer, then set "" to Client
                nativeXT9ClearAllSymbs();
                insertInlineString(inputContext, "", false);
                mHTCIMEInfo.mStatus = 1;
                mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                break;
            case 5:
                clearWCL();
                nativeXT9ClearAllSymbs();
                mHTCIMEInfo.mStatus = 1;
                bRet = true;
                break;
        }
        return bRet;
    }


    public boolean handleSystemKeyDown(InputConnection inputContext, int keyCode, KeyEvent event) {
        Log.i(DEBUG_TAG, "[handleSystemKeyDown]:  keyCode=" + keyCode + ", mHTCIMEInfo.mStatus=" + mHTCIMEInfo.mStatus + ", mHTCIMEInfo.mPredictIdx=" + mHTCIMEInfo.mPredictIdx);
    	boolean bRet = false;
        
        try
        {
            // Routes system key codes to the handlers, and the result tells the caller whether the
            // key was consumed. Left and Right move the highlight only while a non-empty list is
            // visible, after offering the key to the view.
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    bRet = handleDPADUpKey(inputContext, event);
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    bRet = handleDPADDownKey(inputContext, event);
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    //select candidate word
                    bRet = handleDPADCenterKeyDown(inputContext, event);
                    break;
                    
                case KeyEvent.KEYCODE_ENTER:
                    Log.i(DEBUG_TAG, "[handleSystemKeyDown]: Enter key");
                    bRet = handleEnterKey(inputContext, event);
                    break;
                    
                case KeyEvent.KEYCODE_SPACE:
                    bRet = handleSpaceKey(inputContext, event);
                    break;
                    
                case KeyEvent.KEYCODE_DEL:
                    bRet = handleDelKey(inputContext, event);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.i(DEBUG_TAG, "[handleSystemKeyDown](KEYCODE_DPAD_LEFT) mCandsCount=" + mHTCIMEInfo.mCandsCount + " mWCLDisplay=" + mHTCIMEInfo.mWCLDisplay);
                    if(0 < mHTCIMEInfo.mCandsCount && mHTCIMEInfo.mWCLDisplay)
                    {
						if(!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(keyCode))
							moveWCLWord(inputContext, true);
                        bRet = true;
                    }
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.i(DEBUG_TAG, "[handleSystemKeyDown](KEYCODE_DPAD_RIGHT) mCandsCount=" + mHTCIMEInfo.mCandsCount + " mWCLDisplay=" + mHTCIMEInfo.mWCLDisplay);
                    if(0 < mHTCIMEInfo.mCandsCount && mHTCIMEInfo.mWCLDisplay)
                    {
						if(!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(keyCode))
							moveWCLWord(inputContext, false);

                        bRet = true;
                    }
                    break;
            }
        }
        catch(AndroidException ae)
        {
            ae.printStackTrace();
        }   
        
        return bRet;
    }
    
    public boolean handleSystemKeyUp(InputConnection inputContext, int keyCode, KeyEvent event) {
        Log.i(DEBUG_TAG, "[handleSystemKeyUp]: inputContext="+inputContext+", keyCode="+keyCode+", event"+event);
        boolean bRet = true;

        try {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    //select candidate word
                    bRet = handleDPADCenterKeyUp(inputContext, event);
                    break;
                default:
                    bRet = false;
                break;
            }
        }
        catch(AndroidException e) {
            e.printStackTrace();
        }

        return bRet;
    }


    int processInputKey(InputConnection inputContext, int keyIndex, Position pos) throws AndroidException {
        int status;

        // Record last input key index for symbol index mapping
        mHTCIMEInfo.mLastInputKeyIndex = keyIndex;

        if(5 == mHTCIMEInfo.mStatus)
        {
            clearWCL();
            mHTCIMEInfo.mStatus = 1;
        }

        // Spellings are rebuilt only when the engine accepts the key. buildSpellingList then runs
        // either way, so a rejected key rebuilds the list from the spellings already there, and
        // its status (0, 6, 48 or an engine status) is the result. A failed rebuild returns its
        // status without touching the lists.
        if(0 == nativeXT9ProcessKey(keyIndex))
        {
            status = nativeXT9CPBuildSpellings();
            Log.i(DEBUG_TAG, "[processInputKey]:  nativeXT9CPBuildSpellings status=" + status);
            if(0 != status) return status;
        }
        status = buildSpellingList(inputContext);
        Log.i(DEBUG_TAG, "[processInputKey]:  buildSpellingList status=" + status);
        return status;
    }


    int processToneSymb(InputConnection inputContext, int nToneIndex) throws AndroidException {
        int status = 0;
        if(5 == mHTCIMEInfo.mStatus)
        {
            clearWCL();
            mHTCIMEInfo.mStatus = 1;
        }
        // Idle commits the tone mark itself; e.g. tone 3 commits ZY_TOMB[2]. In statuses 3 and 4,
        // spelling 0 is read and the tone added. If spellings then fail to build, the tone is
        // removed, the lists rebuilt and status set to 4 without buildWCL. On success the SIP is
        // told the tone is valid and the lists and WCL are rebuilt. Status 2 ignores tones.
        switch(mHTCIMEInfo.mStatus)
        {
            case 1:
                insertInlineString(inputContext, String.valueOf(ZY_TOMB[nToneIndex - 1]), false);
                break;
            case 3:
            case 4:
            {
                status = nativeXT9CPGetSpell(0);
                Log.i(DEBUG_TAG, "[processToneSymb]: nativeXT9CPGetSpell status=" + status);
                status = nativeXT9CPProcessBPMFTone(nToneIndex);
                Log.i(DEBUG_TAG, "[processToneSymb]: nativeXT9CPProcessBPMFTone status=" + status);
                if(status == 0)
                {
                    status = nativeXT9CPBuildSpellings();
                    Log.i(DEBUG_TAG, "[processToneSymb]: nativeXT9CPBuildSpellings status=" + status);
                    if(status != 0)
                    {
                        nativeXT9ClearOneSymb();
                        status = nativeXT9CPBuildSpellings();
                        if(0 == status){
                            status = buildSpellingList(inputContext);
                            if(0 == status) {
                                status = buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                                mHTCIMEInfo.mStatus = 4;
                            }
                        }
                        break;
                    }
                    mHTCIMMData.mCurrSIP.notify(3, 1, "");
                    buildSpellingList(inputContext);
                    status = buildPhraseList(MAX_DEFAULT_WCL_COUNT);

                    buildWCL(inputContext);
                }
                break;
            }
        }

        return status;
    }

    int processSyllDelimiterSymb(InputConnection inputContext) throws AndroidException {
        int status = 0;
        switch(mHTCIMEInfo.mStatus)
        {
            case 2:
            case 3:
            case 4:
                // The delimiter symbol 0x1a is added at index mPredictIdx, and a failed spelling
                // build removes it again and rebuilds. A failed spelling list gets the same
                // removal and one more try. Phrases and the WCL are rebuilt only on paths that
                // reach the end, and idle and status 5 are ignored.
                status = nativeXT9CPProcessSymb(0x1a, mHTCIMEInfo.mPredictIdx);
                Log.i(DEBUG_TAG, "[processSyllDelimiterSymb] nativeXT9CPProcessSymb status="+status+" index="+mHTCIMEInfo.mPredictIdx);
                if(status == 0)
                {
                    status = nativeXT9CPBuildSpellings();
                    Log.i(DEBUG_TAG, "[processSyllDelimiterSymb] nativeXT9CPBuildSpellings status="+status);
                    if(status != 0)
                    {
                        nativeXT9ClearOneSymb();
                        status = nativeXT9CPBuildSpellings();
                        if(0 == status) status = buildSpellingList(inputContext);
                        break;
                    }
                    status = buildSpellingList(inputContext);
                    if(0 != status)
                    {
                        Log.i(DEBUG_TAG, "[processSyllDelimiterSymb] buildSpellingList FAIL status="+status);
                        nativeXT9ClearOneSymb();
                        status = nativeXT9CPBuildSpellings();
                        if(0 == status) status = buildSpellingList(inputContext);
                        else break;
                        if(0 != status) break;
                    }
                    status = buildPhraseList(MAX_DEFAULT_WCL_COUNT);

                    buildWCL(inputContext);
                }
                break;
            case 1:
                break;
        }
        return status;
    }
    void processFinishJob()  throws AndroidException
    {
        // Commits what the user sees before leaving. When the WCL is up with a highlight, that
        // candidate is committed and its length stored in imActiveCandLen. Otherwise the length is
        // 0, and pending symbols get an empty commit. Status 5 or a null connection skips this
        // step, and the WCL, counts and status are then reset and the SIP told of idle status.
        if(5 != mHTCIMEInfo.mStatus && mInputConnection != null){
            if(mHTCIMEInfo.mPredictIdx >= 0 && mHTCIMEInfo.mWCLDisplay )
            {
                insertInlineString(mInputConnection, mHTCIMEInfo.mCands[mHTCIMEInfo.mPredictIdx].mContent, false);
                mIMData.imActiveCandLen = mHTCIMEInfo.mCands[mHTCIMEInfo.mPredictIdx].mContent.length();
            }
            else {
                mIMData.imActiveCandLen = 0;
                if(0 < nativeXT9GetInputSymbCount()) insertInlineString(mInputConnection, "", false);
            }
        }
        clearWCL();
        mHTCIMEInfo.reset();
        mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
    }
    int buildSpellingList(InputConnection inputContext) throws AndroidException
    {
        int index = 0;
        long fstart = SystemClock.uptimeMillis();

        int iSpellsCount = 0;
        //Set active spell after key input
        int status = nativeXT9CPGetSpell(0);
        // Status 34 from reading spelling 0 means spellings must be built first; a failed build is
        // returned unchanged.
        if(34 == status)
        {
            status = nativeXT9CPBuildSpellings();
            if(status != 0) return status;
        }
        iSpellsCount = nativeXT9CPGetSpellingsCount();

        // Results: 48 when the only spelling has type 5, 6 when there is none, otherwise the
        // status from reading spelling 0 (normally 0). Only that last case touches the lists and
        // the inline text.
        if(1 == iSpellsCount && 5 == nativeXT9CPGetSpellType(0)){
            status = 48;
        }
        // if spelling number is 0, then return this status.
        else if(0 == iSpellsCount) status = 6;
        else
        {
            // Copies up to 30 engine spellings and skips type 5, so list positions and engine
            // indexes (mIndex) can differ. E.g. engine spellings A, X (type 5), B give entries A
            // with index 0 and B with index 2.
            for(int i = 0; i < iSpellsCount && index < MAX_SPELLING_COUNT; i++)
            {
                mHTCIMEInfo.mSpellings[index].mSpellType = nativeXT9CPGetSpellType(i);
				Log.i(DEBUG_TAG, "[buildSpellingList] index["+ i +"]="+nativeXT9CPGetSpellString(i) + " type="+nativeXT9CPGetSpellType(i));

                // Spell type 5 is not listed.
                if(5 != mHTCIMEInfo.mSpellings[index].mSpellType)
                {
                    mHTCIMEInfo.mSpellings[index].mType = CAND_TYPE_SPELL;
                    mHTCIMEInfo.mSpellings[index].mContent = isCompactSpellSupport() ? nativeXT9CPGetSpellString(i) : removeChar(nativeXT9CPGetSpellString(i), SPELL_SEG_DEMILITER);
                    mHTCIMEInfo.mSpellings[index].mIndex = i;
                    index++;
                }
            }
            mHTCIMEInfo.mSpellCount = index;  // spell string count in buffer.

            if(this.isCompactSpellSupport())
            {
                String key, value;
                int first_deli;

                mapCompactToRealSpellIndex.clear();
                // Groups by the text before the first '|'. E.g. entries "A|AI" (0), "A|AN" (1) and
                // "B" (2) give keys A -> "0,1" and B -> "2". A spelling without '|' stores its
                // whole text as the key, replacing any list already stored under it.
                for(int i=0; i < mHTCIMEInfo.mSpellCount; i++)
                {
                    // Get ID for current spelling
                    // Pinyin case : A|AI -> A
                    // BPMF case   : ㄅ|ㄅㄚ -> ㄅ
                    first_deli = mHTCIMEInfo.mSpellings[i].mContent.indexOf(SPELL_SEG_DEMILITER);
                    if(-1 != first_deli)
                    {
                        key = mHTCIMEInfo.mSpellings[i].mContent.substring(0, first_deli);
                        value = mapCompactToRealSpellIndex.get(key);
                        value = (null == value) ? String.valueOf(i) : value + ","+ String.valueOf(i);
                        mapCompactToRealSpellIndex.put(key, value);
                    }
                    else {
                        Log.i(DEBUG_TAG, "[buildSpellingList]: add(new) key="+ removeChar(mHTCIMEInfo.mSpellings[i].mContent, SPELL_SEG_DEMILITER) + " Value="+String.valueOf(i));
                        mapCompactToRealSpellIndex.put(removeChar(mHTCIMEInfo.mSpellings[i].mContent, SPELL_SEG_DEMILITER), String.valueOf(i));
                    }
                }

                Iterator<String> iterator = mapCompactToRealSpellIndex.keySet().iterator();
                // mSpellings is rewritten in place from the map: one compact entry per key, with
                // its real indexes in mCompSpells and the spell type of the first one. In the
                // example mSpellCount drops from 3 to 2. The overwrite works because the map
                // already holds every string read from the old entries.
                mHTCIMEInfo.mSpellCount = 0;
                while(iterator.hasNext())
                {
                    key = iterator.next();
                    value = mapCompactToRealSpellIndex.get(key);

                    mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mContent = key;
                    mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mIndex = mHTCIMEInfo.mSpellCount;
                    mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mType = CAND_TYPE_COMPACT_SPELL;

                    String [] spell_idxs = value.split(",");
                    mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mCompSpellsCount = spell_idxs.length;
                    for(int j=0; j<spell_idxs.length; j++)
                        mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mCompSpells[j] = Integer.valueOf(spell_idxs[j]).intValue();

                    mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mSpellType = nativeXT9CPGetSpellType(Integer.valueOf(spell_idxs[0]).intValue());

                    mHTCIMEInfo.mSpellCount++;
                }
            }
            // Append phrase prefixes that are not in the spelling list yet.
            final int curr_spell_count = mHTCIMEInfo.mSpellCount;
            final int T9_PREFIX_COUNT = nativeXT9CPGetPrefixCount();
            if(T9_PREFIX_COUNT > 0)
            {
                for(int i=0; i<T9_PREFIX_COUNT && mHTCIMEInfo.mSpellCount < MAX_SPELLING_COUNT; i++)
                {
                    String Prefix = nativeXT9CPGetPrefixString(i);
                    boolean bFound = false;

                    // A prefix is added only when no entry from before the prefix pass has the
                    // same text, and only while fewer than 30 entries exist. Its mIndex is the
                    // prefix index, which FN 70 and chooseCandidate pass back when activating it.
                    for(int j=0; j<curr_spell_count && bFound == false; j++)
                    {
                        if(0 == mHTCIMEInfo.mSpellings[j].mContent.compareTo(Prefix)) bFound = true;
                    }
                    if(bFound == false)
                    {
                        mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mContent = Prefix;
                        mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mIndex = i;
                        mHTCIMEInfo.mSpellings[mHTCIMEInfo.mSpellCount].mType = CAND_TYPE_PREFIX;
                        mHTCIMEInfo.mSpellCount++;
                    }
                }
            }//end of find phrase prefix

            // A lone type 3 spelling is activated at index 0 with no inline text set here.
            // Otherwise the engine's active spelling is shown inline without '|', highlighting as
            // many characters as the list entry at that index has.
            if(isOnlyJianPinSpelling()){
                nativeXT9CPSetActiveSpell(0);
            }
            else
            {
				// default spelling is active.
                int core_spell_idx = nativeXT9CPGetActiveSpellIndex();

                String sCoreSpell = removeChar(nativeXT9CPGetSpellString(core_spell_idx), SPELL_SEG_DEMILITER);
                String sActiveSpell = mHTCIMEInfo.mSpellings[core_spell_idx].mContent;
                switch(mHTCIMEInfo.mInputType){
                    case 2:
                        // Input type 2 swaps '*' for '?' in the inline text only when the shared
                        // version field is below 2 and the request feature flag is off.
                        sCoreSpell = (HTCIMMData.sHtcSenseVer < 2f && !HTCIMMData.sFeature_CMCC_Request) ? replaceChar(sCoreSpell, '*', '?') : sCoreSpell;
                        insertInlineString(inputContext, sCoreSpell, 0, sActiveSpell.length());
                        break;
                    case 3:
                    case 4:
                        // While a multitap character is still cycling, the highlight stops one
                        // short so the last character stays unmarked; e.g. "abc" gets 0 to 2, and
                        // a one-character spelling gets 0 to 0, which means no highlight.
                        if (mHTCIMEInfo.mMultitapModeOn && !mHTCIMEInfo.mMultitapDone)
                        {
                            if(1 == sCoreSpell.length()) insertInlineString(inputContext, sCoreSpell, 0, 0);
                            else insertInlineString(inputContext, sCoreSpell, 0, sActiveSpell.length() - 1);
                        }
                        else
                            insertInlineString(inputContext, sCoreSpell, 0, sActiveSpell.length());
                        break;
                    default:
                        insertInlineString(inputContext, sCoreSpell, 0, sActiveSpell.length());
                }
            }

            long fstop = SystemClock.uptimeMillis();
            Log.i(DEBUG_TAG, "++++++++++++++++++++[buildSpellingList] Duration="+(fstop-fstart));
        }

        return status;
    }

    // Build WCL be the first time
    int buildPhraseList()
    {
        long _start = SystemClock.uptimeMillis();
        int i;
        int status;

        // Fills mPhrases from index 0 until the engine returns null or 150 entries exist, then
        // sets mPhraseCount to the number filled. A status other than 0 or 34 from the first read
        // does not stop the fill; it is only returned.
        status = nativeXT9CPGetPhrase(0);
        if(34 == status)
        {
            status = nativeXT9CPBuildSpellings();
            if(status != 0) return status;
        }

        // Get last prediction phrase list
        for(i = 0; i < MAX_PHRASE_COUNT; i++)
        {
            mHTCIMEInfo.mPhrases[i].mContent = nativeXT9CPGetPhraseString(i);
            if(null == mHTCIMEInfo.mPhrases[i].mContent) break;
            mHTCIMEInfo.mPhrases[i].mType = CAND_TYPE_PHRASE;
            mHTCIMEInfo.mPhrases[i].mIndex = i;
        }
        mHTCIMEInfo.mPhraseCount = i;

        long _stop = SystemClock.uptimeMillis();
        Log.i(DEBUG_TAG, "+++++++++++++++++++[buildPhraseList] Duration=" + (_stop - _start));

        return status;
    }

    int buildPhraseList(int nCounts)
    {
        long _start = SystemClock.uptimeMillis();
        int i;
        int status;

        // Same fill as the no-argument overload but also stopped at nCounts, so 10 gives at most
        // 10 phrases, and nCounts of 0 or less gives mPhraseCount 0.
        status = nativeXT9CPGetPhrase(0);
        if(34 == status)
        {
            status = nativeXT9CPBuildSpellings();
            if(status != 0) return status;
        }

        // Get last prediction phrase list
        for(i = 0; i < nCounts && i < MAX_PHRASE_COUNT; i++)
        {
            mHTCIMEInfo.mPhrases[i].mContent = nativeXT9CPGetPhraseString(i);
            if(null == mHTCIMEInfo.mPhrases[i].mContent) break;
            mHTCIMEInfo.mPhrases[i].mType = CAND_TYPE_PHRASE;
            mHTCIMEInfo.mPhrases[i].mIndex = i;
        }
        mHTCIMEInfo.mPhraseCount = i;

        long _stop = SystemClock.uptimeMillis();
        Log.i(DEBUG_TAG, "+++++++++++++++++++[buildPhraseList] Duration=" + (_stop - _start));

        return status;
    }

    int buildCompactPhraseList(int [] nSpellIndexList, int nIndexListCount)
    {
        int phrase_count = 0;
        int k;
        int status;

        // Collects phrases for each real spelling index of one compact group in turn. Every
        // spelling but the last adds phrases up to its first one-character phrase, and the last
        // adds all of its phrases. nIndexListCount must be at least 1. Spellings the engine
        // refuses to activate are skipped, but a refusal for the last one becomes the result.
        for(k=0; k < nIndexListCount - 1; k++)
        {
            // This will build phrase list.
            status = nativeXT9CPSetActiveSpell(nSpellIndexList[k]);
            Log.i(DEBUG_TAG, "[buildCompactPhraseList]:  index[" + k + "]=" + nSpellIndexList[k] + " status=" + status);
            if(status != 0) continue;

            // Get Phrase from XT9
            status = nativeXT9CPGetPhrase(0);
            if(34 == status)
            {
                status = nativeXT9CPBuildSpellings();
                if(status != 0) return status;
            }
            for(int j=0; phrase_count < MAX_PHRASE_COUNT; j++)
            {
                String sPhrase = nativeXT9CPGetPhraseString(j);
                if(null == sPhrase) break;
                // Only multi-character phrases are taken from these spellings.
                if(1 == sPhrase.length()) break;
                mHTCIMEInfo.mPhrases[phrase_count].mContent = sPhrase;
                mHTCIMEInfo.mPhrases[phrase_count].mType = CAND_TYPE_COMPACT_PHRASE;
                // mCompPhraseSpellIndex records the source spelling, and mIndex is the phrase's
                // index within that spelling's list. E.g. for group [0, 3], phrases of spelling 0
                // get source 0 and indexes 0, 1, ..., and those of spelling 3 start again at 0.
                mHTCIMEInfo.mPhrases[phrase_count].mCompPhraseSpellIndex = nSpellIndexList[k];
                mHTCIMEInfo.mPhrases[phrase_count].mIndex = j;
                phrase_count++;
            }
        }

        // Handle last one spell.
        status = nativeXT9CPSetActiveSpell(nSpellIndexList[nIndexListCount - 1]);
        if(status == 0)
        {
            // Get Phrase from XT9
            status = nativeXT9CPGetPhrase(0);
            if(34 == status)
            {
                status = nativeXT9CPBuildSpellings();
                if(status != 0) return status;
            }
            for(int j=0; phrase_count < MAX_PHRASE_COUNT; j++)
            {
                String sPhrase = nativeXT9CPGetPhraseString(j);
                if(null == sPhrase) break;
                mHTCIMEInfo.mPhrases[phrase_count].mContent = sPhrase;
                mHTCIMEInfo.mPhrases[phrase_count].mType = CAND_TYPE_COMPACT_PHRASE;
                // After the first loop k equals nIndexListCount - 1, so nSpellIndexList[k] is the
                // last spelling; the total stays within 150.
                mHTCIMEInfo.mPhrases[phrase_count].mCompPhraseSpellIndex = nSpellIndexList[k];
                mHTCIMEInfo.mPhrases[phrase_count].mIndex = j;
                phrase_count++;
            }
        }
        mHTCIMEInfo.mPhraseCount = phrase_count;

        return status;
    }

    int chooseCandidate(InputConnection inputContext, int index) throws AndroidException
    {
        int status = 0;
        Log.i(DEBUG_TAG, "[chooseCandidate]:  IME status="+mHTCIMEInfo.mStatus+" index="+index+" mHTCIMEInfo.mCandsCount="+mHTCIMEInfo.mCandsCount);
        // Returns 1 without action when idle or when index is past mCandsCount. The WCL is cleared
        // first, which zeroes the counts, but mCands[index] is still read afterwards because
        // clearing does not empty the array.
        if(1 == mHTCIMEInfo.mStatus) return 1;
        if(index >= mHTCIMEInfo.mCandsCount) return 1;

        clearWCL();
        switch(mHTCIMEInfo.mCands[index].mType)
        {
            case CAND_TYPE_SPELL:
                switch(mHTCIMEInfo.mStatus)
                {
                    case 2:
                        // Choosing from the spelling list (status 2). In phonetic modes the prefix
                        // buffer is switched off first, and 24 from that call is accepted like 0.
                        // The spelling then becomes active, and the list moves to status 4 with
                        // its first 10 phrases.
                        if(isPhoneticMode())
                        {
                            status = nativeXT9CPActivatePrefixBuf(false);
                            Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_SPELL) nativeXT9CPActivatePrefixBuf status="+status);
                            if(0 != status && 24 != status) break;
                        }
                        status = nativeXT9CPSetActiveSpell(mHTCIMEInfo.mCands[index].mIndex);
                        Log.i(DEBUG_TAG, "[chooseCandidate]:  CP_STATUS_SPELLING nativeXT9CPSetActiveSpell ret="+status);

                        // Update WCL information
						if(0 == status)
                        {
                            mHTCIMEInfo.mStatus = 4;
                            status = buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                            if(0 == status) buildWCL(inputContext);
                        }
                        break;
                    // In status 3 a spelling candidate is committed as typed text and the
                    // composition ends.
                    case 3:
                        mHTCIMEInfo.mStatus = 1;
                        insertInlineString(inputContext, mHTCIMEInfo.mCands[index].mContent, false);
                        clearWCL();
                        nativeXT9ClearAllSymbs();
                        break;
                    default:
                        break;
                }
                break;
            case CAND_TYPE_PHRASE:
            {
                switch(mHTCIMEInfo.mStatus)
                {
                    case 3:
                    case 4:
                    case 5:
                        Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_PHRASE) nativeXT9CPIsPrefixBufActive ="+nativeXT9CPIsPrefixBufActive());
                        // The phrase is committed to the editor before the engine selects it. When
                        // reading the selection gives 101, the selection is committed to the
                        // engine and symbols are cleared. In status 5, with prediction on and the
                        // shared continuous-prediction flag off, the list then closes to idle.
                        insertInlineString(inputContext, mHTCIMEInfo.mCands[index].mContent, false);
                        // Select phrase first, then get related spelling list
                        status = nativeXT9CPSelectPhrase(mHTCIMEInfo.mCands[index].mIndex);
                        Log.i(DEBUG_TAG, "[chooseCandidate]: nativeXT9CPSelectPhrase index="+mHTCIMEInfo.mCands[index].mIndex+", status="+status);
                        if(0 == status || 101 == status)
                        {
                            status = nativeXT9CPGetSelection();
                            Log.i(DEBUG_TAG, "[chooseCandidate]: nativeXT9CPGetSelection status=" + status);
                            if(101 == status)
                            {
                                nativeXT9CPCommitSelection();
                                nativeXT9ClearAllSymbs();
                                if(mEnableNextPrediction && !HTCIMMData.mCPEnableContNxtPredict && 5 == mHTCIMEInfo.mStatus)
                                {
                                 clearWCL();
                                 mHTCIMEInfo.mStatus = 1;
                                 mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                                 status = 0;
                                 break;
                                }
                            }
                            // Do build spellling after select phrase action.
                            status = nativeXT9CPBuildSpellings();
                            Log.i(DEBUG_TAG, "[chooseCandidate]: nativeXT9CPBuildSpellings status=" + status);
                            if(status == 0)
                            {
                                status = buildSpellingList(inputContext);
                                Log.i(DEBUG_TAG, "[chooseCandidate]: buildSpellingList status="+status);
                                // Rebuilding after the selection shows what is left. 6 (no
                                // spellings) moves to status 5 with prediction phrases, or to idle
                                // when prediction is off. 0 reports the new active spelling and
                                // fetches its phrases. Any other status, after one key-input
                                // rebuild for 48 with mAutoAddSyllableSip, resets to idle.
                                if(6==status){
                                    if(mEnableNextPrediction)
                                    {
                                        mHTCIMEInfo.mStatus = 5;
                                        mHTCIMMData.mCurrSIP.notify(1, 5, "");
                                        buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                                    }else
                                    {
                                        clearWCL();
                                        mHTCIMEInfo.mStatus = 1;
                                        mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                                    }
                                }
                                else if(status==0){
                                    mHTCIMMData.mCurrSIP.notify(2, nativeXT9CPGetActiveSpellIndex(), "");
                                    status = buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                                }
                                else
                                {
                                    if(mAutoAddSyllableSip && 48 == status)
                                    {
                                        status = nativeXT9CPRebuildKeyInput();
                                        if(0 == status)
                                        {
                                            status = buildSpellingList(inputContext);
                                            if(0 == status) status = buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                                        }
                                    }
                                    if(status != 0)
                                    {
                                        Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_PHRASE) buildSpellingList ERROR="+status);
                                        nativeXT9ClearAllSymbs();
                                        mHTCIMEInfo.mStatus = 1;
                                        mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                                        mEnableNextPrediction = true;
                                        status = 0;
                                        break;
                                    }
                                 }//end of status != 0
                                 buildWCL(inputContext);
                            }
                        }
                        // The flag returns to true after every phrase choice, so a false set by
                        // Enter lasts for one commit.
                        mEnableNextPrediction = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case CAND_TYPE_COMPACT_SPELL:
                switch(mHTCIMEInfo.mStatus)
                {
                    // A compact spelling opens the phrases of every real spelling in its group
                    // through buildCompactPhraseList, then moves to status 4.
                    case 2:
                        // Set active Spell and build related phrases
                        status = buildCompactPhraseList(mHTCIMEInfo.mCands[index].mCompSpells, mHTCIMEInfo.mCands[index].mCompSpellsCount);
                        Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_COMPACT_SPELL) buildCompactPhraseList status="+status);
                        if(status == 0)
                        {
                            mHTCIMEInfo.mStatus = 4;
                            buildWCL(inputContext);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CAND_TYPE_COMPACT_PHRASE:
                switch(mHTCIMEInfo.mStatus)
                {
                    case 3:
                    case 4:
                    case 5:
                        // insert Phrase first
                        insertInlineString(inputContext, mHTCIMEInfo.mCands[index].mContent, false);
                        status = nativeXT9CPSetActiveSpell(mHTCIMEInfo.mCands[index].mCompPhraseSpellIndex);
                        Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_COMPACT_PHRASE) nativeXT9CPSetActiveSpell spell index="+mHTCIMEInfo.mCands[index].mCompPhraseSpellIndex+" status="+status);
                        if(0 != status) break;
                        status = nativeXT9CPGetPhrase(0);
                        if(34 == status)
                        {
                            status = nativeXT9CPBuildSpellings();
                            if(status != 0) break;
                        }
                        for(int j=1; j < MAX_PHRASE_COUNT && status == 0; j++)
                            status = nativeXT9CPGetPhrase(j);

                        status = nativeXT9CPSelectPhrase(mHTCIMEInfo.mCands[index].mIndex);
                        Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_COMPACT_PHRASE) nativeXT9CPSelectPhrase index="+mHTCIMEInfo.mCands[index].mIndex+", status="+status);

                        if(0 != status && 101 != status)
                        {
                            status = nativeXT9CPGetPhrase(0);
                            if(34 == status)
                            {
                                status = nativeXT9CPBuildSpellings();
                                if(status != 0) break;
                            }

                            for(int k=0; k<MAX_PHRASE_COUNT; k++)
                            {
                                Log.i(DEBUG_TAG, "[chooseCandidate](error) CAND_TYPE_COMPACT_PHRASE cand["+k+"] phrase="+nativeXT9CPGetPhraseString(k));
                            }
                            break;
                        }

                        status = nativeXT9CPGetSelection();
                        Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_COMPACT_PHRASE) nativeXT9CPGetSelection status="+status);
                        if(101 == status)
                        {
                            nativeXT9CPCommitSelection();
                            nativeXT9ClearAllSymbs();
                        }
                        // Do build spellling after select phrase action.
                        status = nativeXT9CPBuildSpellings();
                        Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_COMPACT_PHRASE) nativeXT9CPBuildSpellings status="+status+" Spell Count="+mHTCIMEInfo.mSpellCount);
                        if(status == 0)
                        {
                            status = buildSpellingList(inputContext);
                            Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_COMPACT_PHRASE) buildSpellingList status="+status);
                            if(6==status){
                                mHTCIMEInfo.mStatus = 5;
                                buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                            }
                            else mHTCIMEInfo.mStatus = 2;
                            buildWCL(inputContext);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CAND_TYPE_PREFIX:
                switch(mHTCIMEInfo.mStatus)
                {
                    case 2:
                        // Same as choosing a spelling, except the prefix buffer is switched on and
                        // the prefix is activated by its prefix index.
                        if(isPhoneticMode())
                        {
                            status = nativeXT9CPActivatePrefixBuf(true);
                            Log.i(DEBUG_TAG, "[chooseCandidate](CAND_TYPE_PREFIX) nativeXT9CPActivatePrefixBuf status="+status);
                            if(0 != status && 24 != status) break;
                        }
                        status = nativeXT9CPSetActivePhrasePrefix(mHTCIMEInfo.mCands[index].mIndex);
                        Log.i(DEBUG_TAG, "[chooseCandidate]:  CP_STATUS_SPELLING nativeXT9CPSetActiveSpell ret="+status);
                        // Update WCL information
                        if(0 == status)
                        {
                            mHTCIMEInfo.mStatus = 4;
                            status = buildPhraseList(MAX_DEFAULT_WCL_COUNT);
                            if(0 == status) buildWCL(inputContext);
                        }
                        break;
                    case 3:
                        mHTCIMEInfo.mStatus = 1;
                        insertInlineString(inputContext, mHTCIMEInfo.mCands[index].mContent, false);
                        clearWCL();
                        nativeXT9ClearAllSymbs();
                        break;
                    default:
                        break;
                }
                break;
        }

        return status;
    }
    boolean processCommonErrorHandling(InputConnection inputContext, int error_status_code)  throws AndroidException
    {
        String buffer, sp_buffer;
        int spell_type, cnt;
        Log.i(DEBUG_TAG, "[processCommonErrorHandling]: error_code="+error_status_code);
        boolean bRet = false;
        switch(error_status_code)
        {
            // Only status 48 on the 12-key Cangjie keyboard is handled. The exact typed word
            // becomes a type 11 spelling string shown inline, with one character highlighted per
            // symbol (one fewer while a multitap cycle is open), and the WCL is cleared. True
            // tells the caller to stop; e.g. 3 symbols during multitap highlight 0 to 2.
            case 48:
            {
                switch(mHTCIMMData.mKBDNum)
                {
                case KDB_NUM_12KEY_CANGJIE:
                    spell_type = 11;
                    buffer = nativeXT9GetExactWord();
                    sp_buffer = nativeXT9CPGetSpellStringFromBuffer(buffer.toCharArray(), spell_type);
					cnt = nativeXT9GetInputSymbCount();
					if(!mHTCIMEInfo.mMultitapDone) --cnt;
                    insertInlineString(inputContext, sp_buffer, 0, cnt);
                    clearWCL();
                    bRet = true;
                    return bRet;
                default:
                    return bRet;
				}
            }
            default:
                break;
        }
        return bRet;
    }

    void clearWCL()
    {
        // Empties the visible WCL and the counts and notifies the SIP with 4 and 0; mPredictIdx,
        // mStatus and the arrays are left for the caller to set.
        mHTCIMM.setWCLText("", 0);
        mHTCIMEInfo.mCandsCount = 0;
        mHTCIMEInfo.mSpellCount = 0;
        mHTCIMEInfo.mPhraseCount = 0;
        mHTCIMEInfo.mWCLDisplay = false;
        mHTCIMMData.mCurrSIP.notify(4, 0, "");
    }

    int buildWCL(InputConnection inputContext) throws AndroidException
    {
        // Fills mCands for the current status, shows the first 10 at most as one '|'-joined string
        // with mPredictIdx highlighted, and returns mCandsCount. The status may change along the
        // way: 1 moves to 3 or 2, 2 may move to 4, and an empty phrase list drops to idle.
        switch(mHTCIMEInfo.mStatus)
        {
            case 1:
            {
                // Idle path: spellings are rebuilt from the engine's symbols into fresh
                // CandContent objects, skipping type 5, and with none the method returns 0 showing
                // nothing. One spelling moves to status 3 with that spelling followed by all its
                // phrases, the highlight on the first phrase. Several spellings move to status 2
                // with the first one highlighted.
                int status = nativeXT9CPBuildSpellings();
                Log.i(DEBUG_TAG, "[buildWCL](CP_STATUS_STARTINPUT) nativeXT9CPBuildSpellings ret="+status);
                if(status == 0)
                {
                    int spell_count = 0, count = nativeXT9CPGetSpellingsCount();
                    Log.i(DEBUG_TAG, "[buildWCL](CP_STATUS_STARTINPUT) nativeXT9CPGetSpellingsCount count="+count);
                    for(int i=0; i<count; i++)
                    {
                        int sp_type = nativeXT9CPGetSpellType(i);
                        if(5 == sp_type) continue;

                        mHTCIMEInfo.mCands[spell_count] = new CandContent();
                        mHTCIMEInfo.mCands[spell_count].mType = CAND_TYPE_SPELL;
                        mHTCIMEInfo.mCands[spell_count].mSpellType = nativeXT9CPGetSpellType(i);
                        mHTCIMEInfo.mCands[spell_count].mContent = nativeXT9CPGetSpellString(i);
                        mHTCIMEInfo.mCands[spell_count].mIndex = i;
                        spell_count++;
                    }
                    if(0 == spell_count) return 0;

                    mHTCIMEInfo.mSpellCount = spell_count;
                    mHTCIMEInfo.mCandsCount = spell_count;
                    Log.i(DEBUG_TAG, "[buildWCL](CP_STATUS_STARTINPUT) mHTCIMEInfo.mSpellCount="+mHTCIMEInfo.mSpellCount);
                    // For a single spell, select it and append all its phrases
                    if(1 == spell_count)
                    {
                        mHTCIMEInfo.mStatus = 3;

                        status = nativeXT9CPSetActiveSpell(0);
                        Log.i(DEBUG_TAG, "[buildWCL](CP_STATUS_STARTINPUT) nativeXT9CPSetActiveSpell status="+status);
                        if(0 == status)
                        {
                            int phrase_count = 0;
                            nativeXT9CPGetSpell(0);
                            String sPharse = nativeXT9CPGetPhraseString(phrase_count);
                            while(null != sPharse && mHTCIMEInfo.mCandsCount < MAX_CAND_COUNT)
                            {
                                mHTCIMEInfo.mCands[mHTCIMEInfo.mCandsCount] = new CandContent();
                                mHTCIMEInfo.mCands[mHTCIMEInfo.mCandsCount].mType = CAND_TYPE_PHRASE;
                                mHTCIMEInfo.mCands[mHTCIMEInfo.mCandsCount].mContent = sPharse;
                                mHTCIMEInfo.mCands[mHTCIMEInfo.mCandsCount].mIndex = phrase_count;
                                mHTCIMEInfo.mCandsCount++;
                                sPharse = nativeXT9CPGetPhraseString(++phrase_count);
                            }
                        }
                        mHTCIMEInfo.mPredictIdx = (1 < mHTCIMEInfo.mCandsCount) ? 1 : 0;
                        break;
                    }
                    mHTCIMEInfo.mStatus = 2;
                    mHTCIMEInfo.mPredictIdx = 0;
                    mHTCIMEInfo.mCandsCount = (mHTCIMEInfo.mCandsCount > MAX_CAND_COUNT) ? MAX_CAND_COUNT : mHTCIMEInfo.mCandsCount;
                }
                break;
            }
            case 2:
                // A lone type 3 spelling skips the spelling list: it is activated, the status
                // becomes 4, and a recursive call rebuilds the WCL from its phrases. If fetching
                // phrases fails, the spelling list is shown anyway with status already 4.
                if(1 == mHTCIMEInfo.mSpellCount && 3 == mHTCIMEInfo.mSpellings[0].mSpellType)
                {
                    nativeXT9CPSetActiveSpell(0);
                    mHTCIMEInfo.mStatus = 4;
                    if(0 == buildPhraseList(MAX_DEFAULT_WCL_COUNT))
                    {
                        return buildWCL(inputContext);
                    }
                }
                // Otherwise the spelling entries themselves become the candidates, so mCands
                // aliases mSpellings.
                mHTCIMEInfo.mCandsCount = 0;
                for(int i = 0; i < mHTCIMEInfo.mSpellCount; i++)
                {
                    mHTCIMEInfo.mCands[mHTCIMEInfo.mCandsCount] = mHTCIMEInfo.mSpellings[i];
                    mHTCIMEInfo.mCandsCount++;
                    if(mHTCIMEInfo.mCandsCount >= MAX_CAND_COUNT) break;
                }
                mHTCIMEInfo.mPredictIdx = 0;
                break;
            case 3:
            case 4:
            case 5:
            {
                mHTCIMEInfo.mCandsCount = 0;
                // Status 3 with mShowSpellingOnWCL puts spelling 0 first, so phrases start at
                // candidate 1, which is also the default highlight.
                if(mShowSpellingOnWCL && 3 == mHTCIMEInfo.mStatus) mHTCIMEInfo.mCands[mHTCIMEInfo.mCandsCount++] = mHTCIMEInfo.mSpellings[0];
                boolean bTravelPhrase = true;
                for(int i = 0; i < mHTCIMEInfo.mPhraseCount && bTravelPhrase && mHTCIMEInfo.mCandsCount < MAX_CAND_COUNT; i++)
                {
                    // Stop at the default XT9 prediction when it is disabled
                    if(5 == mHTCIMEInfo.mStatus && mHTCIMMData.mCPNoXT9DeftPredict)
                    {
                        // When the shared flag tested above is set, status 5 stops at the first
                        // phrase that meets either check and leaves out that phrase and every
                        // later one.
                        if(0xFF0C == mHTCIMEInfo.mPhrases[i].mContent.charAt(0)) bTravelPhrase = false;
                        if(0x6211 == mHTCIMEInfo.mPhrases[i].mContent.charAt(0) && i + 1 < mHTCIMEInfo.mPhraseCount && (0x4F60 == mHTCIMEInfo.mPhrases[i + 1].mContent.charAt(0))) bTravelPhrase = false;
                    }
                    if(bTravelPhrase) mHTCIMEInfo.mCands[mHTCIMEInfo.mCandsCount++] = mHTCIMEInfo.mPhrases[i];
                }
                // An empty list in statuses 3 to 5 ends the display: the status becomes 1, the SIP
                // is notified, and the highlight below becomes -1.
                if(0 == mHTCIMEInfo.mCandsCount)
                {
                    mHTCIMEInfo.mStatus = 1;
                    mHTCIMMData.mCurrSIP.notify(1, mHTCIMEInfo.mStatus, "");
                }

                // Default highlight is 1 or 0 in statuses 3 and 4, depending on whether a spelling
                // comes first, and -1 in status 5, so Enter there closes the list and Space types
                // a space until the user moves the highlight.
                mHTCIMEInfo.mPredictIdx = (4 != mHTCIMEInfo.mStatus && 3 != mHTCIMEInfo.mStatus) ? -1 : (mShowSpellingOnWCL ? 1 : 0);
                break;
            }
            default:
                mHTCIMEInfo.mCandsCount = 0;
                break;
        }

        if(mHTCIMEInfo.mCandsCount > 0)
        {
            // Only the first 10 candidates go into the display string; e.g. three candidates a, b
            // and c become "a|b|c".
            int def_wcl_count = (mHTCIMEInfo.mCandsCount > MAX_DEFAULT_WCL_COUNT) ? MAX_DEFAULT_WCL_COUNT : mHTCIMEInfo.mCandsCount;
            mHTCIMEInfo.mWCLString = mHTCIMEInfo.mCands[0].mContent;
             for (int i = 1; i < def_wcl_count; i++)
                mHTCIMEInfo.mWCLString += "|" + mHTCIMEInfo.mCands[i].mContent;

             mHTCIMM.setWCLTextByID(mHTCIMEInfo.mWCLString, mHTCIMEInfo.mPredictIdx, 0);

             mHTCIMEInfo.mWCLDisplay = true;

            // When the first candidate is a phrase, the SIP is notified with 4 and 1 for a
            // multi-character phrase, or 0 for a single character.
            if(CAND_TYPE_PHRASE == mHTCIMEInfo.mCands[0].mType)
            {
                mHTCIMMData.mCurrSIP.notify(4, (mHTCIMEInfo.mCands[0].mContent.length() > 1) ? 1 : 0, "");
            }
        }
        // Every rebuild returns keyboard focus to the words.
        mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
        return mHTCIMEInfo.mCandsCount;
    }

    void moveWCLWord(InputConnection inputContext, boolean bMovePrevWord)
    {
        if(mHTCIMEInfo.mWCLDisplay)
        {
            // Tells the view about the move, then matches focus to the view's WCL mode. Mode 1
            // moves focus from the close or add-word button back to the words, mode 3 does so from
            // the drop-down button, and mode 5 always does. Mode 4 resets focus and returns
            // without moving.
            mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 2);
			int mWCLMode = mHTCIMM.mHTCIMMView.getWCLMode();

			Log.i(DEBUG_TAG, "[moveWCLWord]:  bMovePrevWord="+bMovePrevWord+" mWCLDisplay="+mHTCIMEInfo.mWCLDisplay + " mPredictIdx="+mHTCIMEInfo.mPredictIdx
				+ " mWCLMode=" + mWCLMode);
            Log.i(DEBUG_TAG, "[moveWCLWord]:  bMovePrevWord="+bMovePrevWord+" mWCLDisplay="+mHTCIMEInfo.mWCLDisplay + " mPredictIdx="+mHTCIMEInfo.mPredictIdx
                    + " mWCLMode=" + mWCLMode);

		
            Log.i(DEBUG_TAG, "[moveWCLWord(1)]:  mWCLIdx="+mHTCIMMData.mWCLIdx[0]);
			switch(mWCLMode)
			{
				case 1:
                    if(mWCLSELECTION == XT9IME.WCLSELECTION.CLOSE_BUTTON
                            || mWCLSELECTION == XT9IME.WCLSELECTION.ADD_WORD_BUTTON)
                        mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
					break;
				
				case 3:
					if(mWCLSELECTION == XT9IME.WCLSELECTION.DROP_DOWN_BUTTON)
                        mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
					break;
				
				case 4:
                    mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
                    return;

				case 5:
                    mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
					break;
			}				
		
			switch(mWCLSELECTION)
            {
                    case WORDS:
                        Log.i(DEBUG_TAG, "[moveWCLWord]:  mWCLSELECTION is WORD");

						// Moving left stops at 0. Moving right past the last candidate stays on it
						// and hands focus to the drop-down button in mode 1 or the add-word button
						// in mode 3; e.g. with 3 candidates at index 2, right gives 3, which is
						// undone to 2 before the focus changes.
						if(bMovePrevWord)
							mHTCIMEInfo.mPredictIdx = (mHTCIMEInfo.mPredictIdx > 0) ? mHTCIMEInfo.mPredictIdx - 1 : mHTCIMEInfo.mPredictIdx;
						else
						{
                            mHTCIMEInfo.mPredictIdx++;
							if(mHTCIMEInfo.mPredictIdx >= mHTCIMEInfo.mCandsCount)
							{
								mHTCIMEInfo.mPredictIdx--;

								if(mHTCIMM.mHTCIMMView.getWCLMode() == 1)
								{
                                    mWCLSELECTION = XT9IME.WCLSELECTION.DROP_DOWN_BUTTON;
									mHTCIMM.mHTCIMMView.setWCLButtonFocus(true,false,false,false);
								}
								else if(mHTCIMM.mHTCIMMView.getWCLMode() == 3)
								{
                                    mWCLSELECTION = XT9IME.WCLSELECTION.ADD_WORD_BUTTON;
									mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);
								}
							}
                            Log.i(DEBUG_TAG, "[moveWCLWord]:  New mPredictIdx=" + mHTCIMEInfo.mPredictIdx);
						}
                        break;
                    // Buttons form a chain: drop-down and WCL_ADDWORD_BTN go back to the words on
                    // left, add-word goes left to the words and right to close, and close goes
                    // left to add-word. In setWCLButtonFocus the first flag focuses drop-down, the
                    // second add-word and the third close.
                    case DROP_DOWN_BUTTON:
                        Log.i(DEBUG_TAG, "[moveWCLWord]:  mWCLSELECTION is DROP_DOWN_BUTTON");

						if(bMovePrevWord)
						{
                            mWCLSELECTION = XT9IME.WCLSELECTION.WORDS ;
							mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
						}
                        break;
                    case ADD_WORD_BUTTON:
                        Log.i(DEBUG_TAG, "[moveWCLWord]:  mWCLSELECTION is ADD_WORD_BUTTON");

						if(bMovePrevWord)
						{
                            mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
							mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
						}
						else
						{
                            mWCLSELECTION = XT9IME.WCLSELECTION.CLOSE_BUTTON;
							mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,true,false);
						}
                        break;
                    case CLOSE_BUTTON:
                        Log.i(DEBUG_TAG, "[moveWCLWord]:  mWCLSELECTION is CLOSE_BUTTON");

						if(bMovePrevWord)
						{
                            mWCLSELECTION = XT9IME.WCLSELECTION.ADD_WORD_BUTTON;
							mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);
						}
                        break;
                    case WCL_ADDWORD_BTN:
                        Log.i(DEBUG_TAG, "[moveWCLWord]:  mWCLSELECTION is WCL_ADDWORD_BTN");

						if(bMovePrevWord)
						{
                            mWCLSELECTION = XT9IME.WCLSELECTION.WORDS ;
							mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
						}
                        break;
                    default:
                        break;
				}
			
            Log.i(DEBUG_TAG, "[moveWCLWord]:  setWCLSelByIndex mPredictIdx="+ mHTCIMEInfo.mPredictIdx);
            // The highlight index is pushed to the service even when only button focus changed.
            mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.mPredictIdx);
        }
    }

    void moveWCLWord(InputConnection inputContext, int idx)
    {
        // Direct jump used by taps. It is ignored unless at least two candidates are visible and
        // idx lies within them, and it also moves focus back to the words.
        if(1 < mHTCIMEInfo.mCandsCount && mHTCIMEInfo.mWCLDisplay && idx >= 0 && idx < mHTCIMEInfo.mCandsCount)
        {
            Log.i(DEBUG_TAG, "[moveWCLWord(2)]:  mWCLIdx="+mHTCIMMData.mWCLIdx[0]);
            mHTCIMEInfo.mPredictIdx = idx;
            mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.mPredictIdx);
			mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
			mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
        }
    }

    void moveLineWCLWord(InputConnection inputContext, boolean bMoveUp)
    {
        // Vertical moves exist only in WCL mode 3 with two or more visible candidates. The service
        // gives the candidate index on the neighbouring line, -1 on error (only logged), or -2
        // when the move leaves the words, which focuses add-word. From the buttons, Up returns to
        // the words and Down goes from add-word to close.
        if(mHTCIMEInfo.mWCLDisplay && 1 < mHTCIMEInfo.mCandsCount && 3 == mHTCIMM.mHTCIMMView.getWCLMode())
        {//move word in the same line first, if can't then move to next line
            mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 2);
            if (mWCLSELECTION == XT9IME.WCLSELECTION.DROP_DOWN_BUTTON)
                mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;

			if(mWCLSELECTION == XT9IME.WCLSELECTION.WORDS)
			{
				int tmp;
				if(bMoveUp) tmp = mHTCIMM.getUpperLineIndex(); else tmp = mHTCIMM.getLowerLineIndex();
				if(tmp==-1) Log.e(DEBUG_TAG, "line index error!");
				else if(tmp==-2)
				{
                    mWCLSELECTION = XT9IME.WCLSELECTION.ADD_WORD_BUTTON;
					mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);
				}	
				else
				{
                    mHTCIMEInfo.mPredictIdx = tmp;
				mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.mPredictIdx);
        		}
			}

			else if(mWCLSELECTION == XT9IME.WCLSELECTION.ADD_WORD_BUTTON)
			{
				if(bMoveUp)
				{
                    mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
					mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);					
				}
				else
				{
                    mWCLSELECTION = XT9IME.WCLSELECTION.CLOSE_BUTTON;
					mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,true,false);
				}
			}
			else if(mWCLSELECTION == XT9IME.WCLSELECTION.CLOSE_BUTTON && bMoveUp)
			{
                mWCLSELECTION = XT9IME.WCLSELECTION.WORDS;
				mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);	
			}
        }
    }

    /**
     * Commits str through the service; setHilite plays no part, and a null str is ignored.
     */
    void insertInlineString(InputConnection inputContext, String str, boolean setHilite) throws AndroidException {
        if(null != str)
        {
            mHTCIMM.commitText(str, str.length());
        }
    }
    /**
     * Draws str as composing text, underlined in full, with a background highlight from
     * HiLiteStart to HiLiteEnd when they differ; the range must lie within str for setSpan to
     * accept it. E.g. ("AAI", 0, 1) underlines all three characters and highlights the first. Text
     * and range are saved for FN 24.
     */
    void insertInlineString(InputConnection inputContext, String str, int HiLiteStart, int HiLiteEnd) throws AndroidException {
        if(null == str) return;

        // Commit the string directly when no highlight range is given.
        if(HiLiteStart < 0 && HiLiteEnd < 0)
        {
            mHTCIMM.commitText(str, str.length());
            return;
        }

        mSpanSB.clear();
        mSpanSB.append(str);
        mSpanSB.setSpan(mHTCIMEInfo.UNDERLINE_SPAN, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(HiLiteStart != HiLiteEnd)
            mSpanSB.setSpan(mHTCIMEInfo.SELECTION_SPAN, HiLiteStart, HiLiteEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
        // Save data
        mHTCIMEInfo.mInlineString = str;
        mHTCIMEInfo.mHiliteStart = HiLiteStart;
        mHTCIMEInfo.mHiliteEnd = HiLiteEnd;
    }

    /**
     * old_str and setHilite are not used; str is committed exactly as the three-argument
     * insertInlineString commits it.
     */
    void replaceInlineString(InputConnection inputContext, String old_str, String str, boolean setHilite) throws AndroidException {
        if(null != str) mHTCIMM.commitText(str, str.length());
    }
    void dumpCandidates(){
    }
    private boolean LoadDictionary(int res_id, int db_type)
    {
        AssetFileDescriptor fd;
        // Opens the raw resource as a file region and passes descriptor, start offset and length
        // to the engine along with db_type; a result of 0 or more counts as loaded. The descriptor
        // is closed after the native call returns, and an IOException gives false.
        fd = mHTCIMM.getBaseContext().getResources().openRawResourceFd(res_id);
        if (fd == null) {
            return false;
        }
        try {
            int ret = nativeLoadDictionary(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), db_type);
            fd.close();
            return ret >= 0;
        } catch (IOException e) {
            return false;
        }
    }

	public boolean isOnlyJianPinSpelling()
	{
		// True when exactly one spelling is listed and its engine type is 3; callers then show
		// phrases instead of a spelling list.
		return (1 == mHTCIMEInfo.mSpellCount && 3 == mHTCIMEInfo.mSpellings[0].mSpellType);
	}
    
	public boolean isCompactSpellSupport()
	{
		// Compact spelling, which groups spellings that share a first segment, is on only for the
		// 12-key pinyin and 12-key BPMF keyboards.
		if(KDB_NUM_12KEY_PINYIN==mHTCIMMData.mKBDNum || KDB_NUM_12KEY_BPMF==mHTCIMMData.mKBDNum)
			return true;
		return false;
	}
	
    public boolean isPhoneticMode()
    {
        // Input types 0 and 1 count as phonetic. They get the delimiter retry for QWERTY keys, the
        // prefix-buffer switch when choosing spellings, and the FN 18 redirect to spelling
        // selection.
        return (1 == mHTCIMEInfo.mInputType  || 0 == mHTCIMEInfo.mInputType);
    }

    public static String removeChar(String s, char c)
    {
     // Builds a copy of s without any c, e.g. ("A|AI", '|') gives "AAI"; s must not be null.
     String r = "";
     for (int i = 0; i < s.length(); i ++)
     {  if (s.charAt(i) != c)
          r += s.charAt(i);
     }
     return r;
    }

	public static String replaceChar(String s, char c, char c1)
    {
     // Replaces every c with c1 in a copy, e.g. '*' by '?' turns "a*b" into "a?b".
     char []data = s.toCharArray();
	 for (int i = 0; i < data.length; i ++)
     {  if (c == data[i])
          data[i] = c1;
     }
     return String.valueOf(data);
    }

}
