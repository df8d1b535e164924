/*
 * Shows the user-dictionary menu and locks the screen to the orientation it had at creation. When
 * the editor or sync entry is clicked, it starts that entry's intent with the fromMenu flag this
 * screen received.
 */
package com.htc.android.htcime.settings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.htc.android.htcime.R;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceScreen;

public class KeyboardSettingsUserDictionary extends HtcPreferenceActivity {
    private final String TAG = this.getClass().getSimpleName();
    private final boolean DEBUG = false;
    private int mOrientation = 0;
    protected boolean mFromMenu = false;//from soft key OK menu?
    private String mEditorKey;
    private String mSyncKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initSetting always returns true, so the window flags, extras and orientation lock are
        // always applied.
        if (initSetting()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            getExtraValue();
            orientationCheck();
        }
    }
    
    private void getExtraValue(){
        mFromMenu = getIntent().getBooleanExtra("fromMenu", false);
    }

    /**
     * Portrait stays portrait, any other defined orientation is locked to landscape, and an
     * undefined one leaves the request unset.
     */
    private void orientationCheck(){
        if(mOrientation != Configuration.ORIENTATION_UNDEFINED){ //original (default) orientation?
            setRequestedOrientation((mOrientation==Configuration.ORIENTATION_PORTRAIT)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    /**
     * The keys are resolved and the orientation recorded before the layout is inflated.
     */
    private boolean initSetting() {
        initKey();
        mOrientation = this.getResources().getConfiguration().orientation;
        addPreferencesFromResource(R.layout.keyboard_settings_user_dictionary);
        return true;                      
    }
    
    private void initKey(){
        mEditorKey = getResources().getString(R.string.user_dictionary_editor);
        mSyncKey = getResources().getString(R.string.user_dictionary_sync);
    }


    /**
     * Compares by identity against the two preferences found by key. Only those two are handled
     * and started with the forwarded flag; any other click returns false.
     */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,
            HtcPreference preference) {
        boolean isHandled = false;
        HtcPreference preference_editor = findPreference(mEditorKey);
        HtcPreference preference_sync = findPreference(mSyncKey);
        if(preference == preference_editor || preference == preference_sync){
            isHandled = true;
            Intent intent = preference.getIntent();
            intent.putExtra("fromMenu", mFromMenu);
            startActivity(intent);
        }
        return isHandled;
    }
}
