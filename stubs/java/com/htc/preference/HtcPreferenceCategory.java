/*
 * Stand-in for the device maker's framework class com.htc.preference.HtcPreferenceCategory, which
 * is not available on this host: an android.preference.PreferenceCategory that is an HtcPreference.
 */
package com.htc.preference;

import android.content.Context;
import android.util.AttributeSet;

public class HtcPreferenceCategory extends android.preference.PreferenceCategory implements HtcPreference
{
    public HtcPreferenceCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HtcPreferenceCategory(Context context)
    {
        super(context);
    }
}
