package com.htc.android.htcime.XT9IME;
import android.os.SystemClock;
import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;

/**
 * Bridges the native XT9 engine to the word candidate list (WCL) shown by mHTCIMM. A non-null
 * mPasteCandString means a candidate sits inline in the editor, and the ENTER, SPACE and DEL keys
 * treat it as the pending word.
 */
public class XT9IME implements IHTCIM {

	/**
	 * Static, so all instances share it. It is updated after every space key, whether or not a
	 * pending word was committed.
	 */
	protected static long mLastSpaceTime = 0L;

	protected NativeInfo mNativeInfo;
	protected HTCIMEInfo mHTCIMEInfo;
	private int mMultiTapInputSequIndex;
	private char[] mMultiTapInputSequ;	//Char array for storing typed words for multi-tap

	protected boolean mWCLDisplay;
	protected boolean mWCLSelChange;
	protected String mPasteCandString;
	protected String mDummyString;
	HTCIMData mIMData = new HTCIMData();
	HTCIMEService mHTCIMM = null;
	HTCIMMData mHTCIMMData = null;
	InputConnection mInputConnection = null;
	protected int candidate_count = 0;
	private boolean enableOnFlyAddWord = false;
	protected int[] CMQW_KDBMAP;

	// Maps a phone keypad key index to a key code; -1 means the key is ignored
	protected static final int[] PHKD_KDBMAP =
	{
	     -1,
	     0,
	     1,
	     2,
	     -1,
	     -1,
	     3,
	     4,
	     5,
	     -1,
	     -1,
	     6,
	     7,
	     8,
	     67, // Backspace
	     -1,
	     -1,
	     -1,
	     62, // Space
	     -1,
	     -1,
	     66, // Enter
	};

	public static enum WCLSELECTION {
		WORDS, DROP_DOWN_BUTTON, ADD_WORD_BUTTON, CLOSE_BUTTON, WCL_ADDWORD_BTN
	};
	protected WCLSELECTION mWCLSELECTION ;

