/*
 * Stand-in for the device maker's framework class com.htc.preference.HtcPreferenceActivity, which
 * is not available on this host: an android.preference.PreferenceActivity whose findPreference
 * returns the caller's preference type, and whose tree clicks on Htc* preferences reach
 * onPreferenceTreeClick(HtcPreferenceScreen, HtcPreference). The screen argument is null.
 */
package com.htc.preference;

import android.preference.Preference;
import android.preference.PreferenceScreen;

public class HtcPreferenceActivity extends android.preference.PreferenceActivity
{
    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(String key)
    {
        return (T) super.findPreference(key);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        if (preference instanceof HtcPreference)
            return onPreferenceTreeClick((HtcPreferenceScreen) null, (HtcPreference) preference);
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen, HtcPreference preference)
    {
        return false;
    }
}
