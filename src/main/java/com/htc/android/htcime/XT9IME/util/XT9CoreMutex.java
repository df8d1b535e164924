/*
 * A shared token guarded by a static flag: hold waits until the flag is clear and then sets it,
 * and release clears it and wakes every waiter. Each hold needs a matching release.
 */
package com.htc.android.htcime.XT9IME.util;

import android.util.Log;

public class XT9CoreMutex {
	private static final int DEBUG_OFF = 9;
	private static final int DEBUG_VERBOSE = 1;
	private static final int DEBUG_DEBUG = 2;
	private static final int DEBUG_INFO = 3;
	private static final int DEBUG_DUMP = 0;
	
	private static final int DEBUG_LEVEL = DEBUG_DEBUG;
		
	final String TAG = this.getClass().getSimpleName();
	private static		boolean sLock = false;
	
	public synchronized void hold(String label){
	   while(sLock){
		   try {
			   // Interrupts are ignored, so the loop keeps waiting.
			   wait();
		   } catch (InterruptedException e) {}   
	   }
	   
	   sLock = true;
	   Log.d(TAG,label+" got token!");
	   
	}
	
	public synchronized void release(String label)
	{
	   sLock=false;
	   Log.d(TAG,label+" release token.");
	   notifyAll();
	   
	}
	
}
