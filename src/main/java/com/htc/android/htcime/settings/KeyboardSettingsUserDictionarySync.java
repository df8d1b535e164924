/*
 * Shows the user-dictionary sync settings from their layout over a blurred window and locks the
 * screen to the orientation it had when created; the fromMenu extra is read into mFromMenu.
 */
package com.htc.android.htcime.settings;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.htc.android.htcime.R;
import com.htc.preference.HtcPreferenceActivity;

public class KeyboardSettingsUserDictionarySync extends HtcPreferenceActivity {
    private final String TAG = this.getClass().getSimpleName();
    private final boolean DEBUG = false;
    private int mOrientation = 0;
    protected boolean mFromMenu = false;//from soft key OK menu?

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSetting();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getExtraValue();
        orientationCheck();
    }
    
    private void getExtraValue(){
        mFromMenu = getIntent().getBooleanExtra("fromMenu", false);
    }
    
    private void orientationCheck(){
        // Portrait is kept, every other defined orientation is locked to landscape, and an
        // undefined one leaves the request unset.
        if(mOrientation != Configuration.ORIENTATION_UNDEFINED){ //original (default) orientation?
            setRequestedOrientation((mOrientation==Configuration.ORIENTATION_PORTRAIT)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    private void initSetting() {
        // Recorded before orientationCheck, which onCreate calls last.
        mOrientation = this.getResources().getConfiguration().orientation;
        addPreferencesFromResource(R.layout.keyboard_settings_user_dictionary_sync);
    }
}
