/*
 * Holds the shared state of the input method engine and the integer ID tables its parts exchange.
 * The static fields carry process-wide settings and feature switches. The instance fields carry
 * per-session state: the current input connection and editor info, the soft input panel (SIP)
 * objects for each orientation, cursor and composing positions, and the two word-candidate slots.
 * Most IDs are meaningful only with an orientation, so the lookup methods take one: the ID search
 * scans mLandSIP or mPortSIP by reference, and the name lookup turns that index into a label. The
 * alphabet checks read mCurrSIP, so mCurrSIP must be assigned before they are called in a branch
 * that reads it.
 */
package com.htc.android.htcime;

import android.app.backup.BackupManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.PPIME.PPConfigProperty;
import com.htc.android.htcime.ezsip.handwriting.PPStroke;
import com.htc.android.htcime.ui.TutorialBubbles;

import java.lang.reflect.Array;
import java.util.Calendar;

@SuppressWarnings("unused")
public class HTCIMMData {

    /**
     * Groups input-method IDs 0, 1 and 7 (IMM_INPUTMETHOD_XT9, IMM_INPUTMETHOD_TTRL_XT9 and
     * IMM_INPUTMETHOD_XT9_AC); it is final, but its elements can still be changed.
     */
    public static final int[] sRecyclableIME = new int[] {
                                                   HTCIMMData.IMM_INPUTMETHOD_XT9, HTCIMMData.IMM_INPUTMETHOD_TTRL_XT9, HTCIMMData.IMM_INPUTMETHOD_XT9_AC
                                               };

    /**
     * Connection to the editor of the current session; oldInputConnection beside it holds a second
     * reference, and both start null.
     */
    public InputConnection mInputConnection = null;

    public InputConnection oldInputConnection = null;

    public static float sHtcSenseVer = 0;

    /**
     * Static, so every instance sees one model ID; it defaults to 4 until assigned.
     */
    public static int sModelID = HTCIMMData.IMM_MODEL_ID_HERO;

    public static int mHTCIMMViewHeight = 0;

    /**
     * Static current engine shared by all instances, unlike the per-instance mIM array below.
     */
    public static IHTCIM mCurrIM = null;

    public static int mLanguage = 0;

    public IHTCIM[] mIM = null;

    public int[] mXT9ModuleByType = null;

    /**
     * Display size defaults to 320 by 480 until code elsewhere stores the real size; both fields
     * are static.
     */
    public static int mDisplayWidth = 320;

    public static int mDisplayHeight = 480;

    /**
     * The feature switches from here to sFeature_HWKB_ChineseSupport all start false and are
     * static, so a change applies process-wide.
     */
    public static boolean sFeature_XT9ACmodule = false;

    public static boolean sFeature_LessWordAccuracyImprove = false;

    public static boolean sFeature_AutoSwitchSpellingCheck = false;

    public static boolean sFeature_VoiceInput_Enable = false;

    public static boolean sFeature_Tips_Enable = false;

    public static boolean sFeature_Fake_MultiTouch_Enable = false;

    public static boolean sFeature_CMCC_Request = false;

    public static boolean sFeature_HWKB_ChineseSupport = false;

    /** Second keyboard language, -1 for none. */
    public static int m2ndLanguage = -1;

    /**
     * Prediction and spelling settings; only mWordComplete, mMultitapWordComplete, mAutoSubstitute
     * and mQWERTYWordComplete start true.
     */
    public static boolean mContentTypePredictionMode = false;

    public static boolean mHWQWERTYPrediction = false;

    public static boolean mCPNoXT9DeftPredict = false;

    public static boolean mCPEnableContNxtPredict = false;

    public static boolean mSpellingCheck = false;

    public static boolean mWordComplete = true;

    public static boolean mMultitapWordComplete = true;

    public static boolean mAutoSubstitute = true;

    public static boolean mNextWordPredict = false;

    public static boolean mAutoAppend = false;

    public static boolean mQWERTYPrediction = false;

    public static boolean mQWERTYSpellingCheck = false;

    public static boolean mQWERTYWordComplete = true;

    /**
     * Landscape SIP objects, null until allocated elsewhere; the ID lookup indexes slots 0 to 8
     * (MAX_IMM_SIP_LAND), so a non-null array shorter than 9 throws ArrayIndexOutOfBoundsException
     * when no earlier slot matches.
     */
    public IHTCSIP[] mLandSIP = null;

    public int[] mLandSIPPreferredIME = null;

    public int[] mLandSIPByType = null;

    public boolean[] mLandWCLVisibleByType = null;

    /**
     * Portrait SIP objects, null until allocated; the ID lookup reads slots 0 to 22
     * (MAX_IMM_SIP_PORT), so the array needs at least 23 entries unless a match comes first.
     */
    public IHTCSIP[] mPortSIP = null;

