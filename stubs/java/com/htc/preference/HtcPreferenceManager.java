/*
 * Stand-in for the device maker's framework class com.htc.preference.HtcPreferenceManager, which
 * is not available on this host. It hands out the same default preferences file that
 * android.preference.PreferenceManager (and so the input method service) uses.
 */
package com.htc.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class HtcPreferenceManager
{
    public static SharedPreferences getDefaultSharedPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
