/*
 * Shows a horizontal candidate bar for the input method. setSuggestions splits a delimited string
 * into at most six candidates, measures them with the shared Paint, and tweakWidth shortens, drops
 * or widens them so the visible ones fill mMaxWidth. draw centres those cells, records each cell's
 * x and width, works out which cell mTouchX falls on, and paints a trailing dropdown or add-word
 * button. Touch, long-press and D-pad handlers change the selection and drag state and report
 * results through the CVEventListener with the event codes declared at the top. setService must
 * come first, because dimensions, suggestions, drawing and touch all read the shared data object,
 * and updateDimension supplies the mMaxWidth and MIN_WIDTH that width fitting uses.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.SIPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Layout results live in fields that draw fills in, so calling draw with a null canvas acts as a
 * hit-test pass that updates the selection fields without painting anything.
 */
public class CandidateView extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "CV";

    /* Events sent to the IMM */
    public static final int KEY_EVENT_SELCANDWORD = 2; // IMM key event for selected candidate word pressed.
    public static final int CLICK_ON_BUTTON       = 0; // IMM event for pressed dropdown button in WCL
    public static final int KEY_EVENT_SETWCLINDEX = 3; // IMM events for update current selection index
    public static final int KEY_EVENT_SETNWPWCLINDEX = 5; // IMM events for update current selection index in network WCL
    public static final int KEY_EVENT_WCLBAR_SELECTION_AT_BTN = 4; // IMM events for selection at dropdown/addword button
    public static final int UPDATE_POSITION_Y = 1; // IMM event for the vertical drag offset

    /**
     * Sets the size of mWordWidth and mWordX, which are indexed by candidate position;
     * setSuggestions keeps at most six candidates, so indices stay far below this limit.
     */
    private static final int MAX_SUGGESTIONS = 32;

    private static final boolean SCROLL_ENABLED = false;
    private static final int SCROLL_PIXELS = 20;

    /**
     * Not final: updateDimension overwrites this static on every call, so every instance shares
     * the last computed value.
     */
    private static int MIN_WIDTH = 56;
    /**
     * Replaced in the constructor by the intrinsic width of the dropdown drawable; both button
     * drawables and all width sums use it.
     */
    private static int BUTTON_WIDTH = 40;

    /**
     * Horizontal margin on each side of a candidate's text, so a cell is at least text width plus
     * 16 pixels.
     */
    private static final int X_GAP = 8;

    /**
     * Set by loadConstant before the Paint is created; it is also passed as the font size to the
     * preview popup.
     */
    private static float sPaintFontSize = 0;
    /**
     * A touch x of -1 never falls inside any cell, because cells start at x >= 0 when nothing is
     * scrolled, and it never reaches the button either, so draw finds no hit.
     */
    private static final int OUT_OF_BOUNDS = -1;

    /**
     * Only a placeholder initial value; the constructor replaces it with a fresh list before
     * setSuggestions can clear it.
     */
    private static final List<CandidateMetaData> EMPTY_LIST = new ArrayList<CandidateMetaData>();
    private static final String DOTS = "...";
    /**
     * Number of leading characters that text compression keeps before the "..." marker.
     */
    private static final int HEAD_LENGTH = 3;

    private CVEventListener mCB;
    private HTCIMMView  mHTCIMMView;
    private HTCIMMData  mHTCIMMData;
    private List<CandidateMetaData> mSuggestions = EMPTY_LIST;
    private boolean mTypedWordValid;
    private boolean mHaveMinimalSuggestion;
    private Rect mBgPadding;
    private int mTargetScrollX;

    private int mWCLID = 0;

    private int mTotalWidth;
    private int mAccumWidth;

    /**
     * Cell widths indexed by candidate. draw writes an entry only while it is zero, so the first
     * width drawn stays until clear() zeroes the array.
     */
    private int[] mWordWidth = new int[MAX_SUGGESTIONS];
    /**
     * Left x of each drawn cell in view coordinates; D-pad centre and the scroll helpers read it
     * back.
     */
    private int[] mWordX = new int[MAX_SUGGESTIONS];

    /* flag define for virtual button */
    private boolean   mShowDropdown;
    private Drawable  mDropdownButton;
    private Drawable  mAddWordButton;
    /**
     * Drawable state applied to the button on every draw; setButton must supply it before the
     * first draw or the D-pad handlers run.
     */
    private int[] mButtonStateSet;
    /**
     * Recomputed by each draw with a canvas from the current touch x; ACTION_UP reads it to tell a
     * button tap from a word tap.
     */
    private boolean   mPressedAtButton;
    /**
     * True while D-pad focus sits on the button after moving right past the last visible word.
     */
    private boolean   mSelectionAtButton;

    /**
     * Y position at ACTION_DOWN; while dragging, each move reports y minus this value.
     */
    private int downY = 0;

    /* Vibration */
    private Vibrator  mVibrator;

    /**
     * Vibration pattern passed to the utility call when a long press starts a drag.
     */
    private long[]    mVibratorPattern = { 1,75 };

    /* line drawing */
    private int mDescent;
    /**
     * Reset to -1 at the start of each draw and set to the cell under the touch; ACTION_UP commits
     * this index.
     */
    private int mCurrentTouchWordIndex;
    /**
     * -1 means no selection; it is set from the best-candidate index, from D-pad moves or from
     * touch hits.
     */
    private int         mSelectedIndex;
    private int         mTouchX = OUT_OF_BOUNDS;
    private Drawable    mCandidateBackground;
    private Drawable    mWCLBitmap;
    private Drawable    mWCLBarBackground;
    private Paint       mPaint;
    private boolean     mScrolled;
    private CharSequence  mSelectedString;
    private int         mHeight;
    private boolean     mShowingCompletions;
    private GestureDetector mGestureDetector;

    /**
     * Length of the visible prefix of mSuggestions. It caps D-pad right moves and is copied to the
     * input method's selection limit.
     */
    private int mVisibleCount; // number of visible words.

    private boolean mIsBeingDragged = false;
    protected boolean mIsDragged = false; // set to true when draggable is activated and cleared by clearDragged()
    /**
     * Controls whether a long press may start a drag; the public setDragStatus(boolean) changes
     * it.
     */
    private boolean mAbleToDrag = true;

    /**
     * Pixel width available for candidate cells: display width minus button, padding and the right
     * reserve.
     */
    private int mMaxWidth;
    private int mRSpaceReserve;
    /**
     * Drawable state given to the first candidate when it is neither focused nor selected.
     */
    private static final int[] FIRST_STATE_SET = { android.R.attr.state_first };

    /**
     * When false, the constructor creates no popup or PreviewInfo, and every preview method
     * returns before touching them.
     */
    private boolean mIsShowPreview = false;

    private PreviewWindow mPreview;
    private PreviewInfo mPreviewInfo;

    /**
     * Geometry and index of the cell waiting to be previewed. mUpdate is set when a new pressed
     * cell is found and cleared once the popup is shown or dismissed, so each cell is shown only
     * once.
     */
    private class PreviewInfo {
        int x;
        int y;
        int mCutIdx;
        int mWidth;
        int mHeight;
        boolean mUpdate = false;
    }

    /**
     * One candidate plus its layout. candidateStr holds the displayed text after markers are
     * removed or the text is shortened, wordWidth is its measured text width, areaWidth is the
     * cell width, and visible is set by tweakWidth for a prefix of the list.
     */
    private class CandidateMetaData {
        String  candidateStr;
        int     areaWidth;
        float   wordWidth;
        Boolean visible = false;

        Boolean hasUnderLine = false;
        String  subStrLeft;
        String  subStrRight;
        float   subStrLeftWidth;

        Boolean hasScaleX = false;
        float   scaleRatio;

        Boolean textCompressed = false;

        public CandidateMetaData(String str) {
            candidateStr = str;
        }

        /**
         * Marks the text between '<' and '>' for underlining. For "ab<cd>", start is 2 and end is
         * 5, giving subStrLeft "ab", subStrRight "cd" and displayed text "abcd". If '>' is absent,
         * end is -1 and nothing changes; any text after '>' is not kept.
         */
        public void setUnderLine( String alltext, Paint paint, int iStartIdx, int iEndIdx ) {
            if ( iEndIdx >= iStartIdx ) {
                hasUnderLine = true;
                subStrLeft = alltext.substring( 0, iStartIdx );
                subStrRight = alltext.substring( iStartIdx + 1, iEndIdx ); // cut off '<>'
                subStrLeftWidth = paint.measureText(subStrLeft);
                candidateStr = subStrLeft + subStrRight; // omit '<>'
            }
        }

        /**
         * Narrows the cell to newWidth and scales the text to match, leaving it unchanged if
         * newWidth is not smaller. For areaWidth 200 and newWidth 150, the ratio is 0.75 and a
         * wordWidth of 184 becomes 138; draw then applies the ratio through setTextScaleX.
         */
        public void setScaleX( int newWidth ) {
            if ( newWidth < areaWidth ) {
                hasScaleX = true;
                scaleRatio = (float)newWidth / (float)areaWidth;
                areaWidth = newWidth;
                wordWidth *= scaleRatio;
                if ( hasUnderLine ) {
                    subStrLeftWidth *= scaleRatio;
                }
            }
        }

        /**
         * Must run after setUnderLine so the markers are not measured. A 30-pixel word gives 30 +
         * 16 = 46, which is raised to MIN_WIDTH (for example 109).
         */
        public void computeWidth( Paint paint ) {
            wordWidth = paint.measureText(candidateStr);
            areaWidth = (int) wordWidth + X_GAP*2;
            areaWidth = areaWidth > MIN_WIDTH ? areaWidth : MIN_WIDTH;
        }

        /**
         * Shortens the text when it is wider than width minus both margins, and only then sets the
         * cell to exactly width. Otherwise the cell keeps its measured width.
         */
        public boolean isTextCompressed( int width ) {
            float newTextWidth = width - X_GAP*2;
            if ( wordWidth > newTextWidth ) { // needs to cut
                doTextCompress( newTextWidth );

                areaWidth = width;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Turns the text into head + "..." + tail. For a 20-character word 200 pixels wide, a
         * target of 120 and dots 15 pixels wide, 95 pixels must go; at an average of 10 per
         * character the first guess is 9 characters, and the loop then removes more until the
         * measured cut reaches 95 pixels.
         */
        private void doTextCompress( float newTextWidth ) {
            // put string to the format "$$$...&&&"
            textCompressed = true;
            // subStrLeft and subStrRight now hold the head and tail, so draw must not treat them
            // as underline parts, or it would underline the tail.
            hasUnderLine = false; // no under line for text compressing
            Paint paint = mPaint;

            // keep some first characters intact
            subStrLeft = candidateStr.substring( 0, HEAD_LENGTH );
            subStrLeft += DOTS;
            float dotsWidth = paint.measureText(DOTS);

            // calculate how many substring should be eliminated
            float needCutting = (wordWidth + dotsWidth) - newTextWidth;

            // calculate roughly how many substring should be eliminated
            float avgWidth = wordWidth/candidateStr.length();
            // First guess from the average character width; the loop below corrects it with real
            // measurements, because proportional fonts vary.
            int cutNumber = (int)(needCutting/avgWidth);
            // Keeps the cut end within the string so the substring call stays in range.
            if ( cutNumber > candidateStr.length()-HEAD_LENGTH ) {
                cutNumber = candidateStr.length()-HEAD_LENGTH;
            }
            String cutedStr = candidateStr.substring( HEAD_LENGTH, cutNumber+HEAD_LENGTH );

            // eliminates characters one by one until enough width is cut
            while ( cutNumber < candidateStr.length()-HEAD_LENGTH && paint.measureText(cutedStr) < needCutting ) {
                cutNumber++;
                cutedStr = candidateStr.substring( HEAD_LENGTH, cutNumber+HEAD_LENGTH );
            }
            // The tail begins right after the characters being removed.
            subStrRight = candidateStr.substring(cutNumber+HEAD_LENGTH);

            candidateStr = subStrLeft + subStrRight;
            // Measured again so that draw centres the shortened text correctly.
            wordWidth = paint.measureText(candidateStr);
        }
    }

    /**
     * Receives an event code with one integer: a candidate index, -1 for a button action, or a
     * vertical drag offset.
     */
    public interface CVEventListener {
        public void eventProcess_I(int evtID, int pos);
    }

    /**
     * Order matters: loadConstant sets the font size the Paint then uses, and BUTTON_WIDTH is read
     * from the dropdown drawable before both button bounds are set from it.
     */
    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadConstant(context);
        // define WCL bar components
        mWCLBarBackground = context.getResources().getDrawable(R.drawable.wcl_frame);
    	// The frame is the view background and is also drawn by hand in draw, sized to mAccumWidth
    	// and offset to centre it.
    	setBackgroundDrawable(mWCLBarBackground);

        mCandidateBackground = context.getResources().getDrawable(R.drawable.candidates_background);
        mDropdownButton = context.getResources().getDrawable(R.drawable.wcl_dropdown_button);
        BUTTON_WIDTH = mDropdownButton.getIntrinsicWidth();
        mDropdownButton.setBounds(0, 0, BUTTON_WIDTH, mDropdownButton.getIntrinsicHeight());
        mAddWordButton = context.getResources().getDrawable(R.drawable.wcl_addword_button);
        mAddWordButton.setBounds(0, 0, BUTTON_WIDTH, mAddWordButton.getIntrinsicHeight());

        LayoutInflater inflate =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mPaint = new Paint();
        mPaint.setColor(0xFF000000);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(sPaintFontSize);
        mPaint.setStrokeWidth(0);
        // The descent is stored once and used by draw to place the text baseline.
        mDescent = (int) mPaint.descent();
        // Only long press is acted on: it starts a drag when allowed and redraws. onScroll simply
        // defers to the default.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent me) {
                if(mAbleToDrag)
                    setDragStatus();
                invalidate();
            }
        });
        setHorizontalFadingEdgeEnabled(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setDrawingCacheEnabled(true);
        setWillNotCacheDrawing(false);
        // Writes View's scroll field directly; draw and the scroll helpers read it as the current
        // offset.
        mScrollX = 0;

        if(mIsShowPreview){
        	mPreview = new PreviewWindow(context);
        	mPreviewInfo = new PreviewInfo();
        }
    	mSuggestions = new ArrayList<CandidateMetaData>();
    }

    void loadConstant( Context context ) {
        // load constant (common)
        sPaintFontSize = context.getResources().getDimension( R.dimen.CV_PaintFontSize);
    }

    /**
     * Must be called before any layout, drawing or touch handling, because those read display
     * sizes, the SIP, the input method and the WCL indices from the shared data object.
     */
    public void setService(HTCIMEService htcime, HTCIMMView imm) {
        mHTCIMMView = imm;
        mHTCIMMData = htcime.getShareData();
    }

    public void setCallBack(CVEventListener cb) {
        this.mCB = cb;
    }

    @Override
    public int computeHorizontalScrollRange() {
        // mTotalWidth is set at the end of each draw to the right edge of the button.
        return mTotalWidth;
    }

    /**
     * Height of the bar background drawn in draw, which can differ from the view's height.
     */
    public void setHeight(int h) {
        mHeight = h;
    }

    /**
     * Example: display 480 wide, button 40, no padding or reserve gives mMaxWidth 440; in portrait
     * MIN_WIDTH = 440/4 - 1 = 109. On an 800-wide landscape display, 760/6 gives 126, so MIN_WIDTH
     * = 125.
     */
    public void updateDimension() {
        mMaxWidth = mHTCIMMData.mDisplayWidth - BUTTON_WIDTH - mPaddingLeft - mPaddingRight - mRSpaceReserve;
        // a quarter of the width in portrait, a sixth in landscape
        float divisor = mHTCIMMData.mDisplayHeight > mHTCIMMData.mDisplayWidth ? 4.0f : 6.0f;
        MIN_WIDTH = (int) (mMaxWidth / divisor) - 1;
    }

    public void updatemRSpaceReserve(int rMost) {
        mRSpaceReserve = rMost;
    }

    @Override
    public void draw(Canvas canvas) {
    	if(mIsBeingDragged && mIsShowPreview){
        	dismissPreview();
        }
        mTotalWidth = 0;

        if (mSuggestions == null) return;

        int height = getHeight() - mPaddingTop - mPaddingBottom;
        if (mBgPadding == null) {
            mBgPadding = new Rect(0, 0, 0, 0);
            if (mWCLBarBackground != null) {
                mWCLBarBackground.getPadding(mBgPadding);
            }
        }

        //calculate the start x position, to center the WCL
        int delta =mHTCIMMData.mDisplayWidth - mAccumWidth - BUTTON_WIDTH;
        // Example: display 480, mAccumWidth 300 and button 40 leave 140, so the bar starts at 70;
        // a negative gap is clamped to 0.
        int startPos = ( delta / 2 );
        if(startPos < 0) startPos = 0;
        if (canvas != null && mWCLBarBackground != null) 
        {
            mWCLBarBackground.setBounds(0, 0,mAccumWidth, mHeight);
            canvas.translate(startPos, 0);
            mWCLBarBackground.draw(canvas);
            canvas.translate(-startPos, 0);
        }
        int x = startPos + mPaddingLeft;
        final int count = mSuggestions.size();
        final int fullWidth = getWidth() - mPaddingLeft - mPaddingRight;
        final Rect bgPadding = mBgPadding;
        final Paint paint = mPaint;
        final int touchX = mTouchX;
        final int scrollX = mScrollX;
        final boolean scrolled = mScrolled;
        final boolean typedWordValid = mTypedWordValid;

        // Centres the text vertically: with height 60, text size 24 and descent 5, the baseline is
        // (60 + 24 - 5) / 2 = 39.
        final int y = (int) (getHeight() + mPaint.getTextSize() - mDescent) / 2;
        mCurrentTouchWordIndex = -1;

        float textXOffset;
        for (int i = 0; i < count; i++) 
        {
            CandidateMetaData candidateData = mSuggestions.get(i);
            // tweakWidth marks visible only a leading run of candidates, so the first invisible
            // one ends the loop.
            if ( !candidateData.visible ) {
                break;
            }
            CharSequence suggestion = candidateData.candidateStr;
            if (suggestion == null) continue;
            int wordWidth = candidateData.areaWidth;

            // if there is no stored word width yet, use the candidate area width
            if ( mWordWidth[i] == 0 ) {
                mWordWidth[i] = wordWidth;
            }

            mWordX[i] = x;

            // get selected string
            if (touchX + scrollX >= x && touchX + scrollX < x + wordWidth && !scrolled && !mIsBeingDragged) {
                mSelectedString = suggestion;
                mSelectedIndex = i;
                mCurrentTouchWordIndex = i;
            }

            int[] state;
            // When the typed-word flag is set, the first cell is always drawn in focused style,
            // and pressed style only while it is being touched.
            if (i == 0 && typedWordValid) { // first string, typed word
                paint.setColor(Color.WHITE);

                if( isPressed() && mCurrentTouchWordIndex==i ) 
                {
                    state = PRESSED_FOCUSED_STATE_SET;
                    if(mIsShowPreview && mPreviewInfo.mCutIdx != mSelectedIndex){
                    	updatePreviewInfo(x, y, wordWidth, height, mSelectedIndex, true);
                    }					
                } else {
                    state = FOCUSED_STATE_SET;
                }
            }
            else if( mSelectedIndex == i && !mIsBeingDragged && !mSelectionAtButton ) 
            {
                paint.setColor(Color.WHITE);

                if( isPressed() ) {
                    state = PRESSED_SELECTED_STATE_SET;
                    //preview
                    if(mIsShowPreview && mPreviewInfo.mCutIdx != mSelectedIndex){
                    	updatePreviewInfo(x, y, wordWidth, height, mSelectedIndex, true);
                    }
                } else {
                    state = SELECTED_STATE_SET;
                }
            } else {
                paint.setColor(Color.BLACK);
                if (i == 0){
                    state = FIRST_STATE_SET;
                } else {
                    state = EMPTY_STATE_SET;
                }
            }

            // draw the selected candidate background
            if (canvas != null) {
                canvas.translate(x, mPaddingTop);
                mCandidateBackground.setState(state);
                mCandidateBackground.setBounds(0, 0, wordWidth, height);
                mCandidateBackground.draw(canvas);
                canvas.translate(-x, -mPaddingTop);
            }

            // The Paint is shared by all cells, so any scale set here is reset to 1.0 after the
            // text is drawn.
            if ( candidateData.hasScaleX ) {
                paint.setTextScaleX( candidateData.scaleRatio );
            }
            // Centres the text in its cell: area 109 and text 46 give an offset of 31.5.
            textXOffset = (candidateData.areaWidth - candidateData.wordWidth)/2.0f;

            // draw cadidate strings
            if ( canvas != null ) {
                // Draws the plain head first, then the underlined part right after it at the
                // head's measured width.
                if ( candidateData.hasUnderLine ) {
                    canvas.drawText(candidateData.subStrLeft, x + textXOffset, y, paint);
                    paint.setUnderlineText( true );
                    canvas.drawText(candidateData.subStrRight, x + candidateData.subStrLeftWidth + textXOffset, y, mPaint);
                    paint.setUnderlineText( false );
                } else {
                    canvas.drawText(suggestion, 0, suggestion.length(), x + textXOffset, y, mPaint);
                }
            }
            if ( candidateData.hasScaleX ) {
                paint.setTextScaleX( 1.0f );
            }
            x += wordWidth;
        }
        // update preview.
        if(mIsShowPreview && isPressed() && mCurrentTouchWordIndex != -1 && mPreviewInfo.mUpdate)
        	displayPreview(mCurrentTouchWordIndex , mPreviewInfo);

        // Reset before the canvas check, so a hit-test pass with a null canvas never reports a
        // button press.
        mPressedAtButton = false;
        if( canvas != null ) {
        	Drawable bmpButton;
        	// The button sits after the last visible cell plus the right padding.
        	x += mPaddingRight;

            if (mShowDropdown)
                bmpButton = mDropdownButton;
            else
                bmpButton = mAddWordButton;

            bmpButton.setState(mButtonStateSet);
            // Unlike the word hit test, this compares the raw touch x with no scroll offset.
            if (touchX >= x && touchX < x+BUTTON_WIDTH 
                && !scrolled && !mIsBeingDragged) 
            {
                mPressedAtButton = true;
                if (mButtonStateSet.length != 2)
                    bmpButton.setState(PRESSED_STATE_SET);
            }

            canvas.translate(x, 0);
            bmpButton.draw(canvas);
            canvas.translate(-x, 0);
            x += BUTTON_WIDTH;
        }

        // Right edge of the button; D-pad centre uses mTotalWidth - 1 to put a touch inside the
        // button.
        mTotalWidth = x;
        if (mTargetScrollX != mScrollX) {
            scrollToTarget();
        }
    }

    /**
     * Moves 20 pixels per frame toward the target. From 0 to 50 it goes 20, 40, then snaps to 50
     * and requests layout. The invalidate causes another draw, which calls this again until the
     * target is reached.
     */
    private void scrollToTarget() {
        if (mTargetScrollX > mScrollX) {
            mScrollX += SCROLL_PIXELS;
            if (mScrollX >= mTargetScrollX) {
                mScrollX = mTargetScrollX;
                requestLayout();
            }
        } else {
            mScrollX -= SCROLL_PIXELS;
            if (mScrollX <= mTargetScrollX) {
                mScrollX = mTargetScrollX;
                requestLayout();
            }
        }
        invalidate();
    }

    /**
     * Leaves the state unchanged when the current set has two entries; it does not invalidate, so
     * the change shows on the next draw.
     */
    public void setButtonState(int[] state) {
        if (mButtonStateSet.length != 2)
            mButtonStateSet = state;
    }

    /**
     * Picks the dropdown or the add-word drawable and sets the state used on later draws.
     */
    public void setButton(boolean dropdown, int[] state) {
        mShowDropdown = dropdown;
        mButtonStateSet = state;
        invalidate();
    }

    /**
     * Resets the selection, rebuilds the candidate list, then fits widths. The best-candidate
     * index becomes the selection, and the typed-word flag comes from the input method's
     * imNonWord.
     */
    public void setSuggestions(String sCands, int bestCandIndex) {
        clear();
        int sip_id = mHTCIMMData.mCurrSIP.getSIPData().sipID;
        // handwriting SIPs separate candidates by tabs, the others by '|'
        boolean isPortHWRSip = (mHTCIMMData.mOrientation==0) && ((7==sip_id) || (17==sip_id) || (21==sip_id) || (22==sip_id));
        boolean isLandHWRSip = (mHTCIMMData.mOrientation==1) && (3==sip_id);
        // Pattern.split drops trailing empty strings, so "a|b|" gives two candidates, while an
        // empty input gives one empty candidate.
        Pattern pt = Pattern.compile((isPortHWRSip||isLandHWRSip) ? "\t" : "\\|");
        String[] candidates = pt.split(sCands);

        if (mSuggestions == null)
            mSuggestions = new ArrayList<CandidateMetaData>();
        else
            mSuggestions.clear();

        for (int i = 0; i < candidates.length; i++) {
            String sCand = candidates[i];
            CandidateMetaData metaData = new CandidateMetaData(sCand);
            // set underline
            int iStartIdx = sCand.indexOf('<');
            if ( iStartIdx != -1 ) {
                metaData.setUnderLine( sCand, mPaint, iStartIdx, sCand.indexOf('>') );
            }
            metaData.computeWidth(mPaint);
            mSuggestions.add( metaData );

            // take at most six candidates
            if ( i >= 5 ) break;
        }

        // Needs mMaxWidth and MIN_WIDTH from updateDimension; it also decides which candidates are
        // visible.
        tweakWidth();
        mSelectedIndex = bestCandIndex;
        mShowingCompletions = true;
        mSelectionAtButton = false;
        mTypedWordValid = mHTCIMMData.mCurrIM.getInputMethodData().imNonWord;
        // A new list always starts unscrolled, with no scroll animation pending.
        mScrollX = 0;
        mTargetScrollX = 0;
        mHaveMinimalSuggestion = true;
        invalidate();
        requestLayout();
    }

    /**
     * Walks the candidates in order, limiting each to half of mMaxWidth except the second, which
     * may take all remaining space. It stops when a cell does not fit or less than MIN_WIDTH is
     * left. Example with 440 and 109: widths 150 and 200 leave 90, so it stops after two cells
     * with no stretching, because 90 is not below 54.
     */
    private void tweakWidth()
    {
        if (mSuggestions != null)
        {
            mAccumWidth = 0;
            mVisibleCount = 0;
            for( int i=0; i < mSuggestions.size() ; i++ )
            {
                CandidateMetaData candidateData = mSuggestions.get(i);
                // the second candidate may take the remaining space, the others at most half the width
                int maxWidth;
                if ( i != 1 )
                {
                    maxWidth = mMaxWidth/2;
                } else {
                    maxWidth = mMaxWidth - mAccumWidth;
                }
                // Shortening happens before the fit check, so an overlong word is cut to maxWidth
                // instead of being dropped; this changes the candidate even if it is then
                // rejected.
                boolean textCompressed = candidateData.isTextCompressed(maxWidth);

                int areaWidth = candidateData.areaWidth;
                // the candidate does not fit, stop here.
                if ( (mAccumWidth + areaWidth) > mMaxWidth ) {
                    break;
                }
                if ( textCompressed ) {
                    candidateData.visible = true;
                    mVisibleCount++;
                    mAccumWidth += areaWidth;
                }
                else {
                    candidateData.visible = true;
                    mVisibleCount++;
                    mAccumWidth += candidateData.areaWidth;
                }
                // no more space for next candidate.
                if ( (mMaxWidth - mAccumWidth) < MIN_WIDTH  ) break;
            }
            // maximize the candidatedata width to the mMaxWidth.
            if ( (mMaxWidth - mAccumWidth) < (MIN_WIDTH>>1) )
            {
                // Spreads the leftover evenly, with the last cell taking any remainder: 40 pixels
                // over three cells adds 13, 13 and 14.
                for( int i=0;i<mVisibleCount;i++ )
                {
                    int dW = (mMaxWidth - mAccumWidth)/(mVisibleCount-i);
                    mSuggestions.get(i).areaWidth += dW;
                    mAccumWidth += dW;
                }
            }
            // Padding is added after stretching, so mAccumWidth covers the whole background that
            // draw centres.
            mAccumWidth += mPaddingLeft+mPaddingRight;

            // Passes the visible count to the input method as the highest index it may select.
            mHTCIMMData.mCurrIM.getInputMethodData().imSelectIdxLimit = mVisibleCount;
        }
    }

    /**
     * Only the centre key is handled. Releasing it commits the button action, or the selected
     * index under the event code for the current WCL id (0 or 1).
     */
    public boolean onDpadKeyEventUp( int keyCode ) {
        boolean ret = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            setPressed(false);

            if (mSelectionAtButton)
            {
                if (mShowDropdown)
                    dispatchEventI(CLICK_ON_BUTTON, mWCLID);
                else {
                    if ( mWCLID == 0 ) {
                        dispatchEventI(KEY_EVENT_SELCANDWORD, -1);
                    } else if ( mWCLID == 1 ) {
                        dispatchEventI(KEY_EVENT_SETNWPWCLINDEX, -1);
                    }
                }
            }
            else if (mSelectedString != null)
            {
                if ( mWCLID == 1 ) {
                    dispatchEventI(KEY_EVENT_SETNWPWCLINDEX, mSelectedIndex);
                } else {
                    dispatchEventI(KEY_EVENT_SELCANDWORD, mSelectedIndex);
                }
                dismissPreview();
            }
            invalidate();

            ret = true;
            break;
        }
        return ret;
    }

    /**
     * Left and right move the selection within the visible cells and report each new index. Moving
     * right past the last cell puts focus on the button, and left brings it back without changing
     * the index. Centre fakes a touch by setting mTouchX, so the next draw shows the pressed
     * state.
     */
    public boolean onDpadKeyEventDown(int keyCode) 
    {
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            ret = true;
            if (mSelectionAtButton)
            {
                mButtonStateSet = View.EMPTY_STATE_SET;
                mSelectionAtButton = false;
                invalidate();
            }
            else if (mSelectedIndex > 0 && mSuggestions.size() >= mSelectedIndex) 
            {
                mSelectedIndex--;
                mSelectedString = mSuggestions.get(mSelectedIndex).candidateStr;
                dispatchEventI(KEY_EVENT_SETWCLINDEX, mSelectedIndex);
                invalidate();
            }
            break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            ret = true;
            if (mSelectedIndex < mVisibleCount-1)
            {
                mSelectedIndex++;
                mSelectedString = mSuggestions.get(mSelectedIndex).candidateStr;
                dispatchEventI(KEY_EVENT_SETWCLINDEX, mSelectedIndex);
                invalidate();
            }
            else if (mSelectedIndex == mVisibleCount-1 && mButtonStateSet.length != 2)
            {
                mButtonStateSet = View.SELECTED_STATE_SET;
                mSelectionAtButton = true;
                dispatchEventI(KEY_EVENT_WCLBAR_SELECTION_AT_BTN, -1);
                invalidate();
            } 
            break;

        case KeyEvent.KEYCODE_DPAD_CENTER:
            ret = true;
            if (mSelectionAtButton)
            {
                mTouchX = mTotalWidth - 1;
                setPressed(true);
                invalidate();
            }
            else if (mSelectedIndex >= 0 && mWordX.length > mSelectedIndex)
            {
                // Cell ranges include their left edge, so x + 1 is safely inside the selected
                // cell.
                mTouchX = mWordX[mSelectedIndex] + 1;
                setPressed(true);
                invalidate();
            }
            break;
        }
        return ret;
    }

    /**
     * Finds the first cell crossing the left edge of the scrolled view, then scrolls so that
     * cell's right edge lines up with the view's right edge, never below 0.
     */
    public void scrollPrev() {
        int i = 0;
        final int count = mSuggestions.size();
        int firstItem = 0; // Actually just before the first item, if at the boundary
        while (i < count) {
            if (mWordX[i] < mScrollX
                    && mWordX[i] + mWordWidth[i] >= mScrollX - 1) {
                firstItem = i;
                break;
            }
            i++;
        }
        int leftEdge = mWordX[firstItem] + mWordWidth[firstItem] - getWidth();
        if (leftEdge < 0) leftEdge = 0;
        updateScrollPosition(leftEdge);
    }

    /**
     * Finds the cell crossing the right edge and makes it the leftmost one, capped so the scroll
     * never goes past the end of mTotalWidth.
     */
    public void scrollNext() {
        int i = 0;
        int target = mScrollX;
        final int count = mSuggestions.size();
        int rightEdge = mScrollX + getWidth();
        while (i < count) {
            if (mWordX[i] <= rightEdge
                    && mWordX[i] + mWordWidth[i] >= rightEdge) {
                target = Math.min(mWordX[i], mTotalWidth - getWidth());
                break;
            }
            i++;
        }
        updateScrollPosition(target);
    }

    /**
     * Only starts an animation when the target differs. mScrolled then blocks hit tests until the
     * next ACTION_DOWN.
     */
    private void updateScrollPosition(int target) {
        if (target != mScrollX) {
            mTargetScrollX = target;
            requestLayout();
            invalidate();
            mScrolled = true;
        }
    }

    /**
     * Zeroes the per-cell arrays so the next draw records fresh positions and widths; the
     * candidate list itself is left as it is.
     */
    public void clear() {
        mTouchX = OUT_OF_BOUNDS;
        mSelectedString = null;
        mSelectedIndex = -1;
        mSelectionAtButton = false;
        invalidate();
        Arrays.fill(mWordWidth, 0);
        Arrays.fill(mWordX, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mHTCIMMData.mTutorialing)
            return true;

        if (mGestureDetector.onTouchEvent(me)) {
            return true;
        }

        int action = me.getAction();
        int x = (int) me.getX();
        int y = (int) me.getY();
        mTouchX = x;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mScrolled = false;
            mPressedAtButton = false;
            mIsBeingDragged = false;
            // Clears the keyboard selection so only the touched cell is highlighted.
            mSelectedIndex = -1;

            setPressed(true);

            HTCIMMData.mCPWCLCOMMIT = true;
            downY = (int) me.getY();
            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:
            if (mIsBeingDragged) {
                //IMM handles the vertical moving event. Vertical offset = Event Y - Down Y
                dispatchEventI(UPDATE_POSITION_Y,y - downY ) ;
            }
            else {
                invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
            dismissPreview();
            setPressed(false);

            if (!mScrolled && !mIsBeingDragged)
            {
                if (mPressedAtButton)
                {
                    if (mShowDropdown) 
                    {
                        // Compares the state array by reference; on a match the selection goes
                        // back to the shared active index and no click is sent.
                        if (mDropdownButton.getState() == View.PRESSED_SELECTED_STATE_SET) {
                            // the dropdown button only reacts to long press here
                            mSelectedIndex = mHTCIMMData.mWCLIdx[mWCLID]; //under the active idx
                            invalidate();
                            break;
                        } else {
                            dispatchEventI(CLICK_ON_BUTTON, mWCLID);
                        }
                    }
                    else 
                    {
                        if ( mWCLID == 0 ) {
                            dispatchEventI(KEY_EVENT_SELCANDWORD, -1);
                        } else if ( mWCLID == 1 ) {
                            dispatchEventI(KEY_EVENT_SETNWPWCLINDEX, -1);
                        }
                    }
                }
                else if (mSelectedString != null) 
                {
                    if ( mWCLID == 0 ) {
                        dispatchEventI(KEY_EVENT_SELCANDWORD, mCurrentTouchWordIndex);
                    } else if ( mWCLID == 1 ) {
                        dispatchEventI(KEY_EVENT_SETNWPWCLINDEX, mCurrentTouchWordIndex);
                    }
                }
            }
            // Cleared after dispatching so a stale word is not committed by a later release.
            mSelectedString = null;
            mSelectedIndex = -1;
            removeHighlight();

            // A drag ends on release, and the selection goes back to the active index.
            if(mIsBeingDragged)
                clearDragStatus();

            requestLayout();
            break;
        }
        return true;
    }

    /**
     * Takes the selection from the shared active index for this WCL id and reports it, undoing
     * highlight changes made during the drag.
     */
    private void clearDragStatus()
    {
        mIsBeingDragged = false;

        //restore back to the active process
        mSelectedIndex = mHTCIMMData.mWCLIdx[mWCLID];
        dispatchEventI(KEY_EVENT_SETWCLINDEX, mSelectedIndex);
        invalidate();
    }

    /**
     * Vibrates through the utility helper and sets both flags: mIsBeingDragged is cleared on
     * release, while mIsDragged stays set until clearDragged.
     */
    private void setDragStatus()
    {
        SIPUtils.playVibrationNC(mVibrator, mVibratorPattern);
        mIsBeingDragged = true;
        mIsDragged = true;
    }
    
    public boolean isDragged() { return mIsDragged; }
    public void clearDragged() { mIsDragged = false; mIsBeingDragged = false; }
    
    /**
     * Overload that only controls whether a long press may start a drag; it does not start one.
     */
    public void setDragStatus(boolean d){
    	mAbleToDrag = d;
    }

    public boolean getDragStatus(){
    	return mAbleToDrag;
    }
    
    /**
     * Runs draw with a null canvas so x is hit-tested and mSelectedString, mSelectedIndex and
     * mCurrentTouchWordIndex are updated; the button can never be hit this way.
     */
    public void takeSuggestionAt(float x) {
        mTouchX = (int) x;
        // To detect candidate
        draw(null);
        if (mSelectedString != null) {
        }
        invalidate();
    }

    /**
     * There is no range check; draw highlights only if the index matches a visible cell.
     */
    public void setSelection(int position) {
        mSelectedIndex = position;
        invalidate();
    }

    private void showPreview(int next, String altText) {
    }

    private void removeHighlight() {
        mTouchX = OUT_OF_BOUNDS;
        invalidate();
    }

    /**
     * Counts every parsed candidate (at most six), including ones hidden by width fitting.
     */
    public int getCandidateCount() {
        return (mSuggestions != null) ? mSuggestions.size() : 0;
    }

    /**
     * Shares maxWidth between the first two cells in proportion when they overflow. Widths 300 and
     * 200 with a maximum of 400 become 240 and 160, each scaled by 0.8.
     */
    private boolean precheckWidth( int maxWidth ) 
    {
        boolean compressed = false;
        // check oversize for portrait primary candidates
        if ( mHTCIMMData.mPortPrimarySIP == 2 ) {
            if ( mSuggestions.size() > 1 ) {
                float oldWidth0 = mSuggestions.get(0).areaWidth;
                float oldWidth1 = mSuggestions.get(1).areaWidth;
                if ( (oldWidth0+oldWidth1) > maxWidth ) {
                    int newWidth0 = (int)(maxWidth*(oldWidth0/(oldWidth0 + oldWidth1)));
                    int newWidth1 = maxWidth-newWidth0;
                    mSuggestions.get(0).setScaleX( newWidth0 );
                    mSuggestions.get(1).setScaleX( newWidth1 );
                    compressed = true;
                }
            }
        }
        return compressed;
    }

    /**
     * Shows the popup at 1.5 times the cell size, centred over the cell and kept on screen. For x
     * 100 and width 60: 100 + 30 - 45 = 85, width 90. It then clears the info so the same cell is
     * not shown again.
     */
    private void displayPreview(int cutIdx, PreviewInfo r)
    {        
    	if(mPreview==null || !mIsShowPreview)
        	return;
    	
        int[] position = new int[2];
        int[] sipposition = new int[2];
        int[] tempval = new int[2];
        int x,y, w,h;
        int temp;    
        
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();

        getLocationOnScreen(position);
        mHTCIMMView.getLocationOnScreen(sipposition);
        
        x = (int)(r.x + (r.mWidth)/2 - (r.mWidth*1.5)/2);
        y = 0;
        
        w = (int)(r.mWidth*1.5);
        h = (int)(r.mHeight*1.5);
        
        if(x < 0){
        	x = 0;
        }else if((x+w) > displayWidth){
        	x = displayWidth - w;
        }
        
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        orientation = getContext().getResources().getConfiguration().orientation;
        
        if(orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
        	// In portrait the position is set relative to the IME view, offset by this view's
        	// distance from it and then raised by the popup height.
        	y = (int)(y - (sipposition[1]-position[1]) - r.mHeight*1.5);
        }
        else
        {
        	mHTCIMMView.getLocationInWindow(tempval);
        	temp = sipposition[1] - tempval[1]; // status bar height
        
        	y = (int)(position[1] - (r.mHeight*1.5) - temp);
        }
        
        mPreview.setContent(mSuggestions.get(cutIdx).candidateStr,sPaintFontSize)
        		.setDimension(w,h)
        		.show(mHTCIMMView, x, y);
        updatePreviewInfo(0,0,0,0,-1,false);
    }
    
    /**
     * Closes the popup and clears the pending info so the next press shows a fresh preview.
     */
    private void dismissPreview()
    {
    	if(!mIsShowPreview)
        	return;
        if(mPreview != null) {
	        mPreview.dismiss();
	        updatePreviewInfo(0,0,0,0,-1,false);
        }
    }  
    
    private void updatePreviewInfo(int x, int y, int w, int h, int idx, boolean update) 
    {
    	if(!mIsShowPreview)
        	return;
        mPreviewInfo.x = x;
        mPreviewInfo.y = y;
        mPreviewInfo.mWidth = w;
        mPreviewInfo.mHeight = h;
        mPreviewInfo.mCutIdx = idx;
        mPreviewInfo.mUpdate = update;
    }
    
    /**
     * Every event goes through here; with no listener set, the event is logged and dropped.
     */
    private void dispatchEventI(int evtID, int param0) 
    {
        if (mCB != null) mCB.eventProcess_I(evtID, param0);
        else Log.w(TAG, "NULL call back.");
    }

    /**
     * Values 0 and 1 decide which event codes commits send and which shared WCL index a drag
     * restores.
     */
    public void setWCLID( int wclID ) {
        mWCLID = wclID;
    }
}
