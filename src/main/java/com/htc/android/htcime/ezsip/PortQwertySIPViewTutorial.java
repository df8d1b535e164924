/*
 * Runs three scripted keyboard lessons on a portrait QWERTY keyboard: typing a fixed word while
 * some touches are redirected to neighbouring keys, long-pressing keys to pick accented or
 * alternate characters, and typing a series of words with one letter redirected in each.
 * startInput saves and overrides shared settings, configures the keyboard and engine, and then
 * startTutorial allocates the shared bubbles and posts the first delayed message to one of three
 * Handlers, chosen by mTutorialScenario. Each Handler moves its lesson forward through delayed
 * messages, while the matching onTouchEvent variant consumes every touch and passes on only
 * touches on the key the current step expects. Progress lives in shared fields such as mCharPos,
 * mLPTutorState and mMRCCount. finishTutorial cancels every pending message of all three Handlers,
 * destroys the bubbles and writes the saved settings back.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.XT9IMETutorial;
import com.htc.android.htcime.ui.Bubble;
import com.htc.android.htcime.ui.TutorialBubbles;

import java.util.Arrays;

/**
 * Tutorial keyboard view; getSIPData hands the service the descriptor that the constructor, init
 * and startInput fill in.
 */
public class PortQwertySIPViewTutorial extends EZSIPView implements IHTCSIP {
    private static final String TAG = "PortQwertySIPViewTutorial";

    /**
     * Descriptor returned by getSIPData; the constructor sets defaults, and init and startInput
     * then overwrite the name and height from the keyboard actually loaded.
     */
    private HTCSIPData mMyData = new HTCSIPData();
    
    /**
     * Scratch reference to the key being handled; onKeyDown, onKeyMove and every key-up variant
     * overwrite it, so it is only valid within the call that set it.
     */
    private Keyboard.Key mKey;

    /**
     * True while the typing lessons accept touches: set by the START_TUTORIAL and
     * MRC_START_TUTORIAL messages, cleared by startInput and finishTutorial; onTouchEventRC and
     * onTouchEventMRC ignore all input while it is false.
     */
    boolean isTutorialing = false;

    /**
     * Filled from a string resource by initVariable.
     */
    String model_name = null;

    final boolean DEBUG = false;

    /**
     * Display density used to scale bubble positions read from integer resources; for example a
     * density of 2.0 turns a resource offset of 25 into 50 pixels.
     */
    private float mScaledMetric = 1.0f;
    
