/*
 * Stand-in for the device maker's framework class com.htc.preference.HtcListPreference, which is
 * not available on this host: an android.preference.ListPreference with the Htc listener and
 * dialog-builder hooks the app uses.
 */
package com.htc.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.htc.widget.HtcAlertDialog;

public class HtcListPreference extends android.preference.ListPreference implements HtcPreference
{
    public HtcListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HtcListPreference(Context context)
    {
        this(context, null);
    }

    public void setOnPreferenceChangeListener(final HtcPreference.OnPreferenceChangeListener listener)
    {
        super.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                return listener.onPreferenceChange(HtcListPreference.this, newValue);
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        onPrepareDialogBuilder(new HtcAlertDialog.Builder(builder));
    }

    protected void onPrepareDialogBuilder(HtcAlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder.getAlertDialogBuilder());
    }
}
