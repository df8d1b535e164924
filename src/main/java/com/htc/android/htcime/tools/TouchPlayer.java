/*
 * Shows six playback settings (log, prediction, device, shake, speed, move event) as list rows and
 * hands them to a test runner. Each row is a map holding a settings name and the text shown as its
 * value. Tapping a row opens a single-choice dialog, and its OK button writes the chosen text into
 * that row through updateList. The Play menu item copies every row into Settings.System, adds the
 * chosen log's path and a debug flag, then starts an instrumentation in another package. Log
 * choices combine built-in entries named by screen density with logs read from a content provider,
 * and the list is rebuilt on resume and from the input-method menu item.
 */
package com.htc.android.htcime.tools;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.htc.android.htcime.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each setting has a list of choices and a selected index. The text shown in a row changes only
 * when a dialog's OK is pressed, and startToPlay reads that row text, not the index fields.
 */
public class TouchPlayer extends ListActivity {
    
    // Constant values
    private static final String CLICKER_RUNNER_PACKAGE_NAME = "com.htc.android.htcime.misc";
    /**
     * Together with the package above, names the instrumentation that startToPlay starts.
     */
    private static final String CLICKER_RUNNER_CLASS_NAME = "com.htc.android.htcime.misc.HTC_IME_Test.ClickerTests.ClickerTestRunner";
 
    // Default settings
    private static final int DEF_SET_PREDICTION = 1;
    /**
     * Defaults are indices into the matching choice arrays and give getData the first row text.
     * They equal the starting values of the index fields below, so prediction and move event both
     * start at index 1, "Off".
     */
    private static final int DEF_SET_SPEED = 0;
    private static final int DEF_SET_DEVICE = 0;
    private static final int DEF_SET_SHAKE = 0;
    private static final int DEF_SET_MOVE_EVENT = 1;
    /**
     * Index 0 is the density-matched built-in log that setLogList always puts first. It is also
     * the fallback when the previously chosen log has disappeared.
     */
    private static final int DEF_SET_LOG = 0;
    
    // Menu item IDs
    private static final int MENU_PLAY = 1001;
    private static final int MENU_CHANGE_SIP = 1002;
    
    // Storage setting IDs
    private static final String SETTING_ID_PREDICTION = "2";
    /**
     * Stored in each row map under KEY_ID; onListItemClick picks the dialog by KEY_NAME instead.
     */
    private static final String SETTING_ID_SPEED = "1";
    private static final String SETTING_ID_DEVICE = "3";
    private static final String SETTING_ID_SHAKE = "4";
    private static final String SETTING_ID_MOVE_EVENT = "5";
    private static final String SETTING_ID_LOG = "0";
    
  	// Related setting names
    public static final String SETTING_NAME_PREDICTION = "TouchPlayer.Prediction";
    /**
     * These names are the keys startToPlay writes to Settings.System, and also each row's
     * KEY_NAME, which onListItemClick compares.
     */
    public static final String SETTING_NAME_SPEED = "TouchPlayer.Speed";
    public static final String SETTING_NAME_DEVICE = "TouchPlayer.Device";
    public static final String SETTING_NAME_SHAKE = "TouchPlayer.Shake";
    public static final String SETTING_NAME_MOVE_EVENT = "TouchPlayer.MoveEvent";
    public static final String SETTING_NAME_LOG = "TouchPlayer.Log";
    /**
     * This key has no row of its own: startToPlay writes the chosen log's path here, while the Log
     * row holds only its display name.
     */
    public static final String SETTING_NAME_LOG_URI = "TouchPlayer.LogUri";
    public static final String SETTING_NAME_DEBUG = "TouchPlayer.Debug";
    
	/** Map key names */
    private static final String KEY_TITLE = "title";
    /**
     * Title and value feed the two text views of simple_list_item_2; name is the settings key.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_ID = "id";
    
    /** Setting strings */
    public static final String SETTING_VALUE_ON = "On";
    public static final String SETTING_VALUE_OFF = "Off";
    /**
     * Built-in logs use the same string as display name and as path, so for them this label is
     * what gets written as the log URI.
     */
    public static final String LDPI_LOG = "[Built-in] ldpi";
    public static final String MDPI_LOG = "[Built-in] mdpi";
    public static final String HDPI_LOG = "[Built-in] hdpi";
    public static final String HDPI_DPAD_LOG = "[Built-in] hdpi_dpad";
    public static final String CALIBRATION_TEXT_FILE = "calibration.txt";
    public static final String HTC_IME_TEST_DIR = "HTC_IME_Test";
    