    public int[] mPortSIPPreferredIME = null;

    public int[] mPortSIPByType = null;

    public boolean[] mPortWCLVisibleByType = null;

    public int[] mAutoCapitalizeByType = null;

    /**
     * Panel in use; isQwertyAlphabet dereferences it in every case, and the 12-key and 20-key
     * checks dereference it only in portrait.
     */
    public IHTCSIP mCurrSIP = null;

    /**
     * Boxed Boolean set through autoboxing, so it can also hold null, unlike the primitive flags.
     */
    public Boolean mForceUpdateSIP = false;

    public static String mLocaleLanguageNow = "en";

    public int mInputMethodType = IMM_INPUTMETHOD_XT9;

    public int mShowFlag;

    /**
     * Starts in landscape (1); isQwertyAlphabet sends any value other than portrait (0) down its
     * landscape branch.
     */
    public int mOrientation = IMM_ORIENTATION_LANDSCAPE;

    public int mAutoCapMode = IMM_AUTOCAP_MODE_NONE;

    public EditorInfo mInputFieldAttribute = null;

    // define htc if attribute
    public static final int TYPE_TEXT_HTC_FLAG_IME_CURSOR_ADAPTER = 0x1000000;
    public static boolean sIsIMECursorAdapter = false;

    /**
     * The HTC_ variation values step by 16 from 2304 (0x900) to 2464 (0x9A0), so each is a
     * multiple of 16 inside the 0xff0 variation mask of EditorInfo.inputType.
     */
    public static final int CONTENT_TEXT_VARIATION_HTC_ADDWORD = 2304;
    public static final int CONTENT_TEXT_VARIATION_HTC_USERID = 2320;
    public static final int CONTENT_TEXT_VARIATION_HTC_STOCK = 2336;
    public static final int CONTENT_TEXT_VARIATION_HTC_TUTORIAL = 2352;
    public static final int CONTENT_TEXT_VARIATION_HTC_URI_RETURN = 2368;
    public static final int CONTENT_TEXT_VARIATION_HTC_TUTORIAL_LP = 2384;
    public static final int CONTENT_TEXT_VARIATION_HTC_TEST_SIP_RECORDER = 2400;
    public static final int CONTENT_TEXT_VARIATION_HTC_TUTORIAL_MRC = 2416;
    public static final int CONTENT_TEXT_VARIATION_HTC_SHORT_MESSAGE_CONTENT = 2432;
    public static final int CONTENT_TEXT_VARIATION_HTC_SHORT_MESSAGE_RECEPTION = 2448;
    public static final int CONTENT_TEXT_VARIATION_HTC_DIAL_SMART = 2464;

    /**
     * Content-type IDs run from 0 to 27, with -1 meaning none.
     */
    public static final int IMM_CONTENT_TYPE_NONE = -1;
    public static final int IMM_CONTENT_TYPE_NORMAL_TEXT = 0;
    public static final int IMM_CONTENT_TYPE_SHORT_MESSAGE = 1;
    public static final int IMM_CONTENT_TYPE_WEB_URL = 2;
    public static final int IMM_CONTENT_TYPE_WEB_SEARCH_QUERY = 3;
    public static final int IMM_CONTENT_TYPE_WEB_EDIT_TEXT = 4;
    public static final int IMM_CONTENT_TYPE_EMAIL_ADDRESS = 5;
    public static final int IMM_CONTENT_TYPE_EMAIL_SUBJECT = 6;
    public static final int IMM_CONTENT_TYPE_EMAIL_CONTENT = 7;
    public static final int IMM_CONTENT_TYPE_PEOPLE_NAME = 8;
    public static final int IMM_CONTENT_TYPE_POSTAL_ADDRESS = 9;    // extra physical address.
    public static final int IMM_CONTENT_TYPE_PHONE_NUMBER = 10;
    public static final int IMM_CONTENT_TYPE_PASSWORD = 11;
    public static final int IMM_CONTENT_TYPE_UNKNOWN = 12;
    public static final int IMM_CONTENT_TYPE_HTC_USERID = 13;
    public static final int IMM_CONTENT_TYPE_HTC_FILENAME = 14;
    public static final int IMM_CONTENT_TYPE_HTC_SHORT_MESSAGE_TITLE = 15;
    public static final int IMM_CONTENT_TYPE_HTC_CALIBRATION = 16;
    public static final int IMM_CONTENT_TYPE_HTC_DOMAIN_NAME = 17;
    public static final int IMM_CONTENT_TYPE_HTC_ADDWORD = 18; // Add word
    public static final int IMM_CONTENT_TYPE_HTC_NON_TEXTFIELD = 19;
    public static final int IMM_CONTENT_TYPE_HTC_TUTORIAL = 20;
    public static final int IMM_CONTENT_TYPE_HTC_WEB_URL_RETURN = 21;
    public static final int IMM_CONTENT_TYPE_HTC_TUTORIAL_LP = 22;
    public static final int IMM_CONTENT_TYPE_HTC_STOCK = 23;
    public static final int IMM_CONTENT_TYPE_HTC_TEST_SIP_RECORDER = 24; // Add for SIP Auto-Recorder
    public static final int IMM_CONTENT_TYPE_HTC_TUTORIAL_MRC =25;
    public static final int IMM_CONTENT_TYPE_HTC_SHORT_MESSAGE_CONTENT=26;
    public static final int IMM_CONTENT_TYPE_HTC_DIAL_SMART=27;
    /**
     * One past the last content type, so 28 is the count of IDs 0 to 27 and can size an array
     * indexed by them.
     */
    public static final int MAX_IMM_CONTENT_TYPE = 28;

