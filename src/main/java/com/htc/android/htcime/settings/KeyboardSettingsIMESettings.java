/*
 * Shows the IME settings screen, with a portrait or landscape layout chosen from the current
 * configuration. Clicking the calibrate-run preference launches the calibration activity. Clicking
 * the calibrate-reset preference writes each default bias into system settings and shows a toast.
 * Both calibration actions record level 4 and any other click records level 2; onPause raises the
 * shared "MODIFIED" preference to that level when it is higher and then resets it.
 */
package com.htc.android.htcime.settings;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

public class KeyboardSettingsIMESettings extends HtcPreferenceActivity {
    /** Los Keys*/
    private final String TAG = "KeyboardSettingIMESettings";
    private final boolean DEBUG = false;
    private String mCalibrateRunKey;
    private String mCalibrateResetKey;
    private int modifiedFlag = 0;
    private int mOrientation = 0;
    /**
     * Read from the intent; not used elsewhere in this class.
     */
    protected boolean mFromMenu=false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSetting();
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
							      WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // Runs after the layout is chosen, so the "orientation" extra (0 when absent) replaces
        // mOrientation without changing the layout already loaded.
        getExtraValue();

    }

    private void getExtraValue() {
        Intent internalSBIntent = this.getIntent();
        mOrientation = internalSBIntent.getIntExtra("orientation", 0);
        mFromMenu = internalSBIntent.getBooleanExtra("fromMenu",false);
    }
    
    /**
     * The layout follows the current configuration; any orientation other than portrait loads the
     * _land variant.
     */
    private boolean initSetting(){
        initKey();
        mOrientation = getResources().getConfiguration().orientation;
        if( mOrientation == Configuration.ORIENTATION_PORTRAIT ){
            addPreferencesFromResource(R.layout.keyboard_settings_ime_settings);
        }
        else {
            addPreferencesFromResource(R.layout.keyboard_settings_ime_settings_land);
        }
        return true;
        
    }

    private void initKey() {
        mCalibrateRunKey = getResources().getString(R.string.keyboard_ime_settings_calibrate_run);
        mCalibrateResetKey= getResources().getString(R.string.keyboard_ime_settings_calibrate_reset);
       
    }
    
    /**
     * Both calibration preferences are looked up on each click and compared by identity. A null
     * ContentResolver returns false and records no level; every other click returns true, which
     * consumes it.
     */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen, HtcPreference preference) {
        HtcPreference finger_calibrate_run = 
        	findPreference(mCalibrateRunKey);
        HtcPreference finger_calibrate_reset = 
        	findPreference(mCalibrateResetKey);

        boolean result = false;
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            result = false;
        } else {
            if (preference ==finger_calibrate_run ) {
                Intent intent = new Intent();
                intent.setClassName("com.htc.android.htcime","com.htc.android.htcime.util.Calibration");
            	startActivity(intent);
            	modifiedFlag = 4;
                result = true;
            } else if (preference == finger_calibrate_reset){
                int i;
                // Pairs each key with the default at the same index, so each default array must be
                // at least as long as its key array.
                for (i=0; i<HTCIMMData.KEYBOARD_P_BIAS.length; ++i) {
                        Settings.System.putFloat(cr, HTCIMMData.KEYBOARD_P_BIAS[i],
                                                 HTCIMMData.KEYBOARD_P_BIAS_DEF[i]);
                }
                
                for (i=0; i<HTCIMMData.KEYBOARD_L_BIAS.length; ++i) {
                        Settings.System.putFloat(cr, HTCIMMData.KEYBOARD_L_BIAS[i],                                             
                                                 HTCIMMData.KEYBOARD_L_BIAS_DEF[i]);
                }
                Toast toast = Toast.makeText(getBaseContext(), R.string.keyboard_ime_settings_calibrate_reset_toast, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
                // Level 4 ranks above the plain-click level 2 when MODIFIED is compared.
                modifiedFlag = 4;
                result = true;
            } else {
            	modifiedFlag = 2;
                result=true;
            }
        }
        return result;
    }
    
    @Override 
    public void onPause() {
      super.onPause();   
      SharedPreferences SP = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
      if(SP!=null)
      { 
    	  if(modifiedFlag>0){
    	  	// MODIFIED only rises: a stored 4 is kept after a later click that recorded only 2.
    	  	if(SP.getInt("MODIFIED", 0)<modifiedFlag){
    	  		SP.edit().putInt("MODIFIED",modifiedFlag).commit();
    	  	}
    	  }
    	  modifiedFlag = 0;	
      }
    }
    
};
