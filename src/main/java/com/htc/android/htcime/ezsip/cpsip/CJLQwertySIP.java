/*
 * A cpsip view for sipID 5 that loads the cj_lqwerty_sip layout and turns touches into packed key
 * codes. init must run first, because it sets mHTCIMM, mHTCIMMData, mKeyboard and the two ids.
 * startInput then sends 0x7480000, loads the keyboard and language databases through the base
 * class and restores the normal or quick mode. Most keys act on key-up, after handleAccent has had
 * the chance to consume the touch.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class CJLQwertySIP extends CEZSipView implements IHTCSIP {

	private final static String LOG_TAG = "CJPQwertySIP";
	private HTCSIPData mMyData = new HTCSIPData();
    private Keyboard.Key mKey = null;
    /**
     * Read in startInput and flipped by the -56 key; true sends 0x7400003 and false sends
     * 0x7400004.
     */
    private boolean bNormalCJMode = true;
    
	public CJLQwertySIP(Context context, AttributeSet attrs) {
		super(context, attrs);

		// set the SIP's label and type.
		mMyData.sipName = "ChangJie Qwerty";
		// In the base class, 5 selects 3844 with kbd_0f04 and language 0xe0.
		mMyData.sipID = 5;
		mMyData.isWCLVisible = true;			
		mMyData.bDropBtnVisibile = true;
	}	
	
	@Override
	public void init(HTCIMEService htcIMM) {
		mHTCIMM = htcIMM;
		mHTCIMMData = mHTCIMM.getShareData();
		
		setKeyboard( new Keyboard(mContext, R.xml.cj_lqwerty_sip));
		mMyData.sipHeight = mKeyboard.getHeight();
		setPopupOffset(0, 2); 
		mSIP_ID = 0x3000000; 
		mSIP_LP_ID = 0xf000000; 
	}

	@Override
	public void startInput() {
		sendKeyEvent(0x7480000);		
		initKeyboardDB(mMyData);
		initLanguageDB(mMyData);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to true when the preference was never stored.
		bNormalCJMode = settings.getBoolean(mContext.getResources().getString(R.string.changjei_settings_normal_quick_mode), true);
		if(bNormalCJMode)
		{
			sendKeyEvent(0x7400003);
		}
		else
			sendKeyEvent(0x7400004);		
		// The -56 key's toggle must match the restored mode.
		Keyboard.Key CJModeKey = mKeyboard.getKey(-56);
		CJModeKey.setToggle(bNormalCJMode);		
		
		setPreviewEnabled( mHTCIMMData.InternalTest_ShowHint );
		if(mPreviewPopup!=null) mPreviewPopup.dismiss();
		
		super.updateFullscreenMode();
		
		setStatusIcon();
		invalidate();
		
	}
	@Override
	public HTCSIPData getSIPData() {
		return mMyData;
	}

	@Override
	public void restartInput() {
	}

	@Override
	public void finishInput() {
		closing();
	}

	@Override
	public void setStatusIcon() {
		
	}

	@Override
	public void notify(int action, int iParam, String sParam) {
	}

	@Override
	public void onCursorChanged() {
	}

	@Override
	protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y){
		// Only backspace (-5) is sent on press; every other key waits for onKeyUp.
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length) return;
		mKey = mKeys[ButtonIndex];

		int sendBtnIdx = ( mKey.mXT9IdxMap == -999 ) ? ButtonIndex : mKey.mXT9IdxMap;
		Log.i("CJPQwertySIP",  "[onKeyDown]: ButtonIndex=" + ButtonIndex + " status=" +mHTCIMMData.mCurrIM.getIMEStatus() + " codes[0]=" + Integer.toHexString(mKey.codes[0]));
		if(!isAlphabet(mKey)){
			switch (mKey.codes[0]) {
				case -5:
					sendKeyEvent(mSIP_ID|sendBtnIdx);
					break;
			}
		}		

	}
	@Override
	protected void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {
		Log.i("CJPQwertySIP",  "[onKeyUp]: ButtonIndex=" + ButtonIndex);
		if (ButtonIndex < 0 || ButtonIndex >= mKeys.length) return;
		
		mKey = mKeys[ButtonIndex];
		int sendBtnIdx = ( mKey.mXT9IdxMap == -999 ) ? ButtonIndex : mKey.mXT9IdxMap;
				
		// An accent choice ends the handling of this touch.
		if(handleAccent(mKey, pos_x, pos_y))
			return;
		
		if(isAlphabet(mKey)){
			// Letter keys are the only ones here that carry the touch position.
			sendKeyEvent(mSIP_ID|sendBtnIdx, pos_x, pos_y);	
		}else{
			switch (mKey.codes[0]) {
				case -16:
					sendKeyEvent(0x71C0000);
					mHTCIMM.getSIPSwitcher().doLanguageOption();
					break;
				case -20:
					mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
					break;
				case -18:
					mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
					break;
				case -19:
					mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
					break;					
				case -21:
					mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
					break;				
				case 10:
					sendKeyEvent(mSIP_ID | sendBtnIdx);
					break;
				case -4:
					sendKeyEvent(0x71C0000);
					sendKeyEvent(0x7300001);
					mHTCIMM.mHTCIMMView.hideIMMView();
					break;

				case -2:
					sendKeyEvent(0x71C0000);
					mHTCIMMData.mForceUpdateSIP = true;
                    mHTCIMM.setSIP(8, false);
                    break;                    
					
				case -3:
					sendKeyEvent(0x71C0000);	
					launchSettings();
					break;
							
				case -15:
					sendKeyEvent(0x71C0000);
					// A short tap only sends 0x71C0000; settings open only on a long press.
					if (! mLongPress)
						break;
					
					launchSettings();
					break;					
				case 32:
					sendKeyEvent(mSIP_ID | sendBtnIdx);	
					break;							
				// Flips the mode, tells the engine, updates the key and stores the choice so the
				// next startInput restores it.
				case -56:
					sendKeyEvent(0x71C0000);
					bNormalCJMode = !bNormalCJMode;
					if(bNormalCJMode)
					{
						sendKeyEvent(0x7400003);
					}
					else
						sendKeyEvent(0x7400004);
					mKeys[sendBtnIdx].setToggle(bNormalCJMode);
					invalidateAll();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
					settings.edit().putBoolean(mContext.getResources().getString(R.string.changjei_settings_normal_quick_mode), bNormalCJMode).commit();
					break;					
				default:
					// Any other positive code is sent as itself under 0xf000000, so 0x41 becomes
					// 0xf000041. Zero and negative codes send nothing.
					if(mKey.codes[0] > 0){
						sendKeyEvent(0x71C0000);
						sendKeyEvent(0xf000000 | mKey.codes[0]);
					}break;
			}
		}


	}
}
