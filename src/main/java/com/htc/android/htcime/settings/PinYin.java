/*
 * Shows the separate-PinYin settings layout over a blurred window and, on pause, records
 * modifiedFlag under MODIFIED in the default shared preferences when it is positive.
 */
package com.htc.android.htcime.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.htc.android.htcime.R;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

public class PinYin extends HtcPreferenceActivity implements
        HtcPreference.OnPreferenceChangeListener {
    private final String TAG = "SEP_PINYIN_SETTING";
    private final boolean DEBUG = false;
    private int modifiedFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.keyboard_settings_cp_separate_pinyin);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        initLayout();
    }

    private void initLayout() {
    }

    /**
     * Answers false for every change offered to this listener.
     */
    public boolean onPreferenceChange(HtcPreference preference, Object objValue) {
        return false;
    }

    /**
     * Reports every click as handled without touching modifiedFlag.
     */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,
            HtcPreference preference) {
        return true;
    }

    @Override
    public void onPause() {
        // Unlike the SIP-switch screen, the superclass pause runs before the write here.
        super.onPause();
        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (sp != null) {
            if (modifiedFlag > 0) {
                sp.edit().putInt("MODIFIED", modifiedFlag).commit();
            }
            // The flag is reset only when preferences are available; otherwise a positive flag is
            // kept for the next pause.
            modifiedFlag = 0;
        }
    }

}