    // Number of selectable values of speed, shake
    private static final int SPEED_VALUE_COUNT = 21;
    /**
     * initSettingList builds speed choices "0" to "20" and shake choices "0" to "7" from these
     * counts. Shake choices are millimetres, which the rows show converted to pixels.
     */
    private static final int SHAKE_VALUE_COUNT = 8;
    
    /** Application TAG */
    private static final String LOG_TAG = "TouchPlayer";
    
    // Setting related
    private String[] mSetPredictionList;
    /**
     * mSetDeviceValue runs parallel to mSetDeviceList and holds each device's pixels per mm as
     * text. Both resource arrays must keep the same order, and the value array must have an entry
     * for every device choice.
     */
    private String[] mSetSpeedList;
    private String[] mSetDeviceList;
    private String[] mSetDeviceValue;
    private String[] mSetShakeList;
    private String[] mSetMoveEventList;
    private String[] mSetLogList;
    /**
     * Parallel to mSetLogList: entry i is either a built-in label or a provider content URI for
     * the log named at i.
     */
    private String[] mLogPathList;
    
    /**
     * Stays null until onCreate builds it; setLogList checks this before it rewrites a row.
     */
    private ListAdapter mAdapter = null;
    /**
     * Row of the dialog opened last. Each show...Dialog sets it, and its OK handler writes back to
     * this row.
     */
    private int mCurListPosition = 0;
    
    // Index of setting list
    private int mSetLogIndex = 0;
    /** Log choice tapped in the open log dialog, kept only when OK is pressed. */
    private int mPendingLogIndex = 0;
    /**
     * Every dialog except the log dialog writes its index as soon as an item is tapped, before OK
     * or Cancel is pressed.
     */
    private int mSetSpeedIndex = 0;
    private int mSetPredictionIndex = 1;
    private int mSetDeviceIndex = 0;
    private int mSetShakeIndex = 0;
    private int mSetMoveEventIndex = 1;    
    
    /** Scaled metric for PPI */
    // a.	mdpi --> 160	--> 1
    // b.	hdpi --> 240	--> 1.5
    // c.	ldpi --> 120	--> 0.75
    private float mScaledMetric = 1f;
    /**
     * Flipped by the input-method menu item and written as 1 or 0 at play time.
     */
    private boolean mDebug = false;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Density, for example 1.5 on a 240 dpi screen, decides which built-in log is listed
        // first, so it must be read before initSettingList runs.
        mScaledMetric = getBaseContext().getResources().getDisplayMetrics().density;
        
        // getData reads the default entry of each choice array, so the arrays must be filled
        // first.
        initSettingList();
        // The maps from getData become the adapter's data, and updateList edits them in place.
        mAdapter = new SimpleAdapter(this, getData(),
        		android.R.layout.simple_list_item_2,
                new String[] {KEY_TITLE, KEY_VALUE},
                new int[] {android.R.id.text1, android.R.id.text2});
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate. The second build finds the same path and keeps
        // the selection, unless the provider's rows changed in between.
        super.onResume();
        
