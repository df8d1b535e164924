/*
 * Offers a yes/no settings dialog that, once confirmed, either backs up or restores the alphabet
 * user-dictionary words, depending on this preference's key. The backup path reads one string from
 * the app's content provider and writes it to a file on external storage. The restore path reads
 * that whole file back and inserts it into the provider as one value. Each outcome is reported
 * with a toast, except an unexpected exception during backup, which is only logged. The two key
 * strings must be loaded from resources before the dialog closes, because they choose the action.
 */
package com.htc.android.htcime.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.htc.android.htcime.R;
import com.htc.android.htcime.provider.HTCIMEProvider;
import com.htc.preference.HtcDialogPreference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

class UserDictionarySyncDialogPreference extends HtcDialogPreference{
	/**
	 * Takes the runtime class's simple name and is used as the log tag.
	 */
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Built once when the class loads: a hidden ".data/HTC_IME" folder under the external storage
	 * root. Backup and restore both use the same file inside it.
	 */
	private static final String STORAGE_PATH = Environment.getExternalStorageDirectory() + File.separator + ".data" + File.separator + "HTC_IME";
	private static final String ALPHABET_USER_DICTIONARY_FILE = "UserDictionary";
	
	private static final int DEBUG_LEVEL = 3;
    private static final int DEBUG_DUMP = 0;
    private static final int DEBUG_VERBOSE = 1;
    private static final int DEBUG_DEBUG = 2;
    private static final int DEBUG_INFO = 3;
    private static final int DEBUG_OFF = 9;
    
    private static final int READ_BUFF_SIZE = 1024;

	/**
	 * Compared with getKey() in onDialogClosed to pick backup; mRestoreKey does the same for
	 * restore. Both are filled by initKey.
	 */
	private String mBackupKey;
	private String mRestoreKey;
	
	public UserDictionarySyncDialogPreference(Context context, AttributeSet attrs) {
		// Uses the platform's yes/no preference style as the default style for the dialog.
		super(context, attrs, android.R.attr.yesNoPreferenceStyle);

		// Has to run in the constructor, because onDialogClosed dereferences both keys.
		initKey();
	}
	
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

