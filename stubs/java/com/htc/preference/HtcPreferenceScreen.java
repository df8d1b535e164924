/*
 * Stand-in for the device maker's framework class com.htc.preference.HtcPreferenceScreen, which is
 * not available on this host. android.preference.PreferenceScreen is final, so this is a leaf
 * "link" preference in the screen style: a click starts its intent (Preference.performClick).
 * It holds no children.
 */
package com.htc.preference;

import android.content.Context;
import android.util.AttributeSet;

public class HtcPreferenceScreen extends android.preference.Preference implements HtcPreference
{
    public HtcPreferenceScreen(Context context, AttributeSet attrs)
    {
        super(context, attrs, android.R.attr.preferenceScreenStyle);
    }
}