    public static final int IMM_AUTOCAP_MODE_NONE = 0;
    public static final int IMM_AUTOCAP_MODE_SENTENCES = 1;
    public static final int IMM_AUTOCAP_MODE_WORDS = 2;
    public static final int IMM_AUTOCAP_MODE_CHARACTERS = 3;

    public static final int IMM_ORIENTATION_PORTRAIT = 0;
    public static final int IMM_ORIENTATION_LANDSCAPE = 1;

    /**
     * IMM_SIP_INVALID (-1) is shared by both orientations and is what the ID lookup returns when
     * nothing matches.
     */
    public static final int IMM_SIP_INVALID = -1;
    public static final int IMM_SIP_PORT_20KEY = 0;
    public static final int IMM_SIP_PORT_12KEY = 1;
    public static final int IMM_SIP_PORT_QWERTY_US = 2;
    public static final int IMM_SIP_PORT_SYMBOL = 3;
    public static final int IMM_SIP_PORT_PHONE = 4;
    public static final int IMM_SIP_PORT_12KEY_SYMBOL = 5;
    public static final int IMM_SIP_PORT_QWERTY_TUTORIAL = 6;
    public static final int IMM_SIP_PORT_PP = 7;
    public static final int IMM_SIP_PORT_CJ_12KEY = 8;
    public static final int IMM_SIP_PORT_CJ_QWERTY = 9;
    public static final int IMM_SIP_PORT_ZY_12KEY = 10;
    public static final int IMM_SIP_PORT_ZY_QWERTY = 11;
    public static final int IMM_SIP_PORT_PY_12KEY = 12;
    public static final int IMM_SIP_PORT_PY_QWERTY = 13;
    public static final int IMM_SIP_PORT_20KEY_ZI = 14;
    public static final int IMM_SIP_PORT_12KEY_ZI = 15;
    public static final int IMM_SIP_PORT_QWERTY_ZI = 16;
    public static final int IMM_SIP_PORT_PP_HIGH = 17;
    public static final int IMM_SIP_PORT_CP_SYMBOL = 18;
    public static final int IMM_SIP_PORT_CP_12KEY_SYMBOL = 19;
    public static final int IMM_SIP_PORT_CP_QWERTY_SYMBOL = 20;
    public static final int IMM_SIP_PORT_PP_DIAL = 21;
    public static final int IMM_SIP_PORT_PP_DIAL_FULL = 22;
    public static final int IMM_SIP_PORT_ST_12KEY = 14; // 14 is duplicated with 14=IMM_SIP_PORT_20KEY_ZI
    public static final int IMM_SIP_PORT_ST_QWERTY = 15; // 15 is duplicated with 15=IMM_SIP_PORT_12KEY_ZI
    /**
     * A count, not an ID: portrait IDs run 0 to 22, and the two ST aliases add no values beyond
     * that range.
     */
    public static final int MAX_IMM_SIP_PORT = 23;

    /**
     * Landscape IDs reuse the numbers of portrait IDs (0 is landscape QWERTY_US but portrait
     * 20KEY), which is why the lookups and checks take an orientation with the ID.
     */
    public static final int IMM_SIP_LAND_QWERTY_US = 0;
    public static final int IMM_SIP_LAND_SYMBOL = 1;
    public static final int IMM_SIP_LAND_PHONE = 2;
    public static final int IMM_SIP_LAND_PP = 3;
    public static final int IMM_SIP_LAND_ZY_QWERTY = 4;
    public static final int IMM_SIP_LAND_CJ_QWERTY = 5;
    public static final int IMM_SIP_LAND_PY_QWERTY = 6;
    public static final int IMM_SIP_LAND_STROKE_QWERTY = 7;
    public static final int IMM_SIP_LAND_CP_SYMBOL = 8;
    public static final int MAX_IMM_SIP_LAND = 9;

