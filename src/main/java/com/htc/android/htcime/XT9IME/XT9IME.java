/*
 * Drives a native predictive-text engine, loaded from libt9, for an input method. onKeyDown and
 * onKeyUp split each key code and pass it to one of several handlers: system keys, portrait or
 * landscape QWERTY taps and long presses, soft-pad keys, function commands or raw characters. Each
 * handler feeds symbols to the engine. buildWCL or buildWCL_QW then reads the candidates back,
 * shows them in the candidate list through mHTCIMM and keeps the chosen one inline as composing
 * text in mPasteCandString. The candidate indexes in mHTCIMEInfo are shared by the navigation,
 * commit and delete paths, and clearWCL resets them after each commit or abandon. The QWERTY label
 * tables stay null until function 22 (keyboard set) runs, so that command must come before QWERTY
 * typing.
 */
package com.htc.android.htcime.XT9IME;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.PDSwitch;
import com.htc.android.htcime.XT9IME.util.XT9GCHandler;
import com.htc.android.htcime.util.SIPUtils;

import java.util.Arrays;
import java.util.Comparator;
import junit.framework.Assert;

/**
 * init must run before startInput; each startInput and finishInput resets the per-field state and
 * clears the word candidate list.
 * <p>
 * Bridges the native XT9 engine to the word candidate list (WCL) shown by mHTCIMM. A non-null
 * mPasteCandString means a candidate sits inline in the editor, and the ENTER, SPACE and DEL keys
 * treat it as the pending word.
 * <p>
 * Handles hardware QWERTY keys and candidate list (WCL) navigation. It maps a key index through
 * per-layout tables to either a character or an action.
 */
public class XT9IME implements IHTCIM {

    /**
     * Capacity of mMultiTapInputSequ, the buffer of typed characters waiting for the user
     * dictionary; addWordToUDBBuffer drops any word that would not fit in it.
     */
    private static final int mMultiTapInputSequSize = 128;
    /**
     * Last keyboard ID set by function 22. Because it is static, every instance shares it;
     * isQWERTYKDB reads only its low 16 bits.
     */
    private static int sCurrKbdID = 0;

    private static final String IM_LABEL = "";

    /**
     * Identity and status block returned by getInputMethodData; the key handlers keep
     * imHasCandidate, imEditWordLen, imNonWord and passUpdateSelection on it up to date.
     */
    HTCIMData mIMData = new HTCIMData();
    /**
     * Service that owns the views and the editor; it is only set in init, so every other method
     * assumes init has already run.
     */
    HTCIMEService mHTCIMM = null;
    HTCIMMData mHTCIMMData = null;
    /**
     * Connection captured by startInput. Some paths use this field while others fetch
     * mHTCIMM.getCurrentInputConnection() afresh, so both must point at the same editor.
     */
    InputConnection mInputConnection = null;
    String mAppName = null;
    IBinder mAppToken = null;

    /**
     * Values of mMode. Function 21 treats 2 as multi-tap and other values as ambiguous input. The
     * handlers compare mMode with the literal 1 rather than these names.
     */
    protected static final int MODE_XT9 = 1;
    protected static final int MODE_ABC = 2;

    public static final int QW_WORD_PREDICT_POINT=1;
    public static final int QW_VALID_SEL_LST_RANGE=2;

    protected static final int QW_WORD_COMPLETE_POINT=2;

    /**
     * Maps a phone-pad key index to an engine key 0..8 or to an Android key code: 67 is
     * KeyEvent.KEYCODE_DEL, 62 KEYCODE_SPACE and 66 KEYCODE_ENTER. -1 marks keys with no action.
     * For example, index 6 gives engine key 3 and index 14 gives DEL.
     */
    protected static final int PHKD_KDBMAP[] = {-1, 0, 1, 2,-1,-1, 3, 4, 5,-1,-1, 6, 7, 8, 67,-1,-1,-1, 62,-1,-1, 66};
    /**
     * Compact QWERTY version of the same scheme, with engine keys 0..13. VER2 is VER1 without its
     * leading -1, so every key sits one index lower.
     */
    protected static final int CMQW_KDBMAP_VER1[] =
            {-1, 0, 1, 2, 3, 4,-1, 5, 6, 7, 8, 9,-1, 10, 11, 12, 13, 67,-1,-1,-1, 62,-1,-1, 66};
    protected static final int CMQW_KDBMAP_VER2[] =
            {0, 1, 2, 3, 4,-1, 5, 6, 7, 8, 9,-1, 10, 11, 12, 13, 67,-1,-1,-1, 62,-1,-1, 66};
    /**
     * Replaced in init by the entry of COMPACTQWERTSTYLEMAP picked by the
     * Feature_CompactQWERTYStyle resource. mapXT9KeyIndexToKeyCode reads it when sip_state is 0.
     */
    protected int[] CMQW_KDBMAP = CMQW_KDBMAP_VER1;
    /**
     * KeyType code for each key of the current QWERTY layout (100 none, 101 char, 102 symbol, 103
     * delete, 104 space, 105 newline). onKDBChange switches it between the default and the Russian
     * table.
     */
    protected int[] QW_KEYMAP = QW_KEYMAP_WWE;
    /**
     * Engine key index for letter keys, or the KeyType code for symbol, delete, space and newline
     * keys, or -1 for empty slots; read through mapQWERTYKdbIndex.
     */
    protected int[] QW_KDBMAP = QW_KDBMAP_WWE;
    /**
     * Index into COMPACTQWERTSTYLEMAP filled by loadConstant: 0 selects VER1 and 1 selects VER2.
     * Any other resource value is outside the two-entry array.
     */
    private static int   sFeature_CompactQWERTYStyle = 0;
    private final int[][] COMPACTQWERTSTYLEMAP = new int[][] { CMQW_KDBMAP_VER1, CMQW_KDBMAP_VER2 };
    /**
     * Default key types, one per key index in the same order as Xt9QWL2TextLower. Index 19 is an
     * empty slot (100), 27 is delete (103), 31 is the SPACE key (104) and 34 the newline key
     * (105).
     */
    public static final int[] QW_KEYMAP_WWE =
        {
            101,  101,  101,  101,  101,  101,  101,  101,  101,  101,
            101,  101,  101,  101,  101,  101,  101,  101,  101,  100,
            101,  101,  101,  101,  101,  101,  101,  103,  100,  100,
            102,  104,  102,  100,  105,  102,  102,  102,  102
        };

    /**
     * Russian key types for 49 keys, index-aligned with RUS_Xt9QWL2TextLower and
     * RUS_Xt9QWL2TextUpper; the extra letter keys push delete to index 37 and space to 41.
     */
    public static final int[] QW_KEYMAP_RUS =
        {
            101,  101,  101,  101,  101,  101,  101,  101,  101,  101,
            101,  101,  101,  101,  101,  101,  101,  101,  101,  101,
            101,  101,  101,  101,  101,  101,  101,  101,  101,  100,
            101,  102,  102,  102,  101,  101,  101,  103,  100,  100,
            102,  104,  102,  100,  105,  102,  102,  102,  102
        };

