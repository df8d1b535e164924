/*
 * Shared shift-state and multitap logic for hardware-keyboard input views, with a popup character
 * picker. A Handler subclass tracks the multitap cycle. It commits through internal key events
 * sent to the IME service, either after a 1200 ms timeout or on an explicit Done or PressDel.
 * Shift state lives in mShiftState unless mIsBySIP is set and an EZSIPView is attached; in that
 * case setIMECapMode and getShiftState delegate to that view. startInput must run before
 * doAutoCapCheck, because it captures the input connection and auto-cap mode the check reads.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;

abstract public class EZHWKBView extends View {
	protected static final String TAG = "EZHWKBView";
	protected HTCIMEService mHTCIMM = null;
	protected HTCIMMData mHTCIMMData = null;
	protected static final boolean DEBUG = true; 
	
	// key definitions
	public static final int NOT_A_KEY = -1;

	
    protected int mSIP_ID = 16777216;
    protected int mSIP_LP_ID = 67108864;
    protected int mCurrentKeyCode = NOT_A_KEY;
 
	/**
	 * Timer-driven multitap state. A single message with what 0 is the expiry signal, so removing
	 * it cancels the pending commit.
	 */
	protected class MultiTapHandler extends Handler {
    	private static final int MULTITAP_EXPIRE_TIMEOUT = 1200;
    	protected int mLastMultitapKeyCode = 65535;
    	protected int mMultitapKeyListCurIdx = -1;
    	protected int mMultitapKeyListSize = 0;
    	protected int mLastShiftState = 0;
    	
    	@Override
    	public void handleMessage(Message msg) {
    		// Runs only when the timeout lapses without another KeyDown, Done or PressDel removing
    		// the message first.
    		MultitapDone();
    	}
    	
    	/**
    	 * Advances the index cyclically over mMultitapKeyListSize entries, so with size 3 and the
    	 * initial -1 presses give 0, 1, 2, 0. With size 0 the index stays at 0.
    	 */
    	public void KeyDown() {
    		mMultitapKeyListCurIdx++;
		    if (mMultitapKeyListCurIdx >= mMultitapKeyListSize)
		    	mMultitapKeyListCurIdx = 0;
		    
		    mLastShiftState = mShiftState;
    		// Set timer
    		SetTimer();
    	}
    	
    	/**
    	 * Removing before sending keeps at most one pending expiry, so each press restarts the
    	 * full 1200 ms window from the latest press.
    	 */
    	public void SetTimer() {
			// Reset timer
    		removeMessages(0);
    		sendMessageDelayed(obtainMessage(0), MULTITAP_EXPIRE_TIMEOUT);
    	}
    	
    	/**
    	 * Commits on timeout. A one-shot capital (Shift) is re-evaluated from lowercase, so it
    	 * drops after the letter unless the cursor is still in a caps position.
    	 */
    	public void MultitapDone() {
		    InputConnection ic = mHTCIMM.getCurrentInputConnection();
		    if (ic != null)
		        ic.performPrivateCommand("com.htc.android.htcime.adjustMetaState", null);

		    // enter the pending word
		    sendKeyEvent(119996416);
		    
		    if( mShiftState == shiftState.Shift ){
		        int cap = doAutoCapCheck(shiftState.shift);
		        if( mShiftState != cap )
		        	setIMECapMode(cap, false);
            }
		    // 65535 marks that no multitap key is pending; Done and PressDel reset to the same
		    // value.
		    mLastMultitapKeyCode = 65535;
    	}
    	
    	/**
    	 * Same shift re-evaluation as MultitapDone, but it cancels the timer before committing so
    	 * handleMessage cannot commit a second time.
    	 */
    	public void Done() {
		    if( mShiftState == shiftState.Shift ){
		        int cap = doAutoCapCheck(shiftState.shift);
		        if( mShiftState != cap )
		        	setIMECapMode(cap, false);
            }
		
    		mLastMultitapKeyCode = 65535;
    		removeMessages(0);	    	
	    	sendKeyEvent(119996416);
    	}
    	
    	/**
    	 * Cancels the timer first so the expiry cannot commit a word that this call is deleting.
    	 */
    	public void PressDel()
    	{
	    	mLastMultitapKeyCode = 65535;
	    	removeMessages(0);
	    	// delete the pending word
	    	sendKeyEvent(119996417);
	    }
	}
    
    protected MultiTapHandler mMultiTapHandler = new MultiTapHandler();

    /* Key states */
    protected static final int NORMAL = 0 ;
    protected static final int PRESSED = 1 ;
    protected static final int RELEASED = 2 ;
    protected static final int USED = 3 ;
    protected static final int LOCKED = 4 ;
    
    /**
     * Holds one of the shiftState constants; it is read and written directly only when not
     * delegating to ezsipView.
     */
    protected int mShiftState;
    protected int mSystemCapState;
    protected int mSystemFnState;
    protected int mAutoCapMode;

	protected boolean mShiftbyAutoCap = false;
	
	protected EZSIPView ezsipView = null;
	protected boolean mIsBySIP = true;
	
	/**
	 * shift is the state doAutoCapCheck starts from, Shift is what it returns when the cursor is
	 * in a caps position, and SHIFT always survives that check.
	 */
	public class shiftState
	{
		public final static int shift = 1;
		public final static int Shift = 2;
		public final static int SHIFT = 3;
		public final static int UNKNOWN = 4;
	}
	
	/**
	 * Press transition for a modifier key. NORMAL becomes PRESSED, RELEASED becomes LOCKED, and
	 * LOCKED returns to NORMAL. PRESSED and USED stay as they are, and any unrecognised value is
	 * treated like NORMAL.
	 */
	protected int press(int oldState)
	{
		int nRetVal = oldState;
		if(oldState == PRESSED)
			nRetVal = PRESSED;
		else if(oldState == RELEASED)
			nRetVal = LOCKED;
		else if(oldState == USED)
			nRetVal = oldState;
		else if(oldState == LOCKED)
			nRetVal = NORMAL;
		else
			nRetVal = PRESSED;
		return nRetVal;
	}
	
	/**
	 * PRESSED becomes RELEASED and USED returns to NORMAL; other states are unchanged. Press,
	 * release, then press again gives NORMAL, PRESSED, RELEASED, then LOCKED.
	 */
	protected int release(int oldState)
	{
		int nRetVal = oldState;
		if(oldState == USED)
			nRetVal = NORMAL;
		else if(oldState == PRESSED)
			nRetVal = RELEASED;
		return nRetVal;
	}

	/**
	 * When not delegating, the service is notified only on a change or when forced. The state is
	 * ORed into the low bits, so SHIFT (3) sends 0x7010003.
	 */
	protected void setIMECapMode(int newShiftState, boolean isForce)
	{
		if (mIsBySIP && ezsipView != null) {
		    ezsipView.setIMECapMode(newShiftState, isForce);
		}
		else if( mShiftState != newShiftState || isForce ) {
	    	mShiftState = newShiftState;
	    	// set cap state key event carrying the new shift state
	    	mHTCIMM.sendInternalKeyEvent(0x7010000 | mShiftState);
		}
	}
	
	/**
	 * Reads from the same source that setIMECapMode writes to, so the two stay consistent.
	 */
	public int getShiftState()
	{
		if (mIsBySIP && ezsipView != null)
		    return ezsipView.getShiftState();
		return mShiftState;
	}
	
	public EZHWKBView(Context context) {
		super(context);
	}
	private boolean mPredictionMode = false;
    private boolean mAutoSubstitute = false;
    
    /**
     * Copies the prediction and auto-substitute settings and captures the input connection that
     * later doAutoCapCheck calls query.
     */
    public void startInput() {
 		mPredictionMode = mHTCIMMData.mPredictionMode_Usr;
 		mAutoSubstitute = HTCIMMData.mAutoSubstitute;
 		mInputConnection = mHTCIMM.getCurrentInputConnection();
 		if (mHTCIMMData != null)
 			mAutoCapMode = mHTCIMMData.mAutoCapMode;
 		HTCIMMData.mContentTypePredictionMode = true;		
    }

    protected abstract void setIMEInputMode();
    
	/**
	 * Returns the next shift state without applying it, and clears mForceAutoCapCheck on every
	 * call. With auto-cap off (mode 0) or no connection, it returns currentState, except that
	 * SHIFT is kept. Otherwise it asks the editor for the cursor caps mode of the field's input
	 * type. Modes 1 and 2 give Shift when that value is non-zero, mode 3 forces SHIFT, and other
	 * modes return currentState.
	 */
	protected int doAutoCapCheck(int currentState) {
		if(DEBUG) Log.i(TAG, "doAutoCapCheck, mAutoCapMode =" + mAutoCapMode);
		int nextState = currentState;
		HTCIMMData.mForceAutoCapCheck = false;
		// auto cap disabled
	    if( mAutoCapMode == 0 || mInputConnection == null ) {
	    	if(mShiftState == shiftState.SHIFT) nextState = shiftState.SHIFT;
	    	return nextState;
	    }
	        
		if( mShiftState == shiftState.SHIFT) {
            nextState = shiftState.SHIFT;
		} else {
			// The flag stays true only when the input was shift and the result is Shift. For
			// example, mode 1 with a non-zero caps value yields Shift with the flag true, while a
			// zero value yields shift with the flag false.
			mShiftbyAutoCap = nextState == shiftState.shift ? true : false;
			int cap = mInputConnection.getCursorCapsMode(mHTCIMMData.mInputFieldAttribute.inputType);
	    	if(DEBUG) Log.i(TAG, "doAutoCapCheck cap = " + Integer.toHexString(cap));
            switch( mAutoCapMode ) {
                case 1:
                    if( cap != 0 )
                        nextState = shiftState.Shift;
                    break;
                case 2:
                    if( cap != 0 )
                        nextState = shiftState.Shift;
                    break;
                case 3:
                    nextState = shiftState.SHIFT;
                    break;
            }
            if( mShiftbyAutoCap )
            	mShiftbyAutoCap = nextState == shiftState.Shift ? true : false;
    	}
        return nextState;
	}
	
	/**
	 * A user call stores the preference and keeps the given mode. Otherwise the first matching
	 * condition overrides it: no hardware-QWERTY prediction with imID other than 7 gives false,
	 * the cursor-adapter flag gives false, imID 7 gives true, and either auto-completion flag
	 * gives false. setIMEInputMode runs in every case.
	 */
	protected void setPredictionMode(boolean mode, boolean isUser) {
		if (isUser) {
			mHTCIMMData.mPredictionMode_Usr = mode;
		} else if (!HTCIMMData.mHWQWERTYPrediction && HTCIMMData.mCurrIM.getInputMethodData().imID != 7) {
			mode = false;
		} else if (HTCIMMData.sIsIMECursorAdapter) {
			mode = false;
		} else if (HTCIMMData.mCurrIM.getInputMethodData().imID == 7) {
			mode = true;
		} else if (mHTCIMMData.mIsIMFAutoCompletionPortrait) {
			mode = false;
		} else if (mHTCIMMData.mIsIMFAutoCompletion) {
			mode = false;
		}
		if (mPredictionMode != mode)
			mPredictionMode = mode;
		setIMEInputMode();
	}
	
	protected boolean getPredictionMode() {
        return mPredictionMode;
    }
	
	protected boolean getAutoSubstitute() {
        return mAutoSubstitute;
    }    
    
	/**
	 * Shift-key cycle. shift goes to Shift and SHIFT goes to shift. Shift goes to shift only if
	 * auto-cap produced it, clearing the flag; otherwise it gives UNKNOWN, as do UNKNOWN and any
	 * other value.
	 */
	protected int setShiftCycle(int targetShiftState)
	{
		int nRet = shiftState.UNKNOWN;
		switch(targetShiftState) {
		case shiftState.shift:
			nRet = shiftState.Shift;
			break;
		case shiftState.Shift:
			if( mShiftbyAutoCap ) {
				mShiftbyAutoCap = false;
				nRet = shiftState.shift;
			} else
				nRet = shiftState.UNKNOWN;
			break;
		case shiftState.SHIFT:
			nRet = shiftState.shift;
			break;
		case shiftState.UNKNOWN:
			nRet = shiftState.UNKNOWN;
			break;
		}
		return nRet;
	}
	
	/**
	 * Caps-key cycle. shift and Shift both go to SHIFT, Shift also clearing the auto-cap flag.
	 * SHIFT returns to shift.
	 */
	protected int setShiftCycleByCaps(int targetShiftState)
	{
		int nRet = shiftState.UNKNOWN;
		switch(targetShiftState) {
		case shiftState.shift:
			nRet = shiftState.SHIFT;
			break;
		case shiftState.Shift:
			mShiftbyAutoCap = false;
			nRet = shiftState.SHIFT;
			break;
		case shiftState.SHIFT:
			nRet = shiftState.shift;
			break;
		case shiftState.UNKNOWN:
			nRet = shiftState.UNKNOWN;
			break;
		}
		return nRet;
	}
	
	/**
	 * Popup grid with one button per character of the options string. Choosing a button sends a
	 * key event and dismisses the popup; the cancel button only dismisses.
	 */
	class HtcCharacterPicker extends PopupWindow implements OnClickListener 
	{
		private Button mCancelButton;
	    private LayoutInflater mInflater;
	    private String mOptions;
	    private GridView mGrid;
	    private int mKbID;
	    
	    public HtcCharacterPicker(Context context, View parent, String options, final int kbID){
	        super(context);
	        mOptions = options;
	        mKbID = kbID;
	        // Get layout inflater, it will be used later to create individual
	        // grid item views
	        mInflater = LayoutInflater.from(context);

	        // set up the content view
	        View view = mInflater.inflate(com.htc.R.layout.htc_character_picker, null);
	        
	        // set up adapter pattern
	        mGrid = (GridView) view.findViewById(com.htc.R.id.charPickerGrid);
	        if (mGrid != null) 
	        	mGrid.setAdapter(new OptionsAdapter(EZHWKBView.this.getContext()));
	        
	        // set up cancel button
	        mCancelButton = (Button) view.findViewById(com.htc.R.id.charPickerCancelButton);
	        if (mCancelButton != null)
	        	mCancelButton.setOnClickListener(this);
	        
	        // set up pop up window
	        setBackgroundDrawable(null);
	        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	        setContentView(view);
	    }
	    
	    public void onClick(View view){
	        if (view == mCancelButton){
	            dismiss();
	            return;
	        } else if(view instanceof Button){
	            Button b = (Button) view;
	            CharSequence result = b.getText();
	            // Combines the keyboard ID, the first character of the button text and bit
	            // 0x800000. For example, 'a' (0x61) with kbID 0 gives 0x800061.
	            EZHWKBView.this.sendKeyEvent(mKbID | result.charAt(0) | 0x800000);
	            dismiss();
	        }
	    }
	    
	    @Override  
	    public void dismiss(){
	    	// Both the cancel and the selection paths go through here. A one-shot capital held at
	    	// the first key-down is turned back to lowercase once the picker closes.
	    	if (mFirstDownShiftState == shiftState.Shift)
				setIMECapMode(shiftState.shift, false);
			
			InputConnection ic = mHTCIMM.getCurrentInputConnection();
			if(ic != null)
				ic.performPrivateCommand("com.htc.android.htcime.adjustMetaState", new Bundle());

	        super.dismiss();
	    }
	    
	    /**
	     * Adapter for mapping between a character and a grid view item.
	     */
	    private class OptionsAdapter extends BaseAdapter {
	    	public OptionsAdapter(Context c) {
	        }

	        /**
	         * Inflates a fresh single-character button on every call without reusing convertView.
	         * Each button reports to the picker, so onClick receives it.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	            Button b;
	            b = (Button)mInflater.inflate(com.htc.R.layout.htc_character_picker_button, null);
	            b.setText(String.valueOf(mOptions.charAt(position)));
	            b.setOnClickListener(HtcCharacterPicker.this);
	            return b;
	        }
	        
	        public final int getCount() {
	            return mOptions.length();
	        }

	        public final Object getItem(int position) {
	            return String.valueOf(mOptions.charAt(position));
	        }

	        public final long getItemId(int position) {
	            return position;
	        }
	    }

	}
	
	/**
	 * Read by the picker's dismiss to decide whether to return to lowercase.
	 */
	protected int mFirstDownShiftState = 0;

	protected int mFirstDownFNState = 0;
	
	protected boolean mHasAccent = false;

	String[] mAll_accent_list = null;
	
	protected HtcCharacterPicker mCharPicker = null;
	
	/**
	 * Single route by which multitap commits and picker selections reach the service.
	 */
	protected void sendKeyEvent(int keyID){
		mHTCIMM.sendInternalKeyEvent(keyID);
	}
	
	/**
	 * Set by startInput and read by doAutoCapCheck; a null value makes auto-cap return early.
	 */
	private InputConnection 	mInputConnection;    
}