    /**
     * Input-method IDs run 0 to 8; MAX_IMM_INPUTMETHOD (9) is their count and -1 means unknown.
     */
    public static final int IMM_INPUTMETHOD_UNKNOW = -1;
    public static final int IMM_INPUTMETHOD_XT9 = 0;
    public static final int IMM_INPUTMETHOD_TTRL_XT9 = 1;
    public static final int IMM_INPUTMETHOD_PP = 2;
    public static final int IMM_INPUTMETHOD_ZI = 3;
    public static final int IMM_INPUTMETHOD_ZI_CJ = 4;
    public static final int IMM_INPUTMETHOD_ZI_ZY = 5;
    public static final int IMM_INPUTMETHOD_ZI_PY = 6;
    public static final int IMM_INPUTMETHOD_XT9_AC = 7;
    public static final int IMM_INPUTMETHOD_CP_XT9 = 8;
    public static final int MAX_IMM_INPUTMETHOD = 9;

    public static final int IMM_MODEL_ID_UNKNOW = 0;
    public static final int IMM_MODEL_ID_SAPPHIRE = 2;
    public static final int IMM_MODEL_ID_MEMPHIS = 3;
    public static final int IMM_MODEL_ID_HERO = 4;
    public static final int IMM_MODEL_ID_BAHAMAS = 5;
    public static final int IMM_MODEL_ID_HEROC = 6;
    public static final int IMM_MODEL_ID_ESPRESSO = 7;
    public static final int IMM_MODEL_ID_LEGEND = 8;
    public static final int IMM_MODEL_ID_HALO = 9;
    public static final int IMM_MODEL_ID_INCREDIBLEC = 10;
    public static final int IMM_MODEL_ID_BUZZ = 11;
    public static final int IMM_MODEL_ID_BRAVO = 12;
    public static final int IMM_MODEL_ID_SUPERSONIC = 13;

    /**
     * Language IDs run 0 to 18; MAX_IMM_LANGUAGE (19) is their count and also the row count of
     * mSettingsLocaleData.
     */
    public static final int IMM_LANGUAGE_ENGLISH_US = 0;
    public static final int IMM_LANGUAGE_FRENCH = 1;
    public static final int IMM_LANGUAGE_GERMAN = 2;
    public static final int IMM_LANGUAGE_ITALIAN = 3;
    public static final int IMM_LANGUAGE_SPANISH = 4;
    public static final int IMM_LANGUAGE_PORTUGAL = 5;
    public static final int IMM_LANGUAGE_RUSSIAN = 6;
    public static final int IMM_LANGUAGE_CZECH = 7;
    public static final int IMM_LANGUAGE_DANISH = 8;
    public static final int IMM_LANGUAGE_SWEDISH = 9;
    public static final int IMM_LANGUAGE_NORWEGIAN = 10;
    public static final int IMM_LANGUAGE_DUTCH = 11;
    public static final int IMM_LANGUAGE_FINNISH = 12;
    public static final int IMM_LANGUAGE_POLISH = 13;
    public static final int IMM_LANGUAGE_ARABIC = 14;
    public static final int IMM_LANGUAGE_TURKISH = 15;
    public static final int IMM_LANGUAGE_ROMANIAN = 16;
    public static final int IMM_LANGUAGE_GREEK = 17;
    public static final int IMM_LANGUAGE_HUNGARIAN= 18;
    public static final int MAX_IMM_LANGUAGE = 19;

    // input language type
    public static final int IMM_CP_LANGTYPE_TC = 0;
    public static final int IMM_CP_LANGTYPE_SC = 1;
    public static final int IMM_CP_LANGTYPE_HK = 2;
    /**
     * Unlike the counts above, this MAX equals the last valid value (HK is 2), and
     * IMM_CP_INPUTTYPE_MAX and IMM_CP_KBD_MAX follow the same rule.
     */
    public static final int IMM_CP_LANGTYPE_MAX = 2;

    /**
     * Portrait starts with no primary panel (-1), while landscape starts on QWERTY_US (0).
     */
    public int mPortPrimarySIP = IMM_SIP_INVALID;
    public int mLandPrimarySIP = IMM_SIP_LAND_QWERTY_US;
    public int mCurrPriIMID = IMM_INPUTMETHOD_ZI_ZY;
	public int mCurrChIMID = IMM_INPUTMETHOD_ZI_ZY;
    public int mWantedSIP = IMM_SIP_INVALID;
    /**
     * Starts at portrait ID 17, which both isHandWritingSip overloads accept for orientations 0
     * and 1.
     */
    public int mCurrPortHWRSID = IMM_SIP_PORT_PP_HIGH;
    /**
     * Old and new selection bounds kept as four separate ints so old and new can be compared.
     */
    public int mCursorOldStart = 0;
    public int mCursorOldEnd = 0;
    public int mCursorNewStart = 0;
    public int mCursorNewEnd = 0;
    public int mEditWordLen = 0;
    /**
     * Each bias array has four slots that follow the names in KEYBOARD_P_BIAS and KEYBOARD_L_BIAS:
     * index 0 x alpha, 1 x beta, 2 y alpha, 3 y beta. Both arrays start all zero; the constructor
     * does not copy the _DEF values into them.
     */
    public float[] mPortBias = new float[4];
    public float[] mLandBias = new float[4];

