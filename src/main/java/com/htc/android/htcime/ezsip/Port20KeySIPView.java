/*
 * Portrait 20-key on-screen keypad view that picks a keyboard XML layout from the shared language
 * number and turns touches into key events and packed command codes for the IME service. init must
 * run first: it stores the service and its shared data, loads a layout and sets the SIP ID bases.
 * startInput then rebuilds the layout, chooses grouped keys and split spacing, and sends locale,
 * database, T9 and prediction settings. onKeyDown handles delete and shift at press time, onClick
 * handles everything at release, and repeatKey re-sends held keys; all three share mKey,
 * mShiftState and the multitap handler's last-key index. onBufferDraw paints keys into an
 * off-screen bitmap, redrawing only keys marked invalid unless a full redraw is flagged.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.ModelUtil;
import com.htc.android.htcime.voice.FieldContext;

import java.util.Locale;

public class Port20KeySIPView extends EZSIPView implements IHTCSIP {
	private static final String TAG = "Port20KeySIPView";
	/**
	 * SIP description returned by getSIPData; the constructor sets defaults, and init overwrites
	 * the name and height from the loaded keyboard.
	 */
	private HTCSIPData mMyData = new HTCSIPData();
	/**
	 * True only while the loaded layout is p20_sip_sms_gre; startInput sets it, and finishInput
	 * and the -4 key use it to re-enable shift.
	 */
	private boolean mGreekKB = false;
	/**
	 * Copy of the shared multitap word-complete flag taken in startInput and written back by
	 * finishInput and the -4 and -15 keys, so changes made during a session don't outlive it.
	 */
	private boolean mInitMultitapWordCompState;
	/**
	 * Key last pressed in onKeyDown; onClick and repeatKey read its mXT9IdxMap, so they rely on
	 * onKeyDown having stored it first.
	 */
	private Keyboard.Key mKey; 
	/**
	 * Never reassigned here, so adjustButtons always takes the -99 branch when only one SIP
	 * exists.
	 */
	private boolean dismissKey = true;

	public Port20KeySIPView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMyData.sipName = "Portrait Phone Keypad";
		mMyData.sipID = 1;
		mMyData.isWCLVisible = true;
		mMyData.bDropBtnVisibile = true;
	}
	
	public void init(HTCIMEService htcIMM) {
	    // Must run before startInput, which reads mHTCIMM and mHTCIMMData.
	    mHTCIMM = htcIMM;
	    mHTCIMMData = mHTCIMM.getShareData();
	    setKeyboardbyLang(mHTCIMMData.mLanguage);
	    mMyData.sipName = 	mKeyboard.mLabel.toString();
	    mMyData.sipHeight = mKeyboard.mTotalHeight;
	    
	    setPopupOffset(0, 2);
	    // 33554432 equals 0x2000000, the same base onClick ORs with a key index; repeatKey and
	    // onKeyDown OR indices into mSIP_ID the same way.
	    mSIP_ID = 33554432;
	    mSIP_LP_ID = 83886080;
	}
	
	public HTCSIPData getSIPData(){
	    return mMyData;
	}
	
	/**
	 * Maps the language number to a layout XML id and builds a new Keyboard only when that id
	 * differs from the current one; otherwise it keeps the key objects and calls updateKeys.
	 * Languages 6 and 17 each have two layouts chosen by switchNativeKeyboard from
	 * mLanguageSwitchMode, and they turn off lowercase enlargement.
	 */
	private void setKeyboardbyLang(int lang)
	{
		int lang_id;
		// On by default; onBufferDraw adds sLOWER_CASE_INCREASE to unshifted letter labels only
		// while this is set.
		mEnlargeLowercase = true;
		switch(lang){
			case 5:
				lang_id = R.xml.p20_sip_pt;
				break;
			case 7:
				lang_id = R.xml.p20_sip_csy;
				break;
			case 8:
				lang_id = R.xml.p20_sip_dan;
				break;								
			case 1:
				lang_id = R.xml.p20_sip_fr;				
				break;
			case 2:
				lang_id = R.xml.p20_sip_de;
				break;
			case 17:
				// Drop a keyboard that belongs to another language before switching
				if(null != mKeyboard && 
						(mKeyboard.mXmlID != R.xml.p20_sip_gre && 
						 mKeyboard.mXmlID != R.xml.p20_sip_engre && 
						 mKeyboard.mXmlID != R.xml.p20_sip_sms_gre)){
					mKeyboard = null;
				}
				if(26 == mHTCIMMData.mInputMethodType){
					switchNativeKeyboard(mLanguageSwitchMode, R.xml.p20_sip_sms_gre, R.xml.p20_sip_engre);
				}
				else{
					switchNativeKeyboard(mLanguageSwitchMode, R.xml.p20_sip_gre, R.xml.p20_sip_engre);
				}
				// Reads back whatever layout switchNativeKeyboard left in mKeyboard, so mKeyboard
				// must be non-null here; the id check below then matches and only updateKeys runs.
				lang_id = mKeyboard.mXmlID;
				mEnlargeLowercase = false;
				break;
			case 18:
				lang_id = R.xml.p20_sip_hun;
				break;
			case 10:
				lang_id = R.xml.p20_sip_nor;
				break;
			case 13:
				lang_id = R.xml.p20_sip_plk;
				break;
			case 6:
				if(null != mKeyboard && (mKeyboard.mXmlID != R.xml.p20_sip_rus && mKeyboard.mXmlID != R.xml.p20_sip_enrus)){
					mKeyboard = null;
				}
				switchNativeKeyboard(mLanguageSwitchMode, R.xml.p20_sip_rus, R.xml.p20_sip_enrus);
				lang_id = mKeyboard.mXmlID;
				mEnlargeLowercase = false;
				break;
			case 4:
				lang_id = R.xml.p20_sip_esn;
				break;
			// Languages 9 and 12 share one layout.
			case 9:
			case 12:
				lang_id = R.xml.p20_sip_sve;
				break;
			case 15:
				lang_id = R.xml.p20_sip_tur;
				break;
			default:
				lang_id = R.xml.p20_sip;				
		}
				
		if(mKeyboard != null && lang_id == mKeyboard.mXmlID){
			updateKeys();
		}
		else{
			setKeyboard(new Keyboard(mContext, lang_id));
		}
	}
	
	public void startInput(){
		super.startInput();
		// Base space type; input types 2, 17 and 21 change it to 2 and type 5 to 3, and
		// adjustButtons may add 3. For example, type 5 with one SIP and no voice key gives 3 + 3 =
		// 6 for setSplitKeyLayout.
		spaceType = 1;
		int nLang = mHTCIMMData.mLanguage;
		int add_split = 0;
		mAutoCapMode = mHTCIMMData.mAutoCapMode;
		mInitMultitapWordCompState = mHTCIMMData.mMultitapWordComplete;

		setKeyboardbyLang(nLang);

		// Computed after the layout is loaded because it compares the new keyboard's XML id.
		mGreekKB = (R.xml.p20_sip_sms_gre == mKeyboard.mXmlID);
		
		setPreviewEnabled(mHTCIMMData.InternalTest_ShowHint);
		previewDismiss();
		mAutoCapMode = mHTCIMMData.mAutoCapMode;
		
		// The -15 key shows mLanguageSwitchMode as its toggle; when that mode is false, nLang
		// becomes 0, and the locale and database commands below are built from 0 instead of the
		// real language.
		Keyboard.Key key_27 = mKeyboard.getKey(-15);
		if (null != key_27) {
			key_27.setToggle(mLanguageSwitchMode);
			if(!mLanguageSwitchMode){
				nLang = 0;
			}
		}		
		        
		// Must run before setSplitKeyLayout because its return value is added to spaceType.
		add_split = adjustButtons(mKeys);
		
		AddWordDisableButtons(false);
	    DisableLangSwitchButton(false);
	    // Starts from the current prediction mode; input types 2, 17, 21, 5, 11, 19 and 18 force
	    // it off, and type 11 also disables the language switch button.
	    boolean bPrediction = getPredictionMode();
	    switch(mHTCIMMData.mInputMethodType){
	    	case 2:
	    		spaceType = 2;
	    		bPrediction = false;
	    		break;		    	
	    	case 17:
	    		spaceType = 2;
	    		bPrediction = false;
	    		break;
	    	case 21:
	    		spaceType = 2;
	    		bPrediction = false;
	    		break;
	    	case 5:
	    		spaceType = 3;
	    		bPrediction = false;
	    		break;
	    	case 11:
	    		bPrediction = false;
	    		DisableLangSwitchButton(true);
	    		break;
	    	case 19:
	    		bPrediction = false;
	    		break;
	    	case 18:
		    	bPrediction = false;
		    	AddWordDisableButtons(true);
	    		break;
	    	// On the p20_sip_sms_gre layout, shift is disabled and cap mode 3 is set; otherwise
	    	// shift stays enabled with cap mode 1. finishInput reverses the first case.
	    	case 26:
	    		if(mGreekKB){
	    			mKeyboard.mShiftKey.setEnable(false);
	    			setIMECapMode(3, false);
	    		}
	    		else{
	    			mKeyboard.mShiftKey.setEnable(true);
	    			setIMECapMode(1, false);
	    		}
	    		break;
	    	default:
	    		break;
	    }
	 
	    // Replaces mKeys with the layout for spaceType plus add_split; key indices used by later
	    // touch handling refer to this array.
	    mKeys = mKeyboard.setSplitKeyLayout(spaceType+add_split);
        
		clearWCL();
		// Both commands OR a value into the low bits of a fixed base, using nLang as possibly
		// reset to 0 above.
		sendKeyEvent(0x70f0000 | GetSysLocale(nLang));		
		sendKeyEvent(0x7160000 | get20KDBnamebyLang(nLang));		

		InitialT9Setting();
		InitHTCFeature();
		setStatusIcon();
		setIMECapMode(doAutoCapCheck(1),true);
		setPredictionMode(bPrediction, false);
		loadFeedbackBG(mHTCIMM.getBaseContext());
		mKeyboard.setImeOptions(mHTCIMMData.
    			mInputFieldAttribute.imeOptions);	
		invalidateAll();
	}
	
	public void restartInput(){};
	
	public void finishInput(){
		// Restores the flag before closing, undoing any change made during the session.
		mHTCIMMData.mMultitapWordComplete = mInitMultitapWordCompState;
		if(mGreekKB){
			mKeyboard.mShiftKey.setEnable(true);
			setIMECapMode(1, false);
		}
		closing();
	}
	
	public void setStatusIcon(){};
	
	public void onCursorChanged(){
		// With mForceAutoCapCheck set, the cap mode is recomputed from 1; otherwise it is derived
		// from the last touched key.
		if(mHTCIMMData.mForceAutoCapCheck){
			setIMECapMode(doAutoCapCheck(1),false);
		}
		else{
			shiftStateCheck();
		}
	}
	
	public void notify(int ntype, int wParam, String lParam) {
			
	}	
	
	public boolean handleBack() {
		return false;	    		
	}
	
	/**
	 * Acts only when a key is current. From shift state 2, a non-letter key or prediction mode
	 * drops to 1; delete (-5), newline (10) and space (32) then rerun the auto-cap check from that
	 * mode. setIMECapMode is called only when the mode actually changes.
	 */
	protected void shiftStateCheck(){
		if(mCurrentKey != -1){
			Keyboard.Key k = mKeys[mCurrentKey];
			int newcapmode = mShiftState;
			if(mShiftState == 2){
				if(!isAlphabet(k) || getPredictionMode()){
					newcapmode = 1;
				}				
			}
	   		 switch(k.codes[0]){
	   	 		case -5:
	   	 		case 10:
	   	 		case 32:
	   	 			newcapmode = doAutoCapCheck(newcapmode);
	   	 			break;
	   		}
	   		 if(mShiftState != newcapmode){
	   			setIMECapMode(newcapmode, false);				    			   		
	   		 }
		}
	}
	
	protected CharSequence adjustCase(CharSequence label) {
		// Upper-cases a label only when the keyboard is shifted and the label starts with a
		// lowercase letter.
		if (mKeyboard.isShifted() && label != null && Character.isLowerCase(label.charAt(0))) {
			// A two-character label ending in ß keeps ß and upper-cases only the first character.
			if (label.length() == 2 && label.charAt(1) == 'ß') {
				label = label.subSequence(0, 1).toString().toUpperCase() + "ß";
			}	
			else if (label.length() == 3 && label.charAt(2) == 'ı') {
				label = label.toString().replace("ı", "").toUpperCase(new Locale("en"));
			}	
			else if (Locale.getDefault().getLanguage().compareTo("tr") == 0 ) {
				label = label.toString().toUpperCase(new Locale("en"));
			} 
			else if (label.length() == 1 && label.charAt(0) == 'ς' ) {
				label = "\u0385";
			} 
			else {
				label = label.toString().toUpperCase();
			}
		}
		return label;
	}
	
	protected boolean repeatKey() {
		// Called for each auto-repeat of the held key; the index is mapped through mKey, the key
		// stored by onKeyDown.
		Keyboard.Key key = mKeys[mRepeatKeyIndex];
		int index = (-999 == mKey.mXT9IdxMap) ? mRepeatKeyIndex : mKey.mXT9IdxMap;
		switch (key.codes[0]) {
			case -5:
				// With no composing word, each repeat counts; once mRepeatDelCount passes 30,
				// mDelWordMode is set and performDelTest replaces the simulated DEL key.
				if (0 == mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen) {
					mRepeatDelCount++;
					if (mRepeatDelCount > 30) {
						mDelWordMode = true;
					}
					if (mDelWordMode) {
						performDelTest();
					} else {
						mHTCIMM.sendSimKeyEventDown(KeyEvent.KEYCODE_DEL);
					}
				} else {
					// With a composing word, the fifth repeat on a word of 10 or more characters
					// sets mAutoPressDelCan and sends one command; other repeats send internal
					// key-downs. For a 12-character word, repeats 1–4 and 6 onward go out as
					// key-downs.
					mAutoPressCount++;
					// After several repeats on a long composing word, delete the whole word
					if (5 == mAutoPressCount
							&& mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen >= 10) {
						mAutoPressDelCan = true;
						sendKeyEvent(119144448);
					} else {
						mHTCIMM.sendInternalKeyDownEvent(mSIP_ID | index);						
					}
				}
				break;
			default:
				mHTCIMM.sendInternalKeyDownEvent(mSIP_ID | index);				
		}
		// Character.MAX_VALUE means no pending multitap key, so the next tap starts a new multitap
		// sequence.
		mMultiTapHandler.mLastMultitapKeyIndex = Character.MAX_VALUE;
		return true;
	}
	
	public void onClick(int nButtonIndex, int Status, int nModifier){
		Keyboard.Key k = mKeys[nButtonIndex];
		// mXT9IdxMap of -999 means the button index itself is sent; any other value replaces it.
		int index = (-999 == mKey.mXT9IdxMap) ? nButtonIndex : mKey.mXT9IdxMap;
		switch(k.codes[0]){
			// Long press starts voice listening only when the feature is on and a voice input
			// exists; a short press opens language options.
			case -24:
				sendKeyEvent(119275520);				
				if(mLongPress)
				{
					if(HTCIMMData.sFeature_VoiceInput_Enable 
							&& mHTCIMM.getVoiceInput() != null){
						FieldContext context = new FieldContext(mHTCIMM.getCurrentInputConnection(), 
								mHTCIMM.getCurrentInputEditorInfo());
						mHTCIMM.getVoiceInput().startListening(context);
					}
				}
				else{
					mHTCIMM.getSIPSwitcher().doLanguageOption();
				}
				break;
			case -23:	
				if(HTCIMMData.sFeature_VoiceInput_Enable){	
					sendKeyEvent(119275520);	
					if(null != mHTCIMM.getVoiceInput()){
						FieldContext context = new FieldContext(mHTCIMM.getCurrentInputConnection(), 
								mHTCIMM.getCurrentInputEditorInfo());				
						mHTCIMM.getVoiceInput().startListening(context);
					}
				}
				break;
			case -21:
				mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
			case -20:
				mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			case -19:
				mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
				break;
			case -18:
				mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
				break;
			case -16:
				sendKeyEvent(119275520);
				mHTCIMM.getSIPSwitcher().doLanguageOption();
				break;
			// Long press opens settings; a short press passes the negated mLanguageSwitchMode to
			// switchNativeKeyboard for languages 6 and 17, then reruns startInput so the layout
			// and commands follow.
			case -15:
				mHTCIMMData.mMultitapWordComplete = mInitMultitapWordCompState;
				sendKeyEvent(119275520);	
				if(mLongPress)
				{
					launchSettings();
				}			
				else{
					switch(mHTCIMMData.mLanguage){
						case 6:
							switchNativeKeyboard(!mLanguageSwitchMode, R.xml.p20_sip_rus, R.xml.p20_sip_enrus);
							break;
						case 17:
							switchNativeKeyboard(!mLanguageSwitchMode, R.xml.p20_sip_gre, R.xml.p20_sip_engre);
							break;
					}
					// Fetched again because the switch can leave a different keyboard in
					// mKeyboard, whose -15 key is a different object.
					k = mKeyboard.getKey(-15);
					if (null != k) {
						k.setToggle(mLanguageSwitchMode);
					}
					startInput();	
				}			
				break;
			case -5:	// delete went out on key down (onKeyDown)
				break;
			case -8:
				setPredictionMode(!getPredictionMode(), true);
				setStatusIcon();
				mMultiTapHandler.mLastMultitapKeyIndex = Character.MAX_VALUE;				
				break;
			case -7:
				sendKeyEvent(118554625);
				break;
			case -4:
				// Same restore steps as finishInput, done before the view is hidden.
				mHTCIMMData.mMultitapWordComplete = mInitMultitapWordCompState;
				if(mGreekKB){
					mKeyboard.mShiftKey.setEnable(true);
					setIMECapMode(1, false);
				}
				sendKeyEvent(119275520);	
				mHTCIMM.mHTCIMMView.hideIMMView();
				break;
			case -3:
				sendKeyEvent(119275520);
				launchSettings();
				break;
			case -2:
				sendKeyEvent(119275520);
				// Forces a SIP refresh, then switches to SIP 5.
				mHTCIMMData.mForceUpdateSIP = true;
				mHTCIMM.setSIP(5, false);
				break;
			case -1:
				// Long press sets cap mode 3 and clears mShiftbyAutoCap; a tap steps through
				// setShiftCycle from the current state.
				if (mLongPress) {
					mShiftbyAutoCap = false;
					setIMECapMode(3, false);
				} else {
					setIMECapMode(setShiftCycle(mShiftState), false);
				}
				break;
			case 10:
			case 32:
				sendKeyEvent(0x2000000 | index);
				mMultiTapHandler.mLastMultitapKeyIndex = Character.MAX_VALUE;
				break;
			case 44:
			case 46:
			case 47:
			case 64:
			case 95:
			case 39:
				// The character value is ORed into 0xf000000, so ',' (44) goes out as 0xf00002c.
				sendKeyEvent(0xf000000 | k.codes[0]);
				break;
			case 962:
					// Final sigma outside shifted state is sent as a character
					if(1 != mShiftState){
						sendKeyEvent(251659141);
						break;
					}					
				
			default:
				if (getPredictionMode()) {
					sendKeyEvent(0x2000000 | index);
				} else {
					// In multitap mode, a tap on a different key after a pending multitap letter
					// drops shift state 2 to 1 before sending. The index is then recorded as the
					// last multitap key.
					if(mShiftState == 2 && 
								mMultiTapHandler.mLastMultitapKeyIndex != nButtonIndex &&
								Character.MAX_VALUE != mMultiTapHandler.mLastMultitapKeyIndex){
						setIMECapMode(1, false);
					}	
					sendKeyEvent(0x2000000 | index);
					mMultiTapHandler.mLastMultitapKeyIndex = nButtonIndex;	
					mMultiTapHandler.KeyDown();
				}
		}
	}
	
	protected void setIMEInputMode(){
		// Keeps the T9 key's toggle in step with prediction mode, then sends a fixed command
		// sequence that differs between prediction on and off.
		mKeyboard.mT9Key.setToggle(getPredictionMode());
		invalidateKey(mCurrentKey);
		
		sendKeyEvent(118095872);
						
		if(getPredictionMode()){
    		if(!mHTCIMMData.mMultitapWordComplete){
    			sendKeyEvent(119013376);
    		}
			
    		sendKeyEvent(118816769);
    		sendKeyEvent(117637120);
    		sendKeyEvent((getAutoSubstitute() ? 1 : 0) | 0x7080000);
    	}
    	else{
    		// When prediction is off, this extra command is sent only if word complete is off and
    		// the first WCL entry has text.
    		if(!mHTCIMMData.mMultitapWordComplete && mHTCIMMData.mWCLText[0].length() > 0){
    			sendKeyEvent(118489088);
    		}
    		sendKeyEvent(118816770);
    		sendKeyEvent(117637121);   		   		
    		sendKeyEvent(117964800);
    	}		
	}

	// Packs the T9 option flags into a single configuration command
	public void InitialT9Setting() {
		// Bit 0 is spell check, bit 1 next-word prediction, bit 2 is always set, and bit 4 is word
		// complete. For example, spell check and word complete on with type 19 give 1+4+16+32 =
		// 0x35, so the command sent is 0x7170035.
		int real_cmd = 0;
		
		real_cmd |= ((mHTCIMMData.mSpellingCheck ? 1 : 0) << 0);
		real_cmd |= ((mHTCIMMData.mNextWordPredict ? 1 : 0) << 1);
      	real_cmd |= (1 << 2);
      	real_cmd |= ((mHTCIMMData.mWordComplete ? 1 : 0) << 4);
      	
      	// Bit 5 is considered only for input types other than 11 and 18 and when
      	// mIsIMFAutoCompletionPortrait is false; type 19 forces it on.
      	if ((mHTCIMMData.mInputMethodType != 11) && 
    		(mHTCIMMData.mInputMethodType != 18) && 
    		!mHTCIMMData.mIsIMFAutoCompletionPortrait) {
	      	boolean newcorrection = HTCIMMData.mMultitapWordComplete;
	      	if(19 == mHTCIMMData.mInputMethodType){
	      		newcorrection = true;
	      	}
	      	real_cmd |= ((newcorrection ? 1 : 0)<<5);  
      	}
      	real_cmd |= 0x7170000;
		sendKeyEvent(real_cmd);		
	}	
	
    
    protected void onKeyDown(int primaryCode, int x, int y) {		
    	// primaryCode is a key index into mKeys; out-of-range values are ignored.
    	if(primaryCode < 0 || primaryCode >= mKeys.length){
    		return;
    	}
    	// For input type 11 in multitap mode, pressing a different letter key than the pending
    	// multitap letter commits that letter first.
    	if(mHTCIMMData.mInputMethodType == 11
    			&& !getPredictionMode() 
    			&& mMultiTapHandler.mLastMultitapKeyIndex != primaryCode 
    			&& mMultiTapHandler.mLastMultitapKeyIndex != Character.MAX_VALUE
    			&& isAlphabet(mKeys[mMultiTapHandler.mLastMultitapKeyIndex]) 
    			&& isAlphabet(mKeys[primaryCode])){
    		mMultiTapHandler.MultitapDone();
    	}    		
    	mKey = mKeys[primaryCode];
    	int index = (-999 == mKey.mXT9IdxMap) ? primaryCode : mKey.mXT9IdxMap;
    	
		// Only delete and shift act at press time; letters and every other key wait for onClick.
		if(!isAlphabet(mKey))
		{
			switch( mKey.codes[0]){
				case -5:
					mHTCIMM.sendInternalKeyDownEvent(mSIP_ID| index);					
					mMultiTapHandler.Cancel();
					break;
				case -1:
					mMultiTapHandler.PressShift();
					break;
				default:
					break;
			}
		}
    }
    
	/**
	 * The buffer is created once at view size, which forces a full redraw. A full redraw paints
	 * the whole background and every key; otherwise only keys not yet validated are repainted,
	 * each over its own slice of the background.
	 */
	protected void onBufferDraw() {
        final Paint paint = mPaint;
        final Rect padding = mPadding;
        final boolean shifted = mKeyboard.isShifted();
        paint.setAlpha(255);        
        Bitmap bitmap = null;
        if (mKeyboard.getBackground() != null)
        {
            bitmap = ((BitmapDrawable)mKeyboard.getBackground()).getBitmap();
        }

        if (mBuffer == null) {
            mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBuffer);
            mKeyboard.fullInvalidate=true;
            ModelUtil.setCanvasDensity(mCanvas);
        }
        Canvas canvas = mCanvas;
        if(bitmap != null && mKeyboard.fullInvalidate)
		{
	        canvas.drawBitmap(bitmap, null,mKeyboard.getDimension(),null);
		}
		final int keyCount = mKeys.length;
		for (int i = 0; i < keyCount; i++) {
			final Keyboard.Key key = mKeys[i];
			if(!key.isValidate() || mKeyboard.fullInvalidate)
			{
				Drawable dKey = key.getCurrentDrawable();
				if (key.pressed ) {
					canvas.translate(0, 0);
				}	
				Rect rOldBound = dKey.getBounds();
				if (key.width != rOldBound.right || key.height != rOldBound.bottom) {
				    dKey.setBounds(0, 0, key.width, key.height);
				}
				canvas.translate(key.x, key.y);
				// Repaint only this key's part of the background on partial redraws
				if(bitmap != null && !mKeyboard.fullInvalidate){
					canvas.drawBitmap(bitmap,key.pos,rOldBound,paint);
				}
				dKey.draw(canvas);
				dKey.getPadding(padding);
				int TopLabelOffset = 0;
				// Multi-line keys draw top_label in grey above the centre, then set TopLabelOffset
				// from sVerticalOffsetB so the main label or icon sits lower.
				if(key.multiLine && key.top_label != null)
				{
					CharSequence label = key.top_label.toString();
					TopLabelOffset = mKeyboard.mDefaultTopLevelTextSize;		
					TopLabelOffset = (int)(TopLabelOffset*sVerticalOffsetA)+mKeyboard.mDefaultKeyTextYOffset;
					final int labelsize = mKeyboard.mDefaultTopLevelTextSize;
					paint.setTextSize(labelsize);
					paint.setColor(0xff777777);	
					paint.setShadowLayer(0,0,0,0);
					canvas.drawText(label.toString(), (key.width + padding.left - padding.right) / 2, (key.height + padding.top -  padding.bottom + paint.getTextSize() - paint.descent()) / 2.0f - TopLabelOffset - 6, paint);
					TopLabelOffset = (int)(labelsize*sVerticalOffsetB);
					TopLabelOffset = TopLabelOffset + mKeyboard.mDefaultTopLevelTextYOffset;
				}								
				// The -16 key shows the switcher's current SIP name instead of its own label,
				// dimmed when the key is disabled.
				if(key.codes[0] == -16){
					float labelsize = mKeyboard.mDefaultKeyTextSize;
					if(key.textScale!=1.0f){
						labelsize = key.textScale * (float) mKeyboard.mDefaultKeyTextSize;
					}
					paint.setTextSize(labelsize);
					if(!key.enable){
						paint.setColor(0x55ffffff&0xffffffff);
					}
					else{
						paint.setColor(0xffffffff);	
						paint.setShadowLayer(3,0,0,0xcc000000);
					}
	                CharSequence label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
	                float fWidth = paint.measureText(label.toString());
	                // Text wider than the padded key width is squeezed: 120px of text in a 90px
	                // area gets scale 0.75, which is reset to 1 after drawing.
	                float fTargetWidth = key.width - padding.left - padding.right;
	                if(fWidth > fTargetWidth)
	                	paint.setTextScaleX(fTargetWidth/fWidth);
					canvas.drawText(label.toString(), (key.width + padding.left - padding.right) / 2, (key.height + padding.top -  padding.bottom + paint.getTextSize() - paint.descent()) / 2.0f + TopLabelOffset + key.labelShiftY, paint);
					paint.setShadowLayer(0,0,0,0);
					paint.setTextScaleX(1.0f);
				}
				else if (key.icon != null) {							
					Drawable icon = key.getCurrentIcon();
					final int drawableX = (key.width + padding.left - padding.right - icon.getIntrinsicWidth()) / 2;
					final int drawableY = (key.height - padding.top - padding.bottom - icon.getIntrinsicHeight()) / 2 + padding.top + TopLabelOffset;
					canvas.translate(drawableX, drawableY);	
					icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());						
					if(!key.enable){
						icon.setAlpha(0);
						icon.setAlpha(85);							
					}
					else
					{
						icon.setAlpha(255);	
					}
					icon.draw(canvas);	
					canvas.translate(-drawableX, -drawableY);							
				} 
				else if (key.label != null) {			
					CharSequence label = ((key.label == null) ? null : adjustCase(key.label).toString());
					float labelsize = mKeyboard.mDefaultKeyTextSize;
					// Enlargement applies only to unshifted letter keys, and a textScale other
					// than 1 overrides it.
					if(mEnlargeLowercase && !shifted && Character.isLetter(key.codes[0])){
						labelsize += sLOWER_CASE_INCREASE;
					}
					if(key.textScale!=1.0f){
						labelsize = key.textScale * (float) mKeyboard.mDefaultKeyTextSize;
					}
					paint.setTextSize(labelsize);
					if(!key.enable){
						if(key.function){
							paint.setColor(0x55ffffff&0xffffffff);
						}
						else{
							paint.setColor(0x55000000&0xffffffff);
						}
					}
					else{
						if(key.function){
							paint.setColor(0xffffffff);	
							paint.setShadowLayer(3,0,0,0xcc000000);
						}
						else{
							paint.setColor(0xff000000);
							paint.setShadowLayer(3,0,0,0xccffffff);
						}
					}
	                float fWidth = paint.measureText(label.toString());
	                float fTargetWidth = key.width - padding.left - padding.right;
	                if(fWidth > fTargetWidth)
	                	paint.setTextScaleX(fTargetWidth/fWidth);
					
	                // Draw each character of a split label in its own slot
	                if(key.mSplitLabel && label.length() > 1){
	                	int labellen = label.length();
	                	// Each character gets an equal slot, with the first moved 1px right and
	                	// the last 1px left. With width 90, three characters and zero padding, the
	                	// x positions are 16, 45 and 74.
	                	int key_width = key.width / labellen; 
	                	for(int k=0; k < labellen; k++){
	                		canvas.drawText(String.valueOf(label.charAt(k)), 
	                				(k * key_width) + (((padding.left + key_width - padding.right)/2))
								   +(k==0 ? 1 : (k==(labellen-1)) ? -1 : 0), 
								   (key.height + padding.top -  padding.bottom + paint.getTextSize() - paint.descent()) / 2.0f + TopLabelOffset + key.labelShiftY, paint);
	                	}	              	
	                }
	                else{
						canvas.drawText(label.toString(), (key.width + padding.left - padding.right) / 2, (key.height + padding.top -  padding.bottom + paint.getTextSize() - paint.descent()) / 2.0f + TopLabelOffset + key.labelShiftY, paint);
	                }
					paint.setShadowLayer(0,0,0,0);
					paint.setTextScaleX(1.0f);
				}
				canvas.translate(-key.x, -key.y);	
				if (key.pressed ) {
					canvas.translate(0, 0);
				}	
				// Marked as drawn so partial redraws skip this key until it is invalidated again.
				key.setValidate(true);
			}
		}
        // Debug overlay showing the touch start point, the end point, the line between them and
        // its midpoint.
        if (mShowTouchPoints) {
            paint.setAlpha(128);
            paint.setColor(0xFFFF0000);
            canvas.drawCircle(mStartX, mStartY, 3, paint);
            canvas.drawLine(mStartX, mStartY, mLastX, mLastY, paint);
            paint.setColor(0xFF0000FF);
            canvas.drawCircle(mLastX, mLastY, 3, paint);
            paint.setColor(0xFF00FF00);
            canvas.drawCircle((mStartX + mLastX) / 2, (mStartY + mLastY) / 2, 2, paint);
        }
        // Cleared so the next call does a partial redraw unless something sets the flag again.
        mKeyboard.fullInvalidate = false;
    }
	
	/**
	 * Chooses which key of group 1 is shown. With one SIP, that is the voice key -23 when voice is
	 * on and the language is 0, otherwise -99, which adds 3 to the space type. With several SIPs,
	 * it is -24 for voice or -16 otherwise. The return value is the extra space type for
	 * startInput.
	 */
	private int adjustButtons(Keyboard.Key[] mKeys){
		Keyboard.Key[] k = null;
		int space_type_inc = 0;
		boolean disable_gl = false;
		if(mHTCIMM.getSIPSwitcher().getSIPCount() == 1)
		{	
			if(HTCIMMData.sFeature_VoiceInput_Enable
					&& mHTCIMMData.mLanguage == 0){
				k = mKeyboard.showGroupedKey2(1,-23);
			}
			else{ 
				if(dismissKey){
	    			k = mKeyboard.showGroupedKey2(1,-99);
	    			space_type_inc = 3;						  		
				}
				else{
					k = mKeyboard.showGroupedKey2(1,-16);
					// Reached only when dismissKey is false; the -16 key is then shown but
					// disabled by the loop below.
					disable_gl = true;
				}
			}
		}
		else{
			if(HTCIMMData.sFeature_VoiceInput_Enable
					&& mHTCIMMData.mLanguage == 0){
				k = mKeyboard.showGroupedKey2(1,-24);
			}
			else{ 
				k = mKeyboard.showGroupedKey2(1,-16);
			}
		}
		
		if(null != k){
			mKeys = k;
		}
		
		if(disable_gl && mKeys != null)
		{
			for(int i=0;i<mKeys.length;i++)
			{
				if(mKeys[i].codes[0]==-16)
				{
					mKeys[i].setEnable(false);
					break;
				}
			}
		}
		return space_type_inc;
	}
}
