/*
 * Stand-in for the device maker's framework class com.htc.util.backup.BackupRestoreReceiver, which
 * is not available on this host: a receiver that hands every backup/restore broadcast it gets to
 * the app's BackupRestoreService subclass named by getServiceClassName().
 */
package com.htc.util.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BackupRestoreReceiver extends BroadcastReceiver
{
    protected abstract String getServiceClassName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent service = new Intent(intent);
        service.setClassName(context, getServiceClassName());
        context.startService(service);
    }
}
