package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.ImeHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Predictive typing on the 12-key phone pad, chosen as the keyboard type in the settings. */
@RunWith(RobolectricTestRunner.class)
public class Port12KeySIPViewTest
{
    private ImeHost host;

    @Before
    public void setUp()
    {
        host = new ImeHost();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keyboard_types", "1").putInt("MODIFIED", 1).commit();
        host.start();
    }

    @After
    public void tearDown()
    {
        host.destroy();
    }

    @Test
    public void keySequenceGivesItsWord()
    {
        assertTrue(host.keyboardView() instanceof Port12KeySIPView);
        for (String key : new String[] { "ghi", "def", "jkl", "jkl", "mno" })
        {
            host.tap(host.key(key));
        }
        host.tap(host.keyCode(Keyboard.KEYCODE_SPACE));
        assertEquals("hello ", host.text());
    }

    @Test
    public void deleteTapRemovesOneCharacter()
    {
        host.tap(host.key("ghi"));
        host.tap(host.key("def"));
        host.tap(host.keyCode(Keyboard.KEYCODE_SPACE));
        host.tap(host.keyCode(Keyboard.KEYCODE_DELETE));
        assertEquals("he", host.text());
    }

    @Test
    public void longPressChoiceJoinsTheWord()
    {
        host.tap(host.key("ghi"));
        host.tap(host.key("def"));
        // The held key's popup is "j k l ł 5": past the 30 px that open the choice, then back onto "l".
        host.pressAndSlide(host.key("jkl"), 1300, 40, 16);
        assertEquals(Arrays.asList("hel", "hello", "help"), host.candidates().subList(0, 3));
    }

    @Test
    public void selectingPastTheLastCandidateKeepsTheWord()
    {
        for (String key : new String[] { "ghi", "def", "jkl" })
        {
            host.tap(host.key(key));
        }
        // A tapped list index (FN 18) one past the last candidate is ignored.
        host.service.sendInternalKeyEvent(0x7120000 | (Integer) ImeHost.read(HTCIMMData.mCurrIM, "candidate_count"));
        host.tap(host.keyCode(Keyboard.KEYCODE_SPACE));
        assertEquals("hel ", host.text());
    }
}
