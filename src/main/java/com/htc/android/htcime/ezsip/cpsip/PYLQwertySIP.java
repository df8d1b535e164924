/*
 * Runs a Pinyin qwerty keyboard in which the letter keys a–z are passed to the engine on key up as
 * `mSIP_ID` ORed with the button index, together with the touch position. Delete is sent on key
 * down, and every other key is dispatched by code on key up. `init` must run first, since
 * `startInput` and the key handlers rely on `mHTCIMM` and `mHTCIMMData`. `startInput` sends a
 * command, loads the keyboard and language data and default settings from `mMyData`, then
 * refreshes the preview and the display.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

public class PYLQwertySIP extends CEZSipView implements IHTCSIP{
    private static final String LOG_TAG = "PYLQwertySIP";
    private HTCSIPData mMyData = new HTCSIPData();
    /**
     * The key last touched; `onKeyDown` and `onKeyUp` each overwrite it.
     */
    private Keyboard.Key mKey;
    
    public PYLQwertySIP (Context context, AttributeSet attrs){
        super(context, attrs);
        mMyData.sipName = "PinYin Qwerty";
        mMyData.sipID = 6;
        mMyData.isWCLVisible = true;
        mMyData.bDropBtnVisibile = true;
    }

    public void init(HTCIMEService htcIMM) {
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        setKeyboard(new Keyboard(mContext,R.xml.py_lqwerty_sip));
        mMyData.sipHeight = mKeyboard.getHeight();
        setPopupOffset(0,2);
        // Base ORed with a button index to form the engine events for letter, enter, space and
        // delete keys.
        mSIP_ID = 0x3000000;
        mSIP_LP_ID = 0x6000000;
    }

    public void startInput() {
        // Sent before the keyboard, language and default-setting initialisation that follows.
        sendKeyEvent(0x7480000);
        initKeyboardDB(mMyData);
        initLanguageDB(mMyData);
        initDefaultSetting(mMyData);
        // The key preview is on only when `InternalTest_ShowHint` is set, and any open preview
        // popup is dismissed.
        setPreviewEnabled( HTCIMMData.InternalTest_ShowHint );
        if( mPreviewPopup != null )
            mPreviewPopup.dismiss();
        super.updateFullscreenMode();
        setStatusIcon();
        invalidate();
    }
    
    public HTCSIPData getSIPData() {
        return mMyData;
    }
    
    public void restartInput() {
    }
    public void finishInput() {
        closing();
    }    
    public void setStatusIcon() {
        
    }
    public void onCursorChanged() {  
    }
    
    private boolean isPinYinSymb(Keyboard.Key key){
        // Only the first code is checked, and only lowercase 'a' through 'z' count; digits and
        // uppercase return false.
        final int KEYCODE = key.codes[0];
        if ('a' <= KEYCODE && KEYCODE <= 'z')
            return true;
        return false;
    }
    protected void onKeyDown(int ButtonIndex, int pos_x, int pos_y) {
        mKey = mKeys[ButtonIndex]; 
        // Letter keys send nothing on key down; they are sent from `onKeyUp` instead.
        if(!isPinYinSymb(mKey)){
            // delete is sent on key down
            if (mKey.codes[0] == -5){
               sendKeyEvent(mSIP_ID | ButtonIndex);
            }
        }
    }
    protected void onKeyUp(int ButtonIndex, int pos_x, int pos_y) {
        // Indexes outside `mKeys` are ignored.
        if ( ButtonIndex >= 0 && ButtonIndex < mKeys.length )
        {
            mKey = mKeys[ButtonIndex]; 
            // A key consumed by `handleAccent` sends no other event.
            if( handleAccent( mKey, pos_x, pos_y )) 
            {
                return;
            }
            if(isPinYinSymb(mKey)){
                sendKeyEvent(mSIP_ID | ButtonIndex, pos_x, pos_y);
            }
            else{
                final int KEYCODE_ENTER_TEXT = 0xF000000;
                switch (mKey.codes[0]) {
                // Most command keys first send 0x71C0000 and then perform their action.
                case -16: // language options
                    sendKeyEvent(0x71C0000);
                    mHTCIMM.getSIPSwitcher().doLanguageOption();
                    break;
                case 10:
                    sendKeyEvent(mSIP_ID | ButtonIndex);
                    break;
                case 32:
                    sendKeyEvent(mSIP_ID | ButtonIndex);
                    break;
                case -15: // settings only on long press
                    sendKeyEvent(0x71C0000);
                    // A short press sends only 0x71C0000; settings open only when the base view
                    // has flagged a long press.
                    if (mLongPress) {
                        launchSettings();
                    }
                    break;
                case -3: // settings
                    sendKeyEvent(0x71C0000);
                    launchSettings();
                    break;
                case -4: // hide the keyboard
                    sendKeyEvent(0x71C0000);
                    sendKeyEvent(0x7300001);
                    mHTCIMM.mHTCIMMView.hideIMMView();
                    break;
                case -2: // switch SIP
                    sendKeyEvent(0x71C0000);
                    mHTCIMMData.mForceUpdateSIP = true;
                    // Switches to SIP 8, forcing the update through `mForceUpdateSIP`.
                    mHTCIMM.setSIP(8, false);
                    break;
                case 239:
                    sendKeyEvent(0x7430000);
                    break;
                case -21:
                    mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;
                case -20:
                    mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                case -19:
                    mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                case -18:
                    mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                    break;
                default:
                    // Positive codes are sent as text; for example, code 44 produces 0x71C0000 and
                    // then 0xF00002C. Codes of zero or below, such as delete (-5), fall through
                    // here unsent, so delete goes out only once, from `onKeyDown`.
                    if (mKey.codes[0] > 0){
                        sendKeyEvent(0x71C0000);
                        sendKeyEvent(KEYCODE_ENTER_TEXT | mKey.codes[0]);
                    }
                    break;
                }
            }
        }
    }

    public void updateIMEStatus(int new_status)
    {

    }
    public void notify(int action, int iParam, String sParam) {      
    }
}
