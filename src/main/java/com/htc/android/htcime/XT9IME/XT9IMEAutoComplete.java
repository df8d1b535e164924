/*
 * Adds inline word completion on top of XT9IME for a physical QWERTY keyboard. Each key is fed to
 * the native engine, buildWCL_QW fetches the candidates, and replaceInlineString shows one as
 * highlighted composing text, with any completion suffix marked by '<' and '>'. Before a key is
 * handled, PDSwitch decides whether it takes the prediction path (_Regn) or plain direct entry
 * (_Dscr); leaving prediction first commits the exact word through cancelQWSuggestAndPasteEW. The
 * shared state is mPasteCandString (non-null while a candidate is inline), the mHTCIMEInfo indices
 * and the native symbol buffer, which the accept and cancel paths clear together. When not
 * PQWERTY, most handlers defer to the superclass.
 */
package com.htc.android.htcime.XT9IME;

import android.os.DeadObjectException;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.XT9IME.util.PDSwitch;

public class XT9IMEAutoComplete extends XT9IME 
{
	protected static final String CLASS_NAME = "XT9IMEAutoComplete";
	private static final int MAX_MDB_WORD_SIZE = 32;

	/**
	 * Mode passed to nativeAddSymbolOnly for lower-case code points in handleTextBeforeCursor;
	 * every other code point is passed 1.
	 */
	protected static final int QW_SLMODE_CMPLT_PRMT_POINT = 0;
	/**
	 * Base threshold for the listeners' judge: the answer is true while the filtered text is
	 * shorter than this, or one longer for backspace and for return without a candidate.
	 */
	protected static final int MaxLenToDoPD = 5;
	
	/**
	 * Swaps in this class's NativeInfo and HTCIMEInfo subclasses, so the dictionary selection and
	 * fixed completion highlight below take effect, and registers as ID 7, which startInput also
	 * writes as the current primary IM.
	 */
	public XT9IMEAutoComplete()
	{
		mNativeInfo = new NativeInfo();
		mHTCIMEInfo = new HTCIMEInfo();
		mIMData.imName = getClass().getSimpleName();
		mIMData.imID = 7;
	}
	
	@Override
	public void init (HTCIMEService htcIMM) 
	{
		super.init(htcIMM);
	}

	@Override
	public void startInput ()
	{
		super.startInput();
		mHTCIMMData.mCurrPriIMID = 7;
		// Clears the candidate indices and, through the override below, restores the auto-complete
		// spans as current.
		mHTCIMEInfo.reset();
	}
	
	/**
	 * Acts only when the current dictionary type is 3, which hanldeDBContentSensitive sets for
	 * input method type 5; it then reloads the text before the cursor into the engine as an inline
	 * candidate.
	 */
	@Override
	public void preProcess ()
	{
		// 3: e-mail dictionary
		if(mNativeInfo.mCurrMdbType == 3)
			handleTextBeforeCursor();
	}
	
