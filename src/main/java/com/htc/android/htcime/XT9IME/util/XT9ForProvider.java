/*
 * Serves content-provider style requests by driving the native t9 engine. A typo-correction query
 * replays a word into the engine key by key, then returns the candidates whose source type is 3 as
 * a one-column cursor. The user-word query and insert pass straight through to a shared
 * XT9UDBHandler. The context, the handler and the top-website flag are static, so the first
 * constructor call initialises the engine and the handler once and later instances reuse them.
 * Each public typo query writes the feature mask and MDB type into mIMConf before calling
 * queryTypoCorrect, which reads them back in initEngine, so those setters must run first.
 */
package com.htc.android.htcime.XT9IME.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.android.internal.database.ArrayListCursor;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.XT9IME.intf.XT9ForProviderIMConf;

import java.util.ArrayList;

public class XT9ForProvider {

	final String TAG = this.getClass().getSimpleName();

	private static final int DEBUG_OFF		= 9;
	private static final int DEBUG_INFO		= 3;
	private static final int DEBUG_DEBUG 	= 2;
	private static final int DEBUG_VERBOSE 	= 1;
	private static final int DEBUG_DUMP 	= 0;
	/**
	 * Only INFO and DUMP are derived from this level: with DEBUG_INFO (3), INFO is true because 3
	 * <= 3, and DUMP is false because 3 <= 0 fails.
	 */
	private static final int DEBUG_LEVEL	= DEBUG_INFO;
    
    private static final boolean DEBUG = true;
    private static final boolean INFO = (DEBUG_LEVEL <= DEBUG_INFO)? true:false;
    private static final boolean DUMP = (DEBUG_LEVEL <= DEBUG_DUMP)? true:false;

            
    /**
     * Holds per-instance settings: each public typo query writes them just before
     * queryTypoCorrect, and initEngine reads them back.
     */
    private XT9ForProviderIMConf mIMConf = new XT9ForProviderIMConf();

    /**
     * Starts false and is changed only by the constructor's version check; while it is false,
     * queryTypoCorrectTopWebsite returns an empty cursor without touching the engine.
     */
    private static boolean sSupport_TypoCorrectTopWebsite = false;  
    /**
     * Non-null after the first constructor call, and also serves as the init-once guard for the
     * engine and the UDB handler.
     */
    private static Context sAPPContext = null;
    private static XT9UDBHandler sXT9UDBHandler = null; 

