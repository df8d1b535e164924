/*
 * A single-line, horizontally scrolling text view that shows the first entry of a '|'-separated
 * candidate string and underlines the part marked with angle brackets. Its pressed look is driven
 * from refreshDrawableState. Pressing switches to the dark frame with white text. Releasing
 * restores the light frame with black text and sends a fixed internal key event through the
 * service. For that reason, init must be called before the first release.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.common.CompressedTextView;

import java.util.regex.Pattern;

/* CompressedTextView with ime related functions */
public class FloatWCL extends CompressedTextView{
	
	public static final int NULL_INDEX = -2;
	
	private static final boolean UNPRESSED = false;
    private static final boolean PRESSED = true;
	
	private static final int PRESSED_BACKGROUND_COLOR = 0xe0ffb000;
	private static final int NON_PRESSED_BACKGROUND_COLOR = 0;
	private static final int SELECTED_TEXT_COLOR = 0xffffffff;
	private static final int NON_SELECTED_TEXT_COLOR = 0xff000000;
	private int mCandsIndex = NULL_INDEX;
	
	private boolean mPressState = UNPRESSED; 
	private int mWidth = 0;
	private String[] mCandidates;
	private HTCIMEService mHTCIMM = null;
	private HTCIMMData mHTCIMMData = null;
	private HTCIMMView mHTCIMMView = null;	
	
	public FloatWCL(Context context) {
		this(context, null);
	}
	
	public FloatWCL(Context context, AttributeSet attrs) {
		super(context, attrs);
    	setClickable(true);
    	setMaxLines(1);
    	setHorizontallyScrolling(true);
    	setFocusableInTouchMode(false);
    	setTextColor(NON_SELECTED_TEXT_COLOR);
    	setBackgroundResource(R.drawable.floatwcl_frame_light);
	}
	
	public void init(HTCIMEService htcime, HTCIMMView successor) {
		mHTCIMM = htcime;
		mHTCIMMData = htcime.getShareData();
		mHTCIMMView = successor;
	}
	
	/**
	 * Splits on '|' and shows only the first piece; for example, "a|b|c" shows "a" and stores all
	 * three. Null or empty input returns false and leaves the view cleared. The charCount argument
	 * is not read.
	 */
	public boolean sendCandsStringToWCL(String candstr, int charCount) {
		clear();
		boolean hasCands = false;
        
		Pattern pt = Pattern.compile("\\|");
    	if(candstr != null && !candstr.equals("")) {
    		hasCands = true;
    		mCandidates = pt.split(candstr);
    		if(mCandidates.length > 0) {
    			setText(underLineEffect(mCandidates[0]));
    			mCandsIndex = 0;
    		}
    	}
        
        return hasCands;
	}
	
	public void clear() {
		setText("");
	}
	
	public void setUnpressed() {
		setBackgroundResource(R.drawable.floatwcl_frame_light);
    	setTextColor(NON_SELECTED_TEXT_COLOR);
    	mHTCIMM.sendInternalKeyEvent(118161408);
	}
	
	public void setPressed() {
		setBackgroundResource(R.drawable.floatwcl_frame_dark);
    	setTextColor(SELECTED_TEXT_COLOR);
	}

	@Override
    public void refreshDrawableState() {
    	super.refreshDrawableState();
    	// Acts only when the pressed state changes, so repeated refreshes do not resend the key
    	// event. Because mPressState starts unpressed, a refresh while not pressed does nothing.
    	if (isPressed() != mPressState) {
    		mPressState = isPressed();
    		if (mPressState == PRESSED) {
    			setPressed();
    		}
    		if (!(mPressState == UNPRESSED)) {
        		return;
    		}
			setUnpressed();
    	}
	}
	
    /**
     * Removes the first '<' and '>' and underlines the text between them. "ab<cd>e" becomes "abcd"
     * with "cd" underlined (span 2 to 4), and the text after '>' is dropped. Input without a
     * well-ordered pair is returned unchanged.
     */
    CharSequence underLineEffect(String src_str) { 
		int autoCmp_Start = src_str.indexOf('<');
		int autoCmp_End = src_str.indexOf('>');
		if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) 
        { 
			src_str = src_str.substring(0, autoCmp_Start) + src_str.substring(autoCmp_Start+1, autoCmp_End); 
			SpannableString span_str = new SpannableString(src_str); 
			span_str.setSpan(new UnderlineSpan(), autoCmp_Start, autoCmp_End-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
			return span_str; 
        } 
        else 
        { 
               return src_str; 
        } 
   }
}