        // Log list might have changed meanwhile
        setLogList();
    }
    
    private void initSettingList() {
        // Set log list
        setLogList();
        
        // Speed 0 - max
        mSetSpeedList = new String[SPEED_VALUE_COUNT];
        for (int i = 0; i < SPEED_VALUE_COUNT; i++) {
        	// %d gives "0", "1", and so on, so for speed and shake each index matches its text.
        	mSetSpeedList[i] = String.format("%d", i);
        }
        
        // Prediction
        mSetPredictionList = new String[2];
        mSetPredictionList[0] = SETTING_VALUE_ON;
        mSetPredictionList[1] = SETTING_VALUE_OFF;
        
        // Device
        mSetDeviceList = getResources().getStringArray(R.array.device_type);
        
        // Device value and pixels per mm
        mSetDeviceValue = getResources().getStringArray(R.array.pixelspermm);
        
        // Shake 0 - max
        mSetShakeList = new String[SHAKE_VALUE_COUNT];
        for (int i = 0; i < SHAKE_VALUE_COUNT; i++) {
        	mSetShakeList[i] = String.format("%d", i);
        }
        
        // Move Event
        mSetMoveEventList = new String[2];
        mSetMoveEventList[0] = SETTING_VALUE_ON;
        mSetMoveEventList[1] = SETTING_VALUE_OFF; 
    }
    
    private void setLogList() {
    	// The selected path is remembered instead of the index, so the choice survives provider
    	// logs being added or removed. On the first call the arrays are null, so oldPath is null
    	// and matches nothing.
    	String oldPath = (mLogPathList != null) ? mLogPathList[mSetLogIndex] : null;
    	List<String> logNameList = new ArrayList<String>();
    	List<String> logPathList = new ArrayList<String>();
    	
        // The first entry is the built-in log matching this device's density
        Configuration conf = getBaseContext().getResources().getConfiguration();
        // Examples: density 1.5 with a visible trackball lists hdpi first; 1.5 with no trackball,
        // or a hidden one, lists hdpi_dpad; exactly 1 lists mdpi; anything below 1 lists ldpi.
        if (mScaledMetric > 1) {
        	if (conf.navigation == Configuration.NAVIGATION_TRACKBALL && conf.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)  {
        		// hdpi
                logNameList.add(HDPI_LOG);
                logPathList.add(HDPI_LOG);   		
        	} else {
        		// dpad
        		logNameList.add(HDPI_DPAD_LOG);
        		logPathList.add(HDPI_DPAD_LOG);
        	}
        } else if (mScaledMetric == 1) {
        	logNameList.add(MDPI_LOG);
        	logPathList.add(MDPI_LOG);
        } else {
        	logNameList.add(LDPI_LOG);
        	logPathList.add(LDPI_LOG);
        }
        
        // Built-in log
        logNameList.add(HDPI_LOG);
        // All four built-ins follow, so the first entry always appears twice. Its repeat has the
        // same path, and the next rebuild's indexOf maps it back to index 0.
        logPathList.add(HDPI_LOG);
        logNameList.add(HDPI_DPAD_LOG);
        logPathList.add(HDPI_DPAD_LOG);
        logNameList.add(MDPI_LOG);
        logPathList.add(MDPI_LOG);
        logNameList.add(LDPI_LOG);
        logPathList.add(LDPI_LOG);
        
        // Get other logs by clicker content provider
        getLogFromProvider(logNameList, logPathList);
        
        // Add log to setting and path array
        mSetLogList = logNameList.toArray(new String[logNameList.size()]);
        // Provider logs come after the five built-ins. getLogFromProvider's result is ignored, so
        // when the provider gives nothing only the built-ins remain.
        mLogPathList = logPathList.toArray(new String[logPathList.size()]);
        // indexOf compares with equals and returns the first match, or -1 when oldPath is null or
        // no longer listed.
        int index = logPathList.indexOf(oldPath);
        mSetLogIndex = (index < 0) ? DEF_SET_LOG : index;
        // When the old choice is gone, the Log row at position 0 is rewritten to the default.
        // Before onCreate has made the adapter there is no row to rewrite.
        if (index < 0 && mAdapter != null) {
        	updateList(0, mSetLogList[mSetLogIndex]);
        }
    }
    
    /**
     * For each provider row with a non-null name, adds that name and a path to the two lists.
     * Returns true if any rows were read, and false, with the lists unchanged, when the cursor is
     * null, empty or cannot move to its first row.
     */
    private boolean getLogFromProvider (List<String> logNameList, List<String> logPathList) {
    	// Clicker content path table
    	final String FIELD_ID = "_id";
    	final String FIELD_NAME = "name";
    	// Each log's path is this string plus File.separator and the row's _id. With a slash
    	// separator, as on Android, id 7 adds "/7".
    	final String CLICKER_LOG_CONTENT_URI = "content://clicker/" + "data";
    	
        // Clicker content provider --> log
        Cursor findCursor = this.managedQuery(Uri.parse(CLICKER_LOG_CONTENT_URI), null, null, null);
        // A null cursor and an empty table are handled the same way: nothing is added.
        if (findCursor == null || findCursor.getCount() <= 0) {
            Log.i(LOG_TAG, "query result is null or empty");
            return false;
        }
         
        // The cursor is pointing to the beginning of the records
        if (!findCursor.moveToFirst()) {
            Log.e(LOG_TAG, "fail to move cursor to first");
            return false;
        }

        // Get column index
        int nameColumnIndex = findCursor.getColumnIndex(FIELD_NAME);
        // Columns are looked up by name once, so the provider's column order does not matter.
        int idColumnIndex = findCursor.getColumnIndex(FIELD_ID);
        
        // Add each named log with its content URI
        do {
        	String logName = findCursor.getString(nameColumnIndex);
        	// A row without a name is left out of both lists, which keeps them the same length and
        	// aligned.
        	if (logName != null) {
        		logNameList.add(logName);
        		logPathList.add(CLICKER_LOG_CONTENT_URI + File.separator + findCursor.getInt(idColumnIndex));
        	}
        } while (findCursor.moveToNext());
 
        // Reclaim resource
        findCursor.close();
        
        return true;
    }
    
    /**
     * Rows are built in a fixed order: Log 0, Prediction 1, Device 2, Shake 3, Speed 4, Move event
     * 5. setLogList updates row 0 and the device dialog updates row 3 by position, so a new order
     * here must be matched there.
     */
    private List<HashMap<String, String>> getData() {
    	List<HashMap<String, String>> myData = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        
        // Log
        map = new HashMap<String, String>();
        map.put(KEY_ID, SETTING_ID_LOG);
        map.put(KEY_TITLE, this.getResources().getString(R.string.title_log));
        map.put(KEY_NAME, SETTING_NAME_LOG);
        map.put(KEY_VALUE, mSetLogList[DEF_SET_LOG]);
        myData.add(map);
        
    	// Prediction
        map = new HashMap<String, String>();
        map.put(KEY_ID, SETTING_ID_PREDICTION);
        map.put(KEY_TITLE, this.getResources().getString(R.string.title_prediction));
        map.put(KEY_NAME, SETTING_NAME_PREDICTION);
        map.put(KEY_VALUE, mSetPredictionList[DEF_SET_PREDICTION]);
        myData.add(map);
        
        // Device
        map = new HashMap<String, String>();
        map.put(KEY_ID, SETTING_ID_DEVICE);
        map.put(KEY_TITLE, this.getResources().getString(R.string.title_device));
        map.put(KEY_NAME, SETTING_NAME_DEVICE);
        map.put(KEY_VALUE, mSetDeviceList[DEF_SET_DEVICE]);
        myData.add(map);
        
        // Change unit: mm to pixel 
        float shake_mm = Float.parseFloat(mSetShakeList[DEF_SET_SHAKE].toString());
        // The shake value shown is millimetres times the device's pixels per mm. The default is 0
        // mm, so the row starts at "0.0" for any positive device value.
        float pixpermm = Float.parseFloat(mSetDeviceValue[DEF_SET_DEVICE].toString());
        
        // Shake
        map = new HashMap<String, String>();
        map.put(KEY_ID, SETTING_ID_SHAKE);
        map.put(KEY_TITLE, this.getResources().getString(R.string.title_shake));
        map.put(KEY_NAME, SETTING_NAME_SHAKE);
        // Adding a float to a string uses Float.toString; for example, 2 mm at a device value of
        // "6.5" shows "13.0".
        map.put(KEY_VALUE, "" + (shake_mm * pixpermm));
        myData.add(map);
        
        // Speed
        map = new HashMap<String, String>();
        map.put(KEY_ID, SETTING_ID_SPEED);
        map.put(KEY_TITLE, this.getResources().getString(R.string.title_speed));
        map.put(KEY_NAME, SETTING_NAME_SPEED);
        map.put(KEY_VALUE, mSetSpeedList[DEF_SET_SPEED]);
        myData.add(map);
        
        // Move event
        map = new HashMap<String, String>();
        map.put(KEY_ID, SETTING_ID_MOVE_EVENT);
        map.put(KEY_TITLE, this.getResources().getString(R.string.title_move_event));
        map.put(KEY_NAME, SETTING_NAME_MOVE_EVENT);
        map.put(KEY_VALUE, mSetMoveEventList[DEF_SET_MOVE_EVENT]);
        myData.add(map);
        
        return myData;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_CHANGE_SIP, 0, R.string.change_sip);
        menu.add(0, MENU_PLAY, 0, R.string.play);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true for every item, including IDs not handled here.
    	switch(item.getItemId()) {
        	case MENU_PLAY: {
                startToPlay();
        		break;
        	}
        	case MENU_CHANGE_SIP: {
                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the system input-method picker so a different keyboard can be chosen
                // before playing.
                imm.showInputMethodPicker();
            	
            	// Show the debug mode message for checking the setting is turned on or off
            	mDebug = !mDebug;
            	Toast.makeText(getBaseContext(), "Debug while playing : " + mDebug, Toast.LENGTH_LONG).show();
             	
             	// In order to update the list of content provider
             	setLogList();
        		// Only the arrays change here; the rows already shown keep their text until a
        		// dialog updates them, except the Log row, which falls back to the default when its
        		// log is gone.
        		break;
        	}
    	}
    	
        return true;
    }
    
    /**
     * Writes each row's name and value, then the log path and debug flag, and starts the runner
     * only after all of them are in Settings.System.
     */
    private void startToPlay() {
    	// Setting related
    	final ContentResolver cr = getContentResolver();
    	
    	// Values come from the row text, not the index fields. So Shake is written as pixel text
    	// such as "13.0", and the Log row as a display name.
    	for (int i = 0; i < mAdapter.getCount(); i++) {
    		HashMap map = (HashMap)mAdapter.getItem(i);
    		String name = (String)map.get(KEY_NAME);
    		String value = (String)map.get(KEY_VALUE);
    		Settings.System.putString(cr, name, value);
    	}
    	
    	// Setting value of log path
    	Settings.System.putString(cr, SETTING_NAME_LOG_URI, mLogPathList[mSetLogIndex]);
    	
    	// Debug Mode
    	Settings.System.putInt(cr, SETTING_NAME_DEBUG, (mDebug ? 1 : 0));
    	
    	// Invoke instrumentation
        ComponentName cn = new ComponentName(CLICKER_RUNNER_PACKAGE_NAME,
        		CLICKER_RUNNER_CLASS_NAME);
        // No profiling file and no arguments are passed; the settings written above are the only
        // values this screen supplies.
        startInstrumentation(cn, null, null);	
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {    	
    	// A negative position is rejected before it is used to fetch a row.
    	if (position < 0) {
    		return;
    	}
    	
        // Dispatch uses the row's settings name, not its position, so it does not depend on
        // getData's order.
        String name = (String)((HashMap)l.getItemAtPosition(position)).get(KEY_NAME);
       
        // Log
        if (SETTING_NAME_LOG.equals(name)) {
        	showLogDialog(position);
        }
        // Prediction
        else if (SETTING_NAME_PREDICTION.equals(name)) {
        	showPredictionDialog(position);
        }
        // Device
        else if (SETTING_NAME_DEVICE.equals(name)) {
        	showDeviceDialog(position);
        }
        // Shake
        else if (SETTING_NAME_SHAKE.equals(name)) {
        	showShakeDialog(position);
        }
        // Speed
        else if (SETTING_NAME_SPEED.equals(name)) {
        	showSpeedDialog(position);
        }
        // Move event
        else if (SETTING_NAME_MOVE_EVENT.equals(name)) {
        	showMoveEventDialog(position);
        }
    }
    
    private void showLogDialog(int position) {
		mCurListPosition = position;
		// The pending choice starts at the current one, so pressing OK without tapping keeps the
		// current log.
		mPendingLogIndex = mSetLogIndex;
    	    
    		// Show a dialog
    		new AlertDialog.Builder(this)
        	.setTitle(R.string.title_log)
        	.setSingleChoiceItems(mSetLogList, mSetLogIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A tap changes only the pending index; Cancel or dismissing the dialog leaves
					// mSetLogIndex and the row unchanged.
					mPendingLogIndex = which;
				}
			
        	})
        	.setPositiveButton(	R.string.button_ok,
				       			 new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// OK saves the choice and shows its display name in the
				   						// row; startToPlay looks up its path in mLogPathList.
				   						mSetLogIndex = mPendingLogIndex;
				   						updateList(mCurListPosition, mSetLogList[mSetLogIndex].toString());
				   					}
        	})
        	.setNegativeButton(	R.string.button_cancel, 
								new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// User clicked Cancel
				   					}
        	}).show();
    }
    
    private void showPredictionDialog(int position) {
		mCurListPosition = position;
    	    
    		// Show a dialog
        	new AlertDialog.Builder(this)
        	.setTitle(R.string.title_prediction)
        	.setSingleChoiceItems(mSetPredictionList, mSetPredictionIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSetPredictionIndex = which;
				}
			
        	})
        	.setPositiveButton(	R.string.button_ok,
				       			 new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// Writes the chosen "On" or "Off" text into the row that
				   						// was tapped.
				   						updateList(mCurListPosition, mSetPredictionList[mSetPredictionIndex].toString());
				   					}
        	})
        	.setNegativeButton(	R.string.button_cancel, 
								new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// User clicked Cancel
				   					}
        	}).show();
    }
    
	private void showDeviceDialog(int position) {
		mCurListPosition = position;
    	
		// Show a dialog
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_device)
		.setSingleChoiceItems(mSetDeviceList, mSetDeviceIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSetDeviceIndex = which;
			}
		
		})
		.setPositiveButton(	R.string.button_ok,
		       			 new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int whichButton) {
		   						// Shake is recomputed because its pixel value depends on the
		   						// device. For example, 3 mm at a device value of "5.0" gives
		   						// "15.0", written to the shake row at fixed position 3.
		   						float shake_mm = Float.parseFloat(mSetShakeList[mSetShakeIndex].toString());
		   						float pixpermm = Float.parseFloat(mSetDeviceValue[mSetDeviceIndex].toString());
		   						
		   						// Update device
		   						updateList(mCurListPosition, mSetDeviceList[mSetDeviceIndex].toString());
		   						// Update shake
		   						updateList(3, "" + (shake_mm * pixpermm));
		   					}
                        
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int whichButton) {
		   						// User clicked Cancel
		   					}
		}).show();
	}
	
    private void showShakeDialog(int position) {
		mCurListPosition = position;
    	
		// Show a dialog
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_shake)
		.setSingleChoiceItems(mSetShakeList, mSetShakeIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSetShakeIndex = which;
			}
		
		})
		.setPositiveButton(	R.string.button_ok,
		       			 new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int whichButton) {
		   						// Same conversion as in the device dialog, using the device that
		   						// is currently selected.
		   						float shake_mm = Float.parseFloat(mSetShakeList[mSetShakeIndex].toString());
		   						float pixpermm = Float.parseFloat(mSetDeviceValue[mSetDeviceIndex].toString());

		   						// Update shake
		   						updateList(mCurListPosition, "" + (shake_mm * pixpermm));
		   					}
                        
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int whichButton) {
		   						// User clicked Cancel
		   					}
		}).show();
	}
    
    private void showSpeedDialog(int position) {
		mCurListPosition = position;
    	    
    		// Show a dialog
        	new AlertDialog.Builder(this)
        	.setTitle(R.string.alert_title_speed)
        	.setSingleChoiceItems(mSetSpeedList, mSetSpeedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSetSpeedIndex = which;
				}
			
        	})
        	.setPositiveButton(	R.string.button_ok,
				       			 new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// The speed row gets the index's own text, "0" to "20".
				   						updateList(mCurListPosition, mSetSpeedList[mSetSpeedIndex].toString());
				   					}
        	})
        	.setNegativeButton(	R.string.button_cancel, 
								new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// User clicked Cancel
				   					}
        	}).show();
    }
    
    
    private void showMoveEventDialog(int position) {
		mCurListPosition = position;
    	    
    		// Show a dialog
        	new AlertDialog.Builder(this)
        	.setTitle(R.string.title_move_event)
        	.setSingleChoiceItems(mSetMoveEventList, mSetMoveEventIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSetMoveEventIndex = which;
				}
			
        	})
        	.setPositiveButton(	R.string.button_ok,
				       			 new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// Writes the chosen "On" or "Off" text into the move event
				   						// row.
				   						updateList(mCurListPosition, mSetMoveEventList[mSetMoveEventIndex].toString());
				   					}
        	})
        	.setNegativeButton(	R.string.button_cancel, 
								new DialogInterface.OnClickListener() {
				   					public void onClick(DialogInterface dialog, int whichButton) {
				   						// User clicked Cancel
				   					}
        	}).show();
    }
    
    /**
     * Changes the value in the map the adapter holds, so startToPlay later sees it. Setting the
     * same adapter again redraws the list. Position must be a row from 0 to 5.
     */
    private void updateList(int position, String value) {
		@SuppressWarnings("rawtypes")
		HashMap map = (HashMap) mAdapter.getItem(position);
		map.put(KEY_VALUE, value);
		
		setListAdapter(mAdapter);
    }
}
