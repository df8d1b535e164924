/*
 * Provides a stroke-input soft keyboard view whose layout comes from stroke_lqwerty_sip, turning
 * key touches into codes passed to sendKeyEvent or into calls on the HTCIMEService it is given.
 * init must run before anything else: it stores the service and its shared data, loads the layout
 * and sets the base ID mSIP_ID that key sends are combined with. startInput then sets up the
 * keyboard and language databases from mMyData, the same descriptor getSIPData hands out. Each
 * touch arrives as onKeyDown then onKeyUp, which share the touched key through mKey. Most keys act
 * only on release, while code -5 acts only on press.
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

public class StrokeLQwertySIP extends CEZSipView implements IHTCSIP  {    
    private static final String LOG_TAG = "StrokeLQwertySIP";
    
    private Keyboard.Key mKey;    
    /**
     * Descriptor returned by getSIPData; the constructor fills in its name, ID and flags, and init
     * adds the height.
     */
    private HTCSIPData mMyData = new HTCSIPData();

   
    public StrokeLQwertySIP(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyData.sipName = "Stroke Qwerty";
        mMyData.sipID = 7;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile  = true;
    }
    
    public void init(HTCIMEService htcIMM) {
         mHTCIMM = htcIMM;
         mHTCIMMData = mHTCIMM.getShareData();
         setKeyboard(new Keyboard(mContext, R.xml.stroke_lqwerty_sip));
         // The height is read from mKeyboard after the new layout has been set, so the descriptor
         // carries this layout's height.
         mMyData.sipHeight = mKeyboard.getHeight();
         setPopupOffset(0, 2);

         // Key sends combine this base with a button index by bitwise OR, for example mSIP_ID | 4
         // for mapped index 4.
         mSIP_ID = 134217728;
         mSIP_LP_ID = 100663296;
    }
    
    public void startInput() {
    	sendKeyEvent(122159104);
    	// Both databases are set up from mMyData between the two codes sent around them.
    	initKeyboardDB(mMyData);
    	initLanguageDB(mMyData);
    	sendKeyEvent(121634818);
        
        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        // Closes any open preview popup so none stays on screen when input starts.
        if( mPreviewPopup != null )
        	mPreviewPopup.dismiss();

        super.updateFullscreenMode();    	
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
	 * True only for codes 49 to 53, the characters '1' to '5'.
	 */
	protected boolean isStroke(Keyboard.Key key){
		int code = key.codes[0];
        return (code>=49 && code <= 53);
	}
    
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
        // An index outside mKeys means no key was hit, so the press is ignored.
        if (ButtonIndex<0 || ButtonIndex>=mKeys.length) return;
        
        mKey = mKeys[ButtonIndex];
        // -999: the key has no XT9 index of its own
        int sendBtnIdx = mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap;
        
        Log.i(LOG_TAG, "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status=" + mHTCIMMData.mCurrIM.getIMEStatus()+ " codes[0]=" + Integer.toHexString(mKey.codes[0]));            
        
        // Stroke keys do nothing on press; onKeyUp sends them together with the touch position.
        if( isStroke(mKey) )
        	return;
        
        switch (mKey.codes[0]) {                     
        // -5 is the only code sent on press, with the mapped index; onKeyUp has an empty case for
        // it, so it is not sent twice.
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
        // From here ButtonIndex holds the mapped index: button 9 with mXT9IdxMap 2 sends mSIP_ID |
        // 2, while mXT9IdxMap -999 keeps 9.
        ButtonIndex = mKey.mXT9IdxMap == -999 ? ButtonIndex : mKey.mXT9IdxMap;
        
        // If handleAccent reports the release as handled, nothing else is sent.
        if( handleAccent(mKey, pos_x, pos_y) )
        	return;       
                
        if( isStroke(mKey)){            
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
        case -3:
            sendKeyEvent(119275520);
        	launchSettings();
        	break;
        // Unlike -3, which always calls launchSettings, -15 calls it only when mLongPress is set;
        // both send 119275520 first.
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
            // The flag is raised before setSIP(8, false) runs, so it is already set during that
            // call.
            mHTCIMMData.mForceUpdateSIP = true;
            mHTCIMM.setSIP(8, false);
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
            // Only positive codes are sent, after 119275520, as 0xF000000 OR the code; code 97
            // becomes 0xF000000 | 97. A negative code with no case of its own does nothing.
            if (mKey.codes[0] > 0) {
            	sendKeyEvent(119275520);
                sendKeyEvent(0xF000000 | mKey.codes[0]);
            }
            break;
        }           
    }

	public void updateIMEStatus(int new_status) {
	}

	public void notify(int action, int iParam, String sParam) {
	}
}
