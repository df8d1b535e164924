/*
 * Dialog-style activity for entering a new dictionary word or editing an existing one. onResume
 * reads intent extras to choose add or edit mode and the orientation, then builds the layout,
 * buttons and input filters, so the extras must be read first. Submitting (the Enter key or the
 * add button) either sends the word to the running IME service as a private command or broadcasts
 * an "editWord" intent. Cancel keys and the cancel button show a mode-specific toast and finish. A
 * receiver registered in onCreate finishes the activity when system dialogs are closed and is
 * unregistered in onDestroy.
 */
package com.htc.android.htcime.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9AddWordFilter;

public class AddWord extends Activity implements OnDefaultKeyButtonListener {
	private final String TAG = "AddWord";
	private final boolean DEBUG = false;
	private DefaultKeyButton mAWAddBtn = null;
	private DefaultKeyButton mAWCancelBtn = null;
	protected EditText mAWText = null;
	private Window mTheWindow = null;
	private boolean mIsEditMode = false;
	/**
	 * -1 means no ticket; together with mEditWordPos and mOrgWord this decides edit mode in
	 * getExtraValue.
	 */
	private int mMyEditTicket = -1;
	private int mEditWordPos = -1;
	private String mOrgWord = null;
	private boolean mFromMenu = false;
	private int mOrientation = 0;
	private HTCIMEService mHTCIME = null;