		if (positiveResult)
		{
			// The preference is disabled after any positive answer, even when the key matches
			// neither action. Nothing in this class enables it again.
			setEnabled(false);
			
			// If the key matches neither resource string, no action runs.
			if (mBackupKey.equals(getKey()))
				backup();
			else if (mRestoreKey.equals(getKey()))
				restore();
		}
    }
	
	private void initKey() {
		mBackupKey = getContext().getResources().getString(R.string.user_dictionary_sync_backup);
		mRestoreKey = getContext().getResources().getString(R.string.user_dictionary_sync_restore);
	}
	
	private void backup() {
		try
		{
			File dataDir = new File(STORAGE_PATH);
			
			// mkdirs is only attempted when the folder is missing; if it fails, the toast is shown
			// and nothing else happens.
			if (!dataDir.exists() && !dataDir.mkdirs())
			{
				Toast.makeText(getContext(), "Unable to create directory: " + dataDir.getPath(), Toast.LENGTH_LONG).show();
			}
			else
			{
				File file = new File(dataDir.getPath() + File.separator + ALPHABET_USER_DICTIONARY_FILE);
				
				// An existing file is reused and later overwritten rather than recreated.
				if (!file.exists() && !file.createNewFile())
				{
					Toast.makeText(getContext(), "Unable to create file: " + file.getPath(), Toast.LENGTH_LONG).show();
				}
				else
				{
					StringBuilder words = new StringBuilder();
					
					// The provider is read before the file is opened for writing. That way a
					// failed query leaves any earlier backup file as it was.
					if (!querryAlphabetUserDictionary(words))
					{
						Toast.makeText(getContext(), "Can not backup user dictionary.", Toast.LENGTH_LONG).show();
					}
					else
					{
						// append=false truncates the file, so the backup always holds exactly the
						// latest query result.
						BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
						
						try
						{
							bw.write(words.toString());
							bw.flush();
						}
						finally
						{
							// Closing in finally releases the file even if the write throws. The
							// exception then reaches the outer catch and skips the success toast.
							bw.close();
						}
						
						Toast.makeText(getContext(), "Backup user dictionary successfully!", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches every exception from the steps above, including runtime errors from the
			// provider query. Only a log entry is written; no toast is shown.
			Log.e(TAG, "[backup]: file output failed, give up backup. ", e);
		}
	}

	private void restore() {
		File file = new File(STORAGE_PATH + File.separator + ALPHABET_USER_DICTIONARY_FILE);
		
		if (!file.exists())
		{
			Toast.makeText(getContext(), "File not found : " + file.getPath(), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Reads the whole file into memory in 1024-char chunks. For example, a 2500-char file
			// is read as 1024, 1024 and 452 chars, and the next read returns -1, which ends the
			// loop.
			StringBuilder strBuilder = new StringBuilder(READ_BUFF_SIZE);
			char[] buff = new char[READ_BUFF_SIZE];
			
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				
				try
				{
					int readLen;
					// BufferedReader.read with a non-zero length blocks until at least one char is
					// available, so the loop only ends at end of stream (-1).
					while ((readLen = br.read(buff, 0, buff.length)) > 0)
						strBuilder.append(buff, 0, readLen);
				}
				finally
				{
					br.close();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "[restore]: File I/O error, give up restore. ", e);
				Toast.makeText(getContext(), "File I/O error : " + file.getPath(), Toast.LENGTH_LONG).show();
				// Returning here means a partly read file is never inserted.
				return;
			}
			
			// The entire file content, line breaks included, is inserted as one value. An empty
			// file inserts an empty string.
			if (insertAlphabetUserDictionary(strBuilder))
			{
				Toast.makeText(getContext(), "Restore user dictionary successfully!", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(getContext(), "Restore user dictionary failed!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * On success, replaces the builder's contents with the string in column 0 of the first row. It
	 * returns false for a null cursor, an empty cursor or a null value, and in those cases leaves
	 * the builder untouched.
	 */
	private boolean querryAlphabetUserDictionary(StringBuilder strBuilder) {
		boolean result = true;
		Uri provider_uri = Uri.withAppendedPath(HTCIMEProvider.CONTENT_URI, "alphabet_udb_words");
		Cursor cursor = getContext().getContentResolver().query(provider_uri, null, null, null, null);
		
		if (cursor == null)
		{
			Log.e(TAG, "[querryAlphabetUserDictionary] Error occur while query HTC_IME provider about alphabet UDB words. (cursor is null)");
			result = false;
		}
		else if (!cursor.moveToFirst())
		{
			Log.e(TAG, "[querryAlphabetUserDictionary] Error occur while query HTC_IME provider about alphabet UDB words. (cursor is empty)");
			result = false;
		}
		else
		{
			String alphabetUDBData = cursor.getString(0);
			
			if (alphabetUDBData == null)
			{
				Log.e(TAG, "[querryAlphabetUserDictionary] Error occur while query HTC_IME provider about alphabet UDB words. (alphabetUDBData is null)");
				result = false;
			}
			else
			{
				strBuilder.replace(0, strBuilder.length(), alphabetUDBData);
			}
		}
		
		if (cursor != null)
			cursor.close();
		
		return result;
	}
	
	/**
	 * Success is judged only by the provider returning a non-null Uri.
	 */
	private boolean insertAlphabetUserDictionary(StringBuilder strBuilder) {
		ContentValues values = new ContentValues(1);
        values.put("word", strBuilder.toString());
		Uri provider_uri = Uri.withAppendedPath(HTCIMEProvider.CONTENT_URI, "alphabet_udb_words");
		Uri retUri = getContext().getContentResolver().insert(provider_uri, values);
		
		return (retUri != null);
	}
}
