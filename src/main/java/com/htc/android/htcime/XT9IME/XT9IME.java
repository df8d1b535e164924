package com.htc.android.htcime.XT9IME;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.R;

/**
 * init must run before startInput; each startInput and finishInput resets the per-field state and
 * clears the word candidate list.
 */
public class XT9IME implements IHTCIM {

    private static final int mMultiTapInputSequSize = 128;
    private static int sCurrKbdID = 0;

    private static final String IM_LABEL = "";

    HTCIMData mIMData = new HTCIMData();
    HTCIMEService mHTCIMM = null;
    HTCIMMData mHTCIMMData = null;
    InputConnection mInputConnection = null;
    String mAppName = null;
    IBinder mAppToken = null;

    protected static final int MODE_XT9 = 1;
    protected static final int MODE_ABC = 2;

    public static final int QW_WORD_PREDICT_POINT=1;
    public static final int QW_VALID_SEL_LST_RANGE=2;

    protected static final int QW_WORD_COMPLETE_POINT=2;

    /**
     * Entries of -1 mark indices with no mapping.
     */
    protected static final int PHKD_KDBMAP[] = {-1, 0, 1, 2,-1,-1, 3, 4, 5,-1,-1, 6, 7, 8, 67,-1,-1,-1, 62,-1,-1, 66};
    protected static final int CMQW_KDBMAP_VER1[] =
            {-1, 0, 1, 2, 3, 4,-1, 5, 6, 7, 8, 9,-1, 10, 11, 12, 13, 67,-1,-1,-1, 62,-1,-1, 66};
    /**
     * Same as VER1 without its leading -1, so every mapping sits one index earlier. VER1 has 25
     * entries and VER2 has 24.
     */
    protected static final int CMQW_KDBMAP_VER2[] =
            {0, 1, 2, 3, 4,-1, 5, 6, 7, 8, 9,-1, 10, 11, 12, 13, 67,-1,-1,-1, 62,-1,-1, 66};
    protected int[] CMQW_KDBMAP = CMQW_KDBMAP_VER1;
    /**
     * Legal even though the WWE tables are declared further down, because static fields are set
     * when the class loads, before any instance initialiser runs.
     */
    protected int[] QW_KEYMAP = QW_KEYMAP_WWE;
    protected int[] QW_KDBMAP = QW_KDBMAP_WWE;
    /**
     * Static, so the style read by the most recent init applies to every instance.
     */
    private static int   sFeature_CompactQWERTYStyle = 0;
    private final int[][] COMPACTQWERTSTYLEMAP = new int[][] { CMQW_KDBMAP_VER1, CMQW_KDBMAP_VER2 };
    public static final int[] QW_KEYMAP_WWE =
        {
            101,  101,  101,  101,  101,  101,  101,  101,  101,  101,
            101,  101,  101,  101,  101,  101,  101,  101,  101,  100,
            101,  101,  101,  101,  101,  101,  101,  103,  100,  100,
            102,  104,  102,  100,  105,  102,  102,  102,  102
        };

    public static final int[] QW_KEYMAP_RUS =
        {
            101,  101,  101,  101,  101,  101,  101,  101,  101,  101,
            101,  101,  101,  101,  101,  101,  101,  101,  101,  101,
            101,  101,  101,  101,  101,  101,  101,  101,  101,  100,
            101,  102,  102,  102,  101,  101,  101,  103,  100,  100,
            102,  104,  102,  100,  105,  102,  102,  102,  102
        };

