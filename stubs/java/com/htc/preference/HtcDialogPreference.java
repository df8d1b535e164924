/*
 * Stand-in for the device maker's framework class com.htc.preference.HtcDialogPreference, which is
 * not available on this host: an android.preference.DialogPreference that is an HtcPreference.
 */
package com.htc.preference;

import android.content.Context;
import android.util.AttributeSet;

public class HtcDialogPreference extends android.preference.DialogPreference implements HtcPreference
{
    public HtcDialogPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public HtcDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
