/*
 * Listens for a broadcast carrying browser URLs and adds them to a private file of websites in the
 * app's db folder. A receive while no update is running starts a GenMDBThread; receives that
 * arrive during an update put their URLs on a shared static queue. The update copies the current
 * file (seeded from an asset the first time) to a temp file, appends the new and queued URLs in
 * UTF-16LE within a size cap, then renames the temp file over the original. The rename waits while
 * the IME view is visible, and a non-empty queue triggers another append pass before the busy flag
 * is cleared.
 */
package com.htc.android.htcime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Closeable;
import java.util.ArrayList;

public class IMESCReceiver extends BroadcastReceiver {

  private final String TAG = "IMESCReceiver";
  private boolean DEBUG = true;

  private static final String ACTION_UPDATE_BROWSER = "android.intent.action.UPDATE_MDB_FROM_BROWSER";
  private static final String BROWSER_ADD_URL = "add";

  private final String TARGET_FOLDER = "db";
  private final String ASSET_ROOT ="xt9_raw";
  private final String MDB_BROWSER_URL_FILE = "mdb_top_website";
  private final String MDB_BROWSER_URL_FILE_TMP = "mdb_top_website_tmp";
  private final String MDB_BROWSER_ASSET_NAME = "mdb_top_website";
  /**
   * Byte cap for the file; a URL is appended only if the total plus the URL plus DB_BUFFER stays
   * under it.
   */
  private final int MAX_BROWSER_DB_SIZE = 60 * 1024; // 60k
  private final int DB_BUFFER = 128;
  /**
   * Static so URLs received during a running update can be picked up by that update's thread
   * object.
   */
  static ArrayList<String> mURLQueue = new ArrayList<String>();

  /**
   * True from GenMDBThread.run until the file is replaced with an empty queue or an append fails.
   */
  static boolean mUpdateFlag = false;

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = intent.getAction();

