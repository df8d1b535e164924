/*
 * Owns the tutorial popups for the input method service: allocatBubbles creates the bubbles and
 * the touch-zone highlight, and destroyBubbles hides and releases them. Between these two calls,
 * callers reach the bubbles through the public fields. isAllocated tells whether the fields
 * currently hold instances. Each bubble takes its integer resource from the _zh entry when the
 * mISZH flag passed at allocation is true, and from the plain entry otherwise.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.R;

public class TutorialBubbles {
    /**
     * The service supplies resources here and, at allocation, the keyboard view that anchors the
     * touch zone.
     */
    protected HTCIMEService mHTCIMM = null;
    
    String model_name;
    
    public TutorialTouchZone mTutorialTouchZone = null;

    // constructor
    public TutorialBubbles( HTCIMEService htcimeService ){
        mHTCIMM = htcimeService;
        // Read once at construction from the service's resources.
        model_name = mHTCIMM.getResources().getString(R.string.model_name);
    }
    
    /**
     * Set only at the very end of allocatBubbles and cleared at the start of destroyBubbles.
     */
    private boolean bubbleAllocated = false;
    
    /**
     * bubbleResult is not created in allocatBubbles, so it stays null unless assigned through this
     * public field; destroyBubbles handles either case.
     */
    public Bubble bubbleStart,bubbleResult,bubbleSpace,bubbleSuggest,bubbleTyped;
    
    public BubbleAni mLPBubbleHint,mLPBubbleSYMHint;
    /**
     * mMRCCorrect and mMRCInputHint are not created by allocatBubbles either; destroyBubbles hides
     * them only when non-null.
     */
    public Bubble mLPBubbleClose,mLPBubbleStart,mLPBubbleTry,mLPBubbleSYM,
                  mLPBubbleF,mLPBubbleFHint,mMRCCorrect,mMRCInputHint;
    
    /** 
     * Create all bubbles
     */
    public void allocatBubbles( Context mContext,boolean mISZH,View v,String strRC ) {
        // Each call replaces every field with new instances without hiding the old ones, so
        // bubbles still showing should be cleared with destroyBubbles first. The start text quotes
        // the first character of strRC in upper case, so "hello" yields H in quotes; strRC must be
        // non-empty, because charAt(0) throws on an empty string.
        Resources res = mContext.getResources();
    
        ///////////////
        // RC
        ///////////////
        bubbleStart = new Bubble(mContext, v, R.drawable.dialog_bubble_downleft, 0, 0,
                                        res.getInteger(mISZH?R.integer.tu_rc_start_zh:R.integer.tu_rc_start), 
                                        0,
                                        res.getString(R.string.kb_tutorial_rc_bubble_start, "\"" + strRC.toUpperCase().charAt(0) + "\""),
                                        false, true, true,0);
        
        bubbleTyped = new Bubble(mContext, v, R.drawable.dialog_bubble_mid, 0, 0,
                                        res.getInteger(mISZH?R.integer.tu_rc_typed_zh:R.integer.tu_rc_typed), 
                                        0,
                                        res.getString(R.string.kb_tutorial_rc_bubble_typed),
                                        false, true, false,1);
        
        bubbleSuggest = new Bubble(mContext, v, R.drawable.dialog_bubble_left, 0, 0,
                                        res.getInteger(mISZH?R.integer.tu_rc_suggest_zh:R.integer.tu_rc_suggest), 
                                        0,
                                        res.getString(R.string.kb_tutorial_rc_bubble_suggest),
                                        false, true, false,0);
        
        bubbleSpace = new Bubble(mContext, v, R.drawable.dialog_bubble_downmid, 0, 0,
                                        res.getInteger(mISZH?R.integer.tu_rc_space_zh:R.integer.tu_rc_space), 
                                        0,
                                        res.getString(R.string.kb_tutorial_rc_bubble_space),
                                        false, true, true,1);
    
        ////////////////
        // LP
        ///////////////
        mLPBubbleStart = new Bubble(mContext, v, R.drawable.dialog_bubble_downleft, 0, 0,
                                        res.getInteger(mISZH?R.integer.tu_lp_start_zh:R.integer.tu_lp_start), 
                                        0,
                                        res.getString(R.string.kb_tutorial_lp_bubble_start),
                                        false, true, true,0);
        mLPBubbleClose = new Bubble(mContext, v, R.drawable.dialog_bubble_downleft, 0, 0,
                res.getInteger(mISZH?R.integer.tu_lp_close_zh:R.integer.tu_lp_close), 
                0,
                res.getString(R.string.kb_tutorial_lp_bubble_close),
                false, true, true,0);
        
        // mLPBubbleTry and the two BubbleAni hints use shorter constructor forms that lack the
        // final integer argument the other bubbles take.
        mLPBubbleTry = new Bubble(mContext, v, R.drawable.dialog_bubble_no, 0, 0,
                res.getInteger(mISZH?R.integer.tu_lp_try_zh:R.integer.tu_lp_try), 
                0,
                res.getString(R.string.kb_tutorial_lp_bubble_try),
                false, true);
    
        mLPBubbleHint = new BubbleAni(mContext, v, R.drawable.dialog_bubble_no, 0, 0,
        res.getInteger(mISZH?R.integer.tu_lp_hint_zh:R.integer.tu_lp_hint), 
                        0,
                        res.getString(R.string.kb_tutorial_lp_bubble_move),
                        false, true, true);
        mLPBubbleSYM = new Bubble(mContext, v, R.drawable.dialog_bubble_downleft, 0, 0,
                res.getInteger(mISZH?R.integer.tu_lp_sym_zh:R.integer.tu_lp_sym), 
                0,
                res.getString(R.string.kb_tutorial_lp_bubble_sym),
                false, true, true,0);
        mLPBubbleSYMHint = new BubbleAni(mContext, v, R.drawable.dialog_bubble_no, 0, 0,
        res.getInteger(mISZH?R.integer.tu_lp_symhint_zh:R.integer.tu_lp_symhint), 
                        0,
                        res.getString(R.string.kb_tutorial_lp_bubble_sym_move),
                        false, true, true);
        mLPBubbleF = new Bubble(mContext, v, R.drawable.dialog_bubble_downmid, 0, 0,
                                        res.getInteger(mISZH?R.integer.tu_lp_f_zh:R.integer.tu_lp_f), 
                                        0,
                                        res.getString(R.string.kb_tutorial_lp_bubble_F),
                                        false, true, true,1);
        
        mLPBubbleFHint = new Bubble(mContext, v, R.drawable.dialog_bubble_downmid, 0, 0,
                                        res.getInteger(mISZH?R.integer.tu_lp_fhint_zh:R.integer.tu_lp_fhint), 
                                        0,
                                        res.getString(R.string.kb_tutorial_lp_bubble_F_move),
                                        false, true, true,1);
        // ////////////////////
        /* MRC */
        // ////////////////////
        mTutorialTouchZone = (TutorialTouchZone) ( ( LayoutInflater )mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                                  .inflate( R.layout.touch_zone , null );
        // The layout root must be a TutorialTouchZone or the cast above throws. Inflating it runs
        // onFinishInflate, which builds its popup window, and init supplies the keyboard view it
        // is shown against.
        mTutorialTouchZone.init( mHTCIMM.mHTCIMMView );
        // Reached only if every constructor above returned, so an exception during allocation
        // leaves isAllocated false.
        bubbleAllocated = true;
    }

    /**
     * Destroy all bubbles
     */
    public void destroyBubbles() {
        // Cleared before any hiding, so isAllocated reports false even if a later hide call
        // throws. Every field below is null-checked, so this works after a partial allocation,
        // before any allocation, or on a second call.
        bubbleAllocated = false;

        // Hide bubbles
        if (bubbleStart != null)    bubbleStart.hide();        
        if (bubbleTyped != null)    bubbleTyped.hide();
        if (bubbleSuggest != null)  bubbleSuggest.hide();  
        if (bubbleSpace != null)    bubbleSpace.hide();        
        if (bubbleResult != null)   bubbleResult.hide();       
        // Nulling the fields drops the bubbles, so allocatBubbles must run again before they are
        // used.
        bubbleResult = bubbleSpace = bubbleSuggest = bubbleTyped = bubbleStart = null;

        
        if (mLPBubbleStart != null)   mLPBubbleStart.hide();
        if (mLPBubbleHint != null)   mLPBubbleHint.hide();
        if (mLPBubbleClose != null)   mLPBubbleClose.hide();
        if (mLPBubbleFHint != null)    mLPBubbleFHint.hide();        
        if (mLPBubbleF != null)    mLPBubbleF.hide();

        if (mLPBubbleTry != null)   mLPBubbleTry.hide();
        if (mLPBubbleSYM != null)   mLPBubbleSYM.hide();
        if (mLPBubbleSYMHint != null)   mLPBubbleSYMHint.hide();
        mLPBubbleTry = mLPBubbleSYM = mLPBubbleF = mLPBubbleFHint = mLPBubbleClose = mLPBubbleStart = null;
        mLPBubbleHint = mLPBubbleSYMHint = null;
        
        //MRC
        if (mMRCCorrect != null)   mMRCCorrect.hide();
        if (mMRCInputHint != null)   mMRCInputHint.hide();        
        mMRCCorrect = mMRCInputHint = null;
        
        // The touch zone is dismissed only while isShown reports it visible; its dismiss also
        // queues the message that stops its redraw loop.
        if( this.mTutorialTouchZone != null && mTutorialTouchZone.isShown() ) mTutorialTouchZone.dismiss();
        mTutorialTouchZone = null;
    }


    /**
     * Check if the bubbles are allocated.
     */
    public boolean isAllocated() {
        // True from the end of a completed allocatBubbles until the next destroyBubbles.
        return bubbleAllocated;
    }
}