    /**
     * Default engine indexes. The 26 letter keys map to 0..25 in key order and skip the empty slot
     * at index 19, so key 20 (labelled z) becomes engine key 19.
     */
    public static final int[] QW_KDBMAP_WWE =
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,15,16,17,18,-1,
             19,20,21,22,23,24,25,103,-1,-1,102,104,102,-1,105,-1,-1,-1,
              -1
        };

    /**
     * Russian engine indexes 0..32 for its letter keys. Keys 31 to 33, labelled ! ? and -, map
     * straight to the symbol type 102 instead of an engine key.
     */
    public static final int[] QW_KDBMAP_RUS =
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,15,16,17,18,19,
        20,21,22,23,24,25,26,27,28,-1,29,102,102,102,30,31,32,103,-1,-1,
        102,104,102,-1,105,-1,-1,-1,-1
        };

    /**
     * Terms inserted by function 17 through handleTerm, indexed by its fn_val; for example, index
     * 1 is .com.
     */
    public static final String[] mSpecTerms = {".net", ".com", ".org", ".gov", ".edu", ".tw", ".cn", ".jp", ".fr",
            ".es", ".de", ".it", ".se", ".ru", ".pl", ".no", ".nl", ".dk", ".cz"};

    /**
     * Uptime in milliseconds of the last space key. It is static, so the double-space test spans
     * all instances. Long-press space sets it to 0, so the next space can never turn into a
     * period.
     */
    protected static long mLastSpaceTime = 0;
    private static final long DOUBLE_SPACE_INTERVAL = 2000;
    /**
     * Mirror of the auto-append option, set by functions 7 and 23 together with the engine call.
     */
    protected boolean mAutoAppend;

    private static final int INVALID_POS = -1;

    public static final int MAX_WORD_LEN = 64;

    /**
     * Touch coordinates of a tap. DummyPos (-1,-1) is passed for keys that arrive without
     * coordinates.
     */
    protected class Position
    {
        public int x;
        public int y;

        public Position(int pos_x, int pos_y)
        {
            x = pos_x;
            y = pos_y;
        }
    }
    protected static final int DEFAULT_WCL =0,FLOATING_WCL =2;
    /**
     * Number of entries the list currently shows. buildWCL, buildWCL_QW and the completion list
     * set it, and clearWCL sets it to 0. Line navigation needs more than 1, and the selection
     * function ignores indexes at or above it.
     */
    protected int candidate_count = 0;

    /**
     * Prediction mode, set by functions 10 and 21. The key dispatchers compare it with 1 to choose
     * between engine composition and direct or multi-tap input.
     */
    protected int mMode = MODE_XT9;

    protected boolean mAutoSubstitute;
    protected static final int QW_WORD_COMPLETE_LEN_LMT=0;


    protected static final int QW_SC_AUTO_SWITCH_POINT=5;


    /**
     * Part of the candidate list that has keyboard focus: the word row or one of its buttons.
     * moveWCLWord and moveLineWCLWord step it, and DPAD centre acts on it.
     */
    public enum WCLSELECTION{
    WORDS,
    DROP_DOWN_BUTTON,
    ADD_WORD_BUTTON,
    CLOSE_BUTTON, WCL_ADDWORD_BTN};
    /**
     * Option mirrors set by function commands. mWordComplete is pushed back to the engine when
     * add-word mode ends or when function 21 selects ambiguous input.
     */
    protected boolean mWordComplete;
    protected boolean mMultitapWordComplete;
    protected boolean mSpellCorrect;
    protected boolean mNextWordPredict;

    protected static final int TYPED_HILITE_COLOR = 0xe6b0b0b0;
    protected static final int CMPQW_WORD_COMPLETE_POINT = 2;
    protected static final int FG_TYPED_HILITE_COLOR = 0xff000000;
    protected static final int NONWORD_HILITE_COLOR = 0xe6f86800;
    protected static final int SELECTED_HILITE_COLOR = 0xe680d040;
    protected static final int EXACTWORD_HILITE_COLOR = 0;
    protected static final int FG_NONWORD_HILITE_COLOR = 0xFF000000;
    protected static final int FG_SELECTED_HILITE_COLOR = 0xFFFFFFFF;
    protected static final int FG_EXACTWORD_HILITE_COLOR = 0xFF000000;


    protected static final boolean INFO_LOG = false;
    protected static final boolean DEBUG_DUMP = false;
    protected static final boolean DUMP_LOG = false;

    protected static final String TAG = "Eric_J";
    protected static final String DEBUG_TAG = "OVT9LOG";
    protected static final String DBG_TAG = "OVT9LOG";

    protected boolean	bMultiCharOn = false;
    protected String mPasteCandString = null;
    static final protected String SA_TAG = "ScanArticle";
    protected String mDummyString = new String();

    protected static final int MODE_DISCRETE = 2;

   /**
    * Set by function 27 (QWERTY cancel) after it commits the exact word. While it is set, the
    * plain letter path of handleQWERTYKey_Regn commits letters directly and handleQWERTYKey_RegnPD
    * builds no list. Symbol, space, newline, startInput and finishInput clear it.
    */
   protected boolean mQW_DsblPd_Word = false;

    /**
     * mWCLDisplay says whether a list is showing. mWCLSelChange records that the user moved the
     * highlight, so the next key first locks that word in the engine.
     */
    protected boolean mWCLDisplay = false, mWCLSelChange = false;

    /**
     * When false, typed words are not collected for the user dictionary; function 23 sets it false
     * for input method type 18 and true otherwise.
     */
    private boolean enableOnFlyAddWord = true;
    /**
     * True between the start and the end of add-word mode (function 13); word completion is
     * switched off in the engine meanwhile.
     */
    protected boolean mAddWord;
    /**
     * Characters of finished words waiting for the user dictionary. init allocates it,
     * addWordToUDBBuffer fills it and updateUDB flushes it.
     */
    private char[] mMultiTapInputSequ;
    private int mMultiTapInputSequIndex = 0;

    /**
     * Shift state from function 1. The value 1 selects the lower-case key labels; other values
     * select upper case, and 2 is sent to the engine as 3.
     */
    protected int mShiftState = 1;

    protected final Position DummyPos  = new Position(-1, -1);
    protected WCLSELECTION mWCLSELECTION = WCLSELECTION.WORDS;
    static final protected String DEBUG_TAG2 = "Eric_debug";


    /**
     * Broadcast action whose "article" extra is scanned for custom words; the receiver set up in
     * init filters on this same action.
     */
    public static final String INTENT_SCAN_FOR_CUSTOM_WORD = "htc.android.intent.action.SCAN_FOR_CUSTOM_WORD";
    public static final String INTENT_SCAN_FOR_CUSTOM_WORD_CONTENT = "article";

    public static final boolean TIMER_OF_SCAN_FOR_CUSTOM_WORD = true;
    public static final boolean DEBUG_SCAN_FOR_CUSTOM_WORD = false;
    public static final boolean DUMP_SCAN_FOR_CUSTOM_WORD = true;

    /**
     * Receiver created and registered in init and unregistered in onDestroy.
     */
    BroadcastReceiver mAddWordIntentReceiver;

    /**
     * Single builder reused for every highlighted composing string; it is cleared before each use,
     * so spans never carry over between words.
     */
    protected SpannableStringBuilder mSpanSB;

    /**
     * Set by a delete, so that the next nonWordNoSuggestionVibrate call re-checks a word already
     * flagged as unknown. That call clears it again.
     */
    protected boolean mNonwordDelFlag = false;

  //constant data for keyboard
    public static CharSequence[] QWERTY_Text_Lower = null;
    /**
     * Label tables for portrait (QWERTY_*) and landscape (L_QWERTY_*) keys. They are static and
     * only onKDBChange fills them, so they are null until a keyboard-set function has run.
     */
    public static CharSequence[] QWERTY_Text_Upper = null;
    public static CharSequence[] QWERTY_LP_Text = null;

    public static CharSequence[] L_QWERTY_Text_Lower = null;
    public static CharSequence[] L_QWERTY_Text_Upper = null;
    public static CharSequence[] L_QWERTY_LP_Text = null;
  //end of constant data for keyboard

    protected static int LIMIT_SCAN_SIZE = 1024 ;

    static {
        // Loads the native engine. If loading fails, only a warning is printed, and each later
        // native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("t9");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("WARNING: Could not load libt9.so");
        }
    }

    /**
     * Long-press texts for the default QWERTY keys, indexed like the key label tables. Entry 30 is
     * the whole string .com, and entry 36 is 123.
     */
    public static final CharSequence Xt9QWL1Text[] = {
                                            "1","2","3","4","5","6","7","8","9","0",
                                            "!","@","#","$","%","^","&","*","-","/",
                                            ";",":","'",",",".","?","","","","",".com",
                                            "/",".","@",".","_","123",""};

    /**
     * German long-press texts, with the same length and indexes as Xt9QWL1Text.
     */
    public static final CharSequence GER_Xt9QWL1Text[] = {
                                            "1","2","3","4","5","6","7","8","9","0",
                                            "ä","ß","+","*","#","%","ü","‘","ö",".",
                                            "\"","!","?","/","_","-",":","","","",".com",
                                            "/",".","@",".","_","123",""};

    /**
     * Default lower-case key labels indexed by key. Indexes 19 and 27 to 29 are empty, matching
     * the none and delete entries of QW_KEYMAP_WWE, and symbol keys start at 30.
     */
    public static final CharSequence Xt9QWL2TextLower[] = {
                                            "q","w","e","r","t","y","u","i","o","p",
                                            "a","s","d","f","g","h","j","k","l","",
                                            "z","x","c","v","b","n","m","","","",
                                            ",","SPACE",".","","",".com","/","@","_"};


    public static final CharSequence Xt9QWL2TextUpper[] = {
                                            "Q","W","E","R","T","Y","U","I","O","P",
                                            "A","S","D","F","G","H","J","K","L","",
                                            "Z","X","C","V","B","N","M","","","",
                                            ",","SPACE",".","","",".com","/","@","_"};

    /**
     * Russian labels: 49 entries matching QW_KEYMAP_RUS, with the Cyrillic letters first and the
     * symbol keys after them.
     */
    public static final CharSequence RUS_Xt9QWL2TextLower[]={
        "й","ц","у","к","е","н","г","ш","щ","з",
        "ф","ы","в","а","п","р","о","л","д","ж",
        "я","ч","с","м","и","т","ь","б","ю","",
        "ё","!","?","-","э","х","ъ","", "",
        "",",","SPACE",".","","",".com","/","@","_"};

    public static final CharSequence RUS_Xt9QWL2TextUpper[]={
        "Й","Ц","У","К","Е","Н","Г","Ш","Щ","З",
        "Ф","Ы","В","А","П","Р","О","Л","Д","Ж",
        "Я","Ч","С","М","И","Т","Ь","Б","Ю","",
        "Ë","!","?","-","Э","Х","Ъ","","",
        "",",","SPACE",".","","",".com","/","@","_"};

    /**
     * French labels in AZERTY order; index-aligned with the default tables, with 39 entries.
     */
    public static final CharSequence FRA_Xt9QWL2TextLower[]={
        "a","z","e","r","t","y","u","i","o","p",
        "q","s","d","f","g","h","j","k","l","",
        "w","x","c","v","b","n","m","","",
        "",",","SPACE",".","","",".com","/","@","_"};

    public static final CharSequence FRA_Xt9QWL2TextUpper[]={
        "A","Z","E","R","T","Y","U","I","O","P",
        "Q","S","D","F","G","H","J","K","L","",
        "W","X","C","V","B","N","M","","",
        "",",","SPACE",".","","",".com","/","@","_"};

    /**
     * German labels swap y and z compared with the default, and the SPACE label slot is left
     * empty.
     */
    public static final CharSequence GER_Xt9QWL2TextLower[]=
    {"q","w","e","r","t","z","u","i","o","p",
    "a","s","d","f","g","h","j","k","l","",
    "y","x","c","v","b","n","m","","",
    "",",","",".","","",".com","/","@","_"};

    public static final CharSequence GER_Xt9QWL2TextUpper[]=
    {"Q","W","E","R","T","Z","U","I","O","P",
    "A","S","D","F","G","H","J","K","L","",
    "Y","X","C","V","B","N","M","","",
    "",",","",".","","",".com","/","@","_"};

    /**
     * Greek labels, kept in escaped form. The upper- and lower-case tables are index-aligned with
     * the default layout.
     */
    public static final CharSequence GRE_Xt9QWL2TextLower[] =
    { ";","\u03c2","\u03b5","\u03c1","\u03c4","\u03c5","\u03b8","\u03b9","\u03bf","\u03c0",
    "\u03b1","\u03c3","\u03b4","\u03c6","\u03b3","\u03b7","\u03be","\u03ba","\u03bb","",
    "\u03b6","\u03c7","\u03c8","\u03c9","\u03b2","\u03bd","\u03bc","","",
    "",",","",".","","",".com","/","@","_"};

    public static final CharSequence GRE_Xt9QWL2TextUpper[] =
    {";","\u0385","\u0395","\u03a1","\u03a4","\u03a5","\u0398","\u0399","\u039f","\u03a0",
    "\u0391","\u03a3","\u0394","\u03a6","\u0393","\u0397","\u039e","\u039a","\u039b","",
    "\u0396","\u03a7","\u03a8","\u03a9","\u0392","\u039d","\u039c","","",
    "",",","",".","","",".com","/","@","_"};



    /**
     * Builds the native and per-word helper state. imName comes from the runtime class, so a
     * subclass reports its own simple name, and init checks that name.
     */
    public XT9IME()
    {
        mNativeInfo= new NativeInfo();
        mHTCIMEInfo = new HTCIMEInfo();
        mIMData.imName = this.getClass().getSimpleName();
        mIMData.imID = 0;
    }
    @Override
    public HTCIMData getInputMethodData()
    {
        return mIMData;
    }

    @Override
    public void init(HTCIMEService htcIMM)
    {
        // The resource must be read before CMQW_KDBMAP is chosen on the next line, because
        // sFeature_CompactQWERTYStyle is the index.
        loadConstant(htcIMM.getBaseContext());
        CMQW_KDBMAP = COMPACTQWERTSTYLEMAP[sFeature_CompactQWERTYStyle];
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        AssetManager am = mHTCIMM.getBaseContext().getResources().getAssets();
        // Initializes the engine with the package's AssetManager.
        nativeInitial(am);
        boolean doNotRun = true;
        if (!doNotRun)
            dummyRunForFroyo();
        mPasteCandString = null;
        mAddWord = false;
        if (enableOnFlyAddWord)
        {
            // The buffer is allocated only if enableOnFlyAddWord is true at this point; function
            // 23 can later switch that flag on or off.
            mMultiTapInputSequ = new char[mMultiTapInputSequSize];
            mMultiTapInputSequIndex = 0;
        }
        mSpanSB = new SpannableStringBuilder();
        // Registers the custom-word broadcast receiver; onDestroy is the matching unregister.
        scanArticleForCustomWord_ReceiverReg();
        // Only these two class names get a FamousWordRule; for any other subclass name
        // famousWordRule stays null.
        if (mIMData.imName.compareTo("XT9IME") == 0 || mIMData.imName.compareTo("XT9IMETutorial") == 0 )
            mHTCIMEInfo.famousWordRule = mHTCIMEInfo.new FamousWordRule();
    }

    /**
     * Copies the compact QWERTY style index from resources into the static field that init then
     * uses.
     */
    void loadConstant(Context context)
    {
        sFeature_CompactQWERTYStyle = context.getResources().getInteger(R.integer.Feature_CompactQWERTYStyle);
    }

    public void setInputConnection(InputConnection inputContext)
    {
        mInputConnection = inputContext;
    }

    public void unsetInputConnection()
    {
        mInputConnection = null;
    }

    @Override
    public void preProcess() {};

    /**
     * Ends a field without committing anything. The engine buffer is cleared only when a candidate
     * was pending, then the list and per-word indexes are reset.
     */
    @Override
    public void finishInput() {
        if (mQW_DsblPd_Word)
        {
            mQW_DsblPd_Word = false;
        }

        if (enableOnFlyAddWord)
            mMultiTapInputSequIndex = 0;
        if (mPasteCandString !=null) {
            nativeClearAllSymb();
            mIMData.imEditWordLen = 0;
            mPasteCandString = null;
        }
        clearWCL();

    }
    @Override
    public void startInput()
    {
        // Starts a field. It resets the primary IM ID, takes the current connection and always
        // empties the engine and the autocorrection undo record. It drops any leftover composing
        // state without committing it.
        mHTCIMMData.mCurrPriIMID = 0;

        if (mQW_DsblPd_Word)
        {
            mQW_DsblPd_Word = false;
        }

        if (enableOnFlyAddWord)
            mMultiTapInputSequIndex = 0;

        setInputConnection(mHTCIMM.getCurrentInputConnection());
        nativeClearAllSymb();
        if (mHTCIMEInfo.reselectAD.isActive()) {
            mHTCIMEInfo.reselectAD.clear();
        }

        if (mPasteCandString !=null) {
            mIMData.imEditWordLen = 0;
            mPasteCandString = null;
        }
        clearWCL();
    }
    @Override
    public void onInterrupt()
    {
        // Commits whatever is composing before the interruption. On QWERTY layouts it swaps in the
        // advised word unless the user moved the highlight.
        acceptSuggestion();
    }
    /**
     * Mirror of engine settings that depend on the exact word: its list position, and the current
     * selection-list and spell-check modes.
     */
    protected NativeInfo mNativeInfo;
    /**
     * Per-word state: candidate indexes, span colours, list strings and the undo and rule helpers.
     */
    protected HTCIMEInfo mHTCIMEInfo;

    protected final String CLASS_NAME = "XT9IME";



    /**
     * Long-press characters for sip_state 1, indexed by the raw key index. Empty entries add
     * nothing to the engine, but the list is still rebuilt.
     */
    public static final CharSequence P12L1Text[] =
        {"\"", "1", "2", "3", "+", "", "4", "5", "6", "-",
            "", "7", "8", "9", "", "", "", ";", "0", ":", "", "", "", "", "", ""};

    /**
     * Long-press characters for sip_state 0, read by handleSIPKeyLongPress with the raw key index.
     */
    public static final CharSequence Xt9P20L1Text[] =
    {"\"", "!", "1", "2", "3", "+", "", "?", "4", "5", "6", "-",
                "", "@", "7", "8", "9", "", "", "", ";", "0", ":", "", "", "", "", "", ""};

    /**
     * Neighbouring keys of each letter a..z on the QWERTY layout.
     * */
    String QwCharRegInfo[] = new String[] {
        "aqsz",     // 1
        "bgnv",     // 2
        "cdvx",     // 3
        "defsc",    // 4
        "erdw",     // 5
        "frgdv",    // 6
        "gthfb",    // 7
        "hyjgn",    // 8
        "ioku",     // 9
        "jukhm",    // 10
        "kilj",     // 11
        "lok",      // 12
        "mjn",      // 13
        "nhmb",     // 14
        "opli",     // 15
        "po",       // 16
        "qwa",      // 17
        "rtfe",     // 18
        "swdax",    // 19
        "tygr",     // 20
        "uijy",     // 21
        "vfbc",     // 22
        "wesq",     // 23
        "xscz",     // 24
        "yuht",     // 25
        "zax"};     // 26

    /**
     * Vibration patterns as {delay, duration} in milliseconds. HTCIMMData.nonwordVibratePeriod
     * picks the row, so it must lie in 0..5.
     */
    private long[][] mVibratorPattern = {
            {0,50},
            {0,100},
            {0,200},
            {0,400},
            {0,800},
            {0,1000}
            };

    private Vibrator mVibrator;
    /**
     * Non-word vibrations already played for the current word. nonWordNoSuggestionVibrate caps it
     * at HTCIMMData.nonwordVibrateTimes, and clearNonWordVibrateCount resets it.
     */
    private byte mVibrateCount = 0;

    /**
     * Result of the last key-region correction. It is kept so that the long-press correction that
     * follows can return the original key.
     */
    EnlargeKeyInfo enlargeKeyCache = new EnlargeKeyInfo();
    /**
     * Recomputed by keyRegionCorrect and set true by delete keys and long presses. While true, the
     * correction returns the key unchanged without touching the engine.
     */
    boolean disableKeyEnlarge = false;

    /**
     * SIP_key_orign is the key actually hit and SIP_key_corec the key chosen after correction.
     * reset sets both to -1 and clears the cached candidate count and index.
     */
    class EnlargeKeyInfo
    {
        int SIP_key_corec, SIP_key_orign;

        EnlargeKeyCache cache = new EnlargeKeyCache();

        void reset(){ SIP_key_orign = -1; SIP_key_corec = -1; cache.cand_cnt = 0; cache.engSug_Idx = -1; }

        class EnlargeKeyCache {
            int  cand_cnt, engSug_Idx;
        }
    }
    /**
     * True when the last correction picked a different key and has already removed the tentative
     * tap from the engine.
     */
    boolean isKeyEnlarge = false;

	
	/**
	 * Only the low 16 bits of the keyboard ID count: for example, 0x00010D09 matches because its
	 * low half is 0x0D09.
	 */
	public static boolean isQWERTYKDB() {
		int KDB_ID = (sCurrKbdID & 0x0000ffff) ;
		return (KDB_ID == 0x00000D09 || KDB_ID == 0x00000C09);
	}
    ////////////////////////////
    // The high byte of the key code selects the layout, the low bytes the key.
    public boolean onKeyDown(KeyEvent event)
    {
        boolean bHandle = false;          
        
        // Runs before dispatch. A recorded autocorrection undo survives only shift or delete, and
        // a pending auto-add survives only shift or space.
        mHTCIMEInfo.reselectAD.checkPoint(event);
        	
        int keyCode = event.getKeyCode();
        // Example: 0x03000005 splits into layout 0x03000000, a portrait QWERTY tap, and key index
        // 5.
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
        
        try
        {   
        	switch (HiKeyCode)
        	{
        	case 0x00000000:

        		// System keys return false when the editor should handle the key itself.
        		bHandle = handleSystemKeyDown(mInputConnection, LoKeyCode, event);
        		break;
        		
            case 0x03000000:
            	
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, DummyPos, event, false);	// Portrait    
            	break;
            	
            case 0x06000000:
            	
            	bHandle = handleQWERTYKeyLongPress(mInputConnection, LoKeyCode, event, false);
            	break;

            case 0x08000000:
            	
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, DummyPos, event, true);	// Landscape
            	break;
            	
            case 0x09000000:
            	
            	bHandle = handleQWERTYKeyLongPress(mInputConnection, LoKeyCode, event, true);
            	break;
            	
        	// Prefixes 0x01 and 0x04 pass sip_state 1, which selects PHKD_KDBMAP. Prefixes 0x02
        	// and 0x05 pass sip_state 0, which selects CMQW_KDBMAP.
        	case 0x01000000:

        		bHandle = handleSIPKeyDown(mInputConnection, LoKeyCode, event, 1);
        		break;

    		case 0x04000000:

    			bHandle = handleSIPKeyLongPress(mInputConnection, LoKeyCode, event, 1); 
    			break;
        		
			case 0x02000000:

				bHandle = handleSIPKeyDown(mInputConnection, LoKeyCode, event, 0);
				break;

    		case 0x05000000:

    			bHandle = handleSIPKeyLongPress(mInputConnection, LoKeyCode, event, 0);
    			break;    		
        		
        	case 0x07000000:
            	
            	bHandle = handleFNKeyDown(mInputConnection, LoKeyCode, event);        		
            	break;

        	case 0x0F000000:            	
            	// The low bits are cast to char, so only the low 16 bits of the character code are
            	// used.
            	handleUnicodeChar(mInputConnection, (char)LoKeyCode, event);
            	bHandle = true;
            	break;
        	}

        } catch (android.util.AndroidException ex) {
            // An editor failure leaves bHandle false, so the event is reported as unhandled.
            ex.printStackTrace();
        }
        
        // Every exit refreshes imHasCandidate so the service can see whether a composing candidate
        // is still pending.
        mIMData.imHasCandidate = (null != mPasteCandString);

        return bHandle;        
           
    }
    
    /**
     * On release, only system keys (high byte 0) are handled; handleSystemKeyUp commits words for
     * ENTER and DPAD centre.
     */
    public boolean onKeyUp(KeyEvent event)
    {
    	boolean bHandle = false;
    	
        int keyCode = event.getKeyCode();
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
                    	    		
		if (HiKeyCode == 0x00000000)
			bHandle = handleSystemKeyUp(mInputConnection, LoKeyCode, event);        	
    	        
        mIMData.imHasCandidate = (null != mPasteCandString);
        
        return bHandle;        
    }	
    
    /**
     * Overload for touch events that carry coordinates. Here 0x04 and 0x05 go to handleCMPQWKeyPB,
     * while the overload without coordinates treats them as soft-pad long presses.
     */
    public boolean onKeyDown(KeyEvent event, int pos_x, int pos_y) 
    {    	
        boolean bHandle = false;          
        
        mHTCIMEInfo.reselectAD.checkPoint(event);
        	
        int keyCode = event.getKeyCode();
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
        
        try
        {   
        	switch (HiKeyCode)
        	{
        	// Prefixes 0x23 and 0x28 carry characters that may be auto-corrected, decoded by
        	// handleQWERTYKeyAC.
        	case 0x23000000:

        		bHandle = handleQWERTYKeyAC(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);	// Portrait
        		break;
        		
        	case 0x28000000:

        		bHandle = handleQWERTYKeyAC(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);	// Landscape
        		break;

        	case 0x03000000:
            	
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);	// Portrait    
            	break;
            	
            case 0x08000000:
            	
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);	// Landscape
            	break;

        	case 0x04000000:
        	case 0x05000000:
        		
        		bHandle = handleCMPQWKeyPB(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event);
        		break;

            case 0x13000000:    		           
            	
            	// Prefixes 0x13 and 0x18 only build the list for a letter that
            	// handleQWERTYKey_Regn has already stored with nativeProcessTapOnly.
            	bHandle = handleQWERTYKey_RegnPD(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);
            	break;

            case 0x18000000:    		           
            	
            	bHandle = handleQWERTYKey_RegnPD(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);
            	break;
        	}

        } catch (android.util.AndroidException ex) {
            ex.printStackTrace();
        }
        
        mIMData.imHasCandidate = (null != mPasteCandString);

        return bHandle;        
    }
    
    /**
     * Touch release: 0x33 and 0x38 redo the key with its release position. The method always
     * returns false.
     */
    public boolean onKeyUp(KeyEvent event, int pos_x, int pos_y) 
    {
        int keyCode = event.getKeyCode();
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
        
        try
        {
	        switch (HiKeyCode)
	        {
	        case 0x33000000:
	
	    		handleQWERTYKeyUP(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);	// Portrait
	    		break;
	    		
	    	case 0x38000000:
	
	    		handleQWERTYKeyUP(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);	// Landscape
	    		break;
	    		
	        }
        } catch (android.util.AndroidException ex) {
            ex.printStackTrace();        	
        }
        
        mIMData.imHasCandidate = (null != mPasteCandString);
        
        return false;         
    }
    
    public void onDestroy(){
    	// Removes the receiver that init registered.
    	scanArticleForCustomWord_ReceiverUnReg();
    }
    public boolean isActiveRAD(){
    	return (mHTCIMEInfo.reselectAD.isActive());
    }
    
    /**
     * Returns false exactly once after each ReselectAD.save, and true otherwise.
     */
    public boolean needReset_onUpdateSelection(){
    	return (mHTCIMEInfo.reselectAD.needReset_onUpdateSelection());
    }
    public void resetRAD(){
    	mHTCIMEInfo.reselectAD.clear();
    }
    
    /**
     * Fixed results: status 0, and likewise the next four methods return 0 or an empty string.
     */
    public int getIMEStatus() {
    	return 0;
    }
    
    public int expandFullWCL()
    {
    	return 0;
    }
    
	public int getSpellCount() {
		return 0;
	}

	public int getSpellType(int iPos) {
		return 0;
	}

	public String getSpellString(int iPos) {
		return "";
	}

	/**
	 * Returns the key index to use for a QWERTY tap or long press after region correction. Outside
	 * mode 1 it returns the plain key index; layout prefixes other than the four below give -1.
	 * Example: 0x03000004 in mode 1 while "th" is composing returns handleQWERTYKey_RegnCorec for
	 * key 4.
	 */
	public int keyRegionCorrect(int keyCode, int pos_x, int pos_y) {
		int	newcode = -1;
		int keyCodeLayoutID  = keyCode & 0xff000000;
		int keyCodeID  = keyCode & 0x00ffffff;

		if (mMode != 1) {
			return keyCodeID;
		}
		// no correction while the cursor touches a letter or digit
		try {
			// Only when nothing is composing: a letter or digit on either side of the cursor
			// returns the key unchanged, without correction.
			if ((mPasteCandString == null)) {
				CharSequence preCursorText = mHTCIMM.getTextBeforeCursor(1, 0, 100);
				if(preCursorText != null && preCursorText.length() != 0 && (Character.isLetter(preCursorText.charAt(0)) || Character.isDigit(preCursorText.charAt(0)))){
					return keyCodeID;
				}
					
				CharSequence aftCursorText = mHTCIMM.getTextAfterCursor(1, 0, 100);
				if(aftCursorText != null && aftCursorText.length() != 0 && (Character.isLetter(aftCursorText.charAt(0)) || Character.isDigit(aftCursorText.charAt(0)))){
					return keyCodeID;
				}
			}
		} catch (Exception ex) {
			Log.i("XT9IME", "[keyRegionCorrect]: IMF's mInputConnection.getTextBeforeCursor failed, ex=" + ex);
		} 

		// Key enlargement is turned off while the composing word has fewer than two characters.
		// This method sets the flag afresh on every call.
		disableKeyEnlarge = (mPasteCandString == null || mPasteCandString.length() < 2);

		switch (keyCodeLayoutID){
		
			case 0x03000000:
		    	// Taps use the correction that feeds the engine; long presses below use the
		    	// variant that relies on what this step left behind.
		    	newcode = handleQWERTYKey_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), false);
				break;
			
			case 0x08000000:			
				newcode = handleQWERTYKey_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), true);
				break;
			
			case 0x06000000:			
				newcode = handleQWERTYKeyLongPress_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), false);
				break;
			
			case 0x09000000:			
				newcode = handleQWERTYKeyLongPress_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), true);
				break;

		}
		keyCodeID = newcode;

		return keyCodeID;
	}
    
    /**
     * True when a '<' appears before a '>', the auto-completion markers that pureCandStr and
     * replaceInlineString remove.
     */
    private boolean isAutoCompleted(String word){
    	    	        		
		int autoCmp_Start = word.indexOf('<');
		int autoCmp_End = word.indexOf('>');
									
		if ( -1 != autoCmp_Start && -1 != autoCmp_End && 
	  			autoCmp_Start < autoCmp_End )
			return true;
		return false;
    }
   
    /**
     * Returns the first key whose lower-case label starts with ch, ignoring case, so 'E' finds the
     * key labelled e. Keys with empty labels are skipped, and org_key_id is the fallback.
     */
    private int findQwertySIPRegKey(char ch, int org_key_id, boolean isLandScape){
    	CharSequence[] key_text;
    	if(isLandScape)
    		key_text = L_QWERTY_Text_Lower;
    	else
    		key_text = QWERTY_Text_Lower;
    	
    	// lower case
    	char lower_ch = Character.toLowerCase(ch);
        for (int i=0; i<key_text.length; i++)
        	if(key_text[i].length() > 0 && lower_ch == key_text[i].charAt(0))
        		return i;

    	return org_key_id;
    }
	/**
	 * Feeds the tap to the engine on trial. If the engine's active word differs from the typed
	 * word only in its last letter, the key of that letter is returned instead. Example: typed
	 * "thw" with active word "the" shares the prefix "th", so the key labelled e is returned and
	 * the trial w is removed.
	 */
	public int handleQWERTYKey_RegnCorec(InputConnection ic, int orgKeyIdx, Position pos, boolean isLandScape)
	{
		int engine_suggested_idx;
		int user_word_idx = 0;
		
		// map  back former kdb keys to new format
		int cand_cnt, real_handle_key = mapQWERTYKdbIndex(orgKeyIdx, isLandScape);
		
		// Both slots start as the original key, so every path that finds nothing better returns
		// orgKeyIdx.
		enlargeKeyCache.reset();
		enlargeKeyCache.SIP_key_orign = orgKeyIdx;
		enlargeKeyCache.SIP_key_corec = orgKeyIdx;
		
		
		switch (real_handle_key)
		{
		// keys that need no candidate list
		case -1:
		case 100:
		case 102:
		case 103:
		case 104:		
		case 105:
			
			break;
			
		//---------------------------------------------- alphabet keys
		default:
			// The trial tap reaches the engine only when enlargement is allowed. It stays there
			// unless another key wins.
			if(!disableKeyEnlarge)
			{	
				nativeProcessTap(real_handle_key, pos.x, pos.y);
				cand_cnt = nativeGetCandCount();
				engine_suggested_idx = nativeGetActiveWordIndex();
				if (cand_cnt > 0)
				{
					// Candidate 0 is taken as the word typed so far; the engine's active candidate
					// is compared with it.
					String exacted_word = nativeGetCandString(user_word_idx).toLowerCase();					
					String engine_suggested_word = (engine_suggested_idx == user_word_idx)? 
								exacted_word : nativeGetCandString(engine_suggested_idx).toLowerCase();
													
					if(engine_suggested_idx == user_word_idx){						
						enlargeKeyCache.SIP_key_corec = orgKeyIdx;
						isKeyEnlarge = false;
					}
					else if(engine_suggested_word.startsWith(exacted_word.substring(0, exacted_word.length()-1))){
						enlargeKeyCache.SIP_key_corec = findQwertySIPRegKey(engine_suggested_word.charAt(exacted_word.length()-1), orgKeyIdx, isLandScape);
						isKeyEnlarge = (enlargeKeyCache.SIP_key_corec != orgKeyIdx);
					}
					else{
						enlargeKeyCache.SIP_key_corec = orgKeyIdx;
						isKeyEnlarge = false;
					}
					
					// When another key wins, the trial tap from the original key is removed from
					// the engine. Otherwise the candidate count and the active index are cached.
					if(isKeyEnlarge){
						nativeClearOneSymb();
					}
					else
					{
						// cache the candidate state
						enlargeKeyCache.cache.cand_cnt = cand_cnt;
						enlargeKeyCache.cache.engSug_Idx = engine_suggested_idx;
					}
					
				}
				else{					
					enlargeKeyCache.SIP_key_corec = orgKeyIdx;
				}			
			}
			else				
				enlargeKeyCache.SIP_key_corec = orgKeyIdx;
			break;		
		}
		
		return enlargeKeyCache.SIP_key_corec;		
	}
	 
	/**
	 * Relies on state left by handleQWERTYKey_RegnCorec for the same key. A corrected tap gets the
	 * original key back; otherwise one engine symbol is cleared and the cache reset. Either way,
	 * enlargement stays off until the next keyRegionCorrect.
	 */
	public int handleQWERTYKeyLongPress_RegnCorec(InputConnection ic, int orgKeyIdx, Position pos, boolean isLandScape)
	{
		// map  back former kdb keys to new format
		int real_handle_key = mapQWERTYKdbIndex(orgKeyIdx, isLandScape);
		int ret_val;
				
		switch (real_handle_key)
		{
		// keys that need no candidate list
		case -1:
		case 100:
		case 102:
		case 103:
		case 104:
		case 105:		
			ret_val = orgKeyIdx;
			break;
			
		default:
			if(disableKeyEnlarge){
				ret_val = orgKeyIdx;
				break;
			}
			
			// After a corrected tap the trial symbol is already gone, so only the original key is
			// returned. Otherwise the symbol is removed here.
			if(isKeyEnlarge){
				ret_val = enlargeKeyCache.SIP_key_orign;			
			}
			else{
				ret_val = orgKeyIdx;
				nativeClearOneSymb();
				enlargeKeyCache.reset();				
			}
			//restore cache data
			disableKeyEnlarge = true;
			isKeyEnlarge = false;
			break;
		}
		return ret_val;
	}
	
	/**
	 * Characters that may be auto-corrected are inserted directly when nothing is composing and
	 * mPDSwitch.diagnose returns false, or outside mode 1. Otherwise they join the composing word.
	 */
	public boolean handleQWERTYKeyAC(InputConnection ic, int ucode, Position pos, KeyEvent event, boolean isLandScape)
    throws AndroidException
    {
        boolean bHandle;
        
        if (1 == mMode)
        {
        	if((mPasteCandString == null)
        	&& !mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
        		bHandle = handleQWERTYKeyAC_Dscr(ic, ucode, pos, event, isLandScape);
        	else        		
        		bHandle = handleQWERTYKeyAC_Regn(ic, ucode, pos, event, isLandScape);        		
        }
        else
        	bHandle = handleQWERTYKeyAC_Dscr(ic, ucode, pos, event, isLandScape);
            
        return bHandle;
    }
    ///////////////////////////////////////////////////////////
	// Qwerty
	public boolean handleQWERTYKeyAC_Regn(
		InputConnection ic, 
		int ucode, 
		Position pos, 
		KeyEvent event, 
		boolean isLandScape
		) throws AndroidException
	{
		// Bit 23 flags an auto-correction and the low 23 bits hold the character. For example,
		// 0x00800061 is a corrected 'a' that first removes the previous letter.
		int autoCorec = ucode >> 23;
		int key = ucode & 0x007fffff;
		
		// remove one char if auto-corrected
		if((autoCorec == 1) && (mPasteCandString != null) 
				&& (mPasteCandString.length() > 0))
		{
			// The previous letter is dropped from the inline word and, through nativeClearOneSymb,
			// from the engine. The list and spell modes are updated for the shorter word first.
			mPasteCandString = mPasteCandString.substring(0, mPasteCandString.length()-1);
			mNativeInfo.selLstModeByEWLen(true);
			mNativeInfo.spellCheckModeByEWLen(true);
		
			nativeClearOneSymb();
		}
		
        if(mPasteCandString != null)
        	mPasteCandString = mPasteCandString.concat(String.valueOf((char)key));
        else
        	mPasteCandString = String.valueOf((char)key);
        // The inline text is drawn before the engine gets the symbol; then buildWCL_QW reads the
        // new candidates.
        replaceInlineString(mInputConnection, mDummyString, mPasteCandString, true);
        nativeAddSymbol(key);
        candidate_count = buildWCL_QW(ic);
        
		return true;
	}
    
	// Distraction-Free-Handler
	public boolean handleQWERTYKeyAC_Dscr(
		InputConnection ic, 
		int ucode, 
		Position pos, 
		KeyEvent event, 
		boolean  isLandScape
    	) throws AndroidException
    {
		int autoCorec = ucode >> 23;
		int key = ucode & 0x007fffff;

		// The batch edit groups the delete and the insert into one editor change.
		mInputConnection.beginBatchEdit();
		
		// remove one char if auto-corrected
		if(autoCorec == 1){
			// For input method type 19, the delete is a simulated DEL key (code 67) instead of
			// deleteSurroundingText.
			if(19 == mHTCIMMData.mInputMethodType)
			{
				int keyCode = 67;
	            doNormalKey(keyCode);
			}
			else
				mInputConnection.deleteSurroundingText(1, 0);
		}
		
		// The case follows mShiftState, not the case of the incoming character: 1 gives lower
		// case, anything else upper case.
		replaceInlineString(ic, "", String.valueOf((char)(mShiftState == 1? Character.toLowerCase(key) : Character.toUpperCase(key))), false);
		
		mInputConnection.endBatchEdit();
		
		return true;
	}
    
	/**
	 * Redoes a key at release. The character committed or composed at key-down is removed first,
	 * then the key is handled again with the release position.
	 */
	public boolean handleQWERTYKeyUP(
		InputConnection ic, 
		int keyIndex, 
		Position  pos,
		KeyEvent event,
		boolean isLandScape)	
		throws AndroidException
	{
		boolean bHandle = false;
		
		if (1 == mMode)
        {
			if((mPasteCandString == null) 
			&& !mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100)){
				mInputConnection.deleteSurroundingText(1, 0);					
				bHandle = handleQWERTYKey_Dscr(ic, keyIndex, event, isLandScape);
			}
			else{						
				// Any auto substitution is undone before the last letter is trimmed, so the trim
				// acts on the typed word. The engine loses one symbol to match.
				mPasteCandString = mHTCIMEInfo.autoSubstitute.rollBack(mPasteCandString);				
				if (mPasteCandString !=  null)
					mPasteCandString = mPasteCandString.substring(0, mPasteCandString.length() - 1);
				
				nativeClearOneSymb();				
        		bHandle = handleQWERTYKey_Regn(ic, keyIndex, pos, event, isLandScape);
			}
        }
        else {
        	mInputConnection.deleteSurroundingText(1, 0);
        	bHandle = handleQWERTYKey_Dscr(ic, keyIndex, event, isLandScape);
        }
        
        return bHandle; 		
	}    
    