	private IntentFilter mHomePressedFilter;
	private BroadcastReceiver mHomePressedIntentReceiver;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mTheWindow = getWindow();
		mTheWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mTheWindow.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mTheWindow.setGravity(Gravity.TOP);
		// Read once here; if it is null, add mode only logs and drops the word.
		mHTCIME = HTCIMEService.peekInstance();
		receiverRegister();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Order matters: the layout choice, note text and prefilled word in
		// keyboardTypeLayoutCheck depend on mOrientation, mIsEditMode and mOrgWord set by
		// getExtraValue.
		getExtraValue();
		keyboardTypeLayoutCheck();
	}

	@Override
	public void onDestroy() {
		receiverUnRegister();
		super.onDestroy();
	}

	/**
	 * Runs on every resume, so the content view is inflated again and listeners and filters are
	 * attached to the new views.
	 */
	protected void keyboardTypeLayoutCheck() {
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.wcl_addword);
		}else{
			setContentView(R.layout.wcl_land_addword);
		}
		mTheWindow.setBackgroundDrawableResource(android.R.color.transparent);
		mAWAddBtn = (DefaultKeyButton)findViewById(R.id.aw_add);
		mAWAddBtn.setKeyUpBackground(getResources().getDrawable(R.drawable.floatwcl_frame_dark));
		mAWAddBtn.setKeyDownBackground(getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
		mAWAddBtn.setKeyUpTextColor(Color.WHITE);
		mAWAddBtn.setKeyDownTextColor(Color.WHITE);
		mAWAddBtn.setOnKeyButtonListener(this);
		mAWCancelBtn = (DefaultKeyButton)findViewById(R.id.aw_cancel);
		mAWCancelBtn.setKeyUpBackground(getResources().getDrawable(R.drawable.floatwcl_frame_dark));
		mAWCancelBtn.setKeyDownBackground(getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
		mAWCancelBtn.setKeyUpTextColor(Color.WHITE);
		mAWCancelBtn.setKeyDownTextColor(Color.WHITE);
		mAWCancelBtn.setOnKeyButtonListener(this);
		mAWText = (EditText)findViewById(R.id.aw_word);
		mAWText.setInputType(2305);
		// Text is cut to 64 characters, then passed through XT9AddWordFilter, in array order.
		mAWText.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(64),
				new XT9AddWordFilter()
		});

		// In edit mode the note, the add button label and the prefilled text switch to the edit
		// strings and the original word.
		if (mIsEditMode) {
			TextView WindowNote = (TextView)findViewById(R.id.aw_note);
			WindowNote.setText(R.string.udb_edit_window_note);

			mAWAddBtn.setText(R.string.udb_edit_window_add_btn);

			mAWText.setText(mOrgWord);
		}
	}

	private void setWindowPosition(final int screenwidth,
			final int screenheight, final int sipheight) {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Enter submits and closes, just like the add button.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			submitWord();
			finish();
			return true;
		}

		// Back, Menu and Call cancel with a mode-specific toast and close without submitting.
		if (keyCode == KeyEvent.KEYCODE_BACK ||
				keyCode == KeyEvent.KEYCODE_MENU ||
				keyCode == KeyEvent.KEYCODE_CALL) {
			if (mIsEditMode) {
				showToast(getResources().getString(R.string.udb_popup_msg_cancel));
			} else {
				showToast(getResources().getString(R.string.aw_popup_msg_cancel));
			}
			finish();
			return true;
		}

		// Search is consumed on both key down and key up, so it has no effect here.
		if (keyCode == KeyEvent.KEYCODE_SEARCH){
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void submitWord() {
		// Add mode passes the text in a Bundle under "WORD" with the command "addwordforxt9"; an
		// empty field is sent too, and the completion toast appears only when the service is
		// present.
		if (!mIsEditMode) {
			Bundle b = new Bundle();
			b.putString("WORD", mAWText.getText().toString());

			if (mHTCIME != null) {
				mHTCIME.onAppPrivateCommand("addwordforxt9", b);
				showToast(getResources().getString(R.string.aw_popup_msg_add_complete));
			}else{
				Log.i(TAG," mHTCIME is null. Ignore new word insert.");
			}
		} else {
			// Edit mode reports the change through an "editWord" broadcast carrying the ticket,
			// position, old word and new word.
			Intent msg = new Intent("editWord", null);
			if (msg != null) {
				msg.putExtra("editTicket", mMyEditTicket);
				msg.putExtra("wordPos", mEditWordPos);
				msg.putExtra("orgWord", mOrgWord);
				msg.putExtra("newWord", mAWText.getText().toString());
				sendBroadcast(msg);
			}
		}
	}

	private void showToast(String word) {
		Toast toast;
		toast = Toast.makeText(getBaseContext(), word, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void getExtraValue() {
		Intent intent = getIntent();
		mMyEditTicket = intent.getIntExtra("editTicket", -1);
		mEditWordPos =  intent.getIntExtra("wordPos", -1);
		mOrgWord = intent.getStringExtra("orgWord");
		mFromMenu = intent.getBooleanExtra("fromMenu", false);
		// The extra is 1 for landscape, 0 for portrait.
		mOrientation = (intent.getIntExtra("orientation", 0) == 1) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

		if (mOrgWord == null) {
			// Replaced with an empty string so the length check below never sees null.
			mOrgWord = new String();
		}

		// Edit mode needs all three: a ticket other than -1, a position of 0 or more, and a
		// non-empty original word; for example ticket 3, position 0 and "" give add mode.
		if (mMyEditTicket == -1 || mEditWordPos < 0 || mOrgWord.length() <= 0) {
			mIsEditMode = false;
		} else {
			mIsEditMode = true;
		}
	}

	private void receiverRegister() {
		// The null check means the receiver is created and registered only once per instance.
		if (mHomePressedIntentReceiver == null) {
			mHomePressedFilter = new IntentFilter();
			mHomePressedFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			mHomePressedFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			mHomePressedIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Configuration changes are also delivered but ignored; only closing system
					// dialogs (for example pressing Home) finishes the activity.
					if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
						finish();
					}
				}
			};
			getBaseContext().registerReceiver(mHomePressedIntentReceiver, mHomePressedFilter);
		}
	}

	private void receiverUnRegister() {
		// Registered on the base context, so it is unregistered on the same context.
		getBaseContext().unregisterReceiver(mHomePressedIntentReceiver);
	}

	@Override
	public void onKeyButtonDown(DefaultKeyButton view) {
	}

	@Override
	public void onKeyButtonUp(DefaultKeyButton view) {
	}

	/**
	 * Buttons act on press; the down and up callbacks above are empty.
	 */
	@Override
	public void onKeyPress(DefaultKeyButton view) {
		if (view == mAWAddBtn) {
			submitWord();
			finish();
		} else if (view == mAWCancelBtn) {
			if (mIsEditMode) {
				showToast(getResources().getString(R.string.udb_popup_msg_cancel));
			} else {
				showToast(getResources().getString(R.string.aw_popup_msg_cancel));
			}
			finish();
		}
	}
}
