package com.htc.android.htcime.ezsip.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Phrase lookup of the recogniser (PPRecognize through Pphwr, library pphwr): the list the
 * handwriting input offers after a pick when no Chinese phrase engine serves the language.
 */
@RunWith(RobolectricTestRunner.class)
public class PPRecognizeTest
{
    @Test
    public void phraseLookupGivesTheCharactersThatFollowTheOneGiven()
    {
        PPRecognize recognize = new PPRecognize();
        assertTrue(recognize.init());

        assertTrue(recognize.recognizePhrase('\u4e2d'));             // middle
        assertEquals("\u56fd", recognize.getPhraseString(0));
        assertEquals("\u6587", recognize.getPhraseString(1));

        recognize.recognizePhrase('x');                               // nothing follows a letter
        assertEquals("", recognize.getPhraseString(0));
    }
}
