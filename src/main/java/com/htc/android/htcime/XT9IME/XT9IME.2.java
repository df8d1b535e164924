package com.htc.android.htcime.XT9IME;
import android.os.DeadObjectException;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;

public class XT9IME implements IHTCIM 
{	
	// members
	private static int sCurrKbdID = 0;
	
	/**
	 * Only the low 16 bits of the keyboard ID are compared.
	 */
	public static boolean isQWERTYKDB() {
		int KDB_ID = (sCurrKbdID & 0x0000ffff) ;
		return (KDB_ID == 0x00000D09 || KDB_ID == 0x00000C09);
	}
    
    public static CharSequence[] QWERTY_Text_Lower = null;
    public static CharSequence[] L_QWERTY_Text_Lower = null;
    
    HTCIMData mIMData = new HTCIMData();
    // references
    HTCIMEService mHTCIMM = null;
    HTCIMMData mHTCIMMData = null;
	InputConnection mInputConnection = null;
    
	// others
    protected NativeInfo mNativeInfo;;
	protected HTCIMEInfo mHTCIMEInfo;	
	
	public enum WCLSELECTION 
	{
		WORDS,
		DROP_DOWN_BUTTON,		
		ADD_WORD_BUTTON,
		CLOSE_BUTTON,		
		WCL_ADDWORD_BTN
	};
			    	            
    // miscellaneous
    protected int candidate_count;     
    
    protected int mMode;                   // IME mode  
    protected String mPasteCandString;     // Current word (maybe different from original word)
    protected String mDummyString;    
    
    protected boolean mWCLDisplay;         // if WCL is shown, set to true.    
    protected int mShiftState;	
    
	protected final Position DummyPos;
	
	protected WCLSELECTION mWCLSELECTION;
	
	protected class Position
    {
        public int x;
        public int y;
        