    /**
     * Aligned by index with QW_KEYMAP_WWE, 39 entries each. Every 101 there meets the next running
     * number here, and every 100 meets -1, so keep both tables the same length.
     */
    public static final int[] QW_KDBMAP_WWE =
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,15,16,17,18,-1,
             19,20,21,22,23,24,25,103,-1,-1,102,104,102,-1,105,-1,-1,-1,
              -1
        };

    /**
     * Aligned by index with QW_KEYMAP_RUS, 49 entries each. Every 101 there meets the next running
     * number here, and every 100 meets -1.
     */
    public static final int[] QW_KDBMAP_RUS =
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,15,16,17,18,19,
        20,21,22,23,24,25,26,27,28,-1,29,102,102,102,30,31,32,103,-1,-1,
        102,104,102,-1,105,-1,-1,-1,-1
        };

    public static final String[] mSpecTerms = {".net", ".com", ".org", ".gov", ".edu", ".tw", ".cn", ".jp", ".fr",
            ".es", ".de", ".it", ".se", ".ru", ".pl", ".no", ".nl", ".dk", ".cz"};

    /**
     * Static, so the last space time is shared by all instances.
     */
    protected static long mLastSpaceTime = 0;
    private static final long DOUBLE_SPACE_INTERVAL = 2000;
    protected boolean mAutoAppend;

    private static final int INVALID_POS = -1;

    public static final int MAX_WORD_LEN = 64;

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
    protected int candidate_count = 0;

    protected int mMode = MODE_XT9;

    protected boolean mAutoSubstitute;
    protected static final int QW_WORD_COMPLETE_LEN_LMT=0;


    protected static final int QW_SC_AUTO_SWITCH_POINT=5;


    public enum WCLSELECTION{
    WORDS,
    DROP_DOWN_BUTTON,
    ADD_WORD_BUTTON,
    CLOSE_BUTTON, WCL_ADDWORD_BTN};
    protected boolean mWordComplete;
    protected boolean mMultitapWordComplete;
    protected boolean mSpellCorrect;
    protected boolean mNextWordPredict;

    /**
     * Colours are ARGB. Alpha 0xe6 (230 of 255) is about 90% opaque, and EXACTWORD_HILITE_COLOR 0
     * is fully transparent.
     */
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

   protected boolean mQW_DsblPd_Word = false;

    protected boolean mWCLDisplay = false, mWCLSelChange = false;

    private boolean enableOnFlyAddWord = true;
    protected boolean mAddWord;
    private char[] mMultiTapInputSequ;
    private int mMultiTapInputSequIndex = 0;

    protected int mShiftState = 1;

    /**
     * (-1, -1) serves as the no-position value, matching INVALID_POS.
     */
    protected final Position DummyPos  = new Position(-1, -1);
    protected WCLSELECTION mWCLSELECTION = WCLSELECTION.WORDS;
    static final protected String DEBUG_TAG2 = "Eric_debug";


    public static final String INTENT_SCAN_FOR_CUSTOM_WORD = "htc.android.intent.action.SCAN_FOR_CUSTOM_WORD";
    public static final String INTENT_SCAN_FOR_CUSTOM_WORD_CONTENT = "article";

    public static final boolean TIMER_OF_SCAN_FOR_CUSTOM_WORD = true;
    public static final boolean DEBUG_SCAN_FOR_CUSTOM_WORD = false;
    public static final boolean DUMP_SCAN_FOR_CUSTOM_WORD = true;

    BroadcastReceiver mAddWordIntentReceiver;

    protected SpannableStringBuilder mSpanSB;

    protected boolean mNonwordDelFlag = false;

  //constant data for keyboard
    public static CharSequence[] QWERTY_Text_Lower = null;
    public static CharSequence[] QWERTY_Text_Upper = null;
    public static CharSequence[] QWERTY_LP_Text = null;

    public static CharSequence[] L_QWERTY_Text_Lower = null;
    public static CharSequence[] L_QWERTY_Text_Upper = null;
    public static CharSequence[] L_QWERTY_LP_Text = null;
  //end of constant data for keyboard

    protected static int LIMIT_SCAN_SIZE = 1024 ;

    static {
        try {
            System.loadLibrary("t9");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("WARNING: Could not load libt9.so");
        }
    }

    public static final CharSequence Xt9QWL1Text[] = {
                                            "1","2","3","4","5","6","7","8","9","0",
                                            "!","@","#","$","%","^","&","*","-","/",
                                            ";",":","'",",",".","?","","","","",".com",
                                            "/",".","@",".","_","123",""};

    public static final CharSequence GER_Xt9QWL1Text[] = {
                                            "1","2","3","4","5","6","7","8","9","0",
                                            "ä","ß","+","*","#","%","ü","‘","ö",".",
                                            "\"","!","?","/","_","-",":","","","",".com",
                                            "/",".","@",".","_","123",""};

    /**
     * 39 entries, the same count as QW_KEYMAP_WWE; the French, German and Greek tables also hold
     * 39, and the Russian ones hold 49 like QW_KEYMAP_RUS. Empty strings mark keys with no label.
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



    public XT9IME()
    {
        mNativeInfo= new NativeInfo();
        mHTCIMEInfo = new HTCIMEInfo();
        // The runtime simple name lets each subclass report its own name, and it decides the
        // famous-word check in init.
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
        loadConstant(htcIMM.getBaseContext());
        // Must come after loadConstant, which sets the index. A resource value other than 0 or 1
        // throws ArrayIndexOutOfBoundsException here, since the table holds only two styles.
        CMQW_KDBMAP = COMPACTQWERTSTYLEMAP[sFeature_CompactQWERTYStyle];
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        AssetManager am = mHTCIMM.getBaseContext().getResources().getAssets();
        nativeInitial(am);
        boolean doNotRun = true;
        if (!doNotRun)
            dummyRunForFroyo();
        mPasteCandString = null;
        mAddWord = false;
        // The 128-char multitap buffer is allocated only when on-the-fly word adding is enabled.
        // Its index goes back to 0 on every startInput and finishInput.
        if (enableOnFlyAddWord)
        {
            mMultiTapInputSequ = new char[mMultiTapInputSequSize];
            mMultiTapInputSequIndex = 0;
        }
        mSpanSB = new SpannableStringBuilder();
        scanArticleForCustomWord_ReceiverReg();
        // imName comes from getSimpleName, so a subclass with any other name keeps whatever
        // famousWordRule HTCIMEInfo starts with.
        if (mIMData.imName.compareTo("XT9IME") == 0 || mIMData.imName.compareTo("XT9IMETutorial") == 0 )
            mHTCIMEInfo.famousWordRule = mHTCIMEInfo.new FamousWordRule();
    }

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

    @Override
    public void finishInput() {
        if (mQW_DsblPd_Word)
        {
            mQW_DsblPd_Word = false;
        }

        if (enableOnFlyAddWord)
            mMultiTapInputSequIndex = 0;
        // Native symbols are cleared only while a paste candidate string is pending; startInput
        // clears them unconditionally.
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
        // Needs init to have run first, because mHTCIMMData and mHTCIMM stay null until then.
        mHTCIMMData.mCurrPriIMID = 0;

        if (mQW_DsblPd_Word)
        {
            mQW_DsblPd_Word = false;
        }

        if (enableOnFlyAddWord)
            mMultiTapInputSequIndex = 0;

        // The connection is fetched afresh on each start, so one left over from an earlier field
        // is not reused.
        setInputConnection(mHTCIMM.getCurrentInputConnection());
        // Native symbols are cleared on every start, whereas finishInput clears them only while a
        // paste candidate is pending.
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
        // An interruption commits the current suggestion rather than discarding it.
        acceptSuggestion();
    }
    protected NativeInfo mNativeInfo;
    protected HTCIMEInfo mHTCIMEInfo;

    protected final String CLASS_NAME = "XT9IME";



    public static final CharSequence P12L1Text[] =
        {"\"", "1", "2", "3", "+", "", "4", "5", "6", "-",
            "", "7", "8", "9", "", "", "", ";", "0", ":", "", "", "", "", "", ""};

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
     * Six patterns, each with a zero first entry followed by a length that rises from 50 to 1000.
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
    private byte mVibrateCount = 0;

    EnlargeKeyInfo enlargeKeyCache = new EnlargeKeyInfo();
    boolean disableKeyEnlarge = false;

    class EnlargeKeyInfo
    {
        int SIP_key_corec, SIP_key_orign;

        EnlargeKeyCache cache = new EnlargeKeyCache();

        /**
         * -1 marks no original key, no corrected key and no suggestion index; the candidate count
         * goes back to 0.
         */
        void reset(){ SIP_key_orign = -1; SIP_key_corec = -1; cache.cand_cnt = 0; cache.engSug_Idx = -1; }

        class EnlargeKeyCache {
            int  cand_cnt, engSug_Idx;
        }
    }
    boolean isKeyEnlarge = false;
}
