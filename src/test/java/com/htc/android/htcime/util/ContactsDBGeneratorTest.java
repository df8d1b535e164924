/*
 * Registers a query-only contacts provider holding one contact and starts the keyboard. It waits
 * until the contact-name word file exists in the app's db folder. It then types the start of the
 * name and checks that the first part of the name is offered as a candidate.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.QueryOnlyProvider;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsDBGeneratorTest
{
    private ImeHost ime;

    @After
    public void end()
    {
        if (ime != null)
        {
            ime.destroy();
        }
    }

    /** The contacts provider of the device, holding one contact. */
    public static class Contacts extends QueryOnlyProvider
    {
        /**
         * Ignores the URI, projection, selection, arguments and order, and returns a new one-row
         * cursor with an id and a display name for every query.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[] {1, "Zorvath Quenby"});
            return c;
        }
    }

    @Test
    public void contactNameIsOfferedWhileTypingIt() throws Exception
    {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ime = new ImeHost().start();
        // The names are read in the background; the next input start puts the word file in place.
        File names = new File(RuntimeEnvironment.getApplication().getDir("db", 0), "mdb_contact_name");
        // Polls up to 100 times, 20 ms apart, so about 2 s at most. Input is restarted each round
        // because the file is put in place at an input start after the background read.
        for (int i = 0; i < 100 && !names.exists(); i++)
        {
            Thread.sleep(20);
            ime.start();
        }
        ime.type("zorv");
        // Only the first part of the display name is expected as a candidate; the candidate list
        // is printed if it is missing.
        assertTrue(ime.candidates().toString(), ime.candidates().contains("Zorvath"));
    }
}
