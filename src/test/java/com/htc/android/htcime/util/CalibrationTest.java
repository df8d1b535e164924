/*
 * Touches every key of the calibration screen at a fixed offset from its centre, waits for the
 * screen to close, and checks the four bias values it stores in system settings. A keyboard host
 * started afterwards must load the same four values into its portrait bias. touchEveryKey is
 * public and static so other tests can drive the screen the same way.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        if (host != null)
            host.destroy();
    }

    @Test
    public void touchesStoreTheBiasTheNextKeyboardReads()
    {
        Calibration screen = Robolectric.buildActivity(Calibration.class).setup().get();
        // Every touch lands 6 px right of and 4 px below its target, so target = touch - 6 for x
        // and touch - 4 for y. That makes the alphas -6 and -4 and both betas 1.
        touchEveryKey(screen, 6, 4);
        // Done: the screen closes 1.5 s later.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());

        ContentResolver cr = screen.getContentResolver();
        float[] stored = new float[4];
        for (int i = 0; i < 4; i++)
            stored[i] = Settings.System.getFloat(cr, HTCIMMData.KEYBOARD_P_BIAS[i], Float.NaN);
        // target = alpha + beta * touch, for x and for y
        assertEquals(-6f, stored[0], 0.01f);
        assertEquals(1f, stored[1], 0.001f);
        assertEquals(-4f, stored[2], 0.01f);
        assertEquals(1f, stored[3], 0.001f);

        host = new ImeHost().start();
        for (int i = 0; i < 4; i++)
            assertEquals(stored[i], host.service.getShareData().mPortBias[i], 0f);
    }

    /** Touches each key the screen asks for, dx px right of and dy px below the key's centre. */
    public static void touchEveryKey(Calibration screen, int dx, int dy)
    {
        CalibrationView view = (CalibrationView) screen.findViewById(R.id.calibration_view);
        for (char ch : screen.mCalibrationText.toCharArray())
        {
            // The key is looked up by its character, and the touch is aimed at the centre of its
            // pos rectangle.
            Keyboard.Key k = view.getKeyboard().getKey(ch);
            ImeHost.touch(view, k.pos.centerX() + dx, k.pos.centerY() + dy, 10);
        }
    }
}
