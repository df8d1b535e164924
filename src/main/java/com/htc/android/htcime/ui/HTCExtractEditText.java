/*
 * Publishes where the cursor is drawn in this extracted editor into the running input method
 * service's shared data. Each draw pass works out the cursor rectangle in window coordinates, and
 * only when it changes does it store a cursor position and decide whether to start a new composing
 * position and show WCL bar 0. The constructor requires a service instance to exist already. The
 * view also passes its context menu to the shared data and forces password masking for one phone
 * input type.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.ExtractEditText;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.HTCIMMView;

public class HTCExtractEditText extends ExtractEditText {
    /** which offset the touchable range from top */
	private static int sSTATUS_BAR_HEIGHT = 0;
    private HTCIMEService mHTCIMM = null;
    private HTCIMMData mData = null;
	private HTCIMMView mHTCIMMView = null;
	private Rect mCursorRect = null;
	// The cursor line's rectangle in window coordinates, and this view's place in the window.
	private final Rect mCursorRectInWindow = new Rect();
	private final int[] mLocation = new int[2];

	public HTCExtractEditText(Context context) {
		this(context, null);
	}

	public HTCExtractEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A service instance must already exist when this view is created.
		mHTCIMM = HTCIMEService.peekInstance();
		mData = mHTCIMM.getShareData();
        mCursorRect = new Rect();
        // The value is read from the platform's status_bar_height dimension; because the field is
        // static, every instance uses the value read by the most recently constructed view.
        sSTATUS_BAR_HEIGHT = context.getResources().getDimensionPixelOffset(
                context.getResources().getIdentifier("status_bar_height", "dimen", "android"));
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getFocusedRect gives view coordinates that include scrolling, so adding the window
        // location and subtracting the scroll yields window coordinates: location y 100, scroll y
        // 30 and rect top 200 give a top of 270.
        getFocusedRect(mCursorRectInWindow);
        getLocationInWindow(mLocation);
        mCursorRectInWindow.offset(mLocation[0] - getScrollX(), mLocation[1] - getScrollY());
        // When the cursor has not moved, a redraw changes nothing in the shared data.
        if (!mCursorRect.equals(mCursorRectInWindow)) {
            mCursorRect.set(mCursorRectInWindow);
            mData.mExtractCursorPos.set(mCursorRect);
            if (mData.mOrientation == Configuration.ORIENTATION_PORTRAIT && 
            		HTCIMMData.sModelID == 5) {
            	mData.mExtractCursorPos.offset(0, 0);
            } else {
            	mData.mExtractCursorPos.offset(0, sSTATUS_BAR_HEIGHT);
            }
            // Widening by one pixel keeps a zero-width cursor rectangle from counting as empty in
            // the isEmpty test below.
            mData.mExtractCursorPos.right++;

       		// An existing composing position is kept only while a word is being edited and the
       		// cursor stays on the same row, judged by equal bottoms.
       		if (!mData.mExtractComposingPos.isEmpty() && 
       			HTCIMMData.mCurrIM.getInputMethodData().imEditWordLen != 0 &&
       			mData.mExtractCursorPos.bottom == mData.mExtractComposingPos.bottom) {
				// composing will only change by the cursor movement in the same
				// row
				// when composition exist
				return;
       		} else {
       			// new composition
           		mData.mExtractComposingPos.set(mData.mExtractCursorPos);
           		mData.mExtractComposingPos.right++;
           		
           		// whether show WCL when compose start
           		mHTCIMMView = mHTCIMM.mHTCIMMView;
        		// Bar 0 is shown only when its first text is non-empty and the view reports it as
        		// visible.
        		if (! mData.mWCLText[0].equals("") && 
        			mHTCIMMView.getWCLVisible_ID(0)) {
        			mHTCIMMView.showWCLBar(0);
        		}
       		}
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
    	super.onCreateContextMenu(menu);
    	mData.mExactViewMenu = menu;
    }
    
    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        // Masking with 0xfff ignores flag bits, so only the exact pairing of the phone class with
        // the password variation gets password dots.
        if ((type&0xfff) == (InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD))
        	setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
