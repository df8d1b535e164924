/*
 * Backs up the user dictionary through the sync screen, deletes its words, restores them, and
 * checks that the words are back and that the restore item is disabled afterwards. A helper taps a
 * preference by key, answers its dialog with OK, and runs the main looper so the dialog's work is
 * done before the next check.
 */
package com.htc.android.htcime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserDictionarySyncDialogPreferenceTest
{
    @Test
    public void aBackupFileRestoredAfterAResetGivesTheWordsBack()
    {
        Context app = RuntimeEnvironment.getApplication();
        XT9UDBHandler udb = new XT9UDBHandler(app);
        // Each word is passed with its letter count, 5 for gronk and 6 for Plimsy.
        udb.addWord("gronk".toCharArray(), 5);
        udb.addWord("Plimsy".toCharArray(), 6);
        KeyboardSettingsUserDictionarySync screen =
                Robolectric.buildActivity(KeyboardSettingsUserDictionarySync.class).setup().get();

        confirm(screen, app.getString(R.string.user_dictionary_sync_backup));
        udb.delWord("gronk".toCharArray());
        udb.delWord("Plimsy".toCharArray());
        // With both words deleted the list is empty, so only the restore can bring them back.
        assertEquals("", udb.getWordAll());

        confirm(screen, app.getString(R.string.user_dictionary_sync_restore));
        // The words come back joined by '|', in the order they were added.
        assertEquals("gronk|Plimsy", udb.getWordAll());
        assertFalse(screen.findPreference(app.getString(R.string.user_dictionary_sync_restore)).isEnabled());
    }

    /** Taps the preference with the given key and answers its dialog with OK. */
    private static void confirm(KeyboardSettingsUserDictionarySync screen, String key)
    {
        ListView list = screen.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Every row is cast to Preference, and the first row whose key matches is clicked.
            if (key.equals(((android.preference.Preference) items.getItem(i)).getKey()))
            {
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
                break;
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted tasks so the backup or restore is complete before the test reads the
        // dictionary.
        ShadowLooper.idleMainLooper();
    }
}
