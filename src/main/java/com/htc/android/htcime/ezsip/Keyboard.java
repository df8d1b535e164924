/*
 * Builds an on-screen keyboard model from an XML layout resource. loadKeyboard pull-parses
 * keyboard, row and key elements and creates a Key for each key element. It places each key with a
 * running x/y cursor and files it into the visible key list or into side lists for split sets,
 * grouped alternates and arrow keys. The keyboard element sets defaults and per-kind background
 * drawables; a row overrides key size and gaps until its end tag restores the defaults. After
 * loading, callers swap visible keys with setSplitKeyLayout and showGroupedKey, relabel keys per
 * page with setPage, and set shift state, which each Key reads for its label case and its
 * cached-drawing flags.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds the key lists, the layout cursor values used while parsing and the background drawables
 * that keys of the same kind share; the Context passed to the constructors must supply the window
 * manager, preferences and resources.
 */
public class Keyboard {
    static final String TAG = "Keyboard";
    protected static final boolean DUMPLOG = false;
    
    // Keyboard XML Tags
    private static final String TAG_KEYBOARD = "keyboard";
    private static final String TAG_ROW = "row";
    private static final String TAG_KEY = "key";

    /**
     * Bit flags ORed into Key.edgeFlags; a set flag lets Key.inside accept touches beyond that
     * side of the key, out to its opposite side.
     */
    public static final int EDGE_LEFT    = 0x01;
    public static final int EDGE_RIGHT   = 0x02;
    public static final int EDGE_TOP     = 0x04;
    public static final int EDGE_BOTTOM  = 0x08;
    
    public static final int KEYCODE_SHIFT         = -1;
    public static final int KEYCODE_SYM_SIP       = -2;
    public static final int KEYCODE_SETTINGS      = -3;
    public static final int KEYCODE_CLOSE_SIP	  = -4;
    public static final int KEYCODE_DELETE        = -5; // Backspace
    public static final int KEYCODE_ALT           = -6; 
    public static final int KEYCODE_DOTCOM        = -7;
    /**
     * KEYCODE_T9 and KEYCODE_ENG_SIP_NOLP share -8, and KEYCODE_PHONE_PAUSE and KEYCODE_ENG_SIP
     * share -9, so a test for one of a pair also matches the other, and both cannot be cases in
     * the same switch.
     */
    public static final int KEYCODE_T9            = -8;
    public static final int KEYCODE_ENG_SIP_NOLP  = -8;
    public static final int KEYCODE_PHONE_PAUSE   = -9;
    public static final int KEYCODE_ENG_SIP       = -9;
    public static final int KEYCODE_PHONE_WAIT    = -10;
    public static final int KEYCODE_ABC_SIP       = -11;   
    public static final int KEYCODE_PAGE          = -12;
    public static final int KEYCODE_EMOTION       = -13;
    public static final int KEYCODE_ACCENT        = -14;    
    public static final int KEYCODE_LANG_SWITCH   = -15;
    public static final int KEYCODE_GLOBAL_LANG_SWITCH = -16;
    public static final int KEYCODE_HONZ_PAGE     = -17;
    
    public static final int KEYCODE_ARROW_UP      = -18;
    public static final int KEYCODE_ARROW_DOWN    = -19;
    public static final int KEYCODE_ARROW_LEFT    = -20;
    public static final int KEYCODE_ARROW_RIGHT   = -21;
    
    public static final int KEYCODE_CAPS = -22;
    public static final int KEYCODE_VOICEINPUT = -23;
    public static final int KEYCODE_LANG_N_VOICE = -24;
    
    // Full-width punctuation keys
    public static final int KEYCODE_FH_EXCLAMATION    = 0xFF01;
    /**
     * These are positive character values, so setPage shows them by casting the code to char like
     * any other character key.
     */
    public static final int KEYCODE_FH_COMMA          = 0xFF0C;
    public static final int KEYCODE_FH_QUESTION       = 0xFF1F;
    public static final int KEYCODE_FH_ELLIPSIS       = 0x2026;
    public static final int KEYCODE_FH_PERIOD         = 0x3002;
    
    public static final int KEYCODE_STROKE_WILDCHAR	= -57;
    public static final int KEYCODE_HWR_CONTINUOUS_EN_NUM = -59; 
    public static final int KEYCODE_HWR_SCREEN_SWITCH		= -58;
    public static final int KEYCODE_CANGJIE_MODE				= -56;
    public static final int KEYCODE_SYMB_NUM       = -51;
    public static final int KEYCODE_SYMB_MATH      = -52;
    public static final int KEYCODE_SYMB_EMOTICON  = -53;
    public static final int KEYCODE_SYMB_OTHER     = -54;
    public static final int KEYCODE_SYMB_WIDTH     = -55;
    public static final int KEYCODE_SYMB_PUNCTUATION  = -61;
    public static final int KEYCODE_SYMB_MULTICHAR = -62;
    public static final int KEYCODE_SYMB_LIST_UP   = -63;
    public static final int KEYCODE_SYMB_LIST_DOWN = -64;    
    /**
     * KEYCODE_PY_SEPARATOR and KEYCODE_BPMF_DIPPING are both 239, so code comparing against one
     * matches the other.
     */
    public static final int KEYCODE_PY_SEPARATOR   = 239;
    public static final int KEYCODE_BPMF_RISING    = 238;
    public static final int KEYCODE_BPMF_DIPPING   = 239;
    public static final int KEYCODE_BPMF_FALLING   = 240;
    public static final int KEYCODE_BPMF_SOFTMUTE  = 241;
    /**
     * The values 242 through 245 form the range that getCurrentDrawable gives the spell-key
     * background.
     */
    public static final int KEYCODE_PHON_LIST_CAND1= 242;
    public static final int KEYCODE_PHON_LIST_CAND2= 243;
    public static final int KEYCODE_PHON_LIST_CAND3= 244;
    public static final int KEYCODE_PHON_LIST_DOWN = 245;
    public static final int KEYCODE_PHON_LIST_UP   = 246;     
    public static final int KEYCODE_REMOVE_KEY     = -99;
    
    // Raw character codes
    public static final int KEYCODE_SPACE         = ' ';
    /**
     * Character codes equal the char value, so a key whose codes attribute is 44 is the comma key;
     * parseCSV also accepts hex such as 0x2C because it uses Integer.decode.
     */
    public static final int KEYCODE_COMMA         = ',';
    public static final int KEYCODE_PERIOD        = '.';
    public static final int KEYCODE_QUESTION      = '?';
    public static final int KEYCODE_EXCLAMATION   = '!';

    public static final int KEYCODE_QUOTE		  = '\'';
    public static final int KEYCODE_COLON		  = ':';
    public static final int KEYCODE_SLASH	      = '/';
    public static final int KEYCODE_ASTERISK	  = '*';
    public static final int KEYCODE_PLUS	      = '+';
    public static final int KEYCODE_MINUS  	      = '-';
    public static final int KEYCODE_UNDERLINE	  = '_';
    public static final int KEYCODE_EQUALS	      = '=';
    
    public static final int KEYCODE_AT            = '@';
    /**
     * Enter is the newline character, 10; loadKeyboard keeps the key with this first code as
     * mEnterKey for setImeOptions.
     */
    public static final int KEYCODE_ENTER         = '\n';
    
    /**
     * Attribute names read from the keyboard element; each background value is a resource name
     * that is resolved through getIdentifier against packageName.
     */
    private static final String ATTR_LANG_SWITCH_KEY_BACKGROUND  = "langKeyBackground";    
    private static final String ATTR_PAGE_KEY_BACKGROUND = "pageKeyBackground";
    private static final String ATTR_FUNCTION_KEY_BACKGROUND = "functionKeyBackground";
    private static final String ATTR_COMMON_KEY_BACKGROUND = "commonKeyBackground";
    private static final String ATTR_SPLIT_KEY_BACKGROUND = "splitKeyBackground";
    private static final String ATTR_CLOSE_KEY_BACKGROUND = "closeKeyBackground";
    private static final String ATTR_KEYBOARD_BACKGROUND = "keyboardBackground";
    private static final String ATTR_T9_KEY_BACKGROUND = "t9KeyBackground";
    private static final String ATTR_CONTINUOUS_KEY_BACKGROUND = "continuousInputBackground";
    private static final String ATTR_SPELL_KEY_BACKGROUND = "spellKeyBackground";
    private static final String ATTR_CJ_KEY_BACKGROUND = "CJKeyBackground";
    private static final String ATTR_WIDTH_KEY_BACKGROUND = "SymWidthKeyBackground";
    private static final String ATTR_KEYBOARD_PADDING = "keyboardPadding";
    private static final String ATTR_KEYBG = "KeyBG";
    private static final String ATTR_SPLITLABEL = "SplitLabel";
    
    /**
     * Attribute names read from key elements by Key.setAttribute; width, height, hgap and vgap are
     * also read from row and keyboard elements.
     */
    private static final String ATTR_LABEL = "label";
    private static final String ATTR_TEXT = "text";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_HGAP = "hgap";
    private static final String ATTR_VGAP = "vgap";
    private static final String ATTR_KEY_TEXT_SIZE = "keyTextSize";
    private static final String ATTR_POPUP_TEXT_SIZE = "popupTextSize";    
    private static final String ATTR_ICON = "icon";
    private static final String ATTR_ICON_PREVIEW = "iconPreview";
    private static final String ATTR_LONGPRESS_PREVIEW = "longpressPreview"; 
    private static final String ATTR_SHOW_PREVIEW = "showPreview";
    private static final String ATTR_CODES = "codes";
    private static final String ATTR_KEY_LABLE_OFFSETY = "labelOffsetY";
    private static final String ATTR_STICKY = "sticky";
    private static final String ATTR_FUNCTION = "function";
    private static final String ATTR_TEXT_SCALE = "textScale";
    private static final String ATTR_SPLIT_SET = "splitSet";
    private static final String ATTR_SPLIT_LEFT = "splitLeft";
    private static final String ATTR_SPLIT_RIGHT = "splitRight";    
    private static final String ATTR_LEFT_EDGE = "leftEdge";
    private static final String ATTR_RIGHT_EDGE = "rightEdge";
    private static final String ATTR_TOP_EDGE = "topEdge";
    private static final String ATTR_BOTTOM_EDGE = "bottomEdge";
    private static final String ATTR_MODIFIER = "modifier";    
    private static final String ATTR_REPEATABLE = "repeatable";
    private static final String ATTR_POPUP = "popup";
    private static final String ATTR_POPUP_CHARS = "popupCharacters";
    private static final String ATTR_POPUP_DELAY = "popupDelay";
    private static final String ATTR_POPUP_ACCENTTYPE = "accentType";
    private static final String ATTR_POPUP_ALIGNINDEX = "alignIndex";
    private static final String ATTR_TOTAL_ROWS = "totalRows";
    private static final String ATTR_KEY_TEXT_YOFFSET = "keyTextYOffset";
    private static final String ATTR_SIPFEEDBACKBG = "sipFeedbackBG";
    private static final String ATTR_SIPFUNCFEEDBACKBG = "sipFuncFeedbackBG";
    private static final String ATTR_FEEDBACK_BG = "feedbackBG";
    // Multiline display
    private static final String ATTR_ACCENT_PAGE = "accentPage";
    private static final String ATTR_TOP_LABEL = "topLabel";
    private static final String ATTR_TOP_LABEL_TEXT_SIZE = "topLabelTextSize";
    private static final String ATTR_TOP_LABEL_TEXT_YOFFSET = "topLabelTextYOffset";
    private static final String ATTR_PREVIEW_TOP_LEVEL = "previewTopLevel";
    // Grouped key
    private static final String ATTR_GROUP_SET = "grouped";
    // T9 index map
    private static final String ATTR_XT9_IDX_MAP = "xt9idx";
    
