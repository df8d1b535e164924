/*
 * Runs the same tutorial flow as LongPress, plus a note that shows the current entry of
 * PortQwertySIPViewTutorial.sMRCString in upper case. The note starts at index 0 every time the
 * layout is built. It then follows "tutorChangeInput" broadcasts, whose "mrccount" extra picks the
 * entry. The receiver is registered on the base context in onCreate and unregistered in onDestroy,
 * so it also receives broadcasts while the activity is paused. On resume the default input method
 * is switched to RegionalCorrection.defaultIME; on pause it is set back to
 * RegionalCorrection.previousIME.
 */
package com.htc.android.htcime.tutorial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.PortQwertySIPViewTutorial;
import com.htc.android.htcime.ui.DefaultKeyButton;
import com.htc.android.htcime.ui.OnDefaultKeyButtonListener;
import com.htc.android.htcime.util.InvokeIME;

/**
Regional Correction key input test.
**/
public class MoreRegionalCorrection extends Activity implements
		OnDefaultKeyButtonListener {

	// IME service control
	private InvokeIME iime;
	/** TAG **/
	private final String TAG = "Tutorial_MRC";
	/** debug flag **/
	private final boolean DEBUG = false;
	
	// User input
	protected EditText mRCText;
	/**
	 * Assigned in keyboardTypeLayoutCheck and updated from the broadcast receiver.
	 */
	protected TextView mRCTextNote;
	/**
	 * A non-null receiver marks that registration has already happened. The filter is created
	 * together with it.
	 */
	private BroadcastReceiver mHomePressedIntentReceiver;
	private IntentFilter mHomePressedFilter;
	
	public MoreRegionalCorrection() {
		mRCText = null;
		mRCTextNote = null;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Registered in onCreate rather than onResume, so it lives across pause and resume until
		// onDestroy.
		receiverRegister();
		iime = new InvokeIME();
	}
	@Override
	public void onResume(){
		super.onResume();
		keyboardTypeLayoutCheck();
		
		Settings.Secure.putString(getBaseContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, RegionalCorrection.defaultIME);
		iime.launchIME(getBaseContext(), mRCText, 500, 100);
	}
	
	@Override
	public void onPause(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mRCText.getWindowToken(), 0);
		Settings.Secure.putString(getBaseContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, RegionalCorrection.previousIME);
		
		super.onPause();
	}
	
	@Override
	public void onStop(){
		iime.stopLaunchIME();
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// Unregisters through the same base context that receiverRegister used.
		receiverUnRegister();
		super.onDestroy();
	}
	
	@Override
	public void onKeyPress(DefaultKeyButton v) {
	}
	
	@Override
	public void onKeyButtonDown(DefaultKeyButton v){
	}
	
	@Override
	public void onKeyButtonUp(DefaultKeyButton v) {}
	
	protected void keyboardTypeLayoutCheck(){
		setContentView(R.layout.tutorial_mrc);
		TextView textview = (TextView) findViewById(R.id.rc_note);
		String text = textview.getText().toString();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Measures the note at an exact width of screen width minus 15dp, with an unspecified
		// height. For example, 480 px at density 1.5 gives 480 - 22 = 458 px.
		textview.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels
				- (int) (15 * dm.density), View.MeasureSpec.EXACTLY), 0);
			
		// If the text wraps past 3 lines, only its last character is removed, and the text is not
		// measured again.
		if (textview.getLineCount() > 3) {
			textview.setText(text.substring(0, text.length() - 1));
		}
		
		mRCTextNote = (TextView) findViewById(R.id.mrc_input_note);
		// Resets to the first entry on every resume.
		mRCTextNote.setText(PortQwertySIPViewTutorial.sMRCString[0].toUpperCase());
		
		mRCText = (EditText) findViewById(R.id.rc_input);
		mRCText.setInputType(2417);
		mRCText.setImeOptions(1);
		mRCText.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return true; // Consume touch event
	        }
		});
		setTitle(getResources().getString(R.string.kb_tutorial_mrc_header));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mRCText.requestFocus();
	}
	
	private void setWindowPosition(int screenwidth ,int screenheight, int sipheight){
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			iime.stopLaunchIME();
			finish();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_ENTER){
			iime.stopLaunchIME();
		}else if(keyCode == KeyEvent.KEYCODE_CALL){
			iime.stopLaunchIME();
			return false;
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_ENTER){
			finish();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_CALL){
			// do not show call dialer
			return false;
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void receiverRegister(){
		// The null check keeps repeated calls from registering a second receiver.
		if(mHomePressedIntentReceiver == null){
			mHomePressedFilter = new IntentFilter();
			mHomePressedFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// Configuration changes and system-dialog closes are matched, but onReceive takes no
			// action for either.
			mHomePressedFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			mHomePressedFilter.addAction("tutorChangeInput");

			mHomePressedIntentReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
						// nothing to do when system dialogs close
					}else if (intent.getAction().equals("tutorChangeInput")) {
						// Without the extra nothing changes. With it, the default of 0 is never
						// used.
						if(intent.hasExtra("mrccount")){
							int mrcCount = intent.getIntExtra("mrccount", 0);
							// Indexes outside the array are ignored; for example, with 3 entries,
							// mrccount 3 or -1 leaves the note as it is.
							if (mrcCount >= 0 && mrcCount < PortQwertySIPViewTutorial.sMRCString.length) {
								mRCTextNote.setText(PortQwertySIPViewTutorial.sMRCString[mrcCount].toUpperCase());
							}
						}
					}
				}
			};
			getBaseContext().registerReceiver(mHomePressedIntentReceiver, mHomePressedFilter);
		}
	}
	
	private void receiverUnRegister(){
		getBaseContext().unregisterReceiver(mHomePressedIntentReceiver);
	}
}