	@Override
	public void finishInput ()
	{
		super.finishInput();
		mHTCIMEInfo.reset();

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Non-PQWERTY keyboards keep the superclass handling. On PQWERTY, every ID listed below
	 * returns true and any other ID is passed to the superclass.
	 */
	@Override
	public boolean handleFNKeyDown(InputConnection inputConnection, int fnInfo, KeyEvent event) throws AndroidException
	{
		boolean handleFNKeyDown = false;
		if (!mHTCIMEInfo.isPQWERTY()) 
		{
			handleFNKeyDown = super.handleFNKeyDown(inputConnection, fnInfo, event);
		} 
		else 
		{
			// The function ID is in bits 16–23 and its value in the low 16 bits, e.g. 0x170004
			// gives fn_id 23 (0x17) and fn_val 4.
			int fn_id = (fnInfo & 0xFF0000) >> 16;
			int fn_val = fnInfo & 0xFFFF;
			switch (fn_id) 
			{
				// These IDs are consumed with no action.
				case 2:
				case 11:
				case 18:
					break;
				// Commits the inline candidate with its markers removed; mPasteCandString and the
				// native symbols are left as they are.
				case 4:
				case 16:
					if(mPasteCandString != null) 
					{
						replaceInlineString(inputConnection, "", mPasteCandString, false);
					}
					break;
				// Uses selection-list mode 1 and input mode 0, and stores fn_val as the mode that
				// handleQWERTYKey checks.
				case 10:
					mNativeInfo.mSelLstMode = 1;
					nativeSetSelLstMode(mNativeInfo.mSelLstMode);
					mMode = fn_val;
					nativeSetInputMode(0);
					break;
				// A value of 2 selects multi-tap and any other value selects ambiguous input; word
				// completion is turned on in both cases. Mode 1 is the only mode in which
				// handleQWERTYKey consults PDSwitch.
				case 21:
					mMode = fn_val;					
					if(2 == fn_val)	
					{
						nativeSetMultiTapMode();	
					}
					else
					{
						nativeSetAmbigiousMode();	
					}
					nativeSetWordComplete(1);
					break;
				// Turns off spell check, next-word prediction and auto-substitute, and turns word
				// completion on. Auto-append follows bit 2 of fn_val: a value of 5 enables it, 3
				// does not. The dictionary is then picked again for the field.
				case 23:
					mSpellCorrect = false;
					nativeEnableSpellCheck(mSpellCorrect);
					mNativeInfo.mSpellCheckState = (mSpellCorrect== true)? 1: 0;
					mNextWordPredict = false;
					nativeSetWordPredict(mNextWordPredict? 1:0);
					mAutoAppend = ((fn_val & 4) != 0);
					nativeSetAutoAppend(mAutoAppend? 1:0);
					mAutoSubstitute = false;
					nativeSetAutoSubstitute(mAutoSubstitute?1:0,0x11);
					mWordComplete = true;
					nativeSetWordComplete(mWordComplete?1:0);
					mMultitapWordComplete = true;
					// exactWordPos is the candidate index that backspace, cancel and rebuild read
					// the exact word from: 0 when the engine lists the exact word, -1 otherwise.
					if(mHTCIMEInfo.isQWERTY())
					{
						nativeSetExactInList(1);	
						mNativeInfo.exactWordPos = 0;
					}
					else
					{
						nativeSetExactInList(0);	
						mNativeInfo.exactWordPos = -1;
					}
					mNativeInfo.hanldeDBContentSensitive();
					break;
				// Commits the candidate as shown, completion included, then drops the candidate
				// and engine state.
				case 28:
					if(mPasteCandString != null) 
					{
						replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, false);
						mPasteCandString = null;
						nativeClearAllSymb();
						mHTCIMEInfo.reset();
					}
					break;
				// Ends composition through finishComposingText rather than committing again, then
				// clears the same state as ID 28.
				case 29:
					if(mPasteCandString != null) 
					{
						finishComposingText();
						mPasteCandString = null;
						nativeClearAllSymb();
						mHTCIMEInfo.reset();
					}
					break;
				default:
					return super.handleFNKeyDown(inputConnection, fnInfo, event);
			}
			handleFNKeyDown = true;
		}
		return handleFNKeyDown;
	}
	
    /**
     * Reads the candidate count after the engine's symbols change and pastes the IME's proposal
     * inline with highlighting. With more than one candidate the IME proposes index 1 instead of
     * the engine's active word; with exactly one it takes the engine's index. For example, ret 3
     * gives idxIMEAdvised 1, and candidate 1 is shown. With no candidates, any inline text is
     * replaced by an empty composition and the list is cleared. Callers store the returned count
     * in candidate_count.
     */
    @Override
    int buildWCL_QW(InputConnection inputConnection) throws AndroidException
    {
        int ret = nativeGetCandCount();
        if(ret > 0)
        {
			// The outgoing list is saved only when it contains '|', so prev_selectionList keeps
			// the last such list across later lists that lack it.
			if (mHTCIMEInfo.selectionList!= null && mHTCIMEInfo.selectionList.indexOf(124) != -1){  // 124 : |
				mHTCIMEInfo.prev_selectionList = mHTCIMEInfo.selectionList;
			}
        	mHTCIMEInfo.selectionList = nativeGetWCLString();
            mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
            mHTCIMEInfo.idxIMEAdvised = (ret > 1)? 1: mHTCIMEInfo.idxEngAdvised;
        	mHTCIMEInfo.idxWCLActived = -1;
            // Because this equals idxIMEAdvised, a freshly built list never counts as rejected by
            // isSuggestionRejected.
            mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxIMEAdvised;
            mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
            replaceInlineString(inputConnection, mDummyString, mPasteCandString, true);
        }	
        else
        {
        	if(mPasteCandString != null)
            {
            	// An empty composing text removes the inline candidate from the field.
            	replaceInlineString(inputConnection, mDummyString, "", true);	
	            mPasteCandString = null;
            }
        	mPasteCandString = null;
			clearWCL();
        }
        mWCLSELECTION = WCLSELECTION.WORDS;
        return ret;
    }
    
