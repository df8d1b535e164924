/*
 * Counts GC requests and calls System.gc() on every 15th one, then zeroes the counter; reset()
 * zeroes it as well, so counting starts over.
 */
package com.htc.android.htcime.XT9IME.util;

public class XT9GCHandler {
	  protected static final String CLASS_NAME = "XT9GCHandler";
	  protected static final boolean INFO_LOG = false; 
	  
	  static final int TIME2GC = 15; 
	  static int reqGC_cnt = 0; // system gc() operation timer
	  public static void requestGC() {
		  reqGC_cnt++;
		  if (reqGC_cnt>=TIME2GC) {		  
			  	reqGC_cnt = 0;
			  	
			    System.gc();
		  }		
		  return;
	  }
	  
	  public static void reset() {
		  reqGC_cnt = 0;
	  }

}
