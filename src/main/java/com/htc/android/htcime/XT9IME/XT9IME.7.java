package com.htc.android.htcime.XT9IME;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AndroidException;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.util.SIPUtils;

public class XT9IME implements IHTCIM {
    HTCIMData mIMData = new HTCIMData();

    HTCIMEService mHTCIMM = null;

    HTCIMMData mHTCIMMData = null;
    InputConnection mInputConnection = null;
    protected HTCIMEInfo mHTCIMEInfo;
    protected NativeInfo mNativeInfo;

    protected int mMode = 0;
    protected int candidate_count = 0;

    /**
     * Static, so the last-space time is shared by every instance.
     */
    protected static long mLastSpaceTime = 0;
    
    protected static int LIMIT_SCAN_SIZE              = 1024;
    protected String mPasteCandString;
    protected String mDummyString;

    BroadcastReceiver mAddWordIntentReceiver;
    private Vibrator mVibrator;
    private long[][] mVibratorPattern;
    private byte mVibrateCount ;
    protected boolean mNonwordDelFlag;
    protected SpannableStringBuilder mSpanSB;
    
    
    public static class ET9AEXACTINLIST {
    	public static final int ET9AEXACTINLIST_OFF =  0; // Off 
    	public static final int ET9AEXACTINLIST_FIRST = 1;// On at the first position of Possibility List
    	public static final int ET9AEXACTINLIST_LAST =  2;// On at the last position of Possibility List
    	public static final int ET9AEXACTINLIST_DEFAULT = 3;// Default
    }
    
    public static class ET9ASPCMODE {
    	public static final int ET9ASPCMODE_OFF = 0;
    	public static final int ET9ASPCMODE_EXACT = 1;
    	public static final int ET9ASPCMODE_REGIONAL = 2;	
    }
    
    public static class ET9ASLMODE {
    	public static final int ET9ASLMODE_CLASSIC = 0;
    	public static final int ET9ASLMODE_COMPLETIONSPROMOTED = 1;
    	public static final int INVALID = -1;	
    }
    
    public static class HTC_ET9INPUTSHIFTSTATE {
    	public static final int SHIFTBYSYSTEM = -1;
    	public static final int ET9NOSHIFT = 0;	//Disable Capitalization
    	public static final int ET9SHIFT = 1;	//First Capitalized
    	public static final int ET9CAPSLOCK = 2;	//All Capitalized 	
    }

    public static class HTC_PREDICTMODE_I
    {
        public static final int DSC_MLT = 0x0;	// Disambiguating multi-tap
        public static final int DSC_AMB = 0x1;	// Disambiguating ambiguous
        public static final int RGN_MLT = 0x10;	// Regional multi-tap
        /**
         * Bit 0x10 selects regional and bit 0x1 selects ambiguous; RGN_AMB sets both.
         */
        public static final int RGN_AMB = 0x11;	// Regional ambiguous     
    }    
    
    public static class HTC_PREDICTMODE
    {
        public static final int OFF = 0; 
        public static final int ON = 1; 
    }
    
    public static class HTC_MDBTYPE{
    	public static final int HTC_MDBTYPE_EMPTY 	   = 0;
    	public static final int HTC_MDBTYPE_NORMAL 	   = 1;
    	public static final int HTC_MDBTYPE_URL   	   = 2;
    	public static final int HTC_MDBTYPE_EMAIL 	   = 3;
    	public static final int HTC_MDBTYPE_CONTACT_NAME = 4;
    	public static final int HTC_MDBTYPE_TOP_WEBSITE = 5;
    }
    
    /*Allowable values for ASDB search scope */
    public static class HTC_ASDBTYPE{
    	public static final int HTC_ASDBTYPE_LDB      = 0x0001;
    	public static final int HTC_ASDBTYPE_USR      = 0x0010;
    	/**
    	 * ALL is LDB | USR: 0x0001 | 0x0010 = 0x0011.
    	 */
    	public static final int HTC_ASDBTYPE_ALL      = 0x0011;
    }
    
    public class  NativeInfo{
    	public static final int ET9MAXUDBWORDSIZE = 64;
    	protected static final int QW_SLMODE_CMPLT_PRMT_POINT = 5;
    	protected int mCurrMdbType = 0;
    	protected int exactWordPos = -1;
    	/**
    	 * Starts at -1 (ET9ASLMODE.INVALID), so the first selLstModeByEWLen call always reaches
    	 * the native side.
    	 */
    	protected int mSelLstMode = -1;
    	protected int mSpellCheckState = 0;
    	
