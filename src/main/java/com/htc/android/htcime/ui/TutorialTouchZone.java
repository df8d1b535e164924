/*
 * Draws a pulsing highlight over a key in its own popup window: a radial gradient fill plus a
 * stroked border, a circle for an ordinary key or a rounded rectangle when a key size is given.
 * The instance must come from layout inflation, since onFinishInflate creates the popup. init then
 * supplies the anchor view, setCenterLocation picks the shape, size and top-left corner, and show
 * opens or moves the window. Each onDraw posts an UPDATE message 100 ms ahead whose handling calls
 * invalidate, so the view keeps redrawing and stepping its border color until dismiss sends
 * CANCEL_UPDATE.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.PopupWindow;

import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.R;

public class TutorialTouchZone extends View {
    private final boolean MARK_DEBUG = false; 
    private static final int MIN_ALPHA = 0 ;
    private static final int MAX_ALPHA = 255;
    private static final int INIT_ALPHA = 255;
    /**
     * Handler message codes: UPDATE requests a redraw, CANCEL_UPDATE drops pending redraws.
     */
    private static final int UPDATE = 0x00;
    private static final int CANCEL_UPDATE = 0x01;
    /**
     * Popup size in pixels, set by setCenterLocation.
     */
    private int TOUCH_WIDTH = 0;
    private int TOUCH_HEIGHT = 0;
    /**
     * Replaced in the constructor by a resource value and used as the border stroke width.
     */
    private int LINE_WIDTH = 5;
    private int stepInterval = -24;
    Animation ani = null;
    ShapeDrawable touchZone = null ;
    ShapeDrawable circle  =  new ShapeDrawable ( new OvalShape () );
    /**
     * Rounded rectangle with a corner radius of 10 on each corner, used as the border when a key
     * size is given.
     */
    ShapeDrawable rect  =  new ShapeDrawable ( new RoundRectShape (new float[] { 10, 10, 10, 10, 10, 10, 10, 10 },null, null ) );
                                                      
    /**
     * Field initializers run after the View superclass constructor, so getResources is already
     * usable here.
     */
    final int mBoarderColor = getResources().getColor( R.color.tutorial_press_border);
    final int mBoarderColorTo = getResources().getColor( R.color.tutorial_press_border_to);
    GradientDrawable gCircle = null;
    final int mGradianColor = getResources().getColor( R.color.tutorial_press_inner);
    final int mGradianColorTo = getResources().getColor( R.color.tutorial_press_inner_to);

    Paint mPaint = null;
    int alpha = INIT_ALPHA;
    private PopupWindow mTurtorailTouchwindow = null;
    private View mHtcimmView = null;
    boolean isSpaceKey = false;
    int lx = 0,ly = 0;
    /**
     * The border color moves through colorScale + 1 steps, 0 to 5; interpolationValue is the
     * current step and colorInterval the direction.
     */
    final int colorScale = 5;
    int colorInterval = 1;
    int interpolationValue = 0;

    /**
     * Display density, multiplied into key sizes and the radius to turn them into pixels.
     */
    float mScaledMetric = 1.0f;
    
    // Redraws periodically to animate the border color
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE:
                invalidate();
                break;                
            case CANCEL_UPDATE:
                // Removing queued UPDATE messages ends the loop, since only onDraw posts new ones.
                removeMessages(UPDATE);
                break;
            default:                
                super.handleMessage(msg);
            }
        }
    };
    
    public TutorialTouchZone(Context context) {
        this(context,null);
    }

    public TutorialTouchZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radial gradient from fully transparent (0x00) to the inner color, reused for both
        // shapes.
        gCircle = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { 0x00,  mGradianColor });
        gCircle.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        circle.getPaint().setColor( 0xFFFF0000 );
        rect.getPaint().setColor( 0xFFFF0000 );
        mPaint = new Paint();
        mPaint.setColor( 0xFFFF0000 );
        
        // Resource value used as the border stroke width in onDraw.
        LINE_WIDTH = context.getResources().getInteger(R.integer.tu_touchzone_outer_radius);

        Resources res = mContext.getResources();
        DisplayMetrics m = res.getDisplayMetrics();
        mScaledMetric =  m.density;
    }
    public void init(View immview){
        mHtcimmView = immview;
    }

    /**
     * init must run first because the anchor view is dereferenced here, and this must run before
     * the first show because onDraw strokes whichever shape it sets.
     */
    public void setCenterLocation(float cx, float cy,int keyWidth,int keyHeight){
        int mOffsetInWindow[] = new int [2] ;
        mHtcimmView.getLocationInWindow(mOffsetInWindow);
        // Both sizes positive selects the rounded rectangle, scaled by density; anything else
        // selects a circle whose diameter is twice the radius resource.
        if( keyWidth > 0 && keyHeight > 0 ){
            isSpaceKey = true;
            touchZone = rect;
            TOUCH_WIDTH = (int)(keyWidth * mScaledMetric);
            TOUCH_HEIGHT = (int)(keyHeight * mScaledMetric);
        }else{
            isSpaceKey = false;
            touchZone = circle;
            TOUCH_HEIGHT = TOUCH_WIDTH = (int) (mContext.getResources().getInteger(R.integer.tu_touchzone_radius) * 2 * mScaledMetric );
        }
          // Turns the center into a top-left corner: with density 1.5 and radius 20 the circle is
          // 60 pixels wide, so a center at (100, 200) gives lx 70 and ly 170.
          lx = (int)(cx - (TOUCH_WIDTH>>1));        
          ly = (int)(cy - (TOUCH_HEIGHT>>1));
    }
    
    public void show(){
        // Does nothing unless the popup exists (an inflated instance) and init has set the anchor.
        if( mTurtorailTouchwindow != null && null != this.mHtcimmView ){
            // Drops any pending redraw before the animation state below is reset.
            handler.removeMessages(UPDATE);
            if( mTurtorailTouchwindow.isShowing() ){
                // A window that is already open is moved and resized in place instead of being
                // shown again.
                mTurtorailTouchwindow.update(lx, ly, TOUCH_WIDTH, TOUCH_HEIGHT);
            }else{
                mTurtorailTouchwindow.setWidth(TOUCH_WIDTH);
                mTurtorailTouchwindow.setHeight(TOUCH_HEIGHT);
                mTurtorailTouchwindow.showAtLocation( mHtcimmView , Gravity.NO_GRAVITY , lx, ly );
            }
            
            // Restarts the pulse at full opacity on the first color step, counting upward;
            // invalidate then starts the redraw loop.
            alpha = MAX_ALPHA;
            stepInterval = -24;
            colorInterval = 0;
            colorInterval = 1;
            interpolationValue = 0;
            invalidate();
        }        
    }
    public void dismiss(){
        
        if( mTurtorailTouchwindow != null ){
            if( mTurtorailTouchwindow.isShowing() )
                mTurtorailTouchwindow.dismiss();
            // The stop request goes through the handler queue, so it takes effect only after
            // messages already queued ahead of it.
            Message m = new Message();
            m.what = CANCEL_UPDATE;
            handler.sendMessage(m);            
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Created here, so an instance built with new instead of inflated has no window, and show
        // does nothing for it.
        mTurtorailTouchwindow = new PopupWindow( mContext );
        mTurtorailTouchwindow.setContentView( this );
        mTurtorailTouchwindow.setBackgroundDrawable( null );
        // With clipping off the window may extend past the screen edges; it is not touchable, so
        // touches pass to the windows below, and onTouchEvent declines every event as well.
        mTurtorailTouchwindow.setClippingEnabled( false );
        mTurtorailTouchwindow.setTouchable( false );
                
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ShapeDrawable sahpe = touchZone;
        
        int top = getTop();        
        int left = getLeft(); 
        int right = getRight();
        int bottom = getBottom();
        Rect bounds ;
        
        // Circle: the gradient fills the view bounds with a radius of 0.6 times the width, so a
        // 60-pixel zone gets radius 36.
        if( false == isSpaceKey ){
            gCircle.setShape(GradientDrawable.OVAL);
            gCircle.setBounds(left, top, right, bottom);
            bounds = gCircle.getBounds();
            gCircle.setGradientRadius(bounds.width() * (float) 0.6);
            gCircle.setAlpha( alpha );
            gCircle.draw(canvas);
        }else{
            // Rectangle: the bounds come from the key size set in setCenterLocation, and the
            // corner radius from a resource.
            gCircle.setShape(GradientDrawable.RECTANGLE);
            gCircle.setCornerRadius(getResources().getInteger(R.integer.tu_touchzone_round));
            gCircle.setBounds(left, top, left+TOUCH_WIDTH, top+TOUCH_HEIGHT);
            bounds = gCircle.getBounds();
            gCircle.setGradientRadius(bounds.width() * (float) 0.6);
            gCircle.setAlpha( alpha );
            gCircle.draw(canvas);
        }
        canvas.save();
        // The stroke is centered on the outline, so shifting by half the width and shrinking the
        // bounds by the full width keeps it inside the view; LINE_WIDTH 5 gives a shift of 2 and
        // bounds 5 pixels smaller.
        canvas.translate(LINE_WIDTH >> 1, LINE_WIDTH >> 1);
        sahpe.setBounds(left, top, right-LINE_WIDTH, bottom-LINE_WIDTH);            
        
        // Uses the current step; the step advances only after drawing, below.
        sahpe.getPaint().setColor(colorInterpolation(mBoarderColor, mBoarderColorTo, interpolationValue, colorScale));
        sahpe.getPaint().setStyle(Paint.Style.STROKE);
        sahpe.getPaint().setStrokeWidth(LINE_WIDTH);
        sahpe.getPaint().setAlpha( alpha );     
        sahpe.draw(canvas);
              
        canvas.restore();
        
        // Removing any pending UPDATE first keeps at most one redraw queued.
        handler.removeMessages(UPDATE);
        Message m = new Message();
        m.what = UPDATE;
        handler.sendMessageDelayed(m, 100);
        // Step the border color back and forth between the two colors
        {
            // interpolationValue bounces 0, 1, ... 5, 4, ... 0, so one full color cycle takes ten
            // frames of at least 100 ms each; the modulo never wraps within this range.
            if( interpolationValue == colorScale ) colorInterval = -1;
            if( interpolationValue == 0 ) colorInterval = 1;
            interpolationValue = ( interpolationValue + colorInterval ) % ( colorScale + 1 ) ;
        }
    }
   
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
    // Linear interpolation of each ARGB channel: start + (end - start) * fraction / steps
    private int colorInterpolation(int startColor, int endColor, int fraction, int steps) {
        // The shift is signed, so alpha bytes of 0x80 and above come out negative, 0xFF becoming
        // -1; shifting back by 24 below restores the same top byte.
        int startAlpha = (startColor & 0xFF000000) >> 24;
        int endAlpha = (endColor & 0xFF000000) >> 24;

        int startRed = (startColor & 0x00FF0000) >> 16;
        int endRed = (endColor & 0x00FF0000) >> 16;

        int startGreen = (startColor & 0x0000FF00) >> 8;
        int endGreen = (endColor & 0x0000FF00) >> 8;

        int startBlue = startColor & 0x000000FF;
        int endBlue = endColor & 0x000000FF;

        // Integer division truncates toward zero: going from 0x00 to 0xFF at step 2 of 5 adds 255
        // * 2 / 5 = 102.
        startAlpha += ((endAlpha - startAlpha) * fraction / steps);

        startRed += ((endRed - startRed) * fraction / steps);

        startGreen += ((endGreen - startGreen) * fraction / steps);

        startBlue += ((endBlue - startBlue) * fraction / steps);

        // With fraction between 0 and steps, each low channel stays between its two endpoints in 0
        // to 255, so the shifted parts do not overlap when OR-ed.
        startColor = (startAlpha << 24) | (startRed << 16) | (startGreen << 8) | startBlue;

        return startColor;

    }
}
