/*
 * Lays out and paints a list of word candidates as bubbles in one or several rows, and tracks
 * which one is selected. The candidates are fetched by index from the current input method. onDraw
 * does layout, touch hit testing and painting in a single pass. With a null canvas (preDraw) it
 * only builds the cached drawing objects and runs the hit test, without painting or resizing.
 * Touch-down and setSelectedIndx change the selection that the next draw shows, and
 * findLineSelection uses the cached row IDs and start X positions for moving between rows. Scroll
 * notifications received by update position a mask over part of one row, and after each painted
 * draw the end-draw subject reports whether the selected candidate fell under it.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.APKResTool;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

public class SimpleWCL extends View implements Observer {

    /**
     * Sentinel meaning no touch point, no selection or an index out of range; it is negative so it
     * never equals a real candidate index.
     */
    public static final int OUT_OF_BOUNDS   = -1;
    /**
     * Returned by findLineSelection when moving down from the last candidate, signalling that
     * focus should leave the candidate list.
     */
    public static final int MOVE_FOCUS_TO_BUTTONS   = -2;
	
    // For bubble background
    public static final int BUBBLE_HORIZONTAL_PADDING = 2;
    
    private static final String TAG = "SimpleWCL";
    private static final boolean MARK_DEBUG = false;
    private Paint mPaint = null;
    /**
     * Font descent cached from the paint; onDraw subtracts it from the computed baseline.
     */
    private int mDescent = 0;

    private HTCIMEService mHTCIMM = null;
    private HTCIMMData mHTCIMMData = null;
    
    // -------- cand related ---------    
    int             mCandcount = 0;
    /**
     * Highlighted candidate index, or OUT_OF_BOUNDS when nothing is selected.
     */
    private int     mSelectIndex = 1;

    /**
     * Text of the candidate most recently picked by the touch hit test in a draw pass.
     */
    private String  mSetectedCand = null;
    /**
     * Last touch-down point; it stays set until clear, setSelectedIndx or setUnSelected resets it,
     * so every redraw repeats the hit test.
     */
    private int mTouchX = OUT_OF_BOUNDS;
    private int mTouchY = OUT_OF_BOUNDS;
    private boolean mbFitViewBound = false; // Desire the view to be bounded into Max. WCL row no.
    /**
     * Rows shown at once; setVisibleLineNum keeps mbMultiLine true exactly when this is above 1.
     * It must not be 0, since onDraw, getLineHeight and update divide by it.
     */
    private int mVisibleLineNum = 1;
    /**
     * Index of the first candidate that wrapped past the visible rows in multi-line layout; it is
     * only written when such a wrap happens.
     */
    private int mVisibleCandNum = 0;

    private boolean mbMultiLine  = false;
    /**
     * Number of rows used by the last onDraw pass; findLineSelection treats it as the bottom row
     * limit.
     */
    private int     mRowNum = 0;
    /**
     * Zero-based row of each candidate from the last layout; the candidate arrays below all hold
     * up to WCV_COUNT entries.
     */
    private int []  mRowID = new int[WCV_COUNT];
    /**
     * Layout size; when either is not positive, onDraw falls back to the view's actual height or
     * width.
     */
    private int     mViewHeight = 0;
    private int     mViewWidth = 0;
    /**
     * Passed to the input method to choose which candidate list to count and fetch.
     */
    private int     mWCLID = 0;
    /**
     * Left X of each candidate's cell from the last layout, used by findLineSelection to find the
     * nearest cell on another row.
     */
    private int[]   mCandStart = new int[WCV_COUNT];

    Bitmap bitmap = null;
    
    Drawable hiliDrawable = null;  
    Drawable normalDrawable = null;
    Drawable testEmoji = null;
    List testEmojiList = new ArrayList();
    /**
     * Per-index cache of drawing objects, filled lazily by onDraw starting at index 0 and emptied
     * by clear.
     */
    DrawingObject[]   candDraws = new DrawingObject[WCV_COUNT];
    /**
     * Width in pixels of the mask on the masked row; -1 means no mask, otherwise row counts
     * include one extra row.
     */
    int mLastLineMaskWidth = -1;
    /**
     * Area hidden by the mask; candidates whose cell intersects it are skipped when painting.
     */
    Rect mMaskRect = new Rect();
    
    /**
     * Resource metrics shared by all instances and reloaded by each constructor through
     * loadConstant.
     */
    private static float sFONT_SIZE = 0;
    private static int sCPPortFullWCL_WIDTH = 0;
    private static int sCPLandFullWCL_WIDTH = 0;
    private static int sFullWCL_TOP_BOTTOM__PADDING = 0;
    
    /**
     * Colours used by onDraw and replaced by setColorSet.
     */
    int HILI_BGCOLOR = Color.WHITE;
    int HILI_FGCOLOR = Color.BLACK;
    int NORM_FGCOLOR = Color.WHITE;
    
    private APKResTool mApk = null;
    
    /**
     * Maps a decimal code read from the emoji table to the drawable resource name used for that
     * emoji.
     */
    HashMap<Integer,String> emojiList;
    /**
     * Observable told after each painted draw whether the selected candidate was hidden by the
     * mask.
     */
    EndDrawSubject mEndDrawSubject = null;

	public SimpleWCL(Context context, AttributeSet attrs) {
		super(context, attrs);

        // Must run before the paint setup because the text size comes from sFONT_SIZE.
        loadConstant(context);
        
    	mPaint = new Paint();
    	mPaint.setColor(NORM_FGCOLOR);
    	mPaint.setAntiAlias(true);
        mPaint.setTextSize(sFONT_SIZE);
        mPaint.setStrokeWidth(0);
        mDescent = (int)mPaint.descent();

		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		mApk = new APKResTool(this.getClass().getPackage().toString(),context);
		
		emojiList = new HashMap<Integer,String>();
	    
	    mEndDrawSubject = new EndDrawSubject();
	    
	    ShapeDrawable tmpDrawable;
        // Default highlight is a white rounded rectangle with 12-pixel corner radii, and the
        // default normal background is a blue outline; onFinishInflate replaces both with resource
        // drawables when inflated from layout.
        tmpDrawable = new ShapeDrawable(new RoundRectShape( new float[] { 12, 12, 12, 12, 12, 12, 12, 12}, null, null));
        tmpDrawable.getPaint().setColor(HILI_BGCOLOR);
        hiliDrawable = tmpDrawable;
        
        tmpDrawable = new ShapeDrawable(new RectShape());
        tmpDrawable.getPaint().setColor(Color.BLUE);
        tmpDrawable.getPaint().setStyle(Paint.Style.STROKE);
        normalDrawable = tmpDrawable;
	}

	public SimpleWCL(Context context) {
		this(context, null);
	}

	void loadConstant(Context context) {		
		Resources res = context.getResources();
		
		sFONT_SIZE = res.getDimension( R.dimen.SW_FONT_SIZE);
	    sCPPortFullWCL_WIDTH = res.getInteger(R.integer.IV_CP_PORT_FULL_WCL_WIDTH);
	    sCPLandFullWCL_WIDTH = res.getInteger(R.integer.IV_CP_LAND_FULL_WCL_WIDTH);
	    sFullWCL_TOP_BOTTOM__PADDING = res.getInteger(R.integer.IV_FULL_WCL_TOP_BOTTOM_PADDING);
	}
	
	/**
	 * As a static field it is initialised when the class loads, so the instance arrays above that
	 * are sized with it get the full count.
	 */
	static protected int WCV_COUNT = HTCIMMData.MAX_WCL_COUNT;


    public void init(HTCIMEService htcIMM) {
        mHTCIMM = htcIMM;
        mHTCIMMData = htcIMM.getShareData();
    }
    
    /**
     * Reads lines of the form "number,name" from the table file, skipping blank lines, and stores
     * the number parsed as decimal against the name. Any exception, such as a missing file or a
     * line without a comma, is logged and ends the read, keeping the entries stored so far.
     */
    void initEmojiList() {
        try {
    	    BufferedReader bufReader = new BufferedReader(new FileReader(
    	            "/system/lib/atok/emoji.tbl"), 2048);
    	    String strTmp = bufReader.readLine();
    	    while(strTmp != null){
    	        if(strTmp.length() == 0 ) {
    	            strTmp = bufReader.readLine();
    	            continue;
    	        }
    	        StringTokenizer st = new StringTokenizer(strTmp,",");
    	        Integer unicode = Integer.valueOf(st.nextToken(),10);
    	        String path = st.nextToken();
    	        emojiList.put(unicode, path);
    	        strTmp = bufReader.readLine();
    	    }
    	    bufReader.close();
    	    testEmojiList.addAll(emojiList.values());
    	} catch (Exception e) {
    	    Log.e("SimpleECL", "initEmojiList error!", e);
    	}
    }

    /**
     * clear, removing all candidates of this WCL.
     */
    void clear() {
        // XOR of a value with itself is zero, so this resets the count.
        mCandcount ^= mCandcount;
        
        mTouchY = OUT_OF_BOUNDS;
        mTouchX = OUT_OF_BOUNDS;
        mSelectIndex = OUT_OF_BOUNDS;
        mSetectedCand = null;
        mRowNum = 0;

        // The next layout and draw start over, because onDraw resizes the view from the new
        // candidate widths.
        requestLayout();

        // Slots are filled from index 0 upward, so an empty slot 0 means the cache is already
        // empty.
        if ( candDraws[0] != null) {
            Arrays.fill(candDraws, null);
        }

    }

    /**
     * setCandidates, setting new candidates to WCL, and return the load status.
     * @param candidates new candidates to WCL.
     */
    public boolean setCandidates(CharSequence[] candidates) {
    	// The array argument is not read. The count comes from the input method for mWCLID, and
    	// each candidate string is fetched later in onDraw when its slot is empty. The method
    	// always returns true.
    	clear();

        mCandcount = mHTCIMMData.mCurrIM.getWCLCount( mWCLID );
        Rect r = new Rect(0, 0, mViewWidth, mViewHeight);
        invalidate(r);
   		return true;
    }

    /**
     * Lays out and paints candidates startIndx to endIndx on one row, starting at startXpos and
     * using each cached object's area width; every slot in the range must already be filled.
     */
    private void drawWclLine(int startIndx, int endIndx,
            Canvas canvas, Rect selectBG, int startXpos, int lineCount) {
        // Starts true when nothing is selected, which turns off the touch test below for this row.
        boolean selected = (mSelectIndex == OUT_OF_BOUNDS);
        int select = mSelectIndex, touchX = mTouchX, touchY = mTouchY;
        Paint paint = mPaint;
        int normalColor = NORM_FGCOLOR, hiliBgColor = HILI_BGCOLOR, hiliFgColor = HILI_FGCOLOR;
        int wordWidth = 0, currentX = startXpos;
        DrawingObject candDraw;

        for (int i = startIndx; i <= endIndx; ++i) {
            candDraw = candDraws[i];

            wordWidth = candDraw.getCandidateAreaWidth();

            selectBG.left = currentX;
            selectBG.right = selectBG.left + wordWidth;
            if (!selected && touchX != OUT_OF_BOUNDS && touchY != OUT_OF_BOUNDS && selectBG.contains(touchX, touchY)) {
                if (i != select) {
                    mSelectIndex = i;
                    selected = true;
                    mSetectedCand = candDraw.getCandStr();
                }
            }

            if (canvas != null) {// draw hili if not null canvas
                if (i == mSelectIndex) {
                    hiliDrawable.setBounds(selectBG);
                    hiliDrawable.draw(canvas);
                    paint.setColor(hiliFgColor);
                }
                else {
                    if (normalDrawable != null) {
                        normalDrawable.setBounds(selectBG);
                        normalDrawable.draw(canvas);
                    }
                }
	            candDraw.draw(canvas, currentX, selectBG.top);
                paint.setColor(normalColor);
            }
            // -- get all position --
            mCandStart[i] = currentX;
            // Row IDs are stored zero-based while lineCount counts from 1.
            mRowID[i] = lineCount - 1;
            currentX += wordWidth;
        }
    }
	
	@Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            super.onDraw(canvas);
        }

        // With no candidates the caches, row IDs and mRowNum keep their previous values.
        if (mCandcount <= 0) {
            return;
        }

        // The row height is the view height divided by the visible lines, and mViewHeight is
        // rounded down to a whole number of rows: 121 pixels over 2 lines gives rows of 60 and a
        // stored height of 120.
        int count = mCandcount, height = (getViewHeight() <= 0) ? getHeight() : getViewHeight();
        height /= mVisibleLineNum;
        mViewHeight = height * mVisibleLineNum;

        int width = (getViewWidth() <= 0) ? getWidth() : getViewWidth();
        mViewWidth = width;
        
        Rect maskRect = mMaskRect;
        boolean maskApplyed = false;
        IHTCIM im = mHTCIMMData.mCurrIM;
        int im_id =im.getInputMethodData().imID;
        int select = mSelectIndex, touchX = mTouchX, touchY = mTouchY;
        boolean isFitViewBound = mbFitViewBound;
        boolean isMultiLine = mbMultiLine;
        // Half gap is a resource width for input method IDs 8 or 2 (orientation 0 chooses the
        // portrait value), otherwise 12. With 12, X_GAP is 24 and the minimum cell 48, so a
        // 30-pixel word gets a 54-pixel cell and a 10-pixel word 48.
        final int h_X_GAP = ((8 == im_id || 2 == im_id) ? 
                           ((mHTCIMMData.mOrientation == 0) ?
                            sCPPortFullWCL_WIDTH : sCPLandFullWCL_WIDTH) : 12);
        final int X_GAP = h_X_GAP << 1;
        
        int minWordWidth = X_GAP << 1;
        int top_bottom_padding = sFullWCL_TOP_BOTTOM__PADDING;
        int normalColor = NORM_FGCOLOR, hiliBgColor = HILI_BGCOLOR, hiliFgColor = HILI_FGCOLOR;
        Paint paint = mPaint;
        // Centres the text vertically: row height 60 and text size 20 with descent 4 give a
        // baseline at 36.
        int y = ((int) (height + paint.getTextSize()) >> 1) - mDescent;
        int currentX = 0, currentY;
        int lineCount = 1;// this line is line#1~~~
        boolean isDrawDropDown = false, selected = false, selectedItemInvisible = false;
        
        Rect drawableRect;
        // The cell spans the row minus the top and bottom padding; only left and right change per
        // candidate, and top and bottom move down by one row height on each multi-line wrap.
        Rect selectBG = new Rect(0,top_bottom_padding, 0, height-top_bottom_padding);
        
        paint.setColor(normalColor);

        int wordWidth = 0;
        String cand;
        boolean isEmoji;
        // Candidate 0 is handled before the loop, and a null string or zero measured width here
        // ends the draw before any row data is written.
        DrawingObject candDraw = candDraws[0];
        if ( candDraw == null ) {
            cand = im.getWCLCand(0, mWCLID);
            if (cand == null) {
                return;
            }
            // A one-character string whose character is not a defined Unicode code point is drawn
            // as an image found through emojiList; any other string is drawn as text.
            isEmoji = (1 == cand.length() && !Character.isDefined(cand.charAt(0)));
            if (isEmoji) {
                candDraw = new EmojiDrawingObject(paint, 
                        mApk.getDrawableByName(emojiList.get(Integer.valueOf(cand,10))), cand);
            }
            else {
                candDraw = new StringDrawingObject(paint, cand, cand);
            }
            
            float textWidth = candDraw.getWidth();
            if ( 0.0f == textWidth)
                return;

            wordWidth = Math.max((int)textWidth + X_GAP, minWordWidth);
            candDraw.setCandidateAreaHeight(height);
            candDraw.setCandidateAreaWidth(wordWidth);
            candDraws[0] = candDraw;
        }
        else {
            cand = candDraw.getCandStr();
            isEmoji = (1 == cand.length() && !Character.isDefined(cand.charAt(0)));
            wordWidth = candDraw.getCandidateAreaWidth();
        }
        
        //Check the size of current word is over the view.
        if (currentX + wordWidth > width) {
            candDraw.dealOverSize(wordWidth - width, 0);
            wordWidth = width;
            candDraw.setCandidateAreaWidth(wordWidth);
        }
        
        selectBG.left = currentX;
        selectBG.right = selectBG.left + wordWidth;
        drawableRect = new Rect(selectBG);
        drawableRect.left += BUBBLE_HORIZONTAL_PADDING;
        drawableRect.right -= BUBBLE_HORIZONTAL_PADDING;

        if (!selected && touchX != OUT_OF_BOUNDS && touchY != OUT_OF_BOUNDS && selectBG.contains(touchX, touchY)) {
            // Touching the candidate that is already selected leaves the selection and
            // mSetectedCand unchanged.
            if (select != 0) {
                mSelectIndex = 0;
                selected = true;
                mSetectedCand = cand;
            }
        }

        if (canvas != null) { // draw hili if not null canvas
            if (mSelectIndex == 0) {
                // Without a highlight drawable a filled rounded rectangle is drawn instead, with
                // corner radii equal to the half gap.
                if (hiliDrawable != null) {
                    hiliDrawable.setBounds(drawableRect);
                    hiliDrawable.draw(canvas);
                }
                else {
                    paint.setColor(hiliBgColor);
                    canvas.drawRoundRect(new RectF(selectBG), h_X_GAP, h_X_GAP, paint);
                }
                paint.setColor(hiliFgColor);
            } else {
                if (normalDrawable != null) {
                    normalDrawable.setBounds(drawableRect);
                    normalDrawable.draw(canvas);
                }
            }
            candDraw.draw(canvas, currentX, selectBG.top);
            // Restores the text colour so the next candidate is not drawn in the highlight colour.
            paint.setColor(normalColor);
        }

        mRowID[0] = 0;
        mCandStart[0] = selectBG.left;

        currentY = y;
        int overLen = 0;
        currentX += wordWidth;
        
        for (int i=1; i<count; ++i) {
            candDraw = candDraws[i];
            
            if ( candDraw == null ) {
                cand = im.getWCLCand(i, mWCLID);
                // A null candidate becomes an empty string so layout can continue; its cell gets
                // the minimum width.
                if (cand == null) {
                    Log.w(TAG,"Candidate#" +i+ " is null.");
                    cand = new String();
                }
                isEmoji = (1 == cand.length() && !Character.isDefined(cand.charAt(0)));
                if (isEmoji) {
                    candDraw = new EmojiDrawingObject(paint,
                            mApk.getDrawableByName(emojiList.get(Integer.valueOf(
                                    cand,10))), cand);
                }
                else {
                    candDraw = new StringDrawingObject(paint, cand, cand);
                }

                float textWidth = candDraw.getWidth();
                wordWidth = Math.max((int)textWidth + X_GAP, minWordWidth);
                candDraw.setCandidateAreaHeight(height);
                candDraw.setCandidateAreaWidth(wordWidth);
                candDraws[i] = candDraw;
            }
            else {
                cand = candDraw.getCandStr();
                isEmoji = (1 == cand.length() && !Character.isDefined(cand.charAt(0)));
                wordWidth = candDraw.getCandidateAreaWidth();
            }

            // Line wrap
            if (isMultiLine) {
                // Multiline & none-fit view
                if (currentX + wordWidth > width) {
                    // Only a cell that is wider than a whole row by itself is shrunk to the row
                    // width.
                    overLen = wordWidth - width;
                
                    if (overLen > 0) {
                        // Exceed max row width. (cand. itself exceeds max. width)
                        candDraw.dealOverSize(overLen, 0);
                        wordWidth = width;
                        candDraw.setCandidateAreaWidth(wordWidth);
                    }
                    currentX = 0;
                    currentY += height;
                    lineCount++;

                    // The first wrap past the visible rows records this index as the visible
                    // count; in fit mode layout stops there.
                    if ( !isDrawDropDown && lineCount > mVisibleLineNum )
                    {
                        // Set the visible cand. num
                    	isDrawDropDown = true;
                        mVisibleCandNum = i;

                        if ( isFitViewBound) {
                            break; // Reach the view bound, no need to continue
                        }
                    }
                    
                    // Move the selection rect down to the next line
                    selectBG.bottom += height;
                    selectBG.top += height;
                }
            }
            else {
                // none-fit view (Single line view - all in one line with horizontal scroll bar)
                if (currentX + wordWidth > lineCount * width) {
                    overLen = wordWidth - width;

                    if (overLen > 0) {
                        // Exceed max row width.
                        candDraw.dealOverSize(overLen, 0);
                        wordWidth = width;
                        candDraw.setCandidateAreaWidth(wordWidth);
                    }
                    currentX = lineCount * width;
                    lineCount++;
                    isDrawDropDown = true;

                    if ( isFitViewBound ) {
                        break; // Reach the view bound, no need to continue
                    }
                }
            }

            selectBG.left = currentX;
            selectBG.right = selectBG.left + wordWidth;
            drawableRect = new Rect(selectBG);
            drawableRect.left += BUBBLE_HORIZONTAL_PADDING;
            drawableRect.right -= BUBBLE_HORIZONTAL_PADDING;

            if (!selected && touchX != OUT_OF_BOUNDS && touchY != OUT_OF_BOUNDS && selectBG.contains(touchX, touchY)) {
                if (i != select) {
                    mSelectIndex = i;
                    selected = true;
                    mSetectedCand = cand;
                }
            }

            if (canvas != null) { // draw hili if not null canvas
                // Cells under the mask are not painted; if the selected one is among them, the
                // flag is passed to observers after the draw.
                if (!Rect.intersects(selectBG, maskRect)) {
                    if (i == mSelectIndex) {
                        if (hiliDrawable != null) {
                            hiliDrawable.setBounds(drawableRect);
                            hiliDrawable.draw(canvas);
                        }
                        else {
                            paint.setColor(hiliBgColor);
                            canvas.drawRoundRect(new RectF(selectBG), h_X_GAP, h_X_GAP, paint);
                        }
                        paint.setColor(hiliFgColor);
                    } else {
                        if (normalDrawable != null) {
                            normalDrawable.setBounds(drawableRect);
                            normalDrawable.draw(canvas);
                        }
                    }
                    
                    candDraw.draw(canvas, currentX, selectBG.top);
                    paint.setColor(normalColor);
                }
                else {
                    if (i == mSelectIndex) {
                        selectedItemInvisible = true;
                    }
                    if (!maskApplyed) {
                        maskApplyed = true;
                    }
                }

                // Zero-based row and left edge of this cell; they feed getRowIDofIndx and
                // findLineSelection.
                mRowID[i] = lineCount - 1;
                
                mCandStart[i] = selectBG.left;
                currentX += wordWidth;
            }
        }
        
        // Resizes through the layout params when the laid-out size differs. Fit mode restores the
        // stored size, single-line mode uses page count times width, and multi-line mode uses rows
        // (plus one when a mask width is set) times row height.
        if (canvas != null) {
            if (isFitViewBound) {
                if (getHeight() != getViewHeight() || getWidth() != getViewWidth()) {
                    getLayoutParams().width = width;
                    getLayoutParams().height = getViewHeight();
                    // In this branch the stored row count ends one lower than the rows laid out.
                    lineCount--;
                    requestLayout();
                }
            }  
            else if (!isMultiLine && getWidth() != lineCount * width) {
                getLayoutParams().width = lineCount * width;
                getLayoutParams().height = height;
                requestLayout();
            }
            else if (isMultiLine && getHeight() != (((mLastLineMaskWidth > -1)?(lineCount + 1):lineCount) * height)) {
                getLayoutParams().width = width;
                getLayoutParams().height = ((mLastLineMaskWidth > -1)?(lineCount + 1):lineCount) * height;
                requestLayout();
            }
        }

        mRowNum = lineCount;
        
        if (canvas != null) {
            // Observers receive a Boolean that is true when the selected candidate was under the
            // mask.
            mEndDrawSubject.doNotify(selectedItemInvisible);
        }
    }
	
    @Override
    protected void onFinishInflate(){

    	super.onFinishInflate();

        // Takes the last measured size; while either is not positive, onDraw uses the actual width
        // or height instead.
        this.mViewHeight = this.getMeasuredHeight();
        this.mViewWidth = this.getMeasuredWidth();

	    // Replaces the constructor's default shape drawables, so setColorSet's recolouring only
	    // has an effect if a shape drawable is later set through setDrawableSet.
	    normalDrawable = this.getContext().getResources().getDrawable( R.drawable.fullwcl_normal);
	    hiliDrawable = this.getContext().getResources().getDrawable( R.drawable.fullwcl_focus);
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action   = event.getAction();
		final int ex = (int) event.getX();
		final int ey = (int) event.getY();
		
		switch ( action ) {

		// A touch-down with candidates stores the point and clears the selection; the hit test
		// runs in the next draw.
		case MotionEvent.ACTION_DOWN:
			// Sync status with Candidate view
			if ( mCandcount > 0 )
			{
				mTouchX = ex;
				mTouchY = ey;

				mSelectIndex = OUT_OF_BOUNDS;
				postInvalidate();
			}
			break;
		}
		
		// The value handled is decided by the base View, not by this override.
		return super.onTouchEvent(event);
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // Uses the size part of each spec whatever its mode, so the view takes the size its parent
       // offers.
       setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                   View.MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Check if view is bound to single full WCL.
     * 
     * @return true if fit into single WCL, false if expand with multi WCL.
     */
    public boolean isFitViewBound() {
        return mbFitViewBound;
    }

    /**
     * Set if view is bound to single full WCL.
     * 
     * @param isFitViewBound
     *            true if fit into single WCL, false if expand with multi WCL.
     */
    public void setFitViewBound(boolean isFitViewBound) {
        this.mbFitViewBound = isFitViewBound;
    }

    /**
     * Get the visible line number. The default value is 1 line.
     * 
     * @return Number of the visible line
     */
    public int getVisibleLineNum() {
        return mVisibleLineNum;
    }

    /**
     * Get the visible cand. number.
     * 
     * @return Number of the visible candidates
     */
    public int getVisibleCandNum() {
        return mVisibleCandNum;
    }

    /**
     * Set number of total visible line of this view.
     * 
     * @param visibleLineNum
     *            Number of the visible line
     */
    public void setVisibleLineNum(int visibleLineNum) {
        mVisibleLineNum = visibleLineNum;
        // More than one visible line always turns fit mode off; fit mode only applies to
        // single-line layout.
        mbMultiLine = (mVisibleLineNum > 1);

        if (mbMultiLine) {
            mbFitViewBound = false;
        }
    }

    /**
     * @return number of total WCL rows
     */
    public int getTotalRowNum() {
        // Counts the extra row reserved for the mask when a mask width is set.
        return (mLastLineMaskWidth > -1)?(mRowNum + 1):mRowNum;
    }

    /**
     * @return number of total Candidates
     */
    public int getCandsSize() {
        return mCandcount;
    }

    /**
     * @param index
     * @return The row ID for specific index, return -1 if out of bounds.
     */
    public int getRowIDofIndx(int index) {
        // Rows are only known for indices below the current candidate count.
        if (index < 0 || index >= this.mCandcount) {
            return OUT_OF_BOUNDS;
        }
        return mRowID[index];
    }

    /**
     * Get current selected cand index
     * 
     * @return index
     */
    public final int getSelectedIndx() {
        return mSelectIndex;
    }

    /**
     * set current selected cand index.
     * 
     * @param indx
     */
    public void setSelectedIndx(int indx) {
        // Out-of-range indices are ignored. Clearing the stored touch point keeps the next draw
        // from reapplying an old touch over this choice.
        if(indx >= 0 && indx < this.mCandcount )
        {
            mTouchY = OUT_OF_BOUNDS;
            mTouchX = OUT_OF_BOUNDS;
            mSelectIndex = indx;
            postInvalidate();
        }
    }

    /**
     * un-select the current selected cand index.
     */
    public void setUnSelected() {
        // Nothing happens if nothing is selected, which avoids a needless redraw.
        if (mSelectIndex != OUT_OF_BOUNDS) {
            mTouchY = OUT_OF_BOUNDS;
            mTouchX = OUT_OF_BOUNDS;
            mSelectIndex = OUT_OF_BOUNDS;
            postInvalidate();
        }
    }

    /**
     * @return the also view height
     */
    public int getViewHeight() {
        return this.mViewHeight;
    }

    /**
     * set the also view height.
     * 
     * @param viewHeight - view height
     */
    public void setViewHeight(int viewHeight) {
        this.mViewHeight = viewHeight;
    }

    /**
     * Get the view width.
     * 
     * @return the also view width
     */
    public int getViewWidth() {
        return mViewWidth;
    }

    /**
     * Set the true view width.
     * 
     * @param viewWidth the also view width
     */
    public void setViewWidth(int viewWidth) {
        this.mViewWidth = viewWidth;
    }

    public int getLineHeight() {
        // Integer division, as in onDraw, so 121 pixels over 2 lines gives 60.
        return mViewHeight / mVisibleLineNum;
    }

    /**
     * Set WCL id.
     * 
     * @param idx
     */
    public void setWCLID(int idx) {
        mWCLID = idx;
    }

    public int getWCLID() {
        return mWCLID;
    }

    /**
     * Finds the candidate on the row above or below the given index whose start X is closest to
     * it. Moving down from the bottom row goes to the last candidate, or MOVE_FOCUS_TO_BUTTONS if
     * that is already selected. Moving up from row 0 goes to index 0. Single-line mode or an
     * invalid index returns OUT_OF_BOUNDS. The search expects row IDs to rise with the index.
     */
    public int findLineSelection(boolean toNextLine, int mSelectedIndex) {
        int targetIndx = OUT_OF_BOUNDS, tmpCurrentRow;
        final int UN_SORTED_DELTA = 2;
        int[] rowID = mRowID;
        int[] candStart = this.mCandStart;

        if (!mbMultiLine || mSelectedIndex == OUT_OF_BOUNDS || this.mCandcount == 0
                || mSelectedIndex >= this.mCandcount) {
            return OUT_OF_BOUNDS;
        }

        tmpCurrentRow = rowID[mSelectedIndex];
        if ((toNextLine && tmpCurrentRow + 1 == mRowNum) || (!toNextLine && tmpCurrentRow == 0)) {
            if (toNextLine) {
                targetIndx = ((mSelectedIndex != this.mCandcount - 1) ? (this.mCandcount - 1): MOVE_FOCUS_TO_BUTTONS);
            } else {
                targetIndx = 0;
            }
        } else {
            // Assume the row#1 ~ row#n is an ascending sequence.
            int lineStratIndx, tmpDiff, tmpLeastDiff;

            // ##################### Candidate Selectable Display ###############
            lineStratIndx = mSelectedIndex;
            // Starting best distance of 255; if no cell on the target row is closer, the row's
            // first cell reached by the scan stays the target.
            tmpLeastDiff = 0xFF;
            if (toNextLine)// move to next line
            {
                // target selected must on next line of current line
                while (rowID[++lineStratIndx] - tmpCurrentRow == 0)
                    ;
                targetIndx = lineStratIndx;
                // Scans only the next row (row difference below 2). Starting from X 100, cells at
                // 0, 90 and 200 give distances 100, 10 and 100, so the one at 90 wins; ties keep
                // the earlier cell.
                while (lineStratIndx < mCandcount
                        && rowID[lineStratIndx] - tmpCurrentRow < UN_SORTED_DELTA) {
                    tmpDiff = Math.abs(candStart[mSelectedIndex]
                            - candStart[lineStratIndx]);
                    if (tmpDiff < tmpLeastDiff) {
                        tmpLeastDiff = tmpDiff;
                        targetIndx = lineStratIndx;
                    }
                    lineStratIndx++;
                }
            } else {
                // Same search upward: steps back to the last cell of the previous row, then scans
                // that row toward index 0.
                while (rowID[--lineStratIndx] - tmpCurrentRow == 0)
                    ;
                targetIndx = lineStratIndx;
                while (lineStratIndx > -1
                        && tmpCurrentRow - rowID[lineStratIndx] < UN_SORTED_DELTA) {
                    tmpDiff = Math.abs(candStart[mSelectedIndex]
                            - candStart[lineStratIndx]);
                    if (tmpDiff < tmpLeastDiff) {
                        tmpLeastDiff = tmpDiff;
                        targetIndx = lineStratIndx;
                    }
                    lineStratIndx--;
                }
            }	
            // ##################### Candidate Selectable Display ###############
        }

        return targetIndx;
    }

	public void setEndDrawListenner(Observer o) {
		// Observers get a Boolean after each painted draw, telling whether the selected candidate
		// is hidden by the mask.
		mEndDrawSubject.addObserver(o);		
	}

    public void setDrawableSet(Drawable normalBG, Drawable hiliBG) {
			normalDrawable = normalBG;
			hiliDrawable = hiliBG;
    }

    public void setColorSet(int normal, int hiliBG, int hiliFG) {
        NORM_FGCOLOR = normal;
        HILI_BGCOLOR = hiliBG;
        HILI_FGCOLOR = hiliFG;
        // Only a shape-drawable highlight can be recoloured here; other drawables keep their own
        // look.
        if (hiliDrawable instanceof ShapeDrawable) {
            ((ShapeDrawable) hiliDrawable).getPaint().setColor(hiliBG);
        }
    }

    /**
     * Runs onDraw with a null canvas, which builds the drawing-object cache and runs the touch hit
     * test without painting, resizing or notifying observers.
     */
    public void preDraw() {
        if (mCandcount > 0) {
            onDraw(null);
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Expects an array of a Boolean (scroll start) and an Integer row. Row 2 with 3 visible
        // lines of 60 pixels gives mask row 4 and a mask top of 240.
        Object[] param = (Object[])arg;
        boolean isStartScroll = ((Boolean)param[0]).booleanValue();
        int maskRow = ((Integer)param[1]).intValue() + mVisibleLineNum - 1;
        int lineHeight = mViewHeight / mVisibleLineNum;
        int maskTop = maskRow * lineHeight;
        
        // Nothing changes in single-line mode, when the mask row is unchanged, or before the width
        // is known.
        if (!mbMultiLine || mMaskRect.top == maskTop || 0 == mViewWidth) {// single line, mask row unchanged or not laid out
            return;
        }
        
        boolean isToUp = (mMaskRect.top < maskTop);
        
        // isToUp is true when the new mask row lies below the current one. The mask moves when
        // going down as scrolling starts, going up when it does not start, or when no mask area is
        // set yet.
        if (!isToUp && !isStartScroll || isToUp && isStartScroll || mMaskRect.isEmpty()) {
            mMaskRect.right = mViewWidth;
            // The mask covers the rightmost mLastLineMaskWidth pixels of the row.
            mMaskRect.left = (mViewWidth - mLastLineMaskWidth);
            mMaskRect.top = maskRow * lineHeight;
            mMaskRect.bottom = (maskRow + 1) * lineHeight;
            invalidate();
        }
    }

    public int getLastLineMaskWidth() {
        return mLastLineMaskWidth;
    }

    public void setLastLineMaskWidth(int lastLineMaskWidth) {
        // -1 removes the mask. Any other width keeps the right edge and moves the left: right 480
        // and width 100 give left 380.
        mLastLineMaskWidth = lastLineMaskWidth;
        if (-1 == mLastLineMaskWidth) {
            mMaskRect.setEmpty();
        }
        else {
            mMaskRect.left = (mMaskRect.right - lastLineMaskWidth);
        }
    }
}