    	/**
    	 * Spell check is on only while the exact word, after this keystroke, has at least 5
    	 * characters. Example: typing onto "hell" gives 4+1=5 and turns it on; deleting from
    	 * "hello" gives 4 and turns it off. A null exact word counts as length 0.
    	 */
    	protected void spellCheckModeByEWLen(boolean isDelete){
    		// Applies only when auto-switching is enabled and the user has not turned QWERTY spell
    		// check on.
    		if(HTCIMMData.sFeature_AutoSwitchSpellingCheck && !HTCIMMData.mQWERTYSpellingCheck){
    			String ew = nativeGetCandString(exactWordPos);
    			int ewLen = (ew == null? 0: ew.length());
    			ewLen += (isDelete? -1: 1);
    			if(ewLen < QW_SLMODE_CMPLT_PRMT_POINT){
    				// mSpellCheckState caches the native state so the engine is called only on a
    				// change. It must match the last value sent.
    				if(XT9IME.this.mNativeInfo.mSpellCheckState != 0){
    					nativeEnableSpellCheck(false);
						XT9IME.this.mNativeInfo.mSpellCheckState = 0;
    				}    				
    			}else{
    				if(XT9IME.this.mNativeInfo.mSpellCheckState != 1){
    					nativeEnableSpellCheck(true);
						XT9IME.this.mNativeInfo.mSpellCheckState = 1;
    				}    					
    			}
    		}
    	}  
    	
    	/**
    	 * Same 5-character threshold as spell check. Mode 0 is ET9ASLMODE_CLASSIC and 1 is
    	 * ET9ASLMODE_COMPLETIONSPROMOTED.
    	 */
    	protected void selLstModeByEWLen(boolean isDelete){
    		String ew = nativeGetCandString(exactWordPos);
			int ewLen = (ew == null? 0: ew.length());
			ewLen += (isDelete? -1: 1);
			if(ewLen < QW_SLMODE_CMPLT_PRMT_POINT){
				if(XT9IME.this.mNativeInfo.mSelLstMode != 0){
					nativeSetSelLstMode(0);
					XT9IME.this.mNativeInfo.mSelLstMode = 0;
				}    				
			}else{
				if(XT9IME.this.mNativeInfo.mSelLstMode != 1){
					nativeSetSelLstMode(1);
					XT9IME.this.mNativeInfo.mSelLstMode = 1;
				}    					
			}
    	}

    	/**
    	 * Switches to MDB type 1 (HTC_MDBTYPE_NORMAL) and caps diagnostic data at 128 before
    	 * setting the native MDB.
    	 */
    	protected void hanldeDBContentSensitive(){
		    mCurrMdbType = 1;
            mHTCIMEInfo.mPDSwitch.setOnDiagnoseListener(new Normal4PDSwitch());
	        mHTCIMEInfo.mPDSwitch.setMaxDiagDataSize(128);
	        nativeSetMDB(mCurrMdbType);
    	}
     }  

    /**
     * Every error code has 0x0001 in the high 16 bits. The low 16 bits tell the errors apart; NONE
     * is 0.
     */
    public static class HTC_ERR_STATUS extends XT9IMEDef {
    	/* No meaning, for compatible */
    	public static final int HTC_STATUS_NONE        			= 0x00000000;
    	/*Generic ERROR with no reason*/
    	public static final int HTC_STATUS_ERROR            	= 0x00010000;			
    	 /*WB : The word exceeds the maximum number of characters*/
    	public static final int HTC_STATUS_WORD_TOO_LONG  		= 0x00010001;	
    	/*OOM : Not enough constructed word word space*/
    	public static final int HTC_STATUS_OUT_OF_MEM   		= 0x00010002;		
    	/*FNF : Database cannot be found */
    	public static final int HTC_STATUS_FILE_NOT_FOUND   	= 0x00010003;			
    	/*FRE : Failed to read */
    	public static final int HTC_STATUS_FILE_READ_ERROR    	= 0x00010004;
    	/*FST : Failed to stat */
    	public static final int HTC_STATUS_FILE_STAT_ERROR    	= 0x00010005;
    	/*WID : unknown inquire ID for ET9QueryWordInfo() */
    	public static final int HTC_STATUS_UNKNOW_ID			= 0x00010006;
    	public static final int HTC_STATUS_JNI_FUNC_ERROR     = 0x00010007;
    } 
    
