/*
 * Checks two queries of the input method's provider. One test adds a word to the user dictionary
 * directly, reads the word list back, then inserts a value through the provider and reads it
 * again. The other writes a contact name file into the app's private db folder, starts the input
 * method on a correcting text field, and asks for the contact name closest to a misspelling. A
 * helper collects the first column of every row and closes the cursor.
 */
package com.htc.android.htcime.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.InputType;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTCIMEProviderTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void answersAndTakesTheUserWords()
    {
        new XT9UDBHandler(app).addWord("blorf".toCharArray(), 5);
        Uri words = Uri.parse("content://htc_ime/alphabet_udb_words");
        assertEquals("[blorf]", column(resolver.query(words, null, null, null, null)).toString());

        ContentValues values = new ContentValues();
        values.put("word", "snee|Twock");
        assertNotNull(resolver.insert(words, values));
        // The answer is still one row whose text joins every word with '|', so the inserted value
        // shows up after blorf within that same string.
        assertEquals("[blorf|snee|Twock]", column(resolver.query(words, null, null, null, null)).toString());
    }

    @Test
    public void correctsATypedContactName() throws Exception
    {
        // Contact names as util.ContactsDBGenerator hands them to the engine.
        File mdb = new File(app.getDir("db", Context.MODE_PRIVATE), "mdb_contact_name");
        FileOutputStream out = new FileOutputStream(mdb);
        out.write("Marguerite\r\nJohnson\r\n".getBytes(StandardCharsets.UTF_16LE));
        out.close();
        // A text field that asks the input method for typo corrections (IME cursor adapter flag).
        new ImeHost().start(InputType.TYPE_CLASS_TEXT | 0x1000000);

        Cursor c = resolver.query(Uri.parse("content://htc_ime/typo_correct_contacts_display_name"),
                null, null, new String[] {"margueeite"}, null);
        // margueeite differs from Marguerite in one letter, and the answer is that single name,
        // not Johnson as well.
        assertEquals("[Marguerite]", column(c).toString());
    }

    private static List<String> column(Cursor c)
    {
        List<String> values = new ArrayList<String>();
        // moveToPosition(-1) puts the cursor before the first row, so the first moveToNext lands
        // on row 0 even if the cursor had already been moved.
        for (c.moveToPosition(-1); c.moveToNext();)
            values.add(c.getString(0));
        c.close();
        return values;
    }
}
