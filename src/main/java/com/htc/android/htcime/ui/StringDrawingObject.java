/*
 * Draws one candidate string, optionally with an underlined tail marked by "<" in the raw
 * candidate. The constructor strips the marker and records in pixels where underlining starts,
 * dealOverSize shortens an overlong string with "...", and the two area setters compute offsets
 * that centre the text inside its cell.
 */
package com.htc.android.htcime.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

class StringDrawingObject extends DrawingObject {

    String strDraw;
    int left_;
    float left_start;
    float width;
    
    private static final String UNDERLINE_INDICATOR = "<";
    private static final String ELLIPSIS = "...";
    
    
    private static final int LEADING_LEN = 3;
    private static final int ELLIPSIS_LEN = ELLIPSIS.length();
    public StringDrawingObject (Paint pt, Object Cand, String rawString) {
        super(pt, Cand, rawString);
        strDraw = (String) mCandidate;
        left_ = strDraw.indexOf(UNDERLINE_INDICATOR);
        
        left_start = 0;
        // For "ab<cde" the marker is at 2, the result is "abcd" with the final "e" dropped, and
        // "cd" is drawn underlined starting at the width of "ab".
        if (left_ >= 0) {
            // Drop the indicator and the last character; the part after the indicator is drawn underlined
            strDraw = strDraw.substring(0, left_)+strDraw.substring(left_+1, strDraw.length()-1);
            left_start = pt.measureText(strDraw.substring(0, left_));
        }
        width = mPaint.measureText(strDraw);
    }

    @Override
    public void dealOverSize(int positiveWidthDiff, int positiveHeightDiff) {
        // Estimates an average character width, keeps the first 3 characters, adds "...", and
        // skips enough characters to cover the excess; for "international" at width 130 (10 per
        // character) and an excess of 25, resumeIndex is 3+3+2=8, giving "int...ional".
        // Underlining is dropped.
        int singleCharWidth = Math.max(1, (int)width / Math.max(1, strDraw.length()));
        int resumeIndex = Math.min(strDraw.length(), LEADING_LEN + ELLIPSIS_LEN + positiveWidthDiff/singleCharWidth);
        strDraw = strDraw.substring(0, Math.min(LEADING_LEN, strDraw.length())) + ELLIPSIS + strDraw.substring(resumeIndex);
        left_ = -1;
        width = mPaint.measureText(strDraw);
    }

    @Override
    public void draw(Canvas c, float x, float y)  {
        float realX = x + xOffset;
        float realY = y + yOffset;
        
        if (left_ < 0) {
            c.drawText(strDraw, realX, realY, mPaint);
        } else { 
            c.drawText(strDraw.substring(0, left_), realX , realY, mPaint);
            mPaint.setUnderlineText(true);
            c.drawText(strDraw.substring(left_), realX+left_start, realY, mPaint);   
            mPaint.setUnderlineText(false);   
        }
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public void setCandidateAreaHeight(int height) {
        if (candidateAreaHeight != height) {
            candidateAreaHeight = height;
            // Centres the baseline: with height 40, text size 20 and descent 5, yOffset is
            // (60>>1)-5 = 25.
            yOffset = ((int)(height+mPaint.getTextSize())>>1) - (int)mPaint.descent();
        }
    }

    @Override
    public void setCandidateAreaWidth(int width) {
        if (candidateAreaWidth != width) {
            candidateAreaWidth = width;
            // Centres the text; a 60-pixel string in a 100-pixel cell gets xOffset 20, and a
            // string wider than the cell gets a negative offset.
            xOffset = ((width-(int)this.width)>>1);
        }
    }
}
