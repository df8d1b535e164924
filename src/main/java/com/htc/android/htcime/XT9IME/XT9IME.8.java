package com.htc.android.htcime.XT9IME;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.PDSwitch;

import java.util.Arrays;
import java.util.Comparator;

public class XT9IME implements IHTCIM {
	
	HTCIMEService mHTCIMM=null;
	HTCIMMData mHTCIMMData = null;

	protected  NativeInfo mNativeInfo;
	protected HTCIMEInfo mHTCIMEInfo;

	protected int mMode;
	protected int mShiftState;
	
	protected String mPasteCandString;
	
	protected class HTCIMEInfo {
		
		public class SmartCAP {
			private static final boolean DEBUG_AutoCorrectCase = false;
			
			private int T_MIN_WORD_LEN = 2;
			
			private int mMaxDiagDataSize = 64;
			/**
			 * The capacity covers up to 64 characters read on each side of the cursor.
			 */
			private StringBuilder mTarget  = new StringBuilder(mMaxDiagDataSize*2);
			
			private boolean apply = false;
			
			/**
			 * Only letters in the Basic Latin block count, so accented letters do not make a
			 * target "alphabetic".
			 */
			private boolean isAlphabetLetter(char ch) {
				boolean rtv = false;
				if (Character.isLetter(ch)) {
					Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
					if (ub == Character.UnicodeBlock.BASIC_LATIN) {
						rtv = true;
					}
				}
				return rtv;
			}
			
			public void begin() {
				// While a pasted candidate exists, nothing is read and mTarget and apply keep
				// their previous values.
				if (mPasteCandString != null) {
					return;
				}
				
				mTarget.setLength(0);
				CharSequence tbc = mHTCIMM.getTextBeforeCursor(mMaxDiagDataSize, 0, 100);
				CharSequence tac = mHTCIMM.getTextAfterCursor(mMaxDiagDataSize, 0, 100);
				if (tbc == null || tac == null) {
					return;
				}
				
				// Collect the word around the cursor
				int index;
				// If every character is a letter or digit, index ends at -1, so the append starts
				// at 0. For example, before = "say Lon" and after = "don now" give "London".
				for (index=tbc.length()-1; index>=0; index--) {
					if (!Character.isLetterOrDigit(tbc.charAt(index))) {
						break;
					}
				}
				mTarget.append(tbc, index+1, tbc.length());
				for (index=0; index<tac.length(); index++) {
					if (!Character.isLetterOrDigit(tac.charAt(index))) {
						break;
					}
				}
				mTarget.append(tac, 0, index);
				
				// A single character never triggers a case change. Digits count toward the length
				// but not as letters.
				if (mTarget.length() >= T_MIN_WORD_LEN) 
				{
					// If there is no alphabet in target, mark it as noLetterInTarget.
					Boolean noLetterInTarget = true;
					for (int i=0; i<mTarget.length(); i++) {
						char ch = mTarget.charAt(i);
						if (isAlphabetLetter(ch)) {
							noLetterInTarget = false;
							break;
						}
					}

					if (!noLetterInTarget) {
						// Handle case: London, LonDoN, LoNDON
						apply = true;
						
						// With mShiftState 1, the notification is sent only when the word has no
						// lower-case letters. Otherwise it is sent only when the word has no
						// upper-case letters.
						if (mShiftState == 1) {
							for (int i=0; i<mTarget.length(); i++) {
								char ch = mTarget.charAt(i);
								if (Character.isLowerCase(ch)) {
									apply = false;
									break;
								}
							}
							
							if (apply) {
								mHTCIMMData.mCurrSIP.notify(1, 3, "");
							}
						} else {
							for (int i=0; i<mTarget.length(); i++) {
								char ch = mTarget.charAt(i);
								if (Character.isUpperCase(ch)) {
									apply = false;
									break;
								}
							}

							if (apply) {
								mHTCIMMData.mCurrSIP.notify(1, 1, "");
							}
						}
					}
				} // END of "if (mTarget.length() >= T_MIN_WORD_LEN)
			}

			public void end() {}
		}

		public class DelimiterRule {
			protected final int[] delimiters_nrml = new int[] {'.', ',', '!', '?', ';', ':', ')', '"'};
			protected final int[] delimiters_none = new int[] {};
			protected int[] delimiters;
			
			{
				delimiters = delimiters_nrml;
			}
			
