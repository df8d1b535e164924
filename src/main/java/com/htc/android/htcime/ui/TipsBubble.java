/*
 * Shows a small tip popup at a fixed offset over an anchor view, built from a layout the caller
 * supplies with tip_body, tip_positive and tip_negative views. The constructor builds and sizes
 * the window once. The show overloads record the anchor and place the window using the stored
 * gravity, and hide and isShowing act on the same window. Button presses reach callers through the
 * two onClickListener callbacks set by setListener, dispatched from one shared touch listener.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.htcime.R;

//***************************//
// Tips Bubble
//***************************//
public class TipsBubble {
    
    // Interface
    public interface onClickListener    {    public void onClick ();  }    
    /**
     * Lets the caller change the tip text, but the window width was fixed from the measured layout
     * at construction, so longer text does not widen it.
     */
    public TextView getTipBody()    { return mTipBody;   }
    public void setListener ( onClickListener pos , onClickListener neg  )
    { mPos = pos ;    mNeg = neg ;  }
        
    // Fields
    PopupWindow mWindow;
    LinearLayout mLayoutBody = null;
    TextView mTipBody,mBtnPositive,mBtnNegative;
    Context mContext;
    int x,y,width;
    int gravity;
    View mAttached;
    
    // Listeners
    onClickListener mPos,mNeg = null;
    /**
     * Both buttons share this listener, which tells them apart by comparing the touched view.
     */
    protected View.OnTouchListener PopupTouchIntercepter = new View.OnTouchListener() {   
        public boolean onTouch(View v, MotionEvent event)
        {
            // Consuming ACTION_DOWN on a button makes the framework deliver the rest of the
            // gesture, including ACTION_UP, to that view.
            if ( event.getAction() == MotionEvent.ACTION_DOWN )
            {
                if ( v == mBtnPositive ) 
                {
                    return true;
                }
                if ( v == mBtnNegative )
                {
                    return true;
                }
            }
            else if ( event.getAction() == MotionEvent.ACTION_UP ) 
            {
                // The callback fires on any ACTION_UP of a gesture that started on the button,
                // without checking that the finger is still over it; a null listener still
                // consumes the event.
                if ( v == mBtnPositive )
                {
                    if ( mPos != null )
                        mPos.onClick();
                    return true;
                }
                else if ( v == mBtnNegative )
                {
                    if ( mNeg != null ) 
                        mNeg.onClick();
                    return true;
                }
            }
            // Other actions, and touches on other views, are left unconsumed.
            return false;
        }
    };

    // Creator
    public  TipsBubble( Context context ,View input_view , int resourceID , int xOffset  , int yOffset , int iwidth , int gravityIn ) 
    {
        // Converts iwidth from density-independent units to pixels, so 200 at density 1.5 gives
        // 300.
        float scale = context.getResources().getDisplayMetrics().density;
        x = xOffset;
        y = yOffset;
        width =  (int) (iwidth * scale);
        gravity = gravityIn;
        mAttached = input_view;            
        mWindow = new PopupWindow( context );
        // With no background drawable only the inflated layout is visible; the platform toast
        // animation style is used when the window appears and disappears.
        mWindow.setBackgroundDrawable(null);
        mWindow.setAnimationStyle( android.R.style.Animation_Toast );

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutBody = (LinearLayout)inflate.inflate( resourceID ,null);
        mTipBody = (TextView)mLayoutBody.findViewById(R.id.tip_body);
        
        // findViewById returns null when the layout lacks an id, and setOnTouchListener would then
        // throw, so every layout passed in needs both button ids.
        mBtnPositive = (TextView)mLayoutBody.findViewById(R.id.tip_positive);
        mBtnPositive.setOnTouchListener(PopupTouchIntercepter);
        mBtnNegative  = (TextView)mLayoutBody.findViewById(R.id.tip_negative);
        mBtnNegative.setOnTouchListener(PopupTouchIntercepter);
        mWindow.setContentView(mLayoutBody);
        // Not focusable, so the window underneath keeps input focus; touchable, so the buttons
        // receive presses.
        mWindow.setFocusable( false );
        mWindow.setTouchable( true );
        mWindow.setOutsideTouchable( false );       
        // measure(0, 0) is an UNSPECIFIED spec in both directions, which gives the layout's
        // natural size; that size then fixes the layout params and the window width.
        mLayoutBody.measure(0, 0);
        mLayoutBody.setLayoutParams( new ViewGroup.LayoutParams( mLayoutBody.getMeasuredWidth()
                                                                    ,mLayoutBody.getMeasuredHeight() ));
        mWindow.setWidth( mLayoutBody.getMeasuredWidth());
        mWindow.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
    }    
    /**
     * Replaces the anchor, then shows at offset zero.
     */
    public void show ( View input_view )
    {        
        mAttached = input_view;
        show ( 0 , 0 );
    }    
    public void show ()
    {        
        show ( 0 , 0 );
    }    
    /**
     * Remeasures with unconstrained specs on each call, so the result reflects the current tip
     * text.
     */
    public int getHeight()
    {
        mLayoutBody.measure( View.MeasureSpec.makeMeasureSpec( 0 ,View.MeasureSpec.UNSPECIFIED)  , View.MeasureSpec.makeMeasureSpec( 0 ,View.MeasureSpec.UNSPECIFIED) );    
        return mLayoutBody.getMeasuredHeight();
    }    
    /**
     * Places the window the same way as show(int, int), but first replaces the stored anchor.
     */
    public void show ( View input_view , int offx , int offy )
    {        
        mAttached = input_view;
        if( mAttached == null || mAttached.getVisibility() != View.VISIBLE || mAttached.getWindowVisibility()!= View.VISIBLE )
            return;            
        try {          
            int startY = offy;
            int startX = offx;
            if  ( (gravity&Gravity.BOTTOM) == Gravity.BOTTOM )
            {
                 startY = offy - mWindow.getHeight();
            }
            if ( (gravity&Gravity.RIGHT) == Gravity.RIGHT ) 
            {
                startX = offx - mWindow.getWidth();
            }
            mWindow.showAtLocation( mAttached , Gravity.NO_GRAVITY , x + startX , y + startY);
        } catch (Exception e) {}
        
    }    
    /**
     * Nothing is shown unless the anchor exists and both it and its window are visible.
     */
    public void show ( int offx , int offy )
    {        
        if( mAttached == null || mAttached.getVisibility() != View.VISIBLE || mAttached.getWindowVisibility()!= View.VISIBLE )
            return;            
        try { 
            int startY = offy;
            int startX = offx;
            // With right gravity the offset marks the bubble's right edge: for x 10, offx 0 and a
            // window 200 wide, startX is -200 and the window goes to -190. Bottom gravity
            // subtracts whatever mWindow.getHeight() returns from offy in the same way.
            if  ( (gravity&Gravity.BOTTOM) == Gravity.BOTTOM )
            {
                 startY = offy - mWindow.getHeight();
            }
            if ( (gravity&Gravity.RIGHT) == Gravity.RIGHT ) 
            {
                startX = offx - mWindow.getWidth();
            }
            // The computed coordinates are passed with NO_GRAVITY. Any exception while showing is
            // caught and dropped, so a failed show leaves the bubble hidden with no error.
            mWindow.showAtLocation( mAttached , Gravity.NO_GRAVITY , x + startX , y + startY);
        } catch (Exception e) {}
        
    }    
    /**
     * Dismisses only while showing, so repeated calls do nothing.
     */
    public void hide ()
    {
        if ( mWindow.isShowing() ) mWindow.dismiss();
    }
    public boolean isShowing ()
    {
        return mWindow.isShowing();
    }        
}
