/*
 * Sets up the shared handwriting view for a portrait layout with the recognition panel embedded,
 * using sipID 17 and key base 0x01000000. onClick handles a few key codes itself and then always
 * passes the same key to super.onClick. For codes -2 and -9 it first sets mSymSipID or mEngSipID
 * from the QWERTY setting. startInput rebuilds the keyboard and, when it has a continuous input
 * key, applies the split layout chosen by the saved preference.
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

public class HandwriteHighPSIP extends HandwriteBaseSIP implements IHTCSIP {

	private static final String LOG_TITLE = "HandwritingLog";
	private static final String LOG_TAG = HandwriteHighPSIP.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final String LOG_CLASS = "[" + LOG_TAG + "] ";

	public HandwriteHighPSIP(Context context, AttributeSet attrs) {

		super(context, attrs);

		mMyData.sipName = "Handwriting SIP";
		mMyData.sipID = 17;
		mMyData.isWCLVisible = true;
		mMyData.bDropBtnVisibile = true;

		mSipKeyBase = 0x01000000;
		mEngSipID = 1;
		mSymSipID = 5;

		m_nKeyboard = R.xml.handwriting_high;
		m_bIsPanelEmbeddedInSip = true;
		// No background bitmap is set; startInput clears it again each time it runs.
		mHWRBg = null;
		mSIP_ID = 0x01000000;
		mSIP_LP_ID = 0x04000000;
	}
	
    public void init (HTCIMEService htcIMM) {
        super.init(htcIMM);
        // Both sizes are read from mKeyboard after super.init returns; among the three handwriting
        // views, only this one sets sipWidth.
        mMyData.sipHeight = this.mKeyboard.getHeight();
        mMyData.sipWidth = this.mKeyboard.getMinWidth();
    }
	
	public void onClick(int activeKey, int pos_x, int pos_y) {
                
        Keyboard.Key key = getKeyboard().getKeys().get(activeKey);
                        
        switch (key.codes[0]) {
        	case -16:
        	{
        		sendKeyEvent(118489088);
                mHTCIMM.getSIPSwitcher().doLanguageOption();
                break;
        	}
        	case -59:
        	{
				sendKeyEvent(118489088);
				showContinuousSwitchDialog();
        		break;
        	}
        	case -2:
        		// The symbol target becomes 20 under the QWERTY setting and 19 otherwise; only the
        		// field changes, and super.onClick still runs for the key.
        		if (mConfigData.isCurrentQWERTYSetting(mContext)) {
        			mSymSipID = 20;
        		} else {
        			mSymSipID = 19;
        		}
        		break;
            case -9:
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
            default:
            	break;
        }
        // Runs for every key, including the ones handled above.
        super.onClick(activeKey, pos_x, pos_y);
	}
	
    public HTCSIPData getSIPData() {
    	return mMyData;
    }
	
	public void startInput() {
        
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int continuousInput = preferences.getInt("continuous_input_key", 0);
        // The preference counts from 0 and layouts count from 1, so a stored 0 selects split
        // layout 1.
        mContinuousInputMode = continuousInput+1;
        mHWRBg = null;
        setKeyboard(new Keyboard(mContext, R.xml.handwriting_high));        
        // Without a continuous input key, the keyboard keeps its default key set.
        if(null != mKeyboard.mContinuousInputKey)
        {
           mKeys = mKeyboard.setSplitKeyLayout(mContinuousInputMode);
           invalidateAll ();
        }
	}

	public void restartInput() {}	
	
	public void finishInput()
	{
		// The switch menu is hidden before closing.
		hideSwitchMenuInner();
		closing();
	}
	
	public void setStatusIcon() {}

	public void onCursorChanged() {}
	
	public void notify(int nNotifyCode, int nData, String strData)
	{}
}
