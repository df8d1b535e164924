/*
 * Ties the IME user dictionary into the backup and restore flow of BackupRestoreService. Before a
 * backup the dictionary is exported to tudb.dat in the app data directory; on restore only a file
 * with that name is marked for conversion, and convertData imports it through XT9IME.
 */
package com.htc.android.htcime.util;

import android.util.Log;

import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.util.backup.BackupRestoreService;
import com.htc.util.backup.Version;

public class IMEBRAgentService extends BackupRestoreService {
    private static final boolean DUMPLOG = false;
    private static final String TUDB_IME = "tudb.dat";
    private static final String TAG = "IMEBRAgentService";
	
    @Override
    public void initBackup(){
        XT9IME.sExportUDB("/data/data/com.htc.android.htcime/"+TUDB_IME);
        super.initBackup();
    }

    public ActionType determineAction(String model, String version, String fileName) throws Exception {
        if (fileName.endsWith(TUDB_IME)) {
            return ActionType.CONVERT;
        }
        return ActionType.SKIP;
    }

    public void convertData(String model, String version, String fileName) throws Exception {
        Version currentVersion = Version.parse(mVersion);
        Version resVersion = Version.parse(version);
        // Imports only when lessEqualThan holds for the backup's version against mVersion;
        // otherwise the file is left alone.
        if (fileName.endsWith(TUDB_IME) && resVersion.lessEqualThan(currentVersion)) {
            try {
                XT9IME.sImportUDB(fileName);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // Rethrown after logging so the caller still sees the failure.
                throw e;
            }
        }
    }
}