	/**
	 * Only in mode 1 is PDSwitch consulted, with the mapped key. If it declines, the pending
	 * candidate is committed as its exact word and the key goes to direct entry; in every other
	 * mode direct entry is used. Both handlers receive the field mInputConnection, not the
	 * parameter.
	 */
	@Override
	public boolean handleQWERTYKey 	(InputConnection inputConnection, int keyIndex, Position pos, KeyEvent event, boolean landScape) throws AndroidException
	{
		boolean bHandle;
		
		if(1 == mMode)
		{
			if(mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, mapQWERTYKdbIndex(keyIndex,landScape) ))
			{
				bHandle =  handleQWERTYKey_Regn( mInputConnection,  keyIndex,  pos,  event,  landScape);
			}
			else
			{
				cancelQWSuggestAndPasteEW(mInputConnection);
				bHandle =  handleQWERTYKey_Dscr( mInputConnection,  keyIndex,  event,  landScape);	
			}
		}
		else
		{
			bHandle =  handleQWERTYKey_Dscr( mInputConnection,  keyIndex,  event,  landScape);
		}
		return bHandle;
	}
		
	/**
	 * Key codes after mapping: 102 symbol, 103 backspace, 104 space, 105 return, -1 unmapped; any
	 * other code is a tap passed to the engine with its position. Returns false only after logging
	 * a DeadObjectException or AndroidException.
	 */
	@Override
	public boolean handleQWERTYKey_Regn (InputConnection inputConnection, int keyIndex, Position pos, KeyEvent event, boolean landScape)
	{
		try
		{
			int real_handle_key = mapQWERTYKdbIndex(keyIndex,landScape);
			switch (real_handle_key) {
			case 102: // symbol
			{
				Log.w(CLASS_NAME, "[handleQWERTYKey_Regn] Symbol key should send by unicode protocol");
				break;
			}
			case 103: // backspace
			{
				mHTCIMMData.touchDown_doLagAlert = true;
                if(mPasteCandString != null)
                {
				    // When a completion is shown, backspace only switches to the exact word and
				    // deletes no symbol. For example, "hel<lo>" becomes "hel"; if the exact word
				    // carries no markers, the next backspace removes a symbol.
				    if(isAutoCompleted(mPasteCandString))
    		        {
    		            mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
    		            mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
    		            replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, true);
    		        }
    		        else
    		        {
    		            // Removes one engine symbol, then rebuilds the indices as buildWCL_QW
    		            // does, but pastes the exact word rather than the IME's proposal.
    		            nativeClearOneSymb();
    		            candidate_count = nativeGetCandCount();
    		            if(candidate_count > 0)
    		            {
    		                mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
    		                mHTCIMEInfo.idxIMEAdvised = (candidate_count > 1)? 1: mHTCIMEInfo.idxEngAdvised;
    		                mHTCIMEInfo.idxWCLActived = -1;
    		                mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
    		                mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
    		                replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, true);
    		            }
    		            else
    		            {
    		                // No candidates are left, so the composition is emptied and all
    		                // candidate state is reset.
    		                replaceInlineString(inputConnection, mPasteCandString, "", true); 
    		                mPasteCandString = null;
    		                mHTCIMEInfo.reset();
    		            }
    		        }
                }
                else
                {
                	// With nothing inline, backspace falls through to a normal delete key.
                	doNormalKey(KeyEvent.KEYCODE_DEL);
                }
				break;
			}
			// If the candidate carries a completion, enter only accepts it and is swallowed;
			// otherwise any candidate is committed and enter is sent as well.
			case 105: // return
			{
				boolean consumeEnter = false;
				if(mPasteCandString != null)
				{
					if(isAutoCompleted(mPasteCandString))
					{
						consumeEnter = true;
					}
					acceptQWSuggest(inputConnection);
				}
				if(!consumeEnter)
					doNormalKey(KeyEvent.KEYCODE_ENTER);
				break;
			}
			// Same rule as return: a completed candidate absorbs the space, otherwise a space is
			// committed after the accepted text.
			case 104: // space
			{
				mHTCIMMData.touchDown_doLagAlert = true;
				boolean consumeSpace = false;
				if(mPasteCandString != null)
				{
					if(isAutoCompleted(mPasteCandString))
					{
						consumeSpace = true;
					}
					acceptQWSuggest(inputConnection);
				}
				if(!consumeSpace)
				{
					replaceInlineString(mInputConnection, "", " ", false);
				}
				break;
			}
			default:
			{
				// A key with no mapping (-1) changes nothing but is still reported as handled.
				if (real_handle_key != -1){
					mHTCIMMData.touchDown_doLagAlert = true;
					mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
					mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);
					nativeProcessTap(real_handle_key, pos.x, pos.y);
					candidate_count = buildWCL_QW(inputConnection);
				}
				
			}
			} // End switch

		}
		catch(DeadObjectException e)
		{
			Log.e(CLASS_NAME, "[handleQWERTYKey_Regn] input connection is dead", e);
			return false;
		}
		catch(AndroidException e)
		{
			Log.e(CLASS_NAME, "[handleQWERTYKey_Regn] failed to handle key", e);
			return false;
		}
		// Reports the key as handled unless a DeadObjectException or AndroidException was
		// logged above.
		return true;
	}

	/**
	 * Same routing as handleQWERTYKey for keys delivered as Unicode values, except that PDSwitch
	 * is asked with key type 100 rather than a mapped key.
	 */
	@Override
	public boolean handleQWERTYKeyAC(InputConnection inputConnection, int ucode, Position pos, KeyEvent event,boolean landScape) throws AndroidException
	{
		boolean bHandle;
		if(1 == mMode)
		{
			if(mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
			{
				bHandle =  handleQWERTYKeyAC_Regn( inputConnection,  ucode,  pos,  event,  landScape);
			}
			else
			{
				cancelQWSuggestAndPasteEW(mInputConnection);
				bHandle = 	handleQWERTYKeyAC_Dscr( inputConnection,  ucode,  pos,  event,  landScape);			
			}
		}
		else
		{
			bHandle = 	handleQWERTYKeyAC_Dscr( inputConnection,  ucode,  pos,  event,  landScape);
		}
		return bHandle;		
	}
	
	/**
	 * Bit 23 of ucode asks to replace the previous character, and the low 23 bits hold the
	 * character: 0x800061 gives leftest_bit 1 and symbol 0x61. leftest_bit equals 1 only when bit
	 * 23 is set and no higher bit is. With the flag set and a non-empty candidate, its last
	 * character and the last engine symbol are dropped before the new symbol is added.
	 */
	@Override
	public boolean handleQWERTYKeyAC_Regn(InputConnection inputConnection, int ucode, Position pos, KeyEvent event, boolean landScape) throws AndroidException
	{
		int leftest_bit = ucode >> 23;
		int symbol = ucode & 0x7FFFFF;
		if(leftest_bit == 1 && mPasteCandString != null && mPasteCandString.length() > 0)
		{
			mPasteCandString = mPasteCandString.substring(0, mPasteCandString.length()-1);
			nativeClearOneSymb();
		}
		nativeAddSymbol(symbol);
		candidate_count = buildWCL_QW(inputConnection);
		return true;
	}

	/**
	 * The optional one-character delete and the commit run inside one batch edit, so the field
	 * sees a single replacement.
	 */
	@Override
	public boolean handleQWERTYKeyAC_Dscr(InputConnection inputConnection, int ucode, Position pos, KeyEvent event, boolean landScape) throws AndroidException
	{
		int leftest_bit = ucode >> 23;
		int symbol = ucode & 0x7FFFFF;
		mInputConnection.beginBatchEdit();
		if(leftest_bit == 1)
		{
			mInputConnection.deleteSurroundingText(1,0);
		}
		replaceInlineString(mInputConnection, "", String.valueOf( (char)symbol ), false);
		mInputConnection.endBatchEdit();
		return true;
	}

	/**
	 * On PQWERTY, the prediction path adds the character to the engine and rebuilds the list.
	 * Otherwise it commits the pending exact word, then runs doublePeriodPreprocess and the commit
	 * inside one batch edit.
	 */
	@Override
	void handleUnicodeChar(InputConnection inputConnection, char uni_char, KeyEvent event) throws AndroidException
	{
		if(!mHTCIMEInfo.isPQWERTY())
		{
			super.handleUnicodeChar(inputConnection,uni_char, event);
		}
		else
		{
			if(mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
			{
				nativeAddSymbol(uni_char);
				candidate_count = buildWCL_QW(inputConnection);
			}
			else
			{
				cancelQWSuggestAndPasteEW(mInputConnection);
				mInputConnection.beginBatchEdit();			
				doublePeriodPreprocess();
				replaceInlineString(mInputConnection, mDummyString, String.valueOf(uni_char), false);
				mInputConnection.endBatchEdit();
			}		
		}
	}

	/**
	 * On PQWERTY, inserts mSpecTerms[idx]. The text checked for a trailing '.' is the exact-word
	 * candidate when one is inline, otherwise one character from the field.
	 */
	@Override
	void handleTerm(InputConnection inputConnection, int idx) throws AndroidException
	{
		if(!mHTCIMEInfo.isPQWERTY())
		{
			super.handleTerm(inputConnection, idx);
		}
		else
		{
			String term = mSpecTerms[idx];
			CharSequence textBeforCursor = null;
			if(mPasteCandString != null)
			{
				textBeforCursor = nativeGetCandString(mNativeInfo.exactWordPos);
			}
			else
			{
				textBeforCursor = mHTCIMM.getTextBeforeCursor(1);
			}
			if (textBeforCursor != null && textBeforCursor.length() != 0)
			{
				char endWithChar =	textBeforCursor.charAt(textBeforCursor.length() - 1);
				// Avoid a double period when the text already ends with '.'
				if (endWithChar == '.')
				{
					term = term.substring(1);  // drop the term's leading character
				}
			}
			// With a candidate inline, the term either extends the engine's symbols on the
			// prediction path, or follows the committed exact word. Without a candidate, the term
			// is committed directly.
			if(mPasteCandString != null)
			{
				if(mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
				{
					for(int i = 0; i < term.length(); i++)
					{
						nativeAddSymbol(term.codePointAt(i));
					}
					candidate_count = buildWCL_QW(inputConnection);
				}
				else
				{
					cancelQWSuggestAndPasteEW(mInputConnection);
					replaceInlineString(inputConnection, mDummyString, term, false);
				}	
			}
			else
			{
				replaceInlineString(inputConnection, mDummyString, term, false);			
			}
		}
	}
	
	/**
	 * Returning true consumes the key-down.
	 */
	@Override
	public boolean handleSystemKeyDown(InputConnection inputConnection,int keyCode,KeyEvent event)
	{
		boolean bRet = false;
		switch(keyCode)
		{
		// Up and down commit the exact word in place of the candidate. The key is consumed only
		// when a completion was shown and the field's flags are not exactly
		// TYPE_TEXT_FLAG_AUTO_COMPLETE.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			try{
				if(mPasteCandString != null)
				{
					int inputType = mHTCIMMData.mInputFieldAttribute.inputType;
					if(isAutoCompleted(mPasteCandString))	
					{
						bRet = true;
						if( (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
								(inputType & InputType.TYPE_MASK_FLAGS ) == InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
						{
							bRet = false; //auto-complete text field does not intercept dpad key down.
						}
					}
					cancelQWSuggestAndPasteEW(inputConnection);
				}
			}
			catch (AndroidException e){ e.printStackTrace(); }
			break;
		// Left and right accept the candidate as shown; the key is consumed only when that
		// candidate had a completion.
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			try{
				if(mPasteCandString != null)
				{
					if(isAutoCompleted(mPasteCandString))
					{
						bRet = true;
					}
					acceptQWSuggest(inputConnection);
				}
			}
			catch (AndroidException e){ e.printStackTrace(); }
			break;
		// Only consumption is decided on key-down; handleSystemKeyUp does the accepting.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if(mPasteCandString != null && isAutoCompleted(mPasteCandString))
			{
				bRet = true;
			}
			break;
		// Drops the candidate and engine state without touching the field text, and lets the key
		// through.
		case KeyEvent.KEYCODE_BACK:
			mPasteCandString = null;
			nativeClearAllSymb();
			mHTCIMEInfo.reset();
			break;
		// The space key-down is always consumed; the space itself is inserted on key-up.
		case KeyEvent.KEYCODE_SPACE:
			bRet = true;
			break;
		default:
			break;
		}
		return bRet;
	}

	/**
	 * Enter and center accept the candidate. Space accepts it and then commits a space unless a
	 * completion absorbed it; space is consumed unless an AndroidException occurs.
	 */
	@Override
	public boolean handleSystemKeyUp(InputConnection inputConnection, int keyCode, KeyEvent event) 
	{
		boolean bRet = false;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			try{
				if(mPasteCandString != null)
				{
					if(isAutoCompleted(mPasteCandString))
					{
						bRet = true;
					}
					acceptQWSuggest(inputConnection);
				}
			}
			catch (AndroidException e){ e.printStackTrace(); }
			break;
		case KeyEvent.KEYCODE_SPACE:
			boolean consumeSpace = false;
			try{
				if(mPasteCandString != null)
				{
					if(isAutoCompleted(mPasteCandString))
					{
						consumeSpace = true;
					}
					acceptQWSuggest(inputConnection);
				}
				if(!consumeSpace)
				{
					replaceInlineString(mInputConnection, "", " ", false);
				}
				bRet = true;
			}
			catch (AndroidException e){ e.printStackTrace(); }
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		default:
			break;
		}
		return bRet;
	}
	
    /**
     * Unless the user picked a different candidate (see isSuggestionRejected), the exact word at
     * exactWordPos is committed, which drops any completion suffix; otherwise the user's pick is
     * committed. On PQWERTY a null candidate commits nothing. All candidate and engine state is
     * cleared afterwards.
     */
    void cancelQWSuggestAndPasteEW(InputConnection ic) throws AndroidException
    {
        if(!isSuggestionRejected())
        {
            mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
            mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
        }
        replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
        mPasteCandString = null;
        nativeClearAllSymb();
		mHTCIMEInfo.reset();
    }
 
	/**
	 * Commits the candidate exactly as shown, completion included with its markers removed, and is
	 * a no-op when nothing is inline.
	 */
	void acceptQWSuggest(InputConnection ic) throws AndroidException
    {
        if(mPasteCandString != null)
        {
           replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
           mPasteCandString = null;
           nativeClearAllSymb();
		   mHTCIMEInfo.reset();
        }
    }

	/**
	 * On PQWERTY, old_str is ignored: the first '<' and the first '>' are removed from text, which
	 * is then set as composing text when setHilite is true or committed when it is false. A null
	 * text writes nothing.
	 */
	@Override
	void replaceInlineString(InputConnection inputConnection, String old_str, String text, boolean setHilite) throws AndroidException
	{
		if(!mHTCIMEInfo.isPQWERTY())
		{
			super.replaceInlineString(inputConnection, old_str, text, setHilite);
		}
		else if(text != null)
		{
			
			// The auto-completed part of a candidate is enclosed in '<' and '>'
			int autoCmp_Start = text.indexOf('<');
			int autoCmp_End = text.indexOf('>');

			if(-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) 
			{						
				 // When '>' is the last character nothing follows it; otherwise the trailing text
				 // is kept, so "a<b>c" becomes "abc".
				 if( text.length() == autoCmp_End+1)
				 {
					 text = text.substring(0, autoCmp_Start)+ text.substring(autoCmp_Start+1, autoCmp_End);
				 }
				 else
				 {
					 text = text.substring(0, autoCmp_Start)+ 
						text.substring(autoCmp_Start+1, autoCmp_End) +
						text.substring(autoCmp_End+1);	
				 }
			}

			if(setHilite)
			{
				mSpanSB.clear();
				mSpanSB.append(text);
				// Because '<' is removed, later indices shift left by one. For "hel<lo>" (start 3,
				// end 6), the stripped text is "hello", the exact-word span covers 0–3 and the
				// completion span covers 3–5, which is "lo".
				if(-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) 
				{
					mSpanSB.setSpan(mHTCIMEInfo.EXACTWORD_SPAN, 0, autoCmp_Start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSpanSB.setSpan(mHTCIMEInfo.FG_EXACTWORD_SPAN, 0, autoCmp_Start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSpanSB.setSpan(mHTCIMEInfo.getSapnBGColor(), autoCmp_Start, autoCmp_End-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSpanSB.setSpan(mHTCIMEInfo.getSapnFGColor(), autoCmp_Start, autoCmp_End-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					// Without markers, the whole word gets the exact-word highlight.
					mSpanSB.setSpan(mHTCIMEInfo.EXACTWORD_SPAN, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSpanSB.setSpan(mHTCIMEInfo.FG_EXACTWORD_SPAN, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}	
				mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
				// imEditWordLen tracks the composing length, and the commit branch sets it back to
				// 0.
				mIMData.imEditWordLen =  text.length();
			}
			else
			{
				mHTCIMM.commitText(text, text.length());
				mSpanSB.clear();
				mIMData.imEditWordLen = 0;
			}		
    	}	
	}
	
    /**
     * True when the inline candidate is not the one the IME proposed, e.g. after backspace pasted
     * exactWordPos 0 while idxIMEAdvised was 1.
     */
    @Override
    boolean isSuggestionRejected()
    {
        return (mHTCIMEInfo.idxIMEAdvised != mHTCIMEInfo.idxPastedCand);
    }

	/**
	 * Uses the same marker test as replaceInlineString; word must not be null, and every caller
	 * checks this first.
	 */
	protected boolean isAutoCompleted(String word)  
    {
        int autoCmp_Start = word.indexOf('<');
        int autoCmp_End = word.indexOf('>');
        return ((-1 != autoCmp_Start  && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) );
    }

	/**
	 * Moves up to 30 characters before the cursor into the engine without building candidates per
	 * symbol, then builds once. In one batch edit it deletes exactly the characters read and
	 * writes them back as an inline candidate.
	 */
	void handleTextBeforeCursor()
	{ 
		InputConnection ic = mHTCIMM.getCurrentInputConnection();
		if(ic == null)
		{
			Log.w(CLASS_NAME, "[handleTextBeforeCursor] null inputConnection");
			return;
		}
		
		CharSequence cs = mHTCIMM.getTextBeforeCursor(30);
		if(cs == null)
		{
			Log.w(CLASS_NAME, "[handleTextBeforeCursor] getTextBeforeCursor return null.");
			return;
		}

		String fieldText = cs.toString();
		for(int i = 0; i < fieldText.length(); i++)
		{
			int cp = fieldText.codePointAt(i);
			nativeAddSymbolOnly(cp, Character.isLowerCase(cp)? QW_SLMODE_CMPLT_PRMT_POINT: 1);
		}
		nativeBuildCandList();
		
		try
		{
			ic.beginBatchEdit();
			ic.deleteSurroundingText(fieldText.length(), 0);
			candidate_count = rebuildHTCIMEInfo(ic);
			ic.endBatchEdit();
		}
		catch (AndroidException e){ e.printStackTrace(); }
		
	}
	
    /**
     * buildWCL_QW first pastes the IME's proposal; it is then replaced by the exact word, so the
     * restored text reappears as typed rather than as a completion.
     */
    int rebuildHTCIMEInfo(InputConnection inputConnection) throws AndroidException
    {
        int ret = buildWCL_QW(inputConnection);
        if(ret > 0)
        {
            mHTCIMEInfo.idxPastedCand = mNativeInfo.exactWordPos;
            mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
            replaceInlineString(inputConnection, mDummyString, mPasteCandString, true);
        }
        return ret;
    }
    
	/**
	 * The empty overrides turn off the superclass's length-based switching of spell check and
	 * selection-list mode.
	 */
	public class NativeInfo extends XT9IME.NativeInfo 
	{
		public NativeInfo()
		{		
			super();
		}
		@Override
		protected void spellCheckModeByEWLen(boolean isDelete)
		{
		}
		@Override
		protected void selLstModeByEWLen(boolean isDelete)
		{
		}
		/**
		 * Picks the dictionary type: 0 when QWERTY prediction is off, 2 for input method types 2,
		 * 17 and 21 (with the URL listener), 3 for type 5 (with the e-mail listener), and 1
		 * otherwise. The listener is cleared first, so every other case runs without one.
		 */
		@Override
		protected void hanldeDBContentSensitive()
		{
            XT9IMEAutoComplete.this.mHTCIMEInfo.mPDSwitch.setOnDiagnoseListener(null) ;
			if(!HTCIMMData.mQWERTYPrediction)
			{
				mCurrMdbType = 0;
			}
			else
			{
				switch(XT9IMEAutoComplete.this.mHTCIMMData.mInputMethodType)
				{				
					case 2:
					case 17:
					case 21:
						mCurrMdbType = 2;
                        Log.i("ImeDebug","[hanldeDBContentSensitive]  set PDSwitch's OnDiagnoseListener for Url4PDSwitch");
                        XT9IMEAutoComplete.this.mHTCIMEInfo.mPDSwitch.setOnDiagnoseListener(new Url4PDSwitch()) ;
						break;
					case 5:
						mCurrMdbType = 3;
                        Log.i("ImeDebug","[hanldeDBContentSensitive]  set PDSwitch's OnDiagnoseListener for Email4PDSwitch");
                        XT9IMEAutoComplete.this.mHTCIMEInfo.mPDSwitch.setOnDiagnoseListener(new Email4PDSwitch()) ;
						break;
					default:
						mCurrMdbType = 1;
						break;
				}
			}
			XT9IME.nativeSetMDB(mCurrMdbType);
		}
	}
	/**
	 * Fixes the completion highlight: both getters always return the auto-complete spans, and
	 * reset makes them current again.
	 */
	protected class HTCIMEInfo extends XT9IME.HTCIMEInfo 
	{
		public static final int AUTOCOMPLETE_HILITE_COLOR = 0xE680D040;
		public static final int FG_AUTOCOMPLETE_HILITE_COLOR = 0xFFFFFFFF;
		/**
		 * One span instance of each kind is reused for every highlight.
		 */
		private final BackgroundColorSpan AUTOCOMPLETE_SPAN = new BackgroundColorSpan(AUTOCOMPLETE_HILITE_COLOR);
		private final ForegroundColorSpan FG_AUTOCOMPLETE_SPAN = new ForegroundColorSpan(FG_AUTOCOMPLETE_HILITE_COLOR);

		protected HTCIMEInfo() 
		{
			super();
		}

		@Override
		public void reset() 
		{
			super.reset();
			currentBgSpan = AUTOCOMPLETE_SPAN;
			currentFgSpan = FG_AUTOCOMPLETE_SPAN;
		}
		@Override
		protected BackgroundColorSpan getSapnBGColor() {
			return AUTOCOMPLETE_SPAN;
		}
		@Override
		protected ForegroundColorSpan getSapnFGColor() {
			return FG_AUTOCOMPLETE_SPAN;
		}
  	}
    public class Url4PDSwitch implements PDSwitch.OnDiagnoseListener
    {
        static final String CLASS_NAME = "Url4PDSwitch";
        static final String WWW = "www.";
        static final String HTTP = "http://";
		@Override
		public void noiseFilter(SpannableStringBuilder befCursorText)
		{
			String tmp = befCursorText.toString().toLowerCase();
			int pos = tmp.indexOf(WWW);
			if(pos != -1)
			{
				pos = pos + WWW.length();
			}
			else
			{
				pos = tmp.indexOf(HTTP);
				if(pos != -1)
					pos = pos+ HTTP.length();
			}

			if(pos != -1)
			{
				befCursorText.delete(0, pos);	
			}
			
            if(befCursorText.length()>0)
            {
                BackgroundColorSpan[] bgsp_arr = befCursorText.getSpans(0, befCursorText.length(), BackgroundColorSpan.class);
                ForegroundColorSpan[] fgsp_arr = befCursorText.getSpans(0, befCursorText.length(), ForegroundColorSpan.class);
                for (int i = 0; i < bgsp_arr.length; i++) 
                {
                    if(bgsp_arr[i].getBackgroundColor() == XT9IMEAutoComplete.this.mHTCIMEInfo.getSapnBGColor().getBackgroundColor() &&
                        fgsp_arr[i].getForegroundColor() == XT9IMEAutoComplete.this.mHTCIMEInfo.getSapnFGColor().getForegroundColor())
                    {
                        int start = befCursorText.getSpanStart(bgsp_arr[i]);
                        befCursorText.delete(start, befCursorText.length());
                        break;
                    }
                } 
            }
			   
		}

		/**
		 * A candidate inline with return always gives true. Without a candidate, text ending in a
		 * letter or digit gives false. Otherwise the answer is true only below the threshold: with
		 * base 5, length 4 gives true and length 5 false for an ordinary key, while backspace
		 * raises the limit to 6, so length 5 gives true.
		 */
		@Override
		public boolean judge(SpannableStringBuilder befCursorText, int keyType)
		{
			 if(mPasteCandString == null && befCursorText.length()>0)
			 {
				 char lastCh = befCursorText.charAt(befCursorText.length()-1);
				 if(Character.isLetterOrDigit(lastCh))
				 {					 	
					 return false; //ends with a letter or digit
				 }
			 }

			 int maxLenToDoPD = MaxLenToDoPD;
			 switch(keyType)
			 {
			 	case 103: // backspace
					maxLenToDoPD++;
					break;
				case 105: // return
					if(mPasteCandString != null)
					{
						return true;
					}
					else
					{
						maxLenToDoPD++;	
					}
					break;
				default:
					break;
			 }
			 
			 if( befCursorText.length() < maxLenToDoPD)
			 {
			 	return true;
			 }
			 
			 return false;
		}
    
    }
    public class Email4PDSwitch implements PDSwitch.OnDiagnoseListener
    {
        static final String CLASS_NAME = "Email4PDSwitch";
        static final char AT = '@';
		@Override
		public void noiseFilter(SpannableStringBuilder befCursorText)
		{
			 int pos = befCursorText.toString().indexOf(AT);
			 if(pos != -1)
			 {
			 	befCursorText.delete(0, pos);
			 }
			 else
			 {
			 	befCursorText.delete(0, befCursorText.length());
			 }

            if(befCursorText.length()>0)
            {
                BackgroundColorSpan[] bgsp_arr = befCursorText.getSpans(0, befCursorText.length(), BackgroundColorSpan.class);
                ForegroundColorSpan[] fgsp_arr = befCursorText.getSpans(0, befCursorText.length(), ForegroundColorSpan.class);
                for (int i = 0; i < bgsp_arr.length; i++) 
                {
                    if(bgsp_arr[i].getBackgroundColor() == XT9IMEAutoComplete.this.mHTCIMEInfo.getSapnBGColor().getBackgroundColor() &&
                        fgsp_arr[i].getForegroundColor() == XT9IMEAutoComplete.this.mHTCIMEInfo.getSapnFGColor().getForegroundColor())
                    {
                        int start = befCursorText.getSpanStart(bgsp_arr[i]);
                        befCursorText.delete(start, befCursorText.length());
                        break;
                    }
                } 
            }

		}

		/**
		 * Applies the same rules as Url4PDSwitch.judge to the text left by the e-mail filter.
		 */
		@Override
		public boolean judge(SpannableStringBuilder befCursorText, int keyType)
		{
			if(mPasteCandString == null && befCursorText.length()>0)
			{
				 char lastCh = befCursorText.charAt(befCursorText.length()-1);
				 if(Character.isLetterOrDigit(lastCh))
				 {					 	
					 return false; //ends with a letter or digit
				 }							
			}

			int maxLenToDoPD = MaxLenToDoPD;
			 switch(keyType)
			 {
			 	case 103: // backspace
				{
					maxLenToDoPD++;
					break;
				}
				case 105: // return
				{
					if(mPasteCandString != null)
					{
						return true;
					}
					else
					{	
						maxLenToDoPD++;	
					}
					break;
				}
				default: 
					break;
			 }
			 
			 if( befCursorText.length() < maxLenToDoPD)
			 {
			 	return true;
			 }
			 
			 return false;
		}
    }	
}
