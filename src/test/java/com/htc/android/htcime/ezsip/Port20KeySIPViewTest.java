/*
 * Checks predictive typing on the 20-key keyboard, where most keys carry two letters. The
 * keyboard-type preference is written before the host starts. The engine then turns a sequence of
 * ambiguous keys into "hello", which the space commits.
 */
package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.htc.android.htcime.ImeHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Predictive typing on the 20-key compact keyboard, two letters a key. */
@RunWith(RobolectricTestRunner.class)
public class Port20KeySIPViewTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        host.destroy();
    }

    @Test
    public void keySequenceGivesItsWord()
    {
        host = new ImeHost();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keyboard_types", "0").putInt("MODIFIED", 1).commit();
        host.start();
        assertTrue(host.keyboardView() instanceof Port20KeySIPView);
        // Keys are found by their labels, so "gh" stands for h and "op" for o; the engine resolves
        // gh, er, l, l, op to the word.
        for (String key : new String[] { "gh", "er", "l", "l", "op" })
        {
            host.tap(host.key(key));
        }
        // Space commits the predicted word with a trailing space.
        host.tap(host.keyCode(Keyboard.KEYCODE_SPACE));
        assertEquals("hello ", host.text());
    }
}
