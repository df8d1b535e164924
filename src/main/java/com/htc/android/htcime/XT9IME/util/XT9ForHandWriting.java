/*
 * Turns a word recognized by the handwriting input panel into a tab-separated list of candidate
 * words from the native t9 engine. The library loads when the class loads, and the first
 * constructed instance hands its context's assets to the native engine once. startInput must
 * succeed before calibrating: it checks that a handwriting panel is current, stores a feature mask
 * and a database type, and pushes all engine settings. calibrateContinuousWriting then feeds each
 * letter of the word as a key, builds the candidate list and records its size for getCandCount.
 */
package com.htc.android.htcime.XT9IME.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.XT9IME.intf.XT9ForProviderIMConf;
import com.htc.android.htcime.ezsip.EZSIPView;

import java.util.HashMap;

/**
 * Builds XT9 candidate words for text recognized by the hand writing SIP.
 */
public class XT9ForHandWriting
{

	/**
	 * log tag
	 */
	final String TAG = this.getClass().getSimpleName();
	
	/**
	 * mIMM
	 */
	private HTCIMEService		mIMM					= null;

	/**
	 * mIMConf
	 */
	private XT9ForProviderIMConf	mIMConf					= new XT9ForProviderIMConf();

	/**
	 * mIMMData
	 */
	private HTCIMMData			mIMMData				= null;

    //----------------------------------------------------------------------------------------------------
	/**
	 * debug or not .
	 */
	private static  final boolean DEBUG = true;
	
	/**
	 * info or not .
	 */
	private static  final boolean INFO = true;
	
	/**
	 * dump or not.
	 */
	private static  final  boolean DUMP = false;
	
	//----------------------------------------------------------------------------------------------------
	/**
	 *log level list.
	 */
	private static final int DEBUG_OFF = 9;	
	private static final int DEBUG_VERBOSE = 1;
	private static final int DEBUG_DEBUG = 2;
	private static final int DEBUG_INFO = 3;
	private static final int DEBUG_DUMP = 0;
	/**
	 * Current log level.
	 */
	private static final int DEBUG_LEVEL = DEBUG_VERBOSE;
	
	
	/**
	 *map ASCII key to keyCode .
	 */		
	private static final HashMap<Character, Integer> sCharMAP = new HashMap<Character, Integer>();
	static {
		// Letters map to consecutive key codes, from 'a' to 0 through 'z' to 25. Only lowercase
		// keys are stored, so getSIPKeyCode lowercases before lookup.
		sCharMAP.put('a', 0);
		sCharMAP.put('b', 1);
		sCharMAP.put('c', 2);
		sCharMAP.put('d', 3);
		sCharMAP.put('e', 4);
		sCharMAP.put('f', 5);
		sCharMAP.put('g', 6);
		sCharMAP.put('h', 7);
		sCharMAP.put('i', 8);
		sCharMAP.put('j', 9);
		sCharMAP.put('k', 10);
		sCharMAP.put('l', 11);
		sCharMAP.put('m', 12);
		sCharMAP.put('n', 13);
		sCharMAP.put('o', 14);
		sCharMAP.put('p', 15);
		sCharMAP.put('q', 16);
		sCharMAP.put('r', 17);
		sCharMAP.put('s', 18);
		sCharMAP.put('t', 19);
		sCharMAP.put('u', 20);
		sCharMAP.put('v', 21);
		sCharMAP.put('w', 22);
		sCharMAP.put('x', 23);
		sCharMAP.put('y', 24);
		sCharMAP.put('z', 25);
	}

	/**
	 * sAPPContext
	 */
	private static Context sAPPContext	= null;

	/**
	 * load library.
	 */
	static {
		// If the library is missing, the error is printed and swallowed so the class still loads.
		// Any later native call then throws UnsatisfiedLinkError.
		try{
		System.loadLibrary("t9");
		}catch (UnsatisfiedLinkError ex) {		
			System.err.println("WARNING: XT9ForProvider could not load libt9.so");	
		}
	}


