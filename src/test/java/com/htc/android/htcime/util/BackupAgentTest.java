/*
 * Backs up the user word store through the backup agent, changes the store, then restores the
 * saved entity and checks the result. The restored word is added to the words already there, and
 * the built-in word stays out. The backup writes its state to one file and the restore to another,
 * both in the app's files folder.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest
{
    @Test
    public void restoreAddsTheBackedUpWords() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        XT9UDBHandler udb = new XT9UDBHandler(app);
        udb.addWord("fnord".toCharArray(), 5);
        udb.addWord("dell".toCharArray(), 4); // a built-in word, left out of the backup
        BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);

        // The first backup has no old state.
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // Opened with create and read-write flags so onBackup can write its new state to a file
        // that did not exist before.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getFilesDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, out, state);
        // Only the first written entity is kept, and it is later fed back as the restore input.
        BackupDataEntity saved = shadowOf(out).getEntities().get(0);

        udb.delWord("fnord".toCharArray());
        udb.delWord("dell".toCharArray());
        udb.addWord("kept".toCharArray(), 4);
        BackupDataInput in = BackupDataInputBuilder.newBuilder().addEntity(saved).build();
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(new File(app.getFilesDir(), "state2"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // Version code 1 is passed to onRestore. The expected list puts the word added before the
        // restore first and the restored word after it.
        agent.onRestore(in, 1, newState);

        assertEquals("kept|fnord", udb.getWordAll());
        assertEquals(2, udb.getWordCount());
    }
}
