/*
 * Sets up a handwriting input panel for dialing on the full layout. Key handling is left to
 * HandwriteBaseSIP. The constructor fills the shared descriptor mMyData and picks the full dial
 * keyboard and panel background. Of the IHTCSIP callbacks, getSIPData returns that descriptor,
 * finishInput closes the panel, and the rest do nothing.
 */
package com.htc.android.htcime.ezsip.handwriting;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class HandwriteDialPFullSIP extends HandwriteBaseSIP implements IHTCSIP {
	private static final String LOG_TITLE = "HandwritingDialLog";
	private static final String LOG_TAG = "HandwriteDialPSIP";
	private static final String LOG_CLASS = "[HandwriteDialPSIP] ";

	/**
	 * mMyData and the layout fields are written after super(...) returns, so these values replace
	 * whatever the base constructor set. The sipID 22 tells this panel apart from
	 * HandwriteDialPSIP's 21.
	 */
	public HandwriteDialPFullSIP(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMyData.sipName = "Handwriting SIP";
		mMyData.sipID = 22;
		mMyData.isWCLVisible = true ;
		mMyData.bDropBtnVisibile = true; 
		mSipKeyBase = 16777216;
		mEngSipID = 1;
		mSymSipID = 5;
		// This is the full-size dial layout and its matching background, where HandwriteDialPSIP
		// uses the smaller dial pair.
		m_nKeyboard = R.xml.handwriting_dial_full;
		m_nPanel = R.drawable.hwr_dial_full_panel_bg;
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
		// Returns the descriptor object itself rather than a copy, so callers see its current
		// field values.
		return this.mMyData;
	}

	@Override
	public void notify(int id, int param1, String param2) {
	}

	@Override
	public void setStatusIcon() {
	}

	@Override
	public void onCursorChanged() {
	}
	
	@Override
	public void startInput() {
	}

	@Override
	public void restartInput() {
	}

	@Override
	public void finishInput() {
		// Ending input is the one lifecycle callback here that acts, and it closes the panel
		// through the base class.
		closing();
	}
	
}
