/*
 * Shows internal vibration settings. The layout is loaded, five list preferences are looked up,
 * and each shows its current entry as its summary and reports changes back to this activity. A new
 * value is parsed as an integer and used as an index into the matching string-array resource to
 * build the summary. Any change or tree click records level 3, and onPause raises the shared
 * "MODIFIED" preference to it when it is higher.
 */
package com.htc.android.htcime.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.htc.android.htcime.R;
import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

public class KeyboardSettingsInternalSettings extends HtcPreferenceActivity implements HtcPreference.OnPreferenceChangeListener{

	private final String TAG="KeyboardSettingsInternalSettings";
    private String mNonwordVibrateTimesKey;
    private String mNonwordVibratePeriodKey;
    private String mVibrateTimesKey;
    private String mVibratePeriodKey;
    private HtcListPreference mLPNonWordVibrateTimes;
    private HtcListPreference mLPNonWordVibratePeriod;
    private HtcListPreference mLPVibrateTimes;
    private HtcListPreference mLPVibratePeriod;	
    private HtcListPreference mLPVibrateSkipThreshold;
    private String mVibrateSkipThresholdKey;
    private int modifiedFlag = 0;
	/**
	 * The order matters: the layout, then initKey, then initLists, because the lookups need both
	 * the inflated preferences and the resolved keys.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.keyboard_settings_internal_settings);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        initKey();
        initLists();	
        
	}
	
    private void initKey() {
        mNonwordVibrateTimesKey = getResources().getString(R.string.keyboard_nonword_times);
        mNonwordVibratePeriodKey = getResources().getString(R.string.keyboard_nonword_period);
        mVibrateTimesKey = getResources().getString(R.string.kb_vibrate_times);
        mVibratePeriodKey = getResources().getString(R.string.kb_vibrate_period);
        mVibrateSkipThresholdKey = getResources().getString(R.string.kb_vibrate_skip_threshold);
    }
	
	/**
	 * Each key must exist in the layout, because the result is used without a null check; returns
	 * true in every case.
	 */
	private boolean initLists() {
	    mLPNonWordVibrateTimes = (HtcListPreference) findPreference(mNonwordVibrateTimesKey);
	    mLPNonWordVibrateTimes.setOnPreferenceChangeListener(this);
	    mLPNonWordVibrateTimes.setSummary(mLPNonWordVibrateTimes.getEntry());
	    mLPNonWordVibratePeriod = (HtcListPreference) findPreference(mNonwordVibratePeriodKey);
	    mLPNonWordVibratePeriod.setOnPreferenceChangeListener(this);
	    mLPNonWordVibratePeriod.setSummary(mLPNonWordVibratePeriod.getEntry());
	    mLPVibrateTimes = (HtcListPreference) findPreference(mVibrateTimesKey);
	    mLPVibrateTimes.setOnPreferenceChangeListener(this);
	    mLPVibrateTimes.setSummary(mLPVibrateTimes.getEntry());
	    mLPVibratePeriod = (HtcListPreference) findPreference(mVibratePeriodKey);
	    mLPVibratePeriod.setOnPreferenceChangeListener(this);
	    mLPVibratePeriod.setSummary(mLPVibratePeriod.getEntry());	    
	    mLPVibrateSkipThreshold = (HtcListPreference) findPreference(mVibrateSkipThresholdKey);
	    mLPVibrateSkipThreshold.setOnPreferenceChangeListener(this);
	    mLPVibrateSkipThreshold.setSummary(mLPVibrateSkipThreshold.getEntry());	
	    return true;
	}
	
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen, HtcPreference preference) {
		// Records level 3 and returns true, which consumes every tree click on this screen.
		modifiedFlag = 3;
    	return true;
    	 
    }

	@Override
	public boolean onPreferenceChange(HtcPreference preference, Object newValue) {

		String[] VibrateArrays;
		int value;
		
		// The new value must be a numeric string within the array's bounds: "2" shows array[2],
		// while a non-numeric value throws NumberFormatException.
		if ( mNonwordVibrateTimesKey.equals(preference.getKey()) ){
			value = Integer.parseInt((String) newValue);
			VibrateArrays = getResources().getStringArray(R.array.keyboard_nonword_vibrate_times );
			mLPNonWordVibrateTimes.setSummary(VibrateArrays[value]);
		}
		else if ( mNonwordVibratePeriodKey.equals(preference.getKey()) ){
			value = Integer.parseInt((String) newValue);
			VibrateArrays = getResources().getStringArray(R.array.keyboard_nonword_vibrate_period );
			mLPNonWordVibratePeriod.setSummary(VibrateArrays[value]);
		}
		else if ( mVibrateTimesKey.equals(preference.getKey()) ){
			value = Integer.parseInt((String) newValue);
			VibrateArrays = getResources().getStringArray(R.array.kb_vibrate_times );
			mLPVibrateTimes.setSummary(VibrateArrays[value]);
		}		
		else if ( mVibratePeriodKey.equals(preference.getKey()) ){
			value = Integer.parseInt((String) newValue);
			VibrateArrays = getResources().getStringArray(R.array.kb_vibrate_period );
			mLPVibratePeriod.setSummary(VibrateArrays[value]);
		}
		else if ( mVibrateSkipThresholdKey.equals(preference.getKey()) ){
			value = Integer.parseInt((String) newValue);
			VibrateArrays = getResources().getStringArray(R.array.kb_vibrate_skip_threshold );
			mLPVibrateSkipThreshold.setSummary(VibrateArrays[value]);
		}
		// Set even when the key matched none of the five lists.
		modifiedFlag = 3;
		return true;
	}

	  @Override 
	  public void onPause() {
	      super.onPause();   
	      
	      SharedPreferences SP = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
	      if(SP!=null)
	      { 
	    	  // MODIFIED only rises: with a stored 4, this screen's 3 leaves it unchanged, and the
	    	  // local level resets either way.
	    	  if(modifiedFlag>0){
	    	  	if(SP.getInt("MODIFIED", 0)<modifiedFlag){
	    	  		SP.edit().putInt("MODIFIED",modifiedFlag).commit();
	    	  	}
	    	  }
	    	  modifiedFlag = 0;	
	      }
	  }  
	  
};
