/*
 * Stand-in for the device maker's framework class com.htc.util.backup.BackupRestoreService, which
 * is not available on this host. A started service:
 * - ACTION_BACKUP calls initBackup(), where the app prepares its files;
 * - ACTION_RESTORE asks determineAction() for each file in EXTRA_FILES (saved by EXTRA_MODEL at
 *   app version EXTRA_VERSION) and calls convertData() for those marked CONVERT.
 * mVersion holds this app's version name.
 */
package com.htc.util.backup;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

public abstract class BackupRestoreService extends Service
{
    public static final String ACTION_BACKUP = "com.htc.util.backup.action.BACKUP";
    public static final String ACTION_RESTORE = "com.htc.util.backup.action.RESTORE";
    public static final String EXTRA_MODEL = "model";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_FILES = "files";

    private static final String TAG = "BackupRestoreService";

    public enum ActionType { CONVERT, SKIP }

    protected String mVersion = "0";

    public abstract ActionType determineAction(String model, String version, String fileName) throws Exception;

    public abstract void convertData(String model, String version, String fileName) throws Exception;

    public void initBackup()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (v != null)
                mVersion = v;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_BACKUP.equals(action))
        {
            initBackup();
        }
        else if (ACTION_RESTORE.equals(action))
        {
            String model = intent.getStringExtra(EXTRA_MODEL);
            String version = intent.getStringExtra(EXTRA_VERSION);
            String[] files = intent.getStringArrayExtra(EXTRA_FILES);
            if (files != null)
            {
                for (String f : files)
                {
                    try
                    {
                        if (determineAction(model, version, f) == ActionType.CONVERT)
                            convertData(model, version, f);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "restore of " + f + " failed: " + e);
                    }
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