			/**
			 * Every mode, including unknown ones, selects the empty list. After any call,
			 * isDelimiter is always false and apply() adds no space unless forced.
			 */
			void changeMode(int mode) {
				switch (mode) {
				case 1:
					delimiters = delimiters_none;
					break;
				case 2:
				case 3:
					delimiters = delimiters_none;
					break;
				default:
					Log.w("Eric_J", "[DelimiterRule.changeMode] unknown type("+mode+")! Apply none mode.");
					delimiters = delimiters_none;
				}
			}
			
			boolean isDelimiter(char symbol) {
				boolean rtv = false;
				for (int i=0; i<delimiters.length; i++) {
					if (symbol == delimiters[i]) {
						rtv = true;
						break;
					}
				}
				return rtv;
			}
			
			StringBuilder apply(StringBuilder in_strbdr, char symbol, boolean forceApply) {
				if (!forceApply) {
					for (int i=0; i<delimiters.length; i++) {
						// A delimiter gets a trailing space unless the builder is empty
						if (symbol == delimiters[i]) {
							return (in_strbdr.length() != 0)? in_strbdr.append(symbol).append(' ') : in_strbdr.append(symbol);
						} 
					}
					// The symbol is not in delimiters, just append it!
					return in_strbdr.append(symbol);
				} else {
					// When forced, a space follows any symbol, delimiter or not, unless the
					// builder is empty. For example, "Hi" and '.' give "Hi. ", while an empty
					// builder and '.' give ".".
					return (in_strbdr.length() != 0)? in_strbdr.append(symbol).append(' ') : in_strbdr.append(symbol);
				}
			}
		}
		
		public class ReselectAD {
			private boolean mActive;
			private boolean mAutoAddWord;

			private String mExactedWord;
			private String mSuggestWord;
			private String mAppendedSym;
			
			private boolean mJustAccepted;
			
			public void save(String exactedWord, String suggestWord, String appendedSym) {
				mExactedWord = exactedWord;
				mSuggestWord = suggestWord;
				mAppendedSym = appendedSym;
				
				mActive = true;
				mJustAccepted = true;
			}
			
			public void clear() {
				mActive = false;
				mExactedWord = null;
				mSuggestWord = null;
				mAppendedSym = null;
				mAutoAddWord = false;
			}
			
			/**
			 * This works only once per save(). It returns {exact word, suggestion through
			 * pureCandStr, appended symbol} and arms auto-add. When inactive, it returns null and
			 * disarms auto-add.
			 */
			public String[] rollBack() {
				String[] ret;
				if (mActive) {
					ret = new String[] {
							mExactedWord,
							pureCandStr(mSuggestWord),
							mAppendedSym };
					mAutoAddWord = true;
					
					mActive = false;
					mExactedWord = null;
					mSuggestWord = null;
					mAppendedSym = null;
				} else {
					mAutoAddWord = false;
					ret = null;
				}
				return ret;
			}
			
			public boolean isActive() {
				return mActive;
			}
			
			public void clearActive() {
				mActive = false;
			}
			
			public boolean isAutoAdd() {
				return mAutoAddWord;
			}
			
			public void clearAutoAdd() {
				mAutoAddWord = false;
			}
			
			public void AutoAddExactedWord() {
				if (mAutoAddWord) {
					String custom_word = nativeGetCandString(mNativeInfo.exactWordPos);
					// The flag is cleared before the add, so the word is stored at most once per
					// rollBack. The backup manager is told that user data changed.
					mAutoAddWord = false;
					nativeUDBAddWordByIdx(mNativeInfo.exactWordPos);
					
					HTCIMMData.sBackupManager.dataChanged();
										
					showToast(custom_word + mHTCIMM.getBaseContext().getResources().getString(R.string.wcl_popup_msg_saved));
				}
			}
			
			/**
			 * save() arms mJustAccepted, so the first selection update after it returns false and
			 * later ones return true.
			 */
			public boolean needReset_onUpdateSelection() {
				boolean res = !mJustAccepted;
				if (mJustAccepted) {
					mJustAccepted = false;
				}
				return res;
			}
			
