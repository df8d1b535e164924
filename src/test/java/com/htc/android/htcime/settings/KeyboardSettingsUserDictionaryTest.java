/*
 * Opens the user dictionary screen with fromMenu set, taps the first list row, and checks that the
 * activity it starts is the word editor and that it also carries fromMenu.
 */
package com.htc.android.htcime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.android.htcime.util.UDBEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsUserDictionaryTest
{
    @Test
    public void theEditorEntryOpensTheEditorFromTheMenu()
    {
        Intent start = new Intent().putExtra("fromMenu", true);
        KeyboardSettingsUserDictionary screen =
                Robolectric.buildActivity(KeyboardSettingsUserDictionary.class, start).setup().get();
        ListView list = screen.getListView();
        ListAdapter items = list.getAdapter();
        // Row 0 is the editor entry. performItemClick calls the list's item click listener, as a
        // user tap would.
        list.performItemClick(items.getView(0, null, list), 0, items.getItemId(0));

        // The shadow records started activities instead of launching them, and
        // getNextStartedActivity hands back the oldest one not yet taken.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(UDBEditor.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromMenu", false));
    }
}
