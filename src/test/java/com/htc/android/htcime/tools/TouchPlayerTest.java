/*
 * Presses the Play menu item on the touch player screen and checks the five system settings it
 * writes: the log name and URI, prediction off, speed 0, and debug 0.
 */
package com.htc.android.htcime.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchPlayerTest
{
    @Test
    public void playStoresTheSettingsForThePlayer()
    {
        TouchPlayer screen = Robolectric.buildActivity(TouchPlayer.class).setup().get();
        // clickMenuItem runs the activity's option item handling for that id, as a tap would.
        shadowOf(screen).clickMenuItem(1001);   // Play

        ContentResolver cr = screen.getContentResolver();
        assertEquals(TouchPlayer.MDPI_LOG, Settings.System.getString(cr, TouchPlayer.SETTING_NAME_LOG));
        assertEquals(TouchPlayer.MDPI_LOG, Settings.System.getString(cr, TouchPlayer.SETTING_NAME_LOG_URI));
        assertEquals(TouchPlayer.SETTING_VALUE_OFF, Settings.System.getString(cr, TouchPlayer.SETTING_NAME_PREDICTION));
        assertEquals("0", Settings.System.getString(cr, TouchPlayer.SETTING_NAME_SPEED));
        // The default of -1 makes a missing setting fail the check instead of reading as 0.
        assertEquals(0, Settings.System.getInt(cr, TouchPlayer.SETTING_NAME_DEBUG, -1));
    }
}
