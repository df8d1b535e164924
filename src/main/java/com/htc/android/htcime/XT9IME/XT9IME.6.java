package com.htc.android.htcime.XT9IME;

import android.os.DeadObjectException;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.XT9IME.util.XT9GCHandler;

public class XT9IME implements IHTCIM{
	
	/**
	 * Entries are picked by index in handleTerm.
	 */
	public static final String[] mSpecTerms = {".net",".com",".org",".gov",".edu",
        ".tw",".cn",".jp",".fr",".es",".de",".it",".se",".ru",".pl", ".no", ".nl", ".dk", ".cz"};
	
	/** This field indicated the key name to show for each key index. */
	public static CharSequence[] QWERTY_Text_Lower = null;
	public static CharSequence[] QWERTY_Text_Upper = null;
	public static CharSequence[] QWERTY_LP_Text = null;
	public static CharSequence[] L_QWERTY_Text_Lower = null;
	public static CharSequence[] L_QWERTY_Text_Upper = null;
	public static CharSequence[] L_QWERTY_LP_Text = null;

	/**
	 * This is static, so every instance shares the last space time.
	 */
	protected static long mLastSpaceTime = 0;

	protected class Position{
		public int x;
		public int y;
		public Position(int pos_x, int pos_y)
		{
			x = pos_x;
			y = pos_y;
		}
	}
	
	HTCIMData mIMData = new HTCIMData();
	HTCIMEService mHTCIMM = null;
	HTCIMMData mHTCIMMData = null;
	protected SpannableStringBuilder mSpanSB;
	InputConnection mInputConnection = null;
	
	protected int[] QW_KEYMAP;
		
    protected HTCIMEInfo mHTCIMEInfo;
    protected int mMode;
    protected int candidate_count;
    protected String mPasteCandString;
    protected String mDummyString;
    protected boolean mQW_DsblPd_Word;

    protected int mShiftState;
    protected final Position DummyPos;
    protected boolean mNonwordDelFlag;
    
    protected NativeInfo mNativeInfo;

	boolean disableKeyEnlarge;

