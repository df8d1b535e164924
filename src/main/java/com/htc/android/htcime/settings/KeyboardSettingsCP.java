/*
 * Builds the Chinese keyboard settings screen from a preference layout and keeps only the pinyin,
 * stroke and handwriting sections that the CID customization enables, or all three when that
 * customization cannot be read. Setup happens in two steps: onCreate resolves the keys and looks
 * up the preferences, and onResume decides which sections to keep and registers this activity as
 * the change listener. When a language list changes, its summary is updated and a bit is set in an
 * integer stored under the language-switched key. On pause or destroy, the stroke width and speed
 * sliders are saved and the shared "MODIFIED" level is raised when this screen recorded a higher
 * one.
 */
package com.htc.android.htcime.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.htc.android.htcime.R;
import com.htc.android.htcime.util.CIDCustomizeUtil;
import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

public class KeyboardSettingsCP extends HtcPreferenceActivity
	  implements HtcPreference.OnPreferenceChangeListener {
	
	private final String TAG = "KeyboardSettings";
	private final boolean DEBUG = true;

	private static String KEY_SIP_LIST_UPDATE="sip_list_mode_change";
	private static String KEY_HANDWRITING_TYPE = "handwriting_type";
	/**
	 * Bit flags are OR-ed into the value stored under mLangSwitchedKey; for example, changing
	 * pinyin and then handwriting stores 0x02 | 0x01 = 3.
	 */
	private static int HW_LANG_SWITCED =0x01;
	private static int PY_LANG_SWITCED =0x02;
	private static int ST_LANG_SWITCED =0x04;  
    private HtcListPreference mLPTypes;
    private HtcPreferenceScreen mFuzzyPYType;
    
    /** Los keys */
    private String mTypeKey;
    private String mFuzzyPYKey;
    /**
     * Only grows while this screen is used: bits are OR-ed in and never cleared here.
     */
    private String mLangSwitchedKey; //bit0: handwriting, bit1: pinyin, bit2: stroke
    
    /** PinYin */
    private HtcListPreference mPYChineseLangType;
    private String mPYLangTypeKey;
    
    /** Stroke */
    private HtcListPreference mSTChineseLangType;
    private String mSTLangTypeKey;
    
    /** Handwriting */
    private HtcListPreference mHandwritingChineseLangType;
    private String mHWLangTypeKey;
    private HtcListPreference mHandwritingPenColorType;
    private String mHWColorTypeKey;
    
    private StrokeSeekBarPreference mStrokeWidth = null;
    private StrokeSeekBarPreference mStrokeSpeed = null;
    private String mStrokeWidthKey;
    private String mStrokeSpeedKey;
    /**
     * Recorded on each resume and each configuration change.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private boolean mFromMenu=false;
    /**
     * Modification level for this visit: 0 means nothing to save, 1 is set after a value change, 2
     * after a tree click; upDateUIData writes it and resets it to 0.
     */
    private int modifiedFlag = 0;


    /** CustomUtil */
    private CIDCustomizeUtil mCustomUtil = null;
    
    private boolean mSipList[] = null;
    private String[] mSipItem = null;
    private String[] mFinalSipList = null;
    private String[] mSipEntry = null;
    private String[] mSipValue = null;
    private int HANDWRITING_MODE_NORMAL = 1;
    private int HANDWRITING_MODE_BOARD = 2;
    private int HANDWRITING_MODE_OTHER = 3;
    private int mHandWritingType = HANDWRITING_MODE_NORMAL;
    /** CustomList*/
    private final String[] hardCodeListItems = new String[] 
            {"Handwriting","ZuhYin", "CangJie","PinYin","Stroke"};
    /**
     * True once the fallback that enables all sections has run;
     * constructSipListResourceFromCIDRule then returns true immediately on later resumes.
     */
    private boolean mIsSupportCID = true;
    private boolean mIsCIDInitial = false;
    /**
     * These start false and are only ever set to true, by a "yes" CID entry or by the fallback, so
     * a section once enabled stays enabled for the activity's lifetime.
     */
    private boolean mIsPYEnabled = false;
    private boolean mIsSTEnabled = false;
    private boolean mIsHWEnabled = false;
    
    
    @Override 
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
     
        // Read here only to seed the two sliders with their stored values.
        SharedPreferences SP = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
		WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mFromMenu = this.getIntent().getBooleanExtra("fromMenu",false);
        // never finish on a preference change
        mFromMenu = false;
        // The layout must be loaded and initKey must run before any findPreference call, because
        // every lookup key comes from string resources.
        addPreferencesFromResource(R.layout.keyboard_settings_cp);
        initKey();
        mLPTypes = (HtcListPreference) findPreference(mTypeKey);
        
        /** need to control Fuzey PY enable/disable */
        mPYChineseLangType = (HtcListPreference)findPreference(mPYLangTypeKey);
        mFuzzyPYType = (HtcPreferenceScreen) findPreference(mFuzzyPYKey);
        /* Stroke LangType */
        mSTChineseLangType = (HtcListPreference) findPreference(mSTLangTypeKey);
        /* Handwriting Lang Type  */
        mHandwritingChineseLangType = (HtcListPreference) findPreference(mHWLangTypeKey);
        mHandwritingPenColorType = (HtcListPreference) findPreference(mHWColorTypeKey);
        mStrokeWidth = (StrokeSeekBarPreference) findPreference(mStrokeWidthKey);
        mStrokeSpeed = (StrokeSeekBarPreference) findPreference(mStrokeSpeedKey);
        // Width ranges 0..5 and starts at 3 when nothing is stored; speed ranges 0..9 and starts
        // at 9; these keys are the same ones upDateUIData writes.
        mStrokeWidth.setMax(5);
        mStrokeWidth.setProgress(SP.getInt(mStrokeWidthKey, 3));
        mStrokeSpeed.setMax(9);
        mStrokeSpeed.setProgress(SP.getInt(mStrokeSpeedKey, 9));
        // Created last in onCreate; the CID lookup that uses it runs from onResume, which comes
        // after onCreate.
        mCustomUtil = new CIDCustomizeUtil(this,"system_InputMethod"); 
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mOrientation = getResources().getConfiguration().orientation;
        // Runs on every resume, so the CID rule and section pruning are reapplied each time the
        // screen returns to the foreground.
        initKeyboardSetting();
    }
    
	public void onClick(DialogInterface dialog, int which) {
	}

	public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,HtcPreference preference){
		// Returning false leaves the click to the framework's default handling, so a nested screen
		// such as fuzzy pinyin still opens.
		modifiedFlag = 2;
		return false;
	}

    /**
     * Dispatches on the preference key and shows the chosen entry as the summary. Returning true
     * accepts the new value so the framework persists it.
     */
    public boolean onPreferenceChange(HtcPreference preference, Object objValue) {
    	
    	String updateKey = preference.getKey();
    	SharedPreferences SP = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	int lang_switched = SP.getInt(mLangSwitchedKey,0);

            int select_idx;
            if (mPYLangTypeKey.equals(updateKey)) {
                select_idx = mPYChineseLangType.findIndexOfValue((String)objValue);  
                mPYChineseLangType.setSummary(mPYChineseLangType.getEntries()[select_idx]);            
                // Entry index 0 disables the fuzzy pinyin screen; any other index enables it.
                if(select_idx == 0 )
                    mFuzzyPYType.setEnabled(false);
                else
                    mFuzzyPYType.setEnabled(true);
                
                // Written at once, so the bit survives even if the activity is killed before
                // onPause; stored 0x04 becomes 0x06 here.
                lang_switched = lang_switched | PY_LANG_SWITCED; 
                SP.edit().putInt(mLangSwitchedKey, lang_switched).commit();
            }
            else if (mSTLangTypeKey.equals(updateKey)) {
                select_idx =  mSTChineseLangType.findIndexOfValue((String)objValue);
                mSTChineseLangType.setSummary(mSTChineseLangType.getEntries()[select_idx]);            
                lang_switched = lang_switched | ST_LANG_SWITCED; 
                SP.edit().putInt(mLangSwitchedKey, lang_switched).commit();
            }
            else if (mHWLangTypeKey.equals(updateKey)) {
                select_idx =mHandwritingChineseLangType.findIndexOfValue((String)objValue);
                mHandwritingChineseLangType.setSummary(mHandwritingChineseLangType.getEntries()[select_idx]);            
                lang_switched = lang_switched | HW_LANG_SWITCED; 
                SP.edit().putInt(mLangSwitchedKey, lang_switched).commit();
            }
            else if (mHWColorTypeKey.equals(updateKey)) { 
                select_idx = mHandwritingPenColorType.findIndexOfValue((String)objValue);
                mHandwritingPenColorType.setSummary(mHandwritingPenColorType.getEntries()[select_idx]);            
            }
        // Every accepted change, including pen color, marks level 1.
        modifiedFlag = 1;   
        if(mFromMenu) finish();
        return true;
    }
    
    // Saves the stroke settings and raises the stored modification level
    private void upDateUIData(){
    	// Nothing recorded since the last save: both sliders and MODIFIED stay untouched.
    	if(modifiedFlag==0) return;
    	SharedPreferences SP = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	if(SP==null) return;
    	if(modifiedFlag>0){
	  		// Both slider values are saved together whenever any change was recorded, even when
	  		// the change came from a list preference.
	  		SP.edit().putInt(mStrokeWidthKey, mStrokeWidth.getProgress()).
  			 			  putInt(mStrokeSpeedKey, mStrokeSpeed.getProgress()).commit();
  	  		// MODIFIED only ever rises: a stored 2 with a flag of 1 stays 2, while a stored 0 with
  	  		// a flag of 2 becomes 2.
  	  		if(SP.getInt("MODIFIED", 0)<modifiedFlag){
  	  	  		SP.edit().putInt("MODIFIED",modifiedFlag).commit();
  	  	  	}
    	}
        modifiedFlag =0;
    	return;
    }

    
	@Override 
	public void onPause() {
	  super.onPause(); 
	  // Runs on both pause and destroy; the second call normally finds modifiedFlag at 0 and
	  // returns early.
	  upDateUIData();
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        upDateUIData();
    }
    /**
     * Resolves every preference key from string resources; the lookups in onCreate and the key
     * comparisons in onPreferenceChange depend on these values.
     */
    private void initKey() {
        mTypeKey = getResources().getString(R.string.cp_keyboard_types);
        mPYLangTypeKey = getResources().getString(R.string.cp_keyboard_pinyin_default_lang);
        mSTLangTypeKey = getResources().getString(R.string.cp_keyboard_stroke_default_lang);
        mHWLangTypeKey = getResources().getString(R.string.handwriting_settings_mode);
        mHWColorTypeKey= getResources().getString(R.string.handwriting_settings_writing_stroke_color);
        mFuzzyPYKey = getResources().getString(R.string.keyboard_ime_settings_title);
        mStrokeWidthKey = getResources().getString(R.string.handwriting_settings_writing_stroke_width);
        mStrokeSpeedKey = getResources().getString(R.string.handwriting_settings_writing_stroke_speed);
        /*keyboard_language_switched*/
        mLangSwitchedKey = getResources().getString(R.string.cp_keyboard_language_switched);
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Locks the requested orientation to the one just reported; any value other than portrait,
		// including undefined, is treated as landscape.
		if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
			mOrientation = Configuration.ORIENTATION_PORTRAIT;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			mOrientation = Configuration.ORIENTATION_LANDSCAPE;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onConfigurationChanged(newConfig);
	}

    /**
     * If the CID rule cannot be read, all three sections are enabled and mIsCIDInitial is set.
     * Each enabled section then shows its current entry and listens for changes, and each disabled
     * section has its header and preferences removed. Always returns true.
     */
    private boolean initKeyboardSetting() {
    	if(!constructSipListResourceFromCIDRule()){
    		mIsCIDInitial = true;
    		mIsPYEnabled = true;
    		mIsSTEnabled = true;
    		mIsHWEnabled = true;
    	}
    	SharedPreferences SP = HtcPreferenceManager.getDefaultSharedPreferences(this);
    	if(mIsPYEnabled){
    	    // With no stored value, the default "0" disables fuzzy pinyin.
    	    if("0".equals(SP.getString(mPYLangTypeKey, "0"))){
    	        mFuzzyPYType.setEnabled(false);
    	    }
    	    else{
    	        mFuzzyPYType.setEnabled(true);
    	    }
    		mPYChineseLangType.setSummary(mPYChineseLangType.getEntry());
    		mPYChineseLangType.setOnPreferenceChangeListener(this);
    	}else{
    		// The category header is found by a title string resource, removed first, then its
    		// member preferences.
    		this.getPreferenceScreen().removePreference(this.findPreference(getResources().getString(R.string.keyboard_pin_yin_settings_category_title)));
    		this.getPreferenceScreen().removePreference(mPYChineseLangType);
    		this.getPreferenceScreen().removePreference(mFuzzyPYType);
    	}
    	if(mIsSTEnabled){
    		mSTChineseLangType.setSummary(mSTChineseLangType.getEntry());
    		mSTChineseLangType.setOnPreferenceChangeListener(this);
    	}else{
    		this.getPreferenceScreen().removePreference(this.findPreference(getResources().getString(R.string.keyboard_stroke_settings_category_title)));
    		this.getPreferenceScreen().removePreference(mSTChineseLangType);
    	}
    	if(mIsHWEnabled){
    		mHandwritingChineseLangType.setSummary(mHandwritingChineseLangType.getEntry());
    		mHandwritingChineseLangType.setOnPreferenceChangeListener(this);
    		mHandwritingPenColorType.setSummary(mHandwritingPenColorType.getEntry());
    		mHandwritingPenColorType.setOnPreferenceChangeListener(this);
    	}else{
    		// If one removal throws, the exception is logged and the removals after it are
    		// skipped.
    		try {
                this.getPreferenceScreen().removePreference(this.findPreference(getResources().getString(R.string.keyboard_handwriting_settings_mode_header)));
                this.getPreferenceScreen().removePreference(mHandwritingChineseLangType);
                this.getPreferenceScreen().removePreference(mHandwritingPenColorType);
                this.getPreferenceScreen().removePreference(mStrokeWidth);
                this.getPreferenceScreen().removePreference(mStrokeSpeed);
            } 
            catch (Exception ex){
                Log.e("KeyboardSettings","[initKeyboardSetting] exception on remove handwriting preference");
                ex.printStackTrace(); 
            }
    	}
    	return true;
    }
    

    /**
     * Returns false when the util is missing or "total_list" is null or empty, and true otherwise.
     * Each ';'-separated item enables its section only if its own entry equals "yes" in any case;
     * names other than Handwriting, PinYin and Stroke change nothing. For example, "PinYin;Stroke"
     * with PinYin=yes and Stroke=no enables only pinyin, so the stroke and handwriting sections
     * are removed.
     */
    private boolean constructSipListResourceFromCIDRule(){ // reads the enabled keyboards from the CID customization
        if(mIsCIDInitial){    // defaults already applied
           return true;
        }
        
		if(mCustomUtil==null){ 
			return false;
		}
		
		String sTmp = "";
		// get the list of keyboards
		sTmp = mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", "total_list");
		if(sTmp==null || "".equalsIgnoreCase(sTmp)) 
			{ return false; }
		mSipItem = sTmp.split(";");
		// A list made only of separators, such as ";;", splits into zero items and is treated as
		// unreadable.
		if(mSipItem.length<=0){ return false; }
		
		// get enable flag for each keyboard
		for(int j=0;j<mSipItem.length;j++){
			 sTmp = mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", mSipItem[j]); 
			 if( "yes".equalsIgnoreCase(sTmp)){
						  if( "Handwriting".equalsIgnoreCase(mSipItem[j])) mIsHWEnabled = true;
				     else if( "PinYin".equalsIgnoreCase(mSipItem[j]))      mIsPYEnabled = true;
				     else if( "Stroke".equalsIgnoreCase(mSipItem[j]))      mIsSTEnabled = true;
			 }
		}
		
		return true;
    }
    
    /* set an explicit intent on the preference screen with the given key.*/ 
    protected void setIntentTarget (String key, String packagename, String classname)
    {
    	HtcPreferenceScreen ps =  (HtcPreferenceScreen) findPreference(key);
		if(ps!=null)
		{
	    	Intent I = new Intent();
	    	I.setClassName(packagename, classname);
	    	ps.setIntent(I);
		}
    }
}