			void checkPoint(KeyEvent event) {
				int keyCode = event.getKeyCode();
				int HiKeyCode = keyCode & 0xFF000000;
				int LoKeyCode = keyCode & 0x00FFFFFF;
				
				// If there is predefined word which can be Reselect, then check for button stroke
				if (mHTCIMEInfo.reselectAD.isActive()) {
					// The top 16 bits of the key code are compared against 0x0701, and the high
					// byte and low 24 bits are compared separately for the two mapped keyboards.
					// Any key outside these exceptions ends the reselect state.
					if (  ((keyCode & 0xFFFF0000) != 0x07010000)
						&& !(HiKeyCode == 0x03000000 && mapQWERTYKdbIndex(LoKeyCode, false) == 103)
						&& !(HiKeyCode == 0x08000000 && mapQWERTYKdbIndex(LoKeyCode, true) == 103))
					{
						mHTCIMEInfo.reselectAD.clearActive();
					}
				} 
				// If there is a suggested word which can be auto add, then check for button stroke
				else if (mHTCIMEInfo.reselectAD.isAutoAdd()) {
					if ( ((keyCode & 0xFFFF0000) != 0x07010000)
						&& !(HiKeyCode == 0x03000000 && mapQWERTYKdbIndex(LoKeyCode, false) == 104)
						&& !(HiKeyCode == 0x08000000 && mapQWERTYKdbIndex(LoKeyCode, true) == 104))
					{
						mHTCIMEInfo.reselectAD.clearAutoAdd();
					}
				}				
			}
		}

        /**
         * Keeps the original exact word after it was replaced by a suggestion,
         * so the replacement can be rolled back.
         */
        public class AutoSubstitute {
        	private String OriginalWord;
        	private boolean active;
        	
        	public void save(String orgWord) {
        		OriginalWord = orgWord;
        		active = true;
        	}
        	
        	public void clear() {
        		active = false;
        		OriginalWord = null;
        	}
        	
        	/*
        	 * Return the original word if the state was activated
        	 * otherwise, return the parameter
        	 */
        	public String rollBack(String defString) {
        		// This is one-shot: the state is cleared whether or not it was active.
        		String s = (active)? OriginalWord : defString;
        		
        		active = false;
        		OriginalWord = null;
        		
        		return s;
        	}
        	
        	public boolean isActive() {
        		return active;
        	}
        }
	
        public static final int INVALID_INDEX = -1;
        
		protected BackgroundColorSpan currentBgSpan;
		protected ForegroundColorSpan currentFgSpan;

        public int idxEngAdvised;
        public int idxPastedCand;
        public int idxIMEAdvised;
        public int idxWCLActived;
        public final UnderlineSpan UNDERLINE_SPAN = new UnderlineSpan();
		public final BackgroundColorSpan SELECTION_SPAN = new BackgroundColorSpan(0xE680D040);
		public final BackgroundColorSpan TYPED_SPAN    = new BackgroundColorSpan(0xE6B0B0B0);
		public final BackgroundColorSpan NONWORD_SELECTION_SPAN  = new BackgroundColorSpan(0xE6F86800);
		public final BackgroundColorSpan EXACTWORD_SPAN  = new BackgroundColorSpan(0x00000000);

		public final ForegroundColorSpan FG_SELECTION_SPAN = new ForegroundColorSpan(0xFFFFFFFF);
		public final ForegroundColorSpan FG_TYPED_SPAN    = new ForegroundColorSpan(0xFF000000);
		public final ForegroundColorSpan FG_NONWORD_SELECTION_SPAN  = new ForegroundColorSpan(0xFF000000);
		public final ForegroundColorSpan FG_EXACTWORD_SPAN  = new ForegroundColorSpan(0xFF000000);

        
        public boolean isNonWordNoSuggestion;
        public String selectionList;
        public String prev_selectionList;
        public FamousWordRule famousWordRule;
        public CompletionInfo[] IMFcompletions;

        private boolean isBeginningOfSentence = false;
        private String precedingWord = null;
        public boolean isIMFAutoCompletion = false;
        
        public PDSwitch mPDSwitch = new PDSwitch();
        public AutoSubstitute autoSubstitute = new AutoSubstitute();
        public ReselectAD reselectAD = new ReselectAD();
        public DelimiterRule delimiterRule = new DelimiterRule();
        public SmartCAP smartCAP = new SmartCAP();
        
		/**
		 * Field initializers, including the spans and helper objects, run before this body, so
		 * reset() can already use TYPED_SPAN and autoSubstitute. reset() does not touch
		 * reselectAD, so that state is cleared separately here and survives later resets.
		 */
		public HTCIMEInfo() {
			reset();
			reselectAD.clear();

		}
		
		public void reset() {
			selectionList = null;
            prev_selectionList = null;
			idxEngAdvised = INVALID_INDEX;
			idxIMEAdvised = INVALID_INDEX;
			idxWCLActived = INVALID_INDEX;
			idxPastedCand = INVALID_INDEX;
			currentBgSpan = TYPED_SPAN;
			currentFgSpan = FG_TYPED_SPAN;
			resetSentenceInfo();
			autoSubstitute.clear();
            IMFcompletions = null;
            isIMFAutoCompletion = false;
		}
		
