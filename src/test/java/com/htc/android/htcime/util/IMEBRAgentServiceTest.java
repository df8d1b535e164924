/*
 * Exports the user word store to a file, deletes the word, then gives the receiver a restore
 * broadcast naming that file. It checks that the receiver starts the agent service, then runs that
 * service and confirms that the word is back.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;
import com.htc.util.backup.BackupRestoreService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMEBRAgentServiceTest
{
    @Test
    public void aRestoreBroadcastImportsTheExportedUserWords()
    {
        Application app = RuntimeEnvironment.getApplication();
        XT9UDBHandler udb = new XT9UDBHandler(app);
        udb.addWord("wibble".toCharArray(), 6);
        File saved = new File(app.getCacheDir(), "tudb.dat");
        XT9IME.sExportUDB(saved.getPath());
        udb.delWord("wibble".toCharArray());

        Intent restore = new Intent(BackupRestoreService.ACTION_RESTORE)
                .putExtra(BackupRestoreService.EXTRA_VERSION, "1.0")
                .putExtra(BackupRestoreService.EXTRA_FILES, new String[] {saved.getPath()});
        // The receiver is called directly rather than through the broadcast system, so the service
        // it starts is read from the application's shadow.
        new IMEBREventReceiver().onReceive(app, restore);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IMEBRAgentService.class.getName(), started.getComponent().getClassName());
        // Creating the service and sending one start command, with flags 0 and start id 1, runs
        // the service's start handling before the word check.
        Robolectric.buildService(IMEBRAgentService.class, started).create().startCommand(0, 1);

        assertEquals("wibble", udb.getWordAll());
    }
}