    public static final String[] KEYBOARD_P_BIAS = new String[] {
                                                       "port_bias_x_alpha", "port_bias_x_beta",
                                                       "port_bias_y_alpha", "port_bias_y_beta"
                                                   };
    /**
     * Portrait defaults differ from landscape only on the y pair: -3.0 and 0.96 against 0.0 and
     * 1.0.
     */
    public static final float[]  KEYBOARD_P_BIAS_DEF = new float[] {0.0f, 1.0f, -3.0f, 0.96f};
    public static final String[] KEYBOARD_L_BIAS = new String[] {
                                                       "land_bias_x_alpha", "land_bias_x_beta",
                                                       "land_bias_y_alpha", "land_bias_y_beta"
                                                   };
    public static final float[] KEYBOARD_L_BIAS_DEF = new float[] {0.0f, 1.0f, 0.0f, 1.0f};

    /**
     * Two candidate slots; the constructor sets each text to an empty string and each index to -1,
     * and mWCLId also starts at -1.
     */
    public String[] mWCLText = new String[2];
    public int[] mWCLIdx = new int[2];
    public int mWCLId = -1;
    public boolean mPredictionMode_Usr = true;

    public static final int ID_WCL_BAR_INTERNAL_CANDIDATE = 0;
    public static final int ID_WCL_BAR_CLIENT_CANDIDATE = 1;

    public static BackupManager sBackupManager = null;

    public boolean mIsIMFAutoCompletion = false;
    public boolean mIsIMFAutoCompletionPortrait = false;
    /**
     * Cursor and composing rectangles for the main and extract views stay null until assigned, so
     * readers must check for null.
     */
    public Rect mCursorPos = null;
    public Rect mComposingPos = null;
    public Rect mExtractCursorPos = null;
    public Rect mExtractComposingPos = null;
    public int word_count = 0;

    public boolean mbUseHWkeyboard = false;

    public boolean mEnableSmartCAP = false;
    public static boolean mSoundFlag = false;
    public static boolean mVibrationFlag = false;
    public static boolean mSIPrecord = false;
    public static boolean mVibrateKeyUp = false;
    public static boolean mForceAutoCapCheck = false;
    public static boolean sTutored = false;
    public static boolean mTutorialing=false;
    public static boolean sTipTutoring = false;
    public static boolean sSkipXT9Tutorial = false; // SIP Auto-Recorder to skip XT9 tutorial
    public static boolean mbExecOnceAtBoot = false;
    public static boolean sNonHTCIgnore = false;
    public static int mTouchDriverDev = -99;
    public StringBuffer mTSRLog = new StringBuffer();
    public boolean mWCLException = false;
    public boolean mFullWCLException = false;
    public boolean mKBViewNullTokenException = false;

    public static int mDopod12KeyT9HintCount = 0;
    public static boolean mIsDopodBuild = false;

    //CP use
    public static boolean mIsEnableHandWriting = false;

    /**
     * Stages of Chinese input, from 0 (none) to 5 (next-word prediction).
     */
    public static final int CP_STATUS_NONE = 0;
    public static final int CP_STATUS_STARTINPUT = 1;
    public static final int CP_STATUS_SPELLING = 2;
    public static final int CP_STATUS_MIX_SPELLING_CANDIDATE = 3;
    public static final int CP_STATUS_CANDIDATE = 4;
    public static final int CP_STATUS_NEXT_PREDICTION = 5;

    /**
     * Declared out of numeric order: STATUS_T9 is 0 and STATUS_ABC is 1.
     */
    public static final int STATUS_ABC = 1;
    public static final int STATUS_T9 = 0;
    public static final int STATUS_C_ABC = 2;
    public static final int STATUS_12 = 3;
    public static final int STATUS_SYM = 4;

    public static final int CP_DBTYPE_KEYBOARD = 1;
    public static final int CP_DBTYPE_CHINESE_LANGUAGE = 2;
    public static final int CP_DBTYPE_ENGLISH_LANGUAGE = 3;

    public static final int IMM_CP_INPUTTYPE_PINYIN = 0;
    public static final int IMM_CP_INPUTTYPE_BPMF = 1;
    public static final int IMM_CP_INPUTTYPE_STROKE = 2;
    public static final int IMM_CP_INPUTTYPE_CANGJIE = 3;
    public static final int IMM_CP_INPUTTYPE_QUICK_CANGJIE = 4;
    public static final int IMM_CP_INPUTTYPE_MAX = 4;
    public static int mCPInputType = IMM_CP_INPUTTYPE_PINYIN;

