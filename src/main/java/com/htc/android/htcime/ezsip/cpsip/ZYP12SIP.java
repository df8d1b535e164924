/*
 * Drives a 12-key ZhuYin soft keyboard that can show candidate spellings in four keys with codes
 * 242 to 245. Engine callbacks to notify pick the split layout and set the page start and the
 * active spelling. updatePhonList then fills the four key labels from getSpellCount and
 * getSpellString and marks the selected one. onKeyUp sends a chosen spelling as 0x7460000 ORed
 * with its absolute index, and pages the list in steps of three. After each spelling-layout change
 * initPhonKeys rebinds the four slots, and init must run first because it allocates them.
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

public class ZYP12SIP extends CEZSipView implements IHTCSIP {

	private static final String LOG_TAG = "ZYP12SIP";

	/**
	 * Four slots bound to the keys with codes 242 to 245 of the current layout.
	 */
	private Keyboard.Key[] mPhonKey;
	private Keyboard.Key mKey;
	private Keyboard.Key mActivePhonKey;
	/**
	 * Absolute spelling index of the selected slot, e.g. page start 3 and slot 1 give 4.
	 */
	private int mActivePhonIndex;
	// For the other func's
	private HTCSIPData mMyData = new HTCSIPData();

	private int mPreIMEStatus = 1;

	/**
	 * Index of the spelling shown in slot 0; it moves forward by 3 per page and is reset to 0 by
	 * Go Left and by plain keys.
	 */
	private int mPhonListStart = 0;

	private static final int SIP_LAYOUT_NORMAL = 1;
	/**
	 * Used when there are at most four spellings, with no paging.
	 */
	private static final int SIP_LAYOUT_SPELL_ONLY = 2;
	/**
	 * Applied when the next page forward reaches the last spelling.
	 */
	private static final int SIP_LAYOUT_SPELL_LAST = 3;
	/**
	 * Used when there are more than four spellings, so the fourth key pages forward.
	 */
	private static final int SIP_LAYOUT_SPELL_NAVI = 4;

	private int mSipSplitType = SIP_LAYOUT_NORMAL;

	public ZYP12SIP(Context context, AttributeSet attrs) {
		super(context, attrs);

		mMyData.sipName = "ZhuYin 12Key";
		mMyData.packageName = "com.htc.android.ezsip";
		mMyData.sipID = 10;
		mMyData.isWCLVisible = true;
		mMyData.bDropBtnVisibile = true;
	}

	@Override
	public void init(HTCIMEService htcIMM) {

		mHTCIMM = htcIMM;
		mHTCIMMData = mHTCIMM.getShareData();
		setKeyboard(new Keyboard(mContext, R.xml.zy_p12_sip));
		mMyData.sipHeight = mKeyboard.getHeight();

		setPopupOffset(0, 2);
		// E.g. button 7 is sent as 0x01000007.
		mSIP_ID = 0x01000000;
		mSIP_LP_ID = 0x04000000;

		mPhonKey = new Keyboard.Key[4];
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
		setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);

		if (mPreviewPopup != null)
			mPreviewPopup.dismiss();

		// Status init.
		mKeys = mKeyboard.setSplitKeyLayout(SIP_LAYOUT_NORMAL);
		mSipSplitType = SIP_LAYOUT_NORMAL;
		mPreIMEStatus = 1;
		// Rebinds the slots to the freshly applied layout and clears the active key.
		initPhonKeys();

		setStatusIcon();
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

	protected boolean isBPMFPhonetic(Keyboard.Key mKey) {
		int curr_key = mKey.codes[0];

		// Digits '1' to '9', '#' and '*' carry the phonetic input on this keypad.
		if ((0x31 <= curr_key && curr_key <= 0x39) || 0x23 == curr_key
				|| 0x2A == curr_key)
			return true;

		return false;
	}

	protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
			return;

		mKey = mKeys[ButtonIndex];
		int sendBtnIdx = (mKey.mXT9IdxMap == -999) ? ButtonIndex
				: mKey.mXT9IdxMap;

		Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status="
				+ mHTCIMMData.mCurrIM.getIMEStatus() + " codes[0]="
				+ Integer.toHexString(mKey.codes[0]));

		if (isBPMFPhonetic(mKey))
			return;

		switch (mKey.codes[0]) {

		case -5: // DELETE KEY
			sendKeyEvent(mSIP_ID | sendBtnIdx);
			break;

		default:
			break;
		}
	}

	public void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {

		Log.i(LOG_TAG, "[onClick]: ButtonIndex=" + ButtonIndex);
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
			return;

		mKey = mKeys[ButtonIndex];
		int sendBtnIdx = (mKey.mXT9IdxMap == -999) ? ButtonIndex
				: mKey.mXT9IdxMap;

		if (handleAccent(mKey, pos_x, pos_y))
			return;

		if (isBPMFPhonetic(mKey)) {
			// Each phonetic release sends only the prefixed index, with no position and no layout
			// check.
			sendKeyEvent(mSIP_ID | sendBtnIdx);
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
			if (mLongPress) {
				launchSettings();
			}
			break;

		case 10: // ENTER KEY
			// Enter and space send the raw ButtonIndex, not the mapped index.
			sendKeyEvent(mSIP_ID | ButtonIndex);
			break;

		case -2: // ML
			sendKeyEvent(119275520);
			mHTCIMMData.mForceUpdateSIP = true;
			mHTCIMM.setSIP(19, false);
			break;

		case 32: // SPACE KEY
			sendKeyEvent(mSIP_ID | ButtonIndex);
			break;

		// Selecting a slot sends its absolute index, e.g. page start 3 gives 0x7460003; toggle
		// false marks it selected and the old selection goes back to true.
		case 242: // First Key

			// A slot with an empty label holds no spelling, so tapping it does nothing.
			if (mKey.label == "")
				break;

			if (mActivePhonKey != mPhonKey[0]) {
				sendKeyEvent(0x7460000 | mPhonListStart);
				mPhonKey[0].setToggle(false);
				if (mActivePhonKey != null)
					mActivePhonKey.setToggle(true);
				mActivePhonKey = mPhonKey[0];
				mActivePhonIndex = mPhonListStart;
				invalidateAll();
			}
			break;

		case 243: // Second Key

			if (mKey.label == "")
				break;

			if (mActivePhonKey != mPhonKey[1]) {
				sendKeyEvent(0x7460000 | (mPhonListStart + 1));
				mPhonKey[1].setToggle(false);
				if (mActivePhonKey != null)
					mActivePhonKey.setToggle(true);
				mActivePhonKey = mPhonKey[1];
				mActivePhonIndex = mPhonListStart + 1;
				invalidateAll();
			}
			break;

		case 244: // Third Key

			if (mKey.label == "")
				break;

			if (mActivePhonKey != mPhonKey[2]) {
				sendKeyEvent(0x7460000 | (mPhonListStart + 2));
				mPhonKey[2].setToggle(false);
				if (mActivePhonKey != null)
					mActivePhonKey.setToggle(true);
				mActivePhonKey = mPhonKey[2];
				mActivePhonIndex = mPhonListStart + 2;
				invalidateAll();
			}
			break;

		case 245: // Fourth Key

			int number = mHTCIMMData.mCurrIM.getSpellCount();

			// With four or fewer spellings this key is a fourth spelling; otherwise it pages
			// forward.
			if (number <= 4) {
				if (mKey.label == "")
					break;

				if (mActivePhonKey != mPhonKey[3]) {
					sendKeyEvent(0x7460000 | (mPhonListStart + 3));
					mPhonKey[3].setToggle(false);
					if (mActivePhonKey != null)
						mActivePhonKey.setToggle(true);
					mActivePhonKey = mPhonKey[3];
					mActivePhonIndex = mPhonListStart + 3;
					invalidateAll();
				}

				break;
			}

			// More than four spellings: page forward by three.
			mPhonListStart += 3;

			if (number <= mPhonListStart) {
				mPhonListStart -= 3;
				break;
			}

			if (number <= mPhonListStart + 3) {
				int new_split_type = SIP_LAYOUT_SPELL_LAST;
				if (new_split_type != mSipSplitType) {
					mKeys = mKeyboard.setSplitKeyLayout(new_split_type);
					mSipSplitType = new_split_type;
					initPhonKeys();
				}
			}

			updatePhonList();
			invalidateAll();

			break;

		case 246: // Go Left

			mHTCIMMData.mCurrIM.getSpellCount();

			// Already on the first page, so there is nothing to move back to.
			if (mPhonListStart <= 0)
				break;

			int new_split_type = SIP_LAYOUT_SPELL_NAVI;
			if (new_split_type != mSipSplitType) {
				mKeys = mKeyboard.setSplitKeyLayout(new_split_type);
				mSipSplitType = new_split_type;
				initPhonKeys();
			}

			// Jumps straight to the first page, not one page back.
			mPhonListStart = 0;

			updatePhonList();
			invalidateAll();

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

			if (mKey.codes[0] > 0) {
				sendKeyEvent(119275520);
				sendKeyEvent(0x0F000000 | mKey.codes[0]);
				// A plain key press ends the paging, so the next list starts at its first page.
				mPhonListStart = 0;

			}
			break;
		}// End switch
	}

	protected void onKeyMove(int ButtonIndex, int pos_x, int pos_y) {
	}

	public void updatePhonList() {

		int number2 = mHTCIMMData.mCurrIM.getSpellCount();

		// All three labels become empty only when the page start is at or past the count;
		// otherwise each is read from the engine.
		mPhonKey[0].label = (mPhonListStart >= number2) ? "" : mHTCIMMData.mCurrIM
				.getSpellString(mPhonListStart);
		mPhonKey[1].label = (mPhonListStart >= number2) ? "" : mHTCIMMData.mCurrIM
				.getSpellString(mPhonListStart + 1);
		mPhonKey[2].label = (mPhonListStart >= number2) ? "" : mHTCIMMData.mCurrIM
				.getSpellString(mPhonListStart + 2);
		// Do not modify here if under composing_word(Key4 is total box)

		if (number2 <= 4) {
			mPhonKey[3].label = (mPhonListStart + 3 >= number2) ? ""
					: mHTCIMMData.mCurrIM.getSpellString(mPhonListStart + 3);
			mPhonKey[3].setEnable(true);
		}

		if (mPhonKey[1].label != "" && mPhonKey[1].label != null) {
			mPhonKey[1].setEnable(true);
		} else {
			mPhonKey[1].setEnable(false);
		}

		if (mPhonKey[2].label != "" && mPhonKey[2].label != null) {
			mPhonKey[2].setEnable(true);
		} else {
			mPhonKey[2].setEnable(false);
		}

		if (mPhonKey[3].label == "") {
			mPhonKey[3].setEnable(false);
		} else {
			mPhonKey[3].setEnable(true);
		}

		// Every slot is first shown unselected, then the one holding mActivePhonIndex is selected
		// again if it lies on this page.
		mPhonKey[0].setToggle(true);
		mPhonKey[1].setToggle(true);
		mPhonKey[2].setToggle(true);
		mPhonKey[3].setToggle(true);
		mActivePhonKey = null;

		// Last visible index, e.g. 8 spellings with start 3 gives min(5, 7) = 5, and 3 spellings
		// give 2.
		int PhonListEnd = mPhonListStart;
		if (number2 <= 4) {
			PhonListEnd = (number2 - 1);
		} else {
			PhonListEnd = (PhonListEnd + 2 >= (number2 - 1)) ? (number2 - 1)
					: PhonListEnd + 2;
		}

		if (mActivePhonIndex < mPhonListStart || mActivePhonIndex > PhonListEnd)
			return;

		int key_index = mActivePhonIndex - mPhonListStart;
		switch (key_index) {
		case 0:
			mActivePhonKey = mPhonKey[0];
			break;
		case 1:
			mActivePhonKey = mPhonKey[1];
			break;
		case 2:
			mActivePhonKey = mPhonKey[2];
			break;
		case 3:
			mActivePhonKey = mPhonKey[3];
			break;

		default:
			mActivePhonKey = null;
			break;
		}
		if (mActivePhonKey != null) {
			mActivePhonKey.setToggle(false); // disable uncheck key.
		}

	}

	public void notify(int action, int iParam, String sParam) {
		// Read once; a count above 4 selects the navigation layout in both spelling cases.
		int number = mHTCIMMData.mCurrIM.getSpellCount();

		switch (action) {
		case 1:
			switch (iParam) {
			// sParam carries the page start as a decimal string, and Integer.valueOf throws
			// NumberFormatException if it isn't one.
			case 3:
				int new_split_type = (number > 4) ? SIP_LAYOUT_SPELL_NAVI
						: SIP_LAYOUT_SPELL_ONLY;
				if (new_split_type != mSipSplitType) {
					mKeys = mKeyboard.setSplitKeyLayout(new_split_type);
					mSipSplitType = new_split_type;
					initPhonKeys();
				}

				// Do not recreate mPhonKey, bceause it's not safe.
				mPhonListStart = Integer.valueOf(sParam);
				updatePhonList();
				invalidateAll();
				break;

			case 1:
			case 5:

				// Returning to the normal layout does not rebind the slots; the next spelling
				// layout does.
				if (SIP_LAYOUT_NORMAL != mSipSplitType) {
					mKeys = mKeyboard.setSplitKeyLayout(SIP_LAYOUT_NORMAL);
					mSipSplitType = SIP_LAYOUT_NORMAL;
				}

				invalidateAll();
				break;

			}
			break;

		// Action 2 shows a new list from its first page, and iParam becomes the selected absolute
		// index.
		case 2:
			int new_split_type = (number > 4) ? SIP_LAYOUT_SPELL_NAVI
					: SIP_LAYOUT_SPELL_ONLY;
			if (new_split_type != mSipSplitType) {
				mKeys = mKeyboard.setSplitKeyLayout(new_split_type);
				mSipSplitType = new_split_type;
				initPhonKeys();
			}

			mPhonListStart = 0;
			mActivePhonIndex = iParam;
			updatePhonList();
			invalidateAll();
			break;

		// Same reset to the normal layout as notify action 1 with iParam 1 or 5.
		case 5:
			if (SIP_LAYOUT_NORMAL != mSipSplitType) {
				mKeys = mKeyboard.setSplitKeyLayout(SIP_LAYOUT_NORMAL);
				mSipSplitType = SIP_LAYOUT_NORMAL;
			}

			invalidateAll();
			break;

		}

	}// End notify

	/**
	 * Slots are looked up by key code in the current keyboard, so they must be refetched after the
	 * keyboard's split layout changes.
	 */
	void initPhonKeys() {
		mPhonKey[0] = mKeyboard.getKey(242);
		mPhonKey[1] = mKeyboard.getKey(243);
		mPhonKey[2] = mKeyboard.getKey(244);
		mPhonKey[3] = mKeyboard.getKey(245);

		mActivePhonKey = null;

		mPhonKey[0].setToggle(true);
		mPhonKey[1].setToggle(true);
		mPhonKey[2].setToggle(true);
		mPhonKey[3].setToggle(true);
	}

}