//  ---------------------------------------------------------------------------
    int buildWCL(InputConnection ic)
    throws AndroidException
    {
    	// Reads the engine's candidates after a key, shows them and puts the active one inline,
    	// then returns the count. For input type 19 the count is forced to 1 and only candidate 0
    	// is shown. With no candidates, the inline word is erased and the list cleared.
    	int ret = nativeGetCandCount();;
    	try{
	    	if(ret > 0){	    			    		
	    		    		    		    		
	    		// Type 19 always advises index 0; otherwise the engine's active word is advised,
	    		// and all four indexes start out equal.
	    		if(19 == mHTCIMMData.mInputMethodType)
		 			mHTCIMEInfo.idxEngAdvised = 0;
	    		else
	    			mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
	    		
				mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.idxEngAdvised;
				mHTCIMEInfo.idxWCLActived = mHTCIMEInfo.idxEngAdvised;
				mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxEngAdvised;
										    		
	    		if(19 == mHTCIMMData.mInputMethodType)
	    		{
	    			ret = 1;
					mHTCIMEInfo.selectionList = nativeGetCandString(0);	    			
	    		}
	    		else
	    			mHTCIMEInfo.selectionList = nativeGetWCLString();	
	    				    		
				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived, 0);

				mWCLDisplay = true;
										
	    		// A substitute string wins over the plain candidate text, both on the first insert
	    		// and on later replacements.
	    		if(null == mPasteCandString)
	    		{
	    			mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);	    			
	    			if(mPasteCandString == null)
	    				mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
	    			insertInlineString(ic, mPasteCandString, true);
	    		}
	    		else
	    		{		    			    			
	    			String newStr = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);		    			
	    			if(newStr == null)
	    				newStr = nativeGetCandString(mHTCIMEInfo.idxPastedCand);	    			
	    			replaceInlineString(ic, mPasteCandString, newStr, true);	
	    			mPasteCandString = newStr;
	    		}
	    	}
	    	else
	    	{    	    		
	    		if(mPasteCandString != null)
	    		{	    			
	    			replaceInlineString(ic, mPasteCandString, "", true);
	    			mPasteCandString = null;
	    		}        			
	    		
	    		mPasteCandString = null;
	    		clearWCL();
	    	}			
			
			// Focus returns to the word row whenever the list is rebuilt or cleared.
			mWCLSELECTION = WCLSELECTION.WORDS;
		}catch (DeadObjectException e){}
				
		return ret;
    }


	/**
	 * QWERTY version of buildWCL. On the first letter it only puts the exact word inline, without
	 * showing a list. Later letters record any substitution, refresh the list and let
	 * FamousWordRule choose the advised entry, which is then highlighted.
	 */
	int buildWCL_QW(InputConnection inputConnection) throws AndroidException
	{
		int ret =  nativeGetCandCount();

		if (ret > 0)
		{
			if (mPasteCandString == null)
			{
				// exactWordPos is 0 or -1, as set by function 23; the first letter pastes that
				// entry.
				mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
				mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;

				mHTCIMEInfo.idxWCLActived = mNativeInfo.exactWordPos;
				mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
				mPasteCandString = nativeGetSubstituteString(mNativeInfo.exactWordPos);
				if (this.mPasteCandString == null)
				{
					this.mPasteCandString = nativeGetCandString(mNativeInfo.exactWordPos);
				}
				insertInlineString(inputConnection,this.mPasteCandString, true);
			} else
			{
				if (mHTCIMEInfo.selectionList != null)
				{
					// The current list is kept in prev_selectionList only when it has more than
					// one entry; isKnowWord searches it later.
					if (mHTCIMEInfo.selectionList.indexOf('|') != -1)
					{
						mHTCIMEInfo.prev_selectionList= mHTCIMEInfo.selectionList;
					}
				}

				String orgPasteCandString = mPasteCandString;
				mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
				mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);

				if (mPasteCandString == null)
				{
					mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
				}
				else
				{
					// When the engine offers a substitute, the word shown before is saved so the
					// next letter or delete can roll it back.
					mHTCIMEInfo.autoSubstitute.save(orgPasteCandString);
				}
				//Show "VIBRATE" when non-word and no suggestion
				nonWordNoSuggestionVibrate(ret, mPasteCandString);

				// The inline text is redrawn only while a substitution is recorded; otherwise the
				// callers have already drawn the typed letter.
				if (mHTCIMEInfo.autoSubstitute.isActive())
				{
					replaceInlineString(inputConnection,mDummyString,mPasteCandString,true);
				}
				mHTCIMEInfo.selectionList = nativeGetWCLString();
				mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();


				// -1 shows the list with nothing selected; the selection is set below once
				// getQWSuggestion has chosen.
				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, -1, 0);
				mWCLDisplay = true;

				// The advised index may differ from the engine's active index here, and the list
				// highlight follows the advised one.
				mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.famousWordRule.getQWSuggestion(mNativeInfo);
				mHTCIMEInfo.idxWCLActived = mHTCIMEInfo.idxIMEAdvised;


				mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
			}
		} else
		{
			if (mPasteCandString != null)
			{
				replaceInlineString(inputConnection,mDummyString,"", true);
				mPasteCandString = null;
			}
			mPasteCandString = null;
			clearWCL();
		}
		mWCLSELECTION = WCLSELECTION.WORDS;
		return ret;
	}

	/*
	 *	Build WCL for IMF Auto Completion
	*/
	@Override
	public void buildWCL_AutoCompleteText(CompletionInfo[] completions)
	{
		// Shows editor-supplied completions in the list. Example: texts a, null, b give "a|b",
		// candidate_count 2 and IMFcompletions holding the original entries 0 and 2.
		int valid_completions_count = 0;

		// Ignored unless the service data allows editor completions in the current field.
		if (!mHTCIMMData.mIsIMFAutoCompletion)
		{
			Log.e("Dev_K","[buildWCL_AutoCompleteText] Received IMF AutoCompletion message, but not allowed in current scenario!");
			return;
		}

		// A null array only clears the list.
		if (completions == null)
		{
			clearWCL();
			return;
		}

		int i,j;
		String stringWCL = new String();

		for ( i=0; i<completions.length; i++)
		{
			CompletionInfo ci = completions[i];
			// Null texts are skipped here and in the copy loop below, keeping list positions and
			// the array aligned.
			if (ci.getText() == null)
			{
				continue;
			}
			if (valid_completions_count != 0)
				stringWCL = stringWCL.concat("|");

			stringWCL = stringWCL.concat(ci.getText().toString());
			valid_completions_count++;
		}
		
		mHTCIMEInfo.selectionList = stringWCL;
		
		if (valid_completions_count ==  0)
		{
			clearWCL();
		} else {
			
			this.candidate_count = valid_completions_count;
			mHTCIMEInfo.IMFcompletions = new CompletionInfo[this.candidate_count];
			// The second pass keeps the same order, so list position j maps to IMFcompletions[j]
			// when commitCompletion is called.
			for ( i=0, j=0; i<completions.length; i++)
			{
				if (completions[i].getText() != null)
				{
					mHTCIMEInfo.IMFcompletions[j] = completions[i];
					j++;
				}
				
			}
			mHTCIMEInfo.isIMFAutoCompletion = true;
			mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, 0, 0);
			mHTCIMEInfo.idxWCLActived = 0;
			mWCLDisplay = true;
			//Init Wcl selection is moving on word list
			mWCLSELECTION = WCLSELECTION.WORDS;
		}
	}

	/**
	 * Empties the list and resets every candidate index, the span colours, any substitution and
	 * the completion list. It does not touch the engine buffer or mPasteCandString, so callers
	 * clear those themselves.
	 */
	void clearWCL()
	{
		mHTCIMM.setWCLText("", 0);
		mHTCIMEInfo.reset();
		this.candidate_count = 0;


		mWCLDisplay = false;
		mWCLSelChange = false;
		//Reset "VIBRATE" count
		this.clearNonWordVibrateCount();
	}

	/**
	 * Same as clearWCL, followed by a System.gc() request; used after a completion or newline ends
	 * editor auto-completion.
	 */
	void clearWCL_GC()//clear WCl by System.gc()
	{
		mHTCIMM.setWCLText("", 0);
		mHTCIMEInfo.reset();
		this.candidate_count = 0;
		mWCLDisplay = false;
		mWCLSelChange = false;
		//Reset "VIBRATE" count
		this.clearNonWordVibrateCount();
		System.gc();
	}

	/**
	 * Moves the highlight one word left or right. Moving past imSelectIdxLimit keeps the index and
	 * gives focus to a button: in list mode 1, the add-word button for an unknown word or else the
	 * drop-down; in mode 3, the add-word button. Example: index 3 with limit 4 moving right stays
	 * at 3.
	 */
	void moveWCLWord(InputConnection inputConnection, boolean bMovePrevWord)
	{
		if (mWCLDisplay == false) return;
		try {
			int index = mHTCIMEInfo.idxWCLActived;
			mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 2);

	 		// The view's list mode decides which buttons exist, and any focus the mode cannot show
	 		// falls back to the word row; mode 4 returns at once.
	 		int mWCLMode = mHTCIMM.mHTCIMMView.getWCLMode();
	 		switch (mWCLMode)
		 	{
	 		case 1:
	 			if (mWCLSELECTION == WCLSELECTION.CLOSE_BUTTON || mWCLSELECTION == WCLSELECTION.ADD_WORD_BUTTON)
	 			{
	 				mWCLSELECTION = WCLSELECTION.WORDS;
	 			}
	 			break;

	 		case 4:
	 			mWCLSELECTION = WCLSELECTION.WORDS;
	 			return;

	 		case 3:
	 			if (mWCLSELECTION == WCLSELECTION.DROP_DOWN_BUTTON)
	 			{
	 				mWCLSELECTION = WCLSELECTION.WORDS;
	 			}

	 			break;


	 		case 5:
	 			mWCLSELECTION = WCLSELECTION.WORDS;
	 		}

			switch (mWCLSELECTION)
			{
				case WORDS:
					if (bMovePrevWord)
					{
						if ( index > 0) index --;
					}
					else
					{
						index ++;
						if (index >= mIMData.imSelectIdxLimit)
						{
							index --;
			 				if (mHTCIMM.mHTCIMMView.getWCLMode() == 1)
							{
								//Check whether "VIBRATE" is shown
								if (isNonWordNoSuggestion())
								{
									mWCLSELECTION = WCLSELECTION.WCL_ADDWORD_BTN;
									mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,true);
								}
								else
								{
									mWCLSELECTION = WCLSELECTION.DROP_DOWN_BUTTON;
									mHTCIMM.mHTCIMMView.setWCLButtonFocus(true,false,false,false);
								}
							}
			 				else if (mHTCIMM.mHTCIMMView.getWCLMode() == 3)
							{
								mWCLSELECTION = WCLSELECTION.ADD_WORD_BUTTON;
				 				mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);
							}

						}
					}
					break;
				case DROP_DOWN_BUTTON:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					}
					break;
				case ADD_WORD_BUTTON:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					}
					else
					{
						mWCLSELECTION = WCLSELECTION.CLOSE_BUTTON;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,true,false);
					}
					break;
				case CLOSE_BUTTON:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.ADD_WORD_BUTTON;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);
					}

					break;
				case WCL_ADDWORD_BTN:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					}
				default:
					break;

			}

			// These lines run for every branch, so a button move re-pastes the unchanged word and
			// still sets mWCLSelChange.
			mHTCIMEInfo.idxWCLActived = index;
			mHTCIMEInfo.idxPastedCand = index;
			mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
			mPasteCandString = getCandString(mHTCIMEInfo.idxPastedCand);
			mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.SELECTION_SPAN);
			mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_SELECTION_SPAN);
			replaceInlineString(inputConnection,mPasteCandString, mPasteCandString, true);
			mWCLSelChange = true;
		} catch (AndroidException e) {
			e.printStackTrace();
		}
	}

	/* Move Wcl focus to the word at the given index
	 */
	void moveWCLWord(InputConnection inputConnection, int idx)
	{
		// Needs more than one candidate. An idx outside 0..candidate_count-1 is ignored.
		if (mWCLDisplay == true && candidate_count> 1) {
			if (idx >= 0 && idx < candidate_count)
			{
				mHTCIMEInfo.idxWCLActived = idx;
				mHTCIMEInfo.idxPastedCand = idx;
				mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
				//Init Wcl selection is moving on word list
				mWCLSELECTION = WCLSELECTION.WORDS;
				mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
				mPasteCandString = getCandString(mHTCIMEInfo.idxPastedCand);
				mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.SELECTION_SPAN);
				mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_SELECTION_SPAN);
				try {
					replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, true);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
				mWCLSelChange = true;
			}
		}
	}

	/**
	 * Moves the highlight to the word above or below, only in list mode 3 or with a hardware
	 * keyboard. The line index is -1 on error, and -2 when the move leaves the words for the
	 * add-word button.
	 */
	void moveLineWCLWord(InputConnection inputConnection, boolean bMoveUp)
	{
		if (mWCLDisplay == false || candidate_count <= 1) return;

		if ((mHTCIMM.mHTCIMMView.getWCLMode() == 3) || mHTCIMMData.mbUseHWkeyboard)
		{
			mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 2);
		 	if (mWCLSELECTION == WCLSELECTION.DROP_DOWN_BUTTON) mWCLSELECTION = WCLSELECTION.WORDS;

			try {
				int tmp;
				if (mWCLSELECTION == WCLSELECTION.WORDS)
				{
					if (bMoveUp)
					{
						tmp = mHTCIMM.getUpperLineIndex();
					} else
					{
						tmp = mHTCIMM.getLowerLineIndex();
					}
					if (tmp == -1)
					{
						Log.e("XT9IME", "line index error!");
						return;
					}
					else if (tmp == -2)
					{
						mWCLSELECTION = WCLSELECTION.ADD_WORD_BUTTON;
		 				mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);

					} else
					{
						mHTCIMEInfo.idxWCLActived = tmp;
						mHTCIMEInfo.idxPastedCand = tmp;
						mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
						mPasteCandString = getCandString(mHTCIMEInfo.idxPastedCand);
						mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.SELECTION_SPAN);
						mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_SELECTION_SPAN);
						replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, true);
						mWCLSelChange = true;
					}

				} else if (mWCLSELECTION == WCLSELECTION.ADD_WORD_BUTTON)
				{
					if (bMoveUp)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					} else
					{
						mWCLSELECTION = WCLSELECTION.CLOSE_BUTTON;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,true,false);
					}
				} else if (mWCLSELECTION == WCLSELECTION.CLOSE_BUTTON && bMoveUp)
				{

					mWCLSELECTION = WCLSELECTION.WORDS;
					mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
				}
			} catch (AndroidException e) {
				e.printStackTrace();
			}
		}
	}

	// Removes the '<' and '>' auto-completion markers and the text after '>'
	public static String pureCandStr(String candString)
	{

	    // Example: "ab<cd>ef" gives "abcd". A string that lacks either marker is returned as is.
	    int iWordCompStart = candString.indexOf('<');
	    int iWordCompEnd = candString.indexOf('>');
	    String retStr;
	    String bufferStr;

	    if((-1 != iWordCompStart) && (-1 != iWordCompEnd))
	    {
            bufferStr = candString.substring(0, iWordCompStart).toString();
            bufferStr = bufferStr + candString.substring(iWordCompStart+1,iWordCompEnd).toString();
            retStr = bufferStr;
	    } else
	    {
	        retStr = candString;
	    }
	    return retStr;
	}
	
	/**
	 * Appends at mMultiTapInputSequIndex. Nothing happens while enableOnFlyAddWord is false or
	 * when the word does not fit in the buffer.
	 */
	public void addWordToUDBBuffer(String word){
		// Example: index 120 and a word of 9 chars need 129 slots, which exceeds 128, so the word
		// is dropped.
		if (enableOnFlyAddWord && mMultiTapInputSequIndex + word.length() <= mMultiTapInputSequ.length){
			word.getChars(0, word.length(), mMultiTapInputSequ, mMultiTapInputSequIndex);
			mMultiTapInputSequIndex += word.length();
		}
	}
	
	/**
	 * Sends all buffered characters to the user dictionary in one call, empties the buffer and
	 * requests a backup. It does nothing when the buffer is empty.
	 */
	public void updateUDB(){
		if (enableOnFlyAddWord && mMultiTapInputSequIndex != 0){
			nativeUDBAddWord(mMultiTapInputSequ, mMultiTapInputSequIndex);
			mMultiTapInputSequIndex = 0;
			HTCIMMData.sBackupManager.dataChanged();//back up UDB
		}
	}
	
	/**
	 * True for words of two or more chars whose '>' is at most one place after '<'. Without
	 * markers the difference is 0, so a plain word counts; "ab<c>" gives 4-2=2 and is rejected.
	 */
	boolean isWantedWord(String word)
	{
		 if (word == null) return false;
		 if (word.length() < 2) return false;

		 int autoCmp_Start = word.indexOf('<');
		 int autoCmp_End = word.indexOf('>');
		 if (autoCmp_End - autoCmp_Start <= 1)
		 {
			 return true;
		 }
		 return false;
	}

	/**
	 * The suggestion counts as rejected once the highlighted entry differs from the advised one.
	 * Commit paths then keep the pasted word instead of switching to the advice.
	 */
	boolean isSuggestionRejected()
	{
		 if (this.mHTCIMEInfo.idxIMEAdvised != this.mHTCIMEInfo.idxWCLActived)
		 {
			return true;
		 }
		 return false;
	}

	/**
	 * Returns the first index in [start, end) whose length, minus 2 when it has both markers, is
	 * at least the exact word's length. It returns start when none qualifies, and def_value for a
	 * null list, end 0 or too few words. Example: "to|t<o>day|top", start 1, end 3, exact at 0
	 * gives 1.
	 */
	int firstWantedWord(String word_lst, int start, int end, int def_value)
	{
		int autoCmp_Start;
		int autoCmp_End;

	 	if (word_lst == null) return def_value;
	 	if (end == 0) return def_value;
	 	// The limit end+1 keeps anything after the end-th separator in one trailing element.
	 	String words[] = word_lst.split("\\|", end+1);
		if (words.length <= start)
		{
			return def_value;
		}

		for (int i=start;  i < end; i++)
		{
			autoCmp_Start = words[i].indexOf('<');
			autoCmp_End = words[i].indexOf('>');
			int word_len;
			if (autoCmp_Start != -1 && autoCmp_End != -1)
				word_len = words[i].length()-2;
			else
				word_len = words[i].length();

			if (word_len >= words[mNativeInfo.exactWordPos].length())
			{
				return i;
			}
		}
		return start;
	}

	void doNormalKey(int keyCode)
	{
		// Sends the key code to the editor as a simulated key event through the service.
		this.mHTCIMM.sendSimKeyEvent(keyCode);
	}


	void doNormalKeyCap(View view, Editable content, int keyCode, KeyEvent event)
	{
	     // Applies a QWERTY key listener that capitalizes characters directly to the given
	     // content.
	     KeyListener im = QwertyKeyListener.getInstance(false, TextKeyListener.Capitalize.CHARACTERS);
	     im.onKeyDown(view, content, keyCode, event);
	}



	/**
	 * Picks the table by pad type: 0 uses CMQW_KDBMAP and any other value PHKD_KDBMAP. key_index
	 * must lie inside the chosen table.
	 */
	int mapXT9KeyIndexToKeyCode(int sip_state, int key_index)
	{

		int ret;

	    if (sip_state == 0)
	    {
			ret = CMQW_KDBMAP[key_index];
		} else
		{
			ret =  PHKD_KDBMAP[key_index];
		}
		return ret;
	}

	/**
	 * Soft-pad key in predictive mode. ENTER and SPACE commit the pending word, with SPACE adding
	 * a space. DEL undoes a substitution or removes one symbol. Any other key goes to the engine
	 * and the list is rebuilt. Unmapped keys still return true.
	 */
	public boolean HandleXT9Key(InputConnection inputConnection, int keyIndex, KeyEvent event, int sip_state) throws AndroidException
	{

		boolean bRet = true;

	    int real_handle_key = mapXT9KeyIndexToKeyCode(sip_state, keyIndex);
		if (-1 == real_handle_key)
		{
			bRet = true;
		}
		else
		{
			switch (real_handle_key)
			{
					case KeyEvent.KEYCODE_ENTER:
						// With a pending word, ENTER only commits it; no newline is sent.
						if (this.mPasteCandString != null)
						{
							replaceInlineString(inputConnection,mPasteCandString, this.mPasteCandString, false);
							mIMData.passUpdateSelection = true;
							mPasteCandString = null;
							// The pasted index is confirmed to the engine before clearWCL resets
							// it to -1.
							nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
							clearWCL();

						}
						else
						{
							doNormalKey(KeyEvent.KEYCODE_ENTER);
						}
						break;
					case KeyEvent.KEYCODE_SPACE:
						if (this.mPasteCandString != null)
						{
							replaceInlineString(inputConnection,mPasteCandString, mPasteCandString+ " ", false);
							mIMData.passUpdateSelection = true;
							mPasteCandString = null;

							nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
							clearWCL();
						}
						else if (mInputConnection != null)
						{
							mInputConnection.beginBatchEdit();
							// A space within two seconds of a space after a letter turns "hi "
							// into "hi. ".
							if (doubleSpaceForPreiod(mInputConnection))
							{
								mInputConnection.deleteSurroundingText(1, 0);
								showInlineContent(mInputConnection, ". ", true);

							}
							else
							{
								showInlineContent(mInputConnection, " ", true);
							}
							mInputConnection.endBatchEdit();
						}
						// Recorded on both paths, so a space that committed a word also arms the
						// double-space period.
						mLastSpaceTime = SystemClock.uptimeMillis();
						break;

					case KeyEvent.KEYCODE_DEL:
						if (this.mPasteCandString != null)
						{
							// Backspace on a substituted word restores the original candidate
							String sTemp = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							if(sTemp != null)
							{
								// The substitution is disabled and the engine's own candidate at
								// the same index is shown, still composing. A further DEL then
								// removes a symbol.
								nativeDisableSubstituteString(mHTCIMEInfo.idxPastedCand);
								this.mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
								replaceInlineString(inputConnection,mPasteCandString, this.mPasteCandString, true);
							}
							else
							{
								mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
								mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);
								nativeClearOneSymb();
								this.candidate_count = buildWCL(inputConnection);
							}
						}
						else
						{
							doNormalKey(KeyEvent.KEYCODE_DEL);
						}
						break;

					default:
						if (this.mWCLSelChange && this.mWCLDisplay)
						{

						     // If the user moved the highlight, that word is locked in the engine
						     // before the new key extends it.
						     nativeLockWord(this.mHTCIMEInfo.idxWCLActived);
						     mWCLSelChange = false;

						}
						nativeProcessKey(real_handle_key);
						this.candidate_count = buildWCL(inputConnection);
						break;
			}
		}
		return bRet;
	}

	public boolean handleSendKeyMsgKeyDown(InputConnection inputContext, int keyIndex, KeyEvent event, int sip_stet) throws  AndroidException
    {
    	// Number pads handled outside the engine. sip 1 commits digits 1 to 9 for engine keys 0 to
    	// 8, and sip 0 commits the characters listed below. ENTER and DEL become simulated keys;
    	// other keys are ignored.
    	int RealKey = this.mapXT9KeyIndexToKeyCode(sip_stet, keyIndex);
    	if (sip_stet == 1)
	    {
    		switch(RealKey)
	    	{
	    		case 0:
	    			this.mHTCIMM.commitText("1", 1);
	    			break;
	    		case 1:
	    			this.mHTCIMM.commitText("2", 1);
	    			break;
	    		case 2:
	    			this.mHTCIMM.commitText("3", 1);
	    			break;
	    		case 3:
	    			this.mHTCIMM.commitText("4", 1);
	    			break;
	    		case 4:
	    			this.mHTCIMM.commitText("5", 1);
	    			break;
	    		case 5:
	    			this.mHTCIMM.commitText("6", 1);
	    			break;
	    		case 6:
	    			this.mHTCIMM.commitText("7", 1);
	    			break;
	    		case 7:
	    			this.mHTCIMM.commitText("8", 1);
	    			break;
	    		case 8:
	    			this.mHTCIMM.commitText("9", 1);
	    			break;
	    		case KeyEvent.KEYCODE_ENTER:
	    			this.doNormalKey(KeyEvent.KEYCODE_ENTER);
	    			break;
	    		case KeyEvent.KEYCODE_DEL:
	    			this.doNormalKey(KeyEvent.KEYCODE_DEL);
	    			break;
	    		default:
	    			break;
	    	}
	    }
	    else if (sip_stet == 0)
	    {
	    	switch (RealKey)
	    	{

		    		case 0:
		    			this.mHTCIMM.commitText("!", 1);
		    			break;
		    		case 1:
		    			this.mHTCIMM.commitText("1", 1);
		    			break;
		    		case 2:
		    			this.mHTCIMM.commitText("2", 1);
		    			break;
		    		case 3:
		    			this.mHTCIMM.commitText("3", 1);
		    			break;
		    		case 4:
		    			this.mHTCIMM.commitText("+", 1);
		    			break;
		    		case 5:
		    			this.mHTCIMM.commitText("?", 1);
		    			break;
		    		case 6:
		    			this.mHTCIMM.commitText("4", 1);
		    			break;
		    		case 7:
		    			this.mHTCIMM.commitText("5", 1);
		    			break;
		    		case 8:
		    			this.mHTCIMM.commitText("6", 1);
		    			break;
		    		case 9:
		    			this.mHTCIMM.commitText("-", 1);
		    			break;
		    		case 10:
		    			this.mHTCIMM.commitText("@", 1);
		    			break;
		    		case 11:
		    			this.mHTCIMM.commitText("7", 1);
		    			break;
		    		case 12:
		    			this.mHTCIMM.commitText("8", 1);
		    			break;
		    		case 13:
		    			this.mHTCIMM.commitText("9", 1);
		    			break;
		    		case KeyEvent.KEYCODE_ENTER:
		    			this.doNormalKey(KeyEvent.KEYCODE_ENTER);
		    			break;
		    		case KeyEvent.KEYCODE_DEL:
		    			this.doNormalKey(KeyEvent.KEYCODE_DEL);
		    			break;
	    			default:
		    			break;

	    	}
	    }
    	return true;
    }

	/**
	 * Multi-tap key. Without word completion, add-word mode or a list, the active letter word is
	 * shown inline; otherwise candidates come from buildWCL. Typed words are collected and written
	 * to the user dictionary by updateUDB on SPACE or ENTER.
	 */
	public boolean handleMultitapKeyDown(InputConnection inputConn,int keyIndex,KeyEvent event,int sip_state) throws AndroidException
	{
		boolean bRet=true;
		int realKey=mapXT9KeyIndexToKeyCode(sip_state,keyIndex);
		if(-1==realKey){
			return bRet;
		}
		switch(realKey)
		{
		case KeyEvent.KEYCODE_DEL: //delete 		
			if(mPasteCandString==null)
			{
				// DEL with nothing composing also discards the characters buffered for the
				// dictionary.
				mMultiTapInputSequIndex=0;
				doNormalKey(KeyEvent.KEYCODE_DEL);
			}
			else if(mMultitapWordComplete || mWCLDisplay)
			{
				// The pending tap is ended before one symbol is removed and the list rebuilt.
				nativeSetMultiTapDone();
				nativeClearOneSymb();
				mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
				mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);
				candidate_count = buildWCL(inputConn);
				if(mPasteCandString==null){
					//do nothing
				}else{
					mNonwordDelFlag=true;
					nonWordNoSuggestionVibrate(candidate_count, mPasteCandString);
					replaceInlineString(inputConn,mDummyString,mPasteCandString,true);
					mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived,0);
				}
			}else {
				// Plain multi-tap: the word minus its last letter is committed and buffered, which
				// ends composition.
				int len = mPasteCandString.length();
				if(len > 0){

					String sTemp = (String) mPasteCandString.subSequence(0, len-1);
					replaceInlineString(inputConn,"",sTemp,false);
					addWordToUDBBuffer(sTemp);
				}
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}
			break;
		case KeyEvent.KEYCODE_SPACE: //space
			if(mPasteCandString!=null)
			{
				// With completion on, the pasted candidate is confirmed in the engine; otherwise
				// the typed word goes to the user dictionary at once.
				if(mMultitapWordComplete)
					nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
				else {
					addWordToUDBBuffer(mPasteCandString);
					updateUDB();
				}
				replaceInlineString(inputConn,"",mPasteCandString+" ",false);
				mIMData.passUpdateSelection = true;
				//Clear Multi-Tap IME buffer 
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}
			else{
				updateUDB();
				if(mInputConnection!=null){
					mInputConnection.beginBatchEdit();
					if(!doubleSpaceForPreiod(mInputConnection)){
						showInlineContent(mInputConnection," ",true);
					}else{
						mInputConnection.deleteSurroundingText(1, 0);
						showInlineContent(mInputConnection, ". ", true);
					}
					mInputConnection.endBatchEdit();
					
				}
			} 
			mLastSpaceTime = SystemClock.uptimeMillis();
			break;
		case KeyEvent.KEYCODE_ENTER: //enter	 		
			if(mPasteCandString!=null)
			{
				if(mMultitapWordComplete)
					nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
				else{
					addWordToUDBBuffer(mPasteCandString);
					updateUDB();
				}
				replaceInlineString(inputConn,"",mPasteCandString,false);
				mIMData.passUpdateSelection = true;
				//Clear Multi-Tap IME buffer 
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}else{
				doNormalKey(KeyEvent.KEYCODE_ENTER);
				updateUDB();
			}
			break;
		default: /*multi-tap key*/	
			// Each key updates the engine. In plain multi-tap, the engine's active word is shown
			// directly without a list.
			nativeProcessKey(realKey);	
			if(!mMultitapWordComplete && !mAddWord && !mWCLDisplay)
			{
				mHTCIMEInfo.idxPastedCand=nativeGetActiveWordIndex();
				mPasteCandString=nativeGetCandString(mHTCIMEInfo.idxPastedCand);
				replaceInlineString(inputConn,"",mPasteCandString,true);
			}else{
				candidate_count = buildWCL(inputConn);
			}
			break;
		}

		return bRet;
	}
	/**
	 * Long press on a soft pad. ENTER acts like a tap, and DEL undoes a substitution or removes
	 * one symbol with the list hidden. Other keys add their long-press character from Xt9P20L1Text
	 * (sip 0) or P12L1Text (sip 1).
	 */
	public boolean handleSIPKeyLongPress(InputConnection inputConn,int keyIndex,KeyEvent event,int sip_state) throws AndroidException{
		boolean bHandle=true;
		int realKey=mapXT9KeyIndexToKeyCode(sip_state,keyIndex);
		if (KeyEvent.KEYCODE_ENTER ==realKey){
			HandleXT9Key(inputConn,keyIndex,event,sip_state);
			return bHandle;
		}
		else if (KeyEvent.KEYCODE_DEL ==realKey){
			if(mPasteCandString!=null)    
			{ 
				String sTemp = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
				if(sTemp!=null){
					sTemp=mPasteCandString;
					nativeDisableSubstituteString(mHTCIMEInfo.idxPastedCand);
					mPasteCandString=nativeGetCandString(mHTCIMEInfo.idxPastedCand);
					replaceInlineString(inputConn,sTemp,mPasteCandString,true);
				}else{
					nativeClearOneSymb(); 
					candidate_count = nativeGetCandCount();
					if(candidate_count>0)
					{
						mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
						mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.idxEngAdvised;
						mHTCIMEInfo.idxPastedCand=mHTCIMEInfo.idxEngAdvised;
						// -1 marks that no list entry is highlighted, because the list is hidden
						// below.
						mHTCIMEInfo.idxWCLActived=-1;
						mPasteCandString=nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
						if(mPasteCandString==null)
							mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
						replaceInlineString(inputConn,mPasteCandString,mPasteCandString,true);
					}
					else
					{ 
						replaceInlineString(inputConn,mPasteCandString,"",true);
						mPasteCandString = null;
						mHTCIMEInfo.idxEngAdvised = -1;
						mHTCIMEInfo.idxIMEAdvised = -1;
						mHTCIMEInfo.idxPastedCand = -1;
						mHTCIMEInfo.idxWCLActived = -1;

					}    
					mHTCIMM.setWCLTextByID("",0,0);
					mWCLDisplay=false;
				}

			} 
			else{
				// Nothing composing: the character before the cursor is deleted directly.
				inputConn.deleteSurroundingText(1, 0);
			}
			return bHandle;
		}
		else{
			switch (sip_state){
			case 0:{
				CharSequence longPressChar=Xt9P20L1Text[keyIndex];
				if(longPressChar.length()>0){
					nativeAddSymbol(longPressChar.charAt(0));
				}
				candidate_count = buildWCL(inputConn);
				break;
			}
			case 1:{
				CharSequence longPressChar=P12L1Text[keyIndex];
				if(longPressChar.length()>0){
					nativeAddSymbol(longPressChar.charAt(0));
				}
				candidate_count = buildWCL(inputConn);
				break;
			}
			default:
				break;

			}
		}
		return bHandle;
	}

	/**
	 * Compact QWERTY tap carrying a character. In predictive or list-based entry, the engine's
	 * case is forced to the character's case for this one symbol. In plain multi-tap, and always
	 * for input type 19, the character is committed at once and buffered for the dictionary.
	 */
	public boolean handleCMPQWKeyPB(InputConnection inputConn,int ucode,Position pos,KeyEvent event) throws AndroidException{
		boolean bHandle=false;
		boolean needSetCap;
		boolean bNonTextField = (19 == mHTCIMMData.mInputMethodType)?true:false;
		if( (1==mMode
				||mMultitapWordComplete|| mAddWord || mWCLDisplay)
				&& !bNonTextField ){
			needSetCap=false;
			// Example: 'A' with mShiftState 1 sets engine shift 2 for this symbol, and shift 1 is
			// restored after buildWCL.
			if(Character.isUpperCase(ucode))
			{
				if(mShiftState==1 ){
					needSetCap=true;
					nativeSetShiftMode(2);
				}           
			}
			else{
				if(mShiftState==3 
						|| mShiftState==2){
					needSetCap=true;
					nativeSetShiftMode(1);
				}
			}
			if(mWCLSelChange && mWCLDisplay){
				nativeLockWord(mHTCIMEInfo.idxWCLActived);
				mWCLSelChange=false;	
			}
			nativeAddSymbol(ucode);	

			candidate_count = buildWCL(inputConn);
			// Outside mode 1 the non-word check runs and the list is redrawn with its highlight
			// kept.
			if (1!=mMode){
				nonWordNoSuggestionVibrate(candidate_count, mPasteCandString);
				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived,0);
			}

			// restore the shift state after a temporary case change
			if(needSetCap)
				nativeSetShiftMode(mShiftState==2?3:mShiftState);
		}
		else
		{ 
			if(mPasteCandString!=null){
				// The character is appended to the pending word, and the whole word is committed
				// and buffered.
				String newPastStr = mPasteCandString + String.valueOf((char)ucode);
				addWordToUDBBuffer(newPastStr);

				replaceInlineString(inputConn,"",newPastStr,false);
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}else{
				String newPastStr = "" + String.valueOf((char)ucode);
				addWordToUDBBuffer(newPastStr);
				replaceInlineString(inputConn,"",newPastStr,false);
			}
		}
		// Returns false on every path.
		return bHandle;
	}
	public boolean handleSIPKeyDown(InputConnection inputConn,int keyIndex,KeyEvent event,int sip_state) throws AndroidException {
		boolean bHandle;
		// Mode 1 goes to HandleXT9Key; every other mode goes to the multi-tap handler.
		if ( 1==mMode ){
			bHandle=HandleXT9Key(inputConn,keyIndex,event,sip_state);
		}
		else{
			bHandle=handleMultitapKeyDown(inputConn,keyIndex, event,sip_state);

		}
		return bHandle;
	}
	/**
	 * Function commands: bits 16 to 23 hold the function ID and the low 16 bits its value, since
	 * onKeyDown has already stripped the high byte. Example: 0x00050001 is function 5 with value
	 * 1, which turns spell checking on.
	 */
	public boolean handleFNKeyDown(InputConnection inputConn, int FnInfo, KeyEvent event) throws AndroidException {

		int fn_val;
		int fn_id = ((0x00FF0000)& FnInfo)>>16;
		fn_val = (0x0000FFFF) & FnInfo;
		switch (fn_id){
		case 1: // shift
			// Only the low byte counts, and state 2 is sent to the engine as 3.
			mShiftState=fn_val&0xff;
			nativeSetShiftMode(mShiftState==2?3:mShiftState);	
			break;
		case 3: // keyboard page
			nativeSetKbdPage(fn_val);
			break;
		case 2: // smart capitalization
			// Smart capitalization runs only when mPDSwitch.diagnose returns false; end() has no
			// body.
			if(!mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
			{
				mHTCIMEInfo.smartCAP.begin();
				mHTCIMEInfo.smartCAP.end();
			}
			break;	
		case 4:
			if(mPasteCandString!=null)
				showInlineContent(mInputConnection,mPasteCandString,true);
			clearWCL();
			break;
		case 5: // spell check
			mSpellCorrect = (1==fn_val)?true:false;	
			nativeEnableSpellCheck(mSpellCorrect);
			mNativeInfo.mSpellCheckState = (1==fn_val)?1:0 ;
			break;
		case 6: // next word prediction
			mNextWordPredict = (1==fn_val)?true:false;
			nativeSetWordPredict(fn_val);
			break;
		case 7: // auto append
			mAutoAppend = (1==fn_val)?true:false;
			nativeSetAutoAppend(fn_val);
			break;
		case 8:{ // auto substitution
			mAutoSubstitute = (1==fn_val)?true:false;
			nativeSetAutoSubstitute(fn_val,17);
		}
		break;
		case 9: // word completion
			mWordComplete = (1==fn_val)?true:false;
			nativeSetWordComplete(fn_val);
			break;
		case 10: // input mode
			// The selection-list mode is reset to 0 before the mode switch; function 21 does the
			// same.
			mNativeInfo.mSelLstMode= 0;
			nativeSetSelLstMode(0);
			mMode = fn_val;
			nativeSetInputMode(fn_val);

			break;
		case 11: // select a candidate
			// Indexes at or above candidate_count are ignored.
			if ( fn_val < candidate_count){
				if(mHTCIMEInfo.isIMFAutoCompletion){
					mHTCIMM.getCurrentInputConnection().commitCompletion(
							mHTCIMEInfo.IMFcompletions[fn_val]);
					// The completion is committed before clearWCL_GC drops IMFcompletions.
					clearWCL_GC();
				}else{  // Original XT9 extract candidates from XT9
					if(mPasteCandString!=null)
					{
						mPasteCandString= nativeGetSubstituteString(fn_val);
						if(mPasteCandString == null){
							mPasteCandString=pureCandStr( nativeGetCandString(fn_val) );
							//Check and add word for phone and qwerty keyboard for UDB
							String customWord = mPasteCandString;
							// A trailing character that is neither letter nor digit is dropped
							// before the dictionary check, so "cafe." becomes "cafe".
							if(!Character.isLetter(customWord.charAt(customWord.length()-1)) 
									&& !Character.isDigit(customWord.charAt(customWord.length()-1)))
								customWord = customWord.substring(0,customWord.length()-1);

							// On the two QWERTY orientation/SIP combinations, only the exact word
							// (fn_val equal to exactWordPos) can be learnt. Elsewhere, unknown
							// words are learnt outside mode 1.
							if((mHTCIMMData.mOrientation==0 
									&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 2) 
									|| (mHTCIMMData.mOrientation==1 
											&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) ){
								if(fn_val == mNativeInfo.exactWordPos && !this.isKnowWord(customWord)){
									this.nativeUDBAddWord(customWord.toCharArray(), customWord.length());
									HTCIMMData.sBackupManager.dataChanged();
									this.showToast(customWord+ mHTCIMM.getBaseContext().getResources().getString(R.string.wcl_popup_msg_saved));
								}
							}else if(mMode != 1 && !isKnowWord(customWord)){
								this.nativeUDBAddWord(customWord.toCharArray(), customWord.length());
								HTCIMMData.sBackupManager.dataChanged();
								this.showToast(customWord+ mHTCIMM.getBaseContext().getResources().getString(R.string.wcl_popup_msg_saved));
							}
						}

						try { // UDB update will shift string position, so set the inline string before nativeSelWordDonePure.
							replaceInlineString(inputConn,"",mPasteCandString,false);
						} catch (AndroidException e) {
							e.printStackTrace();
						}
						nativeSelWordDonePure(fn_val);
						promoteLowerCaseFREQ(fn_val, mPasteCandString);// update UDB frequency
						clearWCL();
						mPasteCandString=null;
					}
				}
			}
			break;
		case 12: // multi-tap word completion
			mMultitapWordComplete = (1==fn_val)?true:false;
			break;
		case 13: // add-word mode
		{
			// 0 starts add-word mode and 1 or 2 ends it; any other value fails the assertion.
			if (fn_val == 0){ 
				mAddWord = true;
				nativeSetWordComplete(0);
			}
			else { // add-word end
				mAddWord = false;
				if (mWordComplete)
					nativeSetWordComplete(1);
				else 
					nativeSetWordComplete(0);

				if(fn_val == 1 ){ // Double-Click: SAVE in InlineString
					try {
						if(mPasteCandString!=null){
							//Clear Add-Word State.
							replaceInlineString(inputConn,"",mPasteCandString,false);
							mPasteCandString=null;
						}
					} catch (AndroidException e) {
						e.printStackTrace();
					}
					// The pasted candidate is added to the user dictionary only while a list with
					// entries is showing.
					if (mWCLDisplay && candidate_count>0){
						nativeUDBAddWordByIdx(mHTCIMEInfo.idxPastedCand);
						HTCIMMData.sBackupManager.dataChanged();
					}
				}
				else if (fn_val == 2){ // ABANDON All change(s)
					try {
						if(mPasteCandString!=null){
							replaceInlineString(inputConn,"","",false);
							mPasteCandString=null;
						}
					} catch (AndroidException e) {
						e.printStackTrace();
					}
				}
				else {
					Assert.assertTrue("T9InputMethod_onKeyDown_"
							+ "set  add-word mode [Error case]", false);
				}
				// Every add-word end, whether saved or abandoned, empties the engine buffer.
				nativeClearAllSymb();
			} 
		}
		break;
		case 15: // language
			nativeSetLanguage(fn_val);
			break;
		case 16: // cancel
			if(mPasteCandString!=null)
				showInlineContent(mInputConnection,mPasteCandString,true);
			nativeClearAllSymb();
			clearWCL();
			mPasteCandString=null;
			break;
		case 17: // terminal key
			handleTerm(inputConn, fn_val);
			break;		
		case 18: // move the active word in the word choice list
			mHTCIMEInfo.idxWCLActived =fn_val;
			// In list mode 3 or with a hardware keyboard, the word at fn_val is pasted directly
			// and mirrored into mWCLIdx[0]. Otherwise moveWCLWord(int) applies its own range
			// checks.
			if(mHTCIMM.mHTCIMMView.getWCLMode() == 3 ||
					mHTCIMMData.mbUseHWkeyboard){
				if(mWCLDisplay && candidate_count>1){
					try {
						mPasteCandString = getCandString(mHTCIMEInfo.idxWCLActived);
						replaceInlineString(mInputConnection, mPasteCandString, mPasteCandString,true);
						mWCLSelChange=true;
						mHTCIMMData.mWCLIdx[0]=mHTCIMEInfo.idxWCLActived;
						mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
					} catch (AndroidException e) {
						e.printStackTrace();
					}   	
				}
			}else{
				moveWCLWord(mInputConnection,fn_val);
			}
			break;
		case 20: // UDB update
			updateUDB();
			break;
		case 21: // multi-tap / ambiguous mode
			mNativeInfo.mSelLstMode = 0;			
			nativeSetSelLstMode(0);	
			mMode = fn_val;
			// Value 2 selects multi-tap and resets the dictionary buffer. Any other value selects
			// ambiguous input with the saved word-completion setting.
			if(2 == fn_val ){
				nativeSetMultiTapMode();
				if(mMultitapWordComplete)
					nativeSetWordComplete(1);
				mMultiTapInputSequIndex=0;
			}else{
				nativeSetAmbigiousMode();							
				nativeSetWordComplete(mWordComplete? 1 : 0);
			}
			break;
		case 22: // keyboard set
			// The stored ID also drives isQWERTYKDB, and its low byte picks the label tables in
			// onKDBChange.
			sCurrKbdID = fn_val;
			nativeSetKbdInfo(fn_val, 0);
			onKDBChange(fn_val);
			// Both branches set completion point 2; only word stems differ. They are off when the
			// second byte is 0x0C or 0x0D (3072 or 3328): 0x0C09 turns stems off, 0x0909 on.
			if((fn_val&0xff00)==3072 || (fn_val&0xff00)==3328){
				nativeSetWordCompletePoint(2);
				nativeEnableWordStem(0);	
			}else{
				nativeSetWordCompletePoint(2);
				nativeEnableWordStem(1);
			}

			break;
		case 23: // prediction switches packed as bit flags
			// Example: fn_val 0x13 enables spell check (bit 0), next-word prediction (bit 1) and
			// word completion (bit 4), and turns the rest off.
			int tmp = fn_val&0x00000001;
		
			mSpellCorrect = (1==tmp)?true:false;	
			nativeEnableSpellCheck(mSpellCorrect);
			mNativeInfo.mSpellCheckState = (1==tmp)?1:0 ;
			
			tmp = fn_val & 0x00000002;
			mNextWordPredict = (tmp !=0);
			nativeSetWordPredict((mNextWordPredict)? 1: 0);
			
			tmp = fn_val & 0x00000004;
			mAutoAppend = (tmp !=0);
			nativeSetAutoAppend((mAutoAppend)? 1: 0);
			
			tmp = fn_val & 0x00000008;
			mAutoSubstitute = (tmp !=0);
			nativeSetAutoSubstitute((mAutoSubstitute)? 1: 0,17);
			
			tmp = fn_val & 0x00000010;
			mWordComplete = (tmp !=0);
			nativeSetWordComplete((mWordComplete)? 1: 0);
			
			tmp = fn_val & 0x00000020;
			mMultitapWordComplete = (tmp !=0);
			
			// The exact word is put first in the list (position 0) only for the QWERTY
			// combinations; otherwise it is off and exactWordPos becomes -1.
			if((mHTCIMMData.mOrientation==0 
					&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 2) 
					|| (mHTCIMMData.mOrientation==1 
							&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) ){
				nativeSetExactInList(1);
				mNativeInfo.exactWordPos = 0;
			}
			else {
				nativeSetExactInList(0);
				mNativeInfo.exactWordPos = -1;
			}
			// Also installs the Normal4PDSwitch listener and sets the database type.
			mNativeInfo.hanldeDBContentSensitive();
			// Input type 18 stops the collection of typed words for the user dictionary.
			if(18==mHTCIMMData.mInputMethodType)enableOnFlyAddWord=false;
			else enableOnFlyAddWord=true;
			
			break;	
		case 24: // multi-tap done
			nativeSetMultiTapDone();
			// Without completion or a list, the finished multi-tap word is buffered for the
			// dictionary and committed.
			if(!mMultitapWordComplete && !mWCLDisplay){
				if(mPasteCandString!=null)
					addWordToUDBBuffer(mPasteCandString);
				nativeClearAllSymb();
				try {
					if(mPasteCandString!=null)
						replaceInlineString(mInputConnection,"",mPasteCandString,false);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
				mPasteCandString=null;
			}else if(mPasteCandString!=null){
				nonWordNoSuggestionVibrate(candidate_count, mPasteCandString);
				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived,0);
			}
			// For input type 19 the word is always committed and the list closed.
			if(19 == mHTCIMMData.mInputMethodType){
				nativeClearAllSymb();
				try {
					if(mPasteCandString!=null)
						replaceInlineString(mInputConnection,"",mPasteCandString,false);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
				clearWCL();
				mPasteCandString=null;
			}
			break;
		case 26:
			showInlineContent(mInputConnection,"",true);
			nativeClearAllSymb();
			clearWCL();
			mPasteCandString=null;
			break;
		case 36: // delimiter mode
		{
			mHTCIMEInfo.delimiterRule.changeMode(fn_val);
		}
		break;
		case 27: // QWERTY cancel
		{
			// Learns the exact word, commits it and disables prediction for the following letters
			// until a symbol, space or newline.
			mQW_DsblPd_Word = true;
			if(mPasteCandString!=null){
				nativeUDBAddWordByIdx(mNativeInfo.exactWordPos);
				HTCIMMData.sBackupManager.dataChanged();
				mPasteCandString=nativeGetSubstituteString(mNativeInfo.exactWordPos);
				if(mPasteCandString==null)
					mPasteCandString=nativeGetCandString(mNativeInfo.exactWordPos);
				try {
					replaceInlineString(inputConn,"",mPasteCandString,false);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
			}
			nativeClearAllSymb();
			clearWCL();
			mPasteCandString=null;	
			break;
		}
		case 28: // QWERTY switch to next match
		{
			if(mPasteCandString!=null){
				// The advised word replaces the pasted one only on QWERTY layouts where the user
				// has not moved the highlight.
				if(mHTCIMEInfo.isQWERTY() && !isSuggestionRejected() ){
					mHTCIMEInfo.idxPastedCand=mHTCIMEInfo.idxIMEAdvised;
					mPasteCandString=nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
					if(mPasteCandString==null)
						mPasteCandString=nativeGetCandString(mHTCIMEInfo.idxPastedCand);
				}
				replaceInlineString(inputConn,mPasteCandString,mPasteCandString,false);
				mPasteCandString=null;
				nativeClearAllSymb();
				clearWCL();

			}
			break;
		}
		case 29:
			if(mPasteCandString!=null){
				// Leaves the composing text in the editor as typed, then resets the engine and the
				// list.
				finishComposingText();
				mPasteCandString=null;
				nativeClearAllSymb();
				clearWCL();
			}
			break;
		default:
			break;
		}
		return true;
	}


    /**
     * Picks the label tables from the low byte of the keyboard ID. The maps are reset to the
     * default first, so only ID 25 uses the Russian maps. Example: 0x0C19 has low byte 25.
     */
    private void onKDBChange(int kdbID) {
        int LowkdbID = (kdbID & 0xff);

        QW_KEYMAP = QW_KEYMAP_WWE;
        QW_KDBMAP = QW_KDBMAP_WWE;

        switch(LowkdbID)
        {
            case 12:    // FRENCH
                // Portrait French uses the German labels when the SIPUtils build check returns
                // true; landscape keeps the French labels.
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
    protected int mapQWERTYKdbIndex(int keyIndex, boolean landScape)
    {
        // keyIndex must lie inside QW_KDBMAP; landScape does not change the result.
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
        // In mode 1 with nothing composing and a false diagnosis, characters are inserted
        // directly; otherwise the key composes with the engine. Other modes always insert
        // directly.
        if (1 == mMode)
        {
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
        // Direct insertion by key type: characters follow mShiftState, symbols always use the
        // lower label, delete and newline become simulated keys, and space may become ". ". Always
        // returns true.
        int real_handle_key = QW_KEYMAP[keyIndex];
        char ch;
        try
        {
            switch (real_handle_key) {
                case 101:
                    mHTCIMMData.touchDown_doLagAlert = true;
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
                            mInputConnection.beginBatchEdit();
                            // A space right after "word " within two seconds replaces the earlier
                            // space with ". ".
                            if(doubleSpaceForPreiod(mInputConnection)) {
                                mInputConnection.deleteSurroundingText(1, 0);
                                showInlineContent(mInputConnection, ". ", true);
                            } else {
                                replaceInlineString(InputConnection, "", " ", false);
                            }
                            mInputConnection.endBatchEdit();
                        }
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
                    // Newline also closes an editor completion list and requests a collection.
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
        return true;
    }

    /**
     * Hardware system keys. Returns false to let the editor have BACK, DEL, unknown keys, and the
     * DPAD, ENTER and SPACE keys when the list or composing text does not need them.
     */
    public boolean handleSystemKeyDown(InputConnection InputConnection , int keyCode, KeyEvent event) {
        boolean bReturn = true;
        try
        {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // BACK empties the engine and the list but still returns false.
                    nativeClearAllSymb();
                    clearWCL();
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
                // ENTER is claimed on key-down only while composing; handleSystemKeyUp does the
                // commit.
                case KeyEvent.KEYCODE_ENTER:
                    bReturn = (mPasteCandString != null);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // The view may consume DPAD centre first; otherwise the press is applied to
                    // the focused list part.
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
                        // On the QWERTY combinations, the advised word replaces the pasted one
                        // unless the user moved the highlight; the word is then committed with a
                        // space.
                        if ( ( (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2)
                                || (mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0)  )
                                && mPasteCandString.length() >= 1 && !isSuggestionRejected() )
                        {
                            mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
                            mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
                            if (mPasteCandString == null) mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
                        }
                        replaceInlineString(InputConnection, mPasteCandString, mPasteCandString + " ", false);
                        mPasteCandString = null;
                        nativeClearAllSymb();
                        clearWCL();
                    }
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

    /**
     * Release of ENTER or DPAD centre commits the pending or advised word, or the highlighted
     * editor completion; otherwise the key is let through.
     */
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
                                    mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
                                    if (mPasteCandString == null) mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
                                }
                                replaceInlineString(InputConnection, mPasteCandString, mPasteCandString, false);
                                // Confirms the pasted index; then promoteLowerCaseFREQ may
                                // reselect a lower-case choice.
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


	/**
	 * Predictive QWERTY key, by the type from mapQWERTYKdbIndex. 102 commits the word plus the
	 * symbol, 103 deletes or undoes, 104 commits with a space and 105 commits without a newline.
	 * Letters extend the composing word. bShift, when true, selects the L_ label tables.
	 */
	public boolean handleQWERTYKey_Regn(InputConnection ic, int k, Position pPos, KeyEvent keyEvent, boolean bShift){
		try {
			int real_handle_key = mapQWERTYKdbIndex( k, bShift );
			switch( real_handle_key ){
				case 102: {
					// Symbol key: commits the pending word followed by the symbol.
					if (mQW_DsblPd_Word)
						mQW_DsblPd_Word = false;
					CharSequence symb = (bShift ? L_QWERTY_Text_Lower[k] : QWERTY_Text_Lower[k]);
					if(mPasteCandString != null) {
						// Unless the user moved the highlight, the advised candidate or its
						// substitute is committed in place of the pasted one.
						if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
							mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							// Didn't get any replacement word?
							//	Use the target word index to get the default word from engine.
							if( null == mPasteCandString ) {
								mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							}
						}
						// Example: pending "teh" with advised "the" and symbol ',' commits "the,".
						replaceInlineString(ic, mPasteCandString, mPasteCandString + symb, false);
						mPasteCandString = null;
						nativeClearAllSymb();
						clearWCL();
					} else {
						replaceInlineString(ic, "", symb.toString(), false);
					}
					break;
				}
					
				case 103:
					this.mHTCIMMData.touchDown_doLagAlert = true;
					disableKeyEnlarge = true;
					mNonwordDelFlag = true;
					if(mPasteCandString != null) {
						String exactWord = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
						// The substituted word reverts to the engine's own candidate and the
						// substitution is disabled; the word keeps composing.
						if(exactWord != null) {
							//get the typed word 
							mHTCIMEInfo.autoSubstitute.clear();			
							
							exactWord = mPasteCandString;
							
							// Disable because the substitute word is the target.
							nativeDisableSubstituteString(mHTCIMEInfo.idxPastedCand);
							
							mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							replaceInlineString(ic, exactWord, mPasteCandString, true);
						} else {
							mNativeInfo.selLstModeByEWLen(true);
							mNativeInfo.spellCheckModeByEWLen(true);
							mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
							mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);
							// A word of two or more letters is rebuilt from the engine's exact
							// word minus its last letter, and the list is rebuilt. A shorter word
							// loses one engine symbol and the list closes.
							if(mPasteCandString.length()-1>=1){
									mPasteCandString = nativeGetCandString(mNativeInfo.exactWordPos);
									mPasteCandString = mPasteCandString.substring(0,mPasteCandString.length()-1);
									replaceInlineString(ic, mDummyString, mPasteCandString, true);
									nativeClearOneSymb();
									candidate_count = buildWCL_QW(ic);
							}else{
									nativeClearOneSymb();
									candidate_count = nativeGetCandCount();
									if(candidate_count>0){
										mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
										mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;
										mHTCIMEInfo.idxWCLActived = -1; //For sure...
										mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
										mPasteCandString = mPasteCandString.substring(0,mPasteCandString.length()-1);
										replaceInlineString(ic, mPasteCandString, mPasteCandString, true);
									}else{
										replaceInlineString(ic, mPasteCandString, "", true);
										mPasteCandString = null;
									}
									clearWCL();
							}
						}
					} else {					
						String rollbackResult[];
						// Nothing composing: a recorded autocorrection is undone. Example: "teh"
						// corrected to "the" by space leaves "the "; delete removes those 4 chars
						// and composes "teh" again.
						rollbackResult = mHTCIMEInfo.reselectAD.rollBack();						
						if(rollbackResult!=null) {
							String exactWord = null;
							String readingWord = null;
							String typedChar = null;

							exactWord = rollbackResult[0];
							readingWord = rollbackResult[1].toString();
							typedChar = rollbackResult[2].toString();
							
							InputConnection inputConnection = mHTCIMM.getCurrentInputConnection();

							if (inputConnection == null) {
								Log.e("IME_Dev", "[handleQWERTYKey_Regn] InputConnection is null!");
								break;
							}

							inputConnection.beginBatchEdit();
						 	inputConnection.deleteSurroundingText(
						 			(readingWord.length() + typedChar.length()), 0);
								
							mPasteCandString = exactWord;
							replaceInlineString(ic, mDummyString, mPasteCandString, true);
							inputConnection.endBatchEdit();
						
							// The engine is seeded again with the original word, so its list
							// matches what is shown.
							nativeReselectWord(exactWord.toCharArray(), exactWord.length());
							candidate_count = buildWCL_QW(ic);
						} else {
							doNormalKey(KeyEvent.KEYCODE_DEL);
						}
					}
					break;
					
				case 104:
					this.mHTCIMMData.touchDown_doLagAlert = true;
					if (mQW_DsblPd_Word)
						mQW_DsblPd_Word = false;
					if(mPasteCandString != null) {
						// If the committed entry is the advised one and not the exact word, the
						// correction is recorded for undo. If it is the exact word, a word armed
						// by an earlier undo is learnt.
						if(mHTCIMEInfo.idxWCLActived == mHTCIMEInfo.idxIMEAdvised) {
							if(mHTCIMEInfo.idxWCLActived!=mNativeInfo.exactWordPos){
								mHTCIMEInfo.reselectAD.save(nativeGetCandString(mNativeInfo.exactWordPos), 
										nativeGetCandString(mHTCIMEInfo.idxIMEAdvised), " "); 
							} else {
								mHTCIMEInfo.reselectAD.AutoAddExactedWord();							
							}							
						}
						if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
							mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							// Didn't get any replacement word?
							//	Use the target word index to get the default word from engine.
							if( null == mPasteCandString ) {
								mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							}
							
						}
						replaceInlineString(ic, mPasteCandString, mPasteCandString+" ", false);
						mIMData.passUpdateSelection = true;
						mPasteCandString = null;
						nativeClearAllSymb();
						clearWCL();
						// Each committed word asks XT9GCHandler for a collection.
						XT9GCHandler.requestGC();
					}
					else if (mInputConnection!= null ) {
						mInputConnection.beginBatchEdit();
						if (doubleSpaceForPreiod(mInputConnection)) {
							mInputConnection.deleteSurroundingText(1, 0);
							showInlineContent(mInputConnection, ". ", true);
						}
						else
							replaceInlineString(ic, "", " ", false);
						mInputConnection.endBatchEdit();
					}
					mLastSpaceTime = SystemClock.uptimeMillis();
					break;
					
				case 105:
					if ( mQW_DsblPd_Word )
						mQW_DsblPd_Word = false;
					if(mPasteCandString != null) {
						if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
							mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							// Didn't get any replacement word?
							//	Use the target word index to get the default word from engine.
							if( null == mPasteCandString ) {
								mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							}
						}
						// Newline while composing only commits; no ENTER key is sent.
						replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
						mIMData.passUpdateSelection = true;
						mPasteCandString = null;
						nativeClearAllSymb();
						clearWCL();
						XT9GCHandler.requestGC();
					} 
					else 
					{
						doNormalKey(KeyEvent.KEYCODE_ENTER);
					}
					break;
					
				default:
					if(-1 != real_handle_key) {						
						this.mHTCIMMData.touchDown_doLagAlert = true;
						mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
						mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);	
						// With post-prediction testing off, the letter is appended to the engine's
						// exact word and drawn, then tapped with nativeProcessTap so buildWCL_QW
						// can list candidates. Example: exact "th" plus key e draws "the".
						if( HTCIMMData.InternalTest_PostPrediction == false &&
							mIMData.imEditWordLen + 1 >= 1 ) { 
							CharSequence keyText;
							
							if( mShiftState == 1 ) {								
								keyText = (bShift ? L_QWERTY_Text_Lower[k] : QWERTY_Text_Lower[k]);
							} else {								
								keyText = (bShift ? L_QWERTY_Text_Upper[k] : QWERTY_Text_Upper[k]);
							}
							
							mPasteCandString = nativeGetCandString(mNativeInfo.exactWordPos);
							if(mPasteCandString==null) {								
								mPasteCandString = keyText.toString();
							} else {								
								// A recorded substitution is rolled back first, so the letter
								// extends the word the user typed.
								mPasteCandString = mHTCIMEInfo.autoSubstitute.rollBack(mPasteCandString).concat(keyText.toString());								
							}
							
							replaceInlineString(mHTCIMM.getCurrentInputConnection(), mDummyString, mPasteCandString, true);
							mNativeInfo.selLstModeByEWLen(false);
							mNativeInfo.spellCheckModeByEWLen(false);
							nativeProcessTap(real_handle_key, pPos.x, pPos.y);									
							candidate_count = buildWCL_QW(ic);								
						} else {
							// Post-prediction path: the tap is only stored with
							// nativeProcessTapOnly, and handleQWERTYKey_RegnPD builds the list
							// later. While mQW_DsblPd_Word is set, the letter is committed
							// directly.
							CharSequence keyText;

							if(mShiftState == 1) {
								keyText = (bShift ? L_QWERTY_Text_Lower[k] : QWERTY_Text_Lower[k]);
							} else {
								keyText = (bShift ? L_QWERTY_Text_Upper[k] : QWERTY_Text_Upper[k]);
							}

							if ( false == mQW_DsblPd_Word ) {								
								if(mPasteCandString==null) {
									mPasteCandString = keyText.toString();
								} else {
									mPasteCandString = mHTCIMEInfo.autoSubstitute.rollBack(mPasteCandString).concat(keyText.toString());
								}
								
								replaceInlineString(mHTCIMM.getCurrentInputConnection(), mDummyString, mPasteCandString, true);
								
								nativeProcessTapOnly(real_handle_key, pPos.x, pPos.y);	
							} else {
								replaceInlineString(ic, "", keyText.toString(), false);
							}							
						}						
					}
					break;
			}		
		} catch (DeadObjectException e) {

		} catch (AndroidException e) {

		}

		return true;
	}
	
	/**
	 * Builds the candidate list for a letter already tapped; non-letter keys, and the state after
	 * QWERTY cancel, do nothing.
	 */
	public boolean handleQWERTYKey_RegnPD(InputConnection ic, int k, Position pPos, KeyEvent keyEvent, boolean bShift)
			throws AndroidException{
		int key_type = 0;
		if( false == mQW_DsblPd_Word ) {
			key_type = QW_KEYMAP[k];
			switch( key_type ) {
				case 101:
					mNativeInfo.selLstModeByEWLen(false);
					mNativeInfo.spellCheckModeByEWLen(false);
					candidate_count = nativeBuildCandList();					
					candidate_count = buildWCL_QW(ic);
					break;
			}
		}
		
		return true;
	}
	
	public boolean handleQWERTYKeyLongPress(InputConnection ic, int k, KeyEvent keyEvent, boolean bShift){
		boolean bHandle = false;
		// Predictive mode uses the engine path; other modes insert the long-press text directly.
		if (1 == mMode) {
			try {
				bHandle = handleQWERTYKeyLongPress_Regn(ic, k, keyEvent, bShift);
			} catch (AndroidException e) {
				e.printStackTrace();
			}
		}
		else
		{
			bHandle = handleQWERTYKeyLongPress_Dscr(ic, k, keyEvent, bShift);
		}
		
		return bHandle;
	}

	/**
	 * bShift selects the landscape table, and for delete it removes the previous character
	 * directly instead of simulating DEL. Long-press space sets mLastSpaceTime to 0, so it cannot
	 * start a double-space period.
	 */
	public boolean handleQWERTYKeyLongPress_Dscr(InputConnection ic, int k, KeyEvent keyEvent, boolean bShift) {
		try {
			if( !bShift ) {
				switch(QW_KEYMAP[k])
				{
					case 103:
						doNormalKey(KeyEvent.KEYCODE_DEL);
						break;
						
					case 101:
						replaceInlineString(ic, "", String.valueOf(QWERTY_LP_Text[k]), false);
						break;
						
					case 104:
						replaceInlineString(ic, "", " ", false);
						mLastSpaceTime = 0;
						break;
				}
			} else {
				switch(QW_KEYMAP[k])
				{
					case 103:
						ic.deleteSurroundingText(1, 0);
						break;
						
					case 101:
						replaceInlineString(ic, "", String.valueOf(L_QWERTY_LP_Text[k]), false);
						break;
						
					case 104:
						replaceInlineString(ic, "", " ", false);
						mLastSpaceTime = 0;
						break;
				}
			}
		} catch (AndroidException e) {
			e.printStackTrace();
		}
		return true;
	}	
	
	/**
	 * Predictive long press. Type 100 returns false, delete removes one symbol and shows the exact
	 * word without a list, and space and newline fall back to handleQWERTYKey. A letter key swaps
	 * its last engine symbol for the long-press character, for example 1 on the key labelled q.
	 */
	public boolean handleQWERTYKeyLongPress_Regn(InputConnection ic, 
			int k, KeyEvent keyEvent, boolean bShift) throws AndroidException{
		boolean result = true;
		
		int real_handle_key = 0;
		try {
			real_handle_key = QW_KEYMAP[k];
			if (100 == real_handle_key) {
				result = false; // Taking no action
			} else {
				switch (real_handle_key) {
				case 103:
					disableKeyEnlarge = true;
					if (mPasteCandString != null) {
						mNativeInfo.selLstModeByEWLen(true);
						mNativeInfo.spellCheckModeByEWLen(true);
						nativeClearOneSymb();
						if (mPasteCandString.length() > 1) {
							mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
							mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;
							mHTCIMEInfo.idxWCLActived = -1; // For sure...
							mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
							mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							replaceInlineString(ic, mPasteCandString, mPasteCandString, true);
							clearWCL();
						} else {
							replaceInlineString(ic, mPasteCandString, "", true);
							mPasteCandString = null;
							clearWCL();
						}
					} else {
						doNormalKey(KeyEvent.KEYCODE_DEL);
					}
					break;
					
				case 104:
					if ( mPasteCandString != null ) {
						result = handleQWERTYKey(ic, k, DummyPos, keyEvent, bShift);
					} else {
						replaceInlineString(ic, "", " ", false);
						mLastSpaceTime = 0;
					}
					break;
					
				case 105:
					result = handleQWERTYKey( ic, k, DummyPos, keyEvent, bShift);
					break;
					
				default: {
					// One symbol is removed from the engine, then the long-press character is
					// added in its place and the list rebuilt.
					char c = bShift ? L_QWERTY_LP_Text[k].charAt(0) : QWERTY_LP_Text[k].charAt(0);

					nativeClearOneSymb();
					nativeAddSymbol(c);
					candidate_count = buildWCL_QW(ic);
					break;
				}
				}
			}
		} catch ( DeadObjectException e ) {

		}
		
		return result;
	}
    /**
     * Neighbour string of a letter: 'E' reads QwCharRegInfo[101-97], which is "erdw". Only a..z
     * and A..Z fall inside the array.
     */
    public String GetQwRegInfo( char input_char )
    {
        char toLowerCase = Character.toLowerCase(input_char);
        return QwCharRegInfo[ (int)toLowerCase - 97 ];
    }
    
    /**
     * Inserts a raw character. With a pending word, QWERTY layouts record an autocorrection as
     * space does and may swap in the advised word; the word is then committed with the character
     * through DelimiterRule.apply. Without one, a ". " before the cursor first loses its space.
     */
    void handleUnicodeChar(InputConnection ic, char c, KeyEvent keyEvent) throws AndroidException{
		if(mPasteCandString != null) {
			if(mHTCIMEInfo.isQWERTY()) {
				if(mHTCIMEInfo.idxWCLActived == mHTCIMEInfo.idxIMEAdvised) {
					if(mHTCIMEInfo.idxWCLActived!=mNativeInfo.exactWordPos){
						mHTCIMEInfo.reselectAD.save(nativeGetCandString(mNativeInfo.exactWordPos), 
								nativeGetCandString(mHTCIMEInfo.idxIMEAdvised), Character.toString(c)); 
					}else{
						mHTCIMEInfo.reselectAD.AutoAddExactedWord();							
					}
				}
								
				if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
					mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
					mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
					// Didn't get any replacement word?
					//	Use the target word index to get the default word from engine.
					if( null == mPasteCandString ) {
						mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
					}
				}
			}
			// Example with the normal delimiter set: pending "hello" and '.' commit "hello. ".
			replaceInlineString(mInputConnection, mDummyString, 
					mHTCIMEInfo.delimiterRule.apply(new StringBuilder(mPasteCandString), c, false).toString(),
					false);

			mIMData.passUpdateSelection = true; //Post Update SelectionStart/End
			mPasteCandString = null;
			nativeClearAllSymb();	
			clearWCL();
		}else{
			mInputConnection.beginBatchEdit();
			doublePeriodPreprocess();
			replaceInlineString(mInputConnection, mDummyString, String.valueOf(c), false);
			mInputConnection.endBatchEdit();
		}
	}
    
    void handleTerm(InputConnection ic, int idx) throws AndroidException{
    	String term = mSpecTerms[idx];
    	CharSequence txt = mHTCIMM.getTextBeforeCursor(1); // Drop the term's leading '.' if one is already typed.
    	if(txt != null && txt.length() != 0 && txt.charAt(txt.length()-1) == '.') {
    		term = term.substring(1);
    	}
    	
    	if(mPasteCandString != null) {    		
    		if ( (  mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2 )
    				|| ( mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0 ) )
    		{
    			//-- for X-T9, get the substitute word and replace the candString.
    			if( mPasteCandString.length()>=1 && !isSuggestionRejected() ) {
    				mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
    				mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
    				// Didn't get any replacement word?
    				//	Use the target word index to get the default word from engine.
    				if( null == mPasteCandString ) {
    					mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
    				}
    			}
    		}
				
			replaceInlineString(mInputConnection, mDummyString, mPasteCandString + term, false);
			mPasteCandString = null;
			nativeClearAllSymb();
			clearWCL();
		} else {		
			replaceInlineString(mInputConnection, mDummyString, term, false);
		}
	}
    
    public String getCandString( int index ) {
        // A substitute string takes priority over the plain candidate at the same index.
        String newStr = nativeGetSubstituteString( index );
        if ( newStr == null )
            newStr = nativeGetCandString( index );
        return newStr;
    }
    
    /**
     * Commits whatever is composing, on QWERTY layouts switching to the advised word unless the
     * highlight moved, and always clears the list.
     */
    private void acceptSuggestion() {       
		if( mPasteCandString != null ) {
			try {
				if(mHTCIMEInfo.isQWERTY() && !isSuggestionRejected()) {				
					mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
					mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
					// Didn't get any replacement word?
					//	Use the target word index to get the default word from engine.
					if( null == mPasteCandString ) {
						mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
					}							
				}

				replaceInlineString(mHTCIMM.getCurrentInputConnection(), mPasteCandString, mPasteCandString, false);		
				mPasteCandString = null;
				nativeClearAllSymb();		
			} catch (AndroidException e) {
				e.printStackTrace();
			}		
		}
		clearWCL();
    }
    
    /**
     * Like replaceInlineString, but any text after '>' is dropped: "ab<cd>ef" becomes "abcd".
     * Highlighted text becomes composing text with the current colour spans; otherwise it is
     * committed. A null string does nothing.
     */
    void insertInlineString(InputConnection ic, String insertStr, boolean setHilite) throws AndroidException{
    	int autoCmp_Start = 0, autoCmp_End = 0;
		String modifiedStr = insertStr;		
		if (insertStr != null) {
			autoCmp_Start = insertStr.indexOf('<');
			autoCmp_End = insertStr.indexOf('>');
			if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {
				modifiedStr = insertStr.substring(0, autoCmp_Start)
						+ insertStr.substring(autoCmp_Start+1, autoCmp_End);
			}
			if (setHilite) {
				mSpanSB.clear();
				mSpanSB.append(modifiedStr);
				if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {
					// For "ab<cd>", the underline covers indexes 2 and 3 of "abcd", that is the
					// completed "cd".
					mSpanSB.setSpan(mHTCIMEInfo.UNDERLINE_SPAN, 
							autoCmp_Start, autoCmp_End-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mSpanSB.setSpan(mHTCIMEInfo.getSapnBGColor(), 0, mSpanSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mSpanSB.setSpan(mHTCIMEInfo.getSapnFGColor(), 0, mSpanSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
				mIMData.imEditWordLen = mSpanSB.length();
			} else {
				mHTCIMM.commitText(modifiedStr, modifiedStr.length());
				mIMData.imEditWordLen = 0;
			}
		}
    }

    
    
    /**
     * Values for where the exact word appears; the shown code passes only 0 and 1 to
     * nativeSetExactInList.
     */
    public static class ET9AEXACTINLIST {
    	public static final int ET9AEXACTINLIST_OFF =  0; // Off 
    	public static final int ET9AEXACTINLIST_FIRST = 1;// On at the first position of Possibility List
    	public static final int ET9AEXACTINLIST_LAST =  2;// On at the last position of Possibility List
    	public static final int ET9AEXACTINLIST_DEFAULT = 3;// Default
    }
    
    public static class ET9ASPCMODE {
    	public static final int ET9ASPCMODE_OFF = 0;
    	public static final int ET9ASPCMODE_EXACT = 1;
    	public static final int ET9ASPCMODE_REGIONAL = 2;	
    }
    
    public static class ET9ASLMODE {
    	public static final int ET9ASLMODE_CLASSIC = 0;
    	public static final int ET9ASLMODE_COMPLETIONSPROMOTED = 1;
    	public static final int INVALID = -1;	
    }
    
    public static class HTC_ET9INPUTSHIFTSTATE {
    	public static final int SHIFTBYSYSTEM = -1;
    	public static final int ET9NOSHIFT = 0;	//Disable Capitalization
    	public static final int ET9SHIFT = 1;	//First Capitalized
    	public static final int ET9CAPSLOCK = 2;	//All Capitalized 	
    }

    public static class HTC_PREDICTMODE_I
    {
        public static final int DSC_MLT = 0x0;	// Disambiguating multi-tap
        public static final int DSC_AMB = 0x1;	// Disambiguating ambiguous
        public static final int RGN_MLT = 0x10;	// Regional multi-tap
        public static final int RGN_AMB = 0x11;	// Regional ambiguous     
    }    
    
    public static class HTC_PREDICTMODE
    {
        public static final int OFF = 0; 
        public static final int ON = 1; 
    }
    
    /**
     * Database type values; hanldeDBContentSensitive always selects NORMAL (1).
     */
    public static class HTC_MDBTYPE{
    	public static final int HTC_MDBTYPE_EMPTY 	   = 0;
    	public static final int HTC_MDBTYPE_NORMAL 	   = 1;
    	public static final int HTC_MDBTYPE_URL   	   = 2;
    	public static final int HTC_MDBTYPE_EMAIL 	   = 3;
    	public static final int HTC_MDBTYPE_CONTACT_NAME = 4;
    	public static final int HTC_MDBTYPE_TOP_WEBSITE = 5;
    }
    
    /*Allowable values for ASDB search scope */
    public static class HTC_ASDBTYPE{
    	public static final int HTC_ASDBTYPE_LDB      = 0x0001;
    	public static final int HTC_ASDBTYPE_USR      = 0x0010;
    	public static final int HTC_ASDBTYPE_ALL      = 0x0011;
    }
    
    /**
     * Mirrors engine modes that depend on the exact word's length, so the engine is called only
     * when a mode actually changes.
     */
    public class  NativeInfo{
    	public static final int ET9MAXUDBWORDSIZE = 64;
    	protected static final int QW_SLMODE_CMPLT_PRMT_POINT = 5;
    	protected int mCurrMdbType = 0;
    	/**
    	 * List position of the exact word: 0 when function 23 put it first, -1 otherwise.
    	 */
    	protected int exactWordPos = -1;
    	protected int mSelLstMode = -1;
    	protected int mSpellCheckState = 0;
    	
    	/**
    	 * Spell checking is on only while the exact word will have 5 or more letters after this
    	 * edit. This applies only when auto-switching is enabled and the user has not turned
    	 * checking on. Example: "hell" plus a letter gives 5, so checking starts.
    	 */
    	protected void spellCheckModeByEWLen(boolean isDelete){
    		if(HTCIMMData.sFeature_AutoSwitchSpellingCheck && !HTCIMMData.mQWERTYSpellingCheck){
    			String ew = nativeGetCandString(exactWordPos);
    			int ewLen = (ew == null? 0: ew.length());
    			ewLen += (isDelete? -1: 1);
    			if(ewLen < QW_SLMODE_CMPLT_PRMT_POINT){
    				if(XT9IME.this.mNativeInfo.mSpellCheckState != 0){
    					nativeEnableSpellCheck(false);
						XT9IME.this.mNativeInfo.mSpellCheckState = 0;
    				}    				
    			}else{
    				if(XT9IME.this.mNativeInfo.mSpellCheckState != 1){
    					nativeEnableSpellCheck(true);
						XT9IME.this.mNativeInfo.mSpellCheckState = 1;
    				}    					
    			}
    		}
    	}  
    	
    	/**
    	 * Same threshold for the selection list: below 5 uses mode 0 (classic) and otherwise 1
    	 * (completions promoted), as in ET9ASLMODE.
    	 */
    	protected void selLstModeByEWLen(boolean isDelete){
    		String ew = nativeGetCandString(exactWordPos);
			int ewLen = (ew == null? 0: ew.length());
			ewLen += (isDelete? -1: 1);
			if(ewLen < QW_SLMODE_CMPLT_PRMT_POINT){
				if(XT9IME.this.mNativeInfo.mSelLstMode != 0){
					nativeSetSelLstMode(0);
					XT9IME.this.mNativeInfo.mSelLstMode = 0;
				}    				
			}else{
				if(XT9IME.this.mNativeInfo.mSelLstMode != 1){
					nativeSetSelLstMode(1);
					XT9IME.this.mNativeInfo.mSelLstMode = 1;
				}    					
			}
    	}

    	/**
    	 * Run by function 23: sets the normal database type, the Normal4PDSwitch listener and a
    	 * diagnosis size of 128.
    	 */
    	protected void hanldeDBContentSensitive(){
		    mCurrMdbType = 1;
            mHTCIMEInfo.mPDSwitch.setOnDiagnoseListener(new Normal4PDSwitch());
	        mHTCIMEInfo.mPDSwitch.setMaxDiagDataSize(128);
	        nativeSetMDB(mCurrMdbType);
    	}
     }  

    public static class HTC_ERR_STATUS extends XT9IMEDef {
    	/* No meaning, for compatible */
    	public static final int HTC_STATUS_NONE        			= 0x00000000;
    	/*Generic ERROR with no reason*/
    	public static final int HTC_STATUS_ERROR            	= 0x00010000;			
    	 /*WB : The word exceeds the maximum number of characters*/
    	public static final int HTC_STATUS_WORD_TOO_LONG  		= 0x00010001;	
    	/*OOM : Not enough constructed word word space*/
    	public static final int HTC_STATUS_OUT_OF_MEM   		= 0x00010002;		
    	/*FNF : Database cannot be found */
    	public static final int HTC_STATUS_FILE_NOT_FOUND   	= 0x00010003;			
    	/*FRE : Failed to read */
    	public static final int HTC_STATUS_FILE_READ_ERROR    	= 0x00010004;
    	/*FST : Failed to stat */
    	public static final int HTC_STATUS_FILE_STAT_ERROR    	= 0x00010005;
    	/*WID : unknown inquire ID for ET9QueryWordInfo() */
    	public static final int HTC_STATUS_UNKNOW_ID			= 0x00010006;
    	public static final int HTC_STATUS_JNI_FUNC_ERROR     = 0x00010007;
    } 
    
    /**
     * Word source codes; FamousWordRule treats 0x81 (129, shortcut substitution) as the AE case.
     */
    public static class HTC_ET9AWORDSOURCE {                                
		    public static final int ET9AWORDSOURCE_CUSTOM = 1;        /* From user word DB    */           
		    public static final int ET9AWORDSOURCE_LDB = 2;           /* From main lex DB     */           
		    public static final int ET9AWORDSOURCE_MDB = 3;           /* From MDB              */          
		    public static final int ET9AWORDSOURCE_CDB = 4;           /* From CDB              */          
		    public static final int ET9AWORDSOURCE_ASDB = 5;          /* From ASDB             */          
		    public static final int ET9AWORDSOURCE_STEM = 6;          /* Derived from a stem   */          
		    public static final int ET9AWORDSOURCE_AUTOAPPEND = 7;    /* Derived from an autoappend   */   
		    public static final int ET9AWORDSOURCE_TERMPUNCT = 8;     /* Derived using termination punctuation */                                                       
		    public static final int ET9AWORDSOURCE_CONSTRUCTED = 9;   /* Constructed */
		    public static final int ET9AWORDSOURCE_NEWWORD = 10;
		                      
			public static final int HTC_ET9AWORDSOURCE_AE_SHORTCUT	  = 129;	/* Shortcut substitution	       */		
			public static final int HTC_ET9AWORDSOURCE_AE_SUBSTITUTE = 130;	          /* asdb substitution	       */                                                                             															
    }
                    
     /**
      * Static native entry points into libt9; none of them takes an engine handle.
      */
     protected static native int nativeScanArticleForCustomWord(char[] inLine);

     protected static native int nativeInitial(AssetManager AssetMgr);
     
     protected static native void nativeEnableSpellCheck(boolean enable);     
             
     protected static native int nativePreRegCorrect(int flag, int promote);

    protected static native void nativePreRegCorrectDone();

    protected static native int nativeProcessKey(int key);

    protected static native int nativeProcessKeyOnly(int key);

    protected static native int nativeProcessTap(int x, int y, int auto_two_taps);

    protected static native int nativeProcessTapOnly(int x, int y, int auto_two_taps);
    
    protected static native String nativeGetCandString(int candidate_id);  
    
    protected static native void nativeClearOneSymb();
     
    protected static native void nativeClearAllSymb();
    
    protected static native int nativeBuildCandList();
    
    protected static native void nativeEnableAutoDownshift(int enabled);  

    protected static native void nativeSetAmbigiousMode();
    
    protected static native void nativeSetMultiTapMode();
    
    protected static native void nativeSetMultiTapDone();
    
    protected static native void nativeSetShiftMode(int shift);
    
    protected static native void nativeSetKbdInfo(int keys_per_row, int row_count);
    
    protected static native void nativeSetKbdPage(int page);
    
    protected static native void nativeAddSymbol(int symb);
    
    protected static native void nativeAddSymbolOnly(int symb, int page);
    
    protected static native void nativeSetWordComplete(int completion_mode);
    
    protected static native void nativeSetAutoAppend(int auto_append_mode);
    
    protected static native void nativeSetWordPredict(int prediction_mode);
    
    protected static native void nativeSetInputMode(int input_mode);
    
    protected static native int nativeSetAutoSubstitute (int source, int state);
    
    protected static native int nativeGetCandCount();
    
    protected static native void  nativeEnableWordStem (int enable);
    
    protected static native void nativeSetLanguage(int language_id);
    
    protected static native int nativeGetActiveWordIndex();
    
    protected static native int nativeGetWordSrcType(int source_type);
    
    protected static native void nativeSetWordCompletePoint(int cmplt_pnt);
    
    protected static native int nativeLockWord(int index);
    
    protected static native int nativeUDBAddWord(char[] inLine, int type);
    
    protected static native int nativeDumpUDB();
    
    protected static native int nativeResetUDB();
    
    protected static native int nativeExportUDB(String strFullPath);
    
    protected static native int nativeImportUDB(String strFullPath);
    
    protected static native int nativeIsKnownWord(char[] inLine, int caseCheck);
    
    protected static native int nativeASDBAddWord(char[] word, char[] sub);
    
    protected static native void nativeSelWordDonePure(int index);
    
    protected static native void nativeSelWordDone(int index);
    
    protected static native void nativeUDBAddWordByIdx(int index);
    
    protected static native void nativeSetSelLstMode(int selLstMode);
    
    protected static native void nativeSetExactInList(int exactInList);
    
    protected static native String  nativeGetWCLString();
    
    protected static native void nativeSetMDB(int mdbType);
    
    protected static native String  nativeGetSubstituteString(int index);
    
    protected static native void nativeDisableSubstituteString(int index);

    protected static native int nativeReselectWord(char[] word, int len);
	
	/**
	 * Imports the user dictionary from a file path; the native result is ignored.
	 */
	public static final void sImportUDB(String targetFileName) {
		nativeImportUDB(targetFileName);
	}

	void dummyRunForFroyo(){
		nativeSelWordDonePure(1);
		nativeSelWordDone(1);
		nativeBuildCandList();
		nativeGetWCLString();
		nativeGetSubstituteString(1);
		nativeDisableSubstituteString(1);
		nativeGetCandCount();
		nativeEnableSpellCheck(true);
		nativeProcessKey(1);
		nativeProcessKeyOnly(1);
		nativeProcessTap(1, 1, 1);
		nativeProcessTapOnly(1,1,1);
		nativeGetCandString(1);
		nativeClearOneSymb();
		nativeClearAllSymb();
		nativeSetMultiTapMode();
		nativeSetAmbigiousMode();
		nativeSetMultiTapDone();
		nativeSetShiftMode(1);
		nativeSetKbdInfo(1, 1);
		nativeSetKbdPage(1);
		nativeAddSymbol(1);
		nativeAddSymbolOnly(1,1);
		nativeSetWordComplete(1);
		nativeSetAutoAppend(1);
		nativeSetWordPredict(1);
		nativeSetAutoSubstitute(1,1);
		nativeSetInputMode(1);
		nativeSetLanguage(1);
		nativeGetActiveWordIndex();
		nativeSetWordCompletePoint(1);
		nativeLockWord(1);
		nativeUDBAddWordByIdx(1);
		nativeUDBAddWord("".toCharArray(), 0);
		nativePreRegCorrect(1,1);		
		nativePreRegCorrectDone();
		nativeSetExactInList(1);
		nativeSetSelLstMode(1);
		nativeIsKnownWord("".toCharArray(),1);
		nativeASDBAddWord("".toCharArray(),"".toCharArray());
		nativeScanArticleForCustomWord("".toCharArray());
		nativeReselectWord("".toCharArray(),1);		
		nativeExportUDB("");
		nativeImportUDB("");
		nativeResetUDB();
		nativeDumpUDB();
		nativeSetMDB(1);
		nativeGetWordSrcType(1);
		nativeEnableWordStem(1);
		nativeEnableAutoDownshift(1);
	}

	/**
	 * Shows text as highlighted composing text, or commits it. The auto-completion markers are
	 * removed but text after '>' is kept, so "ab<cd>ef" becomes "abcdef". Committing also empties
	 * mSpanSB and sets imEditWordLen to 0; null text does nothing.
	 */
	void replaceInlineString(InputConnection InputConnection, String old_str, String text, boolean setHilite) throws AndroidException{
	 	    if (text != null) {
	 	        int autoCmp_Start = text.indexOf('<');
	 	        int autoCmp_End = text.indexOf('>');
	 	        if(-1 != autoCmp_Start && -1 !=autoCmp_End && autoCmp_Start < autoCmp_End)
	 	        {
	 	            if(text.length()==autoCmp_End+1)
	 	                text = text.substring(0,autoCmp_Start) + text.substring(autoCmp_Start+1, autoCmp_End);
	 	            else
	 	                text = text.substring(0,autoCmp_Start) + text.substring(autoCmp_Start+1, autoCmp_End)+ text.substring(autoCmp_End+1);
	 	        }
	 	            if(setHilite){
                mSpanSB.clear();
                mSpanSB.append(text);
	 	            if(-1 != autoCmp_Start && -1 !=autoCmp_End && autoCmp_Start < autoCmp_End)
                mSpanSB.setSpan(mHTCIMEInfo.UNDERLINE_SPAN,autoCmp_Start,autoCmp_End-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpanSB.setSpan(mHTCIMEInfo.getSapnBGColor(),0,mSpanSB.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpanSB.setSpan(mHTCIMEInfo.getSapnFGColor(),0,mSpanSB.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHTCIMM.setComposingText(mSpanSB,mSpanSB.length());
	 	        mIMData.imEditWordLen = text.length();
	 	            }else{
                mHTCIMM.commitText(text, text.length());
                mSpanSB.clear();
	 	              mIMData.imEditWordLen = 0;
	 	            }
	 	    }
	 	}       

	void finishComposingText(){
        // Leaves the composing text in the editor as it is, and resets the edit length to 0.
        mHTCIMM.finishComposingText();
        mIMData.imEditWordLen = 0;
	 	}

	void showInlineContent(InputConnection InputConnection, String word, boolean moveCursor){ 	
       try {
		    // Commits the word, logging any editor failure instead of passing it on.
		    replaceInlineString(InputConnection, "", word, false);
    			} catch (AndroidException e) {
			e.printStackTrace();
		}
	}	  
	
    /**
     * True when the last space was under 2000 ms ago and the two chars before the cursor are a
     * letter and a space. It is off for input type 11 and while editor completions are enabled.
     */
    protected boolean doubleSpaceForPreiod(InputConnection inputContext) {
        if ((mHTCIMMData.mInputMethodType != 11) && !mHTCIMMData.mIsIMFAutoCompletion && !mHTCIMMData.mIsIMFAutoCompletionPortrait) {
            if (inputContext != null) {
                if ( ((SystemClock.uptimeMillis() - mLastSpaceTime) < 2000) ) {
                    CharSequence str = mHTCIMM.getTextBeforeCursor(2);
                    if ( str != null && str.length() == 2 && Character.isLetter(str.charAt(0)) && str.charAt(1) == ' ') {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
	/**
	 * If the text before the cursor ends in ". ", the space is deleted, so "end. " followed by '!'
	 * gives "end.!".
	 */
	void doublePeriodPreprocess(){
        CharSequence textBeforCursor = mHTCIMM.getTextBeforeCursor(2, 0, 100);
        if(textBeforCursor!= null && textBeforCursor .length() >= 2 && textBeforCursor .charAt(0)=='.'&& textBeforCursor.charAt(1)==' '){
			mInputConnection.deleteSurroundingText(1,0);
        }
	} 


    /**
     * For editor completions the index is offset by IMFcompletions.length minus candidate_count;
     * the offset is 0 when both come from buildWCL_AutoCompleteText. Otherwise the raw engine
     * candidate is returned, markers included.
     */
    public String getWCLCand(int index, int idWCL) {   	
		String word = null;
        if(mHTCIMEInfo.isIMFAutoCompletion){
            int startAutocompletionindx = mHTCIMEInfo.IMFcompletions.length - candidate_count;
	    	if(startAutocompletionindx<0)
	    		return null;
	    	word = mHTCIMEInfo.IMFcompletions[index+startAutocompletionindx].getText().toString();
		}else{
        word = nativeGetCandString(index);
		}  
        return word;
    }
    
    public int getWCLCount(int idWCL) {
        // Engine lists are capped at 20 entries.
        return mHTCIMEInfo.isIMFAutoCompletion?candidate_count:Math.min(20, nativeGetCandCount());
    }
    
    @Override
    public void addUserWord(String addUserWord) {
        
        // Adds the word to the user dictionary and requests a backup.
        nativeUDBAddWord(addUserWord.toCharArray(), addUserWord.length());
        HTCIMMData.sBackupManager.dataChanged();
    }
    
    public int getPredictionMode() {   	
        return mMode;
    }
    
    protected void showToast(String word){
        Toast toast = Toast.makeText(mHTCIMM.getBaseContext(), word, Toast.LENGTH_SHORT);
        toast.show(); 
    }
     
    /**
     * Handles the non-word state for a single-candidate list. A newly unknown word gets the
     * non-word colours. An already flagged word is re-checked only after a delete, and if still
     * unknown the count jumps to the limit so it stops vibrating. Each call vibrates while flagged
     * and below HTCIMMData.nonwordVibrateTimes.
     */
    protected void nonWordNoSuggestionVibrate(int candidate_num, String newStr) throws AndroidException {
        if (candidate_num == 1) {
            if (isNonWordNoSuggestion()) {
                if (mNonwordDelFlag && isNonWordNoSuggestion()) {
                    setNonWordNoSuggestionStatus(!isKnowWord(newStr));

                    if (isNonWordNoSuggestion()) {
                        mVibrateCount = HTCIMMData.nonwordVibrateTimes;

                    } else {
                        mHTCIMEInfo.setSpanBGColorForce(mHTCIMEInfo.TYPED_SPAN);
                        mHTCIMEInfo.setSpanFGColorForce(mHTCIMEInfo.FG_TYPED_SPAN);
                    }
                }
            } else {
                /* no candidates, set non-word color */
                setNonWordNoSuggestionStatus(!isKnowWord(newStr));
    
                if (isNonWordNoSuggestion()) {
                    mHTCIMEInfo.setSpanBGColorForce(mHTCIMEInfo.NONWORD_SELECTION_SPAN);
                    mHTCIMEInfo.setSpanFGColorForce(mHTCIMEInfo.FG_NONWORD_SELECTION_SPAN);
                    replaceInlineString(mInputConnection, mDummyString, mPasteCandString, true);
                }
            }
    
            if (isNonWordNoSuggestion() && mVibrateCount < HTCIMMData.nonwordVibrateTimes) {    
                /* vibrate here */
                SIPUtils.playNonWordVibrationEffect(mVibrator, mVibratorPattern[HTCIMMData.nonwordVibratePeriod]);
                mVibrateCount++;
            }
            
            mNonwordDelFlag = false;
    
        } else {
            /* has candidates, reset non-word color to typed color, no vibrate */           
            if (isNonWordNoSuggestion()) {                
                // Any other count (0, or more than 1) restores the typed colours and resets the
                // vibration state.
                mHTCIMEInfo.setSpanBGColorForce(mHTCIMEInfo.TYPED_SPAN);
                mHTCIMEInfo.setSpanFGColorForce(mHTCIMEInfo.FG_TYPED_SPAN);
                replaceInlineString(mInputConnection, mDummyString, mPasteCandString, true);	    
            }
            
            clearNonWordVibrateCount();          
        }
    }
    
    /**
     * Also clears mIMData.imNonWord through setNonWordNoSuggestionStatus.
     */
    private void clearNonWordVibrateCount() {
        mNonwordDelFlag = false;
        setNonWordNoSuggestionStatus(false);
        mVibrateCount = 0;
    }
    
    private boolean isNonWordNoSuggestion() {
        return mHTCIMEInfo.isNonWordNoSuggestion;
    }
    
    private void setNonWordNoSuggestionStatus(boolean flag) {
        mHTCIMEInfo.isNonWordNoSuggestion = mIMData.imNonWord = flag;
    }  
     
    /**
     * Null counts as known. Otherwise a word is known if it matches an entry of the previous list,
     * markers removed, or if the engine knows it. Entry 0 is skipped on the QWERTY combinations.
     * The stripped list is written back to prev_selectionList.
     */
    private boolean isKnowWord(String word) {
        boolean ret = false;
        if (word == null) {
            ret = true;
        } else {
            if (mHTCIMEInfo.prev_selectionList != null) {
                mHTCIMEInfo.prev_selectionList = mHTCIMEInfo.prev_selectionList.replaceAll("[<>]", ""); 
    	        String[] words = mHTCIMEInfo.prev_selectionList.split("[\\|]");
                int numLoop = 0;
                // skip the first entry for these orientation / SIP combinations
                if (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2 || 
                    mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) {
                    numLoop = 1;
                }
                for (int i = numLoop; i < words.length; i++) {
                    if (word.compareTo(words[i]) == 0) {                
                        return true;
	}
                }
            }
        		ret = (nativeIsKnownWord(word.toCharArray(), word.length()) == 1);
        }
        
        return ret;        
   }

    /**
     * On the QWERTY combinations, handles a lower-case pick that is not the engine's advice but
     * equals the advised word ignoring case, such as "apple" against "Apple". The word is
     * reselected and confirmed again at exactWordPos.
     */
    private void promoteLowerCaseFREQ(int idxPromote, String wordPromote) {
        if (mHTCIMEInfo.selectionList != null && wordPromote != null && idxPromote != mHTCIMEInfo.idxEngAdvised) {        
	        if (wordPromote.compareTo(wordPromote.toLowerCase()) == 0) {
	            if (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2 || 
	                mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) {
	                // At most 21 pieces are produced, and the advised index selects the engine's
	                // word among them.
	                String[] words = mHTCIMEInfo.selectionList.split("[\\|]", 21);
	                String word_EngAdvis = words[mHTCIMEInfo.idxEngAdvised];
	            if (wordPromote.compareToIgnoreCase(word_EngAdvis) == 0) {
	                		nativeReselectWord(wordPromote.toCharArray(), wordPromote.length());
	                		nativeSelWordDonePure(mNativeInfo.exactWordPos);	                	
	            }
   }
		}
    }    
 }
    
    /**
     * Registers a receiver that cuts the article extra to LIMIT_SCAN_SIZE (1024) chars, sends it
     * to the engine's custom-word scan and logs the time taken.
     */
    private void scanArticleForCustomWord_ReceiverReg() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("htc.android.intent.action.SCAN_FOR_CUSTOM_WORD");
        
        mAddWordIntentReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            Log.i("ScanArticle","SCAN_FOR_CUSTOM_WORD broadcast received.");
	            
	            long timer_s = SystemClock.uptimeMillis();
	            String action = intent.getAction();
	            String article = intent.getStringExtra("article");
	            if("htc.android.intent.action.SCAN_FOR_CUSTOM_WORD".equals(action) && article != null) {
	                
	                // Limit the amount of text passed to the scan
	                if (article.length() > LIMIT_SCAN_SIZE) {
	                    article = article.substring(0, LIMIT_SCAN_SIZE);
                }
                    
	                Log.i("ScanArticle","Article size    = " + article.length()); 
	                Log.i("ScanArticle","Scan Article [Start]"); 
	             
	                nativeScanArticleForCustomWord(article.toCharArray());	                
	                
	                Log.i("ScanArticle","Scan Article [End]");	             
	            }
	            long timer_e = SystemClock.uptimeMillis();
	            Log.i("ScanArticle","[SCAN_FOR_CUSTOM_WORD!] scan article cost time : " + (timer_e-timer_s) + "ms");   
	        }
	    };
        mHTCIMM.registerReceiver(mAddWordIntentReceiver, filter);
    }    
    
    private void scanArticleForCustomWord_ReceiverUnReg() {
        mHTCIMM.unregisterReceiver(mAddWordIntentReceiver);
    }   
    
    public static final void sExportUDB(String targetFileName)
    {
        // Exports the user dictionary to a file path; the native result is ignored.
        nativeExportUDB(targetFileName);
    }

	
	/**
	 * Per-word state shared by the key handlers: four candidate indexes, current span colours,
	 * list strings, completions and the helper rules. clearWCL calls reset() after every commit or
	 * abandon.
	 */
	protected class HTCIMEInfo {
		
		/**
		 * Switches the SIP shift state to match the word at the cursor when that word is all caps
		 * or all lower case.
		 */
		public class SmartCAP {
			private static final boolean DEBUG_AutoCorrectCase = false;
			
			private int T_MIN_WORD_LEN = 2;
			
			private int mMaxDiagDataSize = 64;
			private StringBuilder mTarget  = new StringBuilder(mMaxDiagDataSize*2);
			
			private boolean apply = false;
			
			/**
			 * Only letters in the Basic Latin block count, so 'é' does not.
			 */
			private boolean isAlphabetLetter(char ch) {
				boolean rtv = false;
				if (Character.isLetter(ch)) {
					Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
					if (ub == Character.UnicodeBlock.BASIC_LATIN) {
						rtv = true;
					}
				}
				return rtv;
			}
			
			/**
			 * Does nothing while a word is composing or when the editor returns null. Example: a
			 * cursor inside "LOND|ON" gives "LONDON". With mShiftState 1 and no lower-case letter,
			 * the SIP is notified with 3; with another state and no upper-case letter, with 1.
			 */
			public void begin() {
				if (mPasteCandString != null) {
					return;
				}
				
				mTarget.setLength(0);
				CharSequence tbc = mHTCIMM.getTextBeforeCursor(mMaxDiagDataSize, 0, 100);
				CharSequence tac = mHTCIMM.getTextAfterCursor(mMaxDiagDataSize, 0, 100);
				if (tbc == null || tac == null) {
					return;
				}
				
				// Collect the word around the cursor
				int index;
				// The scan stops one place before the word's start, hence index+1 below.
				for (index=tbc.length()-1; index>=0; index--) {
					if (!Character.isLetterOrDigit(tbc.charAt(index))) {
						break;
					}
				}
				mTarget.append(tbc, index+1, tbc.length());
				for (index=0; index<tac.length(); index++) {
					if (!Character.isLetterOrDigit(tac.charAt(index))) {
						break;
					}
				}
				mTarget.append(tac, 0, index);
				
				if (mTarget.length() >= T_MIN_WORD_LEN) 
				{
					// If there is no alphabet in target, mark it as noLetterInTarget.
					Boolean noLetterInTarget = true;
					for (int i=0; i<mTarget.length(); i++) {
						char ch = mTarget.charAt(i);
						if (isAlphabetLetter(ch)) {
							noLetterInTarget = false;
							break;
						}
					}

					if (!noLetterInTarget) {
						// Handle case: London, LonDoN, LoNDON
						apply = true;
						
						if (mShiftState == 1) {
							for (int i=0; i<mTarget.length(); i++) {
								char ch = mTarget.charAt(i);
								if (Character.isLowerCase(ch)) {
									apply = false;
									break;
								}
							}
							
							if (apply) {
								mHTCIMMData.mCurrSIP.notify(1, 3, "");
							}
						} else {
							for (int i=0; i<mTarget.length(); i++) {
								char ch = mTarget.charAt(i);
								if (Character.isUpperCase(ch)) {
									apply = false;
									break;
								}
							}

							if (apply) {
								mHTCIMMData.mCurrSIP.notify(1, 1, "");
							}
						}
					}
				} // END of "if (mTarget.length() >= T_MIN_WORD_LEN)
			}

			public void end() {}
		}

		/**
		 * Adds a space after sentence punctuation when a pending word is committed with it.
		 */
		public class DelimiterRule {
			protected final int[] delimiters_nrml = new int[] {'.', ',', '!', '?', ';', ':', ')', '"'};
			protected final int[] delimiters_none = new int[] {};
			protected int[] delimiters;
			
			{
				// Starts with the normal set. changeMode switches to the empty set for every
				// value, after which only forceApply adds spaces.
				delimiters = delimiters_nrml;
			}
			
			void changeMode(int mode) {
				switch (mode) {
				case 1:
					delimiters = delimiters_none;
					break;
				case 2:
				case 3:
					delimiters = delimiters_none;
					break;
				default:
					Log.w("Eric_J", "[DelimiterRule.changeMode] unknown type("+mode+")! Apply none mode.");
					delimiters = delimiters_none;
				}
			}
			
			boolean isDelimiter(char symbol) {
				boolean rtv = false;
				for (int i=0; i<delimiters.length; i++) {
					if (symbol == delimiters[i]) {
						rtv = true;
						break;
					}
				}
				return rtv;
			}
			
			/**
			 * Example with the normal set: "hello" and '.' give "hello. ", an empty builder and
			 * '.' give ".", and '-' gives "hello-". forceApply treats every symbol as a delimiter.
			 * The builder is changed in place and returned.
			 */
			StringBuilder apply(StringBuilder in_strbdr, char symbol, boolean forceApply) {
				if (!forceApply) {
					for (int i=0; i<delimiters.length; i++) {
						// A delimiter gets a trailing space unless the builder is empty
						if (symbol == delimiters[i]) {
							return (in_strbdr.length() != 0)? in_strbdr.append(symbol).append(' ') : in_strbdr.append(symbol);
						} 
					}
					// The symbol is not in delimiters, just append it!
					return in_strbdr.append(symbol);
				} else {
					return (in_strbdr.length() != 0)? in_strbdr.append(symbol).append(' ') : in_strbdr.append(symbol);
				}
			}
		}
		
		/**
		 * Undo record for an autocorrection. save keeps the exact word, the word committed and the
		 * character typed after it. rollBack returns them once and arms mAutoAddWord, so the exact
		 * word is learnt if it is then committed unchanged.
		 */
		public class ReselectAD {
			private boolean mActive;
			private boolean mAutoAddWord;

			private String mExactedWord;
			private String mSuggestWord;
			private String mAppendedSym;
			
			private boolean mJustAccepted;
			
			public void save(String exactedWord, String suggestWord, String appendedSym) {
				mExactedWord = exactedWord;
				mSuggestWord = suggestWord;
				mAppendedSym = appendedSym;
				
				mActive = true;
				mJustAccepted = true;
			}
			
			public void clear() {
				mActive = false;
				mExactedWord = null;
				mSuggestWord = null;
				mAppendedSym = null;
				mAutoAddWord = false;
			}
			
			/**
			 * Returns {exact word, committed word without markers, appended symbol} and clears the
			 * record, or null when nothing is recorded.
			 */
			public String[] rollBack() {
				String[] ret;
				if (mActive) {
					ret = new String[] {
							mExactedWord,
							pureCandStr(mSuggestWord),
							mAppendedSym };
					mAutoAddWord = true;
					
					mActive = false;
					mExactedWord = null;
					mSuggestWord = null;
					mAppendedSym = null;
				} else {
					mAutoAddWord = false;
					ret = null;
				}
				return ret;
			}
			
			public boolean isActive() {
				return mActive;
			}
			
			public void clearActive() {
				mActive = false;
			}
			
			public boolean isAutoAdd() {
				return mAutoAddWord;
			}
			
			public void clearAutoAdd() {
				mAutoAddWord = false;
			}
			
			/**
			 * Learns the exact word only when a rollBack armed it, then shows a saved toast.
			 */
			public void AutoAddExactedWord() {
				if (mAutoAddWord) {
					String custom_word = nativeGetCandString(mNativeInfo.exactWordPos);
					mAutoAddWord = false;
					nativeUDBAddWordByIdx(mNativeInfo.exactWordPos);
					
					HTCIMMData.sBackupManager.dataChanged();
										
					showToast(custom_word + mHTCIMM.getBaseContext().getResources().getString(R.string.wcl_popup_msg_saved));
				}
			}
			
			/**
			 * False once after each save, then true until the next save.
			 */
			public boolean needReset_onUpdateSelection() {
				boolean res = !mJustAccepted;
				if (mJustAccepted) {
					mJustAccepted = false;
				}
				return res;
			}
			
			void checkPoint(KeyEvent event) {
				int keyCode = event.getKeyCode();
				int HiKeyCode = keyCode & 0xFF000000;
				int LoKeyCode = keyCode & 0x00FFFFFF;
				
				// If there is predefined word which can be Reselect, then check for button stroke
				if (mHTCIMEInfo.reselectAD.isActive()) {
					// Key codes 0x0701xxxx are function 1 (shift). A recorded undo survives only
					// shift and QWERTY delete; an armed auto-add survives only shift and QWERTY
					// space.
					if (  ((keyCode & 0xFFFF0000) != 0x07010000)
						&& !(HiKeyCode == 0x03000000 && mapQWERTYKdbIndex(LoKeyCode, false) == 103)
						&& !(HiKeyCode == 0x08000000 && mapQWERTYKdbIndex(LoKeyCode, true) == 103))
					{
						mHTCIMEInfo.reselectAD.clearActive();
					}
				} 
				// If there is a suggested word which can be auto add, then check for button stroke
				else if (mHTCIMEInfo.reselectAD.isAutoAdd()) {
					if ( ((keyCode & 0xFFFF0000) != 0x07010000)
						&& !(HiKeyCode == 0x03000000 && mapQWERTYKdbIndex(LoKeyCode, false) == 104)
						&& !(HiKeyCode == 0x08000000 && mapQWERTYKdbIndex(LoKeyCode, true) == 104))
					{
						mHTCIMEInfo.reselectAD.clearAutoAdd();
					}
				}				
			}
		}

        /**
         * Keeps the original exact word after it was replaced by a suggestion,
         * so the replacement can be rolled back.
         */
        public class AutoSubstitute {
        	private String OriginalWord;
        	private boolean active;
        	
        	public void save(String orgWord) {
        		OriginalWord = orgWord;
        		active = true;
        	}
        	
        	public void clear() {
        		active = false;
        		OriginalWord = null;
        	}
        	
        	/*
        	 * Return the original word if the state was activated
        	 * otherwise, return the parameter
        	 */
        	public String rollBack(String defString) {
        		// One-shot: the saved word is returned once, and later calls return defString.
        		String s = (active)? OriginalWord : defString;
        		
        		active = false;
        		OriginalWord = null;
        		
        		return s;
        	}
        	
        	public boolean isActive() {
        		return active;
        	}
        }
	
        public static final int INVALID_INDEX = -1;
        
		protected BackgroundColorSpan currentBgSpan;
		protected ForegroundColorSpan currentFgSpan;

        /**
         * Engine's active candidate index, as read after the last update.
         */
        public int idxEngAdvised;
        /**
         * Index of the candidate shown inline; commits confirm this index in the engine.
         */
        public int idxPastedCand;
        /**
         * Index this class advises after FamousWordRule; commits switch to it unless the highlight
         * moved.
         */
        public int idxIMEAdvised;
        /**
         * Highlighted list index, moved by navigation; isSuggestionRejected compares it with the
         * advised index.
         */
        public int idxWCLActived;
        /**
         * One shared span instance per colour. setSpanBGColor and setSpanFGColor compare these
         * objects by identity, so they must not be recreated.
         */
        public final UnderlineSpan UNDERLINE_SPAN = new UnderlineSpan();
		public final BackgroundColorSpan SELECTION_SPAN = new BackgroundColorSpan(0xE680D040);
		public final BackgroundColorSpan TYPED_SPAN    = new BackgroundColorSpan(0xE6B0B0B0);
		public final BackgroundColorSpan NONWORD_SELECTION_SPAN  = new BackgroundColorSpan(0xE6F86800);
		public final BackgroundColorSpan EXACTWORD_SPAN  = new BackgroundColorSpan(0x00000000);

		public final ForegroundColorSpan FG_SELECTION_SPAN = new ForegroundColorSpan(0xFFFFFFFF);
		public final ForegroundColorSpan FG_TYPED_SPAN    = new ForegroundColorSpan(0xFF000000);
		public final ForegroundColorSpan FG_NONWORD_SELECTION_SPAN  = new ForegroundColorSpan(0xFF000000);
		public final ForegroundColorSpan FG_EXACTWORD_SPAN  = new ForegroundColorSpan(0xFF000000);

        
        /**
         * True while the composing word is unknown and has no suggestion. It keeps the non-word
         * colours sticky.
         */
        public boolean isNonWordNoSuggestion;
        /**
         * Candidates separated by '|', possibly with '<' '>' markers; prev_selectionList keeps the
         * last list with more than one entry.
         */
        public String selectionList;
        public String prev_selectionList;
        public FamousWordRule famousWordRule;
        public CompletionInfo[] IMFcompletions;

        /**
         * Set by Normal4PDSwitch.judge through setPrecedingWord, and read by the WordPair
         * preconditions.
         */
        private boolean isBeginningOfSentence = false;
        private String precedingWord = null;
        public boolean isIMFAutoCompletion = false;
        
        public PDSwitch mPDSwitch = new PDSwitch();
        public AutoSubstitute autoSubstitute = new AutoSubstitute();
        public ReselectAD reselectAD = new ReselectAD();
        public DelimiterRule delimiterRule = new DelimiterRule();
        public SmartCAP smartCAP = new SmartCAP();
        
		public HTCIMEInfo() {
			reset();
			reselectAD.clear();

		}
		
		/**
		 * Clears the per-word state but keeps the undo record, so the record that the space path
		 * saves outlives the clearWCL that follows it.
		 */
		public void reset() {
			selectionList = null;
            prev_selectionList = null;
			idxEngAdvised = INVALID_INDEX;
			idxIMEAdvised = INVALID_INDEX;
			idxWCLActived = INVALID_INDEX;
			idxPastedCand = INVALID_INDEX;
			currentBgSpan = TYPED_SPAN;
			currentFgSpan = FG_TYPED_SPAN;
			resetSentenceInfo();
			autoSubstitute.clear();
            IMFcompletions = null;
            isIMFAutoCompletion = false;
		}
		
		void resetSentenceInfo() {
			isBeginningOfSentence = false;
			precedingWord = null;
		}

		protected void setPrecedingWord(String word) {
			precedingWord = word;
			if (word == null) {
				isBeginningOfSentence = true;
			} else {
				isBeginningOfSentence = false;
			}
		}
		
		protected boolean isBeginningOfSentence() {
			// Throws UnsupportedOperationException outside mode 1.
			if (mMode != 1) {
				throw new UnsupportedOperationException("[HTCIMEInfo.isBeginningOfSentence] Not support in this mode! " +
						" (mMode="+mMode+")");
			} else {
				return isBeginningOfSentence;
			}
		}
		
		protected void setSpanBGColor(BackgroundColorSpan newSpan) {
			// The non-word colour is sticky: this setter leaves it in place, and only the Force
			// setters or reset replace it.
			if (currentBgSpan != NONWORD_SELECTION_SPAN) {
				currentBgSpan = newSpan;
			}
		}
		
		protected void setSpanBGColorForce(BackgroundColorSpan newSpan) {
			currentBgSpan = newSpan;
		}
		
		protected BackgroundColorSpan getSapnBGColor() {
			return currentBgSpan;
		}
		
		protected void setSpanFGColor(ForegroundColorSpan newSpan) {
			if (currentFgSpan != FG_NONWORD_SELECTION_SPAN) {
				currentFgSpan = newSpan;
			}
		}
		
		protected void setSpanFGColorForce(ForegroundColorSpan newSpan) {
			currentFgSpan = newSpan;
		}
		
		protected ForegroundColorSpan getSapnFGColor() {
			return currentFgSpan;
		}		
		
    	boolean isQWERTY() {
    		// The two QWERTY combinations: orientation 0 with SIP 2, or orientation 1 with SIP 0.
    		// Several handlers repeat the same test inline.
    		return mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID== 2
				|| mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID== 0;
    	}    	
    	/**
    	 * return true for PQWERTY in Portrait mode, false in other case
    	 */
    	boolean isPQWERTY() {
    		return mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID== 2;
    	}

    	/* Feature for less-word accuracy improvement */
    	public class FamousWordRule {
    		/**
    		 * Searched with Arrays.binarySearch, so entries must stay sorted by unCommonWord, and
    		 * each commonWords array must be sorted too.
    		 */
    		WordPair[] wordPairs = new WordPair[] {
    				new WordPair("di", new String[] {"do"}),
    				new WordPair("dint", new String[] {"don't"}),
    				new WordPair("ee", new String[] {"we"}),
    				new WordPair("foe", new String[] {"for"}),
    				new WordPair("id", new String[] {"is", "of"}),
    				new WordPair("mow", new String[] {"now"}),
    				new WordPair("np", new String[] {"no"}),
    				new WordPair("ti", new String[] {"to"}),
    				new WordPair("un", new String[] {"in"}),
    				new WordPair("vis", new String[] {"via"}),
    				new WordPair("yo", new String[] {"to"})
    		};

    		public FamousWordRule() {
    			buildWordPairs();
    		}

    		void dump_wordPairs() {
    			StringBuffer line = new StringBuffer();
    			for (int i=0; i< wordPairs.length; i++) {
    				line.replace(0, line.length(), "#"+i+" "+wordPairs[i].unCommonWord +": "+ wordPairs[i].commonWords[0]);
    				for (int j=1; j< wordPairs[i].commonWords.length; j++) {
    					line.append( ", "+wordPairs[i].commonWords[j]);
    				}
    				Log.i("Eric_debug", line.toString());
    			}
    		}

    		/**
    		 * Returns the index to advise. The engine's choice is kept unless the feature flag is
    		 * on, there are at least two candidates and the exact word is first. The engine must
    		 * also have advised the exact word, or the next entry in the AE case. Example: exact
    		 * "ti", candidate 1 "to", engine advice 0 returns 1.
    		 */
    		int getQWSuggestion(NativeInfo mNativeInfo) {
    			int idxEngAdvised;

    			if (!HTCIMMData.sFeature_LessWordAccuracyImprove) {
    				idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    			} else {
    				int candCount = nativeGetCandCount();
    				if (candCount < 2) {
    					idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    				} else if (mNativeInfo.exactWordPos != 0) {
    					Log.e("XT9IME", "[FamousWordRule.getQWSuggestion] Illeagal! Because exact word is not at the first position, skip FamousWordRule.");
    					idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    				} else {        		
    					boolean isAECase;
    					if (nativeGetWordSrcType(mNativeInfo.exactWordPos) == 0x81) {
    						isAECase = true;
    					} else {
    						isAECase = false;
    					}

    					String exactWord = nativeGetCandString(mNativeInfo.exactWordPos);

    					int secondCandIdx;
    					if (!isAECase) {
    						secondCandIdx = 1;
    						String twinWord = nativeGetCandString(secondCandIdx);
    						// if either exactWord or twinword is not the same spell, then return native suggest index
    						if (exactWord.compareToIgnoreCase(twinWord) == 0) {
    							// twin word (spell same as exact word)
    							secondCandIdx++;
    						} else if(HTCIMEInfo.this.idxEngAdvised!=mNativeInfo.exactWordPos) {
    							return HTCIMEInfo.this.idxEngAdvised;
    						}
    					} else {
    						secondCandIdx = 2;
    						if (HTCIMEInfo.this.idxEngAdvised != mNativeInfo.exactWordPos+1) {
    							return HTCIMEInfo.this.idxEngAdvised;
    						}
    					}

    					if (secondCandIdx >= candCount) {
    						idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    					} else if (exactWord.compareTo(exactWord.toUpperCase()) == 0) { // _this_ is all upper case
    						idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    					} else {
    						WordPair exactWordInPair = new WordPair(exactWord.toLowerCase(), new String[] {});
    						int pos = Arrays.binarySearch(wordPairs, exactWordInPair, new UCWordComparator()); 
    						if (pos < 0) { // _this_ exactword is not un-common word
    							idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    						} else if (wordPairs[pos].getPermission() == false) { // You do _Not_ have permission to advice
    							idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    						} else { // you have permission
    							String secondCand = nativeGetCandString(secondCandIdx);
    							if (Arrays.binarySearch(wordPairs[pos].commonWords, secondCand.toLowerCase(), new CWordComparator()) < 0) {
    								// The secondCand is not in the commonWords
    								idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    							} else { // The secondCand is in the commonWords
    								idxEngAdvised = secondCandIdx;

    							} // END of "if... else ...": (Arrays.binarySearch(wordPairs[pos].commonWords, secondCand.toLowerCase(), new CWordComparator()) < 0)
    						} // END of "if... else ...": wordPairs[pos].getPermission() == false
    					} // END of "if... else ...": exactWord.compareTo(exactWord.toUpperCase()) == 0
    				} // END of "if... else ...": candCount < 2
    			}

    			return idxEngAdvised;
    		}

    		// ############ Declare Word Pair and Comparator for this rule #############
    		private class WordPair {
    			/**
    			 * Precondition types.
    			 */
    			public static final int PC_NULL = 0;
    			public static final int PC_BEGS = 1;
    			public static final int PC_N_BEGS = 2;

    			public String unCommonWord;
    			public String[] commonWords;

    			private int preconditionType;

    			public WordPair(String ucm, String[] cm) {
    				this(ucm, cm, PC_NULL);
    			}
    			public WordPair(String ucm, String[] cm, int type) {
    				unCommonWord = ucm;
    				commonWords = cm;
    				preconditionType = type;			
    			}

    			/**
    			 * PC_BEGS allows the swap only at a sentence start and PC_N_BEGS only elsewhere;
    			 * every pair in the table uses PC_NULL.
    			 */
    			boolean getPermission() {
    				boolean rtv = true;

    				switch (preconditionType) {
    				case PC_NULL:
    					rtv = true;
    					break;

    				case PC_BEGS:
    					rtv = isBeginningOfSentence();
    					break;

    				case PC_N_BEGS:
    					rtv = !isBeginningOfSentence();
    					break;

    				default:
    					rtv = true;
    				}

    				return rtv;
    			}
    		}

    		private class UCWordComparator implements Comparator<WordPair> {
    			@Override
    			public int compare(WordPair arg0, WordPair arg1) {
    				return arg0.unCommonWord.compareTo(arg1.unCommonWord);
    			}
    		}

    		/*
    		 * The common word comparator only need to know if there is word equal to arg0
    		 */
    		private class CWordComparator implements Comparator<String> {
    			@Override
    			public int compare(String arg0, String arg1) {
    				return arg0.compareTo(arg1);
    			}
    		}

    		void buildWordPairs() {
    		}

    	} /* END of *class* FamousWordRule */
	}

	/**
	 * PDSwitch listener installed by hanldeDBContentSensitive. judge decides whether the text
	 * before the cursor allows a new word, and records the preceding word for the FamousWordRule
	 * preconditions.
	 */
	public class Normal4PDSwitch implements PDSwitch.OnDiagnoseListener {
		final static String CLASS_NAME = "Normal4PDSwitch";
		
		@Override
		public void noiseFilter(SpannableStringBuilder befCursorText) {
		}
		
		@Override
		public boolean judge(SpannableStringBuilder befCursorText, int keyType) {
			// If the pasted candidate exist, don't discard previous word.
			if (mPasteCandString == null) {
				// If there is letter before cursor, skip it
				if (befCursorText.length()>0) {
					// Examples: "end. " yields a null last word, so the next word starts a
					// sentence; "the " records "the"; "the" ends in a letter and returns false.
					char lastCh = befCursorText.charAt(befCursorText.length()-1);
					if (Character.isLetterOrDigit(lastCh)) {
						return false;
					} else {
						String lastWord = getLastWord(befCursorText);
						mHTCIMEInfo.setPrecedingWord(lastWord);
					}
				} 
				else if (befCursorText.length()==0) {
					mHTCIMEInfo.setPrecedingWord(null);
				}
			} 
			
			return true;
		}
		
		/**
		 * Skips trailing whitespace and returns null if nothing remains or the last non-space char
		 * is not a letter or digit. Otherwise it returns the run of letters and digits that ends
		 * there; "Hello world  " gives "world".
		 */
		public String getLastWord(SpannableStringBuilder befCursorText) {
			SpannableStringBuilder	tbc = befCursorText;	// for short name
			int front, rear, index;
			String lastWord;
			
			
			// Find the rear where the word end
			for (front=tbc.length()-1; front>=0; front--) {
				if (!Character.isWhitespace(tbc.charAt(front))) {
					break;
				}
			}
			
			if ( front == -1 ) {
				return null;
			}
			
			if ( !Character.isLetterOrDigit(tbc.charAt(front)) ) {
				return null;
			}
			
			rear = front;	// Here rear is a non-whitespace character position
			// Find the front
			for (index=front; index>=0; index--) {
				if (!Character.isLetterOrDigit(tbc.charAt(index))) {
					break;
				}
			}
			
			front = index + 1;
			
			lastWord = befCursorText.subSequence(front, rear+1).toString();
			return lastWord;
		}
	}
	
    /**
     * Key types stored in QW_KEYMAP, and in QW_KDBMAP for non-letter keys.
     */
    public static class KeyType {
    	public static final int NONE = 100;
    	public static final int CHAR = 101;
    	public static final int SYM = 102;
    	public static final int DEL = 103;
    	public static final int SPACE = 104;
    	public static final int NEWLINE = 105;
    }
}