    public static class HTC_ET9AWORDSOURCE {                                
		    public static final int ET9AWORDSOURCE_CUSTOM = 1;        /* From user word DB    */           
		    public static final int ET9AWORDSOURCE_LDB = 2;           /* From main lex DB     */           
		    public static final int ET9AWORDSOURCE_MDB = 3;           /* From MDB              */          
		    public static final int ET9AWORDSOURCE_CDB = 4;           /* From CDB              */          
		    public static final int ET9AWORDSOURCE_ASDB = 5;          /* From ASDB             */          
		    public static final int ET9AWORDSOURCE_STEM = 6;          /* Derived from a stem   */          
		    public static final int ET9AWORDSOURCE_AUTOAPPEND = 7;    /* Derived from an autoappend   */   
		    public static final int ET9AWORDSOURCE_TERMPUNCT = 8;     /* Derived using termination punctuation */                                                       
		    public static final int ET9AWORDSOURCE_CONSTRUCTED = 9;   /* Constructed */
		    public static final int ET9AWORDSOURCE_NEWWORD = 10;
		                      
			public static final int HTC_ET9AWORDSOURCE_AE_SHORTCUT	  = 129;	/* Shortcut substitution	       */		
			public static final int HTC_ET9AWORDSOURCE_AE_SUBSTITUTE = 130;	          /* asdb substitution	       */                                                                             															
    }
                    
     protected static native int nativeScanArticleForCustomWord(char[] inLine);

     protected static native int nativeInitial(AssetManager AssetMgr);
     
     protected static native void nativeEnableSpellCheck(boolean enable);     
             
     protected static native int nativePreRegCorrect(int flag, int promote);

    protected static native void nativePreRegCorrectDone();

    protected static native int nativeProcessKey(int key);

    protected static native int nativeProcessKeyOnly(int key);

    protected static native int nativeProcessTap(int x, int y, int auto_two_taps);

    protected static native int nativeProcessTapOnly(int x, int y, int auto_two_taps);
    
    protected static native String nativeGetCandString(int candidate_id);  
    
    protected static native void nativeClearOneSymb();
     
    protected static native void nativeClearAllSymb();
    
    protected static native int nativeBuildCandList();
    
    protected static native void nativeEnableAutoDownshift(int enabled);  

    protected static native void nativeSetAmbigiousMode();
    
    protected static native void nativeSetMultiTapMode();
    
    protected static native void nativeSetMultiTapDone();
    
    protected static native void nativeSetShiftMode(int shift);
    
    protected static native void nativeSetKbdInfo(int keys_per_row, int row_count);
    
    protected static native void nativeSetKbdPage(int page);
    
    protected static native void nativeAddSymbol(int symb);
    
    protected static native void nativeAddSymbolOnly(int symb, int page);
    
    protected static native void nativeSetWordComplete(int completion_mode);
    
    protected static native void nativeSetAutoAppend(int auto_append_mode);
    
    protected static native void nativeSetWordPredict(int prediction_mode);
    
    protected static native void nativeSetInputMode(int input_mode);
    
    protected static native int nativeSetAutoSubstitute (int source, int state);
    
    protected static native int nativeGetCandCount();
    
    protected static native void  nativeEnableWordStem (int enable);
    
    protected static native void nativeSetLanguage(int language_id);
    
    protected static native int nativeGetActiveWordIndex();
    
    protected static native int nativeGetWordSrcType(int source_type);
    
    protected static native void nativeSetWordCompletePoint(int cmplt_pnt);
    
    protected static native int nativeLockWord(int index);
    
    protected static native int nativeUDBAddWord(char[] inLine, int type);
    
    protected static native int nativeDumpUDB();
    
    protected static native int nativeResetUDB();
    
    protected static native int nativeExportUDB(String strFullPath);
    
    protected static native int nativeImportUDB(String strFullPath);
    
    protected static native int nativeIsKnownWord(char[] inLine, int caseCheck);
    
    protected static native int nativeASDBAddWord(char[] word, char[] sub);
    
    protected static native void nativeSelWordDonePure(int index);
    
    protected static native void nativeSelWordDone(int index);
    
    protected static native void nativeUDBAddWordByIdx(int index);
    
    protected static native void nativeSetSelLstMode(int selLstMode);
    
    protected static native void nativeSetExactInList(int exactInList);
    
    protected static native String  nativeGetWCLString();
    
    protected static native void nativeSetMDB(int mdbType);
    
    protected static native String  nativeGetSubstituteString(int index);
    
    protected static native void nativeDisableSubstituteString(int index);