    static {   // Load native JNI library
        // Runs once when the class loads. A load failure is only printed, so the class still
        // loads, but the first native call would then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("t9");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("WARNING: XT9ForProvider could not load libt9.so");
        }
    }   	
	public XT9ForProvider(Context context) {         
		
        // Only the first instance's context is kept, and nativeInitial runs only once while
        // sAPPContext stays set; later contexts are ignored.
        if(sAPPContext==null) { // Init once
            sAPPContext = context;
            
        	AssetManager am = sAPPContext.getAssets();
        	// The engine needs this AssetManager before any query calls the other native methods.
        	nativeInitial(am);   	

        	boolean err_disable_141 = true; // dummyRunForFroyo() is never run
        	if (err_disable_141 == false) dummyRunForFroyo();  

        	// The shared handler is created only here, so the UDB methods rely on at least one
        	// instance having been built; XT9UDBHandler's constructor runs its own nativeInitial.
        	if(sXT9UDBHandler==null) {
        		sXT9UDBHandler = new XT9UDBHandler(sAPPContext);
        	}
    	}  
        
        // This check runs on every construction, not only the first. With the constant "1.6",
        // compareTo("2.0") is non-zero and compareTo("1.6") is 0, so the flag keeps its current
        // value.
        final String CurrentRomVersion = "1.6";
        if (CurrentRomVersion.compareTo("2.0") == 0 )
        	 sSupport_TypoCorrectTopWebsite = true;
        else if (CurrentRomVersion.compareTo("1.6") == 0 ) {
        	 // keep current setting
        } else if (CurrentRomVersion.compareTo("1.0") == 0 ) {
        	 // keep current setting
        } else if (CurrentRomVersion.compareTo("none") == 0 ) {
        	 // keep current setting
        } else { 													// Unknow version
        	 Log.e(TAG, "Unknow value. " + " Htc_Sense_Version = 1.6");
        	 sSupport_TypoCorrectTopWebsite = true;
         }  
	}

	/**
	 * getSIPKeyCode returns this for characters missing from QWERTY_MAP, and it is also passed as
	 * the key code for allowed symbols.
	 */
	public static final int INVALIDKEYCODE = -1;
	/**
	 * The index in this array is the key code: q through p map to 0–9, a through l to 10–18, and z
	 * through m to 19–25.
	 */
	private static final char[] QWERTY_MAP = 	
		new char[]{
		'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
		'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
		'z', 'x', 'c', 'v', 'b', 'n', 'm'	
	};
    
	/**************************************************************************
	 * <typo correct> request for Contacts DisplayName
	 **************************************************************************/
    private static final String[] TYPO_CORRECT_COLUMNS = new String[]{"CORRECT_WORD"};
    /**
     * Mask 2048 is 0x800, so initEngine turns on only word stem and sets every other feature
     * switch to 0. TCCN_AllowedSymbol is empty, so any character other than a letter makes the
     * query return an empty cursor.
     */
    public ArrayListCursor queryTypoCorrectContactsDisplayName(String[] selectionArgs) {
        mIMConf.setFeatureMask(2048);
        mIMConf.setMDBType(4);
        return queryTypoCorrect(selectionArgs, TCCN_AllowedSymbol);
    }
    
	/**************************************************************************
	 * <typo correct> request for Top Website
	 **************************************************************************/   
    public ArrayListCursor queryTypoCorrectTopWebsite(String[] selectionArgs) {
		ArrayListCursor  cursor;		// Return
    	// When the flag is false, mIMConf is not written here and keeps whatever the previous
    	// query set.
    	if(!sSupport_TypoCorrectTopWebsite) {
    		Log.w(TAG, "[queryTypoCorrectTopWebsite] Feature does not support for this version: 1.6");
            cursor = new ArrayListCursor(TYPO_CORRECT_COLUMNS, new ArrayList<ArrayList>()); // return empty result;
    	} else {
            // Mask 1 turns on only word completion, and TCTW_AllowedSymbol lets '.', '/' and ':'
            // through as symbols.
            mIMConf.setFeatureMask(1);
            mIMConf.setMDBType(5); 
            cursor = queryTypoCorrect(selectionArgs, TCTW_AllowedSymbol);
    	}
    	return cursor;
    }

	/**************************************************************************
	 * <Get UDB words> request for all languages
	 **************************************************************************/
    private static final String[] UDB_WORDS_COLUMNS = new String[]{"WORD"};
    /**
     * selectionArgs is not read. The cursor always has one row whose WORD column holds the user
     * words joined by '|', minus any found in UDBTools.HTC_WORDS; an empty dictionary gives a row
     * holding the empty string.
     */
    public ArrayListCursor queryAlphabetUDBWords(String[] selectionArgs) {
        // Single row holding all UDB words
        String udbDataStr = sXT9UDBHandler.getWordAll(); 
        final ArrayList jrow = new ArrayList();    	
        jrow.add(udbDataStr);
        final ArrayList<ArrayList> rows = new ArrayList<ArrayList>();    	
        rows.add(jrow); 
        ArrayListCursor cursor = new ArrayListCursor(UDB_WORDS_COLUMNS, rows);
        return cursor;
    }
    

	/**************************************************************************
	 * <Add UDB words> request for all languages
	 **************************************************************************/    
    public Uri insertAlphabetUDBWords(Uri uri, ContentValues initialValues) {
        // The "word" value may hold several words separated by '|'; addWords parses the list and
        // adds the words one at a time.
        String wordList = initialValues.getAsString("word"); // get content
        if(wordList==null) { // Word is null
            Log.i(TAG, "[insertAlphabetUDBWords] Illegal! Word is null, it must be specified.");
            // Null signals failure to the caller. Otherwise the incoming uri is returned
            // unchanged, even if single words fail, because addWords only logs those failures.
            return null; // means failed
        }
        
        sXT9UDBHandler.addWords(wordList);        		
        
        return uri;
    }

	
    /**
     * Returns an empty cursor when the requirement check fails or a character is neither in
     * QWERTY_MAP nor in AllowedSymbol. Otherwise it clears the engine's key buffer, replays the
     * word, builds the candidate list and keeps the candidates of source type 3. Example: "hte."
     * for top website sends keys 15, 4 and 2, then adds '.' as a symbol with key code -1.
     */
    private ArrayListCursor queryTypoCorrect(String selectionArgs[], final char[] AllowedSymbol) {
        if(TypoCorrectReqirementCheck(selectionArgs)==false) { // Requirement check
        	return new ArrayListCursor(TYPO_CORRECT_COLUMNS, new ArrayList<ArrayList>()); // return empty result;
        }
     
        Log.i(TAG, "[queryTypoCorrect] received selectionArgs[0] = ["+selectionArgs[0]+"]");

        // Do typo correct
        final String typo_word = selectionArgs[0];
        int candCnt = 0;
        
        final ArrayList<ArrayList> rows = new ArrayList<ArrayList>();  
        
        /* Set config */
        initEngine();
        
        /* Key processed */
        nativeClearAllSymb();
        int keyID;
        
        // The first disallowed character aborts the whole query, and the keys already fed stay in
        // the engine until the next nativeClearAllSymb.
        for (int idx=0;idx<typo_word.length();idx++) {
        	char key = typo_word.charAt(idx);

	        keyID = getSIPKeyCode(key);
	        
	        if (keyID == INVALIDKEYCODE) {
	        	if(!isAllowedSymbol(key, AllowedSymbol)) {
		        	return new ArrayListCursor(TYPO_CORRECT_COLUMNS, new ArrayList<ArrayList>());          
	        	}
	        	nativeAddSymbolOnly(key, INVALIDKEYCODE);
			} else {
				nativeProcessKeyOnly(keyID);
			}        
        }
        /* Predict */
        nativeBuildCandList();
        candCnt = nativeGetCandCount();
       
        for (int i=0; i<candCnt; i++) {
        	// Only candidates of source type 3 become rows, so the cursor can be empty even when
        	// candCnt is positive.
        	if (nativeGetWordSrcType(i) == 3) {
                final String correct_word = XT9IME.pureCandStr(nativeGetCandString(i)); // purify candidate         	
                final ArrayList jrow = new ArrayList();  
                jrow.add(correct_word);
                rows.add(jrow);
        	}	               
        }                        

        ArrayListCursor cursor = new ArrayListCursor(TYPO_CORRECT_COLUMNS, rows);  

        return cursor; 		   
    }
    
    /**
     * Maps feature_mask bits to native switches, passing 1 or 0 to each: 0x1 for word completion,
     * 0x100 for exact-in-list, 0x200 for auto-append, 0x400 for auto-downshift and 0x800 for word
     * stem. For mask 2048, only nativeEnableWordStem gets 1. The list mode, ambiguous mode,
     * keyboard page and input mode are reset the same way on every call, and the MDB type is
     * applied last.
     */
    private void initEngine() {
    	final int feature_mask = mIMConf.getFeatureMask(); 
    	nativeSetWordComplete( ((feature_mask&1) != 0)? 1:0 );
    	nativeSetExactInList( ((feature_mask&0x100) != 0)? 1:0 );
    	nativeSetAutoAppend( ((feature_mask&0x200) != 0)? 1:0 );
    	nativeEnableAutoDownshift( ((feature_mask&0x400) != 0)? 1:0 );
    	nativeEnableWordStem( ((feature_mask&0x800) != 0)? 1:0 );
  	
    	nativeSetSelLstMode( 0 ); 	// Set select word list to word match
    	nativeSetAmbigiousMode();	// Set to ambigous mode
    	nativeSetKbdPage(0); // clear movement
 	    	
    	nativeSetInputMode(1);			// Set default input mode for Qwerty keyboard
    	
    	// Handle MDB by application
    	hanldeDBContentSensitive(mIMConf.getMDBType()); 
    }
    
    /**
     * Passes the MDB type to the engine unchanged; the value comes from mIMConf, which the public
     * query set.
     */
    private void hanldeDBContentSensitive(int MDB_Type) {	   
        nativeSetMDB(MDB_Type);
    }

    
    /** ********************************************************
     * Check Typo Correct requirement 
     *********************************************************** */
	private boolean TypoCorrectReqirementCheck(String selectionArgs[]) {
		// The checks run in order and the first failure wins: the HTC input view must be visible,
		// the request must come from the cursor adapter, the current input method id must be 0,
		// the keyboard must be QWERTY, and selectionArgs and its first element must be non-null.
		// The answer depends on static state in other classes at call time, and a non-QWERTY
		// keyboard fails without a log line.
		boolean ret = true;
        if(HTCIMMView.getIMMViewVisible()==false) {
			Log.i(TAG, "[TypoCorrectReqirementCheck] Illegal! Input method is not HTC_IME.");
			ret = false;
        } else if(HTCIMMData.sIsIMECursorAdapter==false) {
			Log.i(TAG, "[TypoCorrectReqirementCheck] Illegal! Not request from IMECursorAdapter.");
			ret = false;        		
        } else if(HTCIMMData.mCurrIM.getInputMethodData().imID != 0) {

			Log.i(TAG, "[TypoCorrectReqirementCheck] IM is not XT9IME. "+
					" IM_ID=" + HTCIMMData.mCurrIM.getInputMethodData().imID);
			ret = false;        		
        } else{   	
	        if(XT9IME.isQWERTYKDB()==false) {
	        	ret = false;
	        } else if(selectionArgs==null) {
				Log.i(TAG, "[TypoCorrectReqirementCheck] Illegal! Request's argument is null.");
				ret = false;
			} else if(selectionArgs[0]==null) {
				Log.i(TAG, "[TypoCorrectReqirementCheck] Illegal! Request's argument 1 is null.");
				ret = false;
			}
        }

		return ret;	
	}
	  
    /** ****************************************************
    * Utilities
   	***************************************************** */	
	public static int getSIPKeyCode(char key) {	
		// Lower-casing first makes 'A' and 'a' both map to 10; digits, spaces and punctuation
		// return INVALIDKEYCODE.
		key = Character.toLowerCase(key);
		
		int result = INVALIDKEYCODE;			
		for (int idx=0;idx<QWERTY_MAP.length;idx++) {
			if (key==QWERTY_MAP[idx]) {
				result = idx;
				break;
			}
		}
		return result;
	}  

	/** ****************************************************
    * Typo correct symbol allow table 
   	***************************************************** */

    static final char[] TCCN_AllowedSymbol = new char[] {
    };
    
    /**
     * Used only by top-website queries; an empty table, like the one for contacts, rejects every
     * character other than a letter.
     */
    static final char[] TCTW_AllowedSymbol = new char[] {
       '.',    '/',    ':', 
   	};
   	
	/**
	 * Linear scan that returns on the first match; an empty table returns false for every key.
	 */
	private boolean isAllowedSymbol(final char key, final char[] AllowedSymbol) {
		char temp;
		for (int i =0; i< AllowedSymbol.length; i++){
			temp = AllowedSymbol[i];
			if(key == temp) {
				return true;
			}
		}
		return false;
	}
	
    
	/*****************************************************
	 *  Native methods
	 *****************************************************/
	private static native int nativeInitial(AssetManager am);
	
	private static native int nativeBuildCandList();
	private static native String nativeGetWCLString();
	private static native String nativeGetSubstituteString(int haveDrawed);
	private static native void nativeDisableSubstituteString(int disable);
	private static native int nativeGetCandCount();
	
	private static native void nativeEnableSpellCheck(boolean enable);

	private static native int nativeProcessKey(int nChar);
	private static native int nativeProcessKeyOnly(int nChar);
	private static native int nativeProcessTap(int page, int column, int row);
	private static native int nativeProcessTapOnly(int page, int column, int row);
	
	private static native String nativeGetCandString(int index);
	private static native void nativeClearOneSymb();
	private static native void nativeClearAllSymb();

	private static native void nativeSetMultiTapMode();
	private static native void nativeSetAmbigiousMode();
	private static native void nativeSetMultiTapDone();
	private static native void nativeSetShiftMode(int mode);
	private static native void nativeSetKbdInfo(int kbdType, int kbdLayout);
	private static native void nativeSetKbdPage(int page);
	private static native void nativeAddSymbol(int symbol);
	private static native void nativeAddSymbolOnly(int symbol, int keyCode);

	private static native void nativeSetWordComplete(int enable);
	private static native void nativeSetAutoAppend(int enable);
	private static native void nativeSetWordPredict(int enable);
	private static native int nativeSetAutoSubstitute(int enable, int required);
	private static native void nativeSetInputMode(int mode);
	
	private static native void nativeSetLanguage(int lang);
	
	private static native void nativeSelWordDonePure(int candindex);
	private static native void nativeSelWordDone(int candindex);
	private static native int nativeGetActiveWordIndex();
	private static native void nativeSetWordCompletePoint(int index);
	private static native int nativeLockWord(int index);
	private static native void nativeUDBAddWordByIdx(int index);
	private static native int nativeUDBAddWord(char[] word_buffer, int length);

	private static native int nativePreRegCorrect(int isExactMode, int TagReplace);
	private static native void nativePreRegCorrectDone();
	private static native void nativeSetExactInList(int enable);
	private static native void nativeSetSelLstMode(int mode);
	private static native int nativeIsKnownWord(char[] p_Word, int attr);
	private static native int nativeASDBAddWord(char[] keySequence, char[] newWord);
	private static native int nativeScanArticleForCustomWord(char[] p_Word);
	private static native int nativeReselectWord(char[] p_Word, int mode);
	private static native int nativeExportUDB(String fileName);
	private static native int nativeImportUDB(String fileName);
	private static native int nativeResetUDB();
	private static native int nativeDumpUDB();
	
	private static native void nativeSetMDB(int mdbType);
	private static native int nativeGetWordSrcType(int inx);
	
	private static native void nativeEnableWordStem(int enable);
	private static native void nativeEnableAutoDownshift(int enable);
	
	void dummyRunForFroyo() {  // References every native method; never called
    	nativeSelWordDonePure(1);
    	nativeSelWordDone(1);
    	nativeBuildCandList();
    	nativeGetWCLString();
    	nativeGetSubstituteString(1);
    	nativeDisableSubstituteString(1);
    	nativeGetCandCount();
    	    	
    	nativeEnableSpellCheck(true);
    	
    	nativeProcessKey(1);
    	nativeProcessKeyOnly(1);
    	nativeProcessTap(1, 1, 1);
    	nativeProcessTapOnly(1, 1, 1);
    	
    	nativeGetCandString(1);
    	nativeClearOneSymb();
    	nativeClearAllSymb();
    	
    	nativeSetMultiTapMode();
    	nativeSetAmbigiousMode();
    	nativeSetMultiTapDone();
    	nativeSetShiftMode(1);
    	nativeSetKbdInfo(1, 1);
    	nativeSetKbdPage(1);
    	nativeAddSymbol(1);
    	nativeAddSymbolOnly(1,1);
    	
    	nativeSetWordComplete(1);
    	nativeSetAutoAppend(1);
    	nativeSetWordPredict(1);
    	nativeSetAutoSubstitute(1, 1);
    	
    	nativeSetInputMode(1);
    	
    	nativeSetLanguage(1);
    	
    	nativeGetActiveWordIndex();
    	nativeSetWordCompletePoint(1);
    	
    	nativeLockWord(1);
    	nativeUDBAddWordByIdx(1);
    	nativeUDBAddWord("".toCharArray(),0);
    	
    	nativePreRegCorrect(1, 1);
    	nativePreRegCorrectDone();
    	
    	nativeSetExactInList(1);
    	nativeSetSelLstMode(1);
    	
    	nativeIsKnownWord("".toCharArray(), 1);
    	nativeASDBAddWord("".toCharArray(), "".toCharArray());
    	nativeScanArticleForCustomWord("".toCharArray());
    	nativeReselectWord("".toCharArray(), 1);
    	nativeExportUDB("");
    	nativeImportUDB("");
    	nativeResetUDB();
    	nativeDumpUDB();
    	 
    	nativeSetMDB(1);
    	nativeGetWordSrcType(1);
    	
    	nativeEnableWordStem(1);
    	nativeEnableAutoDownshift(1);
	}
}
