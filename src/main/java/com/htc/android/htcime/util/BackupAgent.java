package com.htc.android.htcime.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Backs up the XT9 user dictionary under one key and skips the upload when its CRC32 matches the
 * checksum kept in the state file.
 */
public class BackupAgent extends BackupAgentHelper {
	
    private final String TAG = getClass().getSimpleName();
    private static final int DEBUG_LEVEL = 3;
    private static final int DEBUG_DUMP = 0;
    private static final int DEBUG_VERBOSE = 1;
    private static final int DEBUG_DEBUG = 2;
    private static final int DEBUG_INFO = 3;

	private static final String HTC_BACKUP_RESTORE_PREFIX = "htcDevice_";	// Prefix of backup key
	
	private static final String KEY_ALPHA_UDB = HTC_BACKUP_RESTORE_PREFIX + "ALPHA_UDB";
	
	private static final int STATE_ALPHA_UDB = 0;		// [KEY_ALPHA_UDB] index in state file
	/**
	 * The state file holds exactly STATE_SIZE longs, one per STATE_* index, so a new key needs a
	 * new index and a larger size.
	 */
	private static final int STATE_SIZE = 1;			// State file size, each KEY_* needs an index entry in state file.
	
	private static XT9UDBHandler sXT9UDBHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
        // The handler is static, so it is created once and shared by later agent instances.
        if (sXT9UDBHandler == null) {
        	sXT9UDBHandler = new XT9UDBHandler(this.getApplicationContext());
        }
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {

		// 
		// Check if each state of data is changed or not
		//
		byte[] buff;
		buff = getAlphaUDB_XT9();
		
        // New checksums of states
		long[] stateChecksums = readOldChecksums(oldState);
        // An unchanged buffer returns the old checksum. The state file is still rewritten, because
        // newState replaces oldState for the next backup.
        stateChecksums[STATE_ALPHA_UDB] = writeIfChanged(stateChecksums[STATE_ALPHA_UDB], KEY_ALPHA_UDB, buff, data);
        writeNewChecksums(stateChecksums, newState);

        if (DEBUG_LEVEL <= DEBUG_INFO) 
        	Log.i(TAG, "[onBackup] done.");

	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
       // Unknown keys are skipped, so data with keys this version doesn't read still restores.
       while (data.readNextHeader()) {
            String key = data.getKey();
            if (KEY_ALPHA_UDB.equals(key)) {
            	restoreAlphaUDB_XT9(data);
            } else {
                // don't understand yet, skip it.
                data.skipEntityData();
            }
        }
	}
	
	// Read the checksums from the state file
	private long[] readOldChecksums(ParcelFileDescriptor oldState) throws IOException {
		// Entries missing from a short or empty state file stay 0.
		long[] stateChecksums = new long[STATE_SIZE];
		if (oldState == null) return stateChecksums; // first backup: no old state
		DataInputStream dataInput = new DataInputStream(new FileInputStream(oldState.getFileDescriptor()));
		try {
			for (int i=0; i<STATE_SIZE; i++) {
				stateChecksums[i] = dataInput.readLong();
			}
		} catch (EOFException e) {
			// State file empty to begin with, so just proceed.
		}
		
		dataInput.close();
		return stateChecksums;
	}
	
	// Write out the checksums to a state file.
	private void writeNewChecksums(long[] checksums, ParcelFileDescriptor newState) throws IOException {
		DataOutputStream dataOutput = new DataOutputStream(new FileOutputStream(newState.getFileDescriptor()));
		for (int i=0; i<STATE_SIZE; i++) {
			dataOutput.writeLong(checksums[i]);
		}
		dataOutput.close();
	}
	
		
    // Write a state blob to the backup set if it has changed
    private long writeIfChanged(long oldChecksum, String key, byte[] buf, BackupDataOutput output) {
        // Calculate the checksum
        CRC32 checkSummer = new CRC32();

        checkSummer.update(buf);
        
        long newChecksum = checkSummer.getValue();
        if (oldChecksum == newChecksum) {
            return oldChecksum;
        }
        
        try {
            // An IOException here is swallowed and the old checksum is returned, so this
            // data is sent again on the next backup.
            output.writeEntityHeader(key, buf.length);
            output.writeEntityData(buf, buf.length);
        } catch (IOException ioe) {
        	// I can't do much, but I can't crash either.
        	Log.e(TAG, "Couldn't write backup data:\n" + ioe);
        	return oldChecksum;
        }
        return newChecksum;
    }
    
	private byte[] getAlphaUDB_XT9() {
		
		// Get all alpha UDB string from engine
		char[] udbData = new char[(sXT9UDBHandler.getWordCount() + 1) * 64 - 1]; // one extra term for the ending null
		int udbDataSize = sXT9UDBHandler.getWordAll(udbData);
		String wordList = new String(udbData, 0, udbDataSize);
		
		// Parse the data into list of UDBEntry
		UDBEntry[] entries = UDBTools.parse(wordList); 
		
		// Exclude HTC words from UDB list
		StringBuffer strbuff = new StringBuffer(udbDataSize);
		UDBTools.StringCmp stcmp = new UDBTools.StringCmp();
		for(int i = 0; i < entries.length; ++i)
		{
			// binarySearch needs HTC_WORDS sorted in StringCmp order; words found there are left
			// out of the backup.
			if (Arrays.binarySearch(UDBTools.HTC_WORDS, entries[i].word, stcmp) < 0)
				strbuff.append(entries[i].word).append('|');
		}
		// Words are joined as "a|b|c"; the trailing '|' is dropped.
		if (strbuff.length() > 0) 
			strbuff.deleteCharAt(strbuff.length() - 1); // Delete ending split char
		
		udbDataSize = strbuff.length();
		
		strbuff.getChars(0, udbDataSize, udbData, 0);
		
		// Each char becomes two big-endian bytes, the default ByteBuffer order, which
		// convertByteArrayToCharArray reads back the same way.
		return convertCharArrayToByteArray(udbData, udbDataSize);
	}
    
	private void restoreAlphaUDB_XT9(BackupDataInput data) {
		
		byte[] byte_buff = new byte[data.getDataSize()];
		try {
			data.readEntityData(byte_buff, 0, byte_buff.length);
		} catch (IOException ioe) {
			Log.e(TAG, "Couldn't read data:\n" + ioe);
			return;
		}
		
		// Convert byte array to String
		String wordList = new String(convertByteArrayToCharArray(byte_buff));
		
		// Parse the data into list of UDBEntry
		UDBEntry[] entries = UDBTools.parse(wordList);
		
		// Load into XT9 UDB
		for (int i = 0; i < entries.length; ++i) {
			// Restored words are added to what the dictionary already holds; nothing is cleared
			// first.
			sXT9UDBHandler.addWord(entries[i].word.toCharArray(), entries[i].word.length());
		}

		if (DEBUG_LEVEL <= DEBUG_INFO) Log.i(TAG, "[restoreAlphaUDB_XT9] Done." );
		
	}
	
    public static byte[] convertCharArrayToByteArray(char[] ca, int caLen)
    {
        byte[] ba = new byte[caLen * 2];
        ByteBuffer.wrap(ba).asCharBuffer().put(ca, 0, caLen);
        return ba;
    }

    public static char[] convertByteArrayToCharArray(byte[] ba)
    {
        // An odd byte count drops the last byte.
        char[] ca = new char[ba.length / 2];
        ByteBuffer.wrap(ba).asCharBuffer().get(ca);
        return ca;
    }
}
