package com.htc.android.htcime.ezsip.common;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This class is application specific and not a generic view.
 * It uses different method to cut down text content and different view measure method.
 * Customized for KeyboardView specific applications.
 */
public class CompressedTextView extends TextView {
    private static final String DOTS = "...";
    private static final int DOTS_LENGTH = DOTS.length();
    private static final boolean localLOGV = false;

    private boolean textCompressed = false;

    private String mWord;
    private CharSequence mInputWord;

    /**
     * With this default, no text is compressed until setWidthConstrain is called.
     */
    private int mMaximunWidth = Integer.MAX_VALUE;
    private int mHeadPartLength = 3;
    private int mCutCharCount;

    private String mHeadPart;
    private String mTailPart;

    /** Constructor: Pass the context, attributes and default style to the super class. */
    public CompressedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Constructor: Pass the context, attributes to the super class. */
    public CompressedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Constructor: Pass the context to the super class. */
    public CompressedTextView(Context context) {
        super(context);
    }

    /**
     * Measures the width of the TextView's content area.
     */
    public void measure(){
        Paint paint = this.getPaint();
        // This sets only the width: the text width plus left and right padding, never below the
        // suggested minimum width.
        int w = (int)((TextPaint)paint).measureText(mWord)
                            + mPaddingLeft
                            + mPaddingRight;
        w = (getSuggestedMinimumWidth()>w)?
                            getSuggestedMinimumWidth() : w;
        setMeasuredDimension(w, getMeasuredHeightAndState());
    }

    /**
     * Set the word and cut off extra characters to fit in measured width.
     * Cut off procedure:
     *   1. Insert dots after the head part.
     *   2. Cut characters after the dots while the measured width exceeds the limit.
     *   3. Put characters back while the measured width is under the limit.
     *   4. Remove the last character put back.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Reset on every call, so a text that fits clears the compressed state left by the
        // previous one.
        textCompressed = false;

        mWord = text.toString();
        mInputWord = text;

        measure();

        if (mMaximunWidth < getMeasuredWidth()) {
            int mWordLength, mWordWidth;
            textCompressed = true;

            // The text must hold at least mHeadPartLength characters here, or substring throws.
            mHeadPart = mWord.substring(0, mHeadPartLength);
            mTailPart = mWord.substring(mHeadPartLength);
            mHeadPart += DOTS;
            mWord = mHeadPart + mTailPart;
            measure();

            // once over the limit, measure more carefully for cutoff point
            while (mMaximunWidth < getMeasuredWidth() && mTailPart.length() > 0) {
                mWordLength = mWord.length();
                mWordWidth  = getMeasuredWidth();
                // Cut the overflow's share of the characters, at least 1, right after the dots. A
                // 20-character word measuring 200 px against a 150 px limit cuts (50*20)/200 = 5.
                mCutCharCount = Math.min(Math.max(
                        (mWordWidth - mMaximunWidth)
                            * mWordLength
                            / mWordWidth, 1), mTailPart.length());
                mTailPart = mWord.substring(mHeadPartLength + DOTS_LENGTH + mCutCharCount);
                mWord = mHeadPart + mTailPart;
                measure();
            }

            // put characters back while there is room
            mCutCharCount = text.length() - mWord.length();
            // Each pass restores one more character in front of the tail until the width reaches
            // the limit.
            while (mMaximunWidth > getMeasuredWidth()) {
                mCutCharCount --;
                mTailPart = mInputWord.toString().substring(mHeadPartLength + DOTS_LENGTH + mCutCharCount);
                mWord = mHeadPart + mTailPart;
                measure();
            }

            // remove the last character put back
            mCutCharCount = Math.min(mCutCharCount + 1,
                    mInputWord.length() - mHeadPartLength - DOTS_LENGTH);
            mTailPart = mInputWord.toString().substring(mHeadPartLength + DOTS_LENGTH + mCutCharCount);
            mWord = mHeadPart + mTailPart;
            measure();
        }

        if (textCompressed) {
            super.setText(mWord, type);
        } else {
            super.setText(mInputWord, type);
        }
    }

    /**
     * Set the maximun display width for the textview.
     * @param width - Maximum width of current TextView.
     */
    public void setWidthConstrain(int width){
        mMaximunWidth = width;
    }

    /**
     * Set length of kept lead characters, default is 3
     * @param length - Length of lead characters of a word to keep.
     */
    public void setHeadPartLength(int length) {
        mHeadPartLength = length;
    }

    /**
     * Check if current text has been shortened.
     */
    public boolean isTextCompressed() {
        return textCompressed;
    }

    /**
     * Get the original text
     */
    @Override
    public CharSequence getText() {
        // This returns the uncompressed input, not the shortened text on display.
        return mInputWord;
    }
}
