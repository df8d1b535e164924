package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.preference.PreferenceManager;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.SIPSwitcher;

import org.robolectric.RuntimeEnvironment;

/** Reaches a Chinese keyboard as the user does: chosen in the keyboard switch settings, then input starts. */
public final class ChineseKeyboards
{
    private ChineseKeyboards()
    {
    }

    /** Latin and the given Chinese keyboard (a SIPSwitcher.SIP_SHIFT_*) are on, the Chinese one is the default. */
    public static ImeHost start(int sipShift)
    {
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putInt(c.getString(R.string.keyboard_sipswitch_settings_sips), SIPSwitcher.LATIN_SIP_MASK | 1 << sipShift)
                .putInt(c.getString(R.string.keyboard_sipswitch_settings_eime_langs), 1 << SIPSwitcher.SHIFT_EIME_LANG_ENGLISH)
                .putInt(c.getString(R.string.keyboard_sipswitch_settings_sips_def), 1 << sipShift)
                .commit();
        return new ImeHost().start();
    }
}
