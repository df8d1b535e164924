/*
 * Asks InputMethodManager to show the soft keyboard for a stored view and retries when it refuses.
 * launchIME makes one attempt and, if showSoftInput returns false, posts MSG_RELAUNCH_IME to
 * mLaunchHandler after mInvokeInterval ms; relaunchIME repeats this until a call succeeds or the
 * retry count passes mInvokeTimes. stopLaunchIME cancels a pending retry.
 */
package com.htc.android.htcime.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InvokeIME {

	private String TAG = "InvokeIME";
	
	private InputMethodManager mInputManager;

	private int mTryLaunch = 0;

	private final int MSG_RELAUNCH_IME = 1;

	private int mInvokeInterval = 1000;
	
	private int mInvokeTimes = 5;

	
	//--------------------------------------
	//Member for the launch API.
	//--------------------------------------

	private Context launchIMEContext = null;
	
	private View    inputView = null;
	
	public InvokeIME() {
	}
	
	public InvokeIME(Context context, View view) {
		launchIMEContext = context;
		inputView = view;
	}
	
	public void launchIME(Context context, View view) {
		launchIMEContext = context;
		inputView = view;
		mInvokeInterval = 1000;
		mInvokeTimes = 5;
		launchIME();
	}

	public void launchIME(Context context, View view, int interval, int invokeTimes) {
		launchIMEContext = context;
		inputView = view;
		mInvokeInterval = interval;
		mInvokeTimes = invokeTimes;
		launchIME();
	}
	

	public void launchIME() {

		Log.w( TAG, "launchIME!");
		// Reached after the no-argument constructor until a launch overload supplies a context.
		if (launchIMEContext == null) {
			Log.w( TAG, "null Context!");
			return;
		}
		// Resets the count so each launch gets its own retry budget.
		mTryLaunch = 0;
		if (mInputManager == null) {
			mInputManager = (InputMethodManager) launchIMEContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		if (!mInputManager.showSoftInput(inputView, 0)) {
			mLaunchHandler.sendMessageDelayed(
					mLaunchHandler.obtainMessage(MSG_RELAUNCH_IME), mInvokeInterval);
		}
	}
	
	public void stopLaunchIME() {
		mLaunchHandler.removeMessages(MSG_RELAUNCH_IME);
	}

	//-------------------------------------
	//internal launch handler
	//-------------------------------------

	private Handler mLaunchHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case MSG_RELAUNCH_IME:
				relaunchIME();
				break;
			}
		}
		
	};

	
	private void relaunchIME() {
		
		mTryLaunch++;
		if (mInputManager == null) {
			mInputManager = (InputMethodManager) launchIMEContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		
		// showSoftInput is called before the count test, so with 5 times the retries run at counts
		// 1 through 6; the sixth still calls it but schedules nothing more, giving at most 7 calls
		// in all.
		if (!mInputManager.showSoftInput(inputView, 0) && (mTryLaunch <= mInvokeTimes)) {
			mLaunchHandler.sendMessageDelayed(
					mLaunchHandler.obtainMessage(MSG_RELAUNCH_IME), mInvokeInterval);
		}
	}


	
}
