/*
 * Lays out up to WCV_COUNT candidate words in one TextView as a single spannable buffer, separated
 * by ideographic spaces, and records where each candidate sits so it can be highlighted, moved
 * between rows and hit by touch. setCandidates sizes the text from the view height and visible row
 * count, and wraps rows with a newline in multi-line mode or with space padding up to the width in
 * single-line mode. It fills per-candidate offset, row and x-position arrays that setSelectedIndx,
 * findLineSelection, onTouchEvent and getRowIDofIndx then read. setCandidates reads the view size,
 * visible line count and last-line width and may resize the container, so these are set before it.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Arrays;

public class WordCandsViewEX extends TextView {
	private static final String ELLIPSIS = "...";
	private static final String SPACE = " ";
	private static final String W_SPACE = "\u3000"; // ideographic space, not U+0020
	private static final int LEADING_LEN = 3;
	private static final int NONE_DELIMITER = -1;
	private static final int SELECTED_TEXT_COLOR = Color.BLACK;
	private static final int NON_SELECTED_TEXT_COLOR = Color.BLACK;
	/**
	 * ARGB value: the top byte is the alpha of the highlight behind a selected candidate.
	 */
	private static final int SELECTED_BACKGROUND_COLOR = 0xE680D040;
	/**
	 * Single shared span instances, so removing them before re-adding keeps at most one candidate
	 * highlighted.
	 */
	private static final ForegroundColorSpan F_SELECTED_SPAN = new ForegroundColorSpan(SELECTED_TEXT_COLOR);
	private static final BackgroundColorSpan SELECTED_SPAN = new BackgroundColorSpan(SELECTED_BACKGROUND_COLOR);

	private static final boolean MARK_DEBUG = false;
	
	public static final int NULL_INDEX = -1;
	public static final int WCV_COUNT = 21;

	/**
	 * Per candidate: buffer offset where its text starts, offset where its highlight ends
	 * (exclusive), and the row it was placed on.
	 */
	private int[] mStartPos = new int[WCV_COUNT];
	private int[] mEndDelimeterPos = new int[WCV_COUNT];
	private int[] mRowID = new int[WCV_COUNT];
	private CharSequence[] mCandidates;
	private final SpannableStringBuilder mSpanSB;
	private int mVisibleLineNum = 1;
	private int mViewHeight = 0;
	private int mViewWidth = 0;
	
	private WordCandsListEX mContainer;
	private boolean isMultiLine = false;
	private int mCandsSize = 0;
	private int mRowNum = 0;
	/**
	 * X offset of each candidate within its row; 0 marks a row start. The extra slot and the
	 * Short.MAX_VALUE fill act as a sentinel that stops the row walks in findLineSelection.
	 */
	private short[] accWidths = new short[WCV_COUNT +1];
	/**
	 * When true, layout stops once the visible rows are filled, so later candidates are not
	 * placed.
	 */
	private boolean isFitViewBound = true;
	/**
	 * Width bound used instead of the view width once layout reaches the last visible row.
	 */
	private int mLastLineWidth = 0;
	
	public WordCandsViewEX(Context context) {
		this(context, null);
	}

	public WordCandsViewEX(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setEnabled(true);
		setFocusableInTouchMode(false);
		setTextColor(NON_SELECTED_TEXT_COLOR);
		mSpanSB = new SpannableStringBuilder();
	}

	public void setSelectedIndx(int indx) {
		if (mSpanSB != null && indx >= 0 && indx < mCandsSize) {
			mSpanSB.removeSpan(F_SELECTED_SPAN);
			mSpanSB.removeSpan(SELECTED_SPAN);
			// The span covers only the candidate text, not the delimiter or padding after it.
			int endPos = mEndDelimeterPos[indx];
			int startPos = mStartPos[indx];
			mSpanSB.setSpan(SELECTED_SPAN, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSpanSB.setSpan(F_SELECTED_SPAN, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			super.setText(mSpanSB);
		}
	}

	public void setUnSelected() {
		if (mSpanSB != null) {
			mSpanSB.removeSpan(F_SELECTED_SPAN);
			mSpanSB.removeSpan(SELECTED_SPAN);
			super.setText(mSpanSB);
		}
	}
	
	/**
	 * Multi-line appends one newline and returns 1. Single-line pads with spaces past the bound:
	 * bound 300, width 280, space 6 gives ceil(20/6) = 4 spaces, and the caller carries
	 * 4*6+280-300 = 4 px into the next row.
	 */
	private int fillToNextRow(float currentLineWidth, float delimiterWidth, int widthBound) {
		int appendCount = 1;
		if (isMultiLine) {
			mSpanSB.append("\n");
		} else {
			appendCount = (int) Math.ceil((widthBound - currentLineWidth) / delimiterWidth);
			for (int i = 0; i < appendCount; ++i) {
				mSpanSB.append(SPACE);
			}
		}
		return appendCount;
	}
	
	public void setCandidates(CharSequence[] candidates) {
		mSpanSB.clear();
		mRowNum = 0;
		mCandsSize = 0;
		if (candidates == null || candidates.length == 0) {
			return;
		}
		Arrays.fill(mStartPos, NONE_DELIMITER);
		Arrays.fill(mEndDelimeterPos, NONE_DELIMITER);
		Arrays.fill(accWidths, Short.MAX_VALUE);
		mCandidates = candidates;
		mCandsSize = mCandidates.length;
		// Candidates beyond WCV_COUNT are ignored because the position arrays have that fixed
		// size.
		int limit = Math.min(WCV_COUNT, mCandsSize);
		mCandsSize = limit;
		
		// Example: height 120 with 3 rows gives lineHeight 40, text size 26.4, side padding 6 and
		// a width bound of the view width minus 12.
		float lineHeight = (mViewHeight * 1.0f)/ mVisibleLineNum;
		float textRatio = isMultiLine ? 0.66f : 0.6f; 
		int lr_padding = 0;
		if (isMultiLine) {
			lr_padding = (int)(lineHeight / 6.0f);
		}
		int widthBound = mViewWidth - (isMultiLine ? (lr_padding << 1) : lr_padding); 
		float textSize = lineHeight * textRatio;
		setTextSize(textSize);
		TextPaint tp = getPaint();
		final float wSpaceWidth = tp.measureText(W_SPACE);
		final float spaceWidth = tp.measureText(SPACE);
		final float ellipsisStrWidth = tp.measureText(ELLIPSIS);
		float currentLineWidth = 0;
		int lineCount = 0;
		int j;
		for (j = 0; j < limit; ++j) {
			CharSequence st = candidates[j];
			float mesureWidth = tp.measureText(st.toString());
			// From here on the last-line width stays the bound for the remaining candidates.
			if(lineCount == mVisibleLineNum -1) // last visible row
				widthBound = mLastLineWidth;
			if (((currentLineWidth + mesureWidth) > widthBound)) {
				if (currentLineWidth == 0  || (spaceWidth + mesureWidth) > widthBound) { // too wide: truncate with an ellipsis
					float oneCharWidth = tp.measureText(st.subSequence(0, 1).toString());
					boolean isMultiLine = this.isMultiLine;
					try {
						// Characters to drop are estimated from the first character's width:
						// measure 400, ellipsis 30, bound 300, char 20 (multi-line) gives
						// (130/20)+0.5, truncated to 7.
						int deletCharsNums = (int)(((isMultiLine ? 0 : spaceWidth) + mesureWidth + ellipsisStrWidth - widthBound) / oneCharWidth + 0.5);
						if (currentLineWidth != 0 && j > 0) { // if not first index, flush first
							int appendCount = fillToNextRow(currentLineWidth, spaceWidth, widthBound);
							if (isMultiLine) {
								currentLineWidth = 0;
							} else {
								currentLineWidth = (appendCount * spaceWidth) + currentLineWidth - widthBound;
							}
							++lineCount;
							if (isFitViewBound && lineCount == mVisibleLineNum) {
								mRowNum = lineCount  + (j == limit ? 0 : 1);
								break;
							}
						}
						// keep the leading LEADING_LEN chars, then the ellipsis, then the tail
						st = st.subSequence(0, LEADING_LEN) + ELLIPSIS + st.subSequence(deletCharsNums + LEADING_LEN + 1, st.length());
					} catch (Exception e) {
						Log.e("MARKLIAO", "[WordCandsViewEX::setCandidates]: " + j + ")  st.length()=" + st.length(), e);
					}
					mesureWidth = tp.measureText(st.toString());
				} else { // does not fit on this row: wrap
					int appendCount = fillToNextRow(currentLineWidth, spaceWidth, widthBound);
					if (isMultiLine) {
						currentLineWidth = 0;
					} else {
						currentLineWidth = (appendCount * spaceWidth) + currentLineWidth - widthBound;
					}
					++lineCount;
					if (isFitViewBound && lineCount == mVisibleLineNum) {
						mRowNum = lineCount + (j == limit ? 0 : 1);
						break;
					}
				}
			}
			// accWidths is stored before the candidate's own width is added, so it holds the
			// candidate's left edge.
			mStartPos[j] = mSpanSB.length();
			mSpanSB.append(st);
			mRowID[j] = lineCount;
			accWidths[j] = (short) currentLineWidth;
			currentLineWidth += mesureWidth;
			// Wraps when the following ideographic space would not fit; the end delimiter then
			// sits before any padding.
			if (currentLineWidth + wSpaceWidth	 > widthBound) { // line wrap
				int appendCount = fillToNextRow(currentLineWidth, spaceWidth, widthBound);
				mEndDelimeterPos[j] = mSpanSB.length() - appendCount;
				if (isMultiLine) {
					currentLineWidth = 0;
				} else {
					currentLineWidth = (appendCount * spaceWidth) + currentLineWidth - widthBound;
				}
				++lineCount;
				if (isFitViewBound && lineCount == mVisibleLineNum) {
					mRowNum = lineCount + (j == limit ? 0 : 1);
					// The candidate at j was already placed, so j is advanced to count it in
					// mCandsSize.
					++j;
					break;
				}
			} else { // none line wrap
				mSpanSB.append(W_SPACE);
				mEndDelimeterPos[j] = mSpanSB.length() - 1;
				currentLineWidth += wSpaceWidth;
			}
		}
		// mCandsSize becomes the number of candidates actually placed, which can be fewer than
		// limit when layout stopped at the visible rows.
		mCandsSize = j;
		mRowNum = mRowID[mCandsSize - 1] + 1;
		// Only true in single-line mode when a row filled exactly and fillToNextRow appended
		// nothing; the extra space keeps text after the last highlight end.
		if (mSpanSB.length() == mEndDelimeterPos[limit - 1]) { // trailing blank after the last delimiter
			mSpanSB.append(SPACE);
		}
		if (getLineHeight() != lineHeight) {
			setLineSpacing(0, 1);
			// Extra spacing lifts the TextView line height to the target, e.g. target 40 and
			// natural 34 give 6; the container height then becomes the adjusted line height times
			// the visible rows.
			int x_padding = (int) Math.floor(lineHeight - getLineHeight());
			setLineSpacing(x_padding, 1);
			int top_padding = mViewHeight - getLineHeight() * mVisibleLineNum;
			if (isMultiLine) {
				setPadding(lr_padding,0,lr_padding,5);
			} else {
				setPadding(lr_padding,2,lr_padding,2);
			}
			mContainer.getLayoutParams().height = mViewHeight - top_padding;
		}
		super.setText(mSpanSB);
	}
	
	public int getVisibleLineNum() {
		return mVisibleLineNum;
	}

	public void setVisibleLineNum(int visibleLineNum) {
		this.mVisibleLineNum = visibleLineNum;
		// More than one visible line switches both the wrapping style and the TextView's
		// single-line setting.
		isMultiLine = visibleLineNum > 1;
		setSingleLine(!isMultiLine);
	}

	public int getViewHeight() {
		return mViewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.mViewHeight = viewHeight;
	}

	public int getRowIDofIndx(int index) {
		return (index >=0 && index < mCandsSize) ? mRowID[index] : NULL_INDEX; 
	}

	public int getTotalRowNum() {
		return mRowNum;
	}

	public void clear() {
		mSpanSB.clear();
		mRowNum = 0;
	}

	public void updateText() {
		super.setText(mSpanSB);
	}

	/**
	 * Returns NULL_INDEX in single-line mode or with no selection, -2 when moving down from the
	 * last row, and 0 when moving up from the first row.
	 */
	public int findLineSelection(boolean toNextLine, int mSelectedIndex) {
		int index = NULL_INDEX;
		if (isMultiLine == false || mSelectedIndex == NULL_INDEX) {
			return index;
		}
		int tmpCurrentRow = mRowID[mSelectedIndex];
		if (toNextLine && tmpCurrentRow + 1 == mRowNum)
			return -2;
		else if (!toNextLine && tmpCurrentRow == 0) {
			index = 0;
			return index;
		}
		final int i = toNextLine ? 1 : -1;
		index = mSelectedIndex + i;
		// Going down this lands on the next row's start. Going up from a row start it lands on the
		// previous row's start, because sel-1 is that row's last candidate.
		while (accWidths[index] != 0) { // move to the start of a row
			index += i;
		}
		// Going up from mid-row, the walk above only reached the current row's start, so one more
		// row back is needed.
		if (!toNextLine && accWidths[mSelectedIndex] != 0) { // selection in middle
			--index;
			while (accWidths[index] != 0) { // move to the start of the previous row
				--index;
			}
		}
		if (index == mCandsSize - 1) {
			return index;
		}
		// walk along the row to the candidate horizontally closest to the selection
		int diff0 = Math.abs(accWidths[index] - accWidths[mSelectedIndex]);
		++index;
		int diff1 = Math.abs(accWidths[index] - accWidths[mSelectedIndex]);
		// Distance shrinks along the row and grows once the walk passes the selection's x or hits
		// the next row's 0 or the sentinel. Selection at x 120 over starts 0, 80, 170 gives diffs
		// 120, 40, 50 and returns the one at 80.
		while (diff1 < diff0) {
			diff0 = diff1;
			++index;
			diff1 = Math.abs(accWidths[index] - accWidths[mSelectedIndex]);
		}
		return index - 1;
	}

	public int getViewWidth() {
		return mViewWidth;
	}

	public void setViewWidth(int viewWidth) {
		this.mViewWidth = viewWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float tX = event.getX();
		float tY = event.getY(); 
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			int targetRow;
			if (isMultiLine) {
				// Multi-line maps y to a row: 3 rows, height 120, y 85 gives row 2. Single-line
				// treats each view width of the long line as a row and makes x relative to it.
				targetRow = (int) (mVisibleLineNum * tY/ mViewHeight);
			} else {
				targetRow = (int) (tX / mViewWidth );
			}
			if (!isMultiLine) {
				tX -= mViewWidth * targetRow;
			}
			int tI = 0;
			while (tI < mCandsSize && mRowID[tI] != targetRow) {
				++tI;
			}
			if (tI < mCandsSize) {
				// Stops on the first candidate starting past the touch; stepping back one gives
				// the candidate containing it.
				while (tI < mCandsSize && mRowID[tI] == targetRow && tX > accWidths[tI]) {
					++tI;
				}
				tI = (tI > 0) ? tI - 1 : tI;
				TextPaint tp = getPaint();
				// The hit must fall within the candidate plus its trailing ideographic space, or
				// the touch is ignored.
				if (mRowID[tI] == targetRow && accWidths[tI] + tp.measureText(mCandidates[tI] + W_SPACE) > tX) {
					setSelectedIndx(tI);
					mContainer.setSelectionWithoutScroll(tI);
				}
			}
			break;
		default:
			break;
		}
		// Always passed on so the TextView still handles the event as a click.
		return super.onTouchEvent(event);
	}

	public WordCandsListEX getContainer(){
		return mContainer;
	}
	
	public void setContainer(WordCandsListEX container){
		this.mContainer = container;
	}

	public boolean isFitViewBound() {
		return isFitViewBound;
	}

	public void setFitViewBound(boolean isFitViewBound) {
		this.isFitViewBound = isFitViewBound;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public int getCandsSize(){
		return mCandsSize;
	}

	public void setLastWidth(int width){
		mLastLineWidth = width;
	}
}
