/*
 * Checks two effects of the switch list screen on a running keyboard. One test checks a language
 * and then finds a language key that switches to it. The other resets the calibration on the text
 * input screen, then changes the switch list, and expects a tap on q still to give q. The keyboard
 * is started again after each screen closes.
 */
package com.htc.android.htcime.settings;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.htc.android.htcime.HTCIMESettings;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.ImeHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The switch list screen (KeyboardSettingsSSSettings): what the language key offers. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsSSSettingsTest
{
    private ImeHost host;

    @After
    public void destroy()
    {
        if (host != null)
        {
            host.destroy();
        }
    }

    @Test
    public void aLanguageCheckedJoinsTheSwitchCircle()
    {
        host = new ImeHost().start();
        assertEquals(1, host.service.getSIPSwitcher().getSIPCount());   // English alone: no language key

        ActivityController<HTCIMESettings> main = Robolectric.buildActivity(HTCIMESettings.class).setup();
        ActivityController<KeyboardSettingsSSSettings> screen =
                Screens.open(Screens.tapToOpen(main.get(), "settings_switch_list"));
        Screens.tap(screen.get(), "SS_LATIN_2");           // German
        screen.pause().stop().destroy();

        host.start();
        host.tap(host.key("Lang"));
        // Language 2 goes with the SS_LATIN_2 item checked above.
        assertEquals(2, HTCIMMData.mLanguage);
    }

    @Test
    public void aChangeHereKeepsTheCalibrationResetMadeBefore()
    {
        // This is the same one-key-width bias as in the calibration tests: without the reset, a
        // tap at q's center would give w.
        float keyWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels / 10f;
        Settings.System.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), "port_bias_x_alpha", keyWidth);
        host = new ImeHost().start();

        ActivityController<HTCIMESettings> main = Robolectric.buildActivity(HTCIMESettings.class).setup();
        ActivityController<HTCIMEIMESettings> ime = Screens.open(Screens.tapToOpen(main.get(), "keyboard_ime_settings_title"));
        Screens.tap(ime.get(), "keyboard_ime_settings_calibrate_reset");
        ime.pause().stop().destroy();
        // The same main screen opens both screens one after the other, so the switch list change
        // comes after the reset.
        ActivityController<KeyboardSettingsSSSettings> screen =
                Screens.open(Screens.tapToOpen(main.get(), "settings_switch_list"));
        Screens.tap(screen.get(), "SS_LATIN_2");
        screen.pause().stop().destroy();

        host.start();
        host.tap(host.key("q"));
        assertEquals("q", host.text());
    }
}
