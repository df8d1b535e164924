package com.htc.android.htcime.util;

import android.os.Handler;
import android.os.Message;

/**
 * Smart caps: keeps a subscription alive for a short time window.
 */
public class SmartCAPSentinel extends Handler {
	private static final int EXPIRE_TIMEOUT = 500;
	private boolean isSubscribed = false;

	/**
	 * Each call restarts the 500 ms window. Removing the pending message 0 first keeps an earlier
	 * timeout from ending the new window early.
	 */
	public void subscribe() {
		isSubscribed = true;
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), EXPIRE_TIMEOUT);	
	}

	// subscription expires once the timeout message arrives
	@Override
	public void handleMessage(Message msg) {
		// Fires EXPIRE_TIMEOUT ms after the latest subscribe.
		cancel();
	}

	public boolean isSubscribed() {
		return isSubscribed;
	}
	
	public void deal(){
		isSubscribed = false;
	}
	
	public void cancel() {
		isSubscribed = false;
	}

}
