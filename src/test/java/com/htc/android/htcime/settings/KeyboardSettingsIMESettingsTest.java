/*
 * Changes settings on the text input screen and checks that the engine and key taps follow them:
 * prediction turned off, the calibration reset, and a new calibration run. A shared helper opens
 * the screen by tapping its item on the main settings screen. Each test closes the screen before
 * it starts the keyboard again.
 */
package com.htc.android.htcime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.htc.android.htcime.HTCIMESettings;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.util.Calibration;
import com.htc.android.htcime.util.CalibrationTest;
import com.htc.android.htcime.XT9IME.XT9IME;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The text input screen (HTCIMEIMESettings, KeyboardSettingsIMESettings), opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsIMESettingsTest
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

    /**
     * Builds the main screen fully, taps keyboard_ime_settings_title, and builds the activity
     * started from that intent. The main screen is only paused and stopped.
     */
    private static ActivityController<HTCIMEIMESettings> openFromMainScreen()
    {
        ActivityController<HTCIMESettings> main = Robolectric.buildActivity(HTCIMESettings.class).setup();
        ActivityController<HTCIMEIMESettings> screen = Screens.open(Screens.tapToOpen(main.get(), "keyboard_ime_settings_title"));
        main.pause().stop();
        return screen;
    }

    @Test
    public void predictionTurnedOffReachesTheEngine()
    {
        host = new ImeHost().start();
        // With prediction on, three letters already give candidates.
        host.type("hel");
        assertFalse(host.candidates().isEmpty());

        ActivityController<HTCIMEIMESettings> screen = openFromMainScreen();
        Screens.tap(screen.get(), "keyboard_ime_settings_fqwerty_prediction");
        screen.pause().stop().destroy();

        host.start();
        assertEquals(2, ((XT9IME) HTCIMMData.mCurrIM).getPredictionMode());   // ABC, no prediction
        host.type("hel");
        assertTrue(host.candidates().toString(), host.candidates().isEmpty());
        assertEquals("hel", host.text());
    }

    @Test
    public void theCalibrationResetGivesTheKeyboardItsDefaults()
    {
        // What a calibration that found every tap a key's width too far left writes.
        float keyWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels / 10f;
        // The bias is one key width, the screen width divided by ten keys on a row; for example
        // 480 px gives 48 px. A tap at q's center then reads as its right neighbour, w.
        Settings.System.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), "port_bias_x_alpha", keyWidth);
        host = new ImeHost().start();
        host.tap(host.key("q"));
        assertEquals("w", host.text());

        ActivityController<HTCIMEIMESettings> screen = openFromMainScreen();
        // After the reset, a restarted keyboard reads the tap at q's center as q again.
        Screens.tap(screen.get(), "keyboard_ime_settings_calibrate_reset");
        screen.pause().stop().destroy();

        host.start();
        host.tap(host.key("q"));
        assertEquals("q", host.text());
    }

    @Test
    public void calibrateKeyboardOpensTheCalibrationWhoseBiasTheRunningKeyboardTakes() throws Exception
    {
        host = new ImeHost().start();
        ActivityController<HTCIMEIMESettings> screen = openFromMainScreen();
        // tapToOpen returns the intent the calibrate item started, and open builds that activity,
        // which is cast to Calibration.
        Calibration calibration = (Calibration) Screens.open(
                Screens.tapToOpen(screen.get(), "keyboard_ime_settings_calibrate_run")).get();
        screen.pause().stop();

        // Every touch lands 20 px right of the key asked for.
        CalibrationTest.touchEveryKey(calibration, 20, 0);
        // 1.5 s of main looper time lets the calibration run what it posted after the last touch,
        // and it must then be finishing.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(calibration.isFinishing());

        host.start();
        Keyboard.Key q = host.key("q");
        // A touch 20 px right of q's center, the offset used during calibration, must still give
        // q, so the restarted keyboard has taken the measured bias.
        ImeHost.touch(host.keyboardView(), q.x + q.width / 2 + 20, q.y + q.height / 2, 50);
        assertEquals("q", host.text());
    }
}
