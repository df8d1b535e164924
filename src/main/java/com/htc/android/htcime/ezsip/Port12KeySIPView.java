/*
 * Runs the portrait 12-key phone keypad panel. init loads the layout for the current language and
 * records its label and height, and it must run before startInput because it sets mHTCIMM and
 * mHTCIMMData. startInput reconfigures keys, prediction and capitalization for the field type and
 * pushes setup commands to the engine through sendKeyEvent. finishInput restores the saved
 * multitap word-completion flag and saves a hint counter. A touch goes through onKeyDown first,
 * then onClick, or repeatKey while held; onKeyDown stores mKey, whose mXT9IdxMap the other two use
 * to turn the button index into the engine index.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.voice.FieldContext;

import java.util.Locale;

public class Port12KeySIPView extends EZSIPView implements IHTCSIP{

	private static final String TAG = "Port12KeySIPView";

    /**
     * Copy of the global HTCIMMData.mMultitapWordComplete taken in startInput. It is written back
     * in finishInput, on the hide key and on the language key, so changes made during a session
     * are undone.
     */
    private boolean  mInitMultitapWordCompState;
    /**
     * Key from the latest onKeyDown; onClick and repeatKey read its mXT9IdxMap, so it must be set
     * before they run.
     */
    private Keyboard.Key mKey;
    private HTCSIPData mMyData=new HTCSIPData();
    /**
     * True only while the SMS Greek layout is loaded; it decides whether shift is locked off and
     * must be re-enabled on exit.
     */
    private boolean mGreekKB = false;
    /**
     * Private and never reassigned here, so adjustButtons always puts key 63 in the single-panel
     * slot rather than -16.
     */
    private boolean dismissKey = true;
    /**
     * These defaults are partly replaced in init by the loaded keyboard's label and height.
     */
    public Port12KeySIPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyData.sipName = "Portrait Phone Keypad";
        mMyData.sipID = 1;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
    }
    
	@Override
	public void init(HTCIMEService htcIMM) {
		mHTCIMM = htcIMM;
		mHTCIMMData=mHTCIMM.getShareData();       
       
        setKeyboardbyLang(HTCIMMData.mLanguage); 
        mMyData.sipName = mKeyboard.mLabel.toString();
        mMyData.sipHeight = mKeyboard.mTotalHeight;
        setPopupOffset(0, 2);
        // Command bases; mSIP_ID (0x1000000) is ORed with the engine button index in onKeyDown and
        // repeatKey, the same prefix onClick uses.
        mSIP_ID = 16777216; 
        mSIP_LP_ID = 67108864; 
	}
	
	@Override
	public HTCSIPData getSIPData() {
		return mMyData;
	}	

   /**
    * Picks the layout resource for a language id. For ids 6 and 17 switchNativeKeyboard chooses
    * between two layouts and is relied on to leave mKeyboard set, since its mXmlID is read right
    * after.
    */
   private void setKeyboardbyLang(int iSymbolID)
   {
		 int iQWERTSIPxml =R.xml.p12_sip;
		 mEnlargeLowercase = true;      
       switch(iSymbolID)
       {
       	case 0:
       	    if (HTCIMMData.sFeature_CMCC_Request)
       	    {
       	    	iQWERTSIPxml= R.xml.p12_sip_dopod;
       	    }
       	    else
       	    {
       	    	iQWERTSIPxml= R.xml.p12_sip;
       	    }
       		break;            
        case 6:	// Russian
        	// A keyboard from another language is dropped first, so switchNativeKeyboard chooses
        	// among the Russian layouts instead of keeping it.
        	if( mKeyboard != null && mKeyboard.mXmlID != R.xml.p12_sip_rus && mKeyboard.mXmlID != R.xml.p12_sip_enrus )
        	{
        		mKeyboard = null;
        	}
        	switchNativeKeyboard(mLanguageSwitchMode, R.xml.p12_sip_rus, R.xml.p12_sip_enrus);
        	iQWERTSIPxml = mKeyboard.mXmlID;
        	mEnlargeLowercase = false;
            break;
        case 17:	// Greek
        	if( mKeyboard != null && mKeyboard.mXmlID != R.xml.p12_sip_gre && mKeyboard.mXmlID != R.xml.p12_sip_engre && mKeyboard.mXmlID != R.xml.p12_sip_sms_gre)
        	{
        		mKeyboard = null;
        	}
        	// Input method type 26 uses the SMS Greek layout in place of the plain Greek one.
        	if(26 == mHTCIMMData.mInputMethodType){
        		switchNativeKeyboard(mLanguageSwitchMode, R.xml.p12_sip_sms_gre, R.xml.p12_sip_engre);
        	}else{
        		switchNativeKeyboard(mLanguageSwitchMode, R.xml.p12_sip_gre, R.xml.p12_sip_engre);
        	}
        	iQWERTSIPxml = mKeyboard.mXmlID;
        	mEnlargeLowercase = false;
            break;
        default:
        	iQWERTSIPxml= R.xml.p12_sip;
            break;
       }
       
      // The Keyboard is rebuilt only when the resource changes. Starting again on the same
      // language keeps the object and just refreshes its keys.
      if( mKeyboard == null || iQWERTSIPxml != mKeyboard.mXmlID )
      {
      	setKeyboard(new Keyboard(mContext, iQWERTSIPxml));
      }
      else
      {
      	updateKeys();
      }
       
   }
	@Override
	public void startInput() {
		super.startInput();
		spaceType = 1;
		int iSymbolID =HTCIMMData.mLanguage ;
		//Init Cap mode
		mAutoCapMode=mHTCIMMData.mAutoCapMode;
		mInitMultitapWordCompState =  HTCIMMData.mMultitapWordComplete;
      	setKeyboardbyLang(iSymbolID);

		// Checked after the layout is chosen; used by case 26 below, finishInput and the hide key.
		mGreekKB = R.xml.p12_sip_sms_gre == mKeyboard.mXmlID;
		
		setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);

		previewDismiss();
	    // When the language key (-15) exists, its toggle mirrors mLanguageSwitchMode. With the
	    // mode off, the language id sent to the engine becomes 0, so locale and dictionary
	    // commands below carry 0 instead of 6 or 17.
	    Keyboard.Key key= mKeyboard.getKey(-15);	      

		if(null !=key)
		{
			key.setToggle(mLanguageSwitchMode);
			iSymbolID = mLanguageSwitchMode?iSymbolID:0;
		}
		adjustButtons(mKeys);
		AddWordDisableButtons(false);		
		DisableLangSwitchButton(false);
		// Prediction starts from the saved mode, and the listed field types force multitap. Some
		// types change spaceType from 1 to 2 or 3, which setSplitKeyLayout then applies. Type 11
		// disables the language key and type 18 the add-word buttons.
		boolean bPredictive=getPredictionMode();
		switch( mHTCIMMData.mInputMethodType )
		{
		case 2:
			bPredictive=false;
			spaceType = 2;
			break;
		case 5:
			bPredictive=false;
			spaceType = 3;
			break;
		case 11:
			bPredictive=false;
			DisableLangSwitchButton(true);
			break;
		case 17:
			spaceType = 2;
			bPredictive=false;
			break;
		case 18:
			bPredictive=false;
			AddWordDisableButtons(true);
			break;
		case 19:
			bPredictive=false;
			break;
		case 21:
			spaceType = 2;
			bPredictive=false;
			break;
		case 26:
			// Greek keypad starts in upper case with the shift key disabled
			if(mGreekKB){
				mKeyboard.mShiftKey.setEnable(false);
				setIMECapMode(3,false);
			}else{
				mKeyboard.mShiftKey.setEnable(true);
				setIMECapMode(1,false);
			}
			break;
		}
		// Split after the switch so the space type chosen for the field type takes effect; the
		// returned array replaces mKeys.
		mKeys=mKeyboard.setSplitKeyLayout(spaceType);
		clearWCL();
		// Each engine command is a base value ORed with a parameter in the low bits: here the
		// locale, then the dictionary for the language id chosen above.
		sendKeyEvent(GetSysLocale(iSymbolID) | 0x70f0000);
		sendKeyEvent(get12KDBnamebyLang(iSymbolID)| 0x7160000);
		InitialT9Setting();
		InitHTCFeature();
		setStatusIcon();
		setIMECapMode(doAutoCapCheck(1), true);
		setPredictionMode(bPredictive, false);
		loadFeedbackBG(mHTCIMM.getBaseContext());	
		mKeyboard.setImeOptions(mHTCIMMData.mInputFieldAttribute.imeOptions);
		invalidateAll();
	}
	
	@Override
	public void restartInput() {
		
	}

	@Override
	public void finishInput() {
		// Restores the global flag and, for the SMS Greek layout, re-enables shift at cap mode 1
		// so the next layout starts unlocked. Dopod builds save the hint count under
		// "dopod_12key_hint_msg" so the limit in the prediction toggle holds across sessions.
		HTCIMMData.mMultitapWordComplete = mInitMultitapWordCompState;
		
		if (mGreekKB)
		{
			mKeyboard.mShiftKey.setEnable(true);
			setIMECapMode(1,false);
		}
		
		if(HTCIMMData.mIsDopodBuild){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putInt("dopod_12key_hint_msg", HTCIMMData.mDopod12KeyT9HintCount).commit();
		}		
		closing();
	}

	@Override
	public void setStatusIcon() {

	}

	@Override
	public void onCursorChanged() {
		// A forced check recomputes caps from mode 1; otherwise caps follow the current key.
		if(HTCIMMData.mForceAutoCapCheck){
			setIMECapMode(doAutoCapCheck(1),false);			
		}
		else{
			shiftStateCheck();
		}
	}
	
	@Override
	public boolean handleBack() {
		return false;
	}
	
	/**
	 * Cap mode 2 falls back to 1 unless the current key is a letter with prediction off. Delete,
	 * enter (10) and space (32) rerun the auto-cap check. For example, mode 2 on space becomes
	 * doAutoCapCheck(1). setIMECapMode runs only when the mode changes.
	 */
	@Override
	protected void shiftStateCheck()
	{
		if(mCurrentKey!=-1)
		{
			Keyboard.Key key=mKeys[mCurrentKey];
			int keyshiftstate=mShiftState;
			if(mShiftState==2)
				if(!isAlphabet(key) || getPredictionMode())
					keyshiftstate=1;
			switch(key.codes[0]) {
				case -5:
				case 10:
				case 32:
					keyshiftstate=doAutoCapCheck(keyshiftstate);
					break;
			}			
			if(mShiftState!=keyshiftstate)
				setIMECapMode(keyshiftstate,false);
		}
	}
	
	@Override
    public void onClick(int ButtonIndex, int pos_x, int pos_y)
    {    	
		Keyboard.Key key=mKeys[ButtonIndex];
		// map the button to the index the engine expects
		int sendBtnIdx;
		// -999 means the key has no engine mapping, so the raw button index is sent.
		if (mKey.mXT9IdxMap == -999)
			sendBtnIdx = ButtonIndex;
		else
			sendBtnIdx = mKey.mXT9IdxMap;
		
        switch (key.codes[0])
        {
			case 32		:	//If we support localize key, we need to pass sendBtnIdx to service.
				sendKeyEvent(0x1000000|sendBtnIdx);
				// 65535 means no pending multitap key, so the next letter press starts a new
				// cycle.
				mMultiTapHandler.mLastMultitapKeyIndex =65535;
				break;
			case -5:	// delete went out on key down (onKeyDown)
				break;
			case -1:	// shift
				// A long press sets cap mode 3 and clears the auto-cap flag; a short press steps
				// through setShiftCycle.
				if(mLongPress){
					mShiftbyAutoCap=false;
					setIMECapMode(3,false);
				}
				else{
				    setIMECapMode(setShiftCycle(mShiftState),false);
				}
				break;
			case 10		:	
				sendKeyEvent(0x1000000|sendBtnIdx);
				mMultiTapHandler.mLastMultitapKeyIndex =65535;
				break;
			case -3	:	// settings
				// The same command, 119275520, goes out before each action that leaves the panel
				// or switches keyboards.
				sendKeyEvent(119275520);
				launchSettings();
				break;
			case -2:	// switch to the large SIP
                sendKeyEvent(119275520);
                // The force flag is set before setSIP so panel 5 is refreshed even if it was
                // loaded before.
                mHTCIMMData.mForceUpdateSIP = true;                
                mHTCIMM.setSIP(5, false);
                break;
			case -4		:	// hide the keyboard
				HTCIMMData.mMultitapWordComplete = mInitMultitapWordCompState;
				if(mGreekKB){
					mKeyboard.mShiftKey.setEnable(true);
					setIMECapMode(1,false);
				}
    			sendKeyEvent(119275520);
				mHTCIMM.mHTCIMMView.hideIMMView();
				break;
			case -25	:	// long press opens settings, otherwise switches keyboard type
				sendKeyEvent(119275520);
				if (mLongPress) {
					launchSettings();
				}
				else {
					mHTCIMM.getSIPSwitcher().swicthKeyboardType();
				}
				break;
			case -16:
				sendKeyEvent(119275520);
				mHTCIMM.getSIPSwitcher().doLanguageOption();
				break;
			case -23:	// voice input
				if(HTCIMMData.sFeature_VoiceInput_Enable){
					sendKeyEvent(119275520);
					if (mHTCIMM.getVoiceInput() != null) {
						FieldContext initialFiledContext = new FieldContext(mHTCIMM.getCurrentInputConnection(), 
	                            mHTCIMM.getCurrentInputEditorInfo());				
						mHTCIMM.getVoiceInput().startListening(initialFiledContext);
					}
				}
				break;
			case -24:	// long press starts voice input, otherwise language options
				sendKeyEvent(119275520);
				if(mLongPress)
				{
					if(HTCIMMData.sFeature_VoiceInput_Enable&&mHTCIMM.getVoiceInput()!=null)
					{
						FieldContext initialFiledContext = new FieldContext(mHTCIMM.getCurrentInputConnection(), 
													   mHTCIMM.getCurrentInputEditorInfo());				
						mHTCIMM.getVoiceInput().startListening(initialFiledContext);
					}
				}else
					mHTCIMM.getSIPSwitcher().doLanguageOption();
				break;
			case -15       :	// language switch
				// After toggling between the language pair, the -15 toggle is updated and
				// startInput runs again, so layout, locale, dictionary and engine settings are all
				// sent again.
				HTCIMMData.mMultitapWordComplete = mInitMultitapWordCompState;
				sendKeyEvent(119275520);
				if (mLongPress)			{
					launchSettings();
				} 
				else	{
					switch(HTCIMMData.mLanguage)
					{				
						case 6:
							switchNativeKeyboard(!mLanguageSwitchMode, R.xml.p12_sip_rus, R.xml.p12_sip_enrus);
							break;
						case 17:
							switchNativeKeyboard(!mLanguageSwitchMode, R.xml.p12_sip_gre, R.xml.p12_sip_engre);
							break;
					}
					Keyboard.Key key2 = mKeyboard.getKey(-15);
					if(null != key2)
						key2.setToggle(mLanguageSwitchMode);
					
					startInput();					
				}
				break;
			case -8	:	// prediction on/off
				// On Dopod builds a hint toast for the new mode appears while the counter is at
				// most 5. showToast increments the counter, so the hints stop once it passes 5.
				setPredictionMode(!getPredictionMode(),true);
				setStatusIcon();
				mMultiTapHandler.mLastMultitapKeyIndex =65535;
				
				if(HTCIMMData.mIsDopodBuild){
					if(HTCIMMData.mDopod12KeyT9HintCount <= 5){
			        	if(getPredictionMode()){
			        		showToast(getResources().getString(R.string.prediction_hint_toast_msg));
			        	}
			        	else{
			        		showToast(getResources().getString(R.string.multitap_hint_toas_msg));
			        	}
			        }
				}
				break;
			case  	-7	:
				sendKeyEvent(118554625);
				break;
			case    -18    	:
	    		mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
	    		break;
			case  	-20		:
				mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			case  	-19		:
				mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
				break;
			case  	-21	:
				mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
			case 33:
			case 39:
			case 44:
			case 46:
			case 47:
			case 63:
			case 95:
				// Punctuation is sent under a different base, 0xf000000, with the character code
				// rather than the button index.
				sendKeyEvent(0xf000000|key.codes[0]);
				break;
			case 64:
				// '@' counts as punctuation only when it has one code; otherwise it falls through
				// to the letter handling.
				if(key.codes.length == 1)
				{
					sendKeyEvent(0xf000000|key.codes[0]);
					break;
				}
				// a key with several codes is handled like a normal key
			default					:
				if(getPredictionMode())
				{
					sendKeyEvent(0x1000000|sendBtnIdx);
				}
				else// Multi Tap
				{
					// In multitap, pressing a different key than the pending one while in cap mode
					// 2 drops back to mode 1 before sending. The key then becomes the pending
					// multitap key and the handler is notified.
					if(mShiftState == 2 && mMultiTapHandler.mLastMultitapKeyIndex !=ButtonIndex && 65535!=mMultiTapHandler.mLastMultitapKeyIndex)
					{
						setIMECapMode(1,false);
					}
	 				sendKeyEvent(0x1000000|sendBtnIdx);
					mMultiTapHandler.mLastMultitapKeyIndex = ButtonIndex;
					mMultiTapHandler.KeyDown();
				}
				break;
        }
	}

	@Override
	protected CharSequence adjustCase(CharSequence label) {
			// Only lowercase-first labels on a shifted keyboard change. A four-character label
			// ending in 0x3C2 is cut to three characters before uppercasing. In a Turkish default
			// locale the English locale is used, so 'i' becomes plain 'I'.
			if (mKeyboard.isShifted() && label != null && Character.isLowerCase(label.charAt(0))) 
			{
				if(label.length() == 4 && label.charAt(3) == 0x3C2){
					label = label.subSequence(0, 3).toString().toUpperCase();
				}else{
					if (Locale.getDefault().getLanguage().compareTo("tr") == 0)
					{
						String name_tmp = label.toString();
						label = name_tmp.toUpperCase(new Locale("en"));
					}
					else
					{
						label = label.toString().toUpperCase();
					}
				}
	        }
			return label;
	}
	
	@Override
    protected boolean repeatKey() 
    {
    	Keyboard.Key key = mKeys[mRepeatKeyIndex];
    	int sendBtnIdx;
		if (mKey.mXT9IdxMap == -999)
			sendBtnIdx = mRepeatKeyIndex;
		else
			sendBtnIdx = mKey.mXT9IdxMap;
		
		// Held delete with a word being edited counts repeats. On exactly the fifth, if the word
		// has at least 10 characters, one special command replaces the delete and mAutoPressDelCan
		// is set. With no word, simulated DEL keys are sent until more than 30 repeats, then
		// performDelTest takes over.
		switch (key.codes[0])
        {
			case -5 :
				if(mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen != 0)
				{
					mAutoPressCount++;
					if(mAutoPressCount == 5 && mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen >= 10)
					{
						mAutoPressDelCan = true;
						sendKeyEvent(119144448);
					}
					else
						mHTCIMM.sendInternalKeyDownEvent(mSIP_ID|sendBtnIdx);
				}
				else
				{
					
					mRepeatDelCount ++;
					// after more than 30 repeats, DelWordMode is activated.
					if(mRepeatDelCount > 30){
						mDelWordMode = true;
					}
					
					if(mDelWordMode){
						performDelTest();
		            }else{	
		            	mHTCIMM.sendSimKeyEventDown(KeyEvent.KEYCODE_DEL);
		            }
				}
				break;
				
			default:
				mHTCIMM.sendInternalKeyDownEvent(mSIP_ID|sendBtnIdx);
				break;
        }
		// Any repeat ends the pending multitap, and true is always returned.
		mMultiTapHandler.mLastMultitapKeyIndex=65535;
		return true;
    }
	
	@Override
	protected void setIMEInputMode()
	{
	  	// Sends adaptive-off first, then the set of commands for prediction or for multitap. Each
	  	// mode's word-completion command depends on mMultitapWordComplete; in multitap it also
	  	// needs non-empty first candidate text.
	  	mKeyboard.mT9Key.setToggle(getPredictionMode());
	  	invalidateKey(mCurrentKey);
	  	sendKeyEvent(118095872);//turn off adaptive
	  	if(getPredictionMode())
	  	{
	  		if(!HTCIMMData.mMultitapWordComplete)
	  			sendKeyEvent(119013376);
	  		sendKeyEvent(118816769);
	  		sendKeyEvent(117637120);
	  		sendKeyEvent((getAutoSubstitute()?1:0)|0x7080000);
	  	}
	  	else
	  	{
	  		if(!HTCIMMData.mMultitapWordComplete && !(mHTCIMMData.mWCLText[0].length()<=0))
				sendKeyEvent(118489088);
	  		sendKeyEvent(118816770);
	  		sendKeyEvent(117637121);
	  		sendKeyEvent(117964800);
	  	}		
	 }
	
	/**
	 * Builds a flag mask: bit 0 spelling check, bit 1 next-word, bit 2 always on, bit 4 word
	 * complete. Bit 5 is multitap completion, forced on for type 19 and left out for types 11 and
	 * 18 or portrait auto-completion. Example: spelling and word complete on, type 19 gives
	 * 1|4|16|32 = 0x35, sent as 0x7170035.
	 */
	public void InitialT9Setting(){
		int real_cmd=0;
		long tmp;
		real_cmd|=(tmp = HTCIMMData.mSpellingCheck?1:0);// if SpellingCheck open adaptive
		real_cmd|=(tmp = HTCIMMData.mNextWordPredict?1:0)<<1;// set NextWordPredict
		real_cmd|=(1<<2);	//Bit 2 always on
		real_cmd|=(tmp = HTCIMMData.mWordComplete?1:0)<<4;// set WordComplete 
		if(mHTCIMMData.mInputMethodType != 11 &&
		   mHTCIMMData.mInputMethodType != 18 &&
		   !mHTCIMMData.mIsIMFAutoCompletionPortrait)
			real_cmd|=((19 == mHTCIMMData.mInputMethodType) ? 1 : 
				(tmp = HTCIMMData.mMultitapWordComplete?1:0))<<5;
		real_cmd|= 0x7170000;
				
		sendKeyEvent(real_cmd);
	}
	
	@Override
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y){  
   	
		// Indexes outside mKeys are ignored. For type 11 in multitap, moving between letter keys
		// (or index 1) finishes the pending multitap first.
		if(ButtonIndex>=0&&ButtonIndex<mKeys.length){
			
			// When moving from one multi-tap key to another, finish the previous multi-tap first
			if(mHTCIMMData.mInputMethodType == 11 &&
					!getPredictionMode() &&
					mMultiTapHandler.mLastMultitapKeyIndex != ButtonIndex && 
					mMultiTapHandler.mLastMultitapKeyIndex !=65535 &&
					(isAlphabet(mKeys[mMultiTapHandler.mLastMultitapKeyIndex]) || mMultiTapHandler.mLastMultitapKeyIndex == 1) &&
					(isAlphabet(mKeys[ButtonIndex]) || ButtonIndex == 1))
				mMultiTapHandler.MultitapDone();
			
			mKey = mKeys[ButtonIndex];
			int sendBtnIdx;
			if (mKey.mXT9IdxMap == -999)
				sendBtnIdx = ButtonIndex;
			else
				sendBtnIdx = mKey.mXT9IdxMap;			
			   
			// Non-character keys: only delete and shift are handled on key down.
	        if(!isAlphabet(mKey)){       	
	        		// Delete is sent here on key down, so onClick ignores it; the pending multitap
	        		// is cancelled.
	        		if(mKey.codes[0]==-5){
	        			mHTCIMM.sendInternalKeyDownEvent(mSIP_ID | sendBtnIdx);
	        			mMultiTapHandler.Cancel(); 
	        		}
	        		else if(mKey.codes[0] == -1)
	        		{
	        			mMultiTapHandler.PressShift();
	        		}
	        }        
		}
    }
	
	@Override
	public void notify(int action, int iParam, String sParam) {
		
	}
		
	private void showToast(String word)
	{
		Toast toast = Toast.makeText(mContext, word, Toast.LENGTH_SHORT);
		// The y offset is display height minus two thirds of the panel height, e.g. 800 - 300*2/3
		// = 600.
		toast.setGravity(Gravity.TOP, 0, HTCIMMData.mDisplayHeight-mMyData.sipHeight*2/3);
		toast.show();
		
		// Counts every hint shown; the prediction toggle stops showing them once this passes 5.
		HTCIMMData.mDopod12KeyT9HintCount ++;
			
	}
	
	private void adjustButtons(Keyboard.Key[]mKeys)
	{
		Keyboard.Key[]k=null;
		boolean disable_gl = false;
		// Slot 1 of the grouped keys depends on the panel count. With one panel: voice (-23) if
		// voice is enabled and the language is 0, else key 63, or -16 disabled. With several
		// panels: -24 or -16.
		if(mHTCIMM.getSIPSwitcher().getSIPCount()==1)
		{
			if(HTCIMMData.sFeature_VoiceInput_Enable && HTCIMMData.mLanguage == 0)
				k = mKeyboard.showGroupedKey2(1,-23);
			else{
				if(dismissKey)
					k = mKeyboard.showGroupedKey2(1,63);
				else{
					k = mKeyboard.showGroupedKey2(1,-16);
					disable_gl=true;
				}
			}
		}
		else
		{

			if(HTCIMMData.sFeature_VoiceInput_Enable && HTCIMMData.mLanguage == 0)
				k = mKeyboard.showGroupedKey2(1,-24);
			else
			{
				k = mKeyboard.showGroupedKey2(1,-16);
			}

		}
		
		if(k != null)
			mKeys = k;
		
		if(disable_gl)
		{
			if(mKeys == null)
				return;
			
			// Only the first -16 key is disabled.
			for(int i=0; i<mKeys.length; i++)
			{
				if( mKeys[i].codes[0] == -16  )
				{
					mKeys[i].setEnable(false);
					break;
				}
			}
		}
		
		
	}
}
