/*
 * Opens the tutorial: it records that the tutorial was played and shows a text field that ignores
 * touches. It owns the static defaultIME and previousIME, which LongPress and
 * MoreRegionalCorrection also use. Each onResume saves the current system default input method
 * into previousIME before switching to defaultIME and launching the keyboard through InvokeIME.
 * Each onPause hides the keyboard and restores previousIME. Key handling and the three-line note
 * trimming match the other tutorial screens.
 */
package com.htc.android.htcime.tutorial;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.android.htcime.R;
import com.htc.android.htcime.ui.DefaultKeyButton;
import com.htc.android.htcime.ui.OnDefaultKeyButtonListener;
import com.htc.android.htcime.util.InvokeIME;

/**
Regional Correction key input test.
**/
public class RegionalCorrection extends Activity implements
		OnDefaultKeyButtonListener {

	// IME service control
	private InvokeIME iime;
	/** TAG **/
	private final String TAG = "Tutorial_RC";
	/** debug flag **/
	private final boolean DEBUG = false;
	
	// User input
	protected EditText mRCText;
	
	/**
	 * A component name in "package/.Class" form, the format the DEFAULT_INPUT_METHOD setting
	 * stores.
	 */
	public final static String defaultIME = "com.htc.android.htcime/.HTCIMEService";
	/**
	 * Static and shared with the other tutorial activities, and overwritten on every resume of
	 * this activity. It starts equal to defaultIME, so a restore that happens before any save
	 * writes that same input method.
	 */
	public static String previousIME="com.htc.android.htcime/.HTCIMEService";
	
	public RegionalCorrection() {
		mRCText = null;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Writes the flag on every create, not only the first.
		checkFirstTimeTutorSuggest();

		iime = new InvokeIME();
	}
	@Override
	public void onResume(){
		super.onResume();
		keyboardTypeLayoutCheck();
		
		ContentResolver content = getBaseContext().getContentResolver();
		// Must be read before the put below; otherwise it would capture defaultIME itself.
		previousIME = Settings.Secure.getString(content, Settings.Secure.DEFAULT_INPUT_METHOD);
		Settings.Secure.putString(content, Settings.Secure.DEFAULT_INPUT_METHOD, defaultIME);
		iime.launchIME(getBaseContext(), mRCText, 500, 100);
	}
	
	@Override
	public void onPause(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mRCText.getWindowToken(), 0);
		// Puts back the input method saved in onResume.
		Settings.Secure.putString(getBaseContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, previousIME);
		super.onPause();
	}
	
	@Override
	public void onStop(){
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
		setContentView(R.layout.tutorial_rc);
		TextView textview = (TextView) findViewById(R.id.rc_note);
		String text = textview.getText().toString();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Measures the note at the screen width minus 15dp, as an exact width. If it wraps past 3
		// lines, one trailing character is dropped.
		textview.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels
				- (int) (15 * dm.density), View.MeasureSpec.EXACTLY), 0);

		if (textview.getLineCount() > 3) {
			textview.setText(text.substring(0, text.length() - 1));
		}
		
		// Each resume gives a new view, and that view is handed to launchIME.
		mRCText = (EditText) findViewById(R.id.rc_input);
		mRCText.setInputType(2353);
		mRCText.setImeOptions(1);
		// Consuming every touch leaves the soft keyboard as the only way to enter text.
		mRCText.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return true; // Consume touch event
	        }
		});
		setTitle(getResources().getString(R.string.kb_tutorial_rc_header));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mRCText.requestFocus();
	}
	
	private void setWindowPosition(int screenwidth ,int screenheight, int sipheight){
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes immediately. Enter stops the launcher here and finishes in onKeyUp. Call
		// returns false, and Search and Menu are consumed.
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
	
	private void checkFirstTimeTutorSuggest(){
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// commit writes synchronously and stores 1 under "TutorialPlayed" in the default shared
		// preferences.
		sp.edit().putInt("TutorialPlayed", 1).commit();
	}

}