	/**
	 * Codes from mapQWERTYKdbIndex: 102 symbol, 103 delete, 104 space, 105 enter, -1 no action,
	 * and any other value a letter tap. Exceptions are swallowed, so this method always returns
	 * true.
	 */
	public boolean handleQWERTYKey_Regn(InputConnection ic, int k, Position pPos, KeyEvent keyEvent, boolean bShift){
		try {
			int real_handle_key = mapQWERTYKdbIndex( k, bShift );
			switch( real_handle_key ){
				case 102: {
					// Symbol key: commits the pending word followed by the symbol.
					if (mQW_DsblPd_Word)
						mQW_DsblPd_Word = false;
					CharSequence symb = (bShift ? L_QWERTY_Text_Lower[k] : QWERTY_Text_Lower[k]);
					if(mPasteCandString != null) {
						// The substitute word is preferred and the engine candidate is the
						// fallback. A rejected suggestion keeps the typed text instead.
						if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
							mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							// Didn't get any replacement word?
							//	Use the target word index to get the default word from engine.
							if( null == mPasteCandString ) {
								mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							}
						}
						// The old text must still be in mPasteCandString here, so it is cleared
						// only after the replacement. Clearing engine symbols and the list
						// afterwards makes the next key start a new word.
						replaceInlineString(ic, mPasteCandString, mPasteCandString + symb, false);
						mPasteCandString = null;
						nativeClearAllSymb();
						clearWCL();
					} else {
						replaceInlineString(ic, "", symb.toString(), false);
					}
					break;
				}
					
				case 103:
					this.mHTCIMMData.touchDown_doLagAlert = true;
					disableKeyEnlarge = true;
					mNonwordDelFlag = true;
					if(mPasteCandString != null) {
						// If the shown word is an auto-substitution, this backspace only undoes
						// the substitution. It shows the engine candidate again and disables the
						// substitute, and no character is removed.
						String exactWord = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
						if(exactWord != null) {
							//get the typed word 
							mHTCIMEInfo.autoSubstitute.clear();			
							
							exactWord = mPasteCandString;
							
							// Disable because the substitute word is the target.
							nativeDisableSubstituteString(mHTCIMEInfo.idxPastedCand);
							
							mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							replaceInlineString(ic, exactWord, mPasteCandString, true);
						} else {
							mNativeInfo.selLstModeByEWLen(true);
							mNativeInfo.spellCheckModeByEWLen(true);
							mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
							mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);
							// With two or more characters, the exact word loses its last
							// character, e.g. "cats" becomes "cat", and the candidate list is
							// rebuilt. With one character left, the word ends when the engine
							// reports no candidates.
							if(mPasteCandString.length()-1>=1){
									mPasteCandString = nativeGetCandString(mNativeInfo.exactWordPos);
									mPasteCandString = mPasteCandString.substring(0,mPasteCandString.length()-1);
									replaceInlineString(ic, mDummyString, mPasteCandString, true);
									nativeClearOneSymb();
									candidate_count = buildWCL_QW(ic);
							}else{
									nativeClearOneSymb();
									candidate_count = nativeGetCandCount();
									if(candidate_count>0){
										mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
										mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;
										mHTCIMEInfo.idxWCLActived = -1; //For sure...
										mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
										mPasteCandString = mPasteCandString.substring(0,mPasteCandString.length()-1);
										replaceInlineString(ic, mPasteCandString, mPasteCandString, true);
									}else{
										replaceInlineString(ic, mPasteCandString, "", true);
										mPasteCandString = null;
									}
									clearWCL();
							}
						}
					} else {					
						String rollbackResult[];
						// With no word being composed, the first backspace after a commit tries to
						// restore the word recorded by reselectAD.save on the last space or
						// delimiter. Only when nothing was recorded does it act as a plain delete.
						rollbackResult = mHTCIMEInfo.reselectAD.rollBack();						
						if(rollbackResult!=null) {
							String exactWord = null;
							String readingWord = null;
							String typedChar = null;

							exactWord = rollbackResult[0];
							readingWord = rollbackResult[1].toString();
							typedChar = rollbackResult[2].toString();
							
							InputConnection inputConnection = mHTCIMM.getCurrentInputConnection();

							if (inputConnection == null) {
								Log.e("IME_Dev", "[handleQWERTYKey_Regn] InputConnection is null!");
								// This break leaves the switch, so nothing is deleted, and the
								// method still returns true.
								break;
							}

							inputConnection.beginBatchEdit();
						 	// This removes the committed word plus the delimiter typed after it,
						 	// e.g. "the" and " " delete 4 characters. The batch edit makes the
						 	// removal and the new composing word show up as one change.
						 	inputConnection.deleteSurroundingText(
						 			(readingWord.length() + typedChar.length()), 0);
								
							mPasteCandString = exactWord;
							replaceInlineString(ic, mDummyString, mPasteCandString, true);
							inputConnection.endBatchEdit();
						
							nativeReselectWord(exactWord.toCharArray(), exactWord.length());
							candidate_count = buildWCL_QW(ic);
						} else {
							doNormalKey(KeyEvent.KEYCODE_DEL);
						}
					}
					break;
					
				case 104:
					this.mHTCIMMData.touchDown_doLagAlert = true;
					if (mQW_DsblPd_Word)
						mQW_DsblPd_Word = false;
					if(mPasteCandString != null) {
						// The reselect data is recorded before the commit, while the engine still
						// holds this word's candidates. It is what the later backspace rollback
						// replays.
						if(mHTCIMEInfo.idxWCLActived == mHTCIMEInfo.idxIMEAdvised) {
							if(mHTCIMEInfo.idxWCLActived!=mNativeInfo.exactWordPos){
								mHTCIMEInfo.reselectAD.save(nativeGetCandString(mNativeInfo.exactWordPos), 
										nativeGetCandString(mHTCIMEInfo.idxIMEAdvised), " "); 
							} else {
								mHTCIMEInfo.reselectAD.AutoAddExactedWord();							
							}							
						}
						if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
							mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							// Didn't get any replacement word?
							//	Use the target word index to get the default word from engine.
							if( null == mPasteCandString ) {
								mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							}
							
						}
						replaceInlineString(ic, mPasteCandString, mPasteCandString+" ", false);
						mIMData.passUpdateSelection = true;
						mPasteCandString = null;
						nativeClearAllSymb();
						clearWCL();
						XT9GCHandler.requestGC();
					}
					else if (mInputConnection!= null ) {
						mInputConnection.beginBatchEdit();
						// A space with no word being composed may turn the space before the cursor
						// into ". ". mLastSpaceTime is updated afterwards on every space press,
						// including this one.
						if (doubleSpaceForPreiod(mInputConnection)) {
							mInputConnection.deleteSurroundingText(1, 0);
							showInlineContent(mInputConnection, ". ", true);
						}
						else
							replaceInlineString(ic, "", " ", false);
						mInputConnection.endBatchEdit();
					}
					mLastSpaceTime = SystemClock.uptimeMillis();
					break;
					
