/*
 * Fills the user word store with three words, opens the multi-delete screen, clicks the rows for
 * alpha and charlie, and presses Done. It then checks that the screen finishes and only bravo is
 * left. Rows are found through UDBEditorTest's helpers.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;
import com.htc.widget.HtcListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UDBEditorMultiDelTest
{
    @Test
    public void deletesTheCheckedWords()
    {
        Context app = RuntimeEnvironment.getApplication();
        XT9UDBHandler udb = new XT9UDBHandler(app);
        for (String w : new String[] {"alpha", "bravo", "charlie"})
            udb.addWord(w.toCharArray(), w.length());

        UDBEditorMultiDel screen = Robolectric.buildActivity(UDBEditorMultiDel.class).setup().get();
        HtcListView list = screen.findViewById(R.id.word_list);
        // words() takes a UDBEditor, so this screen is passed in as a UDBEditor too.
        assertEquals("[alpha, bravo, charlie]", UDBEditorTest.words(screen).toString());
        for (String w : new String[] {"alpha", "charlie"})
        {
            View row = UDBEditorTest.row(screen, w);
            // The item position is looked up from the row view rather than counted.
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
        screen.findViewById(R.id.DE_Done).performClick();

        assertTrue(screen.isFinishing());
        assertEquals("bravo", udb.getWordAll());
    }
}
