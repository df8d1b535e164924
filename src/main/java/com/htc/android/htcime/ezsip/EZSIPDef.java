/*
 * Declares the integer shift-state constants: NONE is 0, and unshifted, shifted and caps lock are
 * 1, 2 and 3.
 */
package com.htc.android.htcime.ezsip;

public class EZSIPDef {
	static public class SIP_UPDATE_STATUS{
		static final public int NONE           = 0;
		static final public int SHIFT_STATE_UnShift            = 0x00000001;
		static final public int SHIFT_STATE_Shift              = 0x00000002;
		static final public int SHIFT_STATE_CapsLock           = 0x00000003;
	}
}