		void resetSentenceInfo() {
			isBeginningOfSentence = false;
			precedingWord = null;
		}

		protected void setPrecedingWord(String word) {
			precedingWord = word;
			if (word == null) {
				isBeginningOfSentence = true;
			} else {
				isBeginningOfSentence = false;
			}
		}
		
		/**
		 * The flag is only kept meaningful for mode 1, so other modes throw instead of returning a
		 * stale value.
		 */
		protected boolean isBeginningOfSentence() {
			if (mMode != 1) {
				throw new UnsupportedOperationException("[HTCIMEInfo.isBeginningOfSentence] Not support in this mode! " +
						" (mMode="+mMode+")");
			} else {
				return isBeginningOfSentence;
			}
		}
		
		protected void setSpanBGColor(BackgroundColorSpan newSpan) {
			// Once the non-word selection span is set, it stays until setSpanBGColorForce or
			// reset() replaces it.
			if (currentBgSpan != NONWORD_SELECTION_SPAN) {
				currentBgSpan = newSpan;
			}
		}
		
		protected void setSpanBGColorForce(BackgroundColorSpan newSpan) {
			currentBgSpan = newSpan;
		}
		
		protected BackgroundColorSpan getSapnBGColor() {
			return currentBgSpan;
		}
		
		protected void setSpanFGColor(ForegroundColorSpan newSpan) {
			// The foreground span has the same sticky rule as the background span.
			if (currentFgSpan != FG_NONWORD_SELECTION_SPAN) {
				currentFgSpan = newSpan;
			}
		}
		
		protected void setSpanFGColorForce(ForegroundColorSpan newSpan) {
			currentFgSpan = newSpan;
		}
		
		protected ForegroundColorSpan getSapnFGColor() {
			return currentFgSpan;
		}		
		
    	boolean isQWERTY() {
    		// && binds tighter than ||. The result is true for orientation 0 with SIP 2, or
    		// orientation 1 with SIP 0.
    		return mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID== 2
				|| mHTCIMMData.mOrientation == 1 && mHTCIMMData.mCurrSIP.getSIPData().sipID== 0;
    	}    	
    	/**
    	 * return true for PQWERTY in Portrait mode, false in other case
    	 */
    	boolean isPQWERTY() {
    		return mHTCIMMData.mOrientation == 0 && mHTCIMMData.mCurrSIP.getSIPData().sipID== 2;
    	}

    	/* Feature for less-word accuracy improvement */
    	public class FamousWordRule {
    		/**
    		 * Arrays.binarySearch in getQWSuggestion relies on this table being sorted ascending
    		 * by unCommonWord, and on each commonWords array being sorted too. Keep new entries in
    		 * order and lower case, or lookups will silently miss.
    		 */
    		WordPair[] wordPairs = new WordPair[] {
    				new WordPair("di", new String[] {"do"}),
    				new WordPair("dint", new String[] {"don't"}),
    				new WordPair("ee", new String[] {"we"}),
    				new WordPair("foe", new String[] {"for"}),
    				new WordPair("id", new String[] {"is", "of"}),
    				new WordPair("mow", new String[] {"now"}),
    				new WordPair("np", new String[] {"no"}),
    				new WordPair("ti", new String[] {"to"}),
    				new WordPair("un", new String[] {"in"}),
    				new WordPair("vis", new String[] {"via"}),
    				new WordPair("yo", new String[] {"to"})
    		};

    		public FamousWordRule() {
    			buildWordPairs();
    		}

    		void dump_wordPairs() {
    			StringBuffer line = new StringBuffer();
    			for (int i=0; i< wordPairs.length; i++) {
    				// The buffer is reused for each line, and commonWords[0] is read, so every
    				// pair needs at least one common word.
    				line.replace(0, line.length(), "#"+i+" "+wordPairs[i].unCommonWord +": "+ wordPairs[i].commonWords[0]);
    				for (int j=1; j< wordPairs[i].commonWords.length; j++) {
    					line.append( ", "+wordPairs[i].commonWords[j]);
    				}
    				Log.i("Eric_debug", line.toString());
    			}
    		}