	//When the keyCode is invalid , set to -1.
	/**
	 * INVALIDKEYCODE.
	 */
	public static final int	INVALIDKEYCODE				= -1;
	
	/**
	 * indicates how many Candidates
	 */
	private int				mCandidateCount				= 0;	

	/**
	 * allowed symbol
	 */
	final static char ContinuousWriting_AllowedSymbol[] = {};


	/**
	 * constructor.
	 * 
	 * @param context - Context
	 * @param imm - HTCIMEService
	 */
	public XT9ForHandWriting(Context context, HTCIMEService imm)
	{
		
	    if(DEBUG) Log.d(TAG, "Do constructor");
		
		mIMM = imm;
		// Throws NullPointerException if imm is null. isHandWritingSip reads this shared data to
		// find the current panel.
		mIMMData = imm.getShareData();
		
		boolean doNotRun = true;
		if(!doNotRun)dummyRunForFroyo();		

		//If sAPPContext is null, XT9IME has not been Initialized.
		if (sAPPContext == null){
			// sAPPContext is static, so only the first instance's context is kept and
			// nativeInitial runs once per loaded class. Later instances reuse that native state.
			sAPPContext = context;			
			AssetManager am = sAPPContext.getAssets();
			nativeInitial(am);
	
		}
	}

	/**
	 * startInput.
	 * 
	 * @return boolean
	 * true means start input success, otherwise startInput input fail.
	 */
	public boolean startInput()
	{

		// Engine settings are pushed only when a handwriting panel is current. Otherwise the
		// engine is left untouched and false is returned.
		if (initRequirementCheck() == false){		    
			return false;		
	    }
		
		// initEngine reads these values back from mIMConf, so they must be set first. Mask 0x101
		// has bits 0x1 and 0x100 set, which initEngine turns into word completion and
		// exact-in-list being on.
		mIMConf.setFeatureMask(0x101);
		mIMConf.setMDBType(1);
		initEngine();
		
		if(INFO) Log.i(TAG, "[startInput] done.");
		
		return true;
	}

	/**
	 * finishInput.
	 * 
	 * @return  boolean
	 * true means finish input success, otherwise finish input fail.
	 */
	public boolean finishInput()
	{		
		// Nothing is released here, and it always reports success.
		return true;
	}

	/**
	 * calibrateContinuousWriting.
	 * 
	 * @param exactWord - String
	 * @return String
	 * candidate Words for the exactWord.
	 */
	public String calibrateContinuousWriting(String exactWord)
	{
		// Reset before calibrate, so a call rejected by calibrateRequirementCheck leaves
		// getCandCount at 0 instead of the previous word's count.
		mCandidateCount = 0;
		// The allowed-symbol list is empty, so every non-letter in the word is dropped rather than
		// added as a symbol.
		return calibrate(exactWord, ContinuousWriting_AllowedSymbol);
	}

