package com.htc.android.htcime.XT9IME;
import android.os.SystemClock;
import android.util.AndroidException;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.R;

import junit.framework.Assert;

public class XT9IME implements IHTCIM {

	protected boolean mNonwordDelFlag;
	protected class Position {
		public int x;
		public int y;
		public Position(int pos_x,int pos_y){
			x=pos_x;
			y=pos_y;
		}
	}
	protected boolean mQW_DsblPd_Word;

	public static final CharSequence[] P12L1Text;
	protected boolean mAddWord;
	protected int candidate_count;
	protected NativeInfo mNativeInfo;
	protected HTCIMEInfo mHTCIMEInfo;
	protected boolean mSpellCorrect;
	protected boolean mNextWordPredict;
	protected boolean mAutoAppend;
	protected boolean mAutoSubstitute;
	protected boolean mWordComplete;
	protected boolean mMultitapWordComplete;
	protected String mPasteCandString;
	protected String mDummyString;
	protected int mMode ;
	protected boolean mWCLSelChange;
	protected boolean mWCLDisplay;
	private int mMultiTapInputSequIndex;
	protected static long mLastSpaceTime = 0;
	
	static private int sCurrKbdID=0;
	
	private boolean enableOnFlyAddWord;

	HTCIMData mIMData = new HTCIMData();
	HTCIMEService mHTCIMM = null;
	HTCIMMData mHTCIMMData = null;
	InputConnection mInputConnection = null;

	protected int mShiftState;
	public boolean handleMultitapKeyDown(InputConnection inputConn,int keyIndex,KeyEvent event,int sip_state) throws AndroidException
	{
		boolean bRet=true;
		int realKey=mapXT9KeyIndexToKeyCode(sip_state,keyIndex);
		// A -1 key code means the index has no mapping; the key is still reported as handled.
		if(-1==realKey){
			return bRet;
		}
		switch(realKey)
		{
		case KeyEvent.KEYCODE_DEL: //delete 		
			if(mPasteCandString==null)
			{
				mMultiTapInputSequIndex=0;
				doNormalKey(KeyEvent.KEYCODE_DEL);
			}
			else if(mMultitapWordComplete || mWCLDisplay)
			{
				nativeSetMultiTapDone();
				nativeClearOneSymb();
				mHTCIMEInfo.setSpanBGColor(mHTCIMEInfo.TYPED_SPAN);
				mHTCIMEInfo.setSpanFGColor(mHTCIMEInfo.FG_TYPED_SPAN);
				candidate_count = buildWCL(inputConn);
				if(mPasteCandString==null){
					//do nothing
				}else{
					mNonwordDelFlag=true;
					nonWordNoSuggestionVibrate(candidate_count, mPasteCandString);
					replaceInlineString(inputConn,mDummyString,mPasteCandString,true);
					mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived,0);
				}
			}else {
				int len = mPasteCandString.length();
				if(len > 0){

					// Without word completion or a list, backspace drops the last character and
					// commits the rest as final text, then clears the engine.
					String sTemp = (String) mPasteCandString.subSequence(0, len-1);
					replaceInlineString(inputConn,"",sTemp,false);
					addWordToUDBBuffer(sTemp);
				}
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}
			break;
		case KeyEvent.KEYCODE_SPACE: //space
			if(mPasteCandString!=null)
			{
				// With multi-tap word completion the engine records the selection. Otherwise the
				// word is buffered and the UDB updated here.
				if(mMultitapWordComplete)
					nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
				else {
					addWordToUDBBuffer(mPasteCandString);
					updateUDB();
				}
				replaceInlineString(inputConn,"",mPasteCandString+" ",false);
				mIMData.passUpdateSelection = true;
				//Clear Multi-Tap IME buffer 
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}
			else{
				updateUDB();
				if(mInputConnection!=null){
					// The batch groups the delete and the ". " insertion so the editor sees one
					// change.
					mInputConnection.beginBatchEdit();
					if(!doubleSpaceForPreiod(mInputConnection)){
						showInlineContent(mInputConnection," ",true);
					}else{
						mInputConnection.deleteSurroundingText(1, 0);
						showInlineContent(mInputConnection, ". ", true);
					}
					mInputConnection.endBatchEdit();
					
				}
			} 
			// The time is recorded after either branch. The field is static, so all instances
			// share it.
			mLastSpaceTime = SystemClock.uptimeMillis();
			break;
		case KeyEvent.KEYCODE_ENTER: //enter	 		
			if(mPasteCandString!=null)
			{
				if(mMultitapWordComplete)
					nativeSelWordDone(mHTCIMEInfo.idxPastedCand);
				else{
					addWordToUDBBuffer(mPasteCandString);
					updateUDB();
				}
				// With a pending word, Enter only commits it; a newline is sent only when nothing
				// is pending.
				replaceInlineString(inputConn,"",mPasteCandString,false);
				mIMData.passUpdateSelection = true;
				//Clear Multi-Tap IME buffer 
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}else{
				doNormalKey(KeyEvent.KEYCODE_ENTER);
				updateUDB();
			}
			break;
		default: /*multi-tap key*/	
			nativeProcessKey(realKey);	
			if(!mMultitapWordComplete && !mAddWord && !mWCLDisplay)
			{
				mHTCIMEInfo.idxPastedCand=nativeGetActiveWordIndex();
				mPasteCandString=nativeGetCandString(mHTCIMEInfo.idxPastedCand);
				replaceInlineString(inputConn,"",mPasteCandString,true);
			}else{
				candidate_count = buildWCL(inputConn);
			}
			break;
		}