				case 105:
					if ( mQW_DsblPd_Word )
						mQW_DsblPd_Word = false;
					if(mPasteCandString != null) {
						if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
							mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							// Didn't get any replacement word?
							//	Use the target word index to get the default word from engine.
							if( null == mPasteCandString ) {
								mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							}
						}
						replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
						mIMData.passUpdateSelection = true;
						mPasteCandString = null;
						nativeClearAllSymb();
						clearWCL();
						XT9GCHandler.requestGC();
					} 
					else 
					{
						// Enter with a word being composed only commits that word. A second Enter
						// is needed to send the newline.
						doNormalKey(KeyEvent.KEYCODE_ENTER);
					}
					break;
					
				default:
					if(-1 != real_handle_key) {						
						this.mHTCIMMData.touchDown_doLagAlert = true;
						mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
						mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);	
						if( HTCIMMData.InternalTest_PostPrediction == false &&
							mIMData.imEditWordLen + 1 >= 1 ) { 
							CharSequence keyText;
							
							// An mShiftState of 1 selects the lower-case tables and any other
							// value selects the upper-case ones. bShift picks the L_ tables
							// instead of the QWERTY_ ones.
							if( mShiftState == 1 ) {								
								keyText = (bShift ? L_QWERTY_Text_Lower[k] : QWERTY_Text_Lower[k]);
							} else {								
								keyText = (bShift ? L_QWERTY_Text_Upper[k] : QWERTY_Text_Upper[k]);
							}
							
							// The word is shown first: the exact word with any auto-substitution
							// rolled back, plus the new key. The engine is then given the tap and
							// the list is rebuilt from it.
							mPasteCandString = nativeGetCandString(mNativeInfo.exactWordPos);
							if(mPasteCandString==null) {								
								mPasteCandString = keyText.toString();
							} else {								
								mPasteCandString = mHTCIMEInfo.autoSubstitute.rollBack(mPasteCandString).concat(keyText.toString());								
							}
							
							replaceInlineString(mHTCIMM.getCurrentInputConnection(), mDummyString, mPasteCandString, true);
							mNativeInfo.selLstModeByEWLen(false);
							mNativeInfo.spellCheckModeByEWLen(false);
							nativeProcessTap(real_handle_key, pPos.x, pPos.y);									
							candidate_count = buildWCL_QW(ic);								
						} else {
							CharSequence keyText;

							if(mShiftState == 1) {
								keyText = (bShift ? L_QWERTY_Text_Lower[k] : QWERTY_Text_Lower[k]);
							} else {
								keyText = (bShift ? L_QWERTY_Text_Upper[k] : QWERTY_Text_Upper[k]);
							}

							// When prediction is disabled, the character is committed at once and
							// no composing word is kept.
							if ( false == mQW_DsblPd_Word ) {								
								if(mPasteCandString==null) {
									mPasteCandString = keyText.toString();
								} else {
									mPasteCandString = mHTCIMEInfo.autoSubstitute.rollBack(mPasteCandString).concat(keyText.toString());
								}
								
								replaceInlineString(mHTCIMM.getCurrentInputConnection(), mDummyString, mPasteCandString, true);
								
								nativeProcessTapOnly(real_handle_key, pPos.x, pPos.y);	
							} else {
								replaceInlineString(ic, "", keyText.toString(), false);
							}							
						}						
					}
					break;
			}		
		} catch (DeadObjectException e) {

		} catch (AndroidException e) {

		}

		return true;
	}
	
	public boolean handleQWERTYKey_RegnPD(InputConnection ic, int k, Position pPos, KeyEvent keyEvent, boolean bShift)
			throws AndroidException{
		int key_type = 0;
		if( false == mQW_DsblPd_Word ) {
			key_type = QW_KEYMAP[k];
			switch( key_type ) {
				case 101:
					mNativeInfo.selLstModeByEWLen(false);
					mNativeInfo.spellCheckModeByEWLen(false);
					candidate_count = nativeBuildCandList();					
					// This count replaces the one returned by nativeBuildCandList. Only key type
					// 101 with prediction enabled rebuilds the list.
					candidate_count = buildWCL_QW(ic);
					break;
			}
		}
		
		return true;
	}
	
	public boolean handleQWERTYKeyLongPress(InputConnection ic, int k, KeyEvent keyEvent, boolean bShift){
		boolean bHandle = false;
		// mMode 1 uses the _Regn handling and any other value uses _Dscr.
		if (1 == mMode) {
			try {
				bHandle = handleQWERTYKeyLongPress_Regn(ic, k, keyEvent, bShift);
			} catch (AndroidException e) {
				e.printStackTrace();
			}
		}
		else
		{
			bHandle = handleQWERTYKeyLongPress_Dscr(ic, k, keyEvent, bShift);
		}
		
		return bHandle;
	}

	public boolean handleQWERTYKeyLongPress_Dscr(InputConnection ic, int k, KeyEvent keyEvent, boolean bShift) {
		try {
			if( !bShift ) {
				switch(QW_KEYMAP[k])
				{
					case 103:
						doNormalKey(KeyEvent.KEYCODE_DEL);
						break;
						
					case 101:
						replaceInlineString(ic, "", String.valueOf(QWERTY_LP_Text[k]), false);
						break;
						
					case 104:
						replaceInlineString(ic, "", " ", false);
						// A long space stores 0 in mLastSpaceTime rather than the current time.
						mLastSpaceTime = 0;
						break;
				}
			} else {
				switch(QW_KEYMAP[k])
				{
					case 103:
						// With shift held, a long delete removes one character directly through
						// the connection instead of sending DEL.
						ic.deleteSurroundingText(1, 0);
						break;
						
					case 101:
						replaceInlineString(ic, "", String.valueOf(L_QWERTY_LP_Text[k]), false);
						break;
						
					case 104:
						replaceInlineString(ic, "", " ", false);
						mLastSpaceTime = 0;
						break;
				}
			}
		} catch (AndroidException e) {
			e.printStackTrace();
		}
		return true;
	}	
	
	public boolean handleQWERTYKeyLongPress_Regn(InputConnection ic, 
			int k, KeyEvent keyEvent, boolean bShift) throws AndroidException{
		boolean result = true;
		
		int real_handle_key = 0;
		try {
			real_handle_key = QW_KEYMAP[k];
			// Code 100 returns false so that the caller can handle the long press.
			if (100 == real_handle_key) {
				result = false; // Taking no action
			} else {
				switch (real_handle_key) {
				case 103:
					disableKeyEnlarge = true;
					if (mPasteCandString != null) {
						mNativeInfo.selLstModeByEWLen(true);
						mNativeInfo.spellCheckModeByEWLen(true);
						nativeClearOneSymb();
						if (mPasteCandString.length() > 1) {
							mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
							mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;
							mHTCIMEInfo.idxWCLActived = -1; // For sure...
							mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
							mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
							replaceInlineString(ic, mPasteCandString, mPasteCandString, true);
							clearWCL();
						} else {
							replaceInlineString(ic, mPasteCandString, "", true);
							mPasteCandString = null;
							clearWCL();
						}
					} else {
						doNormalKey(KeyEvent.KEYCODE_DEL);
					}
					break;
					
				case 104:
					if ( mPasteCandString != null ) {
						// A long space while a word is being composed acts like a short space
						// press, with DummyPos standing in for the touch point.
						result = handleQWERTYKey(ic, k, DummyPos, keyEvent, bShift);
					} else {
						replaceInlineString(ic, "", " ", false);
						mLastSpaceTime = 0;
					}
					break;
					
				case 105:
					result = handleQWERTYKey( ic, k, DummyPos, keyEvent, bShift);
					break;
					
				default: {
					// A long press replaces the symbol the tap just gave the engine with the first
					// character of the long-press text. That text must be non-empty.
					char c = bShift ? L_QWERTY_LP_Text[k].charAt(0) : QWERTY_LP_Text[k].charAt(0);

					nativeClearOneSymb();
					nativeAddSymbol(c);
					candidate_count = buildWCL_QW(ic);
					break;
				}
				}
			}
		} catch ( DeadObjectException e ) {

		}
		
		return result;
	}
	
	String[] QwCharRegInfo;
    public String GetQwRegInfo( char input_char )
    {
        char toLowerCase = Character.toLowerCase(input_char);
        // Only 'a' to 'z' in either case map into the table, e.g. 'C' becomes 'c', and 99 - 97
        // gives index 2. Any other character gives a negative or too-large index and throws.
        return QwCharRegInfo[ (int)toLowerCase - 97 ];
    }
    
    void handleUnicodeChar(InputConnection ic, char c, KeyEvent keyEvent) throws AndroidException{
		if(mPasteCandString != null) {
			if(mHTCIMEInfo.isQWERTY()) {
				if(mHTCIMEInfo.idxWCLActived == mHTCIMEInfo.idxIMEAdvised) {
					if(mHTCIMEInfo.idxWCLActived!=mNativeInfo.exactWordPos){
						mHTCIMEInfo.reselectAD.save(nativeGetCandString(mNativeInfo.exactWordPos), 
								nativeGetCandString(mHTCIMEInfo.idxIMEAdvised), Character.toString(c)); 
					}else{
						mHTCIMEInfo.reselectAD.AutoAddExactedWord();							
					}
				}
								
				if(mPasteCandString.length()>=1 && !isSuggestionRejected()){
					mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
					mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
					// Didn't get any replacement word?
					//	Use the target word index to get the default word from engine.
					if( null == mPasteCandString ) {
						mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
					}
				}
			}
			// This commits to mInputConnection, not to ic. The delimiter rule decides how the word
			// and c are joined.
			replaceInlineString(mInputConnection, mDummyString, 
					mHTCIMEInfo.delimiterRule.apply(new StringBuilder(mPasteCandString), c, false).toString(),
					false);

			mIMData.passUpdateSelection = true; //Post Update SelectionStart/End
			mPasteCandString = null;
			nativeClearAllSymb();	
			clearWCL();
		}else{
			mInputConnection.beginBatchEdit();
			doublePeriodPreprocess();
			replaceInlineString(mInputConnection, mDummyString, String.valueOf(c), false);
			mInputConnection.endBatchEdit();
		}
	}
    
    void handleTerm(InputConnection ic, int idx) throws AndroidException{
    	// idx must be within 0 to 18. Every term starts with '.', which the check below relies on
    	// when it strips the first character.
    	String term = mSpecTerms[idx];
    	CharSequence txt = mHTCIMM.getTextBeforeCursor(1); // Drop the term's leading '.' if one is already typed.
    	if(txt != null && txt.length() != 0 && txt.charAt(txt.length()-1) == '.') {
    		term = term.substring(1);
    	}
    	
    	if(mPasteCandString != null) {    		
    		// The substitute word is taken only for these orientation and sipID pairs. Otherwise
    		// the composing text is committed as shown.
    		if ( (  mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 2 )
    				|| ( mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID == 0 ) )
    		{
    			//-- for X-T9, get the substitute word and replace the candString.
    			if( mPasteCandString.length()>=1 && !isSuggestionRejected() ) {
    				mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
    				mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
    				// Didn't get any replacement word?
    				//	Use the target word index to get the default word from engine.
    				if( null == mPasteCandString ) {
    					mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
    				}
    			}
    		}
				
			replaceInlineString(mInputConnection, mDummyString, mPasteCandString + term, false);
			mPasteCandString = null;
			nativeClearAllSymb();
			clearWCL();
		} else {		
			replaceInlineString(mInputConnection, mDummyString, term, false);
		}
	}
    
    public String getCandString( int index ) {
        String newStr = nativeGetSubstituteString( index );
        if ( newStr == null )
            newStr = nativeGetCandString( index );
        return newStr;
    }
    
    private void acceptSuggestion() {       
		if( mPasteCandString != null ) {
			try {
				if(mHTCIMEInfo.isQWERTY() && !isSuggestionRejected()) {				
					mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
					mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
					// Didn't get any replacement word?
					//	Use the target word index to get the default word from engine.
					if( null == mPasteCandString ) {
						mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
					}							
				}

				// If an exception is thrown before the next line, mPasteCandString is not cleared.
				// The list is cleared whether or not a word was pending.
				replaceInlineString(mHTCIMM.getCurrentInputConnection(), mPasteCandString, mPasteCandString, false);		
				mPasteCandString = null;
				nativeClearAllSymb();		
			} catch (AndroidException e) {
				e.printStackTrace();
			}		
		}
		clearWCL();
    }
    
    void insertInlineString(InputConnection ic, String insertStr, boolean setHilite) throws AndroidException{
    	int autoCmp_Start = 0, autoCmp_End = 0;
		String modifiedStr = insertStr;		
		// A null insertStr changes nothing, including imEditWordLen.
		if (insertStr != null) {
			autoCmp_Start = insertStr.indexOf('<');
			autoCmp_End = insertStr.indexOf('>');
			if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {
				// The markers are dropped along with everything after '>', e.g. "ab<cd>ef" becomes
				// "abcd".
				modifiedStr = insertStr.substring(0, autoCmp_Start)
						+ insertStr.substring(autoCmp_Start+1, autoCmp_End);
			}
			if (setHilite) {
				mSpanSB.clear();
				mSpanSB.append(modifiedStr);
				if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {
					// The span runs from the old '<' position to one before the old '>' position,
					// because removing '<' shifts the marked text left by one. In "ab<cd>ef" the
					// span is 2 to 4, which covers "cd".
					mSpanSB.setSpan(mHTCIMEInfo.UNDERLINE_SPAN, 
							autoCmp_Start, autoCmp_End-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mSpanSB.setSpan(mHTCIMEInfo.getSapnBGColor(), 0, mSpanSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mSpanSB.setSpan(mHTCIMEInfo.getSapnFGColor(), 0, mSpanSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
				// imEditWordLen follows the length of the composing text and is reset to 0 on
				// commit.
				mIMData.imEditWordLen = mSpanSB.length();
			} else {
				mHTCIMM.commitText(modifiedStr, modifiedStr.length());
				mIMData.imEditWordLen = 0;
			}
		}
    }    
}
