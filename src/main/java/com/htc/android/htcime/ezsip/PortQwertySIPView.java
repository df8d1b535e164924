/*
 * A portrait full-QWERTY soft keyboard for the input method service. It picks a layout from the
 * shared language setting and configures space type, prediction and cap mode per input type in
 * startInput. It turns touch down, move and up callbacks into packed integer events passed to
 * sendKeyEvent. init must run first, because it stores mHTCIMM and mHTCIMMData, which every later
 * method reads. mLastEventState carries state between callbacks: the last pressed index, the
 * quick-press time, whether a shift check is pending, and whether a move occurred.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputType;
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

public class PortQwertySIPView extends EZSIPView implements IHTCSIP {

	private final static String TAG = "PortQwertySIPView";
	private final static String XT9 = "XT9";
	private Keyboard.Key mKey;
	/**
	 * Descriptor returned by getSIPData. init and startInput overwrite its name and height from
	 * the loaded keyboard.
	 */
	private HTCSIPData mMyData = new HTCSIPData();
	/**
	 * Set in startInput when the Greek layout is active. finishInput and the hide key use it to
	 * re-enable the shift key that startInput may have disabled.
	 */
	private boolean mGreekKB = false;
	private boolean dismissKey = false;

	public PortQwertySIPView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMyData.sipName = "Full Qwerty";
		mMyData.sipID = 2;
		mMyData.isWCLVisible = true;
		mMyData.bDropBtnVisibile = true;
		
		// portrait copy painting
		mPaint = new Paint();
        mPaint.setColor(0x90000000);
        mPaint.setTextSize(9); 
        mPaint.setAntiAlias(true);
       	// Half the width of the text, measured once with this paint.
       	mXT9Width = mPaint.measureText(XT9) / 2;
	}

	@Override
	public void init(HTCIMEService htcIMM) {
		mHTCIMM = htcIMM;
		mHTCIMMData = mHTCIMM.getShareData();
		// The keyboard must be loaded before the next line reads its label and height.
		setKeyboardbyLang(mHTCIMMData.mLanguage);

		mMyData.sipName = mKeyboard.mLabel.toString();
		mMyData.sipHeight = mKeyboard.mTotalHeight;
		setPopupOffset(0, 2);

		// The key index is ORed into this base to form the event for a pressed key.
		mSIP_ID = 0x3000000;
		mSIP_LP_ID = 0x6000000;
		
		
		// portrait copy painting
		Resources r = mContext.getResources();

		mXT9_Drawable = r.getDrawable(R.drawable.xt9_string);
		mXT9_Drawable.setBounds(0, 0, mXT9_Drawable.getIntrinsicWidth(), mXT9_Drawable.getIntrinsicHeight());
		xt9_pos_x = (int) r.getDimension(R.dimen.port_xt9_x);
		xt9_pos_y = (int) r.getDimension(R.dimen.port_xt9_y);
		xt9_rus_pos_x = (int) r.getDimension(R.dimen.port_rus_xt9_x);
		xt9_rus_pos_y = (int) r.getDimension(R.dimen.port_rus_xt9_y);

	}

	@Override
	public HTCSIPData getSIPData() {
		return mMyData;
	}

	/**
	 * Chooses a layout resource for the language code and loads it, reusing the current keyboard
	 * when the resource is unchanged.
	 */
	private void setKeyboardbyLang(int language) {

		mEnlargeLowercase = true;
		int xmlID = R.xml.qwerty;
		switch (language) {
		case 0:
			if (SIPUtils.isOrangeSwissBuild()) { 
				xmlID = R.xml.qwerty_de;          
			}
			else {
				xmlID = R.xml.qwerty;             
			}
			break;
		case 1:
			if (SIPUtils.isOrangeSwissBuild()) { 
				xmlID = R.xml.qwerty_de;           
			}
			else {
				xmlID = R.xml.qwerty_fr;           
			}
			break;
		case 2:
			xmlID = R.xml.qwerty_de;
			break;
		case 6:
			// Dropping a keyboard that is not one of this language's pair leaves
			// switchNativeKeyboard to build one. xmlID is then read back from it, so the check at
			// the end only refreshes keys.
			if (mKeyboard != null && mKeyboard.mXmlID != R.xml.qwerty_rus && mKeyboard.mXmlID != R.xml.qwerty_enrus) {
				mKeyboard = null;
			}
			switchNativeKeyboard(mLanguageSwitchMode, R.xml.qwerty_rus,
					R.xml.qwerty_enrus);
			xmlID = mKeyboard.mXmlID;
			mEnlargeLowercase = false;
			break;
		case 17:
			if (mKeyboard != null && mKeyboard.mXmlID != R.xml.qwerty_gre
					&& mKeyboard.mXmlID != R.xml.qwerty_engre) {
				mKeyboard = null;
			}
			switchNativeKeyboard(mLanguageSwitchMode, R.xml.qwerty_gre,
					R.xml.qwerty_engre);
			xmlID = mKeyboard.mXmlID;
			mEnlargeLowercase = false;
			break;
		default:
			xmlID = R.xml.qwerty;
			break;
		}

		// Rebuilding only on a changed resource keeps the existing Keyboard object, calling
		// updateKeys instead.
		if (mKeyboard != null && xmlID == this.mKeyboard.mXmlID) {
			updateKeys();
		} else {
			setKeyboard(new Keyboard(mContext, xmlID));
		}
	}

	@Override
	public void startInput() {
		super.startInput();

		mCurrentKey = -1;

		int language = mHTCIMMData.mLanguage;

		spaceType = 1;

		mAutoCapMode = mHTCIMMData.mAutoCapMode;
		setKeyboardbyLang(language);
		// Recomputed on every start, because the layout can change between the native and English
		// variants.
		mGreekKB = (R.xml.qwerty_gre == mKeyboard.mXmlID);
		setPreviewEnabled(mHTCIMMData.InternalTest_ShowHint);
		previewDismiss();
		mAutoCapMode = mHTCIMMData.mAutoCapMode;

		Keyboard.Key mk = mKeyboard.getKey(-15);
		if (mk != null) {
			mk.setToggle(mLanguageSwitchMode);
			// With switch mode off, the locale events below use code 0 instead of the field's
			// language. This only happens when the layout has a -15 key.
			language = mLanguageSwitchMode ? language : 0;
		}

		mMyData.sipHeight = mKeyboard.mTotalHeight;
		adjustButtons(mKeys);
		
		// default set to false
		boolean showTutorial = false;

		AddWordDisableButtons(false);
		DisableLangSwitchButton(false);
		switch (mHTCIMMData.mInputMethodType) {
		case 0:
		case 1:
		case 3:
		case 6:
		case 7:
		case 8:
		case 9:
			showTutorial = true;
			break;
		case 2:
			spaceType = 2;
			break;
		case 5:
			spaceType = 3;
			break;
		case 11:
			DisableLangSwitchButton(true);
			break;
		case 17:
			spaceType = 2;
			break;
		case 18:
			AddWordDisableButtons(true);
			break;
		case 21:
			spaceType = 2;
			break;
		// On the Greek layout the shift key is disabled and cap mode is forced to 3. finishInput
		// undoes this.
		case 26:
			if (mGreekKB) {
				mKeyboard.mShiftKey.setEnable(false);
				setIMECapMode(3, false);
			} else {
				mKeyboard.mShiftKey.setEnable(true);
				showTutorial = true;
				setIMECapMode(1, false);
			}
				
			break;
		default:
			break;
		}

		if ((mHTCIMMData.mInputFieldAttribute.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
			showTutorial = true;
		}

		// Runs after adjustButtons and the space type choice, so the split layout sees both.
		mKeys = mKeyboard.setSplitKeyLayout(spaceType);

		clearWCL();

		/* Language */
		sendKeyEvent(0x70f0000 | GetSysLocale(language));
		// The language sent here is the possibly reset value from the -15 check above.
		sendKeyEvent(0x7160000 | getQWKDBnamebyLang(language, 0));

		InitialT9Setting();

		InitHTCFeature();
		setStatusIcon();
		setIMECapMode(doAutoCapCheck(1), true);
		setPredictionMode(showTutorial, false);
		loadFeedbackBG(mHTCIMM.getBaseContext());
		mKeyboard.setImeOptions(mHTCIMMData.mInputFieldAttribute.imeOptions);
		invalidateAll();
	}

	@Override
	public void restartInput() {
	}

	@Override
	public void finishInput() {
		// Restores the shift key disabled for Greek in startInput, so the next field does not
		// inherit a dead shift.
		if (mGreekKB) {
			mKeyboard.mShiftKey.setEnable(true);
			setIMECapMode(1, false);
		}

		closing();
	}

	@Override
	public void setStatusIcon() {
	}

	@Override
	public void onCursorChanged() {
		// A forced check recomputes cap mode from the auto-cap rule. Otherwise only the last key's
		// effect is applied.
		if (mHTCIMMData.mForceAutoCapCheck) {
			setIMECapMode(doAutoCapCheck(1), false);
		} else {
			shiftStateCheck();
		}
	}

	@Override
	public boolean handleBack() {
		return false;
	}
	
	private int xt9_pos_x;
	private int xt9_pos_y;
	private int xt9_rus_pos_x;
	private int xt9_rus_pos_y;
	private Drawable mXT9_Drawable;
	private Paint mPaint;
	private float mXT9Width;
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int x = 0, y = 0;
        
        // The Russian layout uses its own offsets for the drawable, both read from dimensions in
        // init.
        if (HTCIMMData.mLanguage == 6){
        	x = xt9_rus_pos_x;
     	    y = xt9_rus_pos_y;
        }
        else{
     	    x = xt9_pos_x;
     	    y = xt9_pos_y;
        }
        
        canvas.translate(x, y);
        mXT9_Drawable.draw(canvas);
        // Undoing the translation keeps later drawing on this canvas at the original origin.
        canvas.translate(-x, -y);

	}

	@Override
	protected void shiftStateCheck() {
		if (mCurrentKey != -1 && mLastEventState.mShiftCehck) {
			Keyboard.Key ck = mKeys[mCurrentKey];
			int new_state = mShiftState;
			if (new_state == 2) {
				new_state = 1;
			}

			switch (ck.codes[0]) {
			case -5:
			case 10:
			case 32:
				new_state = doAutoCapCheck(new_state);
				break;
			default:
				break;
			}

			if (mShiftState != new_state)
				setIMECapMode(new_state, false);
		}
	}

	/**
	 * Schedules message 5 carrying the key index, after cancelling any pending one. For example,
	 * length 2 gives 100 - 50 = 50, which is raised to the 100 ms floor.
	 */
	private void postPrediction(int keycode) {
		if (mHTCIMMData.InternalTest_PostPrediction && mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen >= 1) {
			mPredictHandler.cancel();
			int delay_time = 100 - 25 * mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen;
			if (delay_time < 100)
				delay_time = 100;
			mPredictHandler.sendMessageDelayed(mPredictHandler.obtainMessage(5, 0x13000000, keycode), delay_time);
		}
	}

	/**
	 * While the accent popup is open, a release commits the popup's string instead of the key. It
	 * returns true so onKeyUp stops there.
	 */
	protected boolean handleAccent(Keyboard.Key curkey, int x, int y) {
		if (getAccentMode()) {
			CharSequence accent_str = mAccentWindow.getAccentString();
			mAccentWordIndex = mAccentWindow.getWordIndex();
			switch (curkey.codes[0]) {
			case -7:
				// Sends the index of the matching special term. No event is sent if none matches.
				for (int i = 0; i < XT9IME.mSpecTerms.length; i++) {
					if (accent_str.equals(XT9IME.mSpecTerms[i])) {
						sendKeyEvent(0x7110000 | i);
						break;
					}
				}
				break;
			case -2:
				// Word index 8 on the -2 key switches to SIP 3 instead of inserting a character.
				if (mAccentWordIndex == 8) {
					sendKeyEvent(0x71c0000);
					mHTCIMM.setSIP(3, false);
				} else {
					sendKeyEvent((accent_str.charAt(0)) | 0x23000000, x, y);
				}

				break;
			case 44:
			case 46:
			case 64:
				sendKeyEvent((accent_str.charAt(0)) | 0x23000000, x, y);
				break;
			case 59:
				if (mKeyboard.mXmlID == R.xml.qwerty_gre) {
					sendKeyEvent((accent_str.charAt(0)) | 0x23000000, x, y);
				} else {
					// The 0x800000 bit is added only when the last press sent a key.
					sendKeyEvent((accent_str.charAt(0)) | 0x23000000 | (mLastEventState.mLastSendKey ? 0x800000 : 0),
							x, y);
				}
				break;
			case 962:
				if (mKeyboard.mXmlID == R.xml.qwerty_gre && 1 != mShiftState) {
					sendKeyEvent((accent_str.charAt(0)) | 0x23000000, x, y);
				} else {
					sendKeyEvent((accent_str.charAt(0)) | 0x23000000 | (mLastEventState.mLastSendKey ? 0x800000 : 0),
							x, y);
				}
				break;
			default:
				sendKeyEvent((accent_str.charAt(0)) | 0x23000000 | (mLastEventState.mLastSendKey ? 0x800000 : 0), x, y);
				break;
			}
			// Finishes a shift check deferred by onKeyDown before leaving accent mode.
			if (!mLastEventState.mShiftCehck) {
				mLastEventState.mShiftCehck = true;
				shiftStateCheck();
			}
			setAccentMode(false);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when all of these hold: language 0, a backspace press, a non-empty edit
	 * word, the previous press on a letter, and fewer than QP_TIME ms since that press.
	 */
	private boolean quickPressCheck(Keyboard.Key curkey, int x, int y, int QP_TIME) {
		if (mHTCIMMData.mLanguage != 0) {
			return false;
		}
		if (curkey.codes[0] != -5) {
			return false;
		}
		if (mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen <= 0) {
			return false;
		}
		if (mLastEventState.mLastDownBtnIndex != 255 && isAlphabet(mKeys[mLastEventState.mLastDownBtnIndex])) {
			if ((SystemClock.uptimeMillis() - mLastEventState.mLastQPTime) < QP_TIME) {
				// Zeroing the time stops a second backspace from triggering again.
				mLastEventState.mLastQPTime = 0;
				Keyboard.Key firstkey, secondkey;
				int mindistidx;
				// send the index of whichever of the two keys is nearer to the touch point
				switch (curkey.codes[0]) {
				case -5:
					firstkey = mKeyboard.getKey('m');
					secondkey = mKeyboard.getKey('l');
					if (firstkey != null && secondkey != null) {
						// The comparison is strict, so an equal distance picks the 'm' key. The
						// event uses the same 0x3000000 base as mSIP_ID.
						mindistidx = firstkey.distFrom(x, y) > secondkey.distFrom(x, y) ? mKeyboard.getKeys().indexOf(secondkey)
								: mKeyboard.getKeys().indexOf(firstkey);
						sendKeyEvent(mindistidx | 0x3000000);
						return true;
					}
					break;
				case -1:
					firstkey = mKeyboard.getKey('z');
					secondkey = mKeyboard.getKey('a');
					if (firstkey != null && secondkey != null) {
						mindistidx = firstkey.distFrom(x, y) > secondkey.distFrom(x, y) ? mKeyboard.getKeys().indexOf(secondkey)
								: mKeyboard.getKeys().indexOf(firstkey);
						sendKeyEvent(mindistidx | 0x3000000);
						return true;
					}
					break;
				default:
					break;
				}
			}
		}
		return false;
	}

	@Override
	protected void onKeyDown(int index, int x, int y) {
		if (index < 0 || index >= mKeys.length)
			return;
		mLastEventState.resetState();

		mKey = mKeys[index];
		int real_index = 0;
		// -999 means the key has no separate engine index, so its position in mKeys is used.
		if (mKey.mXT9IdxMap == -999) {
			real_index = index;
		} else {
			real_index = mKey.mXT9IdxMap;
		}

		// When a quick press replaces backspace, the press is recorded and message 4 is removed,
		// so no function-key action follows.
		if (quickPressCheck(mKey, x, y, 400)) {
			mLastEventState.mLastDownBtnIndex = index;
			mLastEventState.mDoFuncKey = false;
			mHandler.removeMessages(4);
			return;
		}
        // On Greek with shift state other than 1, index 1 sends nothing on press. onKeyUp sends
        // its event on release instead.
        if (mKeyboard.mXmlID == R.xml.qwerty_gre && 1 != mShiftState && 1 == real_index) {
			return;
		}
		if (isAlphabet(mKey)) {
			// Letters are sent only while the edit word is under 64 characters. The press is still
			// recorded for shift and quick-press tracking.
			if (mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen < 64) {
				positionAdjust(mKey, tmpPos.set(x, y));
				int new_x = tmpPos.x;
				int new_y = tmpPos.y;
				sendKeyEvent(mSIP_ID | real_index, new_x, new_y);
				postPrediction(real_index);
			}
			// Defers the shift check to release, so the shift state holds while the key is down.
			mLastEventState.mShiftCehck = false;
			mLastEventState.mLastQPTime = mDownTime;
			mLastEventState.mLastSendKey = true;
		} else if (mKey.codes[0] == 32) {
			// Space is not sent while mAddWordFlag is set.
			if (!mAddWordFlag) {
				sendKeyEvent(mSIP_ID | real_index);
			}
		} else if (mKey.codes[0] == -5) {
			sendKeyEvent(mSIP_ID | real_index);
		}

		mLastEventState.mLastDownBtnIndex = index;
	}

	@Override
	protected void onKeyUp(int index, int x, int y) {
		if (index < 0 || index >= mKeys.length)
			return;
		mKey = mKeys[index];
		int real_index = 0;
		if (mKey.mXT9IdxMap == -999) {
			real_index = index;
		} else {
			real_index = mKey.mXT9IdxMap;
		}
		if (handleAccent(mKey, x, y))
			return;
		// Set by onKeyMove, so a release after a slide sends nothing beyond accent handling.
		if (mLastEventState.mMultitouchHappened) {
			return;
		}
		if (isAlphabet(mKey)) {		
			if(mKeyboard.mXmlID == R.xml.qwerty_gre && 1 != mShiftState && 1 == real_index){
				sendKeyEvent(0xf000385);
			}else{
				// A release on a different letter than the last pressed one, after finger
				// movement, sends a 0x33000000 event with the raw coordinates.
				if (mLastEventState.mIsFingerMoved && mLastEventState.mLastDownBtnIndex != -1
						&& mLastEventState.mLastDownBtnIndex != index&& isAlphabet(mKeys[mLastEventState.mLastDownBtnIndex])) {
					sendKeyEvent(0x33000000 | real_index, x, y);
				}			
				if (!mLastEventState.mShiftCehck) {
					mLastEventState.mShiftCehck = true;
					shiftStateCheck();
				}	
			}		
		} else {
			switch (mKey.codes[0]) {
			// Most function keys first send 0x71c0000, then act. A long press picks an alternate
			// action where one is handled.
			case -25:
				sendKeyEvent(0x71c0000);
				if (mLongPress) {
					launchSettings();
				} else {
					mHTCIMM.getSIPSwitcher().swicthKeyboardType();
				}
				break;
			case -24:
				sendKeyEvent(0x71c0000);
				if (mLongPress) {
					if (HTCIMMData.sFeature_VoiceInput_Enable && mHTCIMM.getVoiceInput() != null) {
						FieldContext con = new FieldContext(mHTCIMM.getCurrentInputConnection(), mHTCIMM.getCurrentInputEditorInfo());
						mHTCIMM.getVoiceInput().startListening(con);
					}
				} else {
					mHTCIMM.getSIPSwitcher().doLanguageOption();
				}
				break;
			case -23:
				if (HTCIMMData.sFeature_VoiceInput_Enable) {
					sendKeyEvent(0x71c0000);
					if (mHTCIMM.getVoiceInput() != null) {
						FieldContext con = new FieldContext(mHTCIMM.getCurrentInputConnection(), mHTCIMM.getCurrentInputEditorInfo());
						mHTCIMM.getVoiceInput().startListening(con);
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
			case -15: {
				sendKeyEvent(0x71c0000);
				if (mLongPress) {
					launchSettings();
					break;
				}
				// Only languages 6 and 17 have a native/English pair to toggle. Other languages
				// just refresh below.
				switch (mHTCIMMData.mLanguage) {
				case 6:
					switchNativeKeyboard(!mLanguageSwitchMode, R.xml.qwerty_rus, R.xml.qwerty_enrus);
					break;
				case 17:
					switchNativeKeyboard(!mLanguageSwitchMode, R.xml.qwerty_gre, R.xml.qwerty_engre);
					break;
				}
				Keyboard.Key mk = mKeyboard.getKey(-15);
				if (mk != null)
					mk.setToggle(mLanguageSwitchMode);

				// The view is given the old stored height before the shared value is replaced with
				// the new keyboard's height.
				if (mHTCIMM.mHTCIMMView != null)
					mHTCIMM.mHTCIMMView.updateWCLWin_ID(0, HTCIMMData.mHTCIMMViewHeight, mKeyboard.mTotalHeight);
				HTCIMMData.mHTCIMMViewHeight = mMyData.sipHeight = mKeyboard.mTotalHeight;
				// Re-running startInput reapplies layout, buttons and engine settings for the
				// toggled keyboard.
				startInput();
			}
				break;
			case -7:
				sendKeyEvent(0x7110001);
				break;
			case -4:
				// hide SIP screen
				if (mGreekKB) {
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
				mHTCIMM.setSIP(3, false);
				break;
			case -1:
				// Acts only when mDoFuncKey is set, which a quick press clears. A long press locks
				// state 3, and a tap advances setShiftCycle.
				if (mLastEventState.mDoFuncKey) {
					if (mLongPress) {
						mShiftbyAutoCap = false;
						setIMECapMode(3, false);
					} else {
						setIMECapMode(setShiftCycle(mShiftState), false);
					}
				}
				break;
			case 10:
				sendKeyEvent(mSIP_ID | real_index);
				break;
				
			case '!':
			case ',':
			case '-':
			case '.':
			case '/':
			case '?':
			case '@':
		    case '_':
				// These punctuation keys send their character code ORed with 0xf000000 instead of
				// their key index.
				sendKeyEvent(mKey.codes[0] | 0xf000000);
				break;
			default:
				// On Greek, index 0 has no code listed above and sends this fixed event.
				if(mKeyboard.mXmlID == R.xml.qwerty_gre && real_index == 0)
					sendKeyEvent(0xf00003b);
				break;
			}
		}
	}

	@Override
	protected void onKeyMove(int index, int x, int y) {
		if (index < 0 || index >= mKeys.length)
			return;
		mKey = mKeys[index];
		int real_index = 0;
		if (mKey.mXT9IdxMap == -999) {
			real_index = index;
		} else {
			real_index = mKey.mXT9IdxMap;
		}
		
		feedbackEffect(index);		
				
		// Sliding off a letter while in state 2 drops to state 1.
		if (mShiftState == 2 && isAlphabet(mKeys[mLastEventState.mLastDownBtnIndex]))
			setIMECapMode(1, false);
		if (isAlphabet(mKey)) {
			if (mHTCIMMData.mCurrIM.getInputMethodData().imEditWordLen < 64) {
				positionAdjust(mKey, tmpPos.set(x, y));
				int new_x = tmpPos.x;
				int new_y = tmpPos.y;
				sendKeyEvent(mSIP_ID | real_index, new_x, new_y);
				postPrediction(real_index);
			}
			// Updating the last index lets onKeyUp detect that release happened on a different
			// letter.
			mLastEventState.mLastDownBtnIndex = index;
		} else if (mKey.codes[0] == 32) {
			if (!mAddWordFlag) {
				sendKeyEvent(mSIP_ID | real_index);
			}
		}
		mLastEventState.mMultitouchHappened = true;
		mLastEventState.mFirstMove = false;
	}

	@Override
	protected void setIMEInputMode() {
		// The prediction setting picks the last event, 0x70a0001 when on and 0x70a0002 when off.
		sendKeyEvent(0x7150001);
		sendKeyEvent(0x7030000);
		if (getPredictionMode())
			sendKeyEvent(0x70a0001);
		else
			sendKeyEvent(0x70a0002);
	}

	public void InitialT9Setting() {
		// bit 0: spelling check, bit 3: auto substitute, bit 4: word completion
		int real_cmd = mHTCIMMData.InternalTest_EnlargeKey ? 0
				: mHTCIMMData.mQWERTYSpellingCheck ? 1
						: 0;
		// For example, spelling check and auto substitute on, with word completion and EnlargeKey
		// off, give 1 | 8 = 9, sent as 0x7170009.
		real_cmd |= (mHTCIMMData.mAutoSubstitute ? 1 : 0) << 3;

		// EnlargeKey forces bit 4 on, just as it forces bit 0 off above.
		real_cmd |= (mHTCIMMData.InternalTest_EnlargeKey ? 1
				: mHTCIMMData.mQWERTYWordComplete ? 1 : 0) << 4;
		real_cmd |= 0x7170000;

		// Sent through sendInternalKeyEvent rather than this class's sendKeyEvent.
		mHTCIMM.sendInternalKeyEvent(real_cmd);
	}

	@Override
	protected CharSequence adjustCase(CharSequence label) {
		// Only applies when the keyboard is shifted and the label starts with a lowercase letter.
		// Other labels are returned unchanged.
		if (mKeyboard.isShifted() && label != null && Character.isLowerCase(label.charAt(0))) {
			if (label.length() == 1 && label.charAt(0) == '\u03c2') { // Capitalize
																		// Greek
																		// sigma
																		// character
				label = "\u0385";
			} else { // Turkey need Upper Case
				// Under a Turkish default locale, the English locale keeps 'i' upper-casing to
				// plain 'I'.
				if (Locale.getDefault().getLanguage().compareTo("tr") == 0) {
					label = label.toString().toUpperCase(new Locale("en"));
				} else {
					label = label.toString().toUpperCase();
				}
			}

		}
		return label;
	}

	@Override
	public void notify(int action, int iParam, String sParam) {
		// Only action 1 with parameter 1 to 3 has an effect. Each clears mShiftbyAutoCap so the
		// state counts as user-set.
		switch (action) {
		case 1:
			switch (iParam) {
			case 1:
				mShiftbyAutoCap = false;
				setIMECapMode(1, false);
				return;
			case 2:
				mShiftbyAutoCap = false;
				setIMECapMode(2, false);
				return;
			case 3:
				mShiftbyAutoCap = false;
				setIMECapMode(3, false);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Chooses which key group 1 shows, based on the number of SIPs and whether voice input is on
	 * with language 0. It replaces mKeys when a layout is returned.
	 */
	private void adjustButtons(Keyboard.Key[] m_Keys) {
		Keyboard.Key[] btns = null;
		boolean disable_gl = false;
		if (mHTCIMM.getSIPSwitcher().getSIPCount() == 1) {
			if (HTCIMMData.sFeature_VoiceInput_Enable && HTCIMMData.mLanguage == 0) {
				btns = mKeyboard.showGroupedKey2(1, -23);
			} else {
				if (dismissKey) {
					btns = mKeyboard.showGroupedKey2(1, -99);
				} else {
					btns = mKeyboard.showGroupedKey2(1, -16);
					disable_gl = true;
				}
			}
		} else {
			if (HTCIMMData.sFeature_VoiceInput_Enable && HTCIMMData.mLanguage == 0) {
				btns = mKeyboard.showGroupedKey2(1, -24);
			} else
				btns = mKeyboard.showGroupedKey2(1, -16);
		}
		if (btns != null)
			mKeys = btns;

		// With one SIP and no voice, the -16 key is shown but disabled. Only the first match is
		// changed.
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