	/**
	 * calibrate.
	 * 
	 * @param exactWord - String
	 * @param allowedSymbol - char[]
	 * @return String
	 * candidate Words for the exactWord.
	 */
	private String calibrate(String exactWord, char[] allowedSymbol)
	{
		// On rejection the caller gets the raw input back, possibly null, rather than a
		// tab-separated list.
		if (!calibrateRequirementCheck(exactWord))
		{
			return exactWord;			
		}
			

		if(INFO) Log.i(TAG, "[calibrate] received exactWord = [" + exactWord + "]");

		String typoWord = exactWord;

		StringBuilder canidateSB = new StringBuilder(256);

		// Runs before any key of this word is fed, so the key sequence starts from this word
		// alone.
		nativeClearAllSymb();

		for (int i = 0; i < typoWord.length(); i++)
		{
			char ch = typoWord.charAt(i);

			// Example with "Hi!": 'H' gives 7, 'i' gives 8, and '!' gives INVALIDKEYCODE.
			int keyID = getSIPKeyCode(ch);

			if (keyID == INVALIDKEYCODE)
			{
				// In the "Hi!" example, '!' is not in the empty continuous-writing list, so it is
				// only logged and skipped.
				if (isAllowedSymbol(ch, allowedSymbol))
				{			
					nativeAddSymbolOnly(ch, -1);
				}
				else
				{
					if(DEBUG) Log.d(TAG, "Ignore unknown symbol. " + "ch=" + ch);
				}
			}
			else
			{
				// Shift mode is set before every letter so each key keeps its own case. For "Hi",
				// 'H' is sent as key 7 in mode 2, then 'i' as key 8 in mode 1.
				if (Character.isUpperCase(ch))
				{
					// uppercase shift mode
					nativeSetShiftMode(2);
				}
				else
				{
					// lowercase shift mode
					nativeSetShiftMode(1);
				}
				
				nativeProcessKeyOnly(keyID);				
			}

		}

		int cand_count = 0;
		
		// The list is built only after all keys are fed. nativeGetCandCount and
		// nativeGetCandString are called only after this build.
		nativeBuildCandList();

		cand_count = nativeGetCandCount();

		if(DEBUG) Log.d(TAG, "typoWord=" + typoWord);

		// Each candidate is followed by a tab, including the last. Two candidates give "w1\tw2\t",
		// and zero candidates give the empty string with a count of 0.
		for (int index = 0; index < cand_count; ++index)
		{			
			String correctWord = XT9IME.pureCandStr(nativeGetCandString(index));

			if(DEBUG) Log.d(TAG, "correctWord#" + index + "=[" + correctWord + "]");

			canidateSB.append(correctWord).append("\t");
		}

		// Stored only on this path, after the loop, so getCandCount equals the number of
		// tab-terminated entries in the returned string.
		mCandidateCount = cand_count;

		return canidateSB.toString();
	}

	/**
	 * getCandCount.
	 * 
	 * @return int
	 * how many candidateWords
	 */
	public int getCandCount()
	{
		// Reflects the last calibrateContinuousWriting call: 0 if that call was rejected,
		// otherwise the engine's candidate count.
		return mCandidateCount;
	}

	/**
	 * initEngine.
	 */
	private void initEngine()
	{
		// Pushes every engine setting in one pass. It runs on each successful startInput, so all
		// settings are reapplied whenever input starts.
		XT9ForProviderIMConf conf = mIMConf;
		
		nativeSetLanguage(EZSIPView.GetSysLocale(0), 0);		
			
		// set keyboard
		nativeSetKdb(0xF009, 0);

		// The database type comes from mIMConf, where startInput stores 1.
		hanldeDBContentSensitive(conf.getMDBType());

		// Each feature flag is one bit of the mask. With 0x101, 0x1 & 0x101 is nonzero, so word
		// completion gets 1, while 0x200, 0x400 and 0x800 mask to 0, so auto append, auto de-caps
		// and word stem get 0. Spell check, word prediction, substitution, completion point, list
		// mode, ambiguous mode, keyboard page and input mode below are fixed values independent of
		// the mask.
		int fMask = conf.getFeatureMask();

		// enable word completion
		nativeSetWordComplete((fMask & 0x1) != 0 ? 1
				: 0);

		// enable exact in list
		nativeSetExactInList((fMask & 0x100) != 0 ? 1
				: 0);

		// enable auto append
		nativeSetAutoAppend((fMask & 0x200) != 0 ? 1
				: 0);

		// enable auto de-caps
		nativeEnableAutoDownshift((fMask & 0x400) != 0 ? 1
				: 0);

		// enable word stem
		nativeEnableWordStem((fMask & 0x800) != 0 ? 1
				: 0);

		// enable spell check
		nativeEnableSpellCheck(true);

		// set word prediction
		nativeSetWordPredict(0);

		// set auto substitution
		nativeSetAutoSubstitute(1, 0x11);

		// set word complete point
		nativeSetWordCompletePoint(2);

		// set selection list mode
		nativeSetSelLstMode(1);

		// set ambig mode
		nativeSetAmbigiousMode();
		
		// set keyboard page
		nativeSetKdbPage(0);
		
		// set input mode
		nativeSetInputMode(0);
	}
	
