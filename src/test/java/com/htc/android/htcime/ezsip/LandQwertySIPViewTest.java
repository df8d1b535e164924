/*
 * Checks that rotating to landscape swaps in LandQwertySIPView and that typing still commits text.
 * After the host is destroyed, the teardown sets the qualifiers back to portrait.
 */
package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.htc.android.htcime.ImeHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Turning the device to landscape rebuilds the input view with the landscape QWERTY keyboard. */
@RunWith(RobolectricTestRunner.class)
public class LandQwertySIPViewTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        host.destroy();
        // Restoring "+port" after destroy returns the environment to portrait once the landscape
        // test is done.
        RuntimeEnvironment.setQualifiers("+port");
    }

    @Test
    public void typingInLandscapeCommitsText()
    {
        host = new ImeHost().start();
        // The host starts in portrait; the rotation is what makes the input view be rebuilt.
        host.rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(host.keyboardView() instanceof LandQwertySIPView);
        host.type("hello ");
        assertEquals("hello ", host.text());
    }
}