    		int getQWSuggestion(NativeInfo mNativeInfo) {
    			int idxEngAdvised;

    			if (!HTCIMMData.sFeature_LessWordAccuracyImprove) {
    				idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    			} else {
    				int candCount = nativeGetCandCount();
    				if (candCount < 2) {
    					idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    				} else if (mNativeInfo.exactWordPos != 0) {
    					Log.e("XT9IME", "[FamousWordRule.getQWSuggestion] Illeagal! Because exact word is not at the first position, skip FamousWordRule.");
    					idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    				} else {        		
    					boolean isAECase;
    					if (nativeGetWordSrcType(mNativeInfo.exactWordPos) == 0x81) {
    						isAECase = true;
    					} else {
    						isAECase = false;
    					}

    					String exactWord = nativeGetCandString(mNativeInfo.exactWordPos);

    					int secondCandIdx;
    					// Without the 0x81 source type, a candidate at index 1 spelled the same as
    					// the exact word (ignoring case) is skipped. With it, the second candidate
    					// is taken to be at index 2, and the rule only runs if the engine already
    					// advised index 1.
    					if (!isAECase) {
    						secondCandIdx = 1;
    						String twinWord = nativeGetCandString(secondCandIdx);
    						// if either exactWord or twinword is not the same spell, then return native suggest index
    						if (exactWord.compareToIgnoreCase(twinWord) == 0) {
    							// twin word (spell same as exact word)
    							secondCandIdx++;
    						} else if(HTCIMEInfo.this.idxEngAdvised!=mNativeInfo.exactWordPos) {
    							return HTCIMEInfo.this.idxEngAdvised;
    						}
    					} else {
    						secondCandIdx = 2;
    						if (HTCIMEInfo.this.idxEngAdvised != mNativeInfo.exactWordPos+1) {
    							return HTCIMEInfo.this.idxEngAdvised;
    						}
    					}

    					// This happens when a twin word took index 1 and only two candidates
    					// exist. Index 2 would then be out of range.
    					if (secondCandIdx >= candCount) {
    						idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    					} else if (exactWord.compareTo(exactWord.toUpperCase()) == 0) { // _this_ is all upper case
    						idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    					} else {
    						// The table holds lower-case keys and the comparators are
    						// case-sensitive, so the exact word is lowered first. For example,
    						// "Ti" becomes "ti", which finds the pair whose common word is "to".
    						WordPair exactWordInPair = new WordPair(exactWord.toLowerCase(), new String[] {});
    						int pos = Arrays.binarySearch(wordPairs, exactWordInPair, new UCWordComparator()); 
    						if (pos < 0) { // _this_ exactword is not un-common word
    							idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    						} else if (wordPairs[pos].getPermission() == false) { // You do _Not_ have permission to advice
    							idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    						} else { // you have permission
    							String secondCand = nativeGetCandString(secondCandIdx);
    							if (Arrays.binarySearch(wordPairs[pos].commonWords, secondCand.toLowerCase(), new CWordComparator()) < 0) {
    								// The secondCand is not in the commonWords
    								idxEngAdvised = HTCIMEInfo.this.idxEngAdvised;
    							} else { // The secondCand is in the commonWords
    								idxEngAdvised = secondCandIdx;

    							} // END of "if... else ...": (Arrays.binarySearch(wordPairs[pos].commonWords, secondCand.toLowerCase(), new CWordComparator()) < 0)
    						} // END of "if... else ...": wordPairs[pos].getPermission() == false
    					} // END of "if... else ...": exactWord.compareTo(exactWord.toUpperCase()) == 0
    				} // END of "if... else ...": candCount < 2
    			}

    			return idxEngAdvised;
    		}

    		// ############ Declare Word Pair and Comparator for this rule #############
    		private class WordPair {
    			/**
    			 * Precondition types.
    			 */
    			public static final int PC_NULL = 0;
    			public static final int PC_BEGS = 1;
    			public static final int PC_N_BEGS = 2;

    			public String unCommonWord;
    			public String[] commonWords;

    			private int preconditionType;

    			public WordPair(String ucm, String[] cm) {
    				this(ucm, cm, PC_NULL);
    			}
    			public WordPair(String ucm, String[] cm, int type) {
    				unCommonWord = ucm;
    				commonWords = cm;
    				preconditionType = type;			
    			}