    public static final int IMM_CP_KBD_MAX = 0;
    public static final int IMM_CP_KBD_PY_QW = 0;

    public static final int IMM_CP_SC_LDB_NUM = 0x00E1;
    public static final int IMM_CP_TC_LDB_NUM = 0x00E0;
    public static final int IMM_CP_HK_LDB_NUM = 0x00E2;
    public static final int IMM_CP_SG_LDB_NUM = 0x00E3;

    /**
     * These resource names carry the same hex numbers as IMM_CP_SC_LDB_NUM and IMM_CP_TC_LDB_NUM;
     * no resource constant is defined for the HK or SG numbers.
     */
    public static final int IMM_CP_SC_LDB_RES_ID = com.htc.android.htcime.R.raw.ldb_00e1;
    public static final int IMM_CP_TC_LDB_RES_ID = com.htc.android.htcime.R.raw.ldb_00e0;

    public static int mCPKeyboardType = IMM_CP_KBD_PY_QW;
    public static int mCPLanguage = IMM_CP_LANGTYPE_TC;

    public static final int IMM_COLOR_SELECTION = 0xE680D040;

    public static int mKBDResID = 0;
    public static int mKBDNum = 0;
    public static int mLDBResID = 0;
    public static int mLDBNum = 0;
    public static int mCPLDBResID = 0;
    public static int mCPLDBNum = 0;
    public static int mCPPYLanguage = 0;
    public static int mCPSTLanguage = 0;

    /**
     * Static but not final, so code can change the 255 limit at run time.
     */
    public static int MAX_WCL_COUNT = 0xFF;
    public static int mIMEType = 0;

    public static int mCPDefaultSip;

    /**
     * Fixed capacity of six panel IDs; the count beside it starts at 0, and an index of 6 or more
     * would throw.
     */
    public static int[] mCPEnableSipList = new int[6];
    public static int mCPEnableSipListCount = 0;
    public static boolean mCPWCLCOMMIT = false;
    public static boolean mIsFullWidthForHandWriting = false;
    // data for test
    public static long click_start = 0;

    public static long fstart, fstop;// record the start / stop time
    public static long previewPopup_Show_Time = 0;
    public static long WCL_Show_Time = 0; // save WCL show time
    public boolean touchDown_doLagAlert = false; // do lag alert flag
    public static final long MAX_TIME_TOUCH_DOWN_COST = 50; // max touch down events threshold for lag alert, unit : ms.
    public long touchDown_start = 0; // touch down start time


    /**
     * Internal test switches; only InternalTest_ShowHint and InternalTest_TouchMovement start
     * true.
     */
    public static boolean InternalTest_BiasCorrection = false;
    public static boolean InternalTest_AnimHint = false;
    public static boolean InternalTest_ShowHint = true;
    public static boolean InternalTest_EnlargeKey = false;
    public static boolean InternalTest_TouchMovement = true;
    public static boolean InternalTest_PostPrediction = false;
    public static boolean InternalTest_FakePrediction = false;

    /**
     * A compile-time constant false, so any branch guarded by it can run only after the constant
     * itself is changed.
     */
    public static final boolean P_Log = false;
    public static final String P_TAG = "Performance Test";

    public ContextMenu	mExactViewMenu = null;

    public Calendar mCalendar = null;
    public TutorialBubbles mTutorialBubbles = null;

