/*
 * Drives the user word editor. The editor lists stored words in order, hiding some, and deletes
 * one through its row's delete control. Adds and edits go to the add-word dialog activity, whose
 * result comes back as an editWord broadcast carrying a ticket. An edit with the wrong ticket
 * changes nothing, and one that would duplicate a word keeps the original. The static helpers lay
 * the list out at 480 by 800 and find rows by their word view, and other tests reuse them.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;
import com.htc.android.htcime.ui.AddWordDialog;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UDBEditorTest
{
    /**
     * The application context is read once for each test instance.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheUserWordsAndDeletesOne()
    {
        XT9UDBHandler udb = new XT9UDBHandler(app);
        udb.addWord("zorp".toCharArray(), 4);
        udb.addWord("Blemmy".toCharArray(), 6);
        // With dell hidden, only two words show, Blemmy before zorp.
        udb.addWord("dell".toCharArray(), 4); // one of the words the editor hides

        UDBEditor editor = Robolectric.buildActivity(UDBEditor.class).setup().get();
        assertEquals("[Blemmy, zorp]", words(editor).toString());

        row(editor, "Blemmy").findViewById(R.id.delete).performClick();

        assertEquals("[zorp]", words(editor).toString());
        // getWordAll shows that the delete reached the store, not just the list.
        assertEquals("zorp", udb.getWordAll());
    }

    @Test
    public void addsAndEditsAWordThroughTheAddWordDialog()
    {
        XT9UDBHandler udb = new XT9UDBHandler(app);
        udb.addWord("zorp".toCharArray(), 4);
        UDBEditor editor = Robolectric.buildActivity(UDBEditor.class).setup().get();
        HtcListView list = editor.findViewById(R.id.word_list);

        // The header row opens the dialog for a new word.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The added word goes into both the list and the store, and the list shows quux first.
        submitInDialog(editor, "quux");
        assertEquals("[quux, zorp]", words(editor).toString());

        // A word row opens it with that word; the result comes back as the "editWord" broadcast.
        View zorp = row(editor, "zorp");
        list.performItemClick(zorp, list.getPositionForView(zorp), 0);
        submitInDialog(editor, "zorpify");
        assertEquals("[quux, zorpify]", words(editor).toString());
        // The store holds the edited word in place of zorp, joined by |.
        assertEquals("quux|zorpify", udb.getWordAll());
    }

    @Test
    public void anEditWithAnotherTicketChangesNothing()
    {
        new XT9UDBHandler(app).addWord("zorp".toCharArray(), 4);
        UDBEditor editor = Robolectric.buildActivity(UDBEditor.class).setup().get();
        HtcListView list = editor.findViewById(R.id.word_list);
        View zorp = row(editor, "zorp");
        list.performItemClick(zorp, list.getPositionForView(zorp), 0);
        // The ticket the editor put in the dialog's intent is read back, so the broadcast can
        // carry one that is off by one.
        Intent started = shadowOf(editor).getNextStartedActivity();

        Intent forged = new Intent("editWord");
        forged.putExtra("editTicket", started.getIntExtra("editTicket", 0) + 1);
        forged.putExtra("wordPos", 0);
        forged.putExtra("orgWord", "zorp");
        forged.putExtra("newWord", "other");
        app.sendBroadcast(forged);
        // Lets the broadcast be delivered before the list is read.
        ShadowLooper.idleMainLooper();

        assertEquals("[zorp]", words(editor).toString());
    }

    @Test
    public void anEditToAWordAlreadyThereKeepsTheOldWord()
    {
        XT9UDBHandler udb = new XT9UDBHandler(app);
        udb.addWord("zorp".toCharArray(), 4);
        udb.addWord("quux".toCharArray(), 4);
        UDBEditor editor = Robolectric.buildActivity(UDBEditor.class).setup().get();
        HtcListView list = editor.findViewById(R.id.word_list);
        View zorp = row(editor, "zorp");
        list.performItemClick(zorp, list.getPositionForView(zorp), 0);
        submitInDialog(editor, "quux");
        // Editing zorp to quux, which is already stored, leaves both words as they were.
        assertEquals("[quux, zorp]", words(editor).toString());
        assertEquals("quux|zorp", udb.getWordAll());
    }

    /** Runs the add-word dialog the editor started, types the word and presses OK. */
    static void submitInDialog(UDBEditor editor, String word)
    {
        // Each call takes the next started activity, so it must follow the click that started the
        // dialog, once per click.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(AddWordDialog.class.getName(), started.getComponent().getClassName());
        // The activity is built from the editor's own intent, so its extras, such as the ticket,
        // reach the dialog.
        Robolectric.buildActivity(AddWordDialog.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found by walking the dialog's view tree, not by id.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted result work so the list and the store are updated before the caller
        // checks them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first EditText under v, or null when there is none.
     */
    static EditText findEditText(View v)
    {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        }
        return null;
    }

    /** The words the list shows, in order. */
    static List<String> words(UDBEditor editor)
    {
        HtcListView list = editor.findViewById(R.id.word_list);
        // The list is laid out first so its child rows exist.
        relayout(list);
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View word = list.getChildAt(i).findViewById(R.id.word);
            // Children without a word view are skipped.
            if (word != null)
                words.add(((android.widget.TextView) word).getText().toString());
        }
        return words;
    }

    static View row(UDBEditor editor, String word)
    {
        HtcListView list = editor.findViewById(R.id.word_list);
        relayout(list);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View w = list.getChildAt(i).findViewById(R.id.word);
            if (w != null && ((android.widget.TextView) w).getText().toString().equals(word))
                return list.getChildAt(i);
        }
        // An AssertionError fails the test and names the missing word.
        throw new AssertionError("no row " + word);
    }

    static void relayout(View list)
    {
        // Queued work runs first so adapter changes are in place before measuring.
        ShadowLooper.idleMainLooper();
        View root = list.getRootView();
        // A fixed 480 by 800 size makes the list lay out its rows, since no real window sizes it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }
}
