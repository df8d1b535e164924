/*
 * Sets up a handwriting input panel for dialing on the standard dial layout. It has the same
 * structure as HandwriteDialPFullSIP, differing only in sipID and the keyboard and panel
 * resources. Key clicks go to HandwriteBaseSIP. Most IHTCSIP callbacks are empty, and finishInput
 * is the only one that changes state.
 */
package com.htc.android.htcime.ezsip.handwriting;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class HandwriteDialPSIP extends HandwriteBaseSIP implements IHTCSIP {
	private static final String LOG_TITLE = "HandwritingDialLog";
	private static final String LOG_TAG = "HandwriteDialPSIP";
	private static final String LOG_CLASS = "[HandwriteDialPSIP] ";

	/**
	 * The fields are set only after the base constructor has run, so these values win over any
	 * defaults it assigns. The sipID 21 separates this panel from the full variant's 22.
	 */
	public HandwriteDialPSIP(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMyData.sipName = "Handwriting SIP";
		mMyData.sipID = 21;
		mMyData.isWCLVisible = true ;
		mMyData.bDropBtnVisibile = true; 
		mSipKeyBase = 16777216;
		mEngSipID = 1;
		mSymSipID = 5;
		// This pairs the smaller dial keyboard with its own panel background, and the two must be
		// changed together to stay matched.
		m_nKeyboard = R.xml.handwriting_dial;
		m_nPanel = R.drawable.hwr_dial_panel_bg;
		m_bIsPanelEmbeddedInSip = false;
	}

	public void init(HTCIMEService htcIMM) {
		super.init(htcIMM);
	}

	@Override
	public void onClick(int codeIdx, int x, int y) {
		Keyboard.Key key = getKeyboard().getKeys().get(codeIdx);
		super.onClick(codeIdx, x, y);
	}
	
	// IHTCSIP implementation
	@Override
	public HTCSIPData getSIPData() {
		// Gives out the descriptor object filled in the constructor, not a copy.
		return this.mMyData;
	}

	@Override
	public void setStatusIcon() {
	}

	@Override
	public void onCursorChanged() {
	}
	
	@Override
	public void notify(int id, int param1, String param2) {
	}

	@Override
	public void startInput() {
	}

	@Override
	public void restartInput() {
	}

	@Override
	public void finishInput() {
		// Ending input closes the panel through the base class, while startInput and restartInput
		// leave state untouched.
		closing();
	}
	
}