        public Position(int pos_x, int pos_y) {
            x = pos_x;
            y = pos_y;
        }
    }
    ////////////////////////////
    // The high byte of the key code selects the layout, the low bytes the key.
    public boolean onKeyDown(KeyEvent event)
    {
        boolean bHandle = false;          
        
        mHTCIMEInfo.reselectAD.checkPoint(event);
        	
        int keyCode = event.getKeyCode();
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
        
        try
        {   
        	// High bytes not listed leave bHandle false, so the event is not consumed.
        	switch (HiKeyCode)
        	{
        	case 0x00000000:

        		bHandle = handleSystemKeyDown(mInputConnection, LoKeyCode, event);
        		break;
        		
            case 0x03000000:
            	
                // This overload has no touch position, so the shared DummyPos is passed.
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, DummyPos, event, false);	// Portrait    
            	break;
            	
            case 0x06000000:
            	
            	bHandle = handleQWERTYKeyLongPress(mInputConnection, LoKeyCode, event, false);
            	break;

            case 0x08000000:
            	
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, DummyPos, event, true);	// Landscape
            	break;
            	
            case 0x09000000:
            	
            	bHandle = handleQWERTYKeyLongPress(mInputConnection, LoKeyCode, event, true);
            	break;
            	
        	case 0x01000000:

        		bHandle = handleSIPKeyDown(mInputConnection, LoKeyCode, event, 1);
        		break;

    		case 0x04000000:

    			bHandle = handleSIPKeyLongPress(mInputConnection, LoKeyCode, event, 1); 
    			break;
        		
			case 0x02000000:

				bHandle = handleSIPKeyDown(mInputConnection, LoKeyCode, event, 0);
				break;

    		case 0x05000000:

    			bHandle = handleSIPKeyLongPress(mInputConnection, LoKeyCode, event, 0);
    			break;    		
        		
        	case 0x07000000:
            	
            	bHandle = handleFNKeyDown(mInputConnection, LoKeyCode, event);        		
            	break;

        	case 0x0F000000:            	
            	// The cast keeps only the low 16 bits of the key value, and this key is always
            	// reported as handled.
            	handleUnicodeChar(mInputConnection, (char)LoKeyCode, event);
            	bHandle = true;
            	break;
        	}

        } catch (android.util.AndroidException ex) {
            // A handler exception is only printed. bHandle stays false, and the candidate flag is
            // still refreshed below.
            ex.printStackTrace();
        }
        
        // Refreshed after every key, including failed ones, so callers see whether a word is being
        // composed.
        mIMData.imHasCandidate = (null != mPasteCandString);

        return bHandle;        
           
    }
    
    public boolean onKeyUp(KeyEvent event)
    {
    	boolean bHandle = false;
    	
        int keyCode = event.getKeyCode();
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
                    	    		
		// Only system keys are handled on key up here.
		if (HiKeyCode == 0x00000000)
			bHandle = handleSystemKeyUp(mInputConnection, LoKeyCode, event);        	
    	        
        mIMData.imHasCandidate = (null != mPasteCandString);
        
        return bHandle;        
    }	
    
    /**
     * Dispatches on the high byte as onKeyDown(KeyEvent) does, but passes the touch position. Here
     * 0x04000000 and 0x05000000 both go to handleCMPQWKeyPB rather than the SIP long-press
     * handler.
     */
    public boolean onKeyDown(KeyEvent event, int pos_x, int pos_y) 
    {    	
        boolean bHandle = false;          
        
        mHTCIMEInfo.reselectAD.checkPoint(event);
        	
        int keyCode = event.getKeyCode();
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
        
        try
        {   
        	switch (HiKeyCode)
        	{
        	case 0x23000000:

        		bHandle = handleQWERTYKeyAC(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);	// Portrait
        		break;
        		
        	case 0x28000000:

        		bHandle = handleQWERTYKeyAC(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);	// Landscape
        		break;

        	case 0x03000000:
            	
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);	// Portrait    
            	break;
            	
            case 0x08000000:
            	
                bHandle = handleQWERTYKey(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);	// Landscape
            	break;

        	case 0x04000000:
        	case 0x05000000:
        		
        		bHandle = handleCMPQWKeyPB(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event);
        		break;

            case 0x13000000:    		           
            	
            	bHandle = handleQWERTYKey_RegnPD(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);
            	break;

            case 0x18000000:    		           
            	
            	bHandle = handleQWERTYKey_RegnPD(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);
            	break;
        	}

        } catch (android.util.AndroidException ex) {
            ex.printStackTrace();
        }
        
        mIMData.imHasCandidate = (null != mPasteCandString);

        return bHandle;        
    }
    
    public boolean onKeyUp(KeyEvent event, int pos_x, int pos_y) 
    {
        int keyCode = event.getKeyCode();
        int HiKeyCode = keyCode & 0xff000000;
        int LoKeyCode = keyCode & 0x00ffffff;
        
        try
        {
	        switch (HiKeyCode)
	        {
	        case 0x33000000:
	
	    		handleQWERTYKeyUP(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, false);	// Portrait
	    		break;
	    		
	    	case 0x38000000:
	
	    		handleQWERTYKeyUP(mInputConnection, LoKeyCode, new Position(pos_x, pos_y), event, true);	// Landscape
	    		break;
	    		
	        }
        } catch (android.util.AndroidException ex) {
            ex.printStackTrace();        	
        }
        
        mIMData.imHasCandidate = (null != mPasteCandString);
        
        // Always reports the key as not handled, even when a handler ran.
        return false;         
    }
    
    public void onDestroy(){
    	scanArticleForCustomWord_ReceiverUnReg();
    }
    public boolean isActiveRAD(){
    	return (mHTCIMEInfo.reselectAD.isActive());
    }
    
    public boolean needReset_onUpdateSelection(){
    	return (mHTCIMEInfo.reselectAD.needReset_onUpdateSelection());
    }
    public void resetRAD(){
    	mHTCIMEInfo.reselectAD.clear();
    }
    
    public int getIMEStatus() {
    	return 0;
    }
    
    public int expandFullWCL()
    {
    	return 0;
    }
    
	public int getSpellCount() {
		return 0;
	}

	public int getSpellType(int iPos) {
		return 0;
	}

	public String getSpellString(int iPos) {
		return "";
	}

	public int keyRegionCorrect(int keyCode, int pos_x, int pos_y) {
		int	newcode = -1;
		int keyCodeLayoutID  = keyCode & 0xff000000;
		int keyCodeID  = keyCode & 0x00ffffff;

		// Outside mode 1 the key ID is returned uncorrected, with its layout byte stripped.
		if (mMode != 1) {
			return keyCodeID;
		}
		// no correction while the cursor touches a letter or digit
		try {
			// Correction is skipped when no word is being composed and the character beside the
			// cursor is a letter or digit. A failed read is only logged, and correction goes on.
			if ((mPasteCandString == null)) {
				CharSequence preCursorText = mHTCIMM.getTextBeforeCursor(1, 0, 100);
				if(preCursorText != null && preCursorText.length() != 0 && (Character.isLetter(preCursorText.charAt(0)) || Character.isDigit(preCursorText.charAt(0)))){
					return keyCodeID;
				}
					
				CharSequence aftCursorText = mHTCIMM.getTextAfterCursor(1, 0, 100);
				if(aftCursorText != null && aftCursorText.length() != 0 && (Character.isLetter(aftCursorText.charAt(0)) || Character.isDigit(aftCursorText.charAt(0)))){
					return keyCodeID;
				}
			}
		} catch (Exception ex) {
			Log.i("XT9IME", "[keyRegionCorrect]: IMF's mInputConnection.getTextBeforeCursor failed, ex=" + ex);
		} 

		// Key enlargement is turned off while the composing word has fewer than two characters.
		// This method only ever sets the flag and never clears it.
		if(mPasteCandString == null || mPasteCandString.length() < 2)
			disableKeyEnlarge = true;

		switch (keyCodeLayoutID){
		
			case 0x03000000:
		    	newcode = handleQWERTYKey_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), false);
				break;
			
			case 0x08000000:			
				newcode = handleQWERTYKey_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), true);
				break;
			
			case 0x06000000:			
				newcode = handleQWERTYKeyLongPress_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), false);
				break;
			
			case 0x09000000:			
				newcode = handleQWERTYKeyLongPress_RegnCorec(mInputConnection, keyCodeID, new Position(pos_x, pos_y), true);
				break;

		}
		// A layout byte outside the four cases leaves newcode at -1, and -1 is returned.
		keyCodeID = newcode;

		return keyCodeID;
	}
    
    private boolean isAutoCompleted(String word){
    	    	        		
		// Only the first '<' and the first '>' are checked. "ab<c>" is true, while "a>b<c>" is
		// false because its first '>' comes before the '<'.
		int autoCmp_Start = word.indexOf('<');
		int autoCmp_End = word.indexOf('>');
									
		if ( -1 != autoCmp_Start && -1 != autoCmp_End && 
	  			autoCmp_Start < autoCmp_End )
			return true;
		return false;
    }
   
    /**
     * Returns the index of the first key whose label starts with the lower-cased character, or
     * org_key_id if there is none. The label array for the orientation must already be set.
     */
    private int findQwertySIPRegKey(char ch, int org_key_id, boolean isLandScape){
    	CharSequence[] key_text;
    	if(isLandScape)
    		key_text = L_QWERTY_Text_Lower;
    	else
    		key_text = QWERTY_Text_Lower;
    	
    	// lower case
    	char lower_ch = Character.toLowerCase(ch);
        for (int i=0; i<key_text.length; i++)
        	if(key_text[i].length() > 0 && lower_ch == key_text[i].charAt(0))
        		return i;

    	return org_key_id;
    }
        
    ///////////////////////////////////////////////////////////
	// Qwerty
	EnlargeKeyInfo enlargeKeyCache;
	
	boolean disableKeyEnlarge;
	boolean isKeyEnlarge;
	public int handleQWERTYKey_RegnCorec(InputConnection ic, int orgKeyIdx, Position pos, boolean isLandScape)
	{
		int engine_suggested_idx;
		int user_word_idx = 0;
		
		// map  back former kdb keys to new format
		int cand_cnt, real_handle_key = mapQWERTYKdbIndex(orgKeyIdx, isLandScape);
		
		// Reset on every call so a correction from the previous key does not carry over; both key
		// indexes start as the original.
		enlargeKeyCache.reset();
		enlargeKeyCache.SIP_key_orign = orgKeyIdx;
		enlargeKeyCache.SIP_key_corec = orgKeyIdx;
		
		
		// These mapped keys bypass the engine and keep the original index.
		switch (real_handle_key)
		{
		// keys that need no candidate list
		case -1:
		case 100:
		case 102:
		case 103:
		case 104:		
		case 105:
			
			break;
			
		//---------------------------------------------- alphabet keys
		default:
			if(!disableKeyEnlarge)
			{	
				nativeProcessTap(real_handle_key, pos.x, pos.y);
				cand_cnt = nativeGetCandCount();
				engine_suggested_idx = nativeGetActiveWordIndex();
				if (cand_cnt > 0)
				{
					String exacted_word = nativeGetCandString(user_word_idx).toLowerCase();					
					String engine_suggested_word = (engine_suggested_idx == user_word_idx)? 
								exacted_word : nativeGetCandString(engine_suggested_idx).toLowerCase();
													
					if(engine_suggested_idx == user_word_idx){						
						enlargeKeyCache.SIP_key_corec = orgKeyIdx;
						isKeyEnlarge = false;
					}
					else if(engine_suggested_word.startsWith(exacted_word.substring(0, exacted_word.length()-1))){
						enlargeKeyCache.SIP_key_corec = findQwertySIPRegKey(engine_suggested_word.charAt(exacted_word.length()-1), orgKeyIdx, isLandScape);
						isKeyEnlarge = (enlargeKeyCache.SIP_key_corec != orgKeyIdx);
					}
					else{
						enlargeKeyCache.SIP_key_corec = orgKeyIdx;
						isKeyEnlarge = false;
					}
					
					if(isKeyEnlarge){
						// For a corrected key, one symbol is cleared from the engine after the tap
						// above, because the returned key replaces the tapped one.
						nativeClearOneSymb();
					}
					else
					{
						// cache the candidate state
						enlargeKeyCache.cache.cand_cnt = cand_cnt;
						enlargeKeyCache.cache.engSug_Idx = engine_suggested_idx;
					}
					
				}
				else{					
					enlargeKeyCache.SIP_key_corec = orgKeyIdx;
				}			
			}
			else				
				enlargeKeyCache.SIP_key_corec = orgKeyIdx;
			break;		
		}
		
		return enlargeKeyCache.SIP_key_corec;		
	}
	 
	/**
	 * Relies on state left by handleQWERTYKey_RegnCorec for the same key. A corrected tap gets the
	 * original key back; otherwise one engine symbol is cleared and the cache reset. Either way,
	 * enlargement stays off afterwards.
	 */
	public int handleQWERTYKeyLongPress_RegnCorec(InputConnection ic, int orgKeyIdx, Position pos, boolean isLandScape)
	{
		// map  back former kdb keys to new format
		int real_handle_key = mapQWERTYKdbIndex(orgKeyIdx, isLandScape);
		int ret_val;
				
		switch (real_handle_key)
		{
		// keys that need no candidate list
		case -1:
		case 100:
		case 102:
		case 103:
		case 104:
		case 105:		
			ret_val = orgKeyIdx;
			break;
			
		default:
			if(disableKeyEnlarge){
				ret_val = orgKeyIdx;
				break;
			}
			
			if(isKeyEnlarge){
				ret_val = enlargeKeyCache.SIP_key_orign;			
			}
			else{
				ret_val = orgKeyIdx;
				nativeClearOneSymb();
				enlargeKeyCache.reset();				
			}
			//restore cache data
			disableKeyEnlarge = true;
			isKeyEnlarge = false;
			break;
		}
		return ret_val;
	}
	
	public boolean handleQWERTYKeyAC(InputConnection ic, int ucode, Position pos, KeyEvent event, boolean isLandScape)
    throws AndroidException
    {
        boolean bHandle;
        
        // In mode 1, a key goes to the direct handler only when no word is being composed and
        // diagnose returns false; otherwise it feeds the prediction path.
        if (1 == mMode)
        {
        	if((mPasteCandString == null)
        	&& !mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
        		bHandle = handleQWERTYKeyAC_Dscr(ic, ucode, pos, event, isLandScape);
        	else        		
        		bHandle = handleQWERTYKeyAC_Regn(ic, ucode, pos, event, isLandScape);        		
        }
        else
        	bHandle = handleQWERTYKeyAC_Dscr(ic, ucode, pos, event, isLandScape);
            
        return bHandle;
    }
    ///////////////////////////////////////////////////////////
	// Qwerty
	public boolean handleQWERTYKeyAC_Regn(
		InputConnection ic, 
		int ucode, 
		Position pos, 
		KeyEvent event, 
		boolean isLandScape
		) throws AndroidException
	{
		// Bit 23 of the key value flags an auto-corrected key and the low 23 bits hold the
		// character; because the caller masks the value to 24 bits, the flag is 0 or 1. For
		// example, 0x800041 gives flag 1 and key 0x41.
		int autoCorec = ucode >> 23;
		int key = ucode & 0x007fffff;
		
		// remove one char if auto-corrected
		if((autoCorec == 1) && (mPasteCandString != null) 
				&& (mPasteCandString.length() > 0))
		{
			// The composing word and the engine are trimmed by one symbol together so they stay
			// the same length.
			mPasteCandString = mPasteCandString.substring(0, mPasteCandString.length()-1);
			mNativeInfo.selLstModeByEWLen(true);
			mNativeInfo.spellCheckModeByEWLen(true);
		
			nativeClearOneSymb();
		}
		
        if(mPasteCandString != null)
        	mPasteCandString = mPasteCandString.concat(String.valueOf((char)key));
        else
        	mPasteCandString = String.valueOf((char)key);
        // The editor shows the extended word before the engine receives the symbol and the list is
        // rebuilt.
        replaceInlineString(mInputConnection, mDummyString, mPasteCandString, true);
        nativeAddSymbol(key);
        candidate_count = buildWCL_QW(ic);
        
		return true;
	}
    
	// Distraction-Free-Handler
	public boolean handleQWERTYKeyAC_Dscr(
		InputConnection ic, 
		int ucode, 
		Position pos, 
		KeyEvent event, 
		boolean  isLandScape
    	) throws AndroidException
    {
		int autoCorec = ucode >> 23;
		int key = ucode & 0x007fffff;

		// The batch makes the optional deletion and the insertion reach the editor as one change.
		mInputConnection.beginBatchEdit();
		
		// remove one char if auto-corrected
		if(autoCorec == 1){
			// Input type 19 gets a delete key event (67 is KeyEvent.KEYCODE_DEL) instead of a
			// direct text deletion.
			if(19 == mHTCIMMData.mInputMethodType)
			{
				int keyCode = 67;
	            doNormalKey(keyCode);
			}
			else
				mInputConnection.deleteSurroundingText(1, 0);
		}
		
		// Shift state 1 forces lower case; every other state forces upper case.
		replaceInlineString(ic, "", String.valueOf((char)(mShiftState == 1? Character.toLowerCase(key) : Character.toUpperCase(key))), false);
		
		mInputConnection.endBatchEdit();
		
		return true;
	}
    
	/**
	 * Key-up replaces the character typed on key-down. The direct path deletes it from the editor.
	 * The prediction path rolls back substitution and drops it from both the composing word and
	 * the engine before handling the key again.
	 */
	public boolean handleQWERTYKeyUP(
		InputConnection ic, 
		int keyIndex, 
		Position  pos,
		KeyEvent event,
		boolean isLandScape)	
		throws AndroidException
	{
		boolean bHandle = false;
		
		if (1 == mMode)
        {
			if((mPasteCandString == null) 
			&& !mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100)){
				mInputConnection.deleteSurroundingText(1, 0);					
				bHandle = handleQWERTYKey_Dscr(ic, keyIndex, event, isLandScape);
			}
			else{						
				mPasteCandString = mHTCIMEInfo.autoSubstitute.rollBack(mPasteCandString);				
				if (mPasteCandString !=  null)
					mPasteCandString = mPasteCandString.substring(0, mPasteCandString.length() - 1);
				
				nativeClearOneSymb();				
        		bHandle = handleQWERTYKey_Regn(ic, keyIndex, pos, event, isLandScape);
			}
        }
        else {
        	mInputConnection.deleteSurroundingText(1, 0);
        	bHandle = handleQWERTYKey_Dscr(ic, keyIndex, event, isLandScape);
        }
        
        return bHandle; 		
	}    
    
