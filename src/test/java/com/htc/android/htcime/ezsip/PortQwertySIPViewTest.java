package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.android.htcime.ImeHost;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** English typing on the portrait QWERTY keyboard, from touches on its keys to the text in the field. */
@RunWith(RobolectricTestRunner.class)
public class PortQwertySIPViewTest
{
    private ImeHost host;

    @Before
    public void setUp()
    {
        host = new ImeHost().start();
    }

    @After
    public void tearDown()
    {
        host.destroy();
    }

    @Test
    public void typedWordAndSpaceAreCommitted()
    {
        assertTrue(host.keyboardView() instanceof PortQwertySIPView);
        host.type("hello ");
        assertEquals("hello ", host.text());
    }

    @Test
    public void touchedCandidateIsCommitted()
    {
        host.type("hel");
        assertTrue(host.candidates().toString(), host.candidates().contains("hello"));
        host.touchCandidate("hello");
        assertEquals("hello", host.text());
    }

    @Test
    public void deleteRemovesLastLetterOfComposingWord()
    {
        host.type("hello");
        // A pause first: a backspace hit right after a letter is taken as a missed 'm' or 'l'.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        host.tap(host.keyCode(Keyboard.KEYCODE_DELETE));
        assertEquals("hell", host.text());
    }

    @Test
    public void heldDeleteKeepsDeleting()
    {
        host.type("one two three ");
        // Held 500 ms: the first delete on the press, repeats from 400 ms every 50 ms.
        host.press(host.keyCode(Keyboard.KEYCODE_DELETE), 500);
        assertEquals("one two th", host.text());
    }

    @Test
    public void shiftGivesCapital()
    {
        host.tap(host.keyCode(Keyboard.KEYCODE_SHIFT));
        host.type("hi ");
        assertEquals("Hi ", host.text());
    }
}