    protected static native int nativeReselectWord(char[] word, int len);
	
	public static final void sImportUDB(String targetFileName) {
	}

	/**
	 * Calls every native method once with placeholder arguments and discards the results. The
	 * calls include nativeResetUDB and nativeImportUDB with an empty path, so running it affects
	 * the engine.
	 */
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
		nativeProcessTap(1, 1, 1);
		nativeProcessTapOnly(1,1,1);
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
		nativeSetAutoSubstitute(1,1);
		nativeSetInputMode(1);
		nativeSetLanguage(1);
		nativeGetActiveWordIndex();
		nativeSetWordCompletePoint(1);
		nativeLockWord(1);
		nativeUDBAddWordByIdx(1);
		nativeUDBAddWord("".toCharArray(), 0);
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

	void replaceInlineString(InputConnection InputConnection, String old_str, String text, boolean setHilite) throws AndroidException{
	 	    // A null text changes nothing, including imEditWordLen.
	 	    if (text != null) {
	 	        // Only the first '<' and the first '>' are considered, so at most one marked range
	 	        // is stripped and underlined. The indices refer to the unstripped text and are
	 	        // reused below.
	 	        int autoCmp_Start = text.indexOf('<');
	 	        int autoCmp_End = text.indexOf('>');
	 	        if(-1 != autoCmp_Start && -1 !=autoCmp_End && autoCmp_Start < autoCmp_End)
	 	        {
	 	            if(text.length()==autoCmp_End+1)
	 	                text = text.substring(0,autoCmp_Start) + text.substring(autoCmp_Start+1, autoCmp_End);
	 	            else
	 	                text = text.substring(0,autoCmp_Start) + text.substring(autoCmp_Start+1, autoCmp_End)+ text.substring(autoCmp_End+1);
	 	        }
	 	            // Highlighting keeps the text as composing text, with the cursor at its end.
	 	            // Otherwise the text is committed and the composing length drops to 0.
	 	            if(setHilite){
                mSpanSB.clear();
                mSpanSB.append(text);
	 	            if(-1 != autoCmp_Start && -1 !=autoCmp_End && autoCmp_Start < autoCmp_End)
                mSpanSB.setSpan(mHTCIMEInfo.UNDERLINE_SPAN,autoCmp_Start,autoCmp_End-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpanSB.setSpan(mHTCIMEInfo.getSapnBGColor(),0,mSpanSB.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpanSB.setSpan(mHTCIMEInfo.getSapnFGColor(),0,mSpanSB.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHTCIMM.setComposingText(mSpanSB,mSpanSB.length());
	 	        mIMData.imEditWordLen = text.length();
	 	            }else{
                mHTCIMM.commitText(text, text.length());
                mSpanSB.clear();
	 	              mIMData.imEditWordLen = 0;
	 	            }
	 	    }
	 	}       

	void finishComposingText(){
        mHTCIMM.finishComposingText();
        // No composing text remains, so the tracked length goes back to 0.
        mIMData.imEditWordLen = 0;
	 	}

	void showInlineContent(InputConnection InputConnection, String word, boolean moveCursor){ 	
       try {
		    // Always commits, never highlights. AndroidException is only printed.
		    replaceInlineString(InputConnection, "", word, false);
    			} catch (AndroidException e) {
			e.printStackTrace();
		}
	}	  
	
    protected boolean doubleSpaceForPreiod(InputConnection inputContext) {
        // Never applies to input type 11 or while IMF auto-completion is active.
        if ((mHTCIMMData.mInputMethodType != 11) && !mHTCIMMData.mIsIMFAutoCompletion && !mHTCIMMData.mIsIMFAutoCompletionPortrait) {
            if (inputContext != null) {
                // True only if the last space was under 2000 ms ago and the two characters before
                // the cursor are a letter followed by a space, e.g. "a ".
                if ( ((SystemClock.uptimeMillis() - mLastSpaceTime) < 2000) ) {
                    CharSequence str = mHTCIMM.getTextBeforeCursor(2);
                    if ( str != null && str.length() == 2 && Character.isLetter(str.charAt(0)) && str.charAt(1) == ' ') {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
	void doublePeriodPreprocess(){
        CharSequence textBeforCursor = mHTCIMM.getTextBeforeCursor(2, 0, 100);
        // When the text before the cursor ends in ". ", the space is removed. mInputConnection
        // must be non-null in that case.
        if(textBeforCursor!= null && textBeforCursor .length() >= 2 && textBeforCursor .charAt(0)=='.'&& textBeforCursor.charAt(1)==' '){
			mInputConnection.deleteSurroundingText(1,0);
        }
	} 


    public String getWCLCand(int index, int idWCL) {   	
		String word = null;
        if(mHTCIMEInfo.isIMFAutoCompletion){
            // The shown candidates are the last candidate_count IMF completions. With 8
            // completions and candidate_count 5 the start is 3, so index 0 maps to entry 3. A
            // negative start returns null. index must stay below candidate_count.
            int startAutocompletionindx = mHTCIMEInfo.IMFcompletions.length - candidate_count;
	    	if(startAutocompletionindx<0)
	    		return null;
	    	word = mHTCIMEInfo.IMFcompletions[index+startAutocompletionindx].getText().toString();
		}else{
        word = nativeGetCandString(index);
		}  
        return word;
    }
    
    public int getWCLCount(int idWCL) {
        // The native list is capped at 20 entries. In IMF mode the count is candidate_count.
        return mHTCIMEInfo.isIMFAutoCompletion?candidate_count:Math.min(20, nativeGetCandCount());
    }
    
    @Override
    public void addUserWord(String addUserWord) {
        
        // A null word throws here. The backup manager is notified after every addition.
        nativeUDBAddWord(addUserWord.toCharArray(), addUserWord.length());
        HTCIMMData.sBackupManager.dataChanged();
    }
    
    public int getPredictionMode() {   	
        return mMode;
    }
    
    protected void showToast(String word){
        Toast toast = Toast.makeText(mHTCIMM.getBaseContext(), word, Toast.LENGTH_SHORT);
        toast.show(); 
    }
     
    /**
     * Only a single candidate can make the word a non-word. More candidates restore typed colors
     * and reset the vibration count.
     */
    protected void nonWordNoSuggestionVibrate(int candidate_num, String newStr) throws AndroidException {
        if (candidate_num == 1) {
            if (isNonWordNoSuggestion()) {
                if (mNonwordDelFlag && isNonWordNoSuggestion()) {
                    setNonWordNoSuggestionStatus(!isKnowWord(newStr));

                    if (isNonWordNoSuggestion()) {
                        // Raising the count to the limit blocks the vibration below, so a non-word
                        // that survives a deletion does not vibrate again.
                        mVibrateCount = HTCIMMData.nonwordVibrateTimes;

                    } else {
                        mHTCIMEInfo.setSpanBGColorForce(mHTCIMEInfo.TYPED_SPAN);
                        mHTCIMEInfo.setSpanFGColorForce(mHTCIMEInfo.FG_TYPED_SPAN);
                    }
                }
            } else {
                /* no candidates, set non-word color */
                setNonWordNoSuggestionStatus(!isKnowWord(newStr));
    
                if (isNonWordNoSuggestion()) {
                    mHTCIMEInfo.setSpanBGColorForce(mHTCIMEInfo.NONWORD_SELECTION_SPAN);
                    mHTCIMEInfo.setSpanFGColorForce(mHTCIMEInfo.FG_NONWORD_SELECTION_SPAN);
                    replaceInlineString(mInputConnection, mDummyString, mPasteCandString, true);
                }
            }
    
            // Vibrates at most nonwordVibrateTimes times until the counter is cleared.
            // nonwordVibratePeriod must be a valid index into mVibratorPattern.
            if (isNonWordNoSuggestion() && mVibrateCount < HTCIMMData.nonwordVibrateTimes) {    
                /* vibrate here */
                SIPUtils.playNonWordVibrationEffect(mVibrator, mVibratorPattern[HTCIMMData.nonwordVibratePeriod]);
                mVibrateCount++;
            }
            
            // The deletion flag applies to one call only.
            mNonwordDelFlag = false;
    
        } else {
            /* has candidates, reset non-word color to typed color, no vibrate */           
            if (isNonWordNoSuggestion()) {                
                mHTCIMEInfo.setSpanBGColorForce(mHTCIMEInfo.TYPED_SPAN);
                mHTCIMEInfo.setSpanFGColorForce(mHTCIMEInfo.FG_TYPED_SPAN);
                replaceInlineString(mInputConnection, mDummyString, mPasteCandString, true);	    
            }
            
            clearNonWordVibrateCount();          
        }
    }
    
    private void clearNonWordVibrateCount() {
        mNonwordDelFlag = false;
        setNonWordNoSuggestionStatus(false);
        mVibrateCount = 0;
    }
    
    private boolean isNonWordNoSuggestion() {
        return mHTCIMEInfo.isNonWordNoSuggestion;
    }
    
    private void setNonWordNoSuggestionStatus(boolean flag) {
        // Keeps the non-word flag in HTCIMEInfo and HTCIMData identical.
        mHTCIMEInfo.isNonWordNoSuggestion = mIMData.imNonWord = flag;
    }  
     
    private boolean isKnowWord(String word) {
        boolean ret = false;
        // A null word counts as known, so it never gets non-word coloring.
        if (word == null) {
            ret = true;
        } else {
            if (mHTCIMEInfo.prev_selectionList != null) {
                // This strips the '<' and '>' markers from prev_selectionList itself, not from a
                // copy, before it is split on '|'.
                mHTCIMEInfo.prev_selectionList = mHTCIMEInfo.prev_selectionList.replaceAll("[<>]", ""); 
    	        String[] words = mHTCIMEInfo.prev_selectionList.split("[\\|]");
                // && binds tighter than ||, so the first entry is skipped for orientation 0 with
                // SIP 2, or orientation 1 with SIP 0.
                int numLoop = 0;
                // skip the first entry for these orientation / SIP combinations
                if (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2 || 
                    mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) {
                    numLoop = 1;
                }
                for (int i = numLoop; i < words.length; i++) {
                    // Case-sensitive exact match against the listed words.
                    if (word.compareTo(words[i]) == 0) {                
                        return true;
	}
                }
            }
        		// Reached only when no listed word matched. A native result of 1 means known.
        		ret = (nativeIsKnownWord(word.toCharArray(), word.length()) == 1);
        }
        
        return ret;        
   }

    /**
     * Acts only for an all-lowercase word that is not at the advised index. It must match the
     * advised word ignoring case, e.g. "apple" against "Apple".
     */
    private void promoteLowerCaseFREQ(int idxPromote, String wordPromote) {
        if (mHTCIMEInfo.selectionList != null && wordPromote != null && idxPromote != mHTCIMEInfo.idxEngAdvised) {        
	        if (wordPromote.compareTo(wordPromote.toLowerCase()) == 0) {
	            if (mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2 || 
	                mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) {
	                // A limit of 21 yields at most 21 parts, with any remainder left in the last
	                // one. idxEngAdvised must be below the part count.
	                String[] words = mHTCIMEInfo.selectionList.split("[\\|]", 21);
	                String word_EngAdvis = words[mHTCIMEInfo.idxEngAdvised];
	            if (wordPromote.compareToIgnoreCase(word_EngAdvis) == 0) {
	                		// Reselect the lowercase form first, then complete the selection at
	                		// the exact word position.
	                		nativeReselectWord(wordPromote.toCharArray(), wordPromote.length());
	                		nativeSelWordDonePure(mNativeInfo.exactWordPos);	                	
	            }
   }
		}
    }    
 }
    
    private void scanArticleForCustomWord_ReceiverReg() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("htc.android.intent.action.SCAN_FOR_CUSTOM_WORD");
        
        mAddWordIntentReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            Log.i("ScanArticle","SCAN_FOR_CUSTOM_WORD broadcast received.");
	            
	            long timer_s = SystemClock.uptimeMillis();
	            String action = intent.getAction();
	            String article = intent.getStringExtra("article");
	            // The action is checked again. An intent with no "article" extra is skipped, but
	            // its timing is still logged.
	            if("htc.android.intent.action.SCAN_FOR_CUSTOM_WORD".equals(action) && article != null) {
	                
	                // Limit the amount of text passed to the scan
	                if (article.length() > LIMIT_SCAN_SIZE) {
	                    // Example: a 3000-character article is cut to its first 1024 characters
	                    // before the native scan.
	                    article = article.substring(0, LIMIT_SCAN_SIZE);
                }
                    
	                Log.i("ScanArticle","Article size    = " + article.length()); 
	                Log.i("ScanArticle","Scan Article [Start]"); 
	             
	                nativeScanArticleForCustomWord(article.toCharArray());	                
	                
	                Log.i("ScanArticle","Scan Article [End]");	             
	            }
	            long timer_e = SystemClock.uptimeMillis();
	            Log.i("ScanArticle","[SCAN_FOR_CUSTOM_WORD!] scan article cost time : " + (timer_e-timer_s) + "ms");   
	        }
	    };
    }    
    
    private void scanArticleForCustomWord_ReceiverUnReg() {
       
    }   
    
    public static final void sExportUDB(String targetFileName)
    {
    }    
}
