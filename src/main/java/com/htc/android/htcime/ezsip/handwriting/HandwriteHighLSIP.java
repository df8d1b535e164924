/*
 * Landscape handwriting input panel. The constructor fills in the SIP metadata, key ID bases and
 * keyboard layout, and init sizes the panel from the loaded keyboard. startInput reads the
 * continuous-input preference to pick a split key layout. finishInput hides the switch menu and
 * releases the background drawables and the panel bitmap. onClick handles special key codes and
 * then passes every click on to the base handler.
 */
package com.htc.android.htcime.ezsip.handwriting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.voice.FieldContext;

public class HandwriteHighLSIP extends HandwriteBaseSIP implements IHTCSIP
{
    private static final String LOG_TITLE = "HandwritingLog"; 
    private static final String LOG_TAG = "HandwriteHighLSIP";
    private static final String LOG_CLASS = "[" + LOG_TAG + "] ";

    public HandwriteHighLSIP(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        mMyData.sipName ="Handwriting SIP";
        mMyData.sipID = 9;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
        // Key ID bases replace the EZHWKBView defaults of 16777216 and 67108864.
        mSipKeyBase = 134217728;
        mEngSipID = 0;
        mSymSipID = 8;
        m_nKeyboard = R.xml.land_handwriting_high;
		m_bIsPanelEmbeddedInSip = true;
        mHWRBg = null;
        mSIP_ID = 134217728;
        mSIP_LP_ID = 150994944;
    }

    public void init(HTCIMEService pMainIMM) {
    	super.init(pMainIMM);
		mMyData.sipHeight = mKeyboard.getHeight();
		mMyData.sipWidth = mKeyboard.getMinWidth();
    }

    /**
     * Most special keys send 118489088 before acting. -9 only chooses the English SIP ID (2 under
     * the QWERTY setting, 1 otherwise) without sending anything. super.onClick runs for every key,
     * handled or not.
     */
    @Override
	public void onClick(int keyindex, int x, int y) {
		Keyboard.Key key = getKeyboard().getKeys().get(keyindex);
    	switch (key.codes[0]) {
    	case -59: // continuous input switch
        	sendKeyEvent(118489088);
        	showContinuousSwitchDialog();
        	break;
    	// A long press starts voice input only if the feature flag is on and the service has a
    	// voice input; a short press opens the language option.
    	case -24: // voice input on long press, language option otherwise
        	sendKeyEvent(118489088);
    		if (mLongPress)
    		{
    			if (HTCIMMData.sFeature_VoiceInput_Enable && mHTCIMM.getVoiceInput() != null)
    			{
    				FieldContext context = new FieldContext(mHTCIMM.getCurrentInputConnection(), mHTCIMM.getCurrentInputEditorInfo());
        			mHTCIMM.getVoiceInput().startListening(context);
    			}
    		}
        	else
        		mHTCIMM.getSIPSwitcher().doLanguageOption();
    		break;        	
    	case -16: // mode change
        	sendKeyEvent(118489088);
        	mHTCIMM.getSIPSwitcher().doLanguageOption();
    		break;
    	case -9: // symbol
    		if(mConfigData.isCurrentQWERTYSetting(mContext))
    			mEngSipID = 2;
    		else
    			mEngSipID = 1;
    		break;
    	case -3: // options
        	sendKeyEvent(118489088);
        	launchSettings();
        	break;
    	}
		super.onClick(keyindex, x, y);
	}
 
	public HTCSIPData getSIPData(){
		return mMyData;
	}
	
	/**
	 * The stored preference is zero-based while the mode is one-based, so a stored 0 gives mode 1.
	 * The keyboard is created only if missing, and the split layout is rebuilt only when the
	 * keyboard has a continuous-input key.
	 */
	public void startInput() {
		super.startInput();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int value = prefs.getInt("continuous_input_key", 0);
        mContinuousInputMode = value + 1;
		mHWRBg = null;
		if (mKeyboard == null)
			setKeyboard(new Keyboard(mContext, R.xml.land_handwriting_high));
		adjustButtons(mKeys);
        if( mKeyboard.mContinuousInputKey != null ) {
        	mKeys = mKeyboard.setSplitKeyLayout(mContinuousInputMode);
        	invalidateAll();
        }
	}

	/**
	 * Does nothing, so the state set by startInput carries over a restart.
	 */
	@Override
	public void restartInput() {
		
	}
	
	/**
	 * Callbacks are cleared and drawables unscheduled before the references are dropped. The
	 * bitmap is detached from the stroke view before it is recycled, so the view never draws a
	 * recycled bitmap.
	 */
	public void finishInput(){
        hideSwitchMenuInner();
        
        closing();
        
        if (mHWRBg != null) {
        	mHWRBg.setCallback(null);
      	    unscheduleDrawable(mHWRBg);
      	    mHWRBg = null;
        }
        
        if (mHWRPanelBg != null) {
        	mHWRPanelBg.setCallback(null);
        	unscheduleDrawable(mHWRPanelBg);
        	mHWRPanelBg = null;
        }
        if (mPanelBuffer != null) {
        	mStrokeView.setBackgroundDrawable(null);
			mPanelBuffer.recycle();
			mPanelBuffer = null;
		}
	}

	// Notify SIP for internal events
	public void notify(int msgID, int data, String data2 ) {
	}
	
	public void onCursorChanged() {}
	
	public void setStatusIcon() {}
	
}
