/*
 * Puts a landscape QWERTY soft keyboard on screen and turns its touches into the integer key
 * commands that the IME service and its XT9 prediction engine consume. init links the view to the
 * service and loads a layout XML chosen from the global language code. startInput reloads that
 * layout, sets space-bar and prediction modes and sends locale, dictionary and option commands to
 * the engine. Letters are sent on key down or move, while most function keys act on key up. An
 * accent popup, when open, takes over key-up handling. Shift state lives in mShiftState and is
 * updated after each key through shiftStateCheck and the auto-cap check.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.util.SIPUtils;
import com.htc.android.htcime.voice.FieldContext;

import java.util.Locale;

public class LandQwertySIPView extends EZSIPView implements IHTCSIP {
	private static final String TAG = "LandQwertySIPView";
	
	/**
	 * Holds the description returned by getSIPData, and the same instance is returned each time,
	 * so the sipHeight updates made in init and startInput reach any caller that kept the
	 * reference.
	 */
	private HTCSIPData mMyData = new HTCSIPData();
	private static final String XT9 = "XT9" ;
	/**
	 * Last key touched; onKeyDown, onKeyUp and onKeyMove each overwrite it before use.
	 */
	private Keyboard.Key mKey;
	/**
	 * Canvas offsets in pixels for the drawable in draw, read from dimension resources in init;
	 * the rus pair is used when the language code is 6.
	 */
	private int xt9_pos_x, xt9_pos_y;
	private int xt9_rus_pos_x, xt9_rus_pos_y;
	private Paint mPaint; 
	private Drawable mXT9_Drawable;
	private float mXT9Width;
	
	
	/**
	 * True only while the loaded layout is land_qwerty_gre; startInput sets it after the layout is
	 * loaded, and finishInput and the -4 key use it to turn the shift key back on.
	 */
	private boolean mGreekKB = false;
	/**
	 * When true and only one SIP exists, adjustButtons shows the grouped key -99 instead of -16;
	 * nothing in this class sets it.
	 */
	private boolean dismissKey = false;
	
	public LandQwertySIPView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Setup my information
		mMyData.sipName = "Landscape Qwerty" ; 
		mMyData.sipID = 0 ; 
		mMyData.isWCLVisible = true ; 
		mMyData.bDropBtnVisibile = true ; 
		
		mPaint = new Paint();
		mPaint.setColor(0x90000000);
		mPaint.setTextSize(9.0f);
		mPaint.setAntiAlias(true);
		// Half the pixel width of the text "XT9" at the 9-pixel size set just above.
		mXT9Width = mPaint.measureText(XT9)/2;
		// Loaded here without bounds; init loads it again with bounds set to its intrinsic size,
		// so init must run before draw shows it at full size.
		mXT9_Drawable = mContext.getResources().getDrawable(R.drawable.xt9_string);
	}
	
	/**
	 * Must run before startInput, because it sets mHTCIMM and mHTCIMMData, which every later
	 * method dereferences, and it builds the first keyboard.
	 */
	public void init (HTCIMEService htcIMM) { 
	    // Save our IME
    	mHTCIMM = htcIMM ; 
		mHTCIMMData = mHTCIMM.getShareData() ; 
		
		setKeyboardbyLang(HTCIMMData.mLanguage);
     	// The label of the loaded layout replaces the "Landscape Qwerty" name set in the
     	// constructor.
     	mMyData.sipName = mKeyboard.mLabel.toString() ; 
		mMyData.sipHeight = mKeyboard.mTotalHeight ; 

		setPopupOffset(0, 3);  
		
		// These base IDs are ORed with a button index to build key commands, for example mSIP_ID|3
		// gives 0x8000003.
		mSIP_ID   = 0x8000000 ; 
		mSIP_LP_ID= 0x9000000 ; 
		
		Resources res = mContext.getResources();
		mXT9_Drawable = res.getDrawable(R.drawable.xt9_string);
		mXT9_Drawable.setBounds(0, 0, mXT9_Drawable.getIntrinsicWidth(),
				mXT9_Drawable.getIntrinsicHeight());
		xt9_pos_x = (int) res.getDimension(R.dimen.land_xt9_x);
		xt9_pos_y = (int) res.getDimension(R.dimen.land_xt9_y);
		xt9_rus_pos_x = (int) res.getDimension(R.dimen.land_rus_xt9_x);
		xt9_rus_pos_y = (int) res.getDimension(R.dimen.land_rus_xt9_y);
	}

    // This is API to provide SIP information to IME when IME asking for this

	public HTCSIPData getSIPData() {
		return mMyData ; 
	}
	
	/**
	 * Picks a layout XML for the language code, then either refreshes the current Keyboard when it
	 * already has that XML ID or builds a new one. Codes 6 and 17 each toggle between two layouts
	 * through switchNativeKeyboard, and any code not listed falls back to land_qwerty.
	 */
	private void setKeyboardbyLang(int lang)
	{
		mEnlargeLowercase = true; 
		int targetXmlId = R.xml.land_qwerty;
		switch (lang) {
			case 0:
				if (SIPUtils.isOrangeSwissBuild()) {
					targetXmlId = R.xml.land_qwerty_de;
				} else {
					targetXmlId = R.xml.land_qwerty ;
				}
				break ; 
			case 1:
				if (SIPUtils.isOrangeSwissBuild()) 
					targetXmlId = R.xml.land_qwerty_de; 						
				else		
					targetXmlId = R.xml.land_qwerty_fr ;  		
				break ; 
			case 2:
				targetXmlId = R.xml.land_qwerty_de ; 						
				break ; 
			case 6:
				// Clearing mKeyboard when it is neither of the two layouts makes
				// switchNativeKeyboard start from nothing. Afterwards mKeyboard must be non-null,
				// because its XML ID becomes the target, so the check at the end refreshes keys
				// instead of rebuilding.
				if (mKeyboard == null || (mKeyboard.mXmlID != R.xml.land_qwerty_rus 
				    && mKeyboard.mXmlID != R.xml.land_qwerty_enrus))
					mKeyboard = null;
					
				switchNativeKeyboard(mLanguageSwitchMode, R.xml.land_qwerty_rus, R.xml.land_qwerty_enrus);
				targetXmlId = mKeyboard.mXmlID;
				// Turned off for these two paired layouts only; the other codes keep the true set
				// at the top.
				mEnlargeLowercase = false;
				break;
			case 17:
				if (mKeyboard == null || (mKeyboard.mXmlID != R.xml.land_qwerty_gre 
				    && mKeyboard.mXmlID != R.xml.land_qwerty_engre))
					mKeyboard = null;
					
				switchNativeKeyboard(mLanguageSwitchMode, R.xml.land_qwerty_gre, R.xml.land_qwerty_engre);
				targetXmlId = mKeyboard.mXmlID;
				mEnlargeLowercase = false;
				break;
			default:
				targetXmlId = R.xml.land_qwerty ;
				break ; 
 		}
		if(mKeyboard!=null && targetXmlId==mKeyboard.mXmlID)
			updateKeys();
		else
			setKeyboard(new Keyboard(mContext,targetXmlId));
	}


	/*********************************************************
	 *  Common control methods start
	 *********************************************************/
	// Restart whenever start view again
	public void startInput() {
	    // The order matters: the layout is loaded first, then mGreekKB and the -15 key are read
	    // from it, and only then is the engine configured.
	    super.startInput();

		mCurrentKey = -1 ;
		int lang = HTCIMMData.mLanguage;
		spaceType = 1 ; 
		mAutoCapMode = mHTCIMMData.mAutoCapMode;
		setKeyboardbyLang(lang);
		
		mGreekKB = R.xml.land_qwerty_gre == mKeyboard.mXmlID;
		setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
		previewDismiss();
		Keyboard.Key langKey = mKeyboard.getKey(-15);
		if(langKey!=null)
		{
			langKey.setToggle(mLanguageSwitchMode);
			// When language switching is off, code 0 instead of the real language is used for the
			// locale and dictionary commands sent below.
			lang = mLanguageSwitchMode?lang:0;
		}
		mMyData.sipHeight = mKeyboard.mTotalHeight ; 

        boolean predictionMode = false;
		AddWordDisableButtons(false);
		
        // Chooses prediction and the space-bar layout from the input method type. Types 0, 1, 3
        // and 6 to 9 turn prediction on, types 2, 17 and 21 use spaceType 2, and type 5 uses 3.
        // Type 18 disables buttons for add-word mode. Any other type keeps spaceType 1 without
        // prediction.
        switch (mHTCIMMData.mInputMethodType) {
	        case 0:
	        case 1:
	        case 3:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
				predictionMode = true;
				break;
	        case 2:
				spaceType = 2 ; 
				break;
	        case 5:
				spaceType = 3;
				break;
	        case 17:
				spaceType = 2 ; 
				break;
	        case 18:
	        	AddWordDisableButtons(true);
	        	break;
	        case 21:
				spaceType = 2 ; 
				break;
			// On the Greek layout this type disables shift and locks cap mode 3. On any other
			// layout it turns shift back on with mode 1 and prediction.
			case 26:
				if(mGreekKB)
				{
					mKeyboard.mShiftKey.setEnable(false);
					setIMECapMode(3, false);
				}
				else
				{
					mKeyboard.mShiftKey.setEnable(true);
					predictionMode = true ; 
					setIMECapMode(1, false);
				}
				break;
	        default: 
				break ; 
		}
		
		// Check input type to compute prediction mode again.
		if ((mHTCIMMData.mInputFieldAttribute.inputType & 0x20000) != 0) {
			predictionMode = true;
		}
		adjustButtons(mKeys);
		// The split layout for the chosen spaceType becomes the key array that the touch handlers
		// index.
		mKeys = mKeyboard.setSplitKeyLayout(spaceType);
		
		super.updateFullscreenMode();
		clearWCL();

		// update info to XT9 engine
		sendKeyEvent(0x70f0000 | GetSysLocale(lang));
		sendKeyEvent(0x7160000 | getQWKDBnamebyLang(lang,1));
		InitialT9Setting();
		InitHTCFeature(); 
		setStatusIcon();
		// Auto-cap is checked only after InitialT9Setting, so the engine already has its options
		// when the cap mode is applied.
		setIMECapMode(doAutoCapCheck(1), true);
		setPredictionMode(predictionMode, false);

		loadFeedbackBG(mHTCIMM.getBaseContext());
        mKeyboard.setImeOptions(mHTCIMMData.mInputFieldAttribute.imeOptions);
		invalidateAll();
	}
	
	public void restartInput() {}

	public void finishInput() {
		// Re-enables the shift key that startInput or the -4 key may have disabled for the Greek
		// layout, so the next session starts with shift working.
		if(mGreekKB)
		{
			mKeyboard.mShiftKey.setEnable(true);		
			setIMECapMode(1, false);
		}
		closing() ;
	}
	
	/*********************************************************
	 *  Common control methods end
	 *********************************************************/
		
	public void setStatusIcon()
	{
	}	
		
	public void onCursorChanged() {
		// When the forced flag is set, a cursor move recomputes caps from the text. Otherwise only
		// the pending state from the last key is settled.
		if( HTCIMMData.mForceAutoCapCheck)
			setIMECapMode(doAutoCapCheck(1), false);
		else
			shiftStateCheck();
	}
	
    public boolean handleBack()
	{
		return false ; 
	}
	
    @Override
    public void draw(Canvas canvas) {
        // The drawable is drawn over the keys. The canvas is moved to (x, y) and then moved back,
        // so later drawing on the same canvas keeps its origin.
        super.draw(canvas);
	
    	int x,y;
    	if (HTCIMMData.mLanguage == 6) {
    		x = xt9_rus_pos_x;
    		y = xt9_rus_pos_y;
    	}
    	else {
    		x = xt9_pos_x;
    		y = xt9_pos_y;
    	}
    	
		canvas.translate(x, y);
		mXT9_Drawable.draw(canvas);
    	canvas.translate(-x, -y);
    }
	
	// Re-evaluate the shift state after the current key
	
	protected void shiftStateCheck()
	{

		// Runs only while a key is current and its shift check is still pending. Shift state 2
		// drops to 1 after the key. For -5, newline (10) and space, the auto-cap check decides the
		// new state instead.
		if(mCurrentKey!=-1 && mLastEventState.mShiftCehck)
		{
			Keyboard.Key key = mKeys[mCurrentKey];
		    int targetShiftState = mShiftState;
			if (mShiftState == 2) 
				targetShiftState = 1;
		
			switch(key.codes[0])
			{
			case -5:
			case 10:
			case ' ':
				targetShiftState = doAutoCapCheck(targetShiftState);
			}
			
		    if(mShiftState != targetShiftState)
		    	setIMECapMode(targetShiftState, false); 
		}
	}
	
    /*********************************************************/
	private void postPrediction(int ButtonIndex) { 
    	// Schedules a prediction message after a letter once the word being edited has one or more
    	// letters. The delay is 100 - 25 × length raised to at least 100, so a length of 1 gives
    	// 75, which is raised to 100.
    	if (mHTCIMMData.InternalTest_PostPrediction && mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen >= 1) {
    		// Any earlier message still queued is cancelled first, so only the latest key press
    		// leads to a prediction.
    		mPredictHandler.cancel();
    		int predic_delay = 100 - (25 * mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen);
    		if (predic_delay < 100)
    			predic_delay = 100;
    	    mPredictHandler.sendMessageDelayed(mPredictHandler.obtainMessage(5, 0x13000000, ButtonIndex), predic_delay);
    	}
    }
    
	//--------------------------------------------------------------------	
	
	private boolean handleAccent(Keyboard.Key mKey, int pos_x, int pos_y) {
		boolean handleResult = false;
		if (getAccentMode()) {
			CharSequence accentString = mAccentWindow.getAccentString();
			
			// Record word index of the accent window
			mAccentWordIndex = mAccentWindow.getWordIndex();
			switch (mKey.codes[0]) {
				case -7:
					// The -7 key sends the index of the accent string in XT9IME.mSpecTerms. If no
					// term matches, nothing is sent.
					for (int i = 0; i < XT9IME.mSpecTerms.length; i++) {
						if ( accentString.equals(XT9IME.mSpecTerms[i])) {
							sendKeyEvent(0x7110000 | i);
							break;
						}
					}
					break;
				case -2:
					// Word index 8 makes -2 switch to SIP 1 instead of committing a character.
					if (mAccentWordIndex == 8)
					{
						sendKeyEvent(0x71c0000); 
						mHTCIMM.setSIP(1, false);
					}
					else {
						sendKeyEvent(0x23000000 | accentString.charAt(0),pos_x, pos_y);
					}
					break;
				// Comma, period and '@' commit the first accent character without the 0x800000
				// flag that the default case adds after a sent key.
				case 44:
				case 46:
				case 64:
					sendKeyEvent(0x23000000 | accentString.charAt(0), pos_x, pos_y);
					break;
				case 59: //';'
					if (mKeyboard.mXmlID==R.xml.land_qwerty_gre)   //Greek
						sendKeyEvent(0x23000000 | accentString.charAt(0), pos_x, pos_y);
					else
						sendKeyEvent(0x23000000 | accentString.charAt(0) | (mLastEventState.mLastSendKey? 0x800000:0), pos_x, pos_y);
					break;
				case 962: // final sigma
					// On the Greek layout, final sigma drops the flag unless shift state is 1.
					if (mKeyboard.mXmlID==R.xml.land_qwerty_gre && 1!=mShiftState)   //Greek
						sendKeyEvent(0x23000000 | accentString.charAt(0), pos_x, pos_y);
					else					
						sendKeyEvent(0x23000000 | accentString.charAt(0) | (mLastEventState.mLastSendKey? 0x800000:0), pos_x, pos_y);
					break;		
					
				default:
					sendKeyEvent(0x23000000 | accentString.charAt(0) | (mLastEventState.mLastSendKey? 0x800000:0), pos_x, pos_y);
			}
			// Settles a shift check left pending by the key down, then leaves accent mode.
			if (!mLastEventState.mShiftCehck){
				mLastEventState.mShiftCehck = true;
				shiftStateCheck();
			}
			setAccentMode(false);
			handleResult = true;
		}
		return handleResult;
	}
	
	//--------------------------------------------------------------------

	private boolean quickPressCheck(Keyboard.Key mKey,int pos_x, int pos_y, int delay) {	
		return false;
	}
	
	@Override
	protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
		// Out-of-range indexes are ignored. sendBtnIdx is the key's XT9 index, or the button index
		// itself when the map holds -999.
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length) return;
		mLastEventState.resetState() ; 

		mKey=mKeys[ButtonIndex];
		int sendBtnIdx = (mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap);

		if (quickPressCheck(mKey, pos_x, pos_y, 400))
         {
             mLastEventState.mLastDownBtnIndex=ButtonIndex;
             mLastEventState.mDoFuncKey = false;
             mHandler.removeMessages(4);
             return;
         } 
         
        // Greek layout: in lowercase, key 1 is handled on key up
        if(mKeyboard.mXmlID==R.xml.land_qwerty_gre)
		{
			if(1 != mShiftState && 1== sendBtnIdx)
			{
				return;
			}	
		}

        if(isAlphabet(mKey))
        {
            // No more letters are sent once the word being edited reaches 64 letters, but the
            // state flags below are still set, so key up still runs the shift check.
            if (mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen < 64) {	// limit number of letters
            	positionAdjust(mKey, tmpPos.set(pos_x, pos_y));
            	sendKeyEvent(mSIP_ID|sendBtnIdx, tmpPos.x, tmpPos.y);
   	            postPrediction(sendBtnIdx);
            }
            // Marks a shift check as pending. onKeyUp or handleAccent settles it through
            // shiftStateCheck.
            mLastEventState.mShiftCehck = false;
            mLastEventState.mLastQPTime = mDownTime;
           	mLastEventState.mLastSendKey = true;
        }
        else
        {
            switch(mKey.codes[0])
            {		
				case ' ':
                    // Space is suppressed in add-word mode. Backspace (-5) is sent on key down,
                    // and key up does nothing more for it.
                    if (!mAddWordFlag)
                        sendKeyEvent(mSIP_ID|sendBtnIdx);
					break;
				case -5:
				        sendKeyEvent(mSIP_ID|sendBtnIdx);
					break;

				default:
					break;
            }
        }
        mLastEventState.mLastDownBtnIndex=ButtonIndex;
	}
	
	@Override
	protected void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length) return ;

		mKey=mKeys[ButtonIndex];
		int sendBtnIdx = (mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap);

		// Normal key-up handling runs only when no accent was committed and no onKeyMove happened
		// since the last reset.
		if(!handleAccent(mKey, pos_x, pos_y)
	        && !mLastEventState.mMultitouchHappened )
		{
			if(isAlphabet(mKey))
	        {
				if(mKeyboard.mXmlID==R.xml.land_qwerty_gre && sendBtnIdx ==1 && 1 != mShiftState)   //greek
				{
                    sendKeyEvent(0xf000385); // '\u0385'
				}
				else
				{
	                // When the finger moved here from a different letter key, an extra 0x38000000
	                // command with this key's index is sent for fuzzy input.
	                if(mLastEventState.mIsFingerMoved && mLastEventState.mLastDownBtnIndex!=-1 && mLastEventState.mLastDownBtnIndex!=ButtonIndex && isAlphabet(mKeys[mLastEventState.mLastDownBtnIndex]))
	                	sendKeyEvent(0x38000000 | (sendBtnIdx), pos_x, pos_y);//post up event for fuzzy input
		            if (!mLastEventState.mShiftCehck){
		                mLastEventState.mShiftCehck = true;
		                shiftStateCheck();
		            }
				}
	        }
			else
			{
	            switch(mKey.codes[0])
	            {
				case -24:
					sendKeyEvent(0x71c0000);
					// A long press starts voice input when the feature is on and a voice input
					// exists. A short press opens the language options.
					if (mLongPress) {
	            		if (HTCIMMData.sFeature_VoiceInput_Enable && mHTCIMM.getVoiceInput()!=null) {
		    				FieldContext context = new FieldContext(mHTCIMM.getCurrentInputConnection(), mHTCIMM.getCurrentInputEditorInfo());
	            			mHTCIMM.getVoiceInput().startListening(context);
	            		}
	            	} else {
	            		mHTCIMM.getSIPSwitcher().doLanguageOption();
	            	}
	            	break;
	            case -23:
	            	if (HTCIMMData.sFeature_VoiceInput_Enable) {
	            		sendKeyEvent(0x71c0000);
	            		if (mHTCIMM.getVoiceInput()!=null) {
	    					FieldContext context = new FieldContext(mHTCIMM.getCurrentInputConnection(), mHTCIMM.getCurrentInputEditorInfo());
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
	        		sendKeyEvent(0x71c0000);
            		mHTCIMM.getSIPSwitcher().doLanguageOption();
	                break;
	            case -15:
	        		sendKeyEvent(0x71c0000);
	        		// A long press opens settings. Otherwise, for codes 6 and 17, the paired
	        		// layout is toggled, and startInput then reloads everything for the new
	        		// layout.
	        		if (mLongPress) {
	        			launchSettings();
	        			break;
	        		}
					switch ( HTCIMMData.mLanguage ) {
						case 6:
							switchNativeKeyboard(!mLanguageSwitchMode, R.xml.land_qwerty_rus, R.xml.land_qwerty_enrus);
							break;
						case 17:
							switchNativeKeyboard(!mLanguageSwitchMode, R.xml.land_qwerty_gre, R.xml.land_qwerty_engre);
							break;
						}
					
					 
					Keyboard.Key langKey = mKeyboard.getKey(-15);
					if (langKey!=null) {
						langKey.setToggle(mLanguageSwitchMode);
					}
					startInput();  // to set the new keyboard working 
					break;	
	            case -7:
	            	sendKeyEvent(0x7110001);
	            	break;
	            case -4:
	        		if(mGreekKB)
					{
						mKeyboard.mShiftKey.setEnable(true);
						setIMECapMode(1, false);
					}					
	        		sendKeyEvent(0x71c0000);
	            	mHTCIMM.mHTCIMMView.hideIMMView();
	                break;
	            case -3:          
	        		sendKeyEvent(0x71c0000);
                    launchSettings();
	                break;
	            case -2:
	            	sendKeyEvent(0x71c0000);
	            	mHTCIMMData.mForceUpdateSIP = true;
	                mHTCIMM.setSIP(1, false);
	                break;
	            case -1:
	            	// Shift reacts only when mDoFuncKey is set. A long press locks mode 3 and
	            	// clears mShiftbyAutoCap, while a short press moves to the next state from
	            	// setShiftCycle.
	            	if (mLastEventState.mDoFuncKey) {
	            		if (mLongPress) 
	            		{	
	            			mShiftbyAutoCap = false;
	            		    setIMECapMode(3, false);
		            		
	            		} 
	            		else 
	            		{
	            		    setIMECapMode(setShiftCycle(mShiftState), false);
	            		} 
	                } 
	            	break;
	            case 10:
					sendKeyEvent(mSIP_ID|sendBtnIdx);					
					break;
	            // These punctuation codes are sent as 0xf000000 plus the character, for example
	            // '?' (63) becomes 0xf00003f.
	            case 33:
	            case 44:
	            case 45:
	            case 46:
	            case 47:
	            case 63:
	            case 64:
	            case 95:
	            	sendKeyEvent(0xf000000 | mKey.codes[0]);
	            	break;
	        	default:
	        		// Greek layout: key 0 sends ';'
	        		if(mKeyboard.mXmlID==R.xml.land_qwerty_gre && sendBtnIdx==0)
	        			sendKeyEvent(0xf00003b);
	        		break;
	            }
			}
		}
	}
	@Override
	protected void onKeyMove(int ButtonIndex, int pos_x, int pos_y) {
	    if (ButtonIndex < 0 || ButtonIndex >= mKeys.length) return;

	    mKey=mKeys[ButtonIndex];
	    int sendBtnIdx = (mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap);
        // Letters and space are sent while the finger slides onto this key, the same way onKeyDown
        // sends them.
        feedbackEffect(ButtonIndex);

        // A shift state of 2 drops to 1 when the key last pressed was a letter.
        if (mShiftState == 2 && isAlphabet(mKeys[mLastEventState.mLastDownBtnIndex]))
        {
            setIMECapMode(1, false);
        }

        if(isAlphabet(mKey))
        {
            if (mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen < 64) {	// limit number of letters
            	positionAdjust(mKey, tmpPos.set(pos_x, pos_y));
            	sendKeyEvent(mSIP_ID|sendBtnIdx, tmpPos.x, tmpPos.y);
            	postPrediction(sendBtnIdx);
            }
            mLastEventState.mLastDownBtnIndex=ButtonIndex;
        }
        else
        {
            switch(mKey.codes[0])
            {	
            case ' ':
                    if (!mAddWordFlag)
                        sendKeyEvent(mSIP_ID|sendBtnIdx);	
                    break;
            }
        }
        // Setting this flag makes the coming onKeyUp skip its normal handling, since the key was
        // already sent here.
        mLastEventState.mMultitouchHappened = true;
        mLastEventState.mFirstMove = false;
    }

	protected void setIMEInputMode() {
	    sendKeyEvent(0x7150001);
	    sendKeyEvent(0x7030000);

		// Prediction on sends 0x70a0001 and off sends 0x70a0002, after the two fixed setup
		// commands.
		if ( getPredictionMode() ) {
			sendKeyEvent(0x70a0001); 
		} else {
			sendKeyEvent(0x70a0002);
		}
	}
    
	/**
	 * Builds one option command for the engine. Bit 0 is spell check, bit 3 is auto-substitute and
	 * bit 4 is word completion, all ORed onto 0x7170000. The enlarge-key test flag forces bit 0
	 * off and bit 4 on. For example, spell check and auto-substitute on with completion off give
	 * 0x7170009.
	 */
	public void InitialT9Setting()
	{
		int real_cmd=0;
		int tmp=0;
		
		if( mHTCIMMData.InternalTest_EnlargeKey)
			tmp=0;
		else 
			tmp = mHTCIMMData.mQWERTYSpellingCheck? 1: 0;
		real_cmd |= tmp ;
		
		tmp = 	mHTCIMMData.mAutoSubstitute? 1: 0;
		tmp = 	tmp<<3;
		real_cmd |= tmp ;
		
		if( mHTCIMMData.InternalTest_EnlargeKey)
			tmp = 1;
		else 
			tmp = mHTCIMMData.mQWERTYWordComplete? 1:0;
		tmp = 	tmp<<4;
		real_cmd |= tmp ;

		real_cmd  |= 0x7170000;
		mHTCIMM.sendInternalKeyEvent(real_cmd);
	}

	@Override
	protected CharSequence adjustCase(CharSequence label) {
		// Only a shifted label that starts with a lowercase letter changes.
		if (mKeyboard.isShifted() && label != null && Character.isLowerCase(label.charAt(0))) {
			if (label.length() == 1 && label.charAt(0) == '\u03c2') { // final sigma has no uppercase form
				label = "\u0385";
			} else if( Locale.getDefault().getLanguage().compareTo("tr")==0)
			{
				// Under a Turkish default locale, upper-casing with English rules turns 'i' into
				// plain 'I' instead of the dotted capital.
				label = label.toString().toUpperCase(new Locale("en"));
			}
			else
			{
				label = label.toString().toUpperCase();
			}
		}
		return label ;
	}

	public void notify(int action, int iParam, String sParam) {
	    // Action 1 sets cap modes 1 to 3 from iParam and marks the shift as not set by auto-cap.
	    // Any other action or value does nothing.
	    switch (action) {
        case 1:
             switch (iParam) {
             case 1:
            	 mShiftbyAutoCap = false;
            	 setIMECapMode(1, false);
            	 break;
             case 2:
            	 mShiftbyAutoCap = false;
            	 setIMECapMode(2, false);
            	 break;
             case 3:
            	 mShiftbyAutoCap = false;
            	 setIMECapMode(3, false);
            	 break;
             default:
                 break;
             }
             break;
        }
    }
    private void adjustButtons(Keyboard.Key[] mKeys) {
    	boolean disable_gl = false;
		Keyboard.Key[] k;

    	// Chooses the key shown in grouped slot 1. With one SIP, it is -23 when voice input is on
    	// and the language is 0, -99 when dismissKey is set, and otherwise -16, which is then
    	// disabled. With more SIPs it is -24 or -16.
    	if (mHTCIMM.getSIPSwitcher().getSIPCount() == 1) {
			if (HTCIMMData.sFeature_VoiceInput_Enable && HTCIMMData.mLanguage == 0) {
				k = mKeyboard.showGroupedKey2(1,-23);
    		} else if (dismissKey) {
        		k = mKeyboard.showGroupedKey2(1,-99);
        	} else {
        		k = mKeyboard.showGroupedKey2(1,-16);
        		disable_gl = true;
        	}
        } else {
			if (HTCIMMData.sFeature_VoiceInput_Enable && HTCIMMData.mLanguage == 0) {
				k = mKeyboard.showGroupedKey2(1,-24);
    		} else {
        		k = mKeyboard.showGroupedKey2(1,-16);
        	}
        }

		if (k != null) {
			mKeys = k;
		}

        // Only the first key with code -16 is disabled; the loop stops there.
        if (disable_gl && mKeys != null) {
            for (int i = 0; i < mKeys.length; i++) {
                if (mKeys[i].codes[0] == -16) {
                    mKeys[i].setEnable(false);
                    break;
                }
            }
        }
    }
}
