/*
 * Implements a ZhuYin keyboard on a QWERTY-style layout. Touch handlers turn key codes into
 * integer events sent through sendKeyEvent, or into service calls such as arrow keys, language
 * options and settings. The key set switches between split layout 1 and layout 4 depending on tone
 * state. init must run before startInput, because startInput uses the keyboard and the service
 * that init stores. Phonetic keys act only on key up. After most keys, updateSIPOnIMEStatus picks
 * the layout again from mHasTone, which notify sets from outside.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class ZYPQwertySIP extends CEZSipView implements IHTCSIP {
	private static final String LOG_TAG = "ZYPQwertySIP";

	/**
	 * Descriptor returned by getSIPData; init fills in its height once the keyboard is loaded.
	 */
	private HTCSIPData mMyData = new HTCSIPData();

	/**
	 * Key under the latest onKeyDown or onKeyUp, overwritten by each call.
	 */
	private Keyboard.Key mKey;
	private boolean mHasTone = false;
	/**
	 * Current split layout, 1 or 4 in this class; updateSIPOnIMEStatus compares against it so the
	 * keys are rebuilt and redrawn only on a change.
	 */
	private int mSIPLayout = 1;
	private boolean mMTWordPhrase = false;

	public ZYPQwertySIP(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMyData.sipName = "ZhuYin Qwerty";
		mMyData.packageName = "com.htc.android.ezsip";
		mMyData.sipID = 11;
		mMyData.isWCLVisible = true;
		mMyData.bDropBtnVisibile = true;
	}

	public void init(HTCIMEService htcIMM) {
		mHTCIMM = htcIMM;
		mHTCIMMData = mHTCIMM.getShareData();
		setKeyboard(new Keyboard(mContext, R.xml.zy_pqwerty_sip));
		mMyData.sipHeight = mKeyboard.getHeight();
		// set popup window offset in the keyboard view
		setPopupOffset(0, 2);

		// Bases that get ORed with a button index; for example, index 5 gives 0x03000005. The
		// literal in onKeyUp's default case equals mSIP_LP_ID.
		mSIP_ID = 0x03000000;
		mSIP_LP_ID = 0x0f000000;
	}

	public HTCSIPData getSIPData() {
		return mMyData;
	}

	public void startInput() {
		sendKeyEvent(122159104);

		// Both database inits sit between the two event codes, and the layout reset to 1 follows
		// them.
		initKeyboardDB(mMyData);
		initLanguageDB(mMyData);

		sendKeyEvent(121634817);
		mSIPLayout = 1;
		mKeys = mKeyboard.setSplitKeyLayout(mSIPLayout);

		setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
		if (mPreviewPopup != null)
			mPreviewPopup.dismiss();

		setStatusIcon();
		loadFeedbackBG(mHTCIMM.getBaseContext());
		mHasTone = false;
		mMTWordPhrase = false;
		invalidateAll();
	}

	public void restartInput() {

	}

	public void finishInput() {
		closing();
	}

	public void setStatusIcon() {
	}

	public void onCursorChanged() {
	}

	// update the key layout according to the tone state
	public void updateSIPOnIMEStatus() {
		mHTCIMMData.mCurrIM.getIMEStatus();
		// The status value is discarded, so only mHasTone decides: true gives layout 4, false
		// gives layout 1.
		int layout = mHasTone ? 4 : 1;
		if (layout != mSIPLayout) {
			mSIPLayout = layout;
			mKeys = mKeyboard.setSplitKeyLayout(mSIPLayout);
			invalidateAll();
		}
	}

	protected boolean isBPMFPhonetic(Keyboard.Key key) {
		int code = key.codes[0];
		// The two ranges meet, so this accepts 0xc8 through 0xf1 with the tone codes included;
		// isBPMFTone separates the tones.
		return ((code >= 0xc8 && code <= 0xec) || (code >= 0xed && code <= 0xf1));
	}

	protected boolean isBPMFTone(Keyboard.Key key) {
		int code = key.codes[0];
		return (code >= 0xed && code <= 0xf1);
	}

	protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
			return;
		int sendBtnIdx = ButtonIndex;
		mKey = mKeys[ButtonIndex];
		// -999 means the key has no mapping, so the raw button index is sent.
		sendBtnIdx = (mKey.mXT9IdxMap == -999) ? ButtonIndex
				: mKey.mXT9IdxMap;

		int ime_status = mHTCIMMData.mCurrIM.getIMEStatus();
		Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex
				+ " status=" + ime_status + " codes[0]="
				+ Integer.toHexString(mKey.codes[0]));

		// Phonetic keys are sent only on key up, so they are ignored here.
		if (isBPMFPhonetic(mKey))
			return;

		switch (mKey.codes[0]) {
		// Only code -5 acts on key down: it is sent by button index, then the layout is refreshed.
		case -5:
			sendKeyEvent(mSIP_ID | sendBtnIdx);
			sendKeyEvent(122290176);
			updateSIPOnIMEStatus();
			break;
		default:
			break;
		}

	}

	public void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {
		Log.i(LOG_TAG, "[onKeyUp]: ButtonIndex=" + ButtonIndex);

		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
			return;
		int sendBtnIdx;
		mKey = mKeys[ButtonIndex];
		sendBtnIdx = (mKey.mXT9IdxMap == -999) ? ButtonIndex
				: mKey.mXT9IdxMap;

		// When an accent is handled here, the call ends without a layout refresh.
		if (handleAccent(mKey, pos_x, pos_y))
			return;

		if (isBPMFPhonetic(mKey)) {
			// Tone codes 0xed to 0xf1 become tone numbers 1 to 5; for example, 0xef gives
			// 0x07420003. Other phonetic keys go out by button index together with the touch
			// position.
			if (!isBPMFTone(mKey)) {
				sendKeyEvent(mSIP_ID | sendBtnIdx, pos_x, pos_y);
				sendKeyEvent(122290176);
				updateSIPOnIMEStatus();
			}
			else {
				// tone keys are sent as a 1-based tone number
				sendKeyEvent(0x07420000 | (mKey.codes[0] - 0xed + 1));
				sendKeyEvent(122290176);
				updateSIPOnIMEStatus();
			}
			return;
		}

		switch (mKey.codes[0]) {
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
		case -15:
			sendKeyEvent(119275520);
			// On a short press, -15 sends only the event code; settings open only on a long press.
			if (mLongPress) {
				launchSettings();
			}
			break;
		case -4:
			sendKeyEvent(119275520);
			sendKeyEvent(120586241);
			mHTCIMM.mHTCIMMView.hideIMMView();
			break;
		case -3:
			sendKeyEvent(119275520);
			launchSettings();
			break;
		case -2:
			sendKeyEvent(119275520);
			mHTCIMMData.mForceUpdateSIP = true;
			mHTCIMM.setSIP(20, false);
			break;
		case 10: // enter
		case 32: // space
			sendKeyEvent(mSIP_ID | sendBtnIdx);
			break;
		default:
			// Positive codes not listed above are sent with the 0x0f000000 prefix, so 0x61 becomes
			// 0x0f000061; unlisted negative codes do nothing.
			if (mKey.codes[0] > 0) {
				sendKeyEvent(119275520);
				sendKeyEvent(0x0f000000 | mKey.codes[0]);
			}
			break;
		}
		// Runs for every key that reaches the switch, so a tone state set by notify takes effect
		// here.
		updateSIPOnIMEStatus();
	}

	protected void onKeyMove(int ButtonIndex, int pos_x, int pos_y) {
	}

	/**
	 * Action 1 with iParam 1 or 5 resets to layout 1 and clears both flags; other iParam values
	 * are ignored. Action 3 only sets mHasTone, which changes the layout at the next
	 * updateSIPOnIMEStatus.
	 */
	public void notify(int action, int iParam, String sParam) {
		switch (action) {
		case 1:
			if (iParam == 1) {
				mKeys = mKeyboard.setSplitKeyLayout(1);
				invalidateAll();
				mSIPLayout = 1;
				mHasTone = false;
				mMTWordPhrase = false;
			} else if (iParam == 5) {
				mKeys = mKeyboard.setSplitKeyLayout(1);
				invalidateAll();
				mSIPLayout = 1;
				mHasTone = false;
				mMTWordPhrase = false;
			}
			break;
		case 3:
			mHasTone = (1 == iParam);
			break;
		case 4:
			mMTWordPhrase = (1 == iParam);
			break;

		}
	}

}
