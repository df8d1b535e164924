/*
 * Provides a 12-key stroke-input soft keyboard view whose layout comes from stroke_p12_sip,
 * turning key touches into codes passed to sendKeyEvent or into calls on the HTCIMEService it is
 * given. init must come first: it stores the service and its shared data, loads the layout and
 * sets mSIP_ID, the base that button indexes are ORed into. startInput sets up the databases from
 * mMyData, which getSIPData also returns, and then redraws with invalidateAll. onKeyDown and
 * onKeyUp share the touched key through mKey. Stroke keys are sent on release without touch
 * coordinates, and key movement is ignored.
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

public class StrokeP12SIP extends CEZSipView  implements IHTCSIP{    
    private static final String LOG_TAG = "StrokeP12SIP";
    
    private Keyboard.Key mKey;
    /**
     * Descriptor returned by getSIPData; the constructor fills in its name, package, ID and flags,
     * and init adds the height taken from the loaded layout.
     */
    private HTCSIPData mMyData = new HTCSIPData();
    
   
    public StrokeP12SIP(Context context, AttributeSet attrs) {
        super(context, attrs);        
        mMyData.sipName = "Stroke 12Key";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 14;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile  = true;        
    }
    
    public void init(HTCIMEService htcIMM) {
         mHTCIMM = htcIMM;
         mHTCIMMData = mHTCIMM.getShareData();
         setKeyboard(new Keyboard(mContext, R.xml.stroke_p12_sip));
         mMyData.sipHeight = mKeyboard.getHeight();
         setPopupOffset(0, 2);
         
         // Every key send in this class is mSIP_ID ORed with a button index, for example mSIP_ID |
         // 3.
         mSIP_ID = 16777216;
         mSIP_LP_ID = 67108864;
    }   
    
    public HTCSIPData getSIPData(){
        return mMyData;        
    }
	
    public void startInput() {
        sendKeyEvent(122159104);
        initKeyboardDB(mMyData);
        // The keyboard and language databases are set up from mMyData between the two codes sent
        // around them.
        initLanguageDB(mMyData);
        sendKeyEvent(121634818);
        
        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        if( mPreviewPopup != null )
        	mPreviewPopup.dismiss();
        
        setStatusIcon();

        // Redraws through invalidateAll rather than invalidate.
        invalidateAll();        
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
	 * True only for codes 49 to 53, the characters '1' to '5'.
	 */
	protected boolean isStrokeSymb(Keyboard.Key key){
		final int code = key.codes[0];
        return (code>=49 && code <= 53);
	}
    
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
        // An index outside mKeys is ignored.
        if (ButtonIndex<0 || ButtonIndex>=mKeys.length) return;
        
        mKey = mKeys[ButtonIndex];
        // -999: the key has no XT9 index of its own
        int sendBtnIdx = mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap;
        
        Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status=" + mHTCIMMData.mCurrIM.getIMEStatus()+ " codes[0]=" + Integer.toHexString(mKey.codes[0]));            
        
        // Stroke keys are ignored on press and sent on release.
        if( isStrokeSymb(mKey) )
        	return;
        
        switch (mKey.codes[0]) {                     
        // -5 is sent on press with the mapped index. onKeyUp has no case for it, so it reaches
        // default, and because -5 is negative nothing is sent again.
        case -5:
          sendKeyEvent(mSIP_ID | sendBtnIdx);
          break;
        }
    }

    @Override
    protected void onKeyMove(int buttonIndex, int pos_x, int pos_y) {
    }

    @Override
    public void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {
        
        if (ButtonIndex < 0 || ButtonIndex >= mKeys.length)
            return;
                
        mKey = mKeys[ButtonIndex];
        // ButtonIndex now holds the mapped index: button 6 with mXT9IdxMap 1 sends mSIP_ID | 1,
        // while -999 keeps 6.
        ButtonIndex = mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap;
        
        // A release that handleAccent reports as handled ends here.
        if( handleAccent(mKey, pos_x, pos_y) )
        	return;       
                
        if( isStrokeSymb(mKey)){            
            // Sent without pos_x and pos_y, unlike the stroke sends in the other stroke keyboards.
            sendKeyEvent(mSIP_ID | ButtonIndex);
            return;
        }
        
        switch (mKey.codes[0]) {        
        case 239:
            sendKeyEvent(121831424);
            break;
        case -25:
        	sendKeyEvent(119275520);
            // A long press calls launchSettings; a short press asks the SIP switcher to change
            // keyboard type.
            if (mLongPress)
            	launchSettings();
            else
                mHTCIMM.getSIPSwitcher().swicthKeyboardType();
            break;
        case -57:
        case '\n':
             sendKeyEvent(mSIP_ID | ButtonIndex);
            break;     
        case -3:
            sendKeyEvent(119275520);
        	launchSettings();
        	break;
        case -15:
            sendKeyEvent(119275520);
            // Besides the shared 119275520, -15 also sends 117702656 before the optional
            // launchSettings call.
            sendKeyEvent(117702656);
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
        case -16:
        	sendKeyEvent(119275520);
            mHTCIMM.getSIPSwitcher().doLanguageOption();
        	break;
        case -2:
            sendKeyEvent(119275520);
            // The flag is set before setSIP(19, false) runs, so it is already raised during that
            // call.
            mHTCIMMData.mForceUpdateSIP = true;
            mHTCIMM.setSIP(19, false);
            break;
        case ' ' : 
            sendKeyEvent(mSIP_ID | ButtonIndex); 
            break;
            
        case -4:
        	sendKeyEvent(119275520);
        	sendKeyEvent(120586241);
        	mHTCIMM.mHTCIMMView.hideIMMView();
        	break;
        
        default:
            // Positive codes send 119275520 and then 0xF000000 OR the code; code 100 gives
            // 0xF000000 | 100. Other negative codes fall through and do nothing.
            if (mKey.codes[0] > 0) {
            	sendKeyEvent(119275520);
                sendKeyEvent(0xF000000 | mKey.codes[0]);
            }
            break;
        }           
    }
    
	public void notify(int action, int iParam, String sParam) {
	}
}