		return bRet;
	}

	public static final CharSequence[] Xt9P20L1Text;
	public boolean handleSIPKeyLongPress(InputConnection inputConn,int keyIndex,KeyEvent event,int sip_state) throws AndroidException{
		boolean bHandle=true;
		int realKey=mapXT9KeyIndexToKeyCode(sip_state,keyIndex);
		// A long-press Enter is handled like a normal XT9 key press.
		if (KeyEvent.KEYCODE_ENTER ==realKey){
			HandleXT9Key(inputConn,keyIndex,event,sip_state);
			return bHandle;
		}
		else if (KeyEvent.KEYCODE_DEL ==realKey){
			if(mPasteCandString!=null)    
			{ 
				// If the shown word came from substitution, a long-press delete first reverts it
				// to the plain candidate instead of removing a symbol.
				String sTemp = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
				if(sTemp!=null){
					sTemp=mPasteCandString;
					nativeDisableSubstituteString(mHTCIMEInfo.idxPastedCand);
					mPasteCandString=nativeGetCandString(mHTCIMEInfo.idxPastedCand);
					replaceInlineString(inputConn,sTemp,mPasteCandString,true);
				}else{
					nativeClearOneSymb(); 
					candidate_count = nativeGetCandCount();
					if(candidate_count>0)
					{
						mHTCIMEInfo.idxEngAdvised = nativeGetActiveWordIndex();
						mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.idxEngAdvised;
						mHTCIMEInfo.idxPastedCand=mHTCIMEInfo.idxEngAdvised;
						mHTCIMEInfo.idxWCLActived=-1;
						mPasteCandString=nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
						if(mPasteCandString==null)
							mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
						replaceInlineString(inputConn,mPasteCandString,mPasteCandString,true);
					}
					else
					{ 
						// When no candidates are left, the inline text is cleared and every index
						// is reset to -1.
						replaceInlineString(inputConn,mPasteCandString,"",true);
						mPasteCandString = null;
						mHTCIMEInfo.idxEngAdvised = -1;
						mHTCIMEInfo.idxIMEAdvised = -1;
						mHTCIMEInfo.idxPastedCand = -1;
						mHTCIMEInfo.idxWCLActived = -1;

					}    
					mHTCIMM.setWCLTextByID("",0,0);
					mWCLDisplay=false;
				}

			} 
			else{
				inputConn.deleteSurroundingText(1, 0);
			}
			return bHandle;
		}
		else{
			// sip_state 0 reads Xt9P20L1Text and 1 reads P12L1Text, both by keyIndex. Only the
			// first character is added. An empty entry adds nothing but still rebuilds the list.
			switch (sip_state){
			case 0:{
				CharSequence longPressChar=Xt9P20L1Text[keyIndex];
				if(longPressChar.length()>0){
					nativeAddSymbol(longPressChar.charAt(0));
				}
				candidate_count = buildWCL(inputConn);
				break;
			}
			case 1:{
				CharSequence longPressChar=P12L1Text[keyIndex];
				if(longPressChar.length()>0){
					nativeAddSymbol(longPressChar.charAt(0));
				}
				candidate_count = buildWCL(inputConn);
				break;
			}
			default:
				break;

			}
		}
		return bHandle;
	}

	public boolean handleCMPQWKeyPB(InputConnection inputConn,int ucode,Position pos,KeyEvent event) throws AndroidException{
		boolean bHandle=false;
		boolean needSetCap;
		// Input method type 19 always takes the direct-commit branch, whatever the mode.
		boolean bNonTextField = (19 == mHTCIMMData.mInputMethodType)?true:false;
		if( (1==mMode
				||mMultitapWordComplete|| mAddWord || mWCLDisplay)
				&& !bNonTextField ){
			needSetCap=false;
			// The engine's shift mode is changed for this one symbol so its case matches the typed
			// character: uppercase under state 1 uses mode 2, lowercase under state 2 or 3 uses
			// mode 1.
			if(Character.isUpperCase(ucode))
			{
				if(mShiftState==1 ){
					needSetCap=true;
					nativeSetShiftMode(2);
				}           
			}
			else{
				if(mShiftState==3 
						|| mShiftState==2){
					needSetCap=true;
					nativeSetShiftMode(1);
				}
			}
			// The entry the user moved to in the list is locked before the next symbol is added.
			// The flag is cleared so this happens once per move.
			if(mWCLSelChange && mWCLDisplay){
				nativeLockWord(mHTCIMEInfo.idxWCLActived);
				mWCLSelChange=false;	
			}
			nativeAddSymbol(ucode);	

			candidate_count = buildWCL(inputConn);
			if (1!=mMode){
				nonWordNoSuggestionVibrate(candidate_count, mPasteCandString);
				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived,0);
			}

			// restore the shift state after a temporary case change
			if(needSetCap)
				nativeSetShiftMode(mShiftState==2?3:mShiftState);
		}
		else
		{ 
			// Direct commit: the typed character is appended to any pending word, committed and
			// buffered for the UDB, and the engine is cleared.
			if(mPasteCandString!=null){
				String newPastStr = mPasteCandString + String.valueOf((char)ucode);
				addWordToUDBBuffer(newPastStr);

				replaceInlineString(inputConn,"",newPastStr,false);
				nativeClearAllSymb();
				clearWCL();
				mPasteCandString=null;
			}else{
				String newPastStr = "" + String.valueOf((char)ucode);
				addWordToUDBBuffer(newPastStr);
				replaceInlineString(inputConn,"",newPastStr,false);
			}
		}
		return bHandle;
	}
	public boolean handleSIPKeyDown(InputConnection inputConn,int keyIndex,KeyEvent event,int sip_state) throws AndroidException {
		boolean bHandle;
		// Mode 1 uses XT9 key handling; every other mode is multi-tap.
		if ( 1==mMode ){
			bHandle=HandleXT9Key(inputConn,keyIndex,event,sip_state);
		}
		else{
			bHandle=handleMultitapKeyDown(inputConn,keyIndex, event,sip_state);

		}
		return bHandle;
	}
	public boolean handleFNKeyDown(InputConnection inputConn, int FnInfo, KeyEvent event) throws AndroidException {

		int fn_val;
		// FnInfo packs the function id in bits 16-23 and its value in the low 16 bits; for example
		// 0x000A0002 gives fn_id 10 and fn_val 2, and the top byte is ignored.
		int fn_id = ((0x00FF0000)& FnInfo)>>16;
		fn_val = (0x0000FFFF) & FnInfo;
		switch (fn_id){
		case 1: // shift
			mShiftState=fn_val&0xff;
			// Shift state 2 is passed to the engine as 3; every other state goes through
			// unchanged. The same mapping restores the state after a one-key case change.
			nativeSetShiftMode(mShiftState==2?3:mShiftState);	
			break;
		case 3: // keyboard page
			nativeSetKbdPage(fn_val);
			break;
		case 2: // smart capitalization
			if(!mHTCIMEInfo.mPDSwitch.diagnose(mHTCIMM, 100))
			{
				mHTCIMEInfo.smartCAP.begin();
				mHTCIMEInfo.smartCAP.end();
			}
			break;	
		case 4:
			if(mPasteCandString!=null)
				showInlineContent(mInputConnection,mPasteCandString,true);
			clearWCL();
			break;
		case 5: // spell check
			mSpellCorrect = (1==fn_val)?true:false;	
			nativeEnableSpellCheck(mSpellCorrect);
			mNativeInfo.mSpellCheckState = (1==fn_val)?1:0 ;
			break;
		case 6: // next word prediction
			mNextWordPredict = (1==fn_val)?true:false;
			nativeSetWordPredict(fn_val);
			break;
		case 7: // auto append
			mAutoAppend = (1==fn_val)?true:false;
			nativeSetAutoAppend(fn_val);
			break;
		case 8:{ // auto substitution
			mAutoSubstitute = (1==fn_val)?true:false;
			nativeSetAutoSubstitute(fn_val,17);
		}
		break;
		case 9: // word completion
			mWordComplete = (1==fn_val)?true:false;
			nativeSetWordComplete(fn_val);
			break;
		case 10: // input mode
			mNativeInfo.mSelLstMode= 0;
			nativeSetSelLstMode(0);
			mMode = fn_val;
			nativeSetInputMode(fn_val);

			break;
		case 11: // select a candidate
			if ( fn_val < candidate_count){
				if(mHTCIMEInfo.isIMFAutoCompletion){
					mHTCIMM.getCurrentInputConnection().commitCompletion(
							mHTCIMEInfo.IMFcompletions[fn_val]);
					clearWCL_GC();
				}else{  // Original XT9 extract candidates from XT9
					if(mPasteCandString!=null)
					{
						mPasteCandString= nativeGetSubstituteString(fn_val);
						if(mPasteCandString == null){
							mPasteCandString=pureCandStr( nativeGetCandString(fn_val) );
							//Check and add word for phone and qwerty keyboard for UDB
							String customWord = mPasteCandString;
							// A trailing character that is neither a letter nor a digit is dropped
							// before the UDB lookup, so "hello!" is checked and saved as "hello".
							if(!Character.isLetter(customWord.charAt(customWord.length()-1)) 
									&& !Character.isDigit(customWord.charAt(customWord.length()-1)))
								customWord = customWord.substring(0,customWord.length()-1);

							if((mHTCIMMData.mOrientation==0 
									&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 2) 
									|| (mHTCIMMData.mOrientation==1 
											&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) ){
								// Only on these keyboards is saving limited to picking the exact
								// typed entry; elsewhere any unknown word picked outside mode 1 is
								// saved.
								if(fn_val == mNativeInfo.exactWordPos && !this.isKnowWord(customWord)){
									this.nativeUDBAddWord(customWord.toCharArray(), customWord.length());
									HTCIMMData.sBackupManager.dataChanged();
									this.showToast(customWord+ mHTCIMM.getBaseContext().getResources().getString(R.string.wcl_popup_msg_saved));
								}
							}else if(mMode != 1 && !isKnowWord(customWord)){
								this.nativeUDBAddWord(customWord.toCharArray(), customWord.length());
								HTCIMMData.sBackupManager.dataChanged();
								this.showToast(customWord+ mHTCIMM.getBaseContext().getResources().getString(R.string.wcl_popup_msg_saved));
							}
						}

						try { // UDB update will shift string position, so set the inline string before nativeSelWordDonePure.
							replaceInlineString(inputConn,"",mPasteCandString,false);
						} catch (AndroidException e) {
							e.printStackTrace();
						}
						// Must follow replaceInlineString; see the comment above the try block.
						nativeSelWordDonePure(fn_val);
						promoteLowerCaseFREQ(fn_val, mPasteCandString);// update UDB frequency
						clearWCL();
						mPasteCandString=null;
					}
				}
			}
			break;
		case 12: // multi-tap word completion
			mMultitapWordComplete = (1==fn_val)?true:false;
			break;
		case 13: // add-word mode
		{
			if (fn_val == 0){ 
				// While a word is being added, word completion is off. On exit it goes back to
				// mWordComplete. fn_val 1 saves, 2 discards, and any other value fails the
				// assertion.
				mAddWord = true;
				nativeSetWordComplete(0);
			}
			else { // add-word end
				mAddWord = false;
				if (mWordComplete)
					nativeSetWordComplete(1);
				else 
					nativeSetWordComplete(0);

				if(fn_val == 1 ){ // Double-Click: SAVE in InlineString
					try {
						if(mPasteCandString!=null){
							//Clear Add-Word State.
							replaceInlineString(inputConn,"",mPasteCandString,false);
							mPasteCandString=null;
						}
					} catch (AndroidException e) {
						e.printStackTrace();
					}
					// The word is stored by index only when the list is showing and not empty.
					if (mWCLDisplay && candidate_count>0){
						nativeUDBAddWordByIdx(mHTCIMEInfo.idxPastedCand);
						HTCIMMData.sBackupManager.dataChanged();
					}
				}
				else if (fn_val == 2){ // ABANDON All change(s)
					try {
						if(mPasteCandString!=null){
							replaceInlineString(inputConn,"","",false);
							mPasteCandString=null;
						}
					} catch (AndroidException e) {
						e.printStackTrace();
					}
				}
				else {
					Assert.assertTrue("T9InputMethod_onKeyDown_"
							+ "set  add-word mode [Error case]", false);
				}
				nativeClearAllSymb();
			} 
		}
		break;
		case 15: // language
			nativeSetLanguage(fn_val);
			break;
		case 16: // cancel
			if(mPasteCandString!=null)
				showInlineContent(mInputConnection,mPasteCandString,true);
			nativeClearAllSymb();
			clearWCL();
			mPasteCandString=null;
			break;
		case 17: // terminal key
			handleTerm(inputConn, fn_val);
			break;		
		case 18: // move the active word in the word choice list
			mHTCIMEInfo.idxWCLActived =fn_val;
			// In WCL mode 3 or with a hardware keyboard, moving the selection rewrites the inline
			// word at once. This needs at least two candidates.
			if(mHTCIMM.mHTCIMMView.getWCLMode() == 3 ||
					mHTCIMMData.mbUseHWkeyboard){
				if(mWCLDisplay && candidate_count>1){
					try {
						mPasteCandString = getCandString(mHTCIMEInfo.idxWCLActived);
						replaceInlineString(mInputConnection, mPasteCandString, mPasteCandString,true);
						mWCLSelChange=true;
						mHTCIMMData.mWCLIdx[0]=mHTCIMEInfo.idxWCLActived;
						mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
					} catch (AndroidException e) {
						e.printStackTrace();
					}   	
				}
			}else{
				moveWCLWord(mInputConnection,fn_val);
			}
			break;
		case 20: // UDB update
			updateUDB();
			break;
		case 21: // multi-tap / ambiguous mode
			mNativeInfo.mSelLstMode = 0;			
			nativeSetSelLstMode(0);	
			mMode = fn_val;
			// Mode 2 is multi-tap, which restarts the tap sequence. Any other value selects
			// ambiguous mode with word completion from mWordComplete.
			if(2 == fn_val ){
				nativeSetMultiTapMode();
				if(mMultitapWordComplete)
					nativeSetWordComplete(1);
				mMultiTapInputSequIndex=0;
			}else{
				nativeSetAmbigiousMode();							
				nativeSetWordComplete(mWordComplete? 1 : 0);
			}
			break;
		case 22: // keyboard set
			sCurrKbdID = fn_val;
			nativeSetKbdInfo(fn_val, 0);
			onKDBChange(fn_val);
			// Masked values 0x0C00 and 0x0D00 turn word stems off; all other keyboards turn them
			// on. The completion point is 2 either way.
			if((fn_val&0xff00)==3072 || (fn_val&0xff00)==3328){
				nativeSetWordCompletePoint(2);
				nativeEnableWordStem(0);	
			}else{
				nativeSetWordCompletePoint(2);
				nativeEnableWordStem(1);
			}

			break;
		case 23: // prediction switches packed as bit flags
			// Each switch is one bit of fn_val: bit 0 spell check, bit 1 next-word prediction, bit
			// 2 auto append, bit 3 auto substitute, bit 4 word completion, bit 5 multi-tap word
			// completion. For example 0x11 turns on spell check and word completion and turns the
			// rest off.
			int tmp = fn_val&0x00000001;
		
			mSpellCorrect = (1==tmp)?true:false;	
			nativeEnableSpellCheck(mSpellCorrect);
			mNativeInfo.mSpellCheckState = (1==tmp)?1:0 ;
			
			tmp = fn_val & 0x00000002;
			mNextWordPredict = (tmp !=0);
			nativeSetWordPredict((mNextWordPredict)? 1: 0);
			
			tmp = fn_val & 0x00000004;
			mAutoAppend = (tmp !=0);
			nativeSetAutoAppend((mAutoAppend)? 1: 0);
			
			tmp = fn_val & 0x00000008;
			mAutoSubstitute = (tmp !=0);
			nativeSetAutoSubstitute((mAutoSubstitute)? 1: 0,17);
			
			tmp = fn_val & 0x00000010;
			mWordComplete = (tmp !=0);
			nativeSetWordComplete((mWordComplete)? 1: 0);
			
			tmp = fn_val & 0x00000020;
			mMultitapWordComplete = (tmp !=0);
			
			// This orientation and SIP pairing puts the exact typed word at list position 0;
			// otherwise exactWordPos is -1, so the save at the candidate-select step never
			// matches.
			if((mHTCIMMData.mOrientation==0 
					&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 2) 
					|| (mHTCIMMData.mOrientation==1 
							&& mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) ){
				nativeSetExactInList(1);
				mNativeInfo.exactWordPos = 0;
			}
			else {
				nativeSetExactInList(0);
				mNativeInfo.exactWordPos = -1;
			}
			mNativeInfo.hanldeDBContentSensitive();
			// Input method type 18 turns off adding words on the fly.
			if(18==mHTCIMMData.mInputMethodType)enableOnFlyAddWord=false;
			else enableOnFlyAddWord=true;
			
			break;	
		case 24: // multi-tap done
			nativeSetMultiTapDone();
			// Without word completion or a list, finishing a tap commits the pending word.
			// Otherwise the list is refreshed.
			if(!mMultitapWordComplete && !mWCLDisplay){
				if(mPasteCandString!=null)
					addWordToUDBBuffer(mPasteCandString);
				nativeClearAllSymb();
				try {
					if(mPasteCandString!=null)
						replaceInlineString(mInputConnection,"",mPasteCandString,false);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
				mPasteCandString=null;
			}else if(mPasteCandString!=null){
				nonWordNoSuggestionVibrate(candidate_count, mPasteCandString);
				mHTCIMM.setWCLTextByID(mHTCIMEInfo.selectionList, mHTCIMEInfo.idxWCLActived,0);
			}
			// For input type 19 the word is always committed and the list cleared, even after the
			// branch above.
			if(19 == mHTCIMMData.mInputMethodType){
				nativeClearAllSymb();
				try {
					if(mPasteCandString!=null)
						replaceInlineString(mInputConnection,"",mPasteCandString,false);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
				clearWCL();
				mPasteCandString=null;
			}
			break;
		case 26:
			showInlineContent(mInputConnection,"",true);
			nativeClearAllSymb();
			clearWCL();
			mPasteCandString=null;
			break;
		case 36: // delimiter mode
		{
			mHTCIMEInfo.delimiterRule.changeMode(fn_val);
		}
		break;
		case 27: // QWERTY cancel
		{
			mQW_DsblPd_Word = true;
			if(mPasteCandString!=null){
				// The exact typed entry is stored in the UDB before it is committed, using its
				// substitute text when one exists.
				nativeUDBAddWordByIdx(mNativeInfo.exactWordPos);
				HTCIMMData.sBackupManager.dataChanged();
				mPasteCandString=nativeGetSubstituteString(mNativeInfo.exactWordPos);
				if(mPasteCandString==null)
					mPasteCandString=nativeGetCandString(mNativeInfo.exactWordPos);
				try {
					replaceInlineString(inputConn,"",mPasteCandString,false);
				} catch (AndroidException e) {
					e.printStackTrace();
				}
			}
			nativeClearAllSymb();
			clearWCL();
			mPasteCandString=null;	
			break;
		}
		case 28: // QWERTY switch to next match
		{
			if(mPasteCandString!=null){
				// Only on QWERTY, and only when the suggestion was not rejected, does the engine's
				// advised word replace the current one before the commit.
				if(mHTCIMEInfo.isQWERTY() && !isSuggestionRejected() ){
					mHTCIMEInfo.idxPastedCand=mHTCIMEInfo.idxIMEAdvised;
					mPasteCandString=nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
					if(mPasteCandString==null)
						mPasteCandString=nativeGetCandString(mHTCIMEInfo.idxPastedCand);
				}
				replaceInlineString(inputConn,mPasteCandString,mPasteCandString,false);
				mPasteCandString=null;
				nativeClearAllSymb();
				clearWCL();

			}
			break;
		}
		case 29:
			if(mPasteCandString!=null){
				finishComposingText();
				mPasteCandString=null;
				nativeClearAllSymb();
				clearWCL();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