	/**
	 * Refreshes the list from the engine and returns its candidate count. When the count is 0 or
	 * less, the inline word is removed and the list is cleared.
	 */
	int buildWCL_QW(InputConnection inputConnection) throws AndroidException
	{
		int ret =  nativeGetCandCount();

		if (ret > 0)
		{
			// With no inline word yet, the exact-match candidate is only inserted inline. The list
			// itself is shown on a later call.
			if (mPasteCandString == null)
			{
				mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
				mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;

				mHTCIMEInfo.idxWCLActived = mNativeInfo.exactWordPos;
				mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
				// A substitute string wins over the plain candidate. The plain candidate is used
				// only when the engine returns no substitute.
				mPasteCandString = nativeGetSubstituteString(mNativeInfo.exactWordPos);
				if (this.mPasteCandString == null)
				{
					this.mPasteCandString = nativeGetCandString(mNativeInfo.exactWordPos);
				}
				insertInlineString(inputConnection,this.mPasteCandString, true);
			} else
			{
				if (mHTCIMEInfo.selectionList != null)
				{
					// The previous list is kept only if it holds at least one '|' separator, that
					// is, more than one entry.
					if (mHTCIMEInfo.selectionList.indexOf('|') != -1)
					{
						mHTCIMEInfo.prev_selectionList= mHTCIMEInfo.selectionList;
					}
				}

				// Kept before it is overwritten, so autoSubstitute can save the replaced text when
				// a substitute exists.
				String orgPasteCandString = mPasteCandString;
				mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
				mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);

				if (mPasteCandString == null)
				{
					mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
				}
				else
				{
					mHTCIMEInfo.autoSubstitute.save(orgPasteCandString);
				}
				//Show "VIBRATE" when non-word and no suggestion
				nonWordNoSuggestionVibrate(ret, mPasteCandString);

				if (mHTCIMEInfo.autoSubstitute.isActive())
				{
					replaceInlineString(inputConnection,mDummyString,mPasteCandString,true);
				}
				mHTCIMEInfo.selectionList = nativeGetWCLString();
				mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();


				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, -1, 0);
				mWCLDisplay = true;

				// The highlight follows famousWordRule, not the engine's active index. Both
				// indexes start equal, so isSuggestionRejected is false until the user moves the
				// selection.
				mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.famousWordRule.getQWSuggestion(mNativeInfo);
				mHTCIMEInfo.idxWCLActived = mHTCIMEInfo.idxIMEAdvised;


				mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
			}
		} else
		{
			if (mPasteCandString != null)
			{
				replaceInlineString(inputConnection,mDummyString,"", true);
				mPasteCandString = null;
			}
			mPasteCandString = null;
			clearWCL();
		}
		// Every rebuild returns focus to the word list.
		mWCLSELECTION = WCLSELECTION.WORDS;
		return ret;
	}

	/*
	 *	Build WCL for IMF Auto Completion
	*/
	@Override
	public void buildWCL_AutoCompleteText(CompletionInfo[] completions)
	{
		// Entries with null text are skipped, and the rest are joined with '|'. For example,
		// "cat", null, "car" gives "cat|car" and candidate_count 2. IMFcompletions keeps those
		// same two in order, so a list position maps to its completion.
		int valid_completions_count = 0;

		// While auto completion is not allowed, the current list is left untouched.
		if (!mHTCIMMData.mIsIMFAutoCompletion)
		{
			Log.e("Dev_K","[buildWCL_AutoCompleteText] Received IMF AutoCompletion message, but not allowed in current scenario!");
			return;
		}

		if (completions == null)
		{
			clearWCL();
			return;
		}

		int i,j;
		String stringWCL = new String();

		for ( i=0; i<completions.length; i++)
		{
			CompletionInfo ci = completions[i];
			if (ci.getText() == null)
			{
				continue;
			}
			// A separator goes only before the second and later valid entries, so the list never
			// starts with '|'.
			if (valid_completions_count != 0)
				stringWCL = stringWCL.concat("|");

			stringWCL = stringWCL.concat(ci.getText().toString());
			valid_completions_count++;
		}
		
		mHTCIMEInfo.selectionList = stringWCL;
		
		if (valid_completions_count ==  0)
		{
			clearWCL();
		} else {
			
			this.candidate_count = valid_completions_count;
			mHTCIMEInfo.IMFcompletions = new CompletionInfo[this.candidate_count];
			// j counts only entries with text, matching the skip rule of the first pass.
			for ( i=0, j=0; i<completions.length; i++)
			{
				if (completions[i].getText() != null)
				{
					mHTCIMEInfo.IMFcompletions[j] = completions[i];
					j++;
				}
				
			}
			mHTCIMEInfo.isIMFAutoCompletion = true;
			mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, 0, 0);
			mHTCIMEInfo.idxWCLActived = 0;
			mWCLDisplay = true;
			//Init Wcl selection is moving on word list
			mWCLSELECTION = WCLSELECTION.WORDS;
		}
	}

	void clearWCL()
	{
		mHTCIMM.setWCLText("", 0);
		mHTCIMEInfo.reset();
		this.candidate_count = 0;


		mWCLDisplay = false;
		mWCLSelChange = false;
		//Reset "VIBRATE" count
		this.clearNonWordVibrateCount();
	}

	/**
	 * Same reset as clearWCL, followed by a garbage collection request.
	 */
	void clearWCL_GC()//clear WCl by System.gc()
	{
		mHTCIMM.setWCLText("", 0);
		mHTCIMEInfo.reset();
		this.candidate_count = 0;
		mWCLDisplay = false;
		mWCLSelChange = false;
		//Reset "VIBRATE" count
		this.clearNonWordVibrateCount();
		System.gc();
	}

	/**
	 * Steps the selection one position. Going back stops at index 0. Going past imSelectIdxLimit -
	 * 1 keeps the last index and moves focus to a button. In mode 1 that is the add-word button
	 * when "VIBRATE" is shown and the drop-down button otherwise. In mode 3 it is the add-word
	 * button. From ADD_WORD_BUTTON, forward goes to CLOSE_BUTTON.
	 */
	void moveWCLWord(InputConnection inputConnection, boolean bMovePrevWord)
	{
		if (mWCLDisplay == false) return;
		try {
			int index = mHTCIMEInfo.idxWCLActived;
			mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 2);

	 		// Focus states not navigated in the current mode fall back to WORDS. Mode 4 returns
	 		// without moving the highlight or touching the inline text.
	 		int mWCLMode = mHTCIMM.mHTCIMMView.getWCLMode();
	 		switch (mWCLMode)
		 	{
	 		case 1:
	 			if (mWCLSELECTION == WCLSELECTION.CLOSE_BUTTON || mWCLSELECTION == WCLSELECTION.ADD_WORD_BUTTON)
	 			{
	 				mWCLSELECTION = WCLSELECTION.WORDS;
	 			}
	 			break;

	 		case 4:
	 			mWCLSELECTION = WCLSELECTION.WORDS;
	 			return;

	 		case 3:
	 			if (mWCLSELECTION == WCLSELECTION.DROP_DOWN_BUTTON)
	 			{
	 				mWCLSELECTION = WCLSELECTION.WORDS;
	 			}

	 			break;


	 		case 5:
	 			mWCLSELECTION = WCLSELECTION.WORDS;
	 		}

			switch (mWCLSELECTION)
			{
				case WORDS:
					if (bMovePrevWord)
					{
						if ( index > 0) index --;
					}
					else
					{
						index ++;
						if (index >= mIMData.imSelectIdxLimit)
						{
							index --;
			 				if (mHTCIMM.mHTCIMMView.getWCLMode() == 1)
							{
								//Check whether "VIBRATE" is shown
								if (isNonWordNoSuggestion())
								{
									mWCLSELECTION = WCLSELECTION.WCL_ADDWORD_BTN;
									mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,true);
								}
								else
								{
									mWCLSELECTION = WCLSELECTION.DROP_DOWN_BUTTON;
									mHTCIMM.mHTCIMMView.setWCLButtonFocus(true,false,false,false);
								}
							}
			 				else if (mHTCIMM.mHTCIMMView.getWCLMode() == 3)
							{
								mWCLSELECTION = WCLSELECTION.ADD_WORD_BUTTON;
				 				mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);
							}

						}
					}
					break;
				case DROP_DOWN_BUTTON:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					}
					break;
				case ADD_WORD_BUTTON:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					}
					else
					{
						mWCLSELECTION = WCLSELECTION.CLOSE_BUTTON;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,true,false);
					}
					break;
				case CLOSE_BUTTON:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.ADD_WORD_BUTTON;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);
					}

					break;
				case WCL_ADDWORD_BTN:
					if (bMovePrevWord)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					}
				default:
					break;

			}

			// The index is applied and the inline text rewritten even when focus moved to a
			// button. The word stays at the last valid index.
			mHTCIMEInfo.idxWCLActived = index;
			mHTCIMEInfo.idxPastedCand = index;
			mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
			mPasteCandString = getCandString(mHTCIMEInfo.idxPastedCand);
			mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.SELECTION_SPAN);
			mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_SELECTION_SPAN);
			replaceInlineString(inputConnection,mPasteCandString, mPasteCandString, true);
			mWCLSelChange = true;
		} catch (AndroidException e) {
			e.printStackTrace();
		}
	}

	/* Move Wcl focus to the word at the given index
	 */
	void moveWCLWord(InputConnection inputConnection, int idx)
	{
		// Needs more than one candidate. An idx outside 0..candidate_count is ignored.
		if (mWCLDisplay == true && candidate_count> 1) {
			if (idx >= 0 && idx <= candidate_count)
			{
				mHTCIMEInfo.idxWCLActived = idx;
				mHTCIMEInfo.idxPastedCand = idx;
				mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
				//Init Wcl selection is moving on word list
				mWCLSELECTION = WCLSELECTION.WORDS;
				mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
				mPasteCandString = getCandString(mHTCIMEInfo.idxPastedCand);
				mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.SELECTION_SPAN);
				mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_SELECTION_SPAN);
				try {
					replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, true);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
				mWCLSelChange = true;
			}
		}
	}

	void moveLineWCLWord(InputConnection inputConnection, boolean bMoveUp)
	{
		// Acts only in WCL mode 3 or with a hardware keyboard.
		if (mWCLDisplay == false || candidate_count <= 1) return;

		if ((mHTCIMM.mHTCIMMView.getWCLMode() == 3) || mHTCIMMData.mbUseHWkeyboard)
		{
			mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 2);
		 	if (mWCLSELECTION == WCLSELECTION.DROP_DOWN_BUTTON) mWCLSELECTION = WCLSELECTION.WORDS;

			try {
				int tmp;
				if (mWCLSELECTION == WCLSELECTION.WORDS)
				{
					if (bMoveUp)
					{
						tmp = mHTCIMM.getUpperLineIndex();
					} else
					{
						tmp = mHTCIMM.getLowerLineIndex();
					}
					// -1 is logged and nothing changes. -2 moves focus to the add-word button. Any
					// other value is the new word index.
					if (tmp == -1)
					{
						Log.e("XT9IME", "line index error!");
						return;
					}
					else if (tmp == -2)
					{
						mWCLSELECTION = WCLSELECTION.ADD_WORD_BUTTON;
		 				mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,true,false,false);

					} else
					{
						mHTCIMEInfo.idxWCLActived = tmp;
						mHTCIMEInfo.idxPastedCand = tmp;
						mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
						mPasteCandString = getCandString(mHTCIMEInfo.idxPastedCand);
						mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.SELECTION_SPAN);
						mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_SELECTION_SPAN);
						replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, true);
						mWCLSelChange = true;
					}

				} else if (mWCLSELECTION == WCLSELECTION.ADD_WORD_BUTTON)
				{
					if (bMoveUp)
					{
						mWCLSELECTION = WCLSELECTION.WORDS;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
					} else
					{
						mWCLSELECTION = WCLSELECTION.CLOSE_BUTTON;
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,true,false);
					}
				} else if (mWCLSELECTION == WCLSELECTION.CLOSE_BUTTON && bMoveUp)
				{

					mWCLSELECTION = WCLSELECTION.WORDS;
					mHTCIMM.mHTCIMMView.setWCLButtonFocus(false,false,false,false);
				}
			} catch (AndroidException e) {
				e.printStackTrace();
			}
		}
	}

	// Removes the '<' and '>' auto-completion markers and the text after '>'
	public static String pureCandStr(String candString)
	{

	    // Example: "ca<t>s" gives "ca" + "t" = "cat". If either marker is missing, the string is
	    // returned as is.
	    int iWordCompStart = candString.indexOf('<');
	    int iWordCompEnd = candString.indexOf('>');
	    String retStr;
	    String bufferStr;

	    if((-1 != iWordCompStart) && (-1 != iWordCompEnd))
	    {
            bufferStr = candString.substring(0, iWordCompStart).toString();
            bufferStr = bufferStr + candString.substring(iWordCompStart+1,iWordCompEnd).toString();
            retStr = bufferStr;
	    } else
	    {
	        retStr = candString;
	    }
	    return retStr;
	}
	
	/**
	 * Appends at mMultiTapInputSequIndex. Nothing happens while enableOnFlyAddWord is false.
	 */
	public void addWordToUDBBuffer(String word){
		if (enableOnFlyAddWord){
			word.getChars(0, word.length(), mMultiTapInputSequ, mMultiTapInputSequIndex);
			mMultiTapInputSequIndex += word.length();
		}
	}
	
	public void updateUDB(){
		// The buffered characters go to the engine with their count, and the index resets so the
		// next word starts at 0. Backup is requested only when something was added.
		if (enableOnFlyAddWord && mMultiTapInputSequIndex != 0){
			nativeUDBAddWord(mMultiTapInputSequ, mMultiTapInputSequIndex);
			mMultiTapInputSequIndex = 0;
			HTCIMMData.sBackupManager.dataChanged();//back up UDB
		}
	}
	
	/**
	 * Null or shorter than 2 gives false. Otherwise the result is true when '>' is at most one
	 * place after '<'. "cat" gives -1 - -1 = 0, so true. "c<at>" gives 4 - 1 = 3, so false.
	 */
	boolean isWantedWord(String word)
	{
		 if (word == null) return false;
		 if (word.length() < 2) return false;

		 int autoCmp_Start = word.indexOf('<');
		 int autoCmp_End = word.indexOf('>');
		 if (autoCmp_End - autoCmp_Start <= 1)
		 {
			 return true;
		 }
		 return false;
	}

	boolean isSuggestionRejected()
	{
		 if (this.mHTCIMEInfo.idxIMEAdvised != this.mHTCIMEInfo.idxWCLActived)
		 {
			return true;
		 }
		 return false;
	}

	/**
	 * Splits into at most end+1 entries and scans start..end-1. It returns the first entry whose
	 * length, less 2 for markers, is at least the exact word's length, or start if none is found.
	 * A null list, end 0 or too few entries give def_value.
	 */
	int firstWantedWord(String word_lst, int start, int end, int def_value)
	{
		int autoCmp_Start;
		int autoCmp_End;

	 	if (word_lst == null) return def_value;
	 	if (end == 0) return def_value;
	 	String words[] = word_lst.split("\\|", end+1);
		if (words.length <= start)
		{
			return def_value;
		}

		for (int i=start;  i < end; i++)
		{
			autoCmp_Start = words[i].indexOf('<');
			autoCmp_End = words[i].indexOf('>');
			int word_len;
			if (autoCmp_Start != -1 && autoCmp_End != -1)
				word_len = words[i].length()-2;
			else
				word_len = words[i].length();

			if (word_len >= words[mNativeInfo.exactWordPos].length())
			{
				return i;
			}
		}
		return start;
	}

	void doNormalKey(int keyCode)
	{
		this.mHTCIMM.sendSimKeyEvent(keyCode);
	}


	void doNormalKeyCap(View view, Editable content, int keyCode, KeyEvent event)
	{
	     // Uppercases every typed letter, with autotext off.
	     KeyListener im = QwertyKeyListener.getInstance(false, TextKeyListener.Capitalize.CHARACTERS);
	     im.onKeyDown(view, content, keyCode, event);
	}



	/**
	 * sip_state 0 uses CMQW_KDBMAP and any other value uses PHKD_KDBMAP. key_index must lie within
	 * the chosen table, which is 0..21 for PHKD_KDBMAP.
	 */
	int mapXT9KeyIndexToKeyCode(int sip_state, int key_index)
	{

		int ret;

	    if (sip_state == 0)
	    {
			ret = CMQW_KDBMAP[key_index];
		} else
		{
			ret =  PHKD_KDBMAP[key_index];
		}
		return ret;
	}

	/**
	 * Always returns true. Keys that map to -1 are consumed with no action.
	 */
	public boolean HandleXT9Key(InputConnection inputConnection, int keyIndex, KeyEvent event, int sip_state) throws AndroidException
	{

		boolean bRet = true;

	    int real_handle_key = mapXT9KeyIndexToKeyCode(sip_state, keyIndex);
		if (-1 == real_handle_key)
		{
			bRet = true;
		}
		else
		{
			switch (real_handle_key)
			{
					case KeyEvent.KEYCODE_ENTER:
						// A pending word is committed as is and the engine is told the selection
						// is done. The enter key itself is not sent in that case.
						if (this.mPasteCandString != null)
						{
							replaceInlineString(inputConnection,mPasteCandString, this.mPasteCandString, false);
							mIMData.passUpdateSelection = true;
							mPasteCandString = null;
							nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
							clearWCL();

						}
						else
						{
							doNormalKey(KeyEvent.KEYCODE_ENTER);
						}
						break;
					case KeyEvent.KEYCODE_SPACE:
						if (this.mPasteCandString != null)
						{
							// A pending word is committed with a trailing space appended.
							replaceInlineString(inputConnection,mPasteCandString, mPasteCandString+ " ", false);
							mIMData.passUpdateSelection = true;
							mPasteCandString = null;

							nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
							clearWCL();
						}
						else if (mInputConnection != null)
						{
							// Uses the mInputConnection field, not the parameter. The batch makes
							// deleting the previous character and inserting ". " reach the editor
							// as one change.
							mInputConnection.beginBatchEdit();
							if (doubleSpaceForPreiod(mInputConnection))
							{
								mInputConnection.deleteSurroundingText(1, 0);
								showInlineContent(mInputConnection, ". ", true);

							}
							else
							{
								showInlineContent(mInputConnection, " ", true);
							}
							mInputConnection.endBatchEdit();
						}
						mLastSpaceTime = SystemClock.uptimeMillis();
						break;

					case KeyEvent.KEYCODE_DEL:
						if (this.mPasteCandString != null)
						{
							// Backspace on a substituted word restores the original candidate
							String sTemp = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
							if(sTemp != null)
							{
								nativeDisableSubstituteString(mHTCIMEInfo.idxPastedCand);
								this.mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
								replaceInlineString(inputConnection,mPasteCandString, this.mPasteCandString, true);
							}
							else
							{
								// Without a substitute, the typed span style is set, one symbol is
								// removed in the engine, and the list is rebuilt.
								mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
								mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);
								nativeClearOneSymb();
								this.candidate_count = buildWCL(inputConnection);
							}
						}
						else
						{
							doNormalKey(KeyEvent.KEYCODE_DEL);
						}
						break;

					default:
						// A selection the user moved is locked in the engine before the next key
						// changes the input, so the chosen word is kept. Clearing the flag locks
						// it only once.
						if (this.mWCLSelChange && this.mWCLDisplay)
						{

						     nativeLockWord(this.mHTCIMEInfo.idxWCLActived);
						     mWCLSelChange = false;

						}
						nativeProcessKey(real_handle_key);
						this.candidate_count = buildWCL(inputConnection);
						break;
			}
		}
		return bRet;
	}

	/**
	 * Commits digits and symbols directly, bypassing the engine. sip_stet 1 uses the phone map and
	 * 0 the QWERTY map. Other values, space and unlisted codes commit nothing. Always returns
	 * true.
	 */
	public boolean handleSendKeyMsgKeyDown(InputConnection inputContext, int keyIndex, KeyEvent event, int sip_stet) throws  AndroidException
    {
    	int RealKey = this.mapXT9KeyIndexToKeyCode(sip_stet, keyIndex);
    	if (sip_stet == 1)
	    {
    		switch(RealKey)
	    	{
	    		case 0:
	    			this.mHTCIMM.commitText("1", 1);
	    			break;
	    		case 1:
	    			this.mHTCIMM.commitText("2", 1);
	    			break;
	    		case 2:
	    			this.mHTCIMM.commitText("3", 1);
	    			break;
	    		case 4:
	    			this.mHTCIMM.commitText("4", 1);
	    			break;
	    		case 5:
	    			this.mHTCIMM.commitText("5", 1);
	    			break;
	    		case 6:
	    			this.mHTCIMM.commitText("6", 1);
	    			break;
	    		case 8:
	    			this.mHTCIMM.commitText("7", 1);
	    			break;
	    		case 9:
	    			this.mHTCIMM.commitText("8", 1);
	    			break;
	    		case 10:
	    			this.mHTCIMM.commitText("9", 1);
	    			break;
	    		case KeyEvent.KEYCODE_ENTER:
	    			this.doNormalKey(KeyEvent.KEYCODE_ENTER);
	    			break;
	    		case KeyEvent.KEYCODE_DEL:
	    			this.doNormalKey(KeyEvent.KEYCODE_DEL);
	    			break;
	    		default:
	    			break;
	    	}
	    }
	    else if (sip_stet == 0)
	    {
	    	switch (RealKey)
	    	{

		    		case 0:
		    			this.mHTCIMM.commitText("!", 1);
		    			break;
		    		case 1:
		    			this.mHTCIMM.commitText("1", 1);
		    			break;
		    		case 2:
		    			this.mHTCIMM.commitText("2", 1);
		    			break;
		    		case 3:
		    			this.mHTCIMM.commitText("3", 1);
		    			break;
		    		case 4:
		    			this.mHTCIMM.commitText("+", 1);
		    			break;
		    		case 5:
		    			this.mHTCIMM.commitText("?", 1);
		    			break;
		    		case 6:
		    			this.mHTCIMM.commitText("4", 1);
		    			break;
		    		case 7:
		    			this.mHTCIMM.commitText("5", 1);
		    			break;
		    		case 8:
		    			this.mHTCIMM.commitText("6", 1);
		    			break;
		    		case 9:
		    			this.mHTCIMM.commitText("-", 1);
		    			break;
		    		case 10:
		    			this.mHTCIMM.commitText("@", 1);
		    			break;
		    		case 11:
		    			this.mHTCIMM.commitText("7", 1);
		    			break;
		    		case 12:
		    			this.mHTCIMM.commitText("8", 1);
		    			break;
		    		case 13:
		    			this.mHTCIMM.commitText("9", 1);
		    			break;
		    		case KeyEvent.KEYCODE_ENTER:
		    			this.doNormalKey(KeyEvent.KEYCODE_ENTER);
		    			break;
		    		case KeyEvent.KEYCODE_DEL:
		    			this.doNormalKey(KeyEvent.KEYCODE_DEL);
		    			break;
	    			default:
		    			break;

	    	}
	    }
    	return true;
    }

}
