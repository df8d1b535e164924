/*
 * Builds a word file from contact display names and keeps it current. The constructor registers a
 * contacts observer and starts a background rebuild; a later change sets mRequiresReload and,
 * through mHandler, runs another rebuild an hour later. Each rebuild splits names into words,
 * keeps them sorted and unique in mWordList, and writes them as UTF-16LE lines to a temporary file
 * in the app's db directory. updateMDB, called from outside, renames that file over the live one
 * only after a rebuild has ended, as signalled by mReadyToCopy.
 */
package com.htc.android.htcime.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactsDBGenerator {

	/**
	 * For Contact reload msg, Delay MSG_UPDATE_DB by a fixed time, So that it will not effect Prediction.
	 */
	private static final int MDB_UPDATE_TIMER = 60 * 60 * 1000;// 60min.

	/**
	 * Column index into PROJECTION, so names are read from DISPLAY_NAME rather than _ID.
	 */
	private final int INDEX_NAME = 1;
	
	/**
	 * A word is kept only if it is shorter than this and longer than one character, so lengths 2
	 * through 31.
	 */
	private final int MAX_WORD_LENGTH = 32;
	
	private final String TAG = "ContactsDBGenerator";

	private final int MAX_DB_SIZE = 1024 * 30;
	
	private final int DB_BUFFER = 128;	//Reserve bytes.
	
	private static final String[] PROJECTION = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
	
	private Context mContext;
	
	/**
	 * Set when contacts need re-reading; it also stops the observer from queuing a second delayed
	 * rebuild while one is pending.
	 */
	private boolean mRequiresReload = false;

	/**
	 * True once a rebuild has ended and the temporary file may be renamed; read and written only
	 * under this object's lock.
	 */
	private boolean mReadyToCopy = false;

	private ContentObserver mObserver;

	protected static final int MSG_UPDATE_DB = 1;
	protected static final int MSG_UPDATE_DB_POST = 2;

	private boolean DEBUG = false;

	private String ASSET_FOLDER = "xt9_raw";

	private String TARGET_FOLDER = "db";

	private String MDB_FILE = "mdb_contact_name";

	private String MDB_FILE_TMP = "mdb_contact_name_tmp";

	// Resort words
	ArrayList<String> mWordList;

	/**
	 * With a null context nothing is registered and no rebuild starts, and the other methods then
	 * return early or do nothing.
	 */
	public ContactsDBGenerator(Context context) {
		mContext = context;
		if( mContext != null ) {
		    ContentResolver cres = context.getContentResolver();
		    Uri uri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, "name_phone_or_email" );
		    // No handler is passed, so onChange is not posted to a looper; the flag check means a
		    // burst of changes schedules one delayed rebuild only.
		    mObserver = new ContentObserver(null) {
		        @Override
		        public void onChange(boolean selfChange) {
		        	if(DEBUG) Log.i(TAG, "name_phone_or_email update 111");
		        	if( !mRequiresReload ){
			        	mRequiresReload = true;
			        	if(DEBUG) Log.i(TAG, "name_phone_or_email update 222");

			        	mHandler.sendMessageDelayed( mHandler.obtainMessage( MSG_UPDATE_DB ), MDB_UPDATE_TIMER );
		        	}
		        }
		    };
		    cres.registerContentObserver( uri, true, mObserver );
		    // Forces the first load, since loadContactsDB does nothing unless this flag is set.
		    mRequiresReload = true;
			new Thread( new Runnable() {
				@Override
				public void run() {
					loadContactsDB();
				}
			}).start();
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object; field
	 * initializers run before the constructor body, so it exists before the observer can use it.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_DB:
				if( DEBUG ) Log.i(TAG, "mHandler, MSG_UPDATE_DB" );
				// handleMessage runs on the looper thread, so the query and file writing are moved
				// to a new thread.
				new Thread( new Runnable() {
					@Override
					public void run() {
						loadContactsDB();						
					}
				}).start();
				break;
			default:
				break;
			}
		}
	};

	private void loadContactsDB() {
		if( mContext != null && mRequiresReload ) {
			if(DEBUG) Log.i(TAG, "loadContactsDB, mRequiresReload - " + mRequiresReload);
			// Cleared before the query, so a contact change during the rebuild schedules another
			// one. Cleared even when the query returns null.
			mRequiresReload = false;
			synchronized (this) {
				mReadyToCopy = false;
			}
			ContentResolver cres = mContext.getContentResolver();
			Uri uri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, "name_phone_or_email" );
			Cursor cursor = cres.query(uri, PROJECTION, null, null, null );
			if (cursor != null) {
				genDB(cursor);
			}
			synchronized (this) {
				// Set even when the query returned null; updateMDB clears it again only after a
				// successful rename.
				mReadyToCopy = true;
			}
		}
	}

	private void genDB(Cursor cursor) {
		if( mContext == null )
			return;
		File inputFile = mContext.getDir( TARGET_FOLDER, 0 );
		if(mWordList == null)
			mWordList = new ArrayList<String>();
		
		int sum = 0;		//Current DB size.	
		if( DEBUG ) Log.e(TAG,"cursor count - " + cursor.getCount() );
		
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String str = cursor.getString(INDEX_NAME);
				String word;
				char ch;
				if(str != null){
					int length = str.length();
					// A word starts at a letter and runs on through letters, hyphens and
					// apostrophes, so "Anne-Marie O'Neil, Jr." gives "Anne-Marie", "O'Neil" and
					// "Jr".
					for(int i = 0; i < length; i++){
						if(Character.isLetter(str.charAt(i))){
							int j = i + 1;
							for(; j < length; j++){
								ch = str.charAt(j);
								if(ch != '-' && ch != '\'' && !Character.isLetter(ch)){
									break;
								}
							}
							word = str.substring(i, j);
							if(DEBUG) Log.i(TAG, "word - " + word);
							// Resumes at the character that ended the word, because the loop's i++
							// follows.
							i = j - 1;
							
							if(word.length() < MAX_WORD_LENGTH && (word.length() > 1)){	//Skip unacceptable word. Don't add 1 length word.
								addWord(word);
							}
						}
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		if( DEBUG ) Log.e(TAG,"mWordList size = " + mWordList.size() );
		
		if( DEBUG ){
			//Check words added.
			for(int i=0;i<mWordList.size();i++){
				Log.i(TAG, mWordList.get(i));
			}
		}

		FileOutputStream wfd = null;
		try {
			wfd = new FileOutputStream( inputFile.getPath() + "/" +MDB_FILE_TMP,false);
			
			for(int i=0;i<mWordList.size();i++){
			    // UTF-16LE takes two bytes per char, so "Bob" plus CRLF is 10 bytes.
			    byte[] word = (mWordList.get(i) + "\r\n").getBytes("utf-16le");
			    // Words go out in sorted order and one that does not fit is skipped rather than
			    // ending the loop, so a shorter later word can still be written while sum plus its
			    // bytes stays at most 30591.
			    if( (MAX_DB_SIZE) > (sum + word.length + DB_BUFFER) ){
			    	sum+=word.length;
			    	//Add word.
					wfd.write(word);
			    }//Skip the word if the DB will exceed the size-limit.
			}
			wfd.close();
			mWordList = null;
		} catch (IOException e) {
			Log.e(TAG, "add db error");
			if (wfd != null) {
				try {
					wfd.close();
				} catch (IOException ignored) {
				}
			}
			// Removes the partial file so updateMDB finds nothing to rename.
			new File(inputFile.getPath() + "/" + MDB_FILE_TMP).delete();
		}		
	}

	/**
	 * The lock makes the check and rename atomic against the flag updates in loadContactsDB; if
	 * the rename fails the flag stays set and a later call tries again.
	 */
	public synchronized void updateMDB() {
		if (mReadyToCopy) {
			if(DEBUG) Log.i(TAG,"updateMDB() " );
			try {
				File inputFile = mContext.getDir( TARGET_FOLDER, 0 );

				File dume = new File(inputFile.getPath() + "/" + MDB_FILE_TMP);
				if (dume.renameTo(new File(inputFile.getPath() + "/" + MDB_FILE ))) {
					if( DEBUG ) Log.i( TAG, "rename success" );
				mReadyToCopy = false;
				}
			} catch (Exception e) {
				Log.e(TAG, "updateMDB error");
			}
		}
	}

	/**
	 * Unregistering stops new changes from scheduling rebuilds; a message already queued on
	 * mHandler is left in place.
	 */
	public synchronized void close() {
        try {
            mWordList = null;
    		if( mObserver != null && mContext != null ) {
    	        mContext.getContentResolver().unregisterContentObserver( mObserver );
    		    mObserver = null;
    		}
        }
        catch (Exception ex) {
			Log.w("ContactsDBGenerator", "close fail.");
        }
	}

	/**
	 * Inserts where binarySearch says, keeping mWordList ordered by String.compareTo, which is
	 * case-sensitive, so "Bob" and "bob" both stay while an exact repeat is dropped.
	 */
	private void addWord(String word) {
		// Skip if the same word.
		
		//add to ArrayList
		if(mWordList.size() == 0){
			//Add the first word.
			mWordList.add(word);
		}else{
			//Binary search
			int r = binarySearch(mWordList, word);
			if (r < 0) {
				mWordList.add(-1 - r, word);
			}
		}
	}
	
	
	/**
	 * Returns the index of a match, or minus the insertion point minus one when there is none.
	 */
	private int binarySearch(ArrayList<String> array, Object insert) {
		if (array.size() == 0)
			return -1;

		int mid = 0;
		int result = 0;
		int low = 0;
		int high = array.size() - 1;
		while (low <= high) {
			mid = (low + high) >>> 1;
			result = ((Comparable) array.get(mid)).compareTo(insert);
			if (result < 0) {
				low = mid + 1;
			} else if (result == 0){
				return mid;
			} else {
				high = mid - 1;
			}
		}
		// The last probe sets the slot: after a smaller element the word belongs at mid + 1, after
		// a larger one at mid. For ["Bob","Dan"] and "Cat" the last probe is "Dan" at mid 1 with
		// result > 0, so -2 is returned and addWord inserts at 1.
		mid = -mid - (result < 0 ? 2 : 1);
		return mid;
	}
}