    			boolean getPermission() {
    				boolean rtv = true;

    				switch (preconditionType) {
    				case PC_NULL:
    					rtv = true;
    					break;

    				case PC_BEGS:
    					// isBeginningOfSentence throws unless mMode is 1. A pair with PC_BEGS or
    					// PC_N_BEGS therefore only works in that mode, while PC_NULL pairs never
    					// reach it.
    					rtv = isBeginningOfSentence();
    					break;

    				case PC_N_BEGS:
    					rtv = !isBeginningOfSentence();
    					break;

    				default:
    					rtv = true;
    				}

    				return rtv;
    			}
    		}

    		private class UCWordComparator implements Comparator<WordPair> {
    			@Override
    			public int compare(WordPair arg0, WordPair arg1) {
    				return arg0.unCommonWord.compareTo(arg1.unCommonWord);
    			}
    		}

    		/*
    		 * The common word comparator only need to know if there is word equal to arg0
    		 */
    		private class CWordComparator implements Comparator<String> {
    			@Override
    			public int compare(String arg0, String arg1) {
    				return arg0.compareTo(arg1);
    			}
    		}

    		void buildWordPairs() {
    		}

    	} /* END of *class* FamousWordRule */
	}

	public class Normal4PDSwitch implements PDSwitch.OnDiagnoseListener {
		final static String CLASS_NAME = "Normal4PDSwitch";
		
		@Override
		public void noiseFilter(SpannableStringBuilder befCursorText) {
		}
		
		@Override
		public boolean judge(SpannableStringBuilder befCursorText, int keyType) {
			// If the pasted candidate exist, don't discard previous word.
			if (mPasteCandString == null) {
				// If there is letter before cursor, skip it
				if (befCursorText.length()>0) {
					char lastCh = befCursorText.charAt(befCursorText.length()-1);
					// A letter or digit right before the cursor means the cursor is mid-word, so
					// the judgement is false.
					if (Character.isLetterOrDigit(lastCh)) {
						return false;
					} else {
						// A null result, such as for "Hi. " or "ok, ", marks the beginning of a
						// sentence. Any punctuation before trailing spaces counts as a boundary.
						String lastWord = getLastWord(befCursorText);
						mHTCIMEInfo.setPrecedingWord(lastWord);
					}
				} 
				else if (befCursorText.length()==0) {
					mHTCIMEInfo.setPrecedingWord(null);
				}
			} 
			
			return true;
		}
		
		public String getLastWord(SpannableStringBuilder befCursorText) {
			SpannableStringBuilder	tbc = befCursorText;	// for short name
			int front, rear, index;
			String lastWord;
			
			
			// Find the rear where the word end
			for (front=tbc.length()-1; front>=0; front--) {
				if (!Character.isWhitespace(tbc.charAt(front))) {
					break;
				}
			}
			
			// The text is empty or all whitespace.
			if ( front == -1 ) {
				return null;
			}
			
			if ( !Character.isLetterOrDigit(tbc.charAt(front)) ) {
				return null;
			}
			
			rear = front;	// Here rear is a non-whitespace character position
			// Find the front
			for (index=front; index>=0; index--) {
				if (!Character.isLetterOrDigit(tbc.charAt(index))) {
					break;
				}
			}
			
			// index stops on the first non-word character or at -1. For "say hello  ", front lands
			// on index 8, and the result is "hello".
			front = index + 1;
			
			lastWord = befCursorText.subSequence(front, rear+1).toString();
			return lastWord;
		}
	}
	
    public static class KeyType {
    	public static final int NONE = 100;
    	public static final int CHAR = 101;
    	public static final int SYM = 102;
    	public static final int DEL = 103;
    	public static final int SPACE = 104;
    	public static final int NEWLINE = 105;
    }
    
    class EnlargeKeyInfo {
    	EnlargeKeyCache cache = new EnlargeKeyCache();
    	
    	int SIP_key_orign;
    	
    	int SIP_key_corec;
    	
    	void reset() {
    		// -1 marks that no key is recorded, and the cache is emptied with it.
    		SIP_key_orign = -1;
    		SIP_key_corec = -1;
    		cache.cand_cnt = 0;
    		cache.engSug_Idx = -1;
    	}
    	
    	class EnlargeKeyCache {
    		int cand_cnt;
    		int engSug_Idx;
    	}
    }
    
    protected class Position {
    	public int x;
    	public int y;
    	
    	public Position(int pos_x, int pos_y) {
    		x= pos_x;
    		y= pos_y;
    	}
    }
    
	public enum WCLSELECTION{
		WORDS,
		DROP_DOWN_BUTTON,
		ADD_WORD_BUTTON,
		CLOSE_BUTTON,
		WCL_ADDWORD_BTN,
	}

} /* END of *class* XT9IME */