    /**
     * Finds the panel's index with the ID lookup, then maps it to a label that drops the IMM_
     * prefix. It returns an empty string for no match, for an orientation other than 0 or 1, and
     * for IDs without a case: landscape 3, 7 and 8, and portrait 5, 6 and 17 to 22. For example, a
     * portrait panel in slot 14 yields "SIP_PORT_20KEY_ZI" even when it was stored as
     * IMM_SIP_PORT_ST_12KEY, because both share the value 14.
     */
    public String getSIPNameByIHTCSIP(int orientation,IHTCSIP hIMESIP)
    {
        String sTemp = "";
        int nID = getSIPIdByIHTCSIP(orientation,hIMESIP);
        // Any negative ID, which is always -1 from the lookup, returns the empty default before
        // either switch runs.
        if(nID < 0)
            return sTemp;
        else if(orientation == IMM_ORIENTATION_LANDSCAPE) {
            switch(nID) {
            case IMM_SIP_LAND_QWERTY_US:
                sTemp = "SIP_LAND_QWERTY_US";
                break;
            case IMM_SIP_LAND_SYMBOL:
                sTemp = "SIP_LAND_SYMBOL";
                break;
            case IMM_SIP_LAND_PHONE:
                sTemp = "SIP_LAND_PHONE";
                break;
            case IMM_SIP_LAND_ZY_QWERTY:
                sTemp = "SIP_LAND_ZY_QWERTY";
                break;
            case IMM_SIP_LAND_CJ_QWERTY:
                sTemp = "SIP_LAND_CJ_QWERTY";
                break;
            case IMM_SIP_LAND_PY_QWERTY:
                sTemp = "SIP_LAND_PY_QWERTY";
                break;
            default:
                break;
            }
        }
        else if(orientation == IMM_ORIENTATION_PORTRAIT) {
            switch(nID) {
            case IMM_SIP_PORT_20KEY:
                sTemp = "SIP_PORT_20KEY";
                break;
            case IMM_SIP_PORT_12KEY:
                sTemp = "SIP_PORT_12KEY";
                break;
            case IMM_SIP_PORT_QWERTY_US:
                sTemp = "SIP_PORT_QWERTY_US";
                break;
            case IMM_SIP_PORT_SYMBOL:
                sTemp = "SIP_PORT_SYMBOL";
                break;
            case IMM_SIP_PORT_PHONE:
                sTemp = "SIP_PORT_PHONE";
                break;
            case IMM_SIP_PORT_CJ_12KEY:
                sTemp = "SIP_PORT_CJ_12KEY";
                break;
            case IMM_SIP_PORT_CJ_QWERTY:
                sTemp = "SIP_PORT_CJ_QWERTY";
                break;
            case IMM_SIP_PORT_ZY_12KEY:
                sTemp = "SIP_PORT_ZY_12KEY";
                break;
            case IMM_SIP_PORT_ZY_QWERTY:
                sTemp = "SIP_PORT_ZY_QWERTY";
                break;
            case IMM_SIP_PORT_PY_12KEY:
                sTemp = "SIP_PORT_PY_12KEY";
                break;
            case IMM_SIP_PORT_PY_QWERTY:
                sTemp = "SIP_PORT_PY_QWERTY";
                break;
            case IMM_SIP_PORT_PP:
                sTemp = "SIP_PORT_PP";
                break;
            case IMM_SIP_PORT_20KEY_ZI:
                sTemp = "SIP_PORT_20KEY_ZI";
                break;
            case IMM_SIP_PORT_12KEY_ZI:
                sTemp = "SIP_PORT_12KEY_ZI";
                break;
            case IMM_SIP_PORT_QWERTY_ZI:
                sTemp = "SIP_PORT_QWERTY_ZI";
                break;
            case IMM_SIP_INVALID:
                sTemp = "SIP_INVALID";
                break;
            default:
                break;
            }
        }
        return sTemp;
    }

    /**
     * Matches sid 7 when orientation is 0 or 1, sid 17 when orientation is 0 or 1, and sid 3 when
     * orientation is 1 or 2. For example, (0, 3) gives false, (1, 3) gives true and (2, 7) gives
     * false.
     */
    public static boolean isHandWritingSip(int orientation, int sid)
    {
        return ((IMM_ORIENTATION_LANDSCAPE == orientation ||
                 IMM_ORIENTATION_PORTRAIT == orientation) && IMM_SIP_LAND_STROKE_QWERTY == sid) ||
               ((IMM_ORIENTATION_LANDSCAPE == orientation ||
                 IMM_ORIENTATION_PORTRAIT == orientation) && IMM_SIP_PORT_PP_HIGH == sid) ||
               ((2 == orientation ||
                 IMM_ORIENTATION_LANDSCAPE == orientation) && IMM_SIP_LAND_PP == sid);
    }

    /**
     * Ignores orientation and returns true for sid 3, 7 or 17, so the portrait IDs 3 and 7 also
     * give true here.
     */
    public static boolean isHandWritingSip(int sid)
    {
        return IMM_SIP_LAND_STROKE_QWERTY == sid ||
               IMM_SIP_PORT_PP_HIGH == sid ||
               IMM_SIP_LAND_PP == sid;
    }

    /**
     * Compares by reference (==), not equals, and returns the first matching slot, so a panel
     * stored twice reports the lower index. A null panel matches the first null slot. A null array
     * throws NullPointerException on the first read of an orientation whose branch runs.
     */
    public int getSIPIdByIHTCSIP(int orientation, IHTCSIP hIMESIP) {
        if(orientation == IMM_ORIENTATION_LANDSCAPE) {
            for(int i=0; i < HTCIMMData.MAX_IMM_SIP_LAND; i++) {
                if(hIMESIP == mLandSIP[i]) {
                    return i;
                }
            }
        }
        else if(orientation == IMM_ORIENTATION_PORTRAIT) {
            for(int i=0; i < HTCIMMData.MAX_IMM_SIP_PORT; i++) {
                if(hIMESIP == mPortSIP[i]) {
                    return i;
                }
            }
        }
        return IMM_SIP_INVALID;
    }

    /**
     * Fills both candidate slots; new String("") gives each slot its own empty string object.
     */
    public HTCIMMData() {
        for(int i=0; i<2; ++i){
            mWCLText[i] = new String("");
            mWCLIdx[i] = -1;
        }
    }

