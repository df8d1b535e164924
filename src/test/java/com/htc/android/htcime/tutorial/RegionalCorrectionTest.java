/*
 * Opens the regional correction tutorial screen under Robolectric and checks that it sets the
 * system default input method to the value the screen names. It then starts a keyboard host on the
 * screen's input field and taps two keys, checking that the typed letters reach that field.
 */
package com.htc.android.htcime.tutorial;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.widget.EditText;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RegionalCorrectionTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        if (host != null)
            host.destroy();
    }

    @Test
    public void screenSelectsTheInputMethodAndTakesTutorialInput()
    {
        RegionalCorrection screen = Robolectric.buildActivity(RegionalCorrection.class).setup().get();
        assertEquals(RegionalCorrection.defaultIME,
                Settings.Secure.getString(screen.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));

        EditText field = (EditText) screen.findViewById(R.id.rc_input);
        host = new ImeHost(field).start(field.getInputType());
        // Runs a simulated second of queued main-thread work so the keyboard is ready before the
        // taps.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        host.tap(host.key("s"));
        host.tap(host.key("i"));
        // Lower-casing makes the check ignore letter case.
        assertEquals("si", field.getText().toString().toLowerCase());
    }
}
