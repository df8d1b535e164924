/*
 * Stand-in for the device maker's framework interface com.htc.preference.HtcPreference, which is
 * not available on this host. Only the members the app uses. Here it is an interface that the
 * Htc* preference stand-ins implement on top of android.preference classes.
 */
package com.htc.preference;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public interface HtcPreference
{
    String getKey();

    Intent getIntent();

    interface OnPreferenceChangeListener
    {
        boolean onPreferenceChange(HtcPreference preference, Object newValue);
    }

    class BaseSavedState extends android.preference.Preference.BaseSavedState
    {
        public BaseSavedState(Parcel source)
        {
            super(source);
        }

        public BaseSavedState(Parcelable superState)
        {
            super(superState);
        }
    }
}
