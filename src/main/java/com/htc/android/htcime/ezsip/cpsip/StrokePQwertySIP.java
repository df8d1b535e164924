/*
 * Provides a stroke-input Qwerty soft keyboard view whose layout comes from stroke_pqwerty_sip,
 * turning key touches into codes passed to sendKeyEvent or into calls on the HTCIMEService it is
 * given. init must run first: it stores the service and shared data, loads the layout, records its
 * height in mMyData and sets mSIP_ID, the base that button indexes are ORed into. startInput sets
 * up the databases from mMyData, the descriptor returned by getSIPData. onKeyDown and onKeyUp
 * share the touched key through mKey. Most keys act on release, code -5 acts only on press, and
 * key movement is ignored.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class StrokePQwertySIP extends CEZSipView implements IHTCSIP {    
    private static final String LOG_TAG = "StrokePQwertySIP";
        
    private Keyboard.Key mKey;    
    /**
     * Descriptor returned by getSIPData; the constructor sets its name, package, ID and flags, and
     * init adds sipHeight.
     */
    private HTCSIPData mMyData = new HTCSIPData();

   
    public StrokePQwertySIP(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyData.sipName = "Stroke Qwerty";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 15;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile  = true;
    }

    
    public void init(HTCIMEService htcIMM) {
         mHTCIMM = htcIMM;
         mHTCIMMData = mHTCIMM.getShareData();
         setKeyboard(new Keyboard(mContext, R.xml.stroke_pqwerty_sip));
         // sipHeight is read from mKeyboard after the new layout has been set.
         mMyData.sipHeight = mKeyboard.getHeight();
         // Key sends OR a button index into this base, for example mSIP_ID | 5 for mapped index 5.
         mSIP_ID = 50331648;
         mSIP_LP_ID = 100663296;
         
         setPopupOffset(0, 2);    
    }

    
    public void startInput() {
        sendKeyEvent(122159104);
    	// Both databases are set up from mMyData between the two codes sent around them.
    	initKeyboardDB(mMyData);
    	initLanguageDB(mMyData);
        sendKeyEvent(121634818);        

        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        // Closes any open preview popup before the keyboard is shown for input.
        if( mPreviewPopup != null )
        	mPreviewPopup.dismiss();
        
        setStatusIcon();
        invalidate();        
    }
    
    
    public HTCSIPData getSIPData(){
        return mMyData;        
    }
    
    
    public void restartInput(){
    }


    public void finishInput(){
    	closing();
    }
    
    
    public void setStatusIcon(){
    }

	
	public void onCursorChanged() {
	}

	
	/**
	 * True only for codes 49 to 53, the characters '1' to '5'; these keys are handled on release,
	 * not on press.
	 */
	protected boolean isStroke(Keyboard.Key key){
		final int code = key.codes[0];
        return (code>=49 && code <= 53);
	}
    
    
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
        // An index outside mKeys is ignored, so touches off the keys send nothing.
        if (ButtonIndex<0 || ButtonIndex>=mKeys.length)
            return;
        
        mKey = mKeys[ButtonIndex];
        // -999: the key has no XT9 index of its own
        int sendBtnIdx = mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap;
        
        Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status=" + mHTCIMMData.mCurrIM.getIMEStatus()+ " codes[0]=" + Integer.toHexString(mKey.codes[0]));            
        
        if( isStroke(mKey) )
        	return;
        
        switch (mKey.codes[0]) {                     
        // -5 is sent only here, on press; onKeyUp's empty -5 case keeps it from being sent again
        // on release.
        case -5:
          sendKeyEvent(mSIP_ID | sendBtnIdx);
          break;
        }
    }

    
    protected void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {
    	
    	Log.i(LOG_TAG, "[onKeyUp]: ButtonIndex=" + ButtonIndex);

        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;
                
        mKey = mKeys[ButtonIndex];
        // After this line ButtonIndex is the mapped index: button 8 with mXT9IdxMap 3 sends
        // mSIP_ID | 3, and -999 keeps 8.
        ButtonIndex = mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap;
        
        // A release that handleAccent reports as handled sends nothing more.
        if( handleAccent(mKey, pos_x, pos_y) )
        	return;       
                
        if( isStroke(mKey)){            
            // Stroke keys are the only sends here that carry the touch coordinates.
            sendKeyEvent(mSIP_ID | ButtonIndex, pos_x, pos_y);
            return;
        }
        
        switch (mKey.codes[0]) {        
        case 239:
            sendKeyEvent(121831424);
            break;                            
        case -57:
        case '\n':
             sendKeyEvent(mSIP_ID | ButtonIndex);
            break;     
        case -25:
            sendKeyEvent(119275520);
            // A long press calls launchSettings; otherwise the SIP switcher is asked to change
            // keyboard type.
            if (mLongPress)
                launchSettings();
            else
                mHTCIMM.getSIPSwitcher().swicthKeyboardType();
            break;
        case -3:
            sendKeyEvent(119275520);
        	launchSettings();
        	break;        	
        // Unlike -3, which always calls launchSettings, -15 calls it only when mLongPress is set.
        case -15:
            sendKeyEvent(119275520);
            if (mLongPress)
                launchSettings();
            break;
        case -19:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
            break;
        case -21:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
            break;
        case -18:
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
            break;
        case -20: 
            mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
            break;
            
        case -2:
            sendKeyEvent(119275520);
            // The flag is raised before setSIP(20, false) runs, so it is already set during that
            // call.
            mHTCIMMData.mForceUpdateSIP = true;
            mHTCIMM.setSIP(20, false);
            break;
            
        case -16:
        	sendKeyEvent(119275520);
            mHTCIMM.getSIPSwitcher().doLanguageOption();        	
        	break;

        case 32: 
            sendKeyEvent(mSIP_ID | ButtonIndex); 
            break;
        
        case -4:
        	sendKeyEvent(119275520);
        	sendKeyEvent(120586241);
        	mHTCIMM.mHTCIMMView.hideIMMView();
        	break;

        case -5:
            // sent on key down
            break;
        
        default:
            // Only positive codes are sent, after 119275520, as 0xF000000 OR the code; code 122
            // gives 0xF000000 | 122. A negative code with no case does nothing.
            if (mKey.codes[0] > 0) {
            	sendKeyEvent(119275520);
                sendKeyEvent(0xF000000 | mKey.codes[0]);
            }
            break;
        }           
    }


	@Override
	protected void onKeyMove(int buttonIndex, int pos_x, int pos_y) {
	}


	public void notify(int action, int iParam, String sParam) {
	}
}
