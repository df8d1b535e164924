package com.htc.android.htcime.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.android.htcime.ImeHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Does the user's part on a settings screen: taps an item of its list, picks in the dialog it opens. */
final class Screens
{
    private Screens()
    {
    }

    /** Opens the screen the intent names, as the system does when the app starts it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Intent intent)
    {
        try
        {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Taps the item with the given key on the screen's list. */
    static void tap(PreferenceActivity screen, String key)
    {
        ListView list = screen.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            Object item = items.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
            {
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
                ImeHost.idle();
                return;
            }
        }
        throw new AssertionError("no item " + key + " on " + screen.getClass().getSimpleName());
    }

    /** Taps the item with the given key and returns the screen it opens. */
    static Intent tapToOpen(PreferenceActivity screen, String key)
    {
        tap(screen, key);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        if (opened == null)
        {
            throw new AssertionError(key + " opened nothing");
        }
        return opened;
    }

    /** Picks the row with the given text in the list dialog on screen. */
    static void pick(String text)
    {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        ListAdapter items = rows.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (text.equals(String.valueOf(items.getItem(i))))
            {
                rows.performItemClick(items.getView(i, null, rows), i, items.getItemId(i));
                ImeHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