	/**
	 * Passes the type straight to the engine with no validation or mapping.
	 */
	private void hanldeDBContentSensitive(int mdb_type)
	{
		nativeSetMDB(mdb_type);
	}

	/**
	 * Only the panel check gates startInput. Visibility is checked later, per word, in
	 * calibrateRequirementCheck.
	 */
	private boolean initRequirementCheck()
	{
		if (!isHandWritingSip())
		{
			if(INFO) Log.i(TAG, "[initRequirementCheck] Illegal! Not hand writing SIP.");
			return false;
		}		
		return true;
	}

	/**
	 * Checks run in the order visibility, panel, null argument. The first failure is logged and
	 * returns false.
	 */
	private boolean calibrateRequirementCheck(String exactWord)
	{
		if (!HTCIMMView.getIMMViewVisible())
		{
			if(INFO) Log.i(TAG, "[calibrateReqirementCheck] Illegal! SIP is hidden.");
			return false;
		}
		else if (!isHandWritingSip())
		{
			if(INFO) Log.i(TAG, "[calibrateReqirementCheck] Illegal! Not hand writing SIP.");
			return false;
		}

		else if (exactWord == null)
		{
			if(INFO) Log.i(TAG, "[calibrateReqirementCheck] Illegal! Request's argument is null.");
			return false;
		}
		return true;
	}

	public boolean isHandWritingSip()
	{
		// Identity comparison with == against slots 7 and 17 of the portrait array and slots 3 and
		// 9 of the landscape array. A match in any one slot is enough.
		if (mIMMData.mCurrSIP == mIMMData.mPortSIP[7])
			return true;
		else if (mIMMData.mCurrSIP == mIMMData.mPortSIP[17])
			return true;
		else if (mIMMData.mCurrSIP == mIMMData.mLandSIP[3])
			return true;
		else if (mIMMData.mCurrSIP == mIMMData.mLandSIP[9])
			return true;

		return false;
	}
	
	/**
	 * getSIPKeyCode.
	 * @param ch - char
	 * @return int
	 * The corresponding keycode for the char ch
	 */
	public static int getSIPKeyCode(char ch)
	{		
		// Lowercasing first lets uppercase letters hit the lowercase-only map.
		// Character.toLowerCase also lowers non-ASCII letters, which are absent from the map and
		// so return INVALIDKEYCODE.
		char lch = Character.toLowerCase(ch);
		Integer keyID= sCharMAP.get(lch);
		return keyID == null ? INVALIDKEYCODE:keyID;
	}

	/**
	 * isAllowedSymbol.
	 * 
	 * @param c - char
	 * @param allowedSymbols - char[]
	 * @return boolean
	 * 
	 */
	private boolean isAllowedSymbol(char c, char[] allowedSymbols)
	{
		// Linear scan. An empty array, as used for continuous writing, always yields false.
		for (int i = 0; i < allowedSymbols.length; ++i)
		{
			if (c == allowedSymbols[i])
				return true;
		}
		return false;
	}

	/**
	 * Called only from the constructor, once, with the first context's assets.
	 */
	private static native int nativeInitial(AssetManager nativeMGR);
	
	/**
	 * Used by calibrate after all keys are fed, and its return value is ignored there.
	 */
	private static native int nativeBuildCandList();

	private static native int nativeGetCandCount();

	/**
	 * calibrate reads indexes 0 through nativeGetCandCount() - 1.
	 */
	private static native String nativeGetCandString(int index);

	private static native void nativeAddSymbol(int keyCode);

	private static native void nativeAddSymbolOnly(int keyCode, int finalKey);

	private static native void nativeClearAllSymb();

