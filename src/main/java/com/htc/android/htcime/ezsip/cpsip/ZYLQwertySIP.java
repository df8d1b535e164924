/*
 * Drives a ZhuYin soft keyboard on a split qwerty layout for the IME service. init loads the key
 * layout and the ID prefixes, so it must run before startInput, which restores the keyboard and
 * language databases and resets the layout and flags. onKeyDown acts only on delete. onKeyUp sends
 * phonetic keys, tones, arrows and mode keys, then calls updateSIPOnIMEStatus. That method picks
 * split layout 4 or 1 from mHasTone, which notify sets from engine callbacks.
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

public class ZYLQwertySIP extends CEZSipView implements IHTCSIP {

	private static final String LOG_TAG = "ZYPQwertySIP";

	/**
	 * Key of the event being handled; each onKeyDown or onKeyUp overwrites it.
	 */
	private Keyboard.Key mKey;

	// For the other func's
	private HTCSIPData mMyData = new HTCSIPData();

	private int mPreIMEStatus = -1;
	/**
	 * Set by notify action 3 and read by updateSIPOnIMEStatus to choose the split layout.
	 */
	private boolean mHasTone = false;
	/**
	 * Split layout currently applied, compared so that re-layout and redraw only happen on change.
	 */
	private int mSIPLayout = 1;
	/**
	 * Set by notify action 4; reset by startInput and by notify action 1.
	 */
	private boolean mMTWordPhrase = false;

	public ZYLQwertySIP(Context context, AttributeSet attrs) {
		super(context, attrs);

		// SIP hasn't initialized here.
		mMyData.sipName = "ZhuYin Qwerty";
		mMyData.sipID = 4;
		mMyData.isWCLVisible = true;
		mMyData.bDropBtnVisibile = true;

	}

	@Override
	public void init(HTCIMEService htcIMM) {

		mHTCIMM = htcIMM;
		mHTCIMMData = mHTCIMM.getShareData();
		setKeyboard(new Keyboard(mContext, R.xml.zy_lqwerty_sip));
		mMyData.sipHeight = mKeyboard.getHeight();
		setPopupOffset(0, 2);
		// Sent events are built by ORing this prefix with a button index, e.g. button 5 gives
		// 0x03000005.
		mSIP_ID = 0x03000000;
		mSIP_LP_ID = 0xF000000;
	}

	public HTCSIPData getSIPData() {
		return mMyData;
	}

	
	/**
	 * This is called to start the SIP after started/switched. You need to
	 * update all the status here after called. In other words, it's like
	 * initialization.
	 */
	public void startInput() {

		sendKeyEvent(122159104);

		// DB restore
		initKeyboardDB(mMyData);
		initLanguageDB(mMyData);

		sendKeyEvent(121634817);

		mSIPLayout = 1;
		// setSplitKeyLayout returns a new key array, and mKeys must be replaced because both key
		// handlers index into it.
		mKeys = mKeyboard.setSplitKeyLayout(mSIPLayout);

		setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);

		if (mPreviewPopup != null)
			mPreviewPopup.dismiss();

		super.updateFullscreenMode();

		// Clearing the flags keeps a tone state from an earlier session from bringing back layout
		// 4.
		mHasTone = false;
		mMTWordPhrase = false;

		setStatusIcon();
		super.loadFeedbackBG(mHTCIMM.getBaseContext());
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

	public void updateSIPOnIMEStatus() {
		mHTCIMMData.mCurrIM.getIMEStatus();

		// Layout 4 is used while a tone is present, layout 1 otherwise.
		int new_layout = (mHasTone) ? 4 : 1;
		// Skipping an unchanged layout avoids rebuilding mKeys and redrawing on every key.
		if (new_layout != mSIPLayout) {
			mSIPLayout = new_layout;
			mKeys = mKeyboard.setSplitKeyLayout(mSIPLayout);
			invalidateAll();
		}

	}// End updateSIPOnIMEStatus

	protected boolean isBPMFPhonetic(Keyboard.Key mKey) {
		int curr_key = mKey.codes[0];
		// The two ranges together cover 0xC8 to 0xF1, so each tone key (0xED to 0xF1) also counts
		// as phonetic.
		if ((curr_key >= 0xC8 && curr_key <= 0xEC)
				|| (curr_key >= 0xED && curr_key <= 0xF1))
			return true;
		return false;
	}

	protected boolean isBPMFTone(Keyboard.Key mKey) {
		int curr_key = mKey.codes[0];
		if (curr_key >= 0xED && curr_key <= 0xF1)
			return true;
		return false;
	}

	protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
			return;
		mKey = mKeys[ButtonIndex];
		// -999 marks a key with no mapped index, so the raw button index is sent instead.
		int sendBtnIdx = (mKey.mXT9IdxMap == -999) ? ButtonIndex
				: mKey.mXT9IdxMap;

		Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status="
				+ mHTCIMMData.mCurrIM.getIMEStatus() + " codes[0]="
				+ Integer.toHexString(mKey.codes[0]));

		// Phonetic keys are only sent on key up, so a press is ignored here.
		if (isBPMFPhonetic(mKey))
			return;

		switch (mKey.codes[0]) {

		// Delete is the only key sent on press, and the layout is re-checked right after it.
		case -5: // DELETE KEY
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

		mKey = mKeys[ButtonIndex];
		int sendBtnIdx = (mKey.mXT9IdxMap == -999) ? ButtonIndex
				: mKey.mXT9IdxMap;

		// When handleAccent consumes the release, none of the handling below runs.
		if (handleAccent(mKey, pos_x, pos_y))
			return;

		if (isBPMFPhonetic(mKey)) {
			boolean is_tone = isBPMFTone(mKey);
			if (!is_tone) {
				sendKeyEvent(mSIP_ID | sendBtnIdx, pos_x, pos_y);
				sendKeyEvent(122290176);
				updateSIPOnIMEStatus();
			} else {
				// The tone number counts from 1, e.g. code 0xEF gives 0x7420000 | 3 = 0x7420003.
				sendKeyEvent(0x7420000 | (mKey.codes[0] - 0xED + 1));
				sendKeyEvent(122290176);
				updateSIPOnIMEStatus();
			}
			return;
		}

		switch (mKey.codes[0]) {
		case -20: // DPad left
			mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case -21: // DPad right
			mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case -18: // DPad up
			mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
			break;
		case -19: // DPad down
			mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
			break;

		case -16: // Trigger Lang Key (Globe)
			sendKeyEvent(119275520);
			mHTCIMM.getSIPSwitcher().doLanguageOption();
			break;

		case -15: // Sym key
			sendKeyEvent(119275520);
			// mLongPress comes from the base view; a plain tap only sends the first event.
			if (mLongPress) {
				launchSettings();
			}
			break;

		case 10: // ENTER KEY
			sendKeyEvent(mSIP_ID | sendBtnIdx);
			break;

		case 32: // SPACE KEY
			sendKeyEvent(mSIP_ID | sendBtnIdx);
			break;

		case -2: // ML
			sendKeyEvent(119275520);
			mHTCIMMData.mForceUpdateSIP = true;
			// The force flag is set before the switch to SIP 8.
			mHTCIMM.setSIP(8, false);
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

		default:
			// Any positive code not matched above is sent with the 0x0F000000 prefix, e.g. 0x41
			// gives 0x0F000041; negative codes do nothing.
			if (mKey.codes[0] > 0) {
				sendKeyEvent(119275520);
				sendKeyEvent(0x0F000000 | mKey.codes[0]);
			}
			break;
		}// End switch

		// Every path that doesn't return early ends by re-checking the layout.
		updateSIPOnIMEStatus();
	}// End onKeyUp

	
	public void notify(int action, int iParam, String sParam) {
		switch (action) {
		case 3:
			// Only records the tone state; the layout changes on the next updateSIPOnIMEStatus
			// call.
			mHasTone = (1 == iParam) ? true : false;
			break;
		case 4:
			mMTWordPhrase = (1 == iParam) ? true : false;
			break;
		case 1:
			switch (iParam) {

			// iParam 1 or 5 forces layout 1 and clears both flags, whatever the current layout is.
			case 1:
			case 5:
				mKeys = mKeyboard.setSplitKeyLayout(1);
				invalidateAll();

				mSIPLayout = 1;
				mHasTone = false;
				mMTWordPhrase = false;
				break;

			}
			break;
		}
	}

}