    /**
     * Key timing messages: what 4 is the delayed long-press trigger posted on ACTION_DOWN in
     * onTouchEventLP, 1 shows a key, 5 sends a combined key event and 2 hides the preview frame.
     * The touch handlers remove 3 and 4 on ACTION_UP or on a detected gesture, so a long press
     * fires only while the finger is still down.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        
        	switch(msg.what)
    		{
    			// In the long-press lesson each step that asks for a long press moves to its hint
    			// step 10 ms later: START to HINT, SYM to SYMHINT, F to FHINT. In any other state
    			// no hint is posted, but the popup still opens.
    			case 4: // long press
    			    if(mLPTutorState == LP_TUTOR_START)
    			        mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_HINT), 10);
    			    else if(mLPTutorState == LP_TUTOR_SYM)
    			        mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_SYMHINT), 10);
    			    else if(mLPTutorState == LP_TUTOR_F)
    			        mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_FHINT), 10);
                    // The touch zone is hidden before the popup opens so it does not cover the
                    // accent window.
                    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.dismiss();
    				// msg.obj is the MotionEvent that was attached to the message on ACTION_DOWN.
    				openPopupIfRequired((MotionEvent) msg.obj);
    				break;
    			case 1:
    			    showKey(msg.arg1);
    				break;
    			case 5:
    			    // arg1 and arg2 are OR-ed into a single event value and sent with no position
    			    // (-1, -1).
    			    sendKeyEvent(msg.arg1 | msg.arg2, -1, -1);
    				break;
    			case 2:
    				mPreviewFrame.setVisibility(View.GONE);
    				break;
    		}
        }
    };

    /**
     * Only sets the default descriptor; the keyboard, service and shared data stay unset until
     * init runs.
     */
    public PortQwertySIPViewTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mMyData.sipName = "Full Qwerty";
        mMyData.sipID = 2;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
    }

    /**
     * Must run before startInput, which reads mHTCIMMData. mSIP_ID is the base OR-ed with a key
     * index for ordinary key events, so key index 5 is sent as 0x3000005; mSIP_LP_ID is the
     * matching base for long-press events.
     */
    public void init(HTCIMEService htcIMM) {
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();        
        setKeyboardbyLang(mHTCIMMData.mLanguage);
        // Name and height are taken from the loaded keyboard, replacing the constructor defaults.
        mMyData.sipName = mKeyboard.mLabel.toString();
        mMyData.sipHeight = mKeyboard.mTotalHeight;
                
        setPopupOffset(0, 2);
        
        mSIP_ID = 0x3000000;
        mSIP_LP_ID = 0x6000000;
                
        // initVariable reads resources through mHTCIMM, so it has to come after mHTCIMM is
        // assigned above.
        initVariable();
    }
    
    public HTCSIPData getSIPData() {
        return mMyData;
    }
    
    /**
     * Maps a language code to a layout: 1 French, 2 German, 6 one of two Russian layouts, anything
     * else plain QWERTY. A new Keyboard is built only when the chosen XML id differs from the
     * current one, so repeated calls with the same language keep the existing object and its
     * state. Every language except 6 enables enlarged lowercase.
     */
    private void setKeyboardbyLang(int lang) {
        mEnlargeLowercase = true;
        int keyboardID = R.xml.qwerty;

        switch (lang) {
        case 1:
            keyboardID = R.xml.qwerty_fr;
            break;
        case 2:
            keyboardID = R.xml.qwerty_de;
            break;
        case 6:
            // A keyboard that is not one of the two Russian layouts is dropped before
            // switchNativeKeyboard runs. keyboardID is then read back from mKeyboard, so the
            // comparison at the end matches and no second rebuild happens.
            if ((mKeyboard != null) && 
                    (mKeyboard.mXmlID != R.xml.qwerty_rus) && 
                    (mKeyboard.mXmlID != R.xml.qwerty_enrus)) {
                mKeyboard = null;
            }
            switchNativeKeyboard(mLanguageSwitchMode, R.xml.qwerty_rus, R.xml.qwerty_enrus);
            keyboardID = mKeyboard.mXmlID;
            mEnlargeLowercase = false;
            break;
        default:
            keyboardID = R.xml.qwerty;
            break;
        }
        
        if ((mKeyboard == null) || (keyboardID != mKeyboard.mXmlID)) {
            setKeyboard(new Keyboard(mContext, keyboardID));
        }        
    }
    
    /**
     * Order matters: initSettings saves the user's settings and forces the language to 0 before
     * anything reads them, so the setKeyboardbyLang call below always loads the plain QWERTY
     * layout and lang starts at 0.
     */
    public void startInput() {
        super.startInput();
        
        initSettings();
        
        // general startInput
        mCurrentKey = -1;
        setKeyboardbyLang(mHTCIMMData.mLanguage);
        setPreviewEnabled(mHTCIMMData.InternalTest_ShowHint);
        previewDismiss();
        
        mAutoCapMode = mHTCIMMData.mAutoCapMode;
                
        int lang = mHTCIMMData.mLanguage;
        // Key code -15, when present, shows the language-switch mode as a toggle; with the mode
        // off, the language sent to the engine is forced to 0.
        Keyboard.Key langKey = mKeyboard.getKey(-15);
        if (langKey != null) {
            langKey.setToggle(mLanguageSwitchMode);
            lang = mLanguageSwitchMode ? lang : 0;
        }
        
        // The height is refreshed here because setKeyboardbyLang may have replaced the keyboard
        // since init.
        mMyData.sipHeight = mKeyboard.mTotalHeight;
        boolean predictionMode = false;
        
        // local startInput
        AddWordDisableButtons(false);
        // Input stays blocked until the scenario's start message sets isTutorialing again.
        isTutorialing = false;        
        
        // Chooses the split layout and prediction mode from the input method type. Types 20, 22
        // and 25 select lesson 1 (typing), 0 (long press) and 2 (several words). Other types leave
        // mTutorialScenario as it was, and startTutorial then hides the view without starting a
        // lesson.
        switch (mHTCIMMData.mInputMethodType) {
            
        case 0:
        case 1:
        case 3:
        case 6:
        case 7:
        case 8:
        case 9:
            mKeyboard.setSplitKeyLayout(1);
            predictionMode = true;
            break;
        case 2:
            mKeyboard.setSplitKeyLayout(2);
            break;
        case 5:
            mKeyboard.setSplitKeyLayout(3);
            break;
        case 17:
            mKeyboard.setSplitKeyLayout(2);
            break;
        case 18:
            mKeyboard.setSplitKeyLayout(1);
            // Type 18 also disables the add-word buttons, which were re-enabled just above for
            // every other type.
            AddWordDisableButtons(true);
            break;
        case 20:
            mTutorialScenario = 1;
            predictionMode = true;
            mKeyboard.setSplitKeyLayout(1);
            break;
        case 22:
            mTutorialScenario = 0;
            predictionMode = false;
            mKeyboard.setSplitKeyLayout(1);
            break;
        case 25:
            mTutorialScenario = 2;
            predictionMode = true;
            mKeyboard.setSplitKeyLayout(1);
            break;
        default:
            mKeyboard.setSplitKeyLayout(1);
            break;
        }
        
        // Clears the word candidate list before the engine is reconfigured.
        clearWCL();

        //InitSystemSetting
        sendKeyEvent(0x70f0000 | GetSysLocale(lang));
        sendKeyEvent(0x7160000 | getQWKDBnamebyLang(lang , 0));
        InitialT9Setting();
        InitHTCFeature();
        
        setStatusIcon();
        // Prediction is on for the typing lessons (20 and 25) and off for the long-press lesson
        // (22).
        setPredictionMode(predictionMode, false);
        mKeyboard.setImeOptions(mHTCIMMData.mInputFieldAttribute.imeOptions);
        invalidate();
        // True when the device locale language is "zh", ignoring case; allocatBubbles receives it,
        // so it has to be computed before startTutorial.
        mISZH = mContext.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh");
        // Runs last so the keyboard, engine and locale flag are ready before any bubble is placed
        // on a key.
        startTutorial();
        
    }

    @Override
    public void restartInput() {
    }

    /**
     * finishTutorial first cancels every queued lesson message and restores the saved settings;
     * closing() then runs.
     */
    @Override
    public void finishInput() {
        finishTutorial();
        closing();
    }
    
    @Override
    public void setStatusIcon() {
    }

    @Override
    public void onCursorChanged() {
    }


    @Override
    public boolean handleBack() {
        // Always returns false, leaving the back key to the caller.
        return false;
    }

    /**
     * Runs only when a key is current and the event state asks for a shift check. A shift state of
     * 2 is lowered to 1, and after key codes -5, 10 (newline) or 32 (space) the auto-cap check may
     * pick another state. setIMECapMode is called only when the result differs from the current
     * state.
     */
    @Override
    protected void shiftStateCheck() {
        if ((mCurrentKey != -1) && (mLastEventState.mShiftCehck)) {
            Keyboard.Key key = mKeyboard.getKeys().get(mCurrentKey);
            int targetShiftState = mShiftState;
            if (targetShiftState == 2) targetShiftState = 1;

            switch(key.codes[0]) {
            case -5:
            case 10:
            case 32:
                targetShiftState = doAutoCapCheck(targetShiftState);
                break;
            }
            
            if (mShiftState != targetShiftState) setIMECapMode(targetShiftState, false);
        }
    }
    
    
    /**
     * Has no body, so the calls after each sent letter do nothing.
     */
    private void postPrediction(int ButtonIndex) {
    }
    
    /**
     * Returns false for every input, so onKeyDown goes on to send the key.
     */
    private boolean quickPressCheck(Keyboard.Key mKey, int pos_x, int pos_y, int threshold) {
        return false;
    }

    /**
     * Handles a key press in the long-press and first typing lessons. Out-of-range indices are
     * ignored before any state is reset.
     */
    @Override
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
        int sendBtnIdx;
        if (ButtonIndex < 0 || ButtonIndex >= mKeyboard.getKeys().size()) {
            return;
        }
        mLastEventState.resetState();
        mKey = mKeyboard.getKeys().get(ButtonIndex);

        // "simple ".length() - 1 is 6, so labels are appended only for character positions 0 to 5
        // and the final space is never recorded in mInputString.
        if (mCharPos < "simple ".length() - 1)
            mInputString += mKey.label;
        
        // -999 marks a key with no engine index mapping; otherwise the mapped index is sent. For
        // example, key 7 mapped to 3 is sent as mSIP_ID | 3.
        if (mKey.mXT9IdxMap == -999) {
            sendBtnIdx = ButtonIndex;
        } else {
            sendBtnIdx = mKey.mXT9IdxMap;
        }
        
        feedbackEffect(sendBtnIdx);

        //if this is not quick key present, send the down event
        if (quickPressCheck(mKey, pos_x, pos_y, 400)) {
            mLastEventState.mLastDownBtnIndex = sendBtnIdx;
            mLastEventState.mDoFuncKey = false;
            return;
        }

        if (isAlphabet(mKey)) {
            // Letters are sent only while the engine's edit word is shorter than 64 characters;
            // positionAdjust rewrites the coordinates before they are sent. Space is sent without
            // coordinates, and any other key sends nothing here.
            if (HTCIMMData.mCurrIM.getInputMethodData().imEditWordLen < 64) {
                positionAdjust(mKey, tmpPos.set(pos_x, pos_y));
                pos_x = tmpPos.x;
                pos_y = tmpPos.y;
                sendKeyEvent(mSIP_ID | sendBtnIdx, pos_x, pos_y);
                postPrediction(sendBtnIdx);
            }
            mLastEventState.mShiftCehck = false;
            mLastEventState.mLastQPTime = mDownTime;
        }
        else if (mKey.codes[0] == ' ') {
            sendKeyEvent(mSIP_ID | sendBtnIdx);
        }

        // Records the raw key index, not the mapped one, so later checks can look the key up in
        // the keyboard's list.
        mLastEventState.mLastDownBtnIndex = ButtonIndex;
    }
    
    /**
     * Key-up handling for the first typing lesson. An open accent popup takes the event first, and
     * a slide across keys in onKeyMove (mMultitouchHappened) stops all further processing.
     */
    protected void onKeyUpRC(int ButtonIndex, int pos_x, int pos_y) {
        if (ButtonIndex < 0 || ButtonIndex >= mKeyboard.getKeys().size()) {
            return;
        }
        mKey = mKeyboard.getKeys().get(ButtonIndex);
        
        if (handleAccent(mKey, pos_x, pos_y) || mLastEventState.mMultitouchHappened) return;
        
        if (isAlphabet(mKey)) {
            // After the finger slid from one letter to a different letter, the release is sent as
            // a separate 0x33000000 event carrying the key index and position.
            if (mLastEventState.mIsFingerMoved && 
                    (mLastEventState.mLastDownBtnIndex != -1) && 
                    (mLastEventState.mLastDownBtnIndex != ButtonIndex) &&
                    isAlphabet(mKeyboard.getKeys().get(mLastEventState.mLastDownBtnIndex))) {
                sendKeyEvent(0x33000000 | ButtonIndex, pos_x, pos_y);
            }
            
            // The shift check runs once per press: onKeyDown clears the flag for letters, and it
            // is set here before the check.
            if (!mLastEventState.mShiftCehck) {
                mLastEventState.mShiftCehck = true;
                shiftStateCheck();
            }
        }else {
            switch(mKey.codes[0]) {    
            case -4:
                // The close key ends the lesson: END_TUTORIAL is queued for 1.5 s later, and the
                // touch zone, result bubble and view are hidden now.
                mFuzzyScenerioHandler.sendMessageDelayed(mFuzzyScenerioHandler.obtainMessage(END_TUTORIAL), 1500);
                dismissInput();
                mHTCIMMData.mTutorialBubbles.bubbleResult.hide();
                mHTCIMM.mHTCIMMView.hideIMMView();
                break;
            }
        }
    }

    /**
     * Sliding onto a letter sends it as a new key event, just like a press, and marks the gesture
     * as multi-touch so the later key-up is skipped.
     */
    @Override
    protected void onKeyMove(int ButtonIndex, int pos_x, int pos_y) {
        if (ButtonIndex < 0 || ButtonIndex >= mKeyboard.getKeys().size()) {
            return;
        }
        
        // Sliding while the shift state is 2 and the last pressed key was a letter lowers the
        // shift state to 1.
        if (mShiftState == 2 && isAlphabet(mKeyboard.getKeys().get(mLastEventState.mLastDownBtnIndex))) 
            setIMECapMode(1, false);
        
        mKey = mKeyboard.getKeys().get(ButtonIndex);
        feedbackEffect(ButtonIndex);
        
        if (isAlphabet(mKey)) {
            if (HTCIMMData.mCurrIM.getInputMethodData().imEditWordLen < 64) {
                positionAdjust(mKey, tmpPos.set(pos_x, pos_y));
                pos_x = tmpPos.x;
                pos_y = tmpPos.y;
                sendKeyEvent(mSIP_ID | ButtonIndex, pos_x, pos_y);
                postPrediction(ButtonIndex);
            }
            
            mLastEventState.mLastDownBtnIndex = ButtonIndex;
        }

        mLastEventState.mMultitouchHappened = true;
        mLastEventState.mFirstMove = false;
    }
    
    /**
     * Sends three fixed setup commands; the last one differs depending on whether prediction mode
     * is on.
     */
    @Override
    protected void setIMEInputMode() {
        sendKeyEvent(0x7150001);
        
        sendKeyEvent(0x7030000);
        
        if (getPredictionMode()) {
            sendKeyEvent(0x70a0001);
        } 
        else {
            sendKeyEvent(0x70a0002);
        }
    }
    
    /**
     * Packs three flags into one command: bit 0 is spelling check, forced off when
     * InternalTest_EnlargeKey is set; bit 3 is auto-substitute; bit 4 is word completion, forced
     * on by InternalTest_EnlargeKey. For example, with EnlargeKey off, spelling check on,
     * auto-substitute on and completion off, the value is 1 | 8 = 9, sent as 0x7170009.
     */
    public void InitialT9Setting() {        
        int real_cmd =0, tmp =0 ;
        tmp = (HTCIMMData.InternalTest_EnlargeKey)   ? 0 :
              (HTCIMMData.mQWERTYSpellingCheck)      ? 1 : 0;
        real_cmd |=  tmp ;
        tmp = (HTCIMMData.mAutoSubstitute)           ? 1 : 0;
        real_cmd |=  (tmp<<3);
        tmp = (HTCIMMData.InternalTest_EnlargeKey)   ? 1 : 
              (HTCIMMData.mQWERTYWordComplete)      ? 1 : 0;
        real_cmd |=  (tmp<<4);
        real_cmd |=  0x7170000;
        mHTCIMM.sendInternalKeyEvent(real_cmd);
    }

    
	/**
	 * Sends the touch to the active lesson's handler. Every path returns true, so no touch reaches
	 * the normal keyboard handling; an unknown scenario is logged and its touches are dropped.
	 */
	public boolean onTouchEvent(MotionEvent me) { 
		boolean ret = false;
		if(mTutorialScenario == 1) {
			ret = onTouchEventRC(me);
		} else if (mTutorialScenario == 0) {
			ret = onTouchEventLP(me);
		} else if (mTutorialScenario == 2){
			ret = onTouchEventMRC(me);
		} else {
			Log.e(TAG, "Tutorail senario not match...");
			ret = true;
		}
		
		return ret;
	}
    
    
    /**
     * Must follow the assignment of mHTCIMM, because it reads that object's resources and display
     * metrics.
     */
    private void initVariable() {
        model_name = mHTCIMM.getResources().getString(R.string.model_name);
        mScaledMetric = mHTCIMM.getResources().getDisplayMetrics().density;
	}


	// ===========================================================================
	// Tutorial: focus on ON-Keyboard
	// ===========================================================================

	private void startTutorial() {
		// don't launch tutorial if not needed
        if(mHTCIMMData.mInputMethodType != 20 && 
        		mHTCIMMData.mInputMethodType != 22 &&
        		mHTCIMMData.mInputMethodType != 25) {
            // Any input method type other than 20, 22 or 25 gets no lesson: the view is hidden and
            // no bubbles are allocated.
            mHTCIMM.mHTCIMMView.hideIMMView();
            return;
        }
		// Marks the tutorial as running in the shared data; finishTutorial clears it.
		mHTCIMMData.mTutorialing = true;
		
		 // The bubble container is created once and kept in shared data; its bubbles are allocated
		 // here on each start and destroyed in finishTutorial.
		 if(mHTCIMMData.mTutorialBubbles == null)
	    		mHTCIMMData.mTutorialBubbles = new TutorialBubbles(mHTCIMM);
        // allocate resources
        mHTCIMMData.mTutorialBubbles.allocatBubbles(
                mContext, mISZH, this, mRCString);
        
        this.createRCObjects();
        this.createLPObjects();
        
		// Each scenario Handler checks this flag and the bubbles' allocation before handling a
		// message, and ends the tutorial instead of touching bubbles that are gone.
		mHTCIMM.mTutorialBubbleAllocate = true;

		// start the selected scenario
		if(mTutorialScenario == 1) {
			// The typing lesson restarts from the first character with an empty record, sets the
			// engine tutorial string index to 0 and sends START_TUTORIAL after 1 s.
			mCharPos = 0;
			mInputString = "";
			XT9IMETutorial.activeString = 0;
			HTCIMMData.sSkipXT9Tutorial = false;
			mFuzzyScenerioHandler.sendMessageDelayed(mFuzzyScenerioHandler.obtainMessage(START_TUTORIAL), 1000);
		} else if (mTutorialScenario == 0) {
			mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_START), 1000);
		} else if (mTutorialScenario == 2){
			// The multi-word lesson starts with word 0; the engine string index is one higher than
			// the word index, so word 0 uses 1.
			mMRCCount = 0;
			XT9IMETutorial.activeString = mMRCCount+1;
			HTCIMMData.sSkipXT9Tutorial = false;
			mMRCScenerioHandler.sendMessageDelayed(mMRCScenerioHandler.obtainMessage(MRC_PRE_START_TUTORIAL), 1000);
		}
		
	}
	
	/**
	 * Linear search for the first key whose primary code equals c, or null when none does. Callers
	 * read .pos from the result directly, so every code they pass has to exist on the loaded
	 * layout.
	 */
	private Keyboard.Key tutorialGetKey(int c) {
        int i;
		for (i =0; i < mKeyboard.getKeys().size(); i++) {
		    if(mKeyboard.getKeys().get(i).codes[0] == c) return mKeyboard.getKeys().get(i);
		}
		return null;
	}
	
	/******************** Regional Correction ******************************/
    
    final int LONGPRESS          = 0;
    /**
     * These values match the mTutorialScenario codes set in startInput: 0 long press, 1 the first
     * typing lesson, 2 the multi-word lesson.
     */
    final int REGIONALCORRECTION = 1;
    final int MORE_REGIONALCORRECTION = 2;

    /**
     * Message codes for mFuzzyScenerioHandler. They repeat the MRC_* numbers, but each set is only
     * posted to its own Handler, so they cannot collide.
     */
    final int START_TUTORIAL  = 1;
    final int END_TUTORIAL    = 2;
    final int HANDEL_END_TUTORIAL = 3;
    final int WAIT_SPACE      = 4;
    final int WAIT_SUGGEST_DIALOG = 5;
    
    /**
     * The seven-character target of the first typing lesson; index 6, the trailing space, is the
     * step where the lesson pauses for the suggestion bubbles.
     */
    final String mRCString = "simple ";
    
    /**
     * Labels of the keys actually pressed, compared with mRCString in the result bubble; onKeyDown
     * appends to it.
     */
    String mInputString = "";
    
    /**
     * Index in mRCString of the next expected key; nextStepRCTutorial increments it after each
     * accepted press, and it reaches 7 when the lesson is done.
     */
    int mCharPos = 0;
    
    /**
     * Set when the space step is reached and cleared by WAIT_SPACE; while it is set, the
     * ACTION_DOWN filter rejects every touch, so space cannot be pressed before the suggestion
     * bubbles have run.
     */
    boolean mWaitingSpace = false;
    
    /**
     * Saved user values in the order prediction, spelling check, sound, vibration; initSettings
     * fills them and restoreSettings writes them back.
     */
    boolean settingStored[] = new boolean[4];
    int settingStoredLanguage = 0;
    
    private boolean mISZH = false;
    
    /**
     * Set only for input method types 20, 22 and 25, and otherwise keeps its last value;
     * onTouchEvent and startTutorial branch on it.
     */
    private int mTutorialScenario = 0;
    
    /**
     * Drives the first typing lesson: START shows the opening bubble and the first touch zone. At
     * the space step, WAIT_SUGGEST_DIALOG and then WAIT_SPACE run on timers. After the space,
     * HANDEL_END_TUTORIAL shows a result bubble that offers the next lesson, and END_TUTORIAL
     * closes everything.
     */
    private Handler mFuzzyScenerioHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            // If the bubbles were destroyed while this message was queued, the tutorial ends here
            // instead of using them.
            if(!mHTCIMM.mTutorialBubbleAllocate|| (!mHTCIMMData.mTutorialBubbles.isAllocated()) ) {
                Log.w(TAG, "mFuzzyScenerioHandler - mTutorialBubbleAllocate == false");
                finishTutorial();
                return ;
            }
            switch(msg.what) {
            case START_TUTORIAL:
                // Input is accepted only from this point, after the 1 s start delay.
                isTutorialing = true;
                playRCTutorial();
                // The start bubble sits 25 density-scaled pixels above the centre of the first
                // target key, so 50 pixels above it at density 2.0.
                mHTCIMMData.mTutorialBubbles.bubbleStart.setTextSize(mContext.getResources().getInteger(R.integer.tu_rc_start_font_size))
                .show(tutorialGetKey(mRCString.charAt(0)).pos.centerX(), 
                      (int)(tutorialGetKey(mRCString.charAt(0)).pos.centerY() - 25 * mScaledMetric));
                break;
            case END_TUTORIAL:
                finishTutorial();
                mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                break;
            case HANDEL_END_TUTORIAL: {
                // A fixed engine command is sent before the result text is built.
                sendKeyEvent(0x71c0000);
                Resources r = mHTCIMM.getResources();
                // Shows the typed text and the target without its trailing space, both upper-cased
                // and quoted; "simple " becomes "SIMPLE".
                String r2 = r.getString(R.string.kb_tutorial_rc_bubble_end_2, 
                        "\""+mInputString.toUpperCase()+"\"",
                        "\""+mRCString.substring(0, mRCString.length() - 1).toUpperCase()+"\"");
                String r3 = r.getString(R.string.kb_tutorial_rc_bubble_end_3);
                mHTCIMMData.mTutorialBubbles.bubbleResult = 
                        new NextTutorialBubble(getContext(), PortQwertySIPViewTutorial.this, 
                        R.drawable.dialog_bubble_no, 0, 0, mContext.getResources().getInteger(R.integer.tu_rc_end_width), Gravity.NO_GRAVITY,
                        r2+" "+r3, 
                        mContext.getResources().getString(R.string.kb_tutorial_first_tutor_suggest_yes), 
                        mContext.getResources().getString(R.string.kb_tutorial_first_tutor_suggest_no));
                ((NextTutorialBubble) (mHTCIMMData.mTutorialBubbles.bubbleResult)).setIntentTarget(
                        "com.htc.android.htcime","com.htc.android.htcime.tutorial.LongPress");
                mHTCIMMData.mTutorialBubbles.bubbleResult.setTextGravity(Gravity.LEFT).show(0, 0);
                break; }
            case WAIT_SPACE:
                // Clearing mWaitingSpace lets the space touch through the filter; showInput then
                // places a space-sized touch zone because this is the last position.
                mHTCIMMData.mTutorialBubbles.bubbleSpace.show(tutorialGetKey(' ').pos.centerX(), tutorialGetKey(' ').pos.centerY());
                mWaitingSpace = false;
                showInput(mRCString, mCharPos);
                break;
            case WAIT_SUGGEST_DIALOG:
                mHTCIMMData.mTutorialBubbles.bubbleSuggest.show(
                        (int)(mContext.getResources().getInteger(R.integer.tu_bubble_suggest_pos_x) * mScaledMetric), 
                        (int)(mContext.getResources().getInteger(R.integer.tu_bubble_suggest_pos_y) * mScaledMetric));
                // Model IDs 5 and 11 wait 2500 ms before the space prompt; all others wait 2000
                // ms.
                if(HTCIMMData.sModelID == 5 || HTCIMMData.sModelID == 11) 
                     mFuzzyScenerioHandler.sendMessageDelayed(mFuzzyScenerioHandler.obtainMessage(WAIT_SPACE), 
                             2500);
                else mFuzzyScenerioHandler.sendMessageDelayed(mFuzzyScenerioHandler.obtainMessage(WAIT_SPACE), 
                        2000);
                break;
            }
        }
    };
    
    
    private void createRCObjects() {
    }
    
    /**
     * Called after each accepted press: hides the opening bubble, moves to the next character and
     * shows that step.
     */
    private void nextStepRCTutorial() {
        mHTCIMMData.mTutorialBubbles.bubbleStart.hide();
        mCharPos++;
        playRCTutorial();
    }
    
    /**
     * Three cases for "simple ": positions 0 to 5 put the touch zone on the next letter, position
     * 6 shows the typed bubble and waits for the suggestion sequence, and position 7 clears the
     * prompts and queues the result after 1 s.
     */
    private void playRCTutorial() {
        if(mCharPos == mRCString.length()) {
		    dismissInput();
		    mHTCIMMData.mTutorialBubbles.bubbleTyped.hide();
		    mHTCIMMData.mTutorialBubbles.bubbleSuggest.hide();
		    mHTCIMMData.mTutorialBubbles.bubbleSpace.hide();
		    mFuzzyScenerioHandler.sendMessageDelayed(mFuzzyScenerioHandler.obtainMessage(HANDEL_END_TUTORIAL), 1000);
		} 
		else if(mCharPos == mRCString.length() - 1) {
		    mHTCIMMData.mTutorialBubbles.bubbleTyped.show(0, 
		            (int)(mContext.getResources().getInteger(R.integer.tu_bubble_typed_pos_y) * mScaledMetric));
		    // Blocks all touches until WAIT_SPACE clears it.
		    mWaitingSpace = true;
		    dismissInput();
		    // Model IDs 5 and 11 show the suggestion bubble after 1500 ms; all others after 2000
		    // ms.
		    if(HTCIMMData.sModelID == 5 || HTCIMMData.sModelID == 11) 
                mFuzzyScenerioHandler.sendMessageDelayed(mFuzzyScenerioHandler.obtainMessage(WAIT_SUGGEST_DIALOG), 
                        1500);
		    else mFuzzyScenerioHandler.sendMessageDelayed(mFuzzyScenerioHandler.obtainMessage(WAIT_SUGGEST_DIALOG), 
		        2000);
		}
		else if(mCharPos < mRCString.length()) {
		    showInput(mRCString, mCharPos);
		}
    }
    
    /**
     * Places the touch zone on the key for s.charAt(p), removing any zone already shown. The last
     * position uses the space-sized zone dimensions; other positions pass 0 for width and height.
     * A position past the end is logged and nothing is shown.
     */
    private void showInput(String s, int p) {
        dismissInput();
        if(p >= s.length()) {
		    Log.w(TAG, "Position > length, ignore it!, s - "+s+" p - "+p);
		    return;
		}
		if(p == s.length() - 1) {
		    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.setCenterLocation(
		            tutorialGetKey(s.charAt(p)).pos.centerX(), tutorialGetKey(s.charAt(p)).pos.centerY(),
		            mContext.getResources().getInteger(R.integer.tu_touchzone_space_width),
		            mContext.getResources().getInteger(R.integer.tu_touchzone_space_height));
		} else {
		    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.setCenterLocation(
		            tutorialGetKey(s.charAt(p)).pos.centerX(), tutorialGetKey(s.charAt(p)).pos.centerY(),0,0);
		}
        mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.show();
    }
    
    /**
     * Dismisses the touch zone only if it exists and is showing, so calling this repeatedly or
     * before a zone was shown does nothing.
     */
    private void dismissInput() {
        if (mHTCIMMData.mTutorialBubbles.mTutorialTouchZone != null && mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.isShown()) {
            mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.dismiss();
        } 
    }
    
    /**
     * Shared teardown for all three lessons: removes every pending message code of every Handler
     * whatever lesson ran, so nothing left in a queue fires after the bubbles are destroyed. It
     * then resets long-press state, destroys the bubbles, sets the cap mode to 1, clears the
     * allocation flag and restores the saved settings. Each Handler also calls it when it finds
     * the bubbles gone.
     */
    private void finishTutorial() {
        mFuzzyScenerioHandler.removeMessages(START_TUTORIAL);
        mFuzzyScenerioHandler.removeMessages(END_TUTORIAL);
        mFuzzyScenerioHandler.removeMessages(HANDEL_END_TUTORIAL);
        mFuzzyScenerioHandler.removeMessages(WAIT_SPACE);
        mFuzzyScenerioHandler.removeMessages(WAIT_SUGGEST_DIALOG);

        isTutorialing = false;
        mWaitingSpace = false;
        
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_START);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_END);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_HINT);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_CLOSE);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_SYM);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_SYMHINT);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_F);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_FHINT);
        mLongPressScenerioHandler.removeMessages(LP_TUTOR_NEXT);
        
        mMRCScenerioHandler.removeMessages(MRC_START_TUTORIAL);
        mMRCScenerioHandler.removeMessages(MRC_END_TUTORIAL);
        mMRCScenerioHandler.removeMessages(MRC_HANDEL_END_TUTORIAL);
        mMRCScenerioHandler.removeMessages(MRC_TUTOR_CLOSE);
        mMRCScenerioHandler.removeMessages(MRC_PRE_START_TUTORIAL);
        
        mStartLP = false;
        mLPTutorState = LP_TUTOR_INIT;
        
        mHTCIMMData.mTutorialBubbles.destroyBubbles();
        mHTCIMMData.mTutorialing = false;
        
        // Cap mode 1 is set while the lesson's settings are still in effect, before
        // restoreSettings runs.
        setIMECapMode(1, false);
        
        mHTCIMM.mTutorialBubbleAllocate = false;
        
        restoreSettings();
    }

    /**
     * Saves four flags and the language, then forces lesson values: prediction on, spelling check
     * off, sound off, vibration on, language 0. startInput calls it before reading those values,
     * and finishTutorial undoes it through restoreSettings.
     */
    private void initSettings() {
        settingStored[0] = mHTCIMMData.mQWERTYPrediction;
        settingStored[1] = mHTCIMMData.mQWERTYSpellingCheck;
        settingStored[2] = mHTCIMMData.mSoundFlag;
        settingStored[3] = mHTCIMMData.mVibrationFlag;
        settingStoredLanguage = mHTCIMMData.mLanguage;
        // change setting
        mHTCIMMData.mQWERTYPrediction = true;
        mHTCIMMData.mQWERTYSpellingCheck = false;
        mHTCIMMData.mSoundFlag = false;
        mHTCIMMData.mVibrationFlag = true;
        mHTCIMMData.mLanguage = 0;
        mWaitingSpace = false;
        
        // The initial cap mode comes from the auto-cap check started at state 3.
        setIMECapMode(doAutoCapCheck(3), false);
    }
    
    private void restoreSettings() {
        mHTCIMMData.mQWERTYPrediction = settingStored[0];
        mHTCIMMData.mQWERTYSpellingCheck = settingStored[1];
        mHTCIMMData.mSoundFlag = settingStored[2];
        mHTCIMMData.mVibrationFlag = settingStored[3];
        mHTCIMMData.mLanguage = settingStoredLanguage;
    }
    
	/**
	 * Touch handling for the first typing lesson; every path returns true. Coordinates are
	 * bias-corrected, may be moved onto a different key, and are checked against the expected key
	 * before onKeyDown runs.
	 */
	private boolean onTouchEventRC(final MotionEvent event) {
		if (!isTutorialing) return true;
		
		pressure = event.getPressure();
		action   = event.getAction();
		eventTime= event.getEventTime();
        
		eventXY[0] = (int) event.getX();
        eventXY[1] = (int) event.getY();
        correctBias(eventXY);
            
        if(isUnderTouchThreshold(action, eventXY)) return true;
        
        // move the touch onto the key the demo expects
        if((mCharPos == 0) && (getKeyIndicesClosest(eventXY[0], eventXY[1], null) == 12)) {
            Keyboard.Key v = mKeyboard.getKey('s');
            // Key centre is (x + x + width) / 2; for a key at x = 100 and width 40 this gives 120.
            eventXY[0] = (v.x + v.x + v.width)/2;
            eventXY[1] = (v.y + v.y + v.height)/2;
        }
        
        // Once "simpl" has been typed (case ignored), a touch whose closest key index is 2 is
        // moved onto the centre of the 'r' key.
        if(mInputString.equalsIgnoreCase(mRCString.substring(0, 5)) && (getKeyIndicesClosest(eventXY[0], eventXY[1], null) == 2)) {
            Keyboard.Key v = mKeyboard.getKey('r');
            eventXY[0] = (v.x + v.x + v.width)/2;
            eventXY[1] = (v.y + v.y + v.height)/2;
        }
        
        touchX = eventXY[0];
        touchY = eventXY[1];
        keyIndex = getKeyIndicesClosest(touchX, touchY, null);
        
        if (keyIndex < 0) {
            Log.i(TAG, "keyIndex error!!");
            return true;
        }
        
        // A recognised gesture cancels the preview and the pending key messages 3 and 4, and the
        // touch goes no further.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
            showPreview(-1, true);
            mHandler.removeMessages(3);
            mHandler.removeMessages(4);
            return true;
        }
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = touchX;
                mStartY = touchY;
                mLastCodeX = touchX;
                mLastCodeY = touchY;
                // Per-press timing state is reset so the ACTION_UP dwell comparison starts at
                // zero.
                mLastKeyTime = 0;
                mCurrentKeyTime = 0;
                mLastKey = -1;
                mCurrentKey = keyIndex;
                mDownTime = event.getEventTime();
                mLastMoveTime = mDownTime;
                mAutoPressCount = 0;
                mLongPress = false;
                sLPD_isLongPress = false;
                boolean showPreview = true;
                mRepeatDelCount = 0;
                mDelWordMode = false;
                // ignore touches away from the expected key
                if (isTutorialing && keyIndex >= 0 && keyIndex < mKeyboard.getKeys().size()
                        && ((mCharPos >= mRCString.length())
                            || ((mCharPos == mRCString.length() - 1)
                                ? (mKeyboard.getKeys().get(keyIndex).codes[0] != ' ') || mWaitingSpace
                                : (mCharPos < mRCString.length())
                                    && ((tutorialGetKey(mRCString.charAt(mCharPos)).distFrom(eventXY[0], eventXY[1]) > Math.pow(mContext.getResources().getInteger(R.integer.tu_touchzone_radius), 2))
                                        || !isAlphabet(mKeyboard.getKeys().get(keyIndex))))))
                    return true;
                // Reached only when the filter above passes. A touch is rejected when all seven
                // characters are done; on the space step, when the key is not space or
                // mWaitingSpace is set; otherwise, when the touch lies farther from the expected
                // key than the zone radius (distFrom is compared with the radius squared, so
                // radius 30 allows 900) or the key is not a letter.
                if (showPreview) showPreview(keyIndex, false);
                onKeyDown(keyIndex, touchX, touchY);
                
                // Runs after onKeyDown, so the label is recorded while mCharPos still points at
                // the step just completed.
                nextStepRCTutorial();
                
                break;

            // Dwell logic: if the finger lifts on the key it went down on, time accumulates on
            // that key; otherwise that key's time moves to mLastKey. If the earlier key was held
            // longer, it wins. Example: down on A at t = 0 and up on B at t = 80 gives
            // mLastKeyTime 80 and mCurrentKeyTime 0, so A and its down position are kept.
            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(1);
                mHandler.removeMessages(3);
                mHandler.removeMessages(4);

                if (keyIndex == mCurrentKey) {
                    mCurrentKeyTime += eventTime - mLastMoveTime;
                } 
                else {
                    mLastKey = mCurrentKey;
                    mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                    mCurrentKey = keyIndex;
                    mCurrentKeyTime = 0;
                }
                
                if (mCurrentKeyTime < mLastKeyTime && mLastKey != -1) {
                    mCurrentKey = mLastKey;
                    touchX = mLastCodeX;
                    touchY = mLastCodeY;
                }
                showPreview(-1, true);
                Arrays.fill(mKeyIndices, -1);
                // An auto-repeating key gets its key-up event here, and the repeat index is
                // cleared after.
                if (mRepeatKeyIndex != -1) {
                    mHTCIMM.sendInternalKeyUpEvent(mSIP_ID | mRepeatKeyIndex);
                }
                mRepeatKeyIndex = -1;
                break;
           }
           mLastX = touchX;
           mLastY = touchY;
            
           return true;
	}
	
	
	// ===========================================================================
	// Tutorial: LongPress Implementation
	// ===========================================================================
	final int LP_TUTOR_INIT        =-1;
	/**
	 * Long-press lesson states. INIT (-1) means idle; together with mStartLP it makes
	 * onTouchEventLP ignore all input.
	 */
	final int LP_TUTOR_START	   = 0;
	final int LP_TUTOR_END         = 1;
	final int LP_TUTOR_HINT        = 2;
	final int LP_TUTOR_CLOSE       = 3;
	final int LP_TUTOR_SYM         = 4;
	final int LP_TUTOR_SYMHINT     = 5;
	final int LP_TUTOR_F           = 6;
	final int LP_TUTOR_FHINT       = 7;
	final int LP_TUTOR_NEXT        = 8;
	
	private boolean mStartLP = false;
	/**
	 * True only while a step is waiting for the user's answer; checkResult clears it, so touches
	 * between a result and the next step are ignored.
	 */
	private boolean mLPAcceptInput=false;
	private int mLPTutorState = LP_TUTOR_INIT;
	
	
	/**
	 * Drives the long-press lesson: START puts the prompt and touch zone on 'a', the long-press
	 * message moves to HINT, and choosing character code 196 from the accents leads to F. A long
	 * press there moves to FHINT, and choosing '$' leads to NEXT. The SYM steps expect '@'. A
	 * wrong answer shows the try-again bubble and repeats the current stage 2 s later.
	 */
	private Handler mLongPressScenerioHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(!mHTCIMM.mTutorialBubbleAllocate|| (!mHTCIMMData.mTutorialBubbles.isAllocated()) ) {
                Log.w(TAG, "mLongPressScenerioHandler - mTutorialBubbleAllocate == false");
                finishTutorial();
                return ;
            }
			Resources res = mContext.getResources();
			switch(msg.what) {
			case LP_TUTOR_START:
			    // Deletes up to 10 characters on each side of the cursor, clearing earlier
			    // attempts from the text field.
			    mHTCIMM.getCurrentInputConnection().deleteSurroundingText(10,10);
			    mHTCIMMData.mTutorialBubbles.mLPBubbleStart.show(tutorialGetKey('a').pos.centerX(), tutorialGetKey('a').pos.centerY());
			    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.setCenterLocation(
		                tutorialGetKey('a').pos.centerX(), tutorialGetKey('a').pos.centerY(),
		                res.getInteger(R.integer.tu_touchzone_width),
		                res.getInteger(R.integer.tu_touchzone_height));
			    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.show();
				mHTCIMMData.mTutorialBubbles.mLPBubbleTry.hide();
				// Both flags have to be true for onTouchEventLP to accept the first touch.
				mStartLP = mLPAcceptInput = true;
				mLPTutorState = LP_TUTOR_START;
				break;
				
			case LP_TUTOR_END:
				finishTutorial();
				mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
				break;
				
			case LP_TUTOR_HINT:
				mLPTutorState = LP_TUTOR_HINT;
				// Hint position and animation range are scaled by density, unlike the SYMHINT
				// values below, which are passed as raw resource values.
				mHTCIMMData.mTutorialBubbles.mLPBubbleHint.show((int)(res.getInteger(R.integer.tu_lp_hint_pos_x) * mScaledMetric), 
				        (int)(res.getInteger(R.integer.tu_lp_hint_pos_y) * mScaledMetric),
				        (int)(res.getInteger(R.integer.tu_lp_hint_ani_from) * mScaledMetric),
				        (int)(res.getInteger(R.integer.tu_lp_hint_ani_to) * mScaledMetric));
				break;
				
			case LP_TUTOR_CLOSE:
			    // Close step: the prompt and touch zone move to the close key (code -4).
			    mHTCIMMData.mTutorialBubbles.mLPBubbleClose.show(tutorialGetKey(-4).pos.centerX(), tutorialGetKey(-4).pos.centerY());
			    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.setCenterLocation(
	                    tutorialGetKey(-4).pos.centerX(), tutorialGetKey(-4).pos.centerY(),
	                    res.getInteger(R.integer.tu_touchzone_width),
	                    res.getInteger(R.integer.tu_touchzone_height));
	            mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.show();
				mLPTutorState = LP_TUTOR_CLOSE;
				break;
				
			case LP_TUTOR_SYM:
			    mHTCIMMData.mTutorialBubbles.mLPBubbleTry.hide();
			    mHTCIMM.getCurrentInputConnection().deleteSurroundingText(10,10);
			    mHTCIMMData.mTutorialBubbles.mLPBubbleSYM.show(tutorialGetKey(-2).pos.centerX(), tutorialGetKey(-2).pos.centerY());
			    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.setCenterLocation(
	                    tutorialGetKey(-2).pos.centerX(), tutorialGetKey(-2).pos.centerY(),
	                    res.getInteger(R.integer.tu_touchzone_width),
	                    res.getInteger(R.integer.tu_touchzone_height));
			    mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.show();
				mLPTutorState = LP_TUTOR_SYM;
				mLPAcceptInput = true;
				break;
				
			case LP_TUTOR_SYMHINT:
				mHTCIMMData.mTutorialBubbles.mLPBubbleSYMHint.show(res.getInteger(R.integer.tu_lp_symhint_pos_x),
						res.getInteger(R.integer.tu_lp_symhint_pos_y),
						res.getInteger(R.integer.tu_lp_symhint_ani_from),
						res.getInteger(R.integer.tu_lp_symhint_ani_to));
				mLPTutorState = LP_TUTOR_SYMHINT;
				break;
				
			case LP_TUTOR_F:
			    mHTCIMMData.mTutorialBubbles.mLPBubbleTry.hide();
			    mHTCIMM.getCurrentInputConnection().deleteSurroundingText(10,10);
				mHTCIMMData.mTutorialBubbles.mLPBubbleF.show(tutorialGetKey('f').pos.centerX(), tutorialGetKey('f').pos.centerY());
				mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.setCenterLocation(
                        tutorialGetKey('f').pos.centerX(), tutorialGetKey('f').pos.centerY(),
                        res.getInteger(R.integer.tu_touchzone_width),
                        res.getInteger(R.integer.tu_touchzone_height));
                mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.show();
				mLPTutorState = LP_TUTOR_F;
				mLPAcceptInput = true;
				break;
				
			case LP_TUTOR_FHINT:
				mHTCIMMData.mTutorialBubbles.mLPBubbleFHint.show(tutorialGetKey('f').pos.centerX(), tutorialGetKey('f').pos.centerY() + 
				        (int)(res.getInteger(R.integer.tu_lp_fhint_pos_y) * mScaledMetric));
				mLPTutorState = LP_TUTOR_FHINT;
				break;
				
			case LP_TUTOR_NEXT:
			    // The positive button of this bubble starts the multi-word lesson activity.
			    mHTCIMMData.mTutorialBubbles.bubbleResult = new NextTutorialBubble(getContext(), PortQwertySIPViewTutorial.this, 
		                R.drawable.dialog_bubble_no, 0, 0, mContext.getResources().getInteger(R.integer.tu_lp_end_width), Gravity.NO_GRAVITY, 
		                res.getString(R.string.kb_tutorial_lp_next), 
		                mContext.getResources().getString(R.string.kb_tutorial_first_tutor_suggest_yes), 
		                mContext.getResources().getString(R.string.kb_tutorial_first_tutor_suggest_no));
                ((NextTutorialBubble) (mHTCIMMData.mTutorialBubbles.bubbleResult)).setIntentTarget(
                        "com.htc.android.htcime","com.htc.android.htcime.tutorial.MoreRegionalCorrection");
                mHTCIMMData.mTutorialBubbles.bubbleResult.setTextGravity(Gravity.LEFT).show(0, 0);
				mLPTutorState = LP_TUTOR_NEXT;
				break;
				
			}
			
		}
		
	};
	
	private void createLPObjects() {
	}
	
	
	/**
	 * Judges the character the user picked and clears mLPAcceptInput, so no input is accepted
	 * until the next step's message arrives. '@' at SYMHINT and '$' at FHINT lead to NEXT, and
	 * code 196 at HINT leads to F, each after 1 s. Anything else shows the try-again bubble and
	 * repeats the stage after 2 s.
	 */
	private void checkResult(char c) {
		mLPAcceptInput = false;
		if(mLPTutorState == LP_TUTOR_SYMHINT && c == '@') {
			// success
			mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_NEXT), 1000);
		} else if(mLPTutorState == LP_TUTOR_HINT && c == 196) {
			// success
            mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_F), 1000);
		} else if(mLPTutorState == LP_TUTOR_FHINT && c == '$') {
		    mHTCIMMData.mTutorialBubbles.mLPBubbleFHint.hide();
			mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_NEXT), 1000);
		} else {
		    mHTCIMMData.mTutorialBubbles.mLPBubbleTry.show(0, 0);
		    // A retry returns to the start of the current stage: SYM for either symbol state, F
		    // for either F state, otherwise START.
		    if(mLPTutorState == LP_TUTOR_SYMHINT || mLPTutorState == LP_TUTOR_SYM)
		        mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_SYM), 2000);
		    else if(mLPTutorState == LP_TUTOR_FHINT || mLPTutorState == LP_TUTOR_F)
                mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_F), 2000);
            else mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_START), 2000);
		    // Resets the state to INIT right away; the queued retry message sets it again when it
		    // runs.
		    finishLP();
		}
	}
	
	/**
	 * Hides each long-press bubble that exists, clears the start flag and state, and dismisses the
	 * touch zone; null checks let it run even when some bubbles were never created.
	 */
	private void finishLP() {
	    if(mHTCIMMData.mTutorialBubbles.mLPBubbleStart != null) mHTCIMMData.mTutorialBubbles.mLPBubbleStart.hide();	
	    if(mHTCIMMData.mTutorialBubbles.mLPBubbleHint != null) mHTCIMMData.mTutorialBubbles.mLPBubbleHint.hide();
	    if(mHTCIMMData.mTutorialBubbles.mLPBubbleClose!= null) mHTCIMMData.mTutorialBubbles.mLPBubbleClose.hide();
	    if(mHTCIMMData.mTutorialBubbles.mLPBubbleFHint!= null) mHTCIMMData.mTutorialBubbles.mLPBubbleFHint.hide();
	    if(mHTCIMMData.mTutorialBubbles.mLPBubbleF!= null) mHTCIMMData.mTutorialBubbles.mLPBubbleF.hide();
		mStartLP = false;
		mLPTutorState = LP_TUTOR_INIT;
		if(mHTCIMMData.mTutorialBubbles.mTutorialTouchZone != null) mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.dismiss();
		
	}
	
	/**
	 * Used only while the accent popup is open. It takes the first character of the selection,
	 * sends it with flag bits (none for code -7; for code -2 only if the word index is not 8),
	 * closes accent mode and passes the character to checkResult. Returns true when it handled the
	 * release, so callers stop there.
	 */
	protected boolean handleAccent(Keyboard.Key key, int pos_x, int pos_y) {
        if (getAccentMode()) {
            CharSequence accentString = mAccentWindow.getAccentString();
            mAccentWordIndex = mAccentWindow.getWordIndex();
            
            if (key.codes[0] != -7) {
                if (key.codes[0] == -2) {
                    if (mAccentWordIndex != 8)
                        sendKeyEvent(accentString.charAt(0) | 0x23000000, pos_x, pos_y);
                }
                else 
                    sendKeyEvent(accentString.charAt(0) | 0x23000000 | 0x800000, pos_x, pos_y);
            }
            
            setAccentMode(false);
            // Every accent choice is judged, including one that sent nothing.
            checkResult(accentString.charAt(0));
            return true;
        }
        return false;
    }
	
	// ====================== Touch Event and Key Event Handler ===================
	private boolean onTouchEventLP(final MotionEvent event) {
        
        // Ignores all touches when no step is active or the current step is not waiting for input.
        if((!mStartLP && mLPTutorState < 0) || !mLPAcceptInput) return true;
        
        pressure = event.getPressure();
        action   = event.getAction();
        eventTime= event.getEventTime();
        
        eventXY[0] = (int) event.getX();
        eventXY[1] = (int) event.getY();
        correctBias(eventXY);
            
        // At the NEXT step all processing is skipped and touches are simply consumed, leaving the
        // result bubble's buttons as the only way forward.
        if(mLPTutorState != LP_TUTOR_NEXT) {
            // At the close step, touches outside the close key are consumed; on release the close
            // prompt is shown again.
            if (mLPTutorState == LP_TUTOR_CLOSE) {
                if(!mKeyboard.getKey(-4).inside(eventXY[0], eventXY[1])) {
                    mContext.getResources();
                    if (action == MotionEvent.ACTION_UP)
                        mHTCIMMData.mTutorialBubbles.mLPBubbleClose.show(tutorialGetKey(-4).pos.centerX(), tutorialGetKey(-4).pos.centerY());
                    showPreview(-1, true);
                    mHandler.removeMessages(3);
                    mHandler.removeMessages(4);
                    return true;
                }
                else {
                    mHTCIMMData.mTutorialBubbles.mLPBubbleClose.hide();
                }
            } 
            else if (mLPTutorState == LP_TUTOR_SYM){
                   // only the symbol key is accepted
                   if(!mKeyboard.getKey(-2).inside(eventXY[0], eventXY[1])) {
                       if (action == MotionEvent.ACTION_UP)
                           mHTCIMMData.mTutorialBubbles.mLPBubbleSYM.show(tutorialGetKey(-2).pos.centerX(), tutorialGetKey(-2).pos.centerY());
                       showPreview(-1, true);
                       mHandler.removeMessages(3);
                       mHandler.removeMessages(4);
                       return true;
                   }
            }
            // check long press F
            else if (mLPTutorState == LP_TUTOR_F){
               // At the F step a touch whose closest key index is not 13 is rejected unless the
               // accent popup is open; on release the text is cleared and the prompt shown again.
               if(getKeyIndicesClosest(eventXY[0], eventXY[1], null)!=13 && !getAccentMode()) {
                   if (action == MotionEvent.ACTION_UP) {
                       mHTCIMM.getCurrentInputConnection().deleteSurroundingText(10,10);
                       mHTCIMMData.mTutorialBubbles.mLPBubbleF.show(tutorialGetKey('f').pos.centerX(), tutorialGetKey('f').pos.centerY());
                   }
                   showPreview(-1, true);
                   mHandler.removeMessages(3);
                   mHandler.removeMessages(4);
                   return true;
               }
            }
            else if (mLPTutorState != LP_TUTOR_FHINT && mLPTutorState != LP_TUTOR_SYMHINT 
                    && getKeyIndicesClosest(eventXY[0], eventXY[1], null)!=10 && !getAccentMode()) {
                   // Reached for START and HINT (and CLOSE or SYM touches that passed above):
                   // outside the hint states, a touch whose closest key index is not 10 is
                   // rejected unless the accent popup is open.
                   if (action == MotionEvent.ACTION_UP) {
                       mHTCIMM.getCurrentInputConnection().deleteSurroundingText(10,10);
                       mHTCIMMData.mTutorialBubbles.mLPBubbleStart.show(tutorialGetKey('a').pos.centerX(), tutorialGetKey('a').pos.centerY());
                   }
                   showPreview(-1, true);
                   mHandler.removeMessages(3);
                   mHandler.removeMessages(4);
                   return true;
            } 
            // The touch threshold check runs only after the step gates, so rejected touches never
            // reach it.
            if (isUnderTouchThreshold(action, eventXY)) return true;
            
            touchX = eventXY[0];
            touchY = eventXY[1];
            keyIndex = getKeyIndicesClosest(touchX, touchY, null);
            
            if (keyIndex < 0) {
                Log.i(TAG, "keyIndex error!!");
                return true;
            }
            
            // At the close step the gesture detector is bypassed, so a tap on the close key always
            // reaches the key handling.
            if (mLPTutorState != LP_TUTOR_CLOSE && mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                showPreview(-1, true);
                mHandler.removeMessages(3);
                mHandler.removeMessages(4);
                return true;
            }
            
            switch (action) {
              case MotionEvent.ACTION_DOWN:
                  mStartX = touchX;
                  mStartY = touchY;
                  mLastCodeX = touchX;
                  mLastCodeY = touchY;
                  mLastKeyTime = 0;
                  mCurrentKeyTime = 0;
                  mLastKey = -1;
                  mCurrentKey = keyIndex;
                  mDownTime = event.getEventTime();
                  mLastMoveTime = mDownTime;
                  mAutoPressCount = 0;
                  mLongPress = false;
                  sLPD_isLongPress = false;
                  boolean showPreview = true;
                  mRepeatDelCount = 0;
                  mDelWordMode = false;
                  // Queues the long-press message after the key's popupDelay_L; if ACTION_UP
                  // removes it first, no popup opens. The preview is hidden when that delay is 0,
                  // unless the keyboard's accent page differs from its current page.
                  if (mCurrentKey >= 0 && mCurrentKey < mKeys.length) {
                      Keyboard.Key eventKey = mKeys[mCurrentKey];
                      Message msg = mHandler.obtainMessage(4, event);
                      mHandler.sendMessageDelayed(msg, eventKey.popupDelay_L);
                    
                      if(mKeyboard.mAccentPage != -1 && mKeyboard.mAccentPage != mKeyboard.mPage) showPreview = true;
                      else if(eventKey.popupDelay_L == 0) showPreview = false;
                  }
                  if (showPreview) showPreview(keyIndex, false);
                  onKeyDown(keyIndex, touchX, touchY);
                  
                  // do tutorial scenario
                  if(mLPTutorState == LP_TUTOR_START) {
                	  mHTCIMMData.mTutorialBubbles.mLPBubbleStart.hide();
                  } else if(mLPTutorState == LP_TUTOR_SYM) {
                	  mHTCIMMData.mTutorialBubbles.mLPBubbleSYM.hide();
                  } else if(mLPTutorState == LP_TUTOR_F) {
                      mHTCIMMData.mTutorialBubbles.mLPBubbleF.hide();
                  }
                  break;
    
              case MotionEvent.ACTION_MOVE:
                // Moves matter only while the accent popup is open; the first move has to go at
                // least 30 pixels horizontally from the down point.
                if (!getAccentMode()) {
                    break;
                }
                if (!mLastEventState.mIsFingerMoved && Math.abs(touchX - mStartX) < 30) { // move threshold when no moved before.
                    break;
                }
                // check lp tutor
                if(mLPTutorState == LP_TUTOR_HINT || mLPTutorState == LP_TUTOR_SYMHINT) {
                    mLastEventState.mIsFingerMoved = true;
                    mHTCIMMData.mTutorialBubbles.mLPBubbleHint.hide();
                    mAccentWindow.sendEventToAccent(touchX);
                }
                break;
    
              case MotionEvent.ACTION_UP:
                mStartLP = false;
                
                // On release with the popup open, the popup closes and the key is forced to the
                // one pressed down, so the dwell logic below keeps it and onKeyUpLP handles the
                // accent choice.
                if(getAccentMode()) 
                    {mAccentWindow.hideAccentLetters(); keyIndex = mCurrentKey;}
                
                mHandler.removeMessages(1);
                mHandler.removeMessages(3);
                mHandler.removeMessages(4);

                if (keyIndex == mCurrentKey) {
                    mCurrentKeyTime += eventTime - mLastMoveTime;
                } else {
                    mLastKey = mCurrentKey;
                    mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                    mCurrentKey = keyIndex;
                    mCurrentKeyTime = 0;
                }
                
                if (mCurrentKeyTime < mLastKeyTime && mLastKey != -1) {
                    mCurrentKey = mLastKey;
                    touchX = mLastCodeX;
                    touchY = mLastCodeY;
                }
                showPreview(-1, true);
                Arrays.fill(mKeyIndices, -1);
                
                // onKeyUpLP runs only when no key is auto-repeating.
                if (mRepeatKeyIndex == -1) {
                        onKeyUpLP(mCurrentKey, touchX, touchY);
                }
                mRepeatKeyIndex = -1;
                break;
              }
              mLastX = touchX;
              mLastY = touchY;
        }
        return true;
        
    }

    
    /**
     * Long-press lesson key-up: an accent selection is judged first; a plain tap on a letter is
     * judged by its key code through checkResult.
     */
    protected void onKeyUpLP(int ButtonIndex, int pos_x, int pos_y) {
        if (ButtonIndex < 0 || ButtonIndex >= mKeyboard.getKeys().size()) {
        	return;
        }
        mKey = mKeyboard.getKeys().get(ButtonIndex);
        
        if ( handleAccent(mKey, pos_x, pos_y)) return;
        
        if (isAlphabet(mKey)){
           checkResult((char)mKey.codes[0]);
        }else {
            switch(mKey.codes[0]) {
	            case -2:
	                // A tap on the symbol key without a long press only shows the symbol prompt
	                // again.
	                if(mLPTutorState == LP_TUTOR_SYM)
	                    mHTCIMMData.mTutorialBubbles.mLPBubbleSYM.show(tutorialGetKey(-2).pos.centerX(), tutorialGetKey(-2).pos.centerY());
	                break;
	                
	            case -4:
	                // For tutorial
	                mLongPressScenerioHandler.sendMessageDelayed(mLongPressScenerioHandler.obtainMessage(LP_TUTOR_END), 1500);
	                dismissInput();
	                mHTCIMM.mHTCIMMView.hideIMMView();
	                break;
            }
        }
    }
    
    
    /******************** More Regional Correction ******************************/

    final int MRC_START_TUTORIAL = 1;
    /**
     * Message codes for mMRCScenerioHandler, kept apart from the first lesson's codes because each
     * set is posted only to its own Handler.
     */
    final int MRC_END_TUTORIAL   = 2;
    final int MRC_HANDEL_END_TUTORIAL  = 3;
    final int MRC_TUTOR_CLOSE    = 4;
    final int MRC_PRE_START_TUTORIAL = 5;
    
    /**
     * Target words of the multi-word lesson, each ending in a space. For each word,
     * mMRCStringReplace names the key its second-to-last letter is moved to: the 'c' of "magic "
     * goes to 'v', the last 'n' of "innovation " to 'm', the last 'e' of "creative " to 'r'.
     */
    static public final String[] sMRCString = {"magic ", "innovation ", "creative "};
    private final String[] mMRCStringReplace = {"v", "m", "r"};
    
    /**
     * Labels pressed for the current word; onKeyDownMRC appends to it and MRC_START_TUTORIAL
     * clears it.
     */
    String mMRCInputString = "";
    
    /**
     * Index of the next expected character in the current word.
     */
    int mMRCCharPos = 0;
    /**
     * Index of the current word, 0 to 2; 3 means every word is done and only the close key is
     * accepted.
     */
    int mMRCCount = 0;
    
    /**
     * Set by any ACTION_MOVE; a close-key release counts only if the finger did not move.
     */
    boolean mMRCMoved = false;
    boolean mAcceptInput = false;
    
    /**
     * Broadcast action sent at the start of each word, with the word index in the "mrccount"
     * extra.
     */
    static public final String sChangeInput = "tutorChangeInput";
    
    /**
     * Drives the multi-word lesson: PRE_START shows the word to type, START after 1.5 s resets the
     * word and opens input, and after the space HANDEL_END shows the result. It then moves to the
     * next word or, after the third, to CLOSE, which points at the close key; END finishes
     * everything.
     */
    private Handler mMRCScenerioHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            if(!mHTCIMM.mTutorialBubbleAllocate|| (!mHTCIMMData.mTutorialBubbles.isAllocated()) ) {
                Log.w(TAG, "mMRCScenerioHandler - mTutorialBubbleAllocate == false");
                finishTutorial();
                return ;
            }
            Resources r = mHTCIMM.getResources();
            switch(msg.what) {
            case MRC_PRE_START_TUTORIAL:
                mAcceptInput = false;
                if(mHTCIMMData.mTutorialBubbles.mMRCCorrect != null) mHTCIMMData.mTutorialBubbles.mMRCCorrect.hide();
                // A fresh hint bubble is built for each word with that word upper-cased, so the
                // first one shows "MAGIC ".
                mHTCIMMData.mTutorialBubbles.mMRCInputHint = new Bubble(mContext, PortQwertySIPViewTutorial.this, 
                        R.drawable.dialog_bubble_no, 0, 0, mContext.getResources().getInteger(R.integer.tu_mrc_input_hint_width),
                        Gravity.NO_GRAVITY,  r.getString(R.string.kb_tutorial_mrc_type_hint,
                        sMRCString[mMRCCount].toUpperCase()), false, true);
                mHTCIMMData.mTutorialBubbles.mMRCInputHint.setTextGravity(Gravity.CENTER).show(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                mMRCScenerioHandler.sendMessageDelayed(mMRCScenerioHandler.obtainMessage(MRC_START_TUTORIAL), 1500);
                break;
            case MRC_START_TUTORIAL:
                isTutorialing = true;
                mMRCInputString= "";
                mMRCCharPos = 0;
                Intent intent = new Intent(sChangeInput, null);
                intent.putExtra("mrccount", mMRCCount);
                mContext.sendBroadcast(intent);
                mHTCIMMData.mTutorialBubbles.mMRCInputHint.hide();
                // Deletes up to 15 characters on each side of the cursor so the text field starts
                // empty for each word.
                mHTCIMM.getCurrentInputConnection().deleteSurroundingText(15, 15);
                playMRCTutorial();
                // Touches are accepted only after the word's first touch zone has been shown.
                mAcceptInput = true;
                break;
            case MRC_END_TUTORIAL:
                mMRCCount = 0;
                finishTutorial();
                mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                break;
            case MRC_HANDEL_END_TUTORIAL: {
                sendKeyEvent(0x71c0000);
                // Shows the typed text and the target without its space plus a period, both
                // quoted: "magic " becomes "MAGIC.".
                String r2 = r.getString(R.string.kb_tutorial_rc_bubble_end_2, 
                        "\""+mMRCInputString.toUpperCase()+"\"",
                        "\""+sMRCString[mMRCCount].substring(0, sMRCString[mMRCCount].length() - 1).toUpperCase()+".\"");
                mHTCIMMData.mTutorialBubbles.mMRCCorrect = 
                    new Bubble(mContext, PortQwertySIPViewTutorial.this, 
                        R.drawable.dialog_bubble_no, 0, 0, mContext.getResources().getInteger(R.integer.tu_mrc_correct_hint_width)
                        , Gravity.NO_GRAVITY, r2, false, true);
                mHTCIMMData.mTutorialBubbles.mMRCCorrect.setTextGravity(Gravity.LEFT).show(0, 0);
                // After the last word (index 2) the count becomes 3 and CLOSE follows in 1.5 s.
                // Otherwise the next word starts, with the engine string index one above the word
                // index (2 or 3).
                if(mMRCCount == sMRCString.length - 1) {
                    mMRCCount++;
                    mMRCScenerioHandler.sendMessageDelayed(mMRCScenerioHandler.obtainMessage(MRC_TUTOR_CLOSE), 1500);
                } else {
                    mMRCCount++;
                    XT9IMETutorial.activeString = mMRCCount+1;
                    mMRCScenerioHandler.sendMessageDelayed(mMRCScenerioHandler.obtainMessage(MRC_PRE_START_TUTORIAL), 1500);
                }
                break; }
            case MRC_TUTOR_CLOSE:
                Resources res = mContext.getResources();
                // mMRCCorrect always exists here, because HANDEL_END created it before posting
                // this message.
                mHTCIMMData.mTutorialBubbles.mMRCCorrect.hide();
                mHTCIMMData.mTutorialBubbles.mLPBubbleClose.show(tutorialGetKey(-4).pos.centerX(), tutorialGetKey(-4).pos.centerY());
                mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.setCenterLocation(
                        tutorialGetKey(-4).pos.centerX(), tutorialGetKey(-4).pos.centerY(),
                        res.getInteger(R.integer.tu_touchzone_width),
                        res.getInteger(R.integer.tu_touchzone_height));
                mHTCIMMData.mTutorialBubbles.mTutorialTouchZone.show();
                break;
            }
        }
    };
   
    /**
     * Touch handling for the multi-word lesson; every path returns true, and touches are ignored
     * until a word's input is open.
     */
    private boolean onTouchEventMRC(final MotionEvent event) {
        if(!isTutorialing || !mAcceptInput) return true;
        
        pressure = event.getPressure();
        action   = event.getAction();
        eventTime= event.getEventTime();
        
        eventXY[0] = (int) event.getX();
        eventXY[1] = (int) event.getY();
        correctBias(eventXY);
            
        if(isUnderTouchThreshold(action, eventXY)) return true;
        
        touchX = eventXY[0];
        touchY = eventXY[1];
        keyIndex = getKeyIndicesClosest(touchX, touchY, null);
        
        if (keyIndex < 0) {
            Log.i(TAG, "keyIndex error!!");
            return true;
        }
        
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
            showPreview(-1, true);
            mHandler.removeMessages(3);
            mHandler.removeMessages(4);
            return true;
        }
        
        // the correct second-to-last letter is redirected to the replacement key
        if(mMRCCount < sMRCString.length && mMRCInputString.length() == sMRCString[mMRCCount].length() - 2 && isAlphabet(mKeyboard.getKeys().get(keyIndex))) {
            // Example for "magic ": l is 6, so once "magi" has been typed, a touch on the key
            // labelled 'c' is moved to the centre of 'v'.
            int l = sMRCString[mMRCCount].length();
            if(mMRCInputString.equalsIgnoreCase(sMRCString[mMRCCount].substring(0, l - 2)) && (sMRCString[mMRCCount].toCharArray()[l - 2] == mKeyboard.getKeys().get(keyIndex).label.charAt(0))) {
                Keyboard.Key v = mKeyboard.getKey(mMRCStringReplace[mMRCCount].toCharArray()[0]);
                eventXY[0] = (v.x + v.x + v.width)/2;
                eventXY[1] = (v.y + v.y + v.height)/2;
                touchX = eventXY[0];
                touchY = eventXY[1];
                keyIndex = getKeyIndicesClosest(touchX, touchY, null);
            }
        }
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = touchX;
                mStartY = touchY;
                mLastCodeX = touchX;
                mLastCodeY = touchY;
                mLastKeyTime = 0;
                mCurrentKeyTime = 0;
                mLastKey = -1;
                mCurrentKey = keyIndex;
                mDownTime = event.getEventTime();
                mLastMoveTime = mDownTime;
                mAutoPressCount = 0;
                mLongPress = false;
                sLPD_isLongPress = false;
                boolean showPreview = true;
                mMRCMoved = false;
                mRepeatDelCount = 0;
                mDelWordMode = false;
                // ignore touches away from the expected key
                if (isTutorialing && keyIndex >= 0 && keyIndex < mKeyboard.getKeys().size()
                        && ((mMRCCount == sMRCString.length)
                            ? (mKeyboard.getKeys().get(keyIndex).codes[0] != -4)
                            : (mMRCCharPos >= sMRCString[mMRCCount].length())
                                || ((mMRCCharPos == sMRCString[mMRCCount].length() - 1)
                                    ? (mKeyboard.getKeys().get(keyIndex).codes[0] != ' ')
                                    : (mMRCCharPos < sMRCString[mMRCCount].length())
                                        && ((tutorialGetKey(sMRCString[mMRCCount].charAt(mMRCCharPos)).distFrom(eventXY[0], eventXY[1]) > Math.pow(mContext.getResources().getInteger(R.integer.tu_touchzone_radius), 2))
                                            || !isAlphabet(mKeyboard.getKeys().get(keyIndex))))))
                    return true;
                // Reached only when the filter above passes. A touch is rejected when all words
                // are done and the key is not close (-4); when the word is complete; on the space
                // step when the key is not space; otherwise when the touch is outside the zone
                // radius (compared as a square) or the key is not a letter.
                if (showPreview) showPreview(keyIndex, false);
                onKeyDownMRC(keyIndex, touchX, touchY);
                
                // After the last word only the close key passes, and there is no character step to
                // advance.
                if(mMRCCount < sMRCString.length)
                    nextStepMRCTutorial();
                
                break;

            case MotionEvent.ACTION_MOVE:
                mMRCMoved = true;
                break;

            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(1);
                mHandler.removeMessages(3);
                mHandler.removeMessages(4);

                if (keyIndex == mCurrentKey) {
                    mCurrentKeyTime += eventTime - mLastMoveTime;
                } else {
                    mLastKey = mCurrentKey;
                    mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                    mCurrentKey = keyIndex;
                    mCurrentKeyTime = 0;
                }
                
                if (mCurrentKeyTime < mLastKeyTime && mLastKey != -1) {
                    mCurrentKey = mLastKey;
                    touchX = mLastCodeX;
                    touchY = mLastCodeY;
                }
                showPreview(-1, true);
                Arrays.fill(mKeyIndices, -1);
                // Close acts only on an un-moved release on the close key, after the last word,
                // with no key auto-repeating; other releases only reset timing and preview.
                if (mRepeatKeyIndex == -1 && isTutorialing && mKeyboard.getKeys().get(keyIndex).codes[0] == -4 && (!mMRCMoved) && mMRCCount == sMRCString.length) onKeyUpMRC(mCurrentKey, touchX, touchY);
                mRepeatKeyIndex = -1;
                break;
           }
           mLastX = touchX;
           mLastY = touchY;
            
           return true;
	}
    
    
    /**
     * Multi-word version of onKeyDown without the quick-press check. Labels are recorded only for
     * positions before the final space, so for "magic " positions 0 to 4 are appended.
     */
    protected void onKeyDownMRC(int ButtonIndex, int pos_x, int pos_y) {
        int sendBtnIdx;
        if (ButtonIndex < 0 || ButtonIndex >= mKeyboard.getKeys().size()) {
            return;
        }
        mLastEventState.resetState();
        mKey = mKeyboard.getKeys().get(ButtonIndex);

        if (mMRCCount < sMRCString.length && mMRCCharPos < sMRCString[mMRCCount].length() - 1)
            mMRCInputString += mKey.label;
        
        if (mKey.mXT9IdxMap == -999) {
            sendBtnIdx = ButtonIndex;
        } else {
            sendBtnIdx = mKey.mXT9IdxMap;
        }
        
        feedbackEffect(sendBtnIdx);

        if (isAlphabet(mKey)) {
            if (HTCIMMData.mCurrIM.getInputMethodData().imEditWordLen < 64) {
                positionAdjust(mKey, tmpPos.set(pos_x, pos_y));
                pos_x = tmpPos.x;
                pos_y = tmpPos.y;
                sendKeyEvent(mSIP_ID | sendBtnIdx, pos_x, pos_y);
                postPrediction(sendBtnIdx);
            }
            mLastEventState.mShiftCehck = false;
            mLastEventState.mLastQPTime = mDownTime;
        }
        else if (mKey.codes[0] == ' ') {
            sendKeyEvent(mSIP_ID | sendBtnIdx);
        }

        mLastEventState.mLastDownBtnIndex = ButtonIndex;
    }
    
    
    /**
     * Multi-word key-up: accent selections and slides stop processing as in onKeyUpRC; the close
     * key resets the word count and ends the tutorial right away, with no delay.
     */
    protected void onKeyUpMRC(int ButtonIndex, int pos_x, int pos_y) {
        if (ButtonIndex < 0 || ButtonIndex >= mKeyboard.getKeys().size()) {
            return;
        }
        mKey = mKeyboard.getKeys().get(ButtonIndex);
        
        if (handleAccent(mKey, pos_x, pos_y) || mLastEventState.mMultitouchHappened) return;
        
        if (isAlphabet(mKey)) {
            if (mLastEventState.mIsFingerMoved && 
                    (mLastEventState.mLastDownBtnIndex != -1) && 
                    (mLastEventState.mLastDownBtnIndex != ButtonIndex) &&
                    isAlphabet(mKeyboard.getKeys().get(mLastEventState.mLastDownBtnIndex))) {
                sendKeyEvent(0x33000000 | ButtonIndex, pos_x, pos_y);
            }
            
            if (!mLastEventState.mShiftCehck) {
                mLastEventState.mShiftCehck = true;
                shiftStateCheck();
            }
        }else {
            switch(mKey.codes[0]) {    
            case -4:
                dismissInput();
                mHTCIMMData.mTutorialBubbles.mLPBubbleClose.hide();
                mHTCIMM.mHTCIMMView.hideIMMView();
                mMRCCount = 0;
                finishTutorial();
                mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                break;
            }
        }
    }
    
    /**
     * Called after each accepted press: moves to the next character of the current word and shows
     * that step.
     */
    private void nextStepMRCTutorial() {
        mHTCIMMData.mTutorialBubbles.bubbleStart.hide();
        mMRCCharPos++;
        playMRCTutorial();
    }
    
    /**
     * At the end of the word the zone is removed and the result is queued with no delay; otherwise
     * the zone moves to the next character, and at the final position showInput uses the
     * space-sized zone.
     */
    private void playMRCTutorial() {
        if(mMRCCharPos == sMRCString[mMRCCount].length()) {
            dismissInput();
            mMRCScenerioHandler.sendMessageDelayed(mMRCScenerioHandler.obtainMessage(MRC_HANDEL_END_TUTORIAL), 0);
        } 
        else if(mMRCCharPos < sMRCString[mMRCCount].length()) {
            showInput(sMRCString[mMRCCount], mMRCCharPos);
        }
    }

	/**
	 * Has no body, so any notification sent to this view has no effect.
	 */
	@Override
	public void notify(int action, int iParam, String sParam) {
	}
	
	/**
	 * Result bubble with yes and no buttons that end the tutorial; yes also starts the activity
	 * given to setIntentTarget, which each caller sets right after construction.
	 */
	class NextTutorialBubble extends Bubble {
	    /**
	     * Package name passed as the first argument of setClassName.
	     */
	    private String mIntentClass;
	    private String mIntentTarget;

	    public NextTutorialBubble(Context context, View inputView,
                int backgroundResource, int bx, int by, int bw, int gravity,
                String text, String positive, String negative) {
            super(context, inputView, backgroundResource, bx, by, bw, gravity, text, positive,
                    negative);
            // Buttons show the pressed drawable on DOWN and act on UP; a cancelled touch only
            // restores the released drawable. Returning false leaves the event to normal handling.
            PopupTouchIntercepter = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v == ButtonPositive)
                            ButtonPositive.setBackgroundResource(R.drawable.tutor_button_dn);
                        else if (v == ButtonNegative)
                            ButtonNegative.setBackgroundResource(R.drawable.tutor_button_dn);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (v == ButtonPositive)
                            ButtonPositive.setBackgroundResource(R.drawable.tutor_button_up);
                        else if (v == ButtonNegative)
                            ButtonNegative.setBackgroundResource(R.drawable.tutor_button_up);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (v == ButtonPositive) {
                            ButtonPositive.setBackgroundResource(R.drawable.tutor_button_up);
                            // The bubble window is dismissed before finishTutorial destroys the
                            // bubbles, and the new activity starts only after the tutorial has
                            // been torn down.
                            if (window.isShowing()) window.dismiss();
                            finishTutorial();
                            mHTCIMM.mHTCIMMView.hideIMMView();
                            mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                            Intent intent = new Intent();
                            intent.setClassName(mIntentClass, mIntentTarget);
                            // The activity is started with a new-task flag through the keyboard's
                            // context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PortQwertySIPViewTutorial.this.mContext.startActivity(intent);
                        } else if (v == ButtonNegative) {
                            ButtonNegative.setBackgroundResource(R.drawable.tutor_button_up);
                            // The no button closes the same way, but starts no activity.
                            if (window.isShowing()) window.dismiss();
                            mHTCIMM.mHTCIMMView.hideIMMView();
                            finishTutorial();
                            mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
                        }
                    }
                    return false;
                }
            };
            ButtonPositive.setOnTouchListener(PopupTouchIntercepter);
            ButtonNegative.setOnTouchListener(PopupTouchIntercepter);
        }
	    
	    /**
	     * Sets the package and class name used by the yes button; it has to be called before the
	     * button can be pressed.
	     */
	    public void setIntentTarget(String c, String t) {
	        mIntentClass  = c;
	        mIntentTarget = t;
	    }
	    
	}
	
}