    /**
     * In portrait it matches ID 2 and otherwise ID 0. For example, sipID 0 gives false in portrait
     * (that is 20KEY) but true in landscape.
     */
    public boolean isQwertyAlphabet() {
        if(mOrientation == IMM_ORIENTATION_PORTRAIT) {
            if(mCurrSIP.getSIPData().sipID == IMM_SIP_PORT_QWERTY_US) {
                return true;
            }
        }
        else {
            if(mCurrSIP.getSIPData().sipID == IMM_SIP_LAND_QWERTY_US) {
                return true;
            }
        }
        return false;
    }

    /**
     * The && stops at the orientation test, so in landscape this returns false without reading
     * mCurrSIP.
     */
    public boolean is12KeyAlphabet() {
        return mOrientation == IMM_ORIENTATION_PORTRAIT
                && mCurrSIP.getSIPData().sipID == IMM_SIP_PORT_12KEY;
    }

    public boolean is20KeyAlphabet() {
        return mOrientation == IMM_ORIENTATION_PORTRAIT
                && mCurrSIP.getSIPData().sipID == IMM_SIP_PORT_20KEY;
    }

    /**
     * One-entry static cache shared by all instances, keyed by resource ID, with 0 meaning empty.
     */
    private static Drawable mSharedKeyboardBackdround = null;
    private static int mSharedKeyboardBackdroundId = 0;

    /**
     * Returns null for ID 0 or a null context without touching the cache. The same ID returns the
     * cached drawable even when a different context is passed. A new ID loads it and replaces the
     * single entry. Because the cache starts at 0 and 0 is rejected first, the first valid call
     * always loads.
     */
    public static Drawable getSharedKeyboardBackdround(int nDrawId,Context context)
    {
        if(nDrawId == 0 || context == null)
            return null;

        if(nDrawId == mSharedKeyboardBackdroundId)
            return mSharedKeyboardBackdround;

        mSharedKeyboardBackdround = context.getResources().getDrawable(nDrawId);
        mSharedKeyboardBackdroundId = nDrawId;

        return mSharedKeyboardBackdround;
    }

    /**
     * A single static instance, so every input session reads and changes the same configuration
     * object.
     */
    public static PPConfigProperty mPPConfigProperty = new PPConfigProperty();
    public int  mCurSelectedWCLIdx = 0;

    /**
     * Stroke panel size starts at 0 by 0 until assigned.
     */
    public int m_nStrokePanelW = 0;
    public int m_nStrokePanelH = 0;
    public Drawable mLandMMSBtnUpBg = null;
    public Drawable mLandMMSBtnDownBg = null;
    public Drawable mLandMMSSendIcon = null;
    public Drawable mLandMMSSendInvIcon = null;
    public Drawable mLandMMSAttachIcon = null;
    public Drawable mLandMMSAttachInvIcon = null;
    public PPStroke m_stroke = null;
    public boolean bIsHandwritingPanelDown = false;

    public static final String KEYBOARD_LANGUAGE     = "keyboard_language";
    public static final String KEYBOARD_MODIFIED     = "keyboard_modified";
    /**
     * Sized IMM_LANGUAGE_HUNGARIAN + 1, which is 19 rows, one per language ID, with two strings
     * per row; mSettingsLocaleNumber counts the rows filled, starting at 0.
     */
    public static String[][] mSettingsLocaleData = new String[IMM_LANGUAGE_HUNGARIAN + 1][2];  // Record all of the support locale string in support sequence
    public static int mSettingsLocaleNumber = 0; // All avaiable support locale count
    public static String mDefaultLocale = "";

    public static final String HTC_CUSTOMIZE = "_HTC";

    /**
     * A constant true, so any check on it always takes the same branch.
     */
    public static final boolean ISFULLWCL = true;

    /**
     * The vibration counts and periods after this flag are bytes, so each can hold only -128 to
     * 127, while sVibratePeriodMilliSec is an int and has no such limit.
     */
    public static boolean nonwordVibrateEnable = false;
    // This value is used to change vibrating times when a non-word key is tapped.
    public static byte nonwordVibrateTimes = 0;
    // This value is used to change vibrating in milli-second when a non-word key is tapped.
    public static byte nonwordVibratePeriod = 0;
    // This value is used to change vibrating times when a key is tapped.
    public static byte mVibrateTimes = 0;
    // This value is used to change vibrating in milli-second when a key is tapped.
    public static byte mVibratePeriod = 0;
    // This value is used to change vibrating in milli-second when a key is tapped.
    public static int sVibratePeriodMilliSec = 0;
    // This value is used to skip vibrating system key
    public static boolean mVibrateSkip = false;
    // This threshold value is used to decide when skip vibrate
    public static int mVibrateSkipThreshold = 0;

    /**
     * Static and null until assigned, so readers must handle null.
     */
    public static String mGoogleLoginName = null;
}
