/*
 * Abstract keyboard view that sits between touch input and the input engine reached through
 * mHTCIMM. Key presses, repeats and the delayed messages from its two Handlers are all forwarded
 * as internal key events. startInput copies the prediction, auto-substitute and auto-cap settings
 * and the current InputConnection out of HTCIMMData, and doAutoCapCheck relies on these values.
 * The shift state cycles through 1 (unshifted), 2 (shifted) and 3 (caps lock), and auto-cap may
 * raise it. Prediction-mode changes always end in a call to the subclass's setIMEInputMode. Touch
 * points on letter keys are pulled toward the key centre, and language indexes are turned into
 * keyboard layout IDs.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.util.SIPUtils;

public abstract class EZSIPView extends KeyboardView {
	protected final static String TAG = "EZSIPView";
	private InputConnection 	mInputConnection;
    private boolean mPredictionMode;
    private boolean mAutoSubstitute;
    protected int mAutoCapMode;
    
    /**
     * Static, so every instance of every subclass shares the mode last chosen by
     * switchNativeKeyboard.
     */
    protected static boolean mLanguageSwitchMode = true;
    /**
     * Cached keyboards are reused only while their mXmlID equals the layout requested from
     * switchNativeKeyboard.
     */
    protected Keyboard mNativeLanguageKeyboard;
    protected Keyboard mEnglishKeyboard;
    
    protected PredictHandler mPredictHandler = new PredictHandler();
    protected int word_count = 0;
    protected MultiTapHandler mMultiTapHandler = new MultiTapHandler();

	protected final static int 	T9IME_GridSize = 4;
    /**
     * ORed into the low bits of the internal event sent by InitHTCFeature when the input method
     * type is not 0.
     */
    protected int spaceType = 1;
    
    /**
     * True only while state 2 came from auto-cap rather than the user, so that setShiftCycle can
     * undo it to 1 instead of advancing.
     */
    protected boolean mShiftbyAutoCap = false;
    /**
     * How far a touch may lie from a letter key's centre. It stays 1.0 until InitHTCFeature sets
     * it, and the squared value below is truncated to int so positionAdjust can compare without a
     * sqrt.
     */
    private float mKDB_RgnRadius = 1.0f;
    private int mKDB_RgnRadiusPower2 = 1;
    
    /**
     * -1 means nothing is pushed; otherwise 1 or 0 is the saved prediction mode.
     */
    private int mPrevPredictionMode = -1;

    public EZSIPView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EZSIPView(Context context) {
        this(context, null);
    }
    

    
    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        // States 2 and 3 both count as shifted, but the shift key shows its toggle only in caps
        // lock (3). Because of this, every keyboard swap reapplies the current state.
        mKeyboard.setShifted(mShiftState != 1);
        mKeyboard.mShiftKey.setToggle(mShiftState == 3);
    }
    
    /**
     * Switches between the native-language and the English keyboard, reusing cached instances.
     * @param is_lang_mode
     */
    protected void switchNativeKeyboard(boolean is_lang_mode,int nativeKDB_XMLID,int engKDB_XMLID){
    	
    	// Stores the keyboard on screen in its matching cache slot, so switching back reuses it
    	// instead of parsing the XML again.
    	if(mKeyboard != null) {
			if(mKeyboard.mXmlID == nativeKDB_XMLID) {
				mNativeLanguageKeyboard = mKeyboard;
			}
			else if(mKeyboard.mXmlID == engKDB_XMLID) {
				mEnglishKeyboard = mKeyboard;
			}
		}
		mLanguageSwitchMode = is_lang_mode;
        if(is_lang_mode){
        	// A new Keyboard is built only when the slot is empty or holds a different layout ID.
        	if(mNativeLanguageKeyboard == null || mNativeLanguageKeyboard.mXmlID != nativeKDB_XMLID) 
        		mNativeLanguageKeyboard = new Keyboard(mContext, nativeKDB_XMLID);	                		
        	setKeyboard(mNativeLanguageKeyboard);
        }
        else{
        	if(mEnglishKeyboard == null || mEnglishKeyboard.mXmlID != engKDB_XMLID) 
        		mEnglishKeyboard = new Keyboard(mContext, engKDB_XMLID);	                		
        	setKeyboard(mEnglishKeyboard);
        }
    }
    
    
    
    /**
     * Start device input.
     */
    public void startInput() {
    	init_lpd_data();
        mPredictionMode = mHTCIMMData.mPredictionMode_Usr;
        mAutoSubstitute = HTCIMMData.mAutoSubstitute;
        // Fetched again for each input session; auto-cap is skipped while this is null.
        mInputConnection = mHTCIMM.getCurrentInputConnection();
        // Drops any prediction mode pushed during a previous session.
        mPrevPredictionMode = -1;
        
        if(mHTCIMMData != null)
        	mAutoCapMode   = mHTCIMMData.mAutoCapMode;
        
        mOffsetInWindow = null;
    }
    
    
    /**
     * For input method type 0, sends one fixed event. Otherwise it sends spaceType in the low bits
     * and shrinks the orientation's base radius by one grid diagonal. For example, a base of 20
     * with grid size 4 gives 20 - 5.656 = 14.344, and a squared value of (int)205.75 = 205.
     */
    protected void InitHTCFeature() {
    	if(mHTCIMMData.mInputMethodType == 0){
    	    mHTCIMM.sendInternalKeyEvent(0x7240003);
    	}
    	else{
    	    mHTCIMM.sendInternalKeyEvent( 0x7240000 | spaceType);
    		
            if(mHTCIMMData.mOrientation == 0)
            	mKDB_RgnRadius = Keyboard.sKDB_PortRgnRadius - Keyboard.sKDB_GridSize*1.414f;	//shrink radius by one grid diagonal
            else
            	mKDB_RgnRadius = Keyboard.sKDB_LandRgnRadius - Keyboard.sKDB_GridSize*1.414f;	//shrink radius by one grid diagonal
            
            mKDB_RgnRadiusPower2 = (int) (mKDB_RgnRadius*mKDB_RgnRadius);

    	}
    }

    
    /**
     * Caps lock (3) is always returned unchanged. With auto-cap mode 1 or 2, a nonzero caps mode
     * at the cursor turns the target into 2, and mode 3 forces 3. For example, target 1 in mode 1
     * with cap nonzero returns 2 and leaves mShiftbyAutoCap true. When auto-cap is off or there is
     * no connection, the target passes through unchanged.
     */
    protected int doAutoCapCheck(int targetShiftState){
    	HTCIMMData.mForceAutoCapCheck = false;

	    //if caps lock is on, ignore autocap.
	    if(mAutoCapMode != 0
    		&& mInputConnection != null) {
	    	if ( mShiftState == 3 ) {
	    		targetShiftState = 3;
	    	} else {
	    		mShiftbyAutoCap = (targetShiftState == 1); 		// tag shiftkey is trigger by autoCap

		        int cap = mInputConnection.getCursorCapsMode(mHTCIMMData.mInputFieldAttribute.inputType);
		        switch(mAutoCapMode){ 
		            case 1:    
		                        if(cap!=0)
		                            targetShiftState = 2; 
		                        break;
		            case 2:
		                        if(cap!=0)
		                            targetShiftState = 2; 
		                        break;
		            case 3:     
		                        targetShiftState = 3; 
		                        break;
		            default:
	                        break;
		        }
		        // The flag stays set only if auto-cap actually raised 1 to 2; if the result is
		        // still 1, it is cleared.
		        if ( mShiftbyAutoCap ) {
		        	mShiftbyAutoCap = ( targetShiftState == 2 ); 
		        }
	    	} // end of else of if(mShiftState == 3)
        }
		else {
			targetShiftState = ( mShiftState == 3 ) ? 3 : targetShiftState;
		}
    	return targetShiftState;
    }

    
    /**
     * 1 goes to 2 and 3 goes to 1. From 2, an auto-cap shift drops back to 1; a user shift goes to
     * 1 on keyboards with a separate caps key, else to caps lock 3. Any other input yields 4.
     */
    protected int setShiftCycle(int now){
    	int nextState = 4;
        
        switch(now){
            case	1:	
            				nextState = 2; break;
            case	2: 	
    						if ( mShiftbyAutoCap ) {
    							mShiftbyAutoCap = false;
    							nextState = 1; 
    						} else {
            					nextState = mKeyboard.mCapsKey!=null? 1 : 3; 
    						}
    						break;
            case	3:nextState = 1; break;
        }	
        
        return nextState;
    }

    
    /**
     * On the caps key, 1 or 2 goes to 3 and 3 goes to 1; leaving 2 also forgets that auto-cap set
     * it. Other input yields 4.
     */
    protected int setShiftCycleByCaps(int now){
    	int nextState = 4;
        
        switch(now){
            case	1:	
            				nextState = 3; break;
            case	2: 	
				            mShiftbyAutoCap = false;
				            nextState = 3;
    						break;
            case	3:nextState = 1; break;
        }	
        
        return nextState;
    }
    
    
    //===============================================================================
    //override send key
    @Override
    public void sendKeyEvent(int keyID){
        mHTCIMM.sendInternalKeyEvent(keyID);
    }
    
    @Override
    protected void sendKeyEvent(int keyID, int pos_x, int pos_y){
        mHTCIMM.sendInternalKeyEvent(keyID, pos_x, pos_y);
    }
    
    // A held key (delete) is pressed again in the engine on each repeat, as its key down sent it.
    @Override
    protected boolean repeatKey(){
        Keyboard.Key key = mKeys[mRepeatKeyIndex];
        // The ID is mSIP_ID ORed with the key's engine index, or with its position in mKeys when
        // mXT9IdxMap is -999. For example, index 5 with -999 sends mSIP_ID|5.
        mHTCIMM.sendInternalKeyDownEvent(mSIP_ID | (key.mXT9IdxMap == -999 ? mRepeatKeyIndex : key.mXT9IdxMap));
        return true;
    }
    
    
    //===============================================================================
	
    
    //===============================================================================
    //PredictHandler
    protected class PredictHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The key ID arrives split across arg1 and arg2, is rebuilt with OR and is sent
                // with no touch position (-1, -1).
                case 5:	// KEYBOARD_PRIVATE_KEY_EVENT:
                		sendKeyEvent(msg.arg1 | msg.arg2, -1, -1); 
                		break;
            }
        }

        /**
         * Drops queued key messages that have not fired yet.
         */
        public void cancel() {
            removeMessages(5);
        }
    }
    
    
    //===================================================================================
    //multitap handler
    //===================================================================================
    
    protected class MultiTapHandler extends Handler {
    	/**
    	 * In milliseconds; a pending multitap letter is committed this long after the last press.
    	 */
    	private static final int MULTITAP_EXPIRE_TIMEOUT = 1200; 
        /**
         * 0xffff means no multitap letter is pending.
         */
        protected int mLastMultitapKeyIndex = 0xffff;

        @Override 
        public void handleMessage(Message msg) {
            MultitapDone();
        }

        /**
         * Each press restarts the timer, so rapid taps keep the same letter open.
         */
        public void KeyDown() {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), MULTITAP_EXPIRE_TIMEOUT);
        }
        
        /**
         * Commits the letter. A one-shot shift (2) is then re-evaluated with target 1, so it drops
         * back unless the cursor position still asks for a capital.
         */
        public void MultitapDone() {
            sendKeyEvent(0x7180000);
            if(mShiftState == 2){
            	int targetShiftState = doAutoCapCheck(1);
            	if(mShiftState != targetShiftState)
                    setIMECapMode(targetShiftState, false);
            }
            mLastMultitapKeyIndex = 0xffff;
        }
        
        /**
         * Shift pressed: a pending multitap letter is finished as it is, so the shift applies to
         * the next letter. The shift state is left to the shift key's own click.
         */
        public void PressShift() {
            if (mLastMultitapKeyIndex != 0xffff) {
                removeMessages(0);
                sendKeyEvent(0x7180000);
                mLastMultitapKeyIndex = 0xffff;
            }
        }

        /**
         * Forgets the pending letter without sending the commit event that MultitapDone and
         * PressShift send.
         */
        public void Cancel() {
            mLastMultitapKeyIndex = 0xffff;
            removeMessages(0);
        }
    }
    
    
    //输入法模式同步
    abstract protected void setIMEInputMode();
    /**
     * Subclass hook whose behaviour is defined by each subclass.
     */
    abstract protected void shiftStateCheck();
    
    
    //===================================================================================
    //predictionmode
    //===================================================================================
    protected void pushPredictionMode(){
        // Only one level is kept, so a second push overwrites the first.
        mPrevPredictionMode = mPredictionMode? 1 : 0;
    }

    
    /**
     * Restores the pushed mode and resends the input mode only if it differs from the current one.
     */
    protected void popPredictionMode(){
        if(mPrevPredictionMode != -1){
            boolean tmp = (mPrevPredictionMode==1)? true: false;
            mPrevPredictionMode = -1;
            if(tmp != mPredictionMode){
                mPredictionMode = tmp;
                setIMEInputMode();
            }
        }
    }

    
    /**
     * A user call stores the preference and applies it unfiltered. A system call on QWERTY layouts
     * predicts only with QWERTY prediction on or imID 7: the cursor adapter forces it off, imID 7
     * forces it on, and auto-completion forces it off. On other layouts only auto-completion
     * forces it off. setIMEInputMode runs even when the mode is unchanged.
     */
    protected void setPredictionMode(boolean mode, boolean isUser){
        if(isUser)
            mHTCIMMData.mPredictionMode_Usr = mode;
        else{
            if(isQWERTY()){
            	if(HTCIMMData.mQWERTYPrediction || (HTCIMMData.mCurrIM.getInputMethodData().imID == 7) )
    	        	mode = HTCIMMData.sIsIMECursorAdapter? false : 
    	        			(7 == HTCIMMData.mCurrIM.getInputMethodData().imID)? true : 
    	        				(mHTCIMMData.mIsIMFAutoCompletionPortrait? false : (mHTCIMMData.mIsIMFAutoCompletion? false : mode));
            	else
                	mode = false;
        	}else
        	{
        		mode = (mHTCIMMData.mIsIMFAutoCompletionPortrait? false : (mHTCIMMData.mIsIMFAutoCompletion? false : mode));
            }
        }
        if(mPredictionMode != mode){
            mPredictionMode = mode;
        }
        setIMEInputMode();
    }
    
        
    /**
     * While adding a word, disables the keys with codes -4, -3, -15, -23 and -16 and the T9 key;
     * passing false enables them again. Keys absent from the layout are skipped.
     */
    public void	AddWordDisableButtons(boolean flag){
    	
    	mAddWordFlag = flag;
    	
    	Keyboard.Key tmpkey ;
    	
    	tmpkey = mKeyboard.getKey(-4);
    	if( tmpkey != null ){
    		tmpkey.setEnable(!mAddWordFlag);
    	}
    	
    	tmpkey = mKeyboard.getKey(-3);
    	if( tmpkey != null ){
    		tmpkey.setEnable(!mAddWordFlag);
    	}
    	
    	tmpkey = mKeyboard.getKey(-15);
    	if( tmpkey != null ){
    		tmpkey.setEnable(!mAddWordFlag);
    	}
    	
    	tmpkey = mKeyboard.getKey(-23);
    	if( tmpkey != null ){
    		tmpkey.setEnable(!mAddWordFlag);
    	}
    	
    	tmpkey = mKeyboard.getKey(-16);
    	if( tmpkey != null ){
    		tmpkey.setEnable(!mAddWordFlag);
    	}
    	
    	if( mKeyboard.mT9Key != null ){
    		mKeyboard.mT9Key.setEnable(!mAddWordFlag);
    	}
    	
    }
    
    
    protected boolean getPredictionMode(){ 
        return mPredictionMode; 
    }
    
    
    protected boolean getAutoSubstitute(){
        return mAutoSubstitute;
    }

    
    //===================================================================================
    //check SIP layout
    //===================================================================================
	private boolean isQWERTY(){
        // Portrait (0) with SIP 2, or landscape (1) with SIP 0.
        return ( ((	mHTCIMMData.mOrientation == 0 && 
        			mHTCIMMData.mCurrSIP.getSIPData().sipID == 2	)) || ((	mHTCIMMData.mOrientation == 1 && 
        	           mHTCIMMData.mCurrSIP.getSIPData().sipID == 0) ) );    	
	}

	//===================================================================================
	//position adjust
	//===================================================================================
    public class Position{
        /**
         * set returns this so a reused instance, such as tmpPos, can be filled and passed in one
         * expression without allocating per touch.
         */
        int x, y;
        Position set(int posx, int posy){
            x = posx;
            y = posy;
            return this;
        }
    }
    
	protected Position	tmpPos = new Position();	
	
	
    /**
     * Only alphabet keys are adjusted. A touch outside the radius is moved onto the circle along
     * the same direction. For example, centre (50,50), radius 10 and touch (80,50) give x =
     * 30*10/30 + 50 = 60. A touch inside the radius is instead nudged in from the key's edges.
     */
    protected void positionAdjust(Keyboard.Key key, Position pos){
        if(isAlphabet(key)){
            float k_x = (key.x+key.x+key.width)/2.0f;
            float k_y = (key.y+key.y+key.height)/2.0f;
            float xDist = Math.abs(k_x-pos.x);
            float yDist = Math.abs(k_y-pos.y);
            float distancePower2 = xDist*xDist + yDist*yDist;
            if(distancePower2 > mKDB_RgnRadiusPower2){
            	float distance = (float) Math.sqrt(distancePower2);
                pos.x = (int) ((pos.x - k_x) * mKDB_RgnRadius/distance + k_x);
                pos.y = (int) ((pos.y - k_y) * mKDB_RgnRadius/distance + k_y);
            }
            else{
                pos.x = positionAdjustX(key, pos.x);
                pos.y = positionAdjustY(key, pos.y);
            }
        }
    }
    

    /**
     * Moves a point lying within grid size minus 1 pixels of either edge inward by that amount.
     * For example, grid 4 gives 3: with key x 100 and width 40, touch 101 becomes 104 and touch
     * 138 becomes 135. On a key narrower than twice that amount, the left-edge branch wins.
     */
    private int positionAdjustX(Keyboard.Key key, int pos_x){
        int        width = key.width;
        int      start_offset = key.x;
        int      adjust_size = Keyboard.sKDB_GridSize - 1;
        int  pos_x_in_btn   = pos_x - start_offset;
        
        if(pos_x_in_btn < adjust_size){
            pos_x += adjust_size; 
        }    
        else if(pos_x_in_btn >= (width-adjust_size)){
            pos_x -= adjust_size; 
        }
        
        return  pos_x;
    }
    
    
    /**
     * Same rule as positionAdjustX, applied on the vertical axis with key.y and key.height.
     */
    private int positionAdjustY(Keyboard.Key key, int pos_y){
        int        height = key.height;
        int        start_offset = key.y;
        int        adjust_size = Keyboard.sKDB_GridSize - 1;
        int  pos_y_in_btn   = pos_y - start_offset;
        
        if(pos_y_in_btn < adjust_size){
            pos_y += adjust_size; 
        }    
        else if(pos_y_in_btn >= (height-adjust_size)){
            pos_y -= adjust_size; 
        }
        
        return pos_y;
    }
    
    //maps a language index to its Windows locale ID
    static public int GetSysLocale(int lang){
    	int ret;
    	switch (lang) {
    		case 0: ret = 1033; break;//English (US)
    		case 1: ret = 1036; break;//French
    		case 2: ret = 1031; break;//German
    		case 3: ret = 1040; break;//Italian
    		case 4: ret = 3082; break;//Spanish
    		case 5: ret = 1046; break;//Portuguese (BR)
    		case 6: ret = 1049; break;//Russian
    		case 7: ret = 1029; break;//Czech
    		case 8: ret = 1030; break;//Danish
    		case 9: ret = 1053; break;//Swedish
    		case 10: ret = 1044;break;//Norwegian
    		case 11: ret = 1043;break;//Dutch
    		case 12: ret = 1035;break;//Finnish
    		case 13: ret = 1045;break;//Polish
    		case 14: ret = 1025;break;//Arabic
    		case 15: ret = 1055;break;//Turkish
    		case 16: ret = 1048;break;//Romanian
    		case 17: ret = 1032;break;//Greek
    		case 18: ret = 1038;break;//Hungarian
    		// Unknown indexes fall back to 1033.
    		default: ret = 1033; break;//English (US)
    	}
    	return ret;
    }
    
    /**
     * The high byte picks orientation (0x0D for 0, 0x0C otherwise), and the low byte is the
     * locale's low byte. The listed languages reuse 0x09, the low byte of 1033 (0x409). Russian,
     * for example, is 1049 = 0x419, which gives 0x0C19 in landscape.
     */
    protected int getQWKDBnamebyLang(int lang,int orientation){
    	int name = 0;
    	switch (lang) {
		case 0:
			// When this SIPUtils build check is true, languages 0 and 1 both use the 0x07 layouts.
			name = SIPUtils.isOrangeSwissBuild()?
				(orientation == 0 ? 0x0D07 : 0x0C07) :
				(orientation == 0 ? 0x0D09 : 0x0C09);
			break;
		case 1:
			name = SIPUtils.isOrangeSwissBuild()?
				(orientation == 0 ? 0x0D07 : 0x0C07) :
				((orientation == 0 ? 0x0D00 : 0x0C00) | GetSysLocale(lang)&0xff);
			break;
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: 
		case 15:
		case 18:
			name = orientation == 0  ? 0x0D09 : 0x0C09;
			break;
    	default:
    		name = ((orientation == 0  ? 0x0D00 : 0x0C00) | GetSysLocale(lang)&0xff);
    		break;
    	}
    	return name;
    }
    
    public static int get12KDBnamebyLang(int lang){
    	// & binds tighter than |, so only the locale's low byte is ORed in. For example, German
    	// 1031 = 0x407 gives 0x0A07.
    	return (0x0A00 | GetSysLocale(lang)&0xff );
    }
    
    protected int get20KDBnamebyLang(int lang){
    	// Same scheme with prefix 0x0B; an unknown index falls back to 1033 and gives 0x0B09.
    	return (0x0B00 | GetSysLocale(lang)&0xff );
    }

    protected void  clearWCL()
    {   
        // Sends the clear event only when the first mWCLText entry is non-empty.
        if (mHTCIMMData.mWCLText[0].length() > 0){
           sendKeyEvent( 0x7040000);
        }
    }
}
