/*
 * Wraps the t9 library's native user-dictionary calls, which add, delete, count and list words.
 * Word lists travel as '|'-separated strings. getWordAll reads the native buffer, parses it with
 * UDBTools and drops entries found in UDBTools.HTC_WORDS, while addWords splits a list and adds
 * each word in turn. The static mNeedBackup flag is set by any successful add or delete on any
 * instance and stays set until backupDone clears it.
 */
package com.htc.android.htcime.XT9IME.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.htc.android.htcime.util.UDBEntry;
import com.htc.android.htcime.util.UDBTools;

import java.util.Arrays;

public class XT9UDBHandler {

    /*
     *   UDB = "user dictionary database"
     */
	final String TAG = this.getClass().getSimpleName();
	final boolean DEBUG = false;

	private static final int DEBUG_OFF		= 9;
	private static final int DEBUG_INFO		= 3;
	private static final int DEBUG_DEBUG 	= 2;
	private static final int DEBUG_VERBOSE 	= 1;
	private static final int DEBUG_DUMP 	= 0;
	private static final int DEBUG_LEVEL	= DEBUG_INFO;
	
	protected Context mAPPContext = null;
    /**
     * Shared by all instances; it is set when a native add or delete returns 0 and is cleared only
     * by backupDone.
     */
    private static boolean mNeedBackup = false;
    
    static {   // Load native JNI library
        try {
            System.loadLibrary("t9");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("WARNING: UDBHandler could not load libt9.so");
        }
    }    
    
	public XT9UDBHandler(Context context) {
		mAPPContext = context;
		
    	AssetManager am = mAPPContext.getAssets();
    	// Every new handler calls nativeInitial again with its own context's assets.
    	nativeInitial(am);
    	
    	boolean err_disable_141 = true; // dummyRunForFroyo() is never run
    	if (err_disable_141 == false) dummyRunForFroyo();
	}
	
	public int addWord(char[] word_buffer, int length) {
        int status = nativeUDBAddWord(word_buffer, length);
        // Only status 0 counts as success and marks a backup as needed; any other value is logged
        // and returned to the caller.
        if(status == 0) mNeedBackup = true;
		else Log.w(TAG, "[addWord] Error, status = "+status);
		return status;
	}

	public int delWord(char[] word_buffer) {
        int status = nativeUDBDelWord(word_buffer);
        if(status == 0) mNeedBackup = true;
		else Log.w(TAG, "[delWord] Error, status = "+status);
        return status;
	}
	
	// udbBuffer buffer recommand size: nativeUDBGetWordCount()*64
	public int getWordAll(char[] udbBuffer) {
        return nativeUDBGetWordAll(udbBuffer);
	}
	
    /**
     * return: word1|word2
     */
    public String getWordAll() { 
        /* Prepare UDB buffer */
        char[] udbData = new  char[(nativeUDBGetWordCount()+1)*64-1];    
        // The buffer holds (count+1)*64-1 chars, so 3 words give 255. The native call returns the
        // number of chars it filled, and that number bounds the String built below.
        int udbDataSize = nativeUDBGetWordAll(udbData);

        // Parse UDB word string
        String wordList = new String(udbData, 0, udbDataSize);
        UDBEntry[] entries = UDBTools.parse(wordList);
        StringBuffer strbuff = new StringBuffer(udbDataSize);
        
        // Filter System word.       
        UDBTools.StringCmp stcmp = new UDBTools.StringCmp();
        for(int i=0; i<entries.length; i++) {
        	// Filter (if exist in HTC_WORDS) 
        	if(Arrays.binarySearch(UDBTools.HTC_WORDS, entries[i].word, stcmp)<0) { 
        		strbuff.append(entries[i].word).append('|');
        	}
        } // END for
        // Removes the trailing '|'; if nothing was kept, the result stays the empty string.
        if(strbuff.length()>0) {
        	strbuff.deleteCharAt(strbuff.length()-1);
        }
        
        return strbuff.toString();
	}
	
	/**
	 *  Get number of word in UDB
	 */
    public int getWordCount() {
        return nativeUDBGetWordCount();
    }

    /**
     * Batch insert word string to UDB
     * @param wordList: word1|word2
     */
	public void addWords(String wordList) {
        // Parse word string
        if(wordList==null) return; // word is null
        UDBEntry[] entries = UDBTools.parse(wordList);
        
        // Add one by one
        for(int i=0; i<entries.length; i++) {
        	// The status of each word is ignored here; a failure is only logged inside addWord,
        	// and the loop goes on.
        	addWord(entries[i].word.toCharArray(), entries[i].word.length());        		
        }
		Log.i(TAG, "[addWords] Done.");
	}		
		
    
    public static boolean needBackup() {
    	return mNeedBackup;
    }
    
    public static void backupDone() {
    	mNeedBackup = false;
    }

	private static native int nativeInitial(AssetManager am);
	
	private static native int nativeUDBAddWord(char[] word_buffer, int length);
	private static native int nativeUDBDelWord(char[] word_buffer);
	
 	private static native int nativeUDBGetWordAll(char[] udbBuffer); // insert udb format string to udbBuffer
	private static native int nativeUDBGetWordCount();
	
	void dummyRunForFroyo() {  // References the native method; never called
		nativeUDBAddWordByIdx(1);
	}
	private static native void nativeUDBAddWordByIdx(int idx);
}
