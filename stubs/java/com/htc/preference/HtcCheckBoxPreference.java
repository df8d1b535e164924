/*
 * Stand-in for the device maker's framework class com.htc.preference.HtcCheckBoxPreference, which
 * is not available on this host: an android.preference.CheckBoxPreference that is an HtcPreference.
 */
package com.htc.preference;

import android.content.Context;
import android.util.AttributeSet;

public class HtcCheckBoxPreference extends android.preference.CheckBoxPreference implements HtcPreference
{
    public HtcCheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HtcCheckBoxPreference(Context context)
    {
        super(context);
    }
}