    // Multi chars
    private static final String ATTR_MULTICHARS = "multichars";

    /**
     * Span objects shared by all keys for the top line of a label built by getMultiLineLabel: a
     * fixed colour and a 0.7 relative size.
     */
    private static ForegroundColorSpan popupTopLebelColor = new ForegroundColorSpan(0xFFB0B0B0);
    
    
    private static RelativeSizeSpan popupTopLebelSize = new RelativeSizeSpan(0.7f);

    /**
     * Entry 0 is the value 0, not a drawable id; the other nine entries are drawable resource ids.
     */
    public static final int[] FEEDBACKBG = new int[]
    {
    0,  
    R.drawable.button_feedback_lspace,
    R.drawable.button_feedback_rspace,
    R.drawable.button_feedback_land_lspace,
    R.drawable.button_feedback_land_rspace,
    R.drawable.button_feedback_land_rus_lspace, 
    R.drawable.button_feedback_land_rus_rspace,
    R.drawable.button_feedback_close,
    R.drawable.button_feedback_mid,
    R.drawable.button_feedback_right
    };
    
    /**
     * Static, so one value is shared by every Keyboard; each construction overwrites them from
     * integer resources in loadConstant, and they stay at 1 only until the first keyboard is
     * built.
     */
    public static int sKDB_GridSize = 1;
    public static int sKDB_PortRgnRadius = 1;
    public static int sKDB_LandRgnRadius = 1;    
    
    /**
     * Modifier key.
     */
    protected Key mShiftKey;
    /**
     * Set by loadKeyboard from the first code of each key; if several keys share the code, the
     * last one parsed is kept.
     */
    protected Key mCapsKey;
    protected Key mT9Key;
    public Key mContinuousInputKey;
    /** Index of key in {@link #mKeys} */
    protected int mShiftKeyIndex = -1;
    /**
     * The -1 defaults mean that no such key was parsed; otherwise the value is the key's position
     * in mKeys at the moment it was added.
     */
    protected int mCapsKeyIndex = -1;
    protected int mT9KeyIndex = -1;
    protected int mSpaceKeyIndex = -1;
    
    /** The key which launches a new line. */
    private Key mEnterKey;

    /** Current key width, while loading the keyboard */
    protected int mKeyWidth;
    /** Current key height, while loading the keyboard */
    protected int mKeyHeight;

    /** Total height of the keyboard, including the padding and keys */
    protected int mTotalHeight;
    
    /**
     * Shift, caps and alt keys are added here and also stay in mKeys.
     */
    protected List<Key> mModifierKeys;
	/**
	 * Holds the keys of every split set; only keys of set 1 stay in mKeys after loading, and
	 * setSplitKeyLayout moves the others in and out.
	 */
	protected List<Key> mSplitKeys;
    /**
     * One GroupedKey per group number, each holding every member of that group in parse order.
     */
    protected List<GroupedKey> mGroupKeys;
    /**
     * Arrow keys are held here while parsing and then appended to the end of mKeys.
     */
    protected List<Key> mArrowKeys;
    
    protected Drawable mSpellKeyDrawable;
    protected Drawable mSymWidthKeyDrawable;
    protected Drawable mLangKeyDrawable;
    protected Drawable mPageKeyDrawable;
    protected Drawable mCloseKeyDrawable;
    /**
     * mFunctionKeyDrawable and mCommonKeyDrawable are the last fallbacks in getCurrentDrawable and
     * are used without a null check, so a layout with ordinary keys needs functionKeyBackground
     * and commonKeyBackground on its keyboard element.
     */
    protected Drawable mFunctionKeyDrawable;
    protected Drawable mCommonKeyDrawable;
    protected Drawable mSplitKeyDrawable;
    protected Drawable mT9KeyDrawable;
    protected Drawable mContinusInputKeyDrawable;
    protected Drawable mCJModeKeyDrawable;
    protected Drawable mChineseModeKeyDrawable;
    /**
     * Set from the keyboardBackground attribute; its padding becomes the keyboard padding.
     */
    protected BitmapDrawable mKeyboardBackground;
    /**
     * Spans from the origin to the total width and height and is built at the end of loadKeyboard.
     */
    protected Rect mKBDimension;

    /**
     * Keyboard padding
     */
    protected int mKeyboardPaddingLeft;
    /**
     * Filled from the background drawable's padding or from keyboardPadding, whichever comes later
     * in the element; left and top place the first key, and right and bottom are added to the
     * totals.
     */
    protected int mKeyboardPaddingTop;
    protected int mKeyboardPaddingRight;
    protected int mKeyboardPaddingBottom;

	/**
	 * Width of the screen available to fit the keyboard
	 */
	protected int mDisplayWidth;
	

	/**
	 * Total width of the keyboard, including the padding and keys
	 */
	protected int mTotalWidth;
	

	/**
	 * Current horizontal gap between keys, while loading the keyboard
	 */
	protected int mHorizontalGap;
	
	/**
     * List of keys in this keyboard
     */
    private List<Key> mKeys;
    /**
     * Label text to be drawn on a key.
     */
    protected CharSequence mLabel;
    
	/**
	 * Whether the keyboard is shifted
	 */
	protected boolean mShifted;
	
	/**
	 * Whether the keyboard bitmaps needs to be redrawn before it's blitted.
	 */
	public boolean fullInvalidate;
	
	
	/**
	 * getIdentifier is called with a null type and this package, so resource values in the XML
	 * must be written as type/name.
	 */
	static final String packageName = "com.htc.android.htcime";
	/**
	 * mPage is 1-based, and setPage reads codes[mPage-1], so page 1 uses each key's first code;
	 * mAccentPage stays -1 unless the keyboard element has accentPage.
	 */
	public int mPage = 1;
	public int mTotalPage = 1;
	public int mAccentPage = -1;      
	
	/**
	 * Resource id of the layout this keyboard was parsed from.
	 */
	protected int mXmlID;
	/**
	 * Text defaults for keys; the numbers here apply only when the keyboard element leaves the
	 * matching attribute out.
	 */
	protected int mDefaultKeyTextSize = 20;
	protected int mDefaultKeyTextYOffset = 0;
	/**
	 * Set from an integer resource in loadConstant first; a topLabelTextSize attribute can then
	 * replace it.
	 */
	protected int mDefaultTopLevelTextSize = 0;
	protected int mDefaultTopLevelTextYOffset = 0;
	protected boolean mDefaultPreviewTopLevel = true;
	protected int mDefaultPopupTextSize = 30;
	/**
	 * Used only to give the keys of the last row EDGE_BOTTOM, so a layout whose row count differs
	 * from 4 must set totalRows for the bottom flag to land on its last row.
	 */
	protected int mTotalRows = 4;
	/**
	 * Hold resource ids from getIdentifier; -1 means the attribute was absent, and 0 is what
	 * getIdentifier returns for an unknown name.
	 */
	protected int mSipFeedbackBG = -1;
	protected int mSipFuncFeedbackBG = -1;

	/**
	 * Read from the tall_keyboard preference at construction; when true, 8 is added to the
	 * keyboard element's vgap, which widens the space between every row.
	 */
	protected boolean mTaller;
	private static final String PREF_TALL_KEYBOARD = "tall_keyboard";
	
