/*
 * A text key that switches its text color and background between up, down and disabled looks, and
 * reports touch or trackball presses to an OnDefaultKeyButtonListener. A press sends
 * onKeyButtonDown. A release sends onKeyPress, but only if the key is still pressed, and then
 * onKeyButtonUp. When long press or auto press is enabled, the down event queues a delayed message
 * on an inner Handler; its callback sends onKeyPress and may queue the next message. Release,
 * sliding off the key and trackball actions 2 or 3 remove those messages.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class DefaultKeyButton extends TextView{
	
	private static int MSG_LONG_PRESS_DECTECT 	= 1;
	private static int MSG_AUTO_PRESS			= 2;
	
	/**
	 * Delays in milliseconds on the uptime clock: a long press fires once after 1000, auto repeat
	 * starts after 2000 and then repeats every 200.
	 */
	private static int LONG_PRESS_DELAY_TIME		= 1000;
	private static int AUTO_PRESS_FIRST_DELAY_TIME	= 2000;
	private static int AUTO_PRESS_DELAY_TIME		= 200;
	
	private OnDefaultKeyButtonListener		mOnKeyButtonListener = null;
	private Drawable						mKeyUpBackground = null;
	private Drawable						mKeyDownBackground = null;
	private Drawable						mKeyDisableBackground = null;
	private int								mKeyUpTextColor = 0;
	private int								mKeyDownTextColor = 0;
	private int								mKeyDisableTextColor = 0;
	private boolean							mEnableLongPress = false;
	private boolean							mEnableAutoPress = false;
	/**
	 * Created during field setup, so the delayed messages run on the thread that constructed the
	 * button.
	 */
	private KeyButtonHandler				mIMMHandler = new KeyButtonHandler();
	private Message							mMsg = null;
	private long							mNextTime = 0;

	public DefaultKeyButton(Context context) {
        this(context, null);
	}

    public DefaultKeyButton(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public void setOnKeyButtonListener(OnDefaultKeyButtonListener onKeyButtonListener) {
    	mOnKeyButtonListener = onKeyButtonListener;
    }
    
    public void setKeyUpTextColor(int color) {
    	mKeyUpTextColor = color;
    	this.setTextColor(color);
    }
    
    public void setKeyDownTextColor(int color) {
    	mKeyDownTextColor = color;
    }
    
    public void setKeyDisableTextColor(int color) {
    	mKeyDisableTextColor = color;
    }
    
    public void setKeyUpBackground(Drawable img) {
    	mKeyUpBackground = img;
    	this.setBackgroundDrawable(img);
    }
    
    public void setKeyDownBackground(Drawable img) {
    	mKeyDownBackground = img;
    }
    
    public void setKeyDisableBackground(Drawable img) {
    	mKeyDisableBackground = img;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
    	if(this.isEnabled()) {
	    	switch (me.getAction()) {
	    		case MotionEvent.ACTION_DOWN:
	    			if(mOnKeyButtonListener != null)
	    				mOnKeyButtonListener.onKeyButtonDown(this);
	    			// Long press has priority: with both flags set, only the long-press message is
	    			// queued here, and the handler starts the auto-press chain after it fires.
	    			if(mEnableLongPress) {
	    				mMsg = mIMMHandler.obtainMessage(MSG_LONG_PRESS_DECTECT);
	    				mNextTime = SystemClock.uptimeMillis() + LONG_PRESS_DELAY_TIME;
	    				mIMMHandler.sendMessageAtTime(mMsg, mNextTime);
	    			}
	    			else if(mEnableAutoPress) {
	    				mMsg = mIMMHandler.obtainMessage(MSG_AUTO_PRESS);
	    				mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_FIRST_DELAY_TIME;
	    				mIMMHandler.sendMessageAtTime(mMsg, mNextTime);
	    			}
	    			this.setPressed(true);
	    			break;

	    		case MotionEvent.ACTION_UP:
	    			// If the finger slid off the key, ACTION_MOVE has already cleared the pressed
	    			// state, so lifting there gives no onKeyPress, though onKeyButtonUp is still
	    			// sent.
	    			if (isPressed())
	    				clickButton();
	    			if(mOnKeyButtonListener != null)
	    				mOnKeyButtonListener.onKeyButtonUp(this);
	    			// Both message kinds are removed so no pending long press or repeat fires
	    			// after release.
	    			mIMMHandler.removeMessages(MSG_LONG_PRESS_DECTECT);
	    			mIMMHandler.removeMessages(MSG_AUTO_PRESS);
	    			this.setPressed(false);	    			
	    			break;

	    		case MotionEvent.ACTION_CANCEL:
	    			this.setPressed(false);
	    			break;

	    		case MotionEvent.ACTION_MOVE:
	    			final int x = (int) me.getX();
	    			final int y = (int) me.getY();
	    			final int slop = ViewConfiguration.getTouchSlop();
	    			// The press holds while the finger stays within the touch slop outside the
	    			// bounds; with a slop of 24 and a width of 100, x from -24 to 123 counts as
	    			// inside. Coming back inside presses the key again but queues no new message.
	    			if ((x < 0 - slop) || (x >= getWidth() + slop) || (y < 0 - slop) || (y >= getHeight() + slop)) {
	    				if (isPressed()) {
	    					this.setPressed(false);
			    			mIMMHandler.removeMessages(MSG_LONG_PRESS_DECTECT);
			    			mIMMHandler.removeMessages(MSG_AUTO_PRESS);
	    				}
	    			}
	    			else if(!isPressed()){
	    				this.setPressed(true);
	    			}
	    			break;
	    	}
    	}
    	// Returns true even when disabled, so a disabled key still consumes its touches.
    	return true;
    }
    
    /**
     * Mirrors onTouchEvent for trackball input: action 0 acts as down, 1 as up with a click, and 2
     * or 3 release the press and remove pending messages without a click.
     */
    public void onTrackballEvent(int keyAction) {
    	if(this.isEnabled()) {
	    	switch (keyAction) {
	    		case 0:
	    			if(mOnKeyButtonListener != null)
	    				mOnKeyButtonListener.onKeyButtonDown(this);
	    			if(mEnableLongPress) {
	    				mMsg = mIMMHandler.obtainMessage(MSG_LONG_PRESS_DECTECT);
	    				mNextTime = SystemClock.uptimeMillis() + LONG_PRESS_DELAY_TIME;
	    				mIMMHandler.sendMessageAtTime(mMsg, mNextTime);
	    			}
	    			else if(mEnableAutoPress) {
	    				mMsg = mIMMHandler.obtainMessage(MSG_AUTO_PRESS);
	    				mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_FIRST_DELAY_TIME;
	    				mIMMHandler.sendMessageAtTime(mMsg, mNextTime);
	    			}
	    			this.setPressed(true);
	    			break;

	    		case 1:
	    			if (isPressed())
	    				clickButton();
	    			if(mOnKeyButtonListener != null)
	    				mOnKeyButtonListener.onKeyButtonUp(this);
	    			mIMMHandler.removeMessages(MSG_LONG_PRESS_DECTECT);
	    			mIMMHandler.removeMessages(MSG_AUTO_PRESS);
	    			this.setPressed(false);
	    			break;

	    		case 2:
	    		case 3:
	    			if (isPressed()) {
			    		this.setPressed(false);
		    			mIMMHandler.removeMessages(MSG_LONG_PRESS_DECTECT);
		    			mIMMHandler.removeMessages(MSG_AUTO_PRESS);
			    	}
	    			break;
	    	}
    	}
    }
    
    /**
     * A color of 0 or a null drawable counts as never set, so the current look is kept for that
     * part.
     */
    @Override
    public void setPressed(boolean isPressed) {
    	if(isPressed) {
    		if(mKeyDownTextColor != 0)
    			this.setTextColor(mKeyDownTextColor);
    		if(mKeyDownBackground != null)
    			this.setBackgroundDrawable(mKeyDownBackground);
    	}
    	else {
    		if(mKeyUpTextColor != 0)
    			this.setTextColor(mKeyUpTextColor);
    		if(mKeyUpBackground != null)
    			this.setBackgroundDrawable(mKeyUpBackground);    		
    	}
    	super.setPressed(isPressed);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
    	if(isEnabled) {
    		if(mKeyUpTextColor != 0)
    			this.setTextColor(mKeyUpTextColor);
    		if(mKeyUpBackground != null)
    			this.setBackgroundDrawable(mKeyUpBackground);
    	}
    	else {
    		if(mKeyDisableTextColor != 0)
    			this.setTextColor(mKeyDisableTextColor);    		
    		if(mKeyDisableBackground != null)
    			this.setBackgroundDrawable(mKeyDisableBackground);
    	}
    	super.setEnabled(isEnabled);
    }
    
    private void clickButton() {
    	if(mOnKeyButtonListener != null)
    		mOnKeyButtonListener.onKeyPress(this);
    }

    private class KeyButtonHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// With both flags set and a press at time t, clicks fire at t+1000, then t+3000,
        	// t+3200, t+3400 and so on, until release removes the pending message.
        	if(msg.what == MSG_LONG_PRESS_DECTECT) {
        		clickButton();
        		if(mEnableAutoPress) {
					mMsg = mIMMHandler.obtainMessage(MSG_AUTO_PRESS);
					mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_FIRST_DELAY_TIME;
					mIMMHandler.sendMessageAtTime(mMsg, mNextTime);
				}
        	}
        	else if(msg.what == MSG_AUTO_PRESS) {
        		// Each auto-press message queues the next one, so repeating continues until
        		// removeMessages is called.
        		clickButton();
				mMsg = mIMMHandler.obtainMessage(MSG_AUTO_PRESS);
				mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_DELAY_TIME;
				mIMMHandler.sendMessageAtTime(mMsg, mNextTime);
        	}
        }
    }
}
