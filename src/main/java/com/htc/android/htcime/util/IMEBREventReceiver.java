/*
 * Backup and restore receiver that supplies IMEBRAgentService's full class name as a string.
 */
package com.htc.android.htcime.util;

import com.htc.util.backup.BackupRestoreReceiver;

public class IMEBREventReceiver extends BackupRestoreReceiver {
    private static final boolean DUMPLOG = false;
    protected String getServiceClassName() {
        return "com.htc.android.htcime.util.IMEBRAgentService";
    }
}