//  ---------------------------------------------------------------------------
    int buildWCL(InputConnection ic)
    throws AndroidException
    {
    	int ret = nativeGetCandCount();;
    	// A DeadObjectException skips the remaining steps, including the selection reset, yet the
    	// count is still returned.
    	try{
	    	if(ret > 0){	    			    		
	    		    		    		    		
	    		if(19 == mHTCIMMData.mInputMethodType)
		 			mHTCIMEInfo.idxEngAdvised = 0;
	    		else
	    			mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
	    		
				// All four indexes start on the same engine-advised candidate; for input type 19
				// that is always 0.
				mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.idxEngAdvised;
				mHTCIMEInfo.idxWCLActived = mHTCIMEInfo.idxEngAdvised;
				mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxEngAdvised;
										    		
	    		if(19 == mHTCIMMData.mInputMethodType)
	    		{
	    			ret = 1;
					mHTCIMEInfo.selectionList = nativeGetCandString(0);	    			
	    		}
	    		else
	    			mHTCIMEInfo.selectionList = nativeGetWCLString();	
	    				    		
				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived, 0);

				mWCLDisplay = true;
										
	    		if(null == mPasteCandString)
	    		{
	    			// A substitute string for the candidate takes precedence; the plain candidate
	    			// is used only when there is none.
	    			mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);	    			
	    			if(mPasteCandString == null)
	    				mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
	    			insertInlineString(ic, mPasteCandString, true);
	    		}
	    		else
	    		{		    			    			
	    			String newStr = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);		    			
	    			if(newStr == null)
	    				newStr = nativeGetCandString(mHTCIMEInfo.idxPastedCand);	    			
	    			replaceInlineString(ic, mPasteCandString, newStr, true);	
	    			mPasteCandString = newStr;
	    		}
	    	}
	    	else
	    	{    	    		
	    		if(mPasteCandString != null)
	    		{	    			
	    			replaceInlineString(ic, mPasteCandString, "", true);
	    			mPasteCandString = null;
	    		}        			
	    		
	    		mPasteCandString = null;
	    		clearWCL();
	    	}			
			
			mWCLSELECTION = WCLSELECTION.WORDS;
		}catch (DeadObjectException e){}
				
		return ret;
    }    
   
}
