/*
 * Holds a feature bit mask and an MDB type as plain settable fields for input method
 * configuration. The setters store values without checks, and both fields default to 0.
 */
package com.htc.android.htcime.XT9IME.intf;

/**
 * XT9 default configuration for input method service
 * 
 */
public class XT9ForProviderIMConf {

	final String TAG = getClass().getSimpleName();
	private static final int DEBUG_OFF = 9;
	private static final int DEBUG_DEBUG = 2;
	private static final int DEBUG_INFO = 3;
	private static final int DEBUG_VERBOSE = 1;
	private static final int DEBUG_DUMP = 0;
	private static final int DEBUG_LEVEL = DEBUG_INFO;
	/**
	 * Feature flags are single bits meant to be OR-ed into the mask. For example, WordCompletion |
	 * ExactInList gives 0x101.
	 */
	public static final int WordCompletion = 0x00000001;
	public static final int ExactInList = 0x00000100;
	public static final int AutoAppendInList = 0x00000200;
	public static final int DownshiftedInList = 0x00000400;
	public static final int WordStemsInList = 0x00000800;
	private int mFeatureMask = 0;
	private int mMDBType = 0;

	public void setFeatureMask(int featureMask) {
		mFeatureMask = featureMask;
	}

	public int getFeatureMask() {
		return mFeatureMask;
	}

	public void setMDBType(int type) {
		mMDBType = type;
	}

	public int getMDBType() {
		return mMDBType;
	}
}
