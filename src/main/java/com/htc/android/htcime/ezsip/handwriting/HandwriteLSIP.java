/*
 * Landscape version of the handwriting view, with sipID 3 and key base 0x08000000, and a panel
 * drawn from a separate background instead of embedded. onClick handles the language,
 * continuous-input, English-switch and settings keys, then hands each key to super.onClick.
 * startInput rebuilds the landscape keyboard and applies the stored continuous input layout.
 */
package com.htc.android.htcime.ezsip.handwriting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class HandwriteLSIP extends HandwriteBaseSIP implements IHTCSIP {

	private static final String LOG_TITLE = "HandwritingLog";
	private static final String LOG_TAG = HandwriteLSIP.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final String LOG_CLASS = "[" + LOG_TAG + "] ";
	
	public HandwriteLSIP(Context context, AttributeSet attrs) {

		super(context, attrs);

		mMyData.sipName = "Handwriting SIP";
		mMyData.sipID = 3;
		mMyData.isWCLVisible = true;
		mMyData.bDropBtnVisibile = true;

		mSipKeyBase = 0x08000000;
		// Starts at 0; a -9 key later sets it to 1 or 2.
		mEngSipID = 0;
		// No key code in this class changes mSymSipID, so it stays 8.
		mSymSipID = 8;

		m_nKeyboard = R.xml.land_handwriting;
        m_nPanel = R.drawable.hwr_panel_bg_l;
        m_bIsPanelEmbeddedInSip = false;
		mSIP_ID = 0x08000000;
		mSIP_LP_ID = 0x09000000;
	}
	public void init (HTCIMEService htcIMM) {
	    super.init(htcIMM);
	    mMyData.sipHeight = this.mKeyboard.getHeight();
	}
	
	public HTCSIPData getSIPData() {
    	return mMyData;
    }
	
	public void startInput() {
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    	int continuousInput = preferences.getInt("continuous_input_key", 0);		
		// A stored 0 maps to split layout 1, a stored 1 to layout 2, and so on.
		mContinuousInputMode = continuousInput+1;
		  
        setKeyboard(new Keyboard(mContext, R.xml.land_handwriting));        
        if(null != mKeyboard.mContinuousInputKey)
        {
            mKeys = mKeyboard.setSplitKeyLayout(mContinuousInputMode);
            invalidateAll ();
        }
	}

	public void restartInput() {}

	public void finishInput()
	{
		// The switch menu is hidden before closing, in the same order as the portrait views.
		hideSwitchMenuInner();
		closing();
	}	

	public void setStatusIcon() 	{}

	public void onCursorChanged() 	{}

	public void onClick(int nIndex, int pos_x, int pos_y)
	{
		Keyboard.Key key = getKeyboard().getKeys().get(nIndex);
        
        // There is no default branch, so any other code goes straight to super.onClick unchanged.
        switch (key.codes[0]) {
        	case -16:			
        		sendKeyEvent(118489088);
                mHTCIMM.getSIPSwitcher().doLanguageOption();       	    
        	    break;
        	case -59:
        	{
        		sendKeyEvent(118489088);
        		showContinuousSwitchDialog();  		
        		break;
        	}
        	case -9:
        		// The English target is 2 under the QWERTY setting and 1 otherwise.
        		if (mConfigData.isCurrentQWERTYSetting(mContext)) {
        			mEngSipID = 2;
        		} else {
        			mEngSipID = 1;
        		}
        	    break;
            case -3:
    			sendKeyEvent(118489088); 
        		launchSettings();
        	    break;
        }        
        
        super.onClick(nIndex, pos_x, pos_y);
	}	
	
	public void notify(int nNotifyCode, int nData, String strData)
	{}
}