	private static native void nativeClearOneSymb();

	private static native int nativeProcessTap(int tapID, int count, int action);

	private static native int nativeProcessKey(int keyID);

	private static native int nativeProcessKeyOnly(int keyID);

	private static native int nativeProcessTapOnly(int tapID, int count,
			int action);

	private static native void nativeSetMultiTapMode();

	private static native void nativeSetAmbigiousMode();

	private static native void nativeSetMultiTapDone();

	private static native void nativeSetShiftMode(int shiftMode);

	private static native void nativeSelWordDonePure(int finalSpace);

	private static native void nativeSelWordDone(int finalSpace);

	private static native int nativeSetKdb(int kdbID, int lang);

	private static native void nativeSetKdbPage(int pageID);

	private static native void nativeSetWordComplete(int enable);

	private static native void nativeSetAutoAppend(int enable);

	private static native void nativeSetWordPredict(int enable);

	private static native int nativeSetAutoSubstitute(int enable, int lang);

	private static native void nativeSetInputMode(int mode);

	private static native void nativeSetLanguage(int lang, int brand);

	private static native String nativeGetWCLString();

	private static native int nativeGetActiveWordIndex();

	private static native void nativeSetWordCompletePoint(int mode);

	private static native String nativeGetSubstituteString(int mode);

	private static native void nativeDisableSubstituteString(int index);

	private static native int nativeLockWord(int finalKey);

	private static native int nativePreRegCorrect(int mode, int index);

	private static native void nativePreRegCorrectDone();

	private static native void nativeSetExactInList(int enable);

	private static native void nativeEnableSpellCheck(boolean enable);

	private static native void nativeSetSelLstMode(int mode);

	private static native int nativeIsKnownWord(char[] word,
			int searchLevel);

	private static native int nativeASDBAddWord(char[] word,
			char[] shortHand);

	private static native int nativeScanArticleForCustomWord(char[] article);
	

	private static native int nativeReselectWord(char[] oldWord,
			int finalKey);

	private static native int nativeExportUDB(String workingDir);

	private static native int nativeImportUDB(String workingDir);

	private static native int nativeResetUDB();

	private static native int nativeDumpUDB();

	private static native void nativeSetMDB(int type);	

	private static native int nativeGetWordSrcType(int word);
	
	

	/**
	 * initEngine passes 1 or 0 here, from bit 0x400 of the feature mask.
	 */
	private static native void nativeEnableAutoDownshift(int enable);

	/**
	 * initEngine passes 1 or 0 here, from bit 0x800 of the feature mask.
	 */
	private static native void nativeEnableWordStem(int enable);

	void dummyRunForFroyo(){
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
		nativeProcessTap(1,1,1);
		nativeProcessTapOnly(1,1,1);

		nativeGetCandString(1);
		nativeClearOneSymb();
		nativeClearAllSymb();
		nativeSetMultiTapMode();
		nativeSetAmbigiousMode();
		nativeSetMultiTapDone();
		nativeSetShiftMode(1);
		
		nativeSetKdb(1,0);
		nativeSetKdbPage(1);
		nativeAddSymbol(1);
		nativeAddSymbolOnly(1,1);
		nativeSetWordComplete(1);
		nativeSetAutoAppend(1);
		nativeSetWordPredict(1);
		nativeSetAutoSubstitute(1,1);
		nativeSetInputMode(1);
		nativeSetLanguage(1, 0);
		nativeGetActiveWordIndex();
		nativeSetWordCompletePoint(1);
		nativeLockWord(1);
		nativePreRegCorrect(1,1);
		nativePreRegCorrectDone();
		nativeSetExactInList(1);
		nativeSetSelLstMode(1);
		
		nativeIsKnownWord("".toCharArray(),1);
		nativeASDBAddWord("".toCharArray(),"".toCharArray());	
		nativeScanArticleForCustomWord("".toCharArray());
		nativeReselectWord("".toCharArray(),1);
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
