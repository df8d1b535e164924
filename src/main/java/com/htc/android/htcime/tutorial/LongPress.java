/*
 * Runs a tutorial screen with one text field that ignores touches, so input comes only from the
 * soft keyboard. Each onResume rebuilds the layout, sets the system default input method to
 * RegionalCorrection.defaultIME and asks InvokeIME to bring up the keyboard. Each onPause hides
 * the keyboard and writes back RegionalCorrection.previousIME. Back finishes at once, and Enter
 * finishes on key up. Search and Menu are swallowed, and Call is reported as unhandled.
 */
package com.htc.android.htcime.tutorial;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.htc.android.htcime.R;
import com.htc.android.htcime.ui.DefaultKeyButton;
import com.htc.android.htcime.ui.OnDefaultKeyButtonListener;
import com.htc.android.htcime.util.InvokeIME;

/**
Regional Correction key input test.
**/
public class LongPress extends Activity implements
		OnDefaultKeyButtonListener {

	// IME service control
	private InvokeIME iime;
	/** TAG **/
	private final String TAG = "Tutorial_LP";
	/** debug flag **/
	private final boolean DEBUG = false;
	
	// User input
	protected EditText mRCText;
	
	public LongPress() {
		// Stays null until the first onResume builds the layout.
		mRCText = null;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Created here because onResume, onStop and the key handlers all use it.
		iime = new InvokeIME();
	}
	@Override
	public void onResume(){
		super.onResume();		
		// Must run before launchIME, which receives the new mRCText. The view is replaced on every
		// resume.
		keyboardTypeLayoutCheck();
		
		// Writing Settings.Secure requires the WRITE_SECURE_SETTINGS permission.
		Settings.Secure.putString(getBaseContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, RegionalCorrection.defaultIME);
		iime.launchIME(getBaseContext(), mRCText, 500, 100);
	}
	
	@Override
	public void onPause(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the previous input method is written back.
		imm.hideSoftInputFromWindow(mRCText.getWindowToken(), 0);
		// previousIME is a static field filled by RegionalCorrection.onResume. If that has not
		// run, it still holds its initial value, which equals defaultIME.
		Settings.Secure.putString(getBaseContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, RegionalCorrection.previousIME);
		
		super.onPause();
	}
	
	@Override
	public void onStop(){
		// This can run after a key handler has already called stopLaunchIME, so it may be called
		// twice.
		iime.stopLaunchIME();
		super.onStop();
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
		setContentView(R.layout.tutorial_lp);
		mRCText = (EditText) findViewById(R.id.rc_input);
		mRCText.setInputType(2385);
		mRCText.setImeOptions(1);
		// Returning true consumes every touch, so the field never handles taps.
		mRCText.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return true; // Consume touch event
	        }
		});
		setTitle(getResources().getString(R.string.kb_tutorial_lp_header));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mRCText.requestFocus();
	}
	
	private void setWindowPosition(int screenwidth ,int screenheight, int sipheight){
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back stops the launcher and finishes, and is consumed. Enter only stops the launcher
		// here and falls through to super; the finish happens in onKeyUp.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			iime.stopLaunchIME();
			finish();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_ENTER){
			iime.stopLaunchIME();
		}else if(keyCode == KeyEvent.KEYCODE_CALL){
			iime.stopLaunchIME();
			// Call stops the launcher but returns false, so the event stays unhandled.
			return false;
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU){
			// Search and Menu are consumed on both down and up, so they have no effect here.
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
}