	/**
	 * Creates a keyboard from the given xml key layout file.
	 * @param context the application or service context
	 * @param xmlLayoutResId the resource file that contains the keyboard layout and keys.
	 */
	public Keyboard(Context context, int xmlLayoutResId) {
	    // loadConstant runs first, so the static tuning values and the top label size are set
	    // before parsing. The display width then gives defaults of one tenth of the screen per
	    // key, square keys and no gaps, which the keyboard element may replace. Example: a 480 px
	    // wide display gives 48 px keys unless the XML says otherwise.
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    loadConstant(context);
		mDisplayWidth = wm.getDefaultDisplay().getWidth();
		mDefaultHorizontalGap = 0;
		mDefaultWidth = mDisplayWidth / 10;
		mHorizontalGap = mDefaultHorizontalGap;
		mKeyWidth = mDefaultWidth;
		mDefaultVerticalGap = mHorizontalGap;
		mDefaultHeight = mDefaultWidth;
		mKeyHeight = mDefaultHeight;
		// The lists must exist before loadKeyboard runs, because it fills them.
		mKeys = new ArrayList<Key>();
		mModifierKeys = new ArrayList<Key>();
		mSplitKeys = new ArrayList<Key>();
		mGroupKeys = new ArrayList<GroupedKey>();
		mArrowKeys = new ArrayList<Key>();
		// Read before parsing, because the keyboard element's vgap attribute depends on it.
		mTaller = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TALL_KEYBOARD, false);
		mXmlID = xmlLayoutResId;
		// Parse errors are only logged; the keyboard keeps whatever keys were read before the
		// error.
		loadKeyboard(context, context.getResources().getXml(xmlLayoutResId));
	}

	/**
	 * Creates a blank keyboard from the given resource file and populates it with the specified
	 * characters in left-to-right, top-to-bottom fashion, using the specified number of columns.
	 * @param context the application or service context
	 * @param layoutTemplateResId the layout template file, containing no keys.
	 * @param characters the list of characters to display on the keyboard. One key will be created
	 * for each character.
	 * @param columns the number of columns of keys to display. If this number is greater than the
	 * number of keys that can fit in a row, it will be ignored. If this number is -1, the 
	 * keyboard will fit as many keys as possible in each row.
	 */
	public Keyboard(Context context, int layoutTemplateResId, 
			CharSequence characters, int columns) {
		// The template is parsed first, so its padding and any keys it holds are kept and the
		// generated keys are appended after them; the width is then recomputed from the generated
		// keys alone.
		this(context, layoutTemplateResId);
		int x = mKeyboardPaddingLeft;
		int y = mKeyboardPaddingTop;
		int column = 0;
		mTotalWidth = 0;
		
		// -1 means no column limit, so a row wraps only when the next key would cross the right
		// padding. Example: a 480 px display, 48 px keys and no padding fit ten keys in a row (10
		// × 48 = 480), and the eleventh starts a new row.
		int maxColumns = columns == -1 ? Integer.MAX_VALUE : columns;
		for (int i = 0; i < characters.length(); i++) {
			char c = characters.charAt(i);
			if (column >= maxColumns || x + mDefaultWidth + mKeyboardPaddingRight > mDisplayWidth) {
				x = mKeyboardPaddingLeft;
				y += mDefaultVerticalGap + mDefaultHeight;
				column = 0;
			}
			final Key key = newKey(x, y, 
					mDefaultWidth, mDefaultHeight, mDefaultHorizontalGap);
			// Each key gets the character as its label and the decimal char value as its code,
			// which parseCSV reads back; for example 'a' gets codes 97.
			key.setAttribute(context, ATTR_LABEL, String.valueOf(c));
			key.setAttribute(context, ATTR_CODES, String.valueOf((int) c));

			column++;
			// The key's x already includes its gap, because the Key constructor adds it, so
			// advancing by width plus gap spaces every following key the same way.
			x += key.width + key.gap;
			mKeys.add(key);
			if (x + mKeyboardPaddingRight > mTotalWidth) {
				mTotalWidth = x + mKeyboardPaddingRight;
			}
		}
		// The last row's top plus one key height and the bottom padding; no trailing gap needs
		// removing, because y grows only when a row wraps.
		mTotalHeight = y + mDefaultHeight + mKeyboardPaddingBottom;
	}
	
	/**
	 * The three sKDB values are static, so building any keyboard changes them for every instance.
	 */
	void loadConstant(Context context){
	    Resources res = context.getResources();
	    mDefaultTopLevelTextSize = res.getInteger(R.integer.Kb_DefaultTopLevelTextSize);
	    
	    sKDB_GridSize = res.getInteger(R.integer.Kb_sKDB_GridSize);    
	    sKDB_PortRgnRadius = res.getInteger(R.integer.Kb_sKDB_PortRgnRadius);            
	    sKDB_LandRgnRadius = res.getInteger(R.integer.Kb_sKDB_LandRgnRadius);               
	}

	/**
	 * <p>Default key height</p>
	 */
	protected int mDefaultHeight;
	
	/**
	 * Default gap between rows
	 */
	protected int mDefaultVerticalGap;
	
	/**
	 * Current gap between rows, while loading the keyboard
	 */
	protected int mVerticalGap;
	
	/**
	 * Horizontal gap default for all rows
	 */
	protected int mDefaultHorizontalGap;
    /**
     * Default width of a key, in pixels.
     */
    protected int mDefaultWidth;

	/**
	 * The mask covers both the action bits and IME_FLAG_NO_ENTER_ACTION, so an editor that sets
	 * that flag matches no case and falls to default. Only IME_ACTION_GO turns the enter key on;
	 * every other action turns it off. setToggle changes the on state only for sticky keys, but it
	 * always clears the key's drawing flags.
	 */
	public void setImeOptions(int imeOptions) {
		if (mEnterKey != null) {
			switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
			case EditorInfo.IME_ACTION_GO:
				mEnterKey.setToggle(true);
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				mEnterKey.setToggle(false);
                break;
			case EditorInfo.IME_ACTION_SEND:
				mEnterKey.setToggle(false);
                break;
			case EditorInfo.IME_ACTION_NEXT:
				mEnterKey.setToggle(false);
				break;
			case EditorInfo.IME_ACTION_DONE:
				mEnterKey.setToggle(false);
                break;
			default:
				mEnterKey.setToggle(false);
                break;
			}
		}
	}
	
	/**
	 * Returns the list itself rather than a copy, so callers see later swaps, and any change they
	 * make affects the keyboard.
	 */
	public List<Key> getKeys() {
		return mKeys;
	}
	
	public List<Key> getModifierKeys() {
		return mModifierKeys;
	}

	/**
	 * Matches only the first code of each key and searches the shown keys before the split keys,
	 * so a split key that is not currently in mKeys is still found. Keys without codes are
	 * skipped, and null means no key matched.
	 */
	public Key getKey(int keyCode) {
		for (int i = 0; i < mKeys.size(); i++) {
			Key key = mKeys.get(i);
			if(key.codes == null) continue;
			if (key.codes[0] == keyCode) return key;
		}

		for (int i = 0; i < mSplitKeys.size(); i++) {
			Key key = mSplitKeys.get(i);
			if(key.codes == null) continue;
			if (key.codes[0] == keyCode) return key;
		}

		return null;
	}
	
	/**
	 * Switches which split set is shown. Split keys of the requested set that are missing from
	 * mKeys are collected to add, and split keys of other sets still in mKeys are collected to
	 * remove; every split key's drawing flags are cleared.
	 */
	public Key[] setSplitKeyLayout(int set) {
		List<Key> removeKeys = new ArrayList<Key>();
		List<Key> addKeys = new ArrayList<Key>();
		Iterator<Key> iter = mSplitKeys.iterator();
		while (iter.hasNext()) {			
			Key tmpKey = iter.next();
			if ((tmpKey.splitSet == set) && (!mKeys.contains(tmpKey))) {
				addKeys.add(tmpKey);
			} else if ((tmpKey.splitSet != set) && (mKeys.contains(tmpKey))) {
				removeKeys.add(tmpKey);
			}
			tmpKey.setValidate(false);
		}
		
		// Removals are paired with additions, so an added key takes the list slot of a removed one
		// and keeps its place in drawing and hit-test order. Extra removals are deleted, and extra
		// additions are appended. Example: three keys to remove and two to add fills two slots and
		// deletes the third key.
		if (removeKeys.size() >= addKeys.size()){ 
			Iterator<Key> addIter = addKeys.iterator();
			Iterator<Key> removeIter = removeKeys.iterator();
			while (removeIter.hasNext()) {
				Key removeKey = removeIter.next();
				if (addIter.hasNext()) {
					Key addKey = addIter.next();
					mKeys.set(mKeys.indexOf(removeKey), addKey);
				} else {
					mKeys.remove(removeKey);
				}
			}
		}
		else{
			Iterator<Key> removeIter = removeKeys.iterator();
			Iterator<Key> addIter = addKeys.iterator();
			while (addIter.hasNext()) {							
				Key addKey = addIter.next();
				if (removeIter.hasNext()) {
					Key removeKey = removeIter.next();					
					mKeys.set(mKeys.indexOf(removeKey), addKey);					
				} else {
					// Reached only when there are more keys to add than to remove.
					mKeys.add(addKey);
				}
			}		
		}
		
		// Returns a new array of the visible keys; mKeys remains the keyboard's own list.
		return mKeys.toArray(new Key[mKeys.size()]);
	}
	
	/**
	 * Page keys show page/total. Every other key that is neither a function key nor space takes
	 * its label from its code for the page, or is blanked and disabled when it has fewer codes
	 * than the page number.
	 */
	public void setPage(int pageNo) {
		mPage = pageNo;
		
		
		Iterator<Key> iter = mKeys.iterator();
		while (iter.hasNext()) {			
			Key key = iter.next();
			if(key.codes[0] == KEYCODE_PAGE ||
			  key.codes[0] == KEYCODE_HONZ_PAGE){
			    // Example: mPage 2 and mTotalPage 3 give the label 2/3, scaled by the key's
			    // textScale when that differs from 1.
			    SpannableString scaledLabel = new SpannableString(
			            String.valueOf(mPage) + "/" + String.valueOf(mTotalPage));			    
			    if (key.textScale != 1.0f) {			        
			        scaledLabel.setSpan(new RelativeSizeSpan(key.textScale),
			                            0, scaledLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);			        
			    }
			    key.label = scaledLabel;
			    key.setValidate(false);			    
			}			
			if (key.function || key.codes[0] == KEYCODE_SPACE) continue;
			
			// Pages are 1-based, so page 2 reads codes[1]; a key with a single code is disabled on
			// every page after the first.
			if(key.codes.length >= mPage){
				key.enable = true;
				// Some codes stand for keys whose label is not the code itself: an emoticon key
				// shows its text, a multi-character key its multichars, and an accent key the word
				// at alignIndex in its space-separated popupCharacters, so alignIndex 1 in "a b c"
				// gives b.
				if(key.codes[mPage-1] == Keyboard.KEYCODE_EMOTION){
					key.label = key.text; // For emoticon
				} else if (key.codes[mPage-1] == Keyboard.KEYCODE_SYMB_MULTICHAR){
					key.label = key.multichars;
				} else if(key.codes[mPage-1] == Keyboard.KEYCODE_ACCENT){
					String[] stringArray = key.popupCharacters.toString().split(" ");
					key.label = stringArray[key.alignIndex];
				} else{ 
					// Any other code is shown as the character it encodes.
					key.label = String.valueOf((char)key.codes[mPage-1]);
				}				
			} else {
				key.label = null; 
				key.enable = false;				
			}
			// Clears both shift-state drawing flags so the key is redrawn with its new label.
			key.setValidate(false);
		}		
		
	}
	

	public Drawable getBackground(){
		return mKeyboardBackground;
	}
	
	/**
	 * These return the current row values while loadKeyboard runs. Afterwards width, height and
	 * horizontal gap hold the keyboard defaults, because each row end restores them, while the
	 * vertical gap keeps the last value set.
	 */
	protected int getHGap(){
		return (this.mHorizontalGap);		
	}
	protected int getVGap(){
		return (this.mVerticalGap);		
	}
	protected int getRowHeight(){
		return (this.mKeyHeight);		
	}
	protected int getDefaultWidth(){
		return (this.mKeyWidth);
	}
	
	/**
     * Returns the total height of the keyboard
     * @return the total height of the keyboard
     */
	public int getHeight() {		
		// Includes the top and bottom padding and every row gap except the one after the last row.
		return mTotalHeight;
	}
	
	/**
	 * The widest row's right edge plus the right padding.
	 */
	public  int getMinWidth() {
		return mTotalWidth;		
	}
	
	public Rect getDimension(){		
		return mKBDimension;
	}
	
    /**
     * Returns true only when the state changes. Keys read mShifted to choose their label case and
     * which of their two drawing flags applies.
     */
    public boolean setShifted(boolean shiftState) {
        boolean shiftChanged = false;
        if (mShifted != shiftState) {
            shiftChanged = true;
            mShifted = shiftState;
        }
        return shiftChanged;
    }	
	
    /**
     * Returns whether the keyboard is shifted. 
     * @return whether or not the keyboard is shifted
     */
    public boolean isShifted() {
        return mShifted;
    }    
    
    /**
     * -1 when no shift key was parsed.
     */
    public int getShiftKeyIndex() {
        return mShiftKeyIndex;
    }    
    
    /**
     * Used by both constructors and by loadKeyboard; a subclass can override it to create its own
     * Key type.
     */
    protected Key newKey(int x, int y, 
    		int width, int height, int gap) {
        return new Key(this, x, y, width, height, gap);
    }
    
    /**
     * Accepts three forms: a %p suffix is a percentage of the display width ("10%p" on a 480 px
     * display gives 48), a px suffix is pixels, and a bare number is pixels too. The percentage
     * uses integer math and is truncated. Text that is not a number throws NumberFormatException,
     * which ends parsing through the catch in loadKeyboard.
     */
    protected int parseDimension(String s) {
        if (s.endsWith("%p")) {
            return Integer.parseInt(s.substring(0, s.length() - 2)) * mDisplayWidth / 100;
        } else if (s.endsWith("px")) {
            return Integer.parseInt(s.substring(0, s.length() - 2));
        } else {
            return Integer.parseInt(s);
        }
    }
	
	/**
	 * Expects four comma-separated integers in left, top, right, bottom order, such as "4,6,4,2";
	 * any other count gives an all-zero rectangle, and a part that is not an integer throws
	 * NumberFormatException.
	 */
	protected Rect parseRect(String s) {
		Rect value = new Rect(0,0,0,0);
		String[] rectStr = s.split(",");
		if( rectStr.length != 4 ) return value;
		value.left = Integer.parseInt(rectStr[0]);
		value.top = Integer.parseInt(rectStr[1]);
		value.right = Integer.parseInt(rectStr[2]);
		value.bottom = Integer.parseInt(rectStr[3]);
		return value;
	}
    
	/**
	 * Pull-parses the layout while keeping a cursor: x restarts at the left padding for each row,
	 * and y moves down by the row height plus the vertical gap when a row ends. Each key starts
	 * with the current row's width, height and gap and then applies its own attributes in XML
	 * order. Any exception stops parsing and is only logged; the keys read so far are kept, and
	 * the totals below are still computed.
	 */
	void loadKeyboard(Context context, XmlResourceParser parser) {
		boolean inKey = false;
		boolean inRow = false;
		int row = 0;
		int x = 0;
		int y = 0;
		Key key = null;
		
		try{
			int event;
			
			while((event = parser.next()) != XmlResourceParser.END_DOCUMENT){
				if(event == XmlResourceParser.START_TAG){
					String tag = parser.getName();
					
					if (TAG_ROW.equals(tag)) {
						inRow = true;
						// Each row starts at the left padding; y is not reset here, so rows stack
						// downward.
						x = mKeyboardPaddingLeft;						
						
						// Row attributes change only the current values; the row's end tag
						// restores width, height and horizontal gap to the keyboard defaults.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if(ATTR_HEIGHT.equals(attrName)){
								mKeyHeight = parseDimension(attrValue);							
							}
							else if(ATTR_WIDTH.equals(attrName)){
								mKeyWidth = parseDimension(attrValue);
							}
							else if(ATTR_HGAP.equals(attrName)){
								mHorizontalGap = parseDimension(attrValue);
							}
							else if(ATTR_VGAP.equals(attrName)){
								mVerticalGap = parseDimension(attrValue);
							}							
						}
					}
					else if (TAG_KEY.equals(tag)) {
						inKey = true;
						// The key is created at the cursor with the current row's size and gap;
						// its own attributes may then change its size, its gap and its vertical
						// offset.
						key = newKey(x, y, getDefaultWidth(), getRowHeight(), getHGap());						
						
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							
							key.setAttribute(context, attrName, attrValue);
							
						}
						
						// Taken after the attributes so it reflects the key's final position and
						// size; its x already includes the gap.
						key.pos = new Rect(key.x, key.y, (key.x + key.width), (key.y + key.height));				
						
						// Added before classification so that mKeys.size() - 1 is this key's
						// index; later steps may remove it again.
						mKeys.add(key);	
						
						// Classification reads codes[0], so every key element needs a non-empty
						// codes attribute; without one this throws, and parsing stops at the catch
						// below.
						if (key.codes[0] == KEYCODE_ENTER) {
							mEnterKey = key;
						} else if (key.codes[0] == KEYCODE_SHIFT) {
							mShiftKey = key;
							mShiftKeyIndex = mKeys.size() - 1;
							mModifierKeys.add(key);
						} else if (key.codes[0] == KEYCODE_CAPS) {
							mCapsKey = key;
							mCapsKeyIndex = mKeys.size() - 1;
							mModifierKeys.add(key);
						} else if (key.codes[0] == KEYCODE_ALT) {
							// Alt only joins the modifier list; no field or index is kept for it.
							mModifierKeys.add(key);
						} else if (key.codes[0] == KEYCODE_T9) {
							mT9Key = key;
							mT9KeyIndex = mKeys.size() - 1;
						} else if (key.codes[0] == Keyboard.KEYCODE_HWR_CONTINUOUS_EN_NUM) {
							mContinuousInputKey = key;
						} else if(key.codes[0] == KEYCODE_ARROW_UP ||
								  key.codes[0] == KEYCODE_ARROW_DOWN ||
								  key.codes[0] == KEYCODE_ARROW_LEFT ||
								  key.codes[0] == KEYCODE_ARROW_RIGHT){
							// Arrow keys are appended after all other keys
							mKeys.remove(key);
							// Arrow keys leave mKeys here and are appended after parsing, so they
							// always come last in mKeys regardless of where they sit in the XML.
							mArrowKeys.add(key);
						} else if (key.codes[0] == KEYCODE_SPACE && key.splitSet == 1) {
						    // Only the space key of split set 1 is recorded; space keys of other
						    // sets leave the index unchanged.
						    mSpaceKeyIndex = mKeys.size() -1;
						} else {
						    // Only keys that match none of the cases above get their label wrapped
						    // in a size span here; page keys get their scaled label in setPage.
						    // Example: textScale 0.8 puts a 0.8 relative-size span over the whole
						    // label.
						    if (key.textScale != 1.0f) {
						        SpannableString scaledText = new SpannableString(key.label);
						        scaledText.setSpan(new RelativeSizeSpan(key.textScale),
						                            0, scaledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						        key.label = scaledText;
						    }
						}
						// Keys of every split set are kept in mSplitKeys, but only set 1 remains
						// visible after loading; the other sets wait for setSplitKeyLayout to swap
						// them in.
						if (key.splitSet > 0) {
							mSplitKeys.add(key);
							if (key.splitSet != 1) {
								mKeys.remove(key);
							} 
						}
						
						// The first key seen in a group stays in mKeys and starts a GroupedKey;
						// later keys of the same group are kept only in that group until
						// showGroupedKey swaps one in. Example: keys 97 and then 98 in group 2
						// leave 97 shown, and both are in the group.
						if (key.mGrouped > 0) {
							boolean has_grouped = false;
							
							if (mGroupKeys.size() > 0) { // find the same group, and add to it.	
								for (int i = 0; i < mGroupKeys.size(); i++) {
									GroupedKey k = mGroupKeys.get(i); 
									if (k.group == key.mGrouped) {
										k.mKeys.add(key);
										has_grouped = true;
										mKeys.remove(key);
										break;
									}							
								}
							}
							
							if (!has_grouped) { // Not in the list, insert new
								GroupedKey k = new GroupedKey(key.mGrouped);
								mGroupKeys.add(k);
								k.mKeys.add(key);
							}
						}
						
						// Row 0 gets EDGE_TOP and row mTotalRows - 1 gets EDGE_BOTTOM, added to
						// any flags from edge attributes; with totalRows 1, the single row gets
						// only the top flag because of the else.
						if (row == 0) key.edgeFlags |= Keyboard.EDGE_TOP;
						else if (row == mTotalRows - 1) key.edgeFlags |= Keyboard.EDGE_BOTTOM;
						
					}
					else if(TAG_KEYBOARD.equals(tag)){
						// Keyboard attributes set both the default and the current value, so rows
						// inherit them. They are read in XML order, and a later one wins; for
						// example, keyboardPadding after keyboardBackground replaces the
						// drawable's padding.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if(ATTR_HEIGHT.equals(attrName)){
								mDefaultHeight = parseDimension(attrValue);
								mKeyHeight = mDefaultHeight;
								
							}
							else if(ATTR_WIDTH.equals(attrName)){
								mDefaultWidth = parseDimension(attrValue);
								mKeyWidth = mDefaultWidth;								
							}
							else if(ATTR_HGAP.equals(attrName)){
								mDefaultHorizontalGap = parseDimension(attrValue);
								mHorizontalGap = mDefaultHorizontalGap;
							}
							else if(ATTR_VGAP.equals(attrName)){
								mDefaultVerticalGap = parseDimension(attrValue);
								if (mTaller) mDefaultVerticalGap += 8;
								mVerticalGap = mDefaultVerticalGap;								
							}
							else if(ATTR_LABEL.equals(attrName)){
							    // The label is a resource name resolved to a string; an unknown
							    // name gives id 0, and getString then throws, which ends parsing.
							    mLabel = context.getResources().getString(
							            context.getResources().getIdentifier(attrValue, null, packageName));
							}
							else if(ATTR_ACCENT_PAGE.equals(attrName)){
								mAccentPage = Integer.parseInt(attrValue);							
							}
							else if (ATTR_FUNCTION_KEY_BACKGROUND.equals(attrName))
								mFunctionKeyDrawable = context.getResources()
									.getDrawable(context.getResources().
											getIdentifier(attrValue, null, packageName));
							else if (ATTR_COMMON_KEY_BACKGROUND.equals(attrName))
								mCommonKeyDrawable = context.getResources()
								.getDrawable(context.getResources().
										getIdentifier(attrValue, null, packageName));
							else if (ATTR_SPLIT_KEY_BACKGROUND.equals(attrName))
								mSplitKeyDrawable = context.getResources()
								.getDrawable(context.getResources().
										getIdentifier(attrValue, null, packageName));
							else if (ATTR_T9_KEY_BACKGROUND.equals(attrName))
								mT9KeyDrawable = context.getResources()
								.getDrawable(context.getResources().
										getIdentifier(attrValue, null, packageName));
							else if(ATTR_CONTINUOUS_KEY_BACKGROUND.equals(attrName))
								mContinusInputKeyDrawable = context.getResources().
														     getDrawable(context.getResources().
														     getIdentifier(attrValue,null, packageName));
												
							else if(ATTR_LANG_SWITCH_KEY_BACKGROUND.equals(attrName))
								mLangKeyDrawable = context.getResources().
														     getDrawable(context.getResources().
														     getIdentifier(attrValue,null, packageName));							
							else if(ATTR_PAGE_KEY_BACKGROUND.equals(attrName))
								mPageKeyDrawable = context.getResources().
														     getDrawable(context.getResources().
														     getIdentifier(attrValue,null, packageName));							
							else if (ATTR_CLOSE_KEY_BACKGROUND.equals(attrName))
								mCloseKeyDrawable = context.getResources()
								.getDrawable(context.getResources().
										getIdentifier(attrValue, null, packageName));
							else if (ATTR_KEYBOARD_BACKGROUND.equals(attrName)){
								// The background comes from getSharedKeyboardBackdround and is
								// cast to BitmapDrawable. Its padding becomes the keyboard padding
								// and moves y so the first row starts below the top padding.
								mKeyboardBackground = (BitmapDrawable) HTCIMMData.getSharedKeyboardBackdround(context.getResources().
							        getIdentifier(attrValue, null, packageName), context);	
								Rect padding = new Rect(0,0,0,0);						
								mKeyboardBackground.getPadding(padding);
								mKeyboardPaddingLeft = padding.left;
								mKeyboardPaddingTop = padding.top;
								mKeyboardPaddingRight = padding.right;
								mKeyboardPaddingBottom = padding.bottom;
								y = mKeyboardPaddingTop; 
							}						
							else if (ATTR_KEYBOARD_PADDING.equals(attrName)) {
								// Padding given explicitly as "left,top,right,bottom"
								Rect padding = parseRect(attrValue);																																						
								{				    						
									// Same effect as the background's padding, but given as text;
									// "4,6,4,2" gives 4 left, 6 top, 4 right and 2 bottom, and the
									// first row starts at y 6.
									mKeyboardPaddingLeft = padding.left;
									mKeyboardPaddingTop = padding.top;
									mKeyboardPaddingRight = padding.right;
									mKeyboardPaddingBottom = padding.bottom;
									y = mKeyboardPaddingTop;								
								}																
							}
							else if (ATTR_KEY_TEXT_SIZE.equals(attrName)) {
								// The text and popup sizes go through parseDimension, so %p and px
								// forms work; the y offsets for key text use parseInt and accept
								// only plain integers.
								mDefaultKeyTextSize = parseDimension(attrValue);
							}
							else if (ATTR_POPUP_TEXT_SIZE.equals(attrName)) {
								mDefaultPopupTextSize = parseDimension(attrValue);
							}	
							else if (ATTR_TOTAL_ROWS.equals(attrName)) {
								// Changes which row is treated as the last one when the bottom
								// edge flag is assigned.
								mTotalRows = Integer.parseInt(attrValue);
							}
							else if (ATTR_KEY_TEXT_YOFFSET.equals(attrName)) {
								mDefaultKeyTextYOffset = Integer.parseInt(attrValue);
							}	
							else if (ATTR_TOP_LABEL_TEXT_SIZE.equals(attrName)) {
								mDefaultTopLevelTextSize = parseDimension(attrValue);
							}
							else if (ATTR_TOP_LABEL_TEXT_YOFFSET.equals(attrName)) {
								mDefaultTopLevelTextYOffset = parseDimension(attrValue);
							}	
							else if (ATTR_PREVIEW_TOP_LEVEL.equals(attrName)) {
								mDefaultPreviewTopLevel = Boolean.parseBoolean(attrValue);
							}																			
							else if (ATTR_SIPFEEDBACKBG.equals(attrName)) {
								// Only the resource id is stored, not a drawable; an unknown name
								// stores 0.
								mSipFeedbackBG = context.getResources()
								.getIdentifier(attrValue, null, packageName);
							}
							else if (ATTR_SIPFUNCFEEDBACKBG.equals(attrName)) {
								mSipFuncFeedbackBG = context.getResources()
								.getIdentifier(attrValue, null, packageName);
							}
							else if (ATTR_CJ_KEY_BACKGROUND.equals(attrName)) {
								mCJModeKeyDrawable = context.getResources()
								.getDrawable(context.getResources().getIdentifier(attrValue, null, packageName));
							}
							else if (ATTR_WIDTH_KEY_BACKGROUND.equals(attrName)) {
								mSymWidthKeyDrawable = context.getResources()
								.getDrawable(context.getResources().getIdentifier(attrValue, null, packageName));
							}
							else if (ATTR_SPELL_KEY_BACKGROUND.equals(attrName)) {
								mSpellKeyDrawable = context.getResources()
								.getDrawable(context.getResources().getIdentifier(attrValue, null, packageName));
							}
						}					
					}
				}
				else if (event == XmlResourceParser.END_TAG){
					// A closing key tag moves x past the key's gap and width and records the
					// widest right edge so far; the closing keyboard tag matches neither flag and
					// does nothing.
					if(inKey){
						inKey = false;
						// Example: a key with gap 4 and width 40 whose cursor started at x 10
						// moves the cursor to 54.
						x += key.gap + key.width;
						if( x > mTotalWidth) mTotalWidth = x;
					}
					else if(inRow){
						// A closing row tag moves y down and puts the row values back to the
						// defaults.
						inRow = false;
						// y grows by the gap and by the row height; the gap after the last row is
						// taken off again when the total height is computed.
						y += getVGap();
						y += getRowHeight();						
						
						// Resets the row overrides so the next row starts from the keyboard
						// defaults; the vertical gap is not reset here.
						mHorizontalGap = mDefaultHorizontalGap;
						mKeyWidth = mDefaultWidth;
						mKeyHeight = mDefaultHeight;
						row++;
					}
				}
			}
		}
		catch (Exception e) {
			// Errors are only logged; the caller gets a partly built keyboard and no exception.
			Log.e(TAG, "Parse error:" + e);
		}
		finally {
			// The parser is closed whether or not parsing finished.
			parser.close();
		}
		
		// append the arrow keys after all other keys
		if (mArrowKeys.size() > 0) {
			// Arrow keys go after every other key, in the order they were parsed.
			for (int j=0; j<mArrowKeys.size(); j++) {
				mKeys.add(mArrowKeys.get(j));
			}
		}
		
		// Example: top padding 5 and two rows of height 50 with vgap 4 leave y at 113; taking off
		// the last gap and adding a bottom padding of 5 gives 114.
		mTotalHeight = (y - getVGap())  + mKeyboardPaddingBottom;
		// x already holds the widest right edge including the left padding, so only the right
		// padding is added.
		mTotalWidth += mKeyboardPaddingRight;
	    mKBDimension = new Rect(0,0,mTotalWidth, mTotalHeight);
	
		fullInvalidate = true;

	}

	/**
	 * Logs each group number and its keys' first codes at info level.
	 */
	public void DEBUGGroupKey() {
		for (int i=0; i<this.mGroupKeys.size(); i++) {
			mGroupKeys.get(i).DEBUG();
		}
	}
	
	/**
	 * Finds the first shown key of the group whose first code is not key_id, which is the member
	 * currently on screen, and puts the group member whose first code is key_id in its slot.
	 * Returns null when the requested member is already shown, the group has no shown key, or no
	 * member has that code; otherwise returns a new array of the visible keys. Example: group 2
	 * shows 97, and a call with 98 swaps in 98.
	 */
	public Key[] showGroupedKey(int group, int key_id) {
		int pos = -1;
		for (int j=0; j<this.mKeys.size(); j++) {
			Key key_t = this.mKeys.get(j);
			if (key_t.mGrouped == group && key_t.codes[0] != key_id) {
				pos = j;
				break;
			}
		}
		
		if (pos >= 0) {
			for (int i=0; i< this.mGroupKeys.size(); i++) {
				GroupedKey gk = this.mGroupKeys.get(i);
				if (gk.group == group) {
					for (int j=0; j<gk.mKeys.size(); j++) {
						if (gk.mKeys.get(j).codes[0] == key_id) {
							this.mKeys.set(pos, gk.mKeys.get(j));
							return mKeys.toArray(new Key[mKeys.size()]);
						}
					}
				}
			}
		}
		
		return (null);
	}
	
	/**
	 * Same search, swap and null results as showGroupedKey.
	 */
	public Key[] showGroupedKey2(int group, int key_id) {
		int pos = -1;
		for (int j=0; j<this.mKeys.size(); j++) {
			Key key_t = this.mKeys.get(j);
			if (key_t.mGrouped == group && key_t.codes[0] != key_id) {
				pos = j;
				break;
			}
		}
		
		if (pos >= 0) {
			for (int i=0; i< this.mGroupKeys.size(); i++) {
				GroupedKey gk = this.mGroupKeys.get(i);
				if (gk.group == group) {
					for (int j=0; j<gk.mKeys.size(); j++) {
						if (gk.mKeys.get(j).codes[0] == key_id) {
							this.mKeys.set(pos, gk.mKeys.get(j));
							return mKeys.toArray(new Key[mKeys.size()]);
						}
					}
				}
			}
		}
		
		return (null);
	}	
	
	/**
	 * Links a group number to its member keys in parse order; the first member is the one
	 * loadKeyboard leaves in mKeys.
	 */
	class GroupedKey{
		static final String TAG = "GroupedKey";
		int group;
		List<Key> mKeys;
		
		public GroupedKey(int g) {
			group = g;
			mKeys = new ArrayList<Key>();
		}
		
		public void DEBUG() {
			Log.i(TAG, "group - " + group);
			for (int i=0; i<mKeys.size(); i++) {
				Log.i(TAG, "mKeys.get(i).codes[0]" + mKeys.get(i).codes[0]);
			}
		}
	}

	/**
	 * Class for describing the position and characteristics of a single key in the keyboard.
	 */
	public static class Key {
        /**
         * Values for multiState; a sticky key whose multiState is not -1 picks its icon state from
         * these instead of from on.
         */
        public static final int SHIFT_OFF = 1;
        public static final int SHIFT_ON = 2;
        public static final int SHIFT_LOCK = 3;

        /**
         * State sets passed to Drawable.setState: empty for normal, state_pressed while touched,
         * state_checkable for keys that can toggle and state_checked when on, so a state-list
         * drawable can choose the matching image.
         */
        private static final int[] KEY_STATE_SHIFT_OFF = { };
        private static final int[] KEY_STATE_SHIFT_ON = { android.R.attr.state_checkable };
        private static final int[] KEY_STATE_SHIFT_LOCK = { android.R.attr.state_checkable, 
                android.R.attr.state_checked };
		
        private static final int[] KEY_STATE_NORMAL_ON = {
        	android.R.attr.state_checkable,
        	android.R.attr.state_checked
        	};
        
        private static final int[] KEY_STATE_PRESSED_ON = {
        	android.R.attr.state_pressed,
        	android.R.attr.state_checkable,
        	android.R.attr.state_checked
        	};
        
        private static final int[] KEY_STATE_NORMAL_OFF = {
        	android.R.attr.state_checkable        	
        	};
        
        private static final int[] KEY_STATE_PRESSED_OFF = {
        	android.R.attr.state_pressed,
        	android.R.attr.state_checkable
        };

		private static final int[] KEY_STATE_NORMAL = {        	
        };

		private static final int[] KEY_STATE_PRESSED = {        	
        	android.R.attr.state_pressed
        };
        
        /**
         * Long and short popup delays; the popupDelay attribute sets both to the same value.
         */
        protected int popupDelay_L = 750;
        protected int popupDelay_S = 400;
        
		/** Key label after xml parsing */
		public CharSequence label;
		
		// Multiline label
		public CharSequence top_label;
		/**
		 * Set only by the topLabel attribute; getMultiLineLabel uses it to choose a two-line
		 * label.
		 */
		public boolean multiLine;
		/**
		 * The owning keyboard, read for shift state, dimension parsing and the shared background
		 * drawables.
		 */
		protected Keyboard keyboard;
		/**
		 * Plain integer from the feedbackBG attribute; 0 when the attribute is absent.
		 */
		public int mFeedBackBG = 0;
		/**
		 * Per-key background from KeyBG; getCurrentDrawable returns it without changing its state,
		 * but only after the special-kind branches.
		 */
		protected Drawable mSpecificKeyDrawable = null;
		public boolean mSplitLabel = false;
		
		
		/**
		 * Separate drawing flags for the shifted and unshifted look, so a cached drawing of one
		 * case is never taken for the other.
		 */
		private boolean validateUpper;
		private boolean validateLower;
		
		public int labelShiftY = 0;
		
		/** Icon to display instead of a label. Icon takes precedence over a label */
		public Drawable icon;
		/** Preview version of the icon, for the preview popup */
		public Drawable iconPreview;
        /** Preview version of the icon when longpress Key, for the longpress preview popup */
        public Drawable longpressPreview; 
		/** Width of the key, not including the gap */
		public int width;
		/** Height of the key, not including the gap */
		public int height;
		/** The horizontal gap before this key */
		public int gap;
		/** Whether this key is sticky, i.e., a toggle key */
		public boolean sticky;
		/** X coordinate of the key in the keyboard layout */
		public int x;
		/** Y coordinate of the key in the keyboard layout */
		public int y;
		/** The vertical gap above this key */
		public int vgap;
		/** The current pressed state of this key */
		public boolean pressed;
		/** If this is a sticky key, is its highlight on? */
		public boolean on;
		/**
		 * Cleared by setPage when the key has no code for the page; getCurrentDrawable uses it to
		 * choose the disabled states.
		 */
		public boolean enable;
        /**
         * -1 means unused; otherwise it holds a SHIFT_ value set through setStatus on a sticky
         * key.
         */
        public int multiState = -1;
		/** Text to output when pressed. This can be multiple characters, like ".com" */
		public CharSequence text;
		/**
		 * Function keys use mFunctionKeyDrawable and are left unchanged by setPage.
		 */
		public boolean function;
		/**
		 * 0 means the key belongs to no split set; set 1 is the one shown after loading.
		 */
		public int splitSet;
		/**
		 * splitLeft and splitRight become true whenever the attribute is present, whatever its
		 * value; they choose the checked or unchecked states of mSplitKeyDrawable.
		 */
		public boolean splitLeft;
		public boolean splitRight;
		
		/**
		 * Relative label size; stays 1.0 unless textScale gives a %p value.
		 */
		public float textScale;
		/** Whether this key repeats itself when held down */
		public boolean repeatable;
		/** Whether to show a number preview window */
		public boolean showPreview;
		/** If this key pops up a mini keyboard, this is the resource id for the XML layout for that keyboard */
		public int popupResId;
		/** Pops up a popup window of multiple characters after long press, analog to popupResId */
		public CharSequence popupCharacters;
		/**
		 * Both are parsed as plain integers; alignIndex picks the word of popupCharacters that
		 * setPage shows on an accent key.
		 */
		public int accentType;
		public int alignIndex;
		/** Pops up a popup window of multi character keys after long press */
		public CharSequence multichars;
		/** A KEYCODE_MODIFIER key for alt state, shift state that need to be released together with another key */
		public boolean modifier;
		/** Flags that specify the anchoring to edges of the keyboard for detecting touch events */
		public int edgeFlags;
		/** The bounding rect of this key */
		public Rect pos;
		/** CustomizableKeyboard support : multi_line_label */
		public CharSequence multiLineLabelLower;
		/**
		 * setAttribute sets neither of these fields; when the one for the current case is null,
		 * getMultiLineLabel builds the label from top_label instead.
		 */
		public CharSequence multiLineLabelUpper;
		
		/** Index into the XT9 key map */
		public int mXT9IdxMap = -999;
		/**
		 * Parsed from the codes attribute; codes[0] identifies the key everywhere, and later
		 * entries are the per-page codes used by setPage.
		 */
		public int[] codes;
		/**
		 * Group number from the grouped attribute; 0 means the key belongs to no group.
		 */
		public int mGrouped = 0;
		
    	/**
    	 * x is shifted right by the gap so the gap sits before the key: a key at cursor 10 with
    	 * gap 4 starts at 14. A new key is enabled, shown in previews, unscaled, in no split set,
    	 * and has both drawing flags cleared.
    	 */
    	public Key(Keyboard keyboard, int x, int y, 
    			int width, int height, int defaultGap) {
    	    this.x = x;
    		this.y = y;
    		this.width = width;
    		this.height = height;
    		this.gap = defaultGap;
    		this.keyboard = keyboard;
    		
    		this.x += this.gap;
    		
    		validateUpper = false;
        	validateLower = false;
        	
        	this.multiLine = false;
        	this.showPreview = true;
        	this.splitSet = 0;

        	this.textScale = 1.0f;
        	this.enable = true;
    	}

        /**
         * Informs the key that it has been pressed, in case it needs to change its appearance or
         * state.
         * @see #onReleased()
         */        
		public void onPressed() {
			pressed = true;
		}
		
        /**
         * Clears the pressed state of the key.
         * @see #onPressed()
         */        
		public void onReleased() {
			pressed = false;
		}
		
        /**
         * Non-sticky keys ignore the toggle value but still have both drawing flags cleared.
         */
        public void setToggle(boolean isToggle) {
        	if (this.sticky) this.on = isToggle;
            this.setValidate(false);
        }
        
        /**
         * Same rule as setToggle, applied to multiState.
         */
        public void setStatus(int status) {
        	if (this.sticky) this.multiState = status;
            this.setValidate(false);
        }        
        
        public void setEnable(boolean enable) {
        	this.enable = enable;
            this.setValidate(false);        	
        }
        
        /**
         * Reports the flag for the current shift state, so a key drawn while unshifted still needs
         * drawing once the keyboard shifts.
         */
        public boolean isValidate(){
            return this.keyboard.mShifted ? validateUpper : validateLower;            
        }
          /**
           * Marking the key valid sets only the flag for the current shift state; marking it
           * invalid clears both flags, so a change made while unshifted also forces a redraw after
           * shifting.
           */
          public void setValidate(boolean isValidate){
            if(isValidate){
                if(this.keyboard.mShifted) {
                    validateUpper = isValidate;
                }
                else{                    
                    validateLower= isValidate;                    
                }
            }
            else {
                validateUpper = isValidate;
                validateLower = isValidate;                
            }
        }   
        
		/**
		 * Unknown attribute names are ignored. Resource-valued attributes are resolved as
		 * type/name in packageName; an unknown name gives id 0, and getDrawable or getString then
		 * throws.
		 */
		public void setAttribute(Context context, String attrName, String attrValue){
			if(ATTR_CODES.equals(attrName)){
				codes = parseCSV(attrValue);			
			}
			else if(ATTR_LABEL.equals(attrName)){
				this.label = attrValue;
			}	
			else if(ATTR_TOP_LABEL.equals(attrName)){
				this.top_label = attrValue;
				this.multiLine = true;
			}		
			else if(ATTR_WIDTH.equals(attrName)){				
				this.width = keyboard.parseDimension(attrValue);
			}
			else if(ATTR_HEIGHT.equals(attrName)){				
                this.height = keyboard.parseDimension(attrValue);
			}
			else if(ATTR_HGAP.equals(attrName)){
				// Replacing the gap moves x by the difference: a key at cursor 10 with old gap 4
				// sits at 14, and hgap 6 moves it to 16.
				this.x -= this.gap;
				this.gap = keyboard.parseDimension(attrValue);
				this.x += this.gap;					
			}
			else if(ATTR_VGAP.equals(attrName)){
				this.vgap = keyboard.parseDimension(attrValue);
				// vgap moves only this key down; the row's y cursor is not changed.
				this.y += this.vgap;
			}								
			else if(ATTR_ICON.equals(attrName)){
				this.icon = context.getResources()
					.getDrawable(
							context.getResources().getIdentifier(attrValue, null, packageName) 
							);
			}
			else if(ATTR_ICON_PREVIEW.equals(attrName)){
				this.iconPreview = context.getResources().
					getDrawable(
							context.getResources().getIdentifier(attrValue, null, packageName)
							);
				// Preview drawables get bounds from their intrinsic size so they can be drawn
				// without further layout.
				this.iconPreview.setBounds(0, 0, this.iconPreview.getIntrinsicWidth(), this.iconPreview.getIntrinsicHeight());
			}
			else if(ATTR_LONGPRESS_PREVIEW.equals(attrName)){
			    this.longpressPreview = context.getResources().
                getDrawable(
                        context.getResources().getIdentifier(attrValue, null, packageName)
                        );
			    this.longpressPreview.setBounds(0, 0, this.longpressPreview.getIntrinsicWidth(), this.longpressPreview.getIntrinsicHeight());
		    }
			else if(ATTR_SHOW_PREVIEW.equals(attrName)){
				this.showPreview = Boolean.parseBoolean(attrValue);
			}
			else if(ATTR_STICKY.equals(attrName)){
				this.sticky = Boolean.parseBoolean(attrValue);
			}
			else if(ATTR_FUNCTION.equals(attrName)){
				this.function = Boolean.parseBoolean(attrValue);
			}
			else if(ATTR_TEXT_SCALE.equals(attrName)){
			    if (attrValue.endsWith("%p")) {
			        // Only %p values are accepted: "80%p" gives 0.8, and any other form leaves the
			        // scale at 1.
			        this.textScale = Integer.parseInt(attrValue.substring(0, attrValue.length() - 2)) / 100.0f;
			    }
			}
			else if(ATTR_SPLIT_SET.equals(attrName)){
				this.splitSet = Integer.parseInt(attrValue);
			}
			else if(ATTR_SPLIT_LEFT.equals(attrName)){
				this.splitLeft = true;
			}
			else if(ATTR_SPLIT_RIGHT.equals(attrName)){
				this.splitRight = true;
			}
			else if(ATTR_LEFT_EDGE.equals(attrName)) {
				// Edge attributes only add flags; a false value adds nothing and cannot clear a
				// flag that is already set.
				this.edgeFlags |= Boolean.parseBoolean(attrValue) ? EDGE_LEFT: 0;
			}
			else if(ATTR_RIGHT_EDGE.equals(attrName)) {
				this.edgeFlags |= Boolean.parseBoolean(attrValue) ? EDGE_RIGHT: 0;
			}
			else if(ATTR_TOP_EDGE.equals(attrName)) {
				this.edgeFlags |= Boolean.parseBoolean(attrValue) ? EDGE_TOP: 0;
			}
			else if(ATTR_BOTTOM_EDGE.equals(attrName)) {
				this.edgeFlags |= Boolean.parseBoolean(attrValue) ? EDGE_BOTTOM: 0;
			}
			else if(ATTR_MODIFIER.equals(attrName)) {
				this.modifier = Boolean.parseBoolean(attrValue);
			}
			else if(ATTR_REPEATABLE.equals(attrName)){
				this.repeatable = Boolean.parseBoolean(attrValue);
			}
			else if(ATTR_POPUP.equals(attrName)){
				this.popupResId = context.getResources().
					getIdentifier(attrValue,null, packageName);
			}
			else if(ATTR_POPUP_CHARS.equals(attrName)){
				this.popupCharacters =
					context.getResources().
					getString(context.getResources().
						getIdentifier(attrValue,null, packageName)
					);
			}
			else if(ATTR_POPUP_DELAY.equals(attrName)){
				this.popupDelay_L = this.popupDelay_S = Integer.parseInt(attrValue);
			}
			else if(ATTR_KEY_LABLE_OFFSETY.equals(attrName)){
			    this.labelShiftY = Integer.parseInt(attrValue);
			}	
			else if(ATTR_TEXT.equals(attrName)){
				this.text = attrValue;
			}
			else if(ATTR_POPUP_ACCENTTYPE.equals(attrName)){
				this.accentType = Integer.parseInt(attrValue);
			}	
			else if(ATTR_POPUP_ALIGNINDEX.equals(attrName)){
				this.alignIndex = Integer.parseInt(attrValue);
			}		
			else if(ATTR_FEEDBACK_BG.equals(attrName)){
				this.mFeedBackBG = Integer.parseInt(attrValue);
			}			
			else if(ATTR_KEYBG.equals(attrName)){
				this.mSpecificKeyDrawable = context.getResources().
				getDrawable(
						context.getResources().getIdentifier(attrValue,null, packageName)
						);
			}
			else if(ATTR_SPLITLABEL.equals(attrName)){
				this.mSplitLabel = Boolean.parseBoolean(attrValue);
			}
			else if(ATTR_GROUP_SET.equals(attrName)) {
				mGrouped = Integer.parseInt(attrValue);
			}
			else if(ATTR_XT9_IDX_MAP.equals(attrName)) {
				mXT9IdxMap = Integer.parseInt(attrValue);
			}	
			else if(ATTR_MULTICHARS.equals(attrName)){
				this.multichars = attrValue;
			}
		}
		
		/**
		 * Sizes the array by counting commas, then fills it with Integer.decode, so hex values
		 * such as 0x41 work. Example: "97,65" gives [97, 65], and an empty string gives an empty
		 * array.
		 */
		protected int[] parseCSV(String value) {
		    int c = 0, i = 0;
			int len = 0;
			if (value.length() > 0) {
				// The comma search starts at i+1, so a comma at index 0 is not counted and ",97"
				// gives a one-slot array. Two adjacent commas both count but produce one token,
				// which leaves a trailing 0: "97,,98" gives [97, 98, 0].
				c = 1; i = 0;
				while ((i = value.indexOf(",", i+1)) > 0) c++;
			}
			int[] values = new int[c];
			StringTokenizer st = new StringTokenizer(value,",");
			while (st.hasMoreTokens()) {
				try { 
					// len is incremented before decode runs, so a bad token leaves its slot at 0
					// and the following codes keep their positions: "97,x,98" gives [97, 0, 98].
					values[len++] = Integer.decode(st.nextToken());					
				}
				catch (NumberFormatException nfe) {
					Log.e(TAG, "Error parsing keycodes " + value);
				}
			}
			return values;
		}
		
        /**
         * Detects if a point falls on this key.
         * @param x the x-coordinate of the point
         * @param y the y-coordinate of the point
         * @return whether or not the point falls on the key. If the key is attached to an edge, it
         * will assume that all points between the key and the edge are considered to be on the key.
         */
		public boolean inside(int x, int y) {
			// Each side test passes when the point is within that side, or when the key carries
			// that edge flag, which stretches the key out to the keyboard edge; a key with width 0
			// never matches. Example: a left-edge key at x 10 that is 40 wide accepts a touch at x
			// 2.
			boolean leftEdge = (edgeFlags & EDGE_LEFT) > 0;
			boolean rightEdge = (edgeFlags & EDGE_RIGHT) > 0;
			boolean topEdge = (edgeFlags & EDGE_TOP) > 0;
			boolean bottomEdge = (edgeFlags & EDGE_BOTTOM) > 0;
			
			if (width > 0 && (x >= this.x || (leftEdge && x <= this.x + width))
					&& (x < this.x + width || (rightEdge && x >= this.x))
					&& (y >= this.y || (topEdge && y <= this.y + height))
					&& (y < this.y + height || (bottomEdge && y >=this.y))) {
				
				// Page keys track which half was touched
				if (codes[0] == Keyboard.KEYCODE_PAGE) {
					// Page keys record in on which half was touched: the upper half for
					// KEYCODE_PAGE and the left half for KEYCODE_HONZ_PAGE. Example: a key at y
					// 100 with height 60 sets on for a touch at 120 and clears it for one at 140.
					if (y <= this.y + height / 2) {
						on = true;
					} else {
						on = false;
					}
				}
				if (codes[0] == Keyboard.KEYCODE_HONZ_PAGE) {
					if (x <= this.x + width / 2) {
						on = true;
					} else {
						on = false;
					}
				}
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Returns the squared distance from the key's centre, truncated to int, so distances can
		 * be compared without a square root. Example: a 40 by 40 key at 0,0 has its centre at
		 * 20,20, and the point 23,24 gives 9 + 16 = 25.
		 */
		public int distFrom(int x, int y) {
			float xDist = Math.abs((this.x + this.x + width )/2f - x);
			float yDist = Math.abs((this.y + this.y + height)/2f - y);
			return (int) (xDist * xDist + yDist * yDist);
		}		
		
		/**
		 * Uppercases the label only when the keyboard is shifted and the first code is a letter,
		 * then applies per-key replacements; returns null when the key has no label.
		 */
		public CharSequence getSingleLineLabel() {			
			

            String Label;
			if (this.label == null) {
				Label = null;
			} else {
                boolean toUpper = false;
                if (keyboard.mShifted 
                 && Character.isLetter(codes[0])) {
                    toUpper = true;
                }

                Label = this.label.toString();
                
				Locale lc;
				lc = Locale.getDefault();
                if(toUpper){
                	
					if (lc.getLanguage().compareTo("tr") == 0) {
						lc = new Locale("en");
					}

					if(HTCIMMData.mLanguage == 15){
						// For that language setting value, every U+0131 is removed from the label
						// before it is uppercased.
						Label =  Label.replace("\u0131", "");
					}
						
                	Label = Label.toUpperCase(lc);
                }

                // Rule for single key --> multi character uppercase
                if(this.codes.length >= 2 && this.codes[1] == 0xDF){ // German
                	// toUpperCase turns U+00DF into SS, so a key whose second code is 0xDF gets
                	// U+00DF back in its label; this rule and the next one also run when the
                	// keyboard is not shifted.
                	Label =  Label.replace("SS", "\u00df");
                }
                else if(this.codes.length >= 3 && this.codes[2] == 0x131){ // Turkish
                	// For a key whose third code is 0x131, UII in the label becomes UI followed by
                	// U+0130.
                	Label =  Label.replace("UII", "UI\u0130");
                }
                // For a shifted key whose only code is 0x3C2, U+03A3 in the label becomes U+0385.
                if(1 == this.codes.length && 0x3C2 == this.codes[0] && toUpper){ // Greek
                    Label =  Label.replace("\u03a3", "\u0385");
                }else if(4==this.codes.length && 0x3C2 == this.codes[3] && toUpper){ // Greek
                    // For a shifted four-code key whose last code is 0x3C2, only the first three
                    // characters of the label are kept.
                    Label =  Label.substring(0,3);
                }
			}
			return Label;
		}

		/**
		 * For multi-line keys, uses the stored upper or lower two-line label according to shift
		 * state. When that label is null, it builds one from top_label: the top label and a
		 * newline with the shared colour and size spans, followed by the single-line label. Keys
		 * that are not multi-line get the single-line label.
		 */
		public CharSequence getMultiLineLabel() {
            CharSequence Label;
			if (this.label == null) {
				Label = null;
			} else {
	            CharSequence singleLineLabel = getSingleLineLabel();
	            Label = singleLineLabel;
	            boolean toUpper = false;
	            if (keyboard.mShifted 
	             && Character.isLetter(codes[0])) {
	                toUpper = true;
	            }
	            if (this.multiLine) {
	                if (toUpper) {
	                    Label = this.multiLineLabelUpper;
	                } else {
	                    Label = this.multiLineLabelLower;
	                }
	                if ((Label == null) && (this.top_label != null)) {
	                    SpannableStringBuilder SpanText = new SpannableStringBuilder();
	                    SpanText.append(this.top_label).append("\n");
	                    // The spans are exclusive at both ends and are set before the single-line
	                    // label is appended, so the appended text keeps its normal colour and
	                    // size.
	                    SpanText.setSpan(popupTopLebelColor, 0, SpanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    SpanText.setSpan(popupTopLebelSize, 0, SpanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    SpanText.append(singleLineLabel);
	                    Label = SpanText;
	                }
	            }
			}
			return Label;
		}
		/** get KEY STATE */
		public Drawable getCurrentIconPreview(){
            // Only sticky keys change the preview's state. A multiState of SHIFT_OFF, SHIFT_ON or
            // SHIFT_LOCK picks the matching shift set, any other value except -1 leaves the empty
            // normal set, and -1 falls back to on or off. Non-sticky previews are returned with
            // whatever state they already had.
            int[] KEY_STATE = KEY_STATE_NORMAL;

            if (this.iconPreview == null) {
                return null;
            } else {
				if (this.sticky) {
                    if (this.multiState != -1) {
                        switch(this.multiState) {
                        case SHIFT_OFF:
                            KEY_STATE = KEY_STATE_SHIFT_OFF;
                            break;
                        case SHIFT_ON:
                            KEY_STATE = KEY_STATE_SHIFT_ON;
                            break;
                        case SHIFT_LOCK:
                            KEY_STATE = KEY_STATE_SHIFT_LOCK;
                            break;
                        default:
                            break;
                        }
                    } else {
                        KEY_STATE = this.on ? KEY_STATE_NORMAL_ON : KEY_STATE_NORMAL_OFF;
                    }
					this.iconPreview.setState(KEY_STATE);					
				}
				return this.iconPreview;
			}
        }
        
        // Longpress key preview drawable
        public Drawable getCurrentLongpressPreview(){
            // Same as the icon preview but without multiState; only sticky keys get the on or off
            // state.
            int[] KEY_STATE = KEY_STATE_NORMAL;

            if (this.longpressPreview == null) {
                return null;
            } else {
                if (this.sticky) {
                    KEY_STATE = this.on ? KEY_STATE_NORMAL_ON : KEY_STATE_NORMAL_OFF;
                    this.longpressPreview.setState(KEY_STATE);                   
                }
                return this.longpressPreview;
            }
        }		
		
		/**
		 * Uses the same state choice as getCurrentIconPreview, applied to the icon.
		 */
		public Drawable getCurrentIcon() {
            int[] KEY_STATE = KEY_STATE_NORMAL;

            if (this.icon == null) {
                return null;
            } else {
				if(this.sticky) {
                    if (this.multiState != -1) {
                        switch(this.multiState) {
                        case SHIFT_OFF:
                            KEY_STATE = KEY_STATE_SHIFT_OFF;
                            break;
                        case SHIFT_ON:
                            KEY_STATE = KEY_STATE_SHIFT_ON;
                            break;
                        case SHIFT_LOCK:
                            KEY_STATE = KEY_STATE_SHIFT_LOCK;
                            break;
                        default:
                            break;
                        }
                    } else {
                        KEY_STATE = this.on ? KEY_STATE_NORMAL_ON : KEY_STATE_NORMAL_OFF;
                    }
					this.icon.setState(KEY_STATE);					
				}
				return this.icon;
			}			
		}

		/**
		 * Chooses the background by the first code, checking special kinds in a fixed order; each
		 * kind is used only when the keyboard supplied its drawable, which then gets its state set
		 * and is returned. These drawables belong to the keyboard and are shared by every key of
		 * that kind, so the state set here lasts only until the next key asks; draw the result
		 * straight after the call.
		 */
		public Drawable getCurrentDrawable(){
		    int[] KEY_STATE = KEY_STATE_NORMAL;
			if (this.codes[0] == Keyboard.KEYCODE_T9 && this.keyboard.mT9KeyDrawable != null){
			    // A disabled key shows the pressed set only when on and otherwise the empty normal
			    // set, so touch has no effect on it. An enabled key combines on and pressed into
			    // the four checkable sets.
			    if (!this.enable) {      // invalid key
                    if (this.on) {
    				    KEY_STATE = KEY_STATE_PRESSED;
                    }
                } else if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
                }
				this.keyboard.mT9KeyDrawable.setState(KEY_STATE);	
				return this.keyboard.mT9KeyDrawable;
			} 
			
			else if (this.codes[0] == Keyboard.KEYCODE_HWR_CONTINUOUS_EN_NUM && this.keyboard.mContinusInputKeyDrawable != null){
                // Same disabled, on and pressed rules as the KEYCODE_T9 key.
                if (!this.enable) {      // invalid key
                    if (this.on) {
                        KEY_STATE = KEY_STATE_PRESSED;
                    }
                } else if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
                }
                this.keyboard.mContinusInputKeyDrawable.setState(KEY_STATE);   
                return this.keyboard.mContinusInputKeyDrawable;
            } 
			
			else if (this.codes[0] == KEYCODE_LANG_SWITCH && this.keyboard.mLangKeyDrawable != null){
                // Same disabled, on and pressed rules as the KEYCODE_T9 key, using the language
                // key background.
                if (!this.enable) {      // invalid key
                    if (this.on) {
                        KEY_STATE = KEY_STATE_PRESSED;
                    }
                } else if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
                }
                this.keyboard.mLangKeyDrawable.setState(KEY_STATE);   
                return this.keyboard.mLangKeyDrawable;
            } 
			
            else if (this.codes[0] == KEYCODE_PAGE && this.keyboard.mPageKeyDrawable != null){
                // Page keys show pressed states only while touched, and on, which inside sets from
                // the half touched, picks checked or unchecked; when not touched they always show
                // the normal unchecked set.
                if (this.pressed) {
                    if (this.on) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    }
                } else {
                    KEY_STATE = KEY_STATE_NORMAL_OFF;
                }
                this.keyboard.mPageKeyDrawable.setState(KEY_STATE);   
                return this.keyboard.mPageKeyDrawable;
            } 
            
            else if (this.codes[0] == KEYCODE_HONZ_PAGE && this.keyboard.mPageKeyDrawable != null){
                // Same as the vertical page key, with on set by inside from the left or right
                // half.
                if (this.pressed) {
                    if (this.on) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    }
                } else {
                    KEY_STATE = KEY_STATE_NORMAL_OFF;
                }
                this.keyboard.mPageKeyDrawable.setState(KEY_STATE);   
                return this.keyboard.mPageKeyDrawable;
            } 
            else if((this.splitLeft || this.splitRight) && this.keyboard.mSplitKeyDrawable != null){
				// Left split keys always use the checked sets and right split keys the unchecked
				// sets, so one state-list drawable can carry both halves; a key with both flags
				// counts as left.
				if(this.splitLeft){
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
				}
				else{
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
				}
				this.keyboard.mSplitKeyDrawable.setState(KEY_STATE);	
				return this.keyboard.mSplitKeyDrawable;
			}
			
            else if(this.codes[0] == Keyboard.KEYCODE_CLOSE_SIP && this.keyboard.mCloseKeyDrawable != null) {
                // The close key always uses the checked sets; touching it only adds the pressed
                // bit.
                if (this.pressed) {
                    KEY_STATE = KEY_STATE_PRESSED_ON;
                } else {
                    KEY_STATE = KEY_STATE_NORMAL_ON;
                }
                this.keyboard.mCloseKeyDrawable.setState(KEY_STATE);
                return this.keyboard.mCloseKeyDrawable;
			}
            
			else if(this.codes[0] == Keyboard.KEYCODE_ENTER) {
                // Enter only computes a state here and then continues to the second chain, where
                // it ends on its own KeyBG or on the function or common background. When on, which
                // setImeOptions sets for a sticky enter key, it uses the checked sets.
                if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else if (this.pressed) {
                    KEY_STATE = KEY_STATE_PRESSED;
                }
			}
            else if (this.pressed) { 
                // Any other key not handled above gets only the pressed bit; the chain below may
                // still pick its drawable.
                KEY_STATE = KEY_STATE_PRESSED;
            }
			
			// Second chain, reached by Enter and by every key that matched none of the first
			// chain, including special kinds whose drawable was null.
			if (this.codes[0] == Keyboard.KEYCODE_CANGJIE_MODE
				&& this.keyboard.mCJModeKeyDrawable != null){
			    if (!this.enable) {      // invalid key
                    if (this.on) {
                        KEY_STATE = KEY_STATE_PRESSED;
                    }
                } else if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
                }
				this.keyboard.mCJModeKeyDrawable.setState(KEY_STATE);	
				return this.keyboard.mCJModeKeyDrawable;
			} 
			else if (this.codes[0] == Keyboard.KEYCODE_SYMB_WIDTH 
					&& this.keyboard.mSymWidthKeyDrawable != null){
			    // Same disabled, on and pressed rules as the KEYCODE_T9 key, using the width key
			    // background.
			    if (!this.enable) {      // invalid key
                    if (this.on) {
                        KEY_STATE = KEY_STATE_PRESSED;
                    }
                } else if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
                }				
				this.keyboard.mSymWidthKeyDrawable.setState(KEY_STATE);	
				return this.keyboard.mSymWidthKeyDrawable;
			}

			else if (((this.codes[0] >= 242) && (this.codes[0] <=245))
					&& this.keyboard.mSpellKeyDrawable != null){
			    // Codes 242 to 245, from KEYCODE_PHON_LIST_CAND1 to KEYCODE_PHON_LIST_DOWN, differ
			    // from the other kinds in one case: a disabled key that is on shows the normal
			    // checked set rather than the pressed set.
			    if (!this.enable) {      // invalid key
                    if (this.on) {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
                }				
				this.keyboard.mSpellKeyDrawable.setState(KEY_STATE);	
				return this.keyboard.mSpellKeyDrawable;
			}

            else if (((this.codes[0] == KEYCODE_SYMB_NUM)
                    || (this.codes[0] == KEYCODE_SYMB_PUNCTUATION)
                    || (this.codes[0] == KEYCODE_SYMB_MATH)
                    || (this.codes[0] == KEYCODE_SYMB_OTHER)
                    || (this.codes[0] == KEYCODE_SYMB_EMOTICON)) 
                    && this.keyboard.mSpellKeyDrawable != null){
                // Symbol category keys share mSpellKeyDrawable and follow the same state rules as
                // the codes 242 to 245.
                if (!this.enable) {      // invalid key
                    if (this.on) {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else if (this.on) {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_ON;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_ON;
                    }
                } else {
                    if (this.pressed) {
                        KEY_STATE = KEY_STATE_PRESSED_OFF;
                    } else {
                        KEY_STATE = KEY_STATE_NORMAL_OFF;
                    }
                }               
                this.keyboard.mSpellKeyDrawable.setState(KEY_STATE);    
                return this.keyboard.mSpellKeyDrawable;
            }
			else{
			    // KeyBG takes priority over the shared backgrounds and is returned with its state
			    // unchanged; otherwise function keys get mFunctionKeyDrawable and all other keys
			    // mCommonKeyDrawable, each set to the state chosen in the first chain.
			    if (this.mSpecificKeyDrawable != null) {
			        return this.mSpecificKeyDrawable;
			    } else if (this.function) {
					this.keyboard.mFunctionKeyDrawable.setState(KEY_STATE);
					return this.keyboard.mFunctionKeyDrawable;
				} else {
					this.keyboard.mCommonKeyDrawable.setState(KEY_STATE);
					return this.keyboard.mCommonKeyDrawable;
				}
			}				
			
		}
	}
}
