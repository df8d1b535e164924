/*
 * Checks that the user word store adds words, lists them in insertion order joined by '|', deletes
 * one, and that a second handler sees what remains.
 */
package com.htc.android.htcime.XT9IME.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XT9UDBHandlerTest
{
    @Test
    public void userWordsAreAddedListedDeletedAndKept()
    {
        Context context = RuntimeEnvironment.getApplication();
        XT9UDBHandler udb = new XT9UDBHandler(context);
        assertEquals(0, udb.addWord("Zorblat".toCharArray(), 7));
        // The expected list holds only "quindle", so only the first 7 characters are stored.
        assertEquals(0, udb.addWord("quindle and more".toCharArray(), 7));
        assertEquals(0, udb.addWord("frobnic".toCharArray(), 7));
        assertEquals("Zorblat|quindle|frobnic", udb.getWordAll());

        assertEquals(0, udb.delWord("quindle".toCharArray()));

        // A new handler initialises the engine again, which reads the words back from the app's storage.
        XT9UDBHandler again = new XT9UDBHandler(context);
        // Two words remain: "quindle" was deleted, and "Zorblat" and "frobnic" were kept.
        assertEquals(2, again.getWordCount());
        assertEquals("Zorblat|frobnic", again.getWordAll());
    }
}
