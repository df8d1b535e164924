/*
 * Runs a typing-calibration screen: the user types a displayed text on a CalibrationView keyboard,
 * moveCursor recolors the typed prefix, and completed saves the result and closes. onCreate fixes
 * the mode. The HTC_IME_Test intent category selects test mode, which reads the text from
 * calibration.txt on external storage and writes input to a timestamped file. Plain launches use
 * the pangram resource and store bias values. A hidden menu shows the stored bias settings, starts
 * a background simulation with a progress dialog driven by runSimulateHandler, or opens the test
 * tool.
 */
package com.htc.android.htcime.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.htcime.R;
import com.htc.widget.HtcAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class Calibration extends Activity
  implements View.OnClickListener {
  private static final String LOG_TAG = "Calibration";
  private static final String INTENT_EXTRA_SHOW_HINT = "ShowHint";
  private static final String INTENT_EXTRA_SIP_TYPE = "SipType";
  public static final String CALIBRATION_TEXT_FILE = "calibration.txt";
  private static final int FOR_CALIBRATION = 0;
  private static final int FOR_RECORDER = 1;
  private static final boolean DEBUG = false;
  public static final String HTC_IME_TEST_DIR = "HTC_IME_Test";
  private static final int MENU_BIAS = 1001;
  private static final int MENU_SIMULATE = 1002;
  private static final int MENU_IMETEST = 1003;

  /**
   * Timestamped output path in test mode and null in calibration mode; onCreate hands it to the
   * view.
   */
  private String mFilename = null;

  int mXmlId;
  String mCalibrationText = null;
  private CalibrationView mCBview;
  private TextView mText;
  /**
   * 0 means calibration, which saves bias values, and 1 means test, which writes results to a
   * file. It selects the branch in completed, whether the menu appears, whether simulation is
   * allowed and whether the restart button shows.
   */
  private int mProcType = 0;
  private SpannableString mSpannableCalibrationText = null;
  /**
   * One span object reused by moveCursor, so each call moves the highlighted range instead of
   * stacking new spans.
   */
  private ForegroundColorSpan mColorSpan = null;
  static final int SIMULATE_START = 10;
  static final int SIMULATE_STOP = 11;
  HtcAlertDialog pD = null;
  ProgressDialog waitDialog = null;
  /**
   * Handles messages on the main thread. START styles and shows waitDialog. STOP fills the bar,
   * switches the message and dismisses the dialog two seconds later if it is still showing.
   */
  Handler runSimulateHandler = new Handler(){
	  public void handleMessage(Message msg){
		  switch(msg.what){
		  case SIMULATE_START:
			  waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
              waitDialog.setMessage(getResources().getText(R.string.generating_message));
              waitDialog.setCancelable(false);
              waitDialog.show();
              break;
		  case SIMULATE_STOP:
	           waitDialog.setProgress(waitDialog.getMax());
	           waitDialog.setCancelable(true);
	           waitDialog.setMessage(getResources().getText(R.string.simulation_complete_message));
	           Handler handler = new Handler();
	           handler.postDelayed(new Runnable() {
		                      public void run() {
		                          if (waitDialog != null && waitDialog.isShowing()) {
		                              waitDialog.dismiss();
		                          }
		                      }
		                  }, 2000);
		        	  break;
		          }
	          }
	          
  };  
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);

  
    Resources res = getResources();
    Set c = getIntent().getCategories();

    if ((c != null) && (c.contains("htc.intent.category.HTC_IME_Test")))
    {
      this.mProcType = 1;

      // Names the output file month-day-hour-minute-second followed by .txt, so each test run gets
      // its own file.
      SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH-mm-ss'.txt'");
      File mExternalTestDir = new File(Environment.getExternalStorageDirectory(), "HTC_IME_Test");
      mExternalTestDir.mkdir();
      mFilename = new String(mExternalTestDir.getPath() + File.separator + formatter.format(new Date()));
      setTitle(mFilename);

      // Null here when calibration.txt is missing, so the pangram fallback below applies.
      this.mCalibrationText = getCalibrationTextFromFile();
    }
    else
    {
      this.mProcType = 0;
  
      setTitle(res.getString(R.string.calibration_tool_title));
    }

    if (this.mCalibrationText == null) {
      this.mCalibrationText = res.getString(R.string.pangram);
    }
    // Keeps only letters and spaces after lowercasing, so "Hello, World!" becomes "hello world".
    this.mCalibrationText = this.mCalibrationText.toLowerCase().replaceAll("[^a-zA-Z ]", "");

    // 1 is portrait. The activity locks itself to the orientation it started in and picks the
    // matching keyboard XML and layout.
    if (res.getConfiguration().orientation == 1) {
      this.mXmlId = R.xml.qwerty;
      setRequestedOrientation(1);
      setContentView(R.layout.calibration);
    } else {
      this.mXmlId = R.xml.land_qwerty;
      setRequestedOrientation(0);
      setContentView(R.layout.calibration_land);
    }

    this.mCBview = ((CalibrationView)findViewById(R.id.calibration_view));
    this.mCBview.mFilename = this.mFilename;
    this.mText = ((TextView)findViewById(R.id.calibration_text));
    
    this.mSpannableCalibrationText = new SpannableString(this.mCalibrationText);
    
    this.mText.setText(mSpannableCalibrationText);
    int color = res.getColor(R.color.typed_word);
    
    this.mColorSpan = new ForegroundColorSpan(color);
    
    this.mCBview.mText = this.mText;
    waitDialog = new ProgressDialog(this);
    Button btn = (Button)findViewById(R.id.restart_button);
    // 8 is View.GONE. Restart is hidden in test mode and in landscape, though the listener is
    // still attached.
    if ((this.mProcType == 1) || (this.mXmlId == R.xml.land_qwerty)) {
      btn.setVisibility(8);
    }
    btn.setOnClickListener(this);
    Intent i = getIntent();
    // Hints stay on unless the launcher passes ShowHint=false.
    if (!i.getBooleanExtra("ShowHint", true))
      this.mCBview.mShowHint = false;
  }

  /**
   * Dismisses the completion or bias dialog so it does not outlive the activity window, then
   * notifies the view before the superclass pause.
   */
  public void onPause() {
    if (this.pD != null) {
      this.pD.dismiss();
    }
    this.mCBview.closing();
    super.onPause();
  }

  public void onDestroy() {
    if ((this.mCBview.mTouchZone != null) && (this.mCBview.mTouchZone.isShown()))
    {
      this.mCBview.mTouchZone.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Concatenates non-empty lines with no separator, so lines "abc" and "def" give "abcdef".
   * Returns null only when the file is missing. A read error is logged and yields the text read so
   * far, possibly "", which is non-null and so skips the pangram fallback.
   */
  private String getCalibrationTextFromFile()
  {
    StringBuffer sb = new StringBuffer();
    try {
      String line;
      File tf = new File(Environment.getExternalStorageDirectory(), "HTC_IME_Test" + File.separator + "calibration.txt");

      if (!tf.exists()) {
        Toast.makeText(getBaseContext(), "Can not find /sdcard/HTC_IME_Test" + File.separator + "calibration.txt", Toast.LENGTH_LONG).show();
        return null;
      }
    
      BufferedReader br = new BufferedReader(new FileReader(tf));
      try {
      line = br.readLine();
      while (line != null) 
      {
        if (line.length() > 0) sb.append(line);
              line = br.readLine();
      }
      } finally {
        br.close();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Exception in getCalibrationTextFromFile()", e);
    }
    return sb.toString();
  }

  /**
   * Highlights characters [0, pos), and a pos of 0 or less leaves the text unchanged. The text is
   * set again so the TextView shows the new span range.
   */
  protected void moveCursor(int pos)
  {
    if (pos > 0)
    {
      mSpannableCalibrationText.setSpan(this.mColorSpan, 0, pos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      this.mText.setText(mSpannableCalibrationText);
      this.mText.invalidate();
    }
  }

  /**
   * Saves according to mProcType, then shows a dialog whose back key finishes the activity. The
   * activity finishes on its own after 1.5 s regardless.
   */
  protected void completed() {
    switch (this.mProcType) {
    case 0:
      this.mCBview.saveBiasValue();
  
      break;
    case 1:
      this.mCBview.saveToFile();
    }
    
    this.pD = new HtcAlertDialog.Builder(this).
    	setMessage(getResources().getText(R.string.calibration_tool_complete_message)).
  	    setOnKeyListener(new DialogInterface.OnKeyListener() {
  	    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
  	    		boolean result = false;
  	    		if (KeyEvent.KEYCODE_BACK == keyCode) {
  	    			finish();
  	    			result = true;
  	    		}
  	    		return result;
  	    	}
  	    }).
    	show();
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        Calibration.this.finish();
      }
    }
    , 1500L);
  }

  private boolean mShowMenu = false;
  
  /**
   * Also makes a restart relaunch in test mode, because onClick adds the test category when this
   * flag is set.
   */
  public void showHiddenMenu(boolean isShow) {
	  mShowMenu = isShow;
  }
  
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    
    if ((mProcType == 1) || mShowMenu) {
      menu.add(0, 1003, 0, R.string.ime_test);
      menu.add(0, 1001, 0, R.string.bias);
      menu.add(0, 1002, 0, R.string.simulate);
    }
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    ContentResolver cr = getContentResolver();

    switch (id) {
    case 1001:
      // Reads the four stored coefficients (x alpha, x beta, y alpha, y beta) under the view's
      // setting names, falling back to the view's defaults.
      String message = new String("x: alpha is " + Settings.System.getFloat(cr, this.mCBview.mSettings[0], this.mCBview.mSettingsDef[0]) + ", beta is " + Settings.System.getFloat(cr, this.mCBview.mSettings[1], this.mCBview.mSettingsDef[1]) + "\ny: alpha is " + Settings.System.getFloat(cr, this.mCBview.mSettings[2], this.mCBview.mSettingsDef[2]) + ", beta is " + Settings.System.getFloat(cr, this.mCBview.mSettings[3], this.mCBview.mSettingsDef[3]));

      this.pD = new HtcAlertDialog.Builder(this).setMessage(message).show();
      break;

    case 1002:
      // Simulation is refused in calibration mode.
      if (this.mProcType == 0) {
        Toast.makeText(getBaseContext(), "Do not simulate under calibration mode.", Toast.LENGTH_LONG).show();
      } else {
        // The worker thread starts before START is queued, so the simulation may already be
        // running when the main thread shows the dialog.
        Message m = new Message();
        m.what = SIMULATE_START;
        new Thread() {
          public void run() {
            Calibration.this.mCBview.makeSimulationFile();
          }
        }
        .start();
        this.runSimulateHandler.sendMessage(m);
      }

      break;
    case 1003:
      Intent intent = new Intent();
      intent.setClassName("com.htc.android.htcime", "com.htc.android.htcime.tools.HTC_IME_Test");
      startActivity(intent);
    }

    return true;
  }
  
  public void onClick(View target) {
    if (target.getId() == R.id.restart_button) {
      Intent intent = new Intent();
      // Relaunches this same activity with the SipType extra and, when the hidden menu was
      // enabled, the test category. The current instance then finishes so only the fresh one
      // remains.
      intent.setClassName("com.htc.android.htcime", "com.htc.android.htcime.util.Calibration");
      String type = getIntent().getStringExtra("SipType");
      if (type != null) {
        intent.putExtra("SipType", type);
      }
      if (this.mShowMenu) {
	      intent.addCategory("htc.intent.category.HTC_IME_Test");     
      }
      startActivity(intent);
      finish();
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    // Back finishes immediately, and other keys go to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }
}