    if (action == null) {
      Log.w(TAG, "Null action");
    } else if (ACTION_UPDATE_BROWSER.equalsIgnoreCase(action)) {
      // Only the "add" command with a non-null "add_urls" string array does anything.
      String cmd = intent.getStringExtra("action");
      if (BROWSER_ADD_URL.equalsIgnoreCase(cmd)) {
        String[] add_urls = intent.getStringArrayExtra("add_urls");
        if (add_urls == null)
          return;
        if (DEBUG) {
          for (String url : add_urls) {
            Log.i(TAG, "add urls - " + url);
          }
        }
        if (mUpdateFlag) {
          // The size is checked before adding, so a batch can still be accepted when the queue
          // holds exactly 20 entries, leaving it above 20.
          if (mURLQueue.size() > 20) {
            Log.w(TAG, "queue too large, drop the update...");
            return;
          }
          for (String url : add_urls)
            mURLQueue.add(url);
        } else {
          (new GenMDBThread(context, add_urls)).start();
        }
      }
    }
  }
  /**
   * Only run executes on the new thread; the handler is created in a field initializer, so its
   * messages, and thus the file work, run on the looper of the thread that constructed this
   * object.
   */
  public class GenMDBThread extends Thread {
    private String[] mURLs = null;
    private Context mContext = null;
    private static final int MSG_ADD_BROWSER_URL = 1;
    private static final int MSG_REPLACE_BROWSER_URL_POST = 2;
    private static final int BROWSER_MDB_UPDATE_TIMER = 300000;

    public GenMDBThread(Context context, String[] add_urls) {
      mContext = context;
      mURLs = add_urls;
    }

    protected Handler mBrowserUpdateHandler = new Handler() {
      public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_ADD_BROWSER_URL:
          if (DEBUG)
            Log.i(TAG, "mBrowserUpdateHandler, MSG_ADD_BROWSER_URL");
          genBrowserMDB(mURLs);
          break;
        case MSG_REPLACE_BROWSER_URL_POST:
        {
          HTCIMEService service = HTCIMEService.peekInstance();
          if (service != null && service.mHTCIMMView != null) {
            // While the IME view is visible the rename is put off and retried every 5 seconds.
            if (HTCIMMView.getIMMViewVisible())
            {
              mBrowserUpdateHandler.sendEmptyMessageDelayed(MSG_REPLACE_BROWSER_URL_POST, 5000);
              break;
            }
          }
          // URLs queued during the wait get another append pass with an empty array, which appends
          // only the queue; the flag stays set until a pass finds the queue empty.
          replaceBrowserMDB();
          if (!mURLQueue.isEmpty()) {
            genBrowserMDB(new String[0]);
            break;
          }
          mUpdateFlag = false;
          break;
        }
        default:
          break;
        }
      }
    };

    /**
     * Set only after the temp file is fully written, so replaceBrowserMDB never renames a partial
     * file.
     */
    private boolean mReadyToCopy = false;

    /**
     * Sets the busy flag before posting, so broadcasts arriving from now on go to the queue.
     */
    public void run() {
      mUpdateFlag = true;
      mBrowserUpdateHandler.sendEmptyMessage(MSG_ADD_BROWSER_URL);
    }

    /**
     * Appends the given urls and any queued ones to a temporary copy of the browser mdb.
     * @param urls - the urls to add.
     */
    private void genBrowserMDB(String[] urls) {
      if (urls == null || mContext == null)
        return;

      Context packageContext = mContext;
      File dbDir = packageContext.getDir(TARGET_FOLDER, Context.MODE_PRIVATE);
      byte[] buffer = new byte[8192];
      int fileLen = 0;
      int bytesCopied = 0;

      File mdbFile = new File(dbDir.getPath() + "/" + MDB_BROWSER_URL_FILE);

      // First run: the asset is copied to the temp name and renamed into place so the normal
      // append path below has a file to read.
      if (!mdbFile.exists()) {
        AssetManager asm = packageContext.getResources().getAssets();
        if (asm == null)
          return;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
          is = asm.open(ASSET_ROOT + "/" + MDB_BROWSER_ASSET_NAME);
          fos = new FileOutputStream(dbDir.getPath() + "/" + MDB_BROWSER_URL_FILE_TMP, false);
          do {
            fileLen = is.read(buffer, 0, 8192);
            if (fileLen > 0) {
              fos.write(buffer, 0, fileLen);
            }
          } while (fileLen > 0);
          is.close();
          fos.close();
          mReadyToCopy = true;
          replaceBrowserMDB();
        } catch (Exception e1) {
          Log.w(TAG, "Fail to open top website.");
          closeQuietly(is);
          closeQuietly(fos);
          mUpdateFlag = false;
          return;
        }
      }

      // update browser mdb
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try {
        fis = new FileInputStream(dbDir.getPath() + "/" + MDB_BROWSER_URL_FILE);
        // The temp file is rebuilt from the current file on each pass, so the original stays
        // intact until the rename.
        fos = new FileOutputStream(dbDir.getPath() + "/" + MDB_BROWSER_URL_FILE_TMP, false);
        bytesCopied = 0;
        do {
          fileLen = fis.read(buffer, 0, 8192);
          bytesCopied += fileLen;
          if (fileLen > 0)
            fos.write(buffer, 0, fileLen);
        } while (fileLen > 0);
        fis.close();

        for (String url : urls) {
          // Each URL is stored as UTF-16LE with CRLF, two bytes per char: "a.com" becomes 14
          // bytes, so with 60000 bytes copied 60000 + 14 + 128 = 60142 fits under 61440.
          byte[] byteUrl = (url + "\r\n").getBytes("utf-16le");
          if (MAX_BROWSER_DB_SIZE > (bytesCopied + byteUrl.length + DB_BUFFER)) {
            bytesCopied += byteUrl.length;
            fos.write(byteUrl);
          }
        }
        // The queue is drained into this same temp file and then cleared.
        if(!mURLQueue.isEmpty())
        {
          for (String url : mURLQueue) {
            if (DEBUG)
              Log.i(TAG, "url add from queue- " + url);
            byte[] byteUrl = (url + "\r\n").getBytes("utf-16le");
            if (MAX_BROWSER_DB_SIZE > (bytesCopied + byteUrl.length + DB_BUFFER)) {
              bytesCopied += byteUrl.length;
              fos.write(byteUrl);
            }
          }
          mURLQueue.clear();
        }
        fos.close();
        mReadyToCopy = true;
        // The rename goes through the handler so it can be deferred while the IME view is visible.
        mBrowserUpdateHandler.sendEmptyMessage(MSG_REPLACE_BROWSER_URL_POST);
      } catch (Exception e) {
        Log.w(TAG, "Fail to append urls.");
        closeQuietly(fis);
        closeQuietly(fos);
        mUpdateFlag = false;
        return;
      }
    }

    /**
     * Renames the temp file over the main file once, then clears the ready flag whether or not the
     * rename succeeded.
     */
    public void replaceBrowserMDB() {
      if (DEBUG)
        Log.i(TAG, "updateMDB() ");
      if (mReadyToCopy == false)
        return;

      if (mContext == null) {
        mReadyToCopy = false;
        return;
      }
      try {
        Context packageContext = mContext;
        File dbDir = packageContext.getDir(TARGET_FOLDER, Context.MODE_PRIVATE);
        File originFile = new File(dbDir.getPath() + "/" + MDB_BROWSER_URL_FILE_TMP);

        if (originFile.renameTo(new File(dbDir.getPath() + "/" + MDB_BROWSER_URL_FILE))) {
          if (DEBUG)
            Log.i(TAG, "rename success");
        }
      } catch (Exception err) {
        Log.e(TAG, "updateMDB error");
      }

      mReadyToCopy = false;
    }

    private void closeQuietly(Closeable c) {
      if (c == null)
        return;
      try {
        c.close();
      } catch (Exception ignored) {
      }
    }
  }
}
