/*
 * Hosts the current soft input panel (SIP) as a child view and manages the candidate windows that
 * float around it. These are a one-row CandidateViewWindow (mCVW, plus mNWP_CVW when enable2ndWCL
 * is set), a popup full candidate list (mFullWCL inside mFullWCLWindow), a stroke panel for SIP 17
 * and a small MMS remaining-count popup. onFinishInflate builds the views, init binds the shared
 * HTCIMMData and service and creates the bound list windows, and only then can showIMMView,
 * setSIPView and setWCLTextByID run. Candidate text and selection indices live in
 * mHTCIMMData.mWCLText/mWCLIdx, and mWCLMode records which list form is active. The static
 * HTCIMMData.mHTCIMMViewHeight written by refreshIMMView feeds getSIPPosY, which every
 * window-placement calculation uses. Candidate-list callbacks and button presses are turned into
 * internal or simulated key events sent back through mHTCIMEService.
 */
package com.htc.android.htcime;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.htcime.Intf.IHandwritingSIP;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.XT9IME.util.XT9GCHandler;
import com.htc.android.htcime.ezsip.handwriting.PPStrokeView;
import com.htc.android.htcime.tutorial.TipSystem;
import com.htc.android.htcime.ui.Bubble;
import com.htc.android.htcime.ui.CandidateView;
import com.htc.android.htcime.ui.CandidateViewWindow;
import com.htc.android.htcime.ui.DefaultKeyButton;
import com.htc.android.htcime.ui.FullWCL;
import com.htc.android.htcime.ui.OnDefaultKeyButtonListener;
import com.htc.android.htcime.util.APKResTool;
import com.htc.android.htcime.util.SIPUtils;

/**
 * A vertical or horizontal LinearLayout whose only children are the SIP and, for SIP 17, the
 * stroke panel above it; the candidate lists, full list and MMS hint are separate popup windows
 * positioned relative to this view's window.
 */
public class HTCIMMView extends LinearLayout {
    private static final String TAG = "HTCIMMView";
    final static boolean DEBUG = false;
    /**
     * Index of the second candidate list in mHTCIMMData.mWCLText and mWCLIdx; DEFAULT_WCL below is
     * the index of the main list, and MAX_WCL_NUM bounds both in setWCLSelByIndex_ID.
     */
    public static final int NWP_WCL = 1;
    public static final int DEFAULT_WCL = 0;
    public static final int MAX_WCL_NUM = 2;
    /**
     * Values held in mWCLMode; setWCLTextByID and setWCLButtonFocus switch on them to decide
     * whether to update the floating row, the full list or nothing.
     */
    public static final class WCLMode {
        public static final int NORMAL  = 1;
        public static final int SINGLE  = 2;
        public static final int FULL    = 3;
        public static final int ADDWORD = 4;
        public static final int CLOSE   = 5;
    }
    
    private HTCIMEService mHTCIMM = null;
    private HTCIMMData mHTCIMMData = null;
    private Handler mHandler = null;
    private LayoutInflater  mInflater = null;
    /**
     * Resource helper used by inflateFullWCL to look up the full-list buttons and padding view by
     * resource name inside mFullWCLBar.
     */
    private APKResTool    mMenuPak = null;
    /**
     * Window manager fetched at construction; the methods below re-fetch it from mContext when
     * they need the display size.
     */
    private WindowManager mManager = null;

    /* Candidate Views */
    private CandidateViewWindow     mCVW = null;
    /**
     * Second list window, created only when enable2ndWCL is true; accesses are guarded by that
     * flag or a null check, and it is created with dragging turned off.
     */
    private CandidateViewWindow     mNWP_CVW = null;
    private boolean                 enable2ndWCL = false;

    /* FullWCL Related Views */
    private PopupWindow             mFullWCLWindow = null;
    /**
     * Inflated once in inflateFullWCL and reused as the content of any PopupWindow that reinitWCL
     * later rebuilds.
     */
    private FullWCL                 mFullWCL = null;
    /**
     * Button bar inside mFullWCL holding next, previous, add-word and close; its measured size is
     * subtracted from or placed beside the candidate area in showFullWCL.
     */
    private LinearLayout            mFullWCLBar = null;
    private DefaultKeyButton        mFullCloseBtn = null;
    private DefaultKeyButton        mFullAddWordBtn = null;
    private DefaultKeyButton        mFullNextBtn = null;
    private DefaultKeyButton        mFullPreviousBtn = null;

    /* For Mms Remain */
    private PopupWindow     mLandHintWindow = null;
    /**
     * Text view inside mLandHint that the two- and one-argument setMMSRemainText overloads fill,
     * and the three-argument one fills when mMMSRemain is null.
     */
    private TextView        mLandHintTextView = null;
    private LinearLayout    mLandHint = null;

    private AudioManager        mAudioManager;                      
    private Vibrator            mVibrator;                          
    /* For Landscape Mms */                                         
    private View  mLandMMSSendBtn = null;                           
    private View  mLandMMSAttachBtn = null;                         
    /**
     * Counter inside the view built by CreateLandMMSTextView; once set, the three-argument
     * setMMSRemainText writes into it instead of the popup.
     */
    private TextView mMMSRemain;
    /**
     * Static, so every instance sees one flag; showIMMView sets it and hideIMMView clears it
     * before calling refreshIMMView, which reports a height of 0 while it is false.
     */
    private static boolean sIMMVisible = false;
    /**
     * Row height of the floating candidate lists, read from resources in loadConstant and used as
     * the list height and the docking step in all placement math.
     */
    private static int sWCL_HEIGHT = 0; /* Variables for view construction */    
    /**
     * Platform status bar height in pixels; windows are kept at least this far from the top of the
     * screen.
     */
    private static int sSTATUS_BAR_HEIGHT = 0; /* Variables for view construction */
    private static int sFULL_WCL_VISIABLE_LINE = 0; /* Variables for view construction */
    private static int sFULL_ZY_WCL_VISIABLE_LINE = 0; /* Variables for view construction */
    /**
     * Height of the stroke panel placed above SIP 17; refreshIMMView reports this as the IMM
     * height for that SIP.
     */
    private static int sSTROKE_VIEW_PANEL_HEIGHT = 0; /* Variables for view construction */   
    /**
     * Starting value only; loadConstant overwrites it from resources. SIPs 21 and 22 keep
     * candidate windows clear of a bar of this height.
     */
    private static int sSMART_DIAL_TASK_BAR_HEIGHT = 56;
    /**
     * Row height used to turn a full-list height into a line count for handwriting SIPs (integer
     * division in showFullWCL).
     */
    private static int sHWFullWCL_HEIGHT = 0;
    private static int sFULL_WCL_LAND_BTN_HEIGHT = 0;
    /**
     * Text restored into mMMSRemain when the three-argument setMMSRemainText gets an empty or null
     * string; CreateLandMMSTextView starts the counter at the same value.
     */
    private static final String DEFAULT_MMS_REMAIN = "0/160";
    private              boolean mIsFWCLCancel = true;
    /**
     * Starts as CLOSE; showWCLBar and setWCLTextByID set NORMAL, handleWCLDropDown sets FULL, and
     * an empty candidate string sets CLOSE.
     */
    private int mWCLMode =  WCLMode.CLOSE;
    private long[] mVibratorPattern = {1, 20};
    public    final boolean FWCL_SHOWADDWORD = true;    

    /**
     * mFloatWCLY is the last Y computed by calWCLPositionY, relative to this view's window;
     * updateOffset subtracts it to turn a screen Y into an offset within the list.
     */
    private int mFloatWCLX = 0;
    private int mFloatWCLY = 0;
    /**
     * Allocated lazily by whichever method first needs it and refreshed with getLocationInWindow
     * before use; updateOffset reads it without allocating, so a placement method must have run
     * first.
     */
    private int[] mOffsetInWindow = null; /* IMM window's top-left offset */
    
    /**
     * Set from a resource feature value in loadConstant; when true, setSIPView adjusts SIP margins
     * and setSIPVisibility honours the requested visibility for SIP 17.
     */
    private boolean enableaHideHWSIP = true;
    private static final int ANIM_DURATION = 300;
    final int DockThreshold = 15;
    
    /**
     * loadConstant runs here so every static size is in place before onFinishInflate builds the
     * popups; mContext is the View's own context field.
     */
    public HTCIMMView(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        mManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Resource helper tied to this package's resources, used later for name-based view lookup.
        mMenuPak = new APKResTool("com.htc.android.htcime", mContext.getResources());
        loadConstant(context);
    }

    /**
     * Reads every layout constant from resources into the static fields; all values except the
     * status bar height are stored as integer resources, not dimensions.
     */
    void loadConstant(Context context) {
        Resources res = context.getResources(); 
        sWCL_HEIGHT = res.getInteger(R.integer.IV_WCL_HEIGHT);
        sHWFullWCL_HEIGHT = res.getInteger(R.integer.IV_HW_FULL_WCL_HEIGHT);
        // The status bar height comes from the platform "android" package, looked up by name and
        // resolved to a pixel offset.
        sSTATUS_BAR_HEIGHT = res.getDimensionPixelOffset(res.getIdentifier("status_bar_height", "dimen", "android"));
        sFULL_WCL_VISIABLE_LINE = res.getInteger(R.integer.IV_FULL_WCL_VISIABLE_LINE);
        sFULL_ZY_WCL_VISIABLE_LINE = res.getInteger(R.integer.IV_FULL_WCL_ZY_VISIABLE_LINE);
        sSTROKE_VIEW_PANEL_HEIGHT = res.getInteger(R.integer.SV_PANEL_HEIGHT);
        sFULL_WCL_LAND_BTN_HEIGHT = res.getInteger(R.integer.IV_FULL_WCL_LAND_BTN_HEIGHT);
        
        // A resource value of exactly 1 turns the feature on; any other value turns it off.
        enableaHideHWSIP = (res.getInteger(R.integer.Feature_AutoHideHwrSip) == 1)?true:false;
        sSMART_DIAL_TASK_BAR_HEIGHT = res.getInteger(R.integer.SV_SMART_DIAL_TASK_BAR_HEIGHT);
                
        if ("1.6".compareTo("2.0")==0) enable2ndWCL = true;
    }
        
    /*=================================================================================================*/
    /*                                 IMM VIEW                                                    */
    /*=================================================================================================*/

    public void showIMMView(boolean sipChanged) {
        WindowManager winMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        // Display size is stored in static shared fields, because showFullWCL, getSIPPosY and the
        // touch-area writes below read it.
        HTCIMMData.mDisplayWidth = display.getWidth();
        HTCIMMData.mDisplayHeight = display.getHeight();
        
        // With the fake multi-touch feature on, a threshold and a touch area sized to the SIP are
        // written to the touch driver device. For example, orientation 0 with a 480x800 display
        // and sipHeight 300 passes 0, 479, 500 and 799.
        if (HTCIMMData.sFeature_Fake_MultiTouch_Enable) {
            SIPUtils.writeTouchThreshold("30", HTCIMMData.mTouchDriverDev);
            
            int sipHeight = mHTCIMMData.mCurrSIP.getSIPData().sipHeight;
            if(mHTCIMMData.mOrientation == 1)
                SIPUtils.writeTouchArea(3, sipHeight, 3, HTCIMMData.mDisplayWidth - 1, HTCIMMData.mTouchDriverDev);                                                   
            else 
                SIPUtils.writeTouchArea(0,HTCIMMData.mDisplayWidth - 1, HTCIMMData.mDisplayHeight - sipHeight, HTCIMMData.mDisplayHeight - 1, HTCIMMData.mTouchDriverDev);            
        }
        
        dismissFullWCL();
        mCVW.dismiss();
        // Resets the right-side space reserve to 0, so a width set through updateWCLRightSpace
        // during a previous session does not shrink the list now.
        mCVW.updatemRSpaceReserve(0);
        mCVW.updateDimension();

        if (enable2ndWCL) {
            mNWP_CVW.dismiss();
            mNWP_CVW.updatemRSpaceReserve(0);
            mNWP_CVW.updateDimension();
        }

        // The stroke panel is shown only for SIP 17 in orientation 0, matching the case where
        // setSIPView places it above the SIP.
        if (mHTCIMMData.mOrientation == 0 &&
            17 == mHTCIMMData.mCurrSIP.getSIPData().sipID) {
            mStrokeView.setVisibility(View.VISIBLE);
        } else {
            mStrokeView.setVisibility(View.GONE);
        }
        
        if (getVisibility() != View.VISIBLE)
            setVisibility(View.VISIBLE);    
        // The flag must be set before refreshIMMView, otherwise the IMM height would be recorded
        // as 0 and getSIPPosY would place windows at the bottom of the screen.
        sIMMVisible = true;
        refreshIMMView();
        mHTCIMM.broadcastHTC_IMEState();
        
        // When the service's device check fails, the ignore flag is set and only the warning
        // message is posted after 300 ms; tutorial and tips are skipped.
        if (!mHTCIMM.isHTCDevice()) { //NON-HTC Device Warning
            HTCIMMData.sNonHTCIgnore = true;
            mTutorialHandler.sendEmptyMessageDelayed(NON_HTC_WARNING, 300);
        } else {                 
            // The first-run tutorial bubble is posted with a 500 ms delay so it appears after the
            // view has been laid out.
            if (!HTCIMMData.sTutored) 
                mTutorialHandler.sendEmptyMessageDelayed(START_TUTORIAL, 500);            
            
            mTipSystem = mHTCIMM.getTipInstance();   
            if (mTipSystem != null) {            
                // Bit 0 of the tip status marks the first tip as already shown, in which case
                // nothing more is scheduled.
                if ((mTipSystem.getTipStatus() & 1) != 0) //First tip has shown
                    return;
                // Input method types 20, 22 and 25 never get the tip. Removing any pending
                // START_TIP_1 first keeps repeated shows from queuing several tips.
                if (mHTCIMMData.mInputMethodType != 20 &&
                    mHTCIMMData.mInputMethodType != 22 &&
                    mHTCIMMData.mInputMethodType != 25 &&
                    needShowTip()) {
                    HTCIMMData.sTipTutoring = true;       
                    mTutorialHandler.removeMessages(START_TIP_1);
                    mTutorialHandler.sendEmptyMessageDelayed(START_TIP_1, 500);
                }
            }
        }
    }
    
    /**
     * Returns true unless the SIP id is in the exclusion set for the current orientation: 2, 3, 9,
     * 11, 13, 14 or 20 when orientation is 0, and 0, 1, 4, 5, 6, 7 or 8 otherwise. For example,
     * SIP 7 gives true in orientation 0 and false in orientation 1.
     */
    private boolean needShowTip() {
        int sip_id = mHTCIMMData.mCurrSIP.getSIPData().sipID;
        return (mHTCIMMData.mOrientation == 0) ?
                ((sip_id != 2 &&
                  sip_id != 3 &&
                  sip_id != 9 &&
                  sip_id != 11 &&
                  sip_id != 13 &&
                  sip_id != 14 &&
                  sip_id != 20)) :
                ((sip_id != 0 &&
                  sip_id != 1 &&
                  sip_id != 4 &&
                  sip_id != 5 &&
                  sip_id != 6 &&
                  sip_id != 7 &&
                  sip_id != 8));
    
    }
    
    /**
     * Tears down the input session. An empty string dismisses the MMS hint, removing the children
     * forces the next setSIPView to rebuild them, and clearing the drag state makes the next
     * showWCLBar recompute the list position instead of keeping a user-dragged one.
     */
    public void finishInput() {
        setMMSRemainText("");
        mHTCIMMData.mComposingPos.setEmpty();
        removeAllViews();
        dismissFullWCL();
        mCVW.dismiss();
        mCVW.clearDragged();
        if (enable2ndWCL) {
            mNWP_CVW.dismiss();
            mNWP_CVW.clearDragged();
        }
        if (mTutorialBuuble != null) {
            mTutorialBuuble.hide();
        }
        // The stroke view is reset only while visible, so a stroke panel hidden for another SIP
        // keeps its state.
        if (mStrokeView != null && mStrokeView.getVisibility()== View.VISIBLE) {
            mStrokeView.reset();
        }
    }

    /**
     * Hides the IMM. Only SIPs 7, 17 and 3 lose their child views here; others stay attached, so a
     * later setSIPView with the same view returns false without rebuilding.
     */
    public void hideIMMView() {
        mHTCIMMData.mComposingPos.setEmpty();
        int sip_id = mHTCIMMData.mCurrSIP.getSIPData().sipID;
        if (7 == sip_id || 17 == sip_id || 3 == sip_id)
            removeAllViews();
        dismissFullWCL();
        mCVW.dismiss();
        if (enable2ndWCL) mNWP_CVW.dismiss();
        mHTCIMM.requestHideSelf(0);
        // Clearing the flag before refreshIMMView makes the recorded IMM height 0.
        sIMMVisible = false;
        refreshIMMView();
        
        // Undoes the touch-driver threshold and area written in showIMMView.
        if (HTCIMMData.sFeature_Fake_MultiTouch_Enable) {
            SIPUtils.writeTouchThreshold("0", HTCIMMData.mTouchDriverDev);
            SIPUtils.writeTouchArea(0, 0, 0, 0, HTCIMMData.mTouchDriverDev);
        }
        mHTCIMM.broadcastHTC_IMEState();
        // Any active SIP recording is finished when the IMM hides.
        if (mHTCIMMData.mSIPrecord)
            mHTCIMM.finishSIPrecord();
        System.gc();
        // Input method id 0 also resets the XT9 garbage-collection helper after the general
        // collection request.
        if (mHTCIMMData.mCurrIM.getInputMethodData().imID == 0) {
            XT9GCHandler.reset();
        }
        
    }

    public static boolean getIMMViewVisible() {
        return sIMMVisible;
    }
    
    /**
     * Must run after onFinishInflate, because mFullWCL is initialised here. It replaces any
     * windows made in inflateWCL with ones bound to the service and to the two event listeners,
     * and it clears both exception flags so the guarded show/update/dismiss helpers are active.
     */
    public void init(HTCIMEService htcIMM) {
        mHTCIMM = htcIMM;      
        mHTCIMMData = htcIMM.getShareData();     
        mHandler = new Handler();
        mCVW = new CandidateViewWindow(mContext, mHTCIMM, this);
        mCVW.init(floatWCLListener);
        mCVW.setCandidateHeight(sWCL_HEIGHT);
        mCVW.setWCLID(DEFAULT_WCL);
        
        if (enable2ndWCL) {
            mNWP_CVW = new CandidateViewWindow(mContext, mHTCIMM, this);
            mNWP_CVW.init(predictWCLListener);
            mNWP_CVW.setCandidateHeight(sWCL_HEIGHT);
            // The second list is not draggable, so updateWCLWin_ID only moves it through event 1
            // of predictWCLListener or through showWCLBar.
            mNWP_CVW.setDragStatus(false);
            mNWP_CVW.setWCLID(NWP_WCL);
        }
        mFullWCL.init(mHTCIMM, this);
        mHTCIMMData.mFullWCLException = false;
        mHTCIMMData.mWCLException = false;
    }
    
    public void setWCLText() {
        setWCLTextByID(DEFAULT_WCL);
    }
    
    /**
     * Refreshes the list identified by wclID from mHTCIMMData. In FULL mode the full popup is
     * re-rendered, in ADDWORD mode nothing changes, and otherwise the floating row is updated or
     * hidden.
     */
    public void setWCLTextByID(int wclID) {     
        switch (mWCLMode) {
            case WCLMode.FULL:
                mFullWCL.setWCLID(wclID);
                showFullWCL(mHTCIMMData.mWCLText[wclID], mHTCIMMData.mWCLIdx[wclID], wclID); 
                break;
            case WCLMode.ADDWORD:
                break;
            default:
                switch (wclID) {
                    case DEFAULT_WCL :     
                        // An empty candidate string clears and hides the main row and switches to
                        // CLOSE without showing anything.
                        if (mHTCIMMData.mWCLText[DEFAULT_WCL].equals("") ) {
                            mCVW.clearText();
                            mCVW.hide();
                            mWCLMode = WCLMode.CLOSE;
                            return;
                        } else {
                            mCVW.setSuggestions(mHTCIMMData.mWCLText[DEFAULT_WCL], mHTCIMMData.mWCLIdx[wclID]);
                            // A single candidate while the input method is in non-word mode
                            // disables the drop-down button (setButton false) and shows the row.
                            if (mCVW.getCandidateCount() == 1 &&
                                mHTCIMMData.mCurrIM.getInputMethodData().imNonWord) { //Only one candidate and Nonword appeared!
                                mCVW.setButton(false, View.EMPTY_STATE_SET);    
                                showWCLBar(DEFAULT_WCL);             
                                mWCLMode = WCLMode.NORMAL;
                                return;
                            }
                            // One candidate shows the button in the pressed-selected state; more
                            // than one shows it in the plain state.
                            if (mCVW.getCandidateCount() == 1)
                                mCVW.setButton(true, View.PRESSED_SELECTED_STATE_SET);
                            else 
                                mCVW.setButton(true, View.EMPTY_STATE_SET);
                                
                            showWCLBar(DEFAULT_WCL);                  
                            mWCLMode = WCLMode.NORMAL;  
                        }            
                        break;
                    case NWP_WCL :
                        if (enable2ndWCL) {
                            // The second list follows the same rule: empty text hides it and sets
                            // CLOSE, otherwise it gets suggestions, an enabled button and is
                            // shown.
                            if (mHTCIMMData.mWCLText[NWP_WCL].equals("")) {
                                mNWP_CVW.clearText();
                                mNWP_CVW.hide();
                                mWCLMode = WCLMode.CLOSE;
                            } else {                    
                                mNWP_CVW.setSuggestions(mHTCIMMData.mWCLText[NWP_WCL], mHTCIMMData.mWCLIdx[wclID]);
                                mNWP_CVW.setButton(true, View.EMPTY_STATE_SET);
                                showWCLBar(NWP_WCL);
                                mWCLMode = WCLMode.NORMAL;
                            }
                        }
                        break;
                }                
                break;
        }
    }
    
    public void setWCLVisible(boolean visibleFlag) {
    
    }
    
    /**
     * Puts sip into this layout and returns true when the layout had no children or its first
     * child was a different view; returns false and changes nothing when sip is already the first
     * child.
     */
    public boolean setSIPView(View sip) {
        if (getChildCount() <= 0 || !sip.equals(getChildAt(0))) {
            removeAllViews();
            if (sip != null) {
                // SIP 17 is given the stroke view to draw into before being added.
                if (mHTCIMMData.mCurrSIP.getSIPData().sipID == 17)
                    ((IHandwritingSIP)sip).setStrokeView(mStrokeView);
                try {
                    // For SIP 17 the layout turns vertical and the stroke panel is added first,
                    // display width by sSTROKE_VIEW_PANEL_HEIGHT, so it sits above the SIP; the
                    // SIP is told that panel size.
                    if (mHTCIMMData.mCurrSIP.getSIPData().sipID == 17) {
                        WindowManager winMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
                        Display display = winMgr.getDefaultDisplay();
                        this.setOrientation(LinearLayout.VERTICAL);
                        super.addView(mStrokeView, new LinearLayout.LayoutParams(display.getWidth(), sSTROKE_VIEW_PANEL_HEIGHT, 0f));
                        ((IHandwritingSIP)sip).setPanelResolution(display.getWidth(),sSTROKE_VIEW_PANEL_HEIGHT);
                    }

                    // super.addView is used directly; the SIP fills the width and takes its own
                    // height.
                    super.addView(sip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

                    int nScreenWidth = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                    // With the feature on, SIP 17 in orientation 0 gets a negative top margin
                    // equal to its height, pulling it up over the stroke panel, and a left margin
                    // that right-aligns it. For example, screen 480, sipWidth 160 and sipHeight
                    // 200 give topMargin -200 and leftMargin 320. Other SIPs get topMargin 0.
                    if(enableaHideHWSIP)
                    {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sip.getLayoutParams(); 
                        if (mHTCIMMData != null && mHTCIMMData.mOrientation == 0 && 17 == mHTCIMMData.mCurrSIP.getSIPData().sipID) {
                            lp.topMargin = - mHTCIMMData.mCurrSIP.getSIPData().sipHeight;
                            lp.leftMargin = nScreenWidth-mHTCIMMData.mCurrSIP.getSIPData().sipWidth;
                        } else {
                            lp.topMargin = 0;
                        }
                    }
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "setSIPView() : " + ise);
                }
            }
            // Recomputes the recorded IMM height for the newly attached SIP.
            refreshIMMView();
            return true;
        }
        return false;
    }
    
    @Override
    public void onFinishInflate() {
        Context context = getContext();
        mStrokeView = new PPStrokeView(mContext);
        inflateWCL(context);
        inflateFullWCL(context);
        inflateMMSView(context);
    }          

    /**
     * Builds the full candidate list and its button bar. All four buttons share mKeyButtonHandler,
     * white text and the dark/pressed frames; the close button keeps its layout padding.
     */
    private void inflateFullWCL(Context context) {
        mFullWCL = (FullWCL)mInflater.inflate(R.layout.fullwcl, null);
        mFullWCL.setBackgroundResource(R.drawable.fullwcl_frame);
        mFullWCL.setPadding(4, 5, 4, 5);          
        mFullWCL.requestLayout();

        mFullWCLBar = (LinearLayout)mFullWCL.findViewById(R.id.full_wclbar);
        mFullWCLBar.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        
        mFullNextBtn = (DefaultKeyButton)mMenuPak.findViewByName(mFullWCLBar, "full_next");
        mFullNextBtn.setOnKeyButtonListener(mKeyButtonHandler);
        mFullNextBtn.setKeyUpTextColor(Color.WHITE);
        mFullNextBtn.setKeyDownTextColor(Color.WHITE);
        mFullNextBtn.setKeyUpBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_dark));
        mFullNextBtn.setKeyDownBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
        mFullNextBtn.setPadding(10, 0, 10, 0);          
        
        mFullPreviousBtn = (DefaultKeyButton)mMenuPak.findViewByName(mFullWCLBar, "full_previous");
        mFullPreviousBtn.setOnKeyButtonListener(mKeyButtonHandler);
        mFullPreviousBtn.setKeyUpTextColor(Color.WHITE);
        mFullPreviousBtn.setKeyDownTextColor(Color.WHITE);
        mFullPreviousBtn.setKeyUpBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_dark));
        mFullPreviousBtn.setKeyDownBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
        mFullPreviousBtn.setPadding(10, 0, 10, 0);          
                
        mFullAddWordBtn = (DefaultKeyButton)mMenuPak.findViewByName(mFullWCLBar, "full_add_word");
        mFullAddWordBtn.setOnKeyButtonListener(mKeyButtonHandler);
        mFullAddWordBtn.setKeyUpTextColor(Color.WHITE);
        mFullAddWordBtn.setKeyDownTextColor(Color.WHITE);
        mFullAddWordBtn.setKeyUpBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_dark));
        mFullAddWordBtn.setKeyDownBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
        mFullAddWordBtn.setPadding(10, 0, 10, 0);          

        mFullCloseBtn = (DefaultKeyButton)mMenuPak.findViewByName(mFullWCLBar, "full_close");
        mFullCloseBtn.setOnKeyButtonListener(mKeyButtonHandler);
        mFullCloseBtn.setKeyUpTextColor(Color.WHITE);
        mFullCloseBtn.setKeyDownTextColor(Color.WHITE);
        mFullCloseBtn.setKeyUpBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_dark));
        mFullCloseBtn.setKeyDownBackground(context.getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
           
        View paddingView = mMenuPak.findViewByName(mFullWCLBar, "padding_view");
        // Touches within the 7x34 rectangle of the padding view, in that view's coordinates, are
        // forwarded to the close button, enlarging its touch area.
        paddingView.setTouchDelegate(new TouchDelegate(new Rect(0, 0,7, 34),  mFullCloseBtn));
        
        // A popup with no background and clipping disabled, so it can be placed at the negative Y
        // offsets computed in showFullWCL without being pushed back on screen.
        mFullWCLWindow = new PopupWindow(mContext);
        mFullWCLWindow.setBackgroundDrawable(null);
        mFullWCLWindow.setClippingEnabled(false);
        mFullWCLWindow.setContentView(mFullWCL);
    }
    
    /**
     * Gives all four full-list buttons the same height by editing their existing layout params;
     * the change shows at the next layout pass. Used only when the CMCC feature flag is set, in
     * orientation 1.
     */
    private void AdjustFullWCLBtn(int height) {
        LinearLayout.LayoutParams Previouslp = (LinearLayout.LayoutParams)mFullPreviousBtn.getLayoutParams();
        Previouslp.height = height;
        
        LinearLayout.LayoutParams Nextlp = (LinearLayout.LayoutParams)mFullNextBtn.getLayoutParams();
        Nextlp.height = height;

        LinearLayout.LayoutParams Closelp = (LinearLayout.LayoutParams)mFullCloseBtn.getLayoutParams();
        Closelp.height = height;
    
        LinearLayout.LayoutParams AddWordlp = (LinearLayout.LayoutParams)mFullAddWordBtn.getLayoutParams();
        AddWordlp.height = height;
    }

    /**
     * Creates list windows before init has set mHTCIMM; init then replaces them with windows bound
     * to the service.
     */
    private void inflateWCL(Context context) {
        mCVW = new CandidateViewWindow(context, mHTCIMM, this);   
        if (enable2ndWCL)
            mNWP_CVW = new CandidateViewWindow(context, mHTCIMM, this); 
    }
    
    /**
     * Computes the Y of the main candidate row relative to this view's window, where negative
     * values lie above the IMM. getSIPPosY(0) is the screen Y of the IMM top, so subtracting it
     * converts screen coordinates.
     */
    private int calWCLPositionY() {
        int height = sWCL_HEIGHT;
        int sip_id = mHTCIMMData.mCurrSIP.getSIPData().sipID;
        int im_id = mHTCIMMData.mCurrIM.getInputMethodData().imID;

        if ((17 == sip_id || 7 == sip_id) && 
             mHTCIMMData.mOrientation == 0) {}
            
        // Refreshes this view's window offset so mOffsetInWindow[1] can be added to convert to
        // window-relative Y.
        if (mOffsetInWindow == null)
            mOffsetInWindow = new int[2];
        getLocationInWindow(mOffsetInWindow);
        // A position the user customised is used only in orientation 0 and is converted from a
        // screen Y by subtracting the IMM top.
        if (mCustomizedWCLPos &&
            mHTCIMMData.mOrientation == 0) 
            mFloatWCLY = mCustomizedY - getSIPPosY(0);
        else {
            // Orientation 1 positions against the extract view's composing rectangle, and other
            // orientations against the in-editor composing rectangle.
            Rect cursor = (mHTCIMMData.mOrientation == 1)
                            ? mHTCIMMData.mExtractComposingPos : mHTCIMMData.mComposingPos;
            // With no cursor rectangle the row sits directly above the IMM.
            if (cursor.isEmpty())
                mFloatWCLY = (-height) + mOffsetInWindow[1];
            else {    
                // The row goes above the cursor when it would not fit below it. With display 800,
                // IMM height 300, sWCL_HEIGHT 40 and offset 0, getSIPPosY(40) is 460. A cursor
                // bottom of 200 puts the row below the cursor at 200-500 = -300; a cursor bottom
                // of 480 with top 450 puts it above at 450-40-500 = -90.
                if (((getSIPPosY(height)) - cursor.bottom) < 0) //Not enough space for WCL below
                    mFloatWCLY = cursor.top - height - getSIPPosY(0) + mOffsetInWindow[1];
                else {
                    // Input methods 8 and 2, and the CMCC feature, do not follow the cursor:
                    // orientation 0 docks the row right above the IMM, and other orientations
                    // place it just under the status bar.
                    if (8 != im_id &&
                        2 != im_id &&
                        !HTCIMMData.sFeature_CMCC_Request){
                        mFloatWCLY = cursor.bottom - getSIPPosY(0) + mOffsetInWindow[1];
                    } else {
                        if (mHTCIMMData.mOrientation == 0)
                            mFloatWCLY = - height;
                        else
                            mFloatWCLY = (getSIPPosY(sSTATUS_BAR_HEIGHT)) - height;
                    }
                }
            }
                
            // Clamp in orientation 0: a row overlapping the IMM is docked at -height, and a row
            // above the status bar is pushed down. With status 25 and IMM top 500, Y -480 becomes
            // 25-500 = -475.
            if (mHTCIMMData.mOrientation == 0) {
                if (mFloatWCLY + height > 0)
                    mFloatWCLY = -height;
                else if (mFloatWCLY + getSIPPosY(0) < sSTATUS_BAR_HEIGHT)
                    mFloatWCLY = sSTATUS_BAR_HEIGHT - getSIPPosY(0);
            }
            // SIPs 21 and 22 in orientation 0 override everything with a positive Y inside this
            // view, just above the task bar; for example getHeight 400, row 40 and bar 56 give
            // 304. Other SIPs get the same clamp a second time.
            if (mHTCIMMData != null && mHTCIMMData.mCurrSIP != null && 
                mHTCIMMData.mOrientation == 0) {
                switch(mHTCIMMData.mCurrSIP.getSIPData().sipID) {
                    case 21:
                    case 22:
                        mFloatWCLY = getHeight() - sWCL_HEIGHT - sSMART_DIAL_TASK_BAR_HEIGHT;
                        break;
                    default:
                        if (mFloatWCLY + height > 0)
                            mFloatWCLY = -height;
                        else if (mFloatWCLY + getSIPPosY(0) < sSTATUS_BAR_HEIGHT)
                            mFloatWCLY = sSTATUS_BAR_HEIGHT - getSIPPosY(0);
                        break;
                }
            }
            
            // A cursor under the status bar pushes the row down by the status bar height, except
            // for input methods 8 and 2.
            if (cursor.top < sSTATUS_BAR_HEIGHT && !cursor.isEmpty() &&
                8 != im_id &&
                2 != im_id) {
                mFloatWCLY+=sSTATUS_BAR_HEIGHT;
            }                
        }
        return mFloatWCLY;
    }

    /**
     * Positions and shows one floating row at x 0 with this view's width. A dragged row keeps its
     * stored Y; otherwise the main row gets calWCLPositionY.
     */
    public void showWCLBar(int wcl_id) {   
        int width = getWidth();
        int height = sWCL_HEIGHT;
        CandidateViewWindow cv = null;
        switch(wcl_id) {
            case DEFAULT_WCL : 
                cv = mCVW;
                if (cv != null && !cv.isDragged()) {
                    int Y = calWCLPositionY();   
                    cv.setWindowPositionY(Y);   
                }
                break;
            // Showing the second row first moves a visible main row up by one row height, then
            // places the second row at the Y returned by mCVW.getWindowPositionY.
            case NWP_WCL :     
                if (mCVW.isShowing())
                    mCVW.updateWCL(0, mCVW.getWindowPositionY() - sWCL_HEIGHT, width, height);
                cv = mNWP_CVW;
                if (cv != null && !cv.isDragged()) {
                    int Y = mCVW.getWindowPositionY();
                    cv.setWindowPositionY(Y);                         
                }
                break;                    
        }
        
        // A visible window is moved and resized in place; a hidden one gets its size set and is
        // shown. Either way the mode becomes NORMAL.
        if (cv != null ) {
            if (cv.isShowing()) 
                cv.updateWCL(0                         /*wcl_x*/ 
                                , cv.getWindowPositionY()     /*wcl_y*/
                                , width                       /*wcl_width*/
                                , height);                    /*wcl_height*/
            else {
                cv.setDimension(height, width);
                cv.showWindow(0                        /*wcl_x*/
                                , cv.getWindowPositionY());   /*wcl_y*/
            }
            mWCLMode = WCLMode.NORMAL;
        }
    }
    public void updateWCLWin(int x, int y, int offset) {
    }    
    /**
     * Converts a screen Y into an offset within the main row: y - IMM top - mFloatWCLY + window
     * offset. For example y 300, IMM top 500, mFloatWCLY -300 and offset 0 give 100.
     */
    public int updateOffset(int y) {
        return y - getSIPPosY(0) - mFloatWCLY +mOffsetInWindow[1];
    }
    /**
     * Only the flag and y are kept; x is ignored, and calWCLPositionY uses the stored Y only in
     * orientation 0.
     */
    public void updateCustomizedWCLPos(boolean c, int x, int y) {
        mCustomizedWCLPos = c;
        mCustomizedY = y;
    }
    /**
     * Screen Y of the IMM top minus bodyHeight, i.e. where something bodyHeight tall must start to
     * end at the IMM. For example display 800, IMM height 300 and bodyHeight 40 give 460; it is
     * only correct after refreshIMMView has stored the current height.
     */
    public int getSIPPosY(int bodyHeight) {
        return HTCIMMData.mDisplayHeight - HTCIMMData.mHTCIMMViewHeight -bodyHeight;
    }

    
    /**
     * Stores the IMM's on-screen height in a static field: 0 while hidden, the stroke panel height
     * for SIP 17, and otherwise the SIP's sipHeight.
     */
    public void refreshIMMView() {
        int height = 0;
        if (getIMMViewVisible() && getVisibility() == View.VISIBLE) {
            int sip_id = mHTCIMMData.mCurrSIP.getSIPData().sipID;        
            if (17 == sip_id) 
                height = sSTROKE_VIEW_PANEL_HEIGHT;
            else                 
                height = mHTCIMMData.mCurrSIP.getSIPData().sipHeight;    
        }
        HTCIMMData.mHTCIMMViewHeight = height;
    }
    
    /*=================================================================================================*/
    /*                                  FULL WCL                                                       */
    /*=================================================================================================*/
    public void showFullWCL(String candidateString, int idx, int idWCL) { 
        int sip_id = mHTCIMMData.mCurrSIP.getSIPData().sipID; 
        boolean bIsPortHandWritingMode = false;
        if ((7 == sip_id || 17 == sip_id || 21 == sip_id || 22 == sip_id) 
            && mHTCIMMData.mOrientation == 0) {
            bIsPortHandWritingMode = true;
        }
        
        boolean bISCPSIP = false;
        // The add-word button is hidden for SIP ids of 3 and above in orientation 1, ids of 7 and
        // above in orientation 0, and under auto-completion.
        if(((mHTCIMMData.mOrientation == 1) && (sip_id >= 3)) ||
           ((mHTCIMMData.mOrientation == 0)  && (sip_id >= 7)))
            bISCPSIP = true;

        if (bISCPSIP || mHTCIMMData.mIsIMFAutoCompletion) 
            mFullAddWordBtn.setVisibility(View.GONE);              
        else {
            mFullAddWordBtn.setPadding(10, 0, 10, 0);    
            mFullAddWordBtn.setVisibility(View.VISIBLE);  
        } 
        // Next and previous are hidden unless the CMCC flag is set; when it is set their
        // visibility is left unchanged here.
        if (!HTCIMMData.sFeature_CMCC_Request) {
            mFullNextBtn.setVisibility(View.GONE);
            mFullPreviousBtn.setVisibility(View.GONE);
        }
        int y = 0;
        int height = 0;
        if (mOffsetInWindow == null)
            mOffsetInWindow = new int[2];
        getLocationInWindow(mOffsetInWindow);        

        WindowManager manager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay();
        // Popup height is the display height minus the SIP (0 under auto-completion) and minus the
        // status bar; model 5 drops the status bar only in orientation 0. For example 800-300-25
        // gives 475.
        if (HTCIMMData.sModelID == 5)
            height = HTCIMMData.mDisplayHeight - 
                     ((mHTCIMMData.mIsIMFAutoCompletion )              ? 0 : mHTCIMMData.mCurrSIP.getSIPData().sipHeight) - 
                     ((mHTCIMMData.mOrientation == 0) ? sSTATUS_BAR_HEIGHT : 0);
        else
            height = HTCIMMData.mDisplayHeight - 
                     ((mHTCIMMData.mIsIMFAutoCompletion )              ? 0 : mHTCIMMData.mCurrSIP.getSIPData().sipHeight) - sSTATUS_BAR_HEIGHT;
       
        // SIPs 21 and 22 also leave room for the task bar: 800-300-25-56 = 419 for SIP 21 and
        // 800-25-56 = 719 for SIP 22, both ending above the bar.
        if(21 == mHTCIMMData.mCurrSIP.getSIPData().sipID) {
            height = HTCIMMData.mDisplayHeight - HTCIMMData.mHTCIMMViewHeight - sSTATUS_BAR_HEIGHT - sSMART_DIAL_TASK_BAR_HEIGHT;
        } else if (22 == mHTCIMMData.mCurrSIP.getSIPData().sipID) {
            height = HTCIMMData.mDisplayHeight  - sSTATUS_BAR_HEIGHT - sSMART_DIAL_TASK_BAR_HEIGHT;
        }
        
        // Y places the popup's bottom at the IMM top. With the numbers above, SIP 21 gives
        // -(300+419+56) = -775, SIP 22 gives -(56+719) = -775, auto-completion pins it at 0, and
        // other SIPs use -height plus the window offset.
        if(21 == mHTCIMMData.mCurrSIP.getSIPData().sipID)  {
            y = -(HTCIMMData.mHTCIMMViewHeight + height + sSMART_DIAL_TASK_BAR_HEIGHT);
        } else if (22 == mHTCIMMData.mCurrSIP.getSIPData().sipID) {
            y = -(sSMART_DIAL_TASK_BAR_HEIGHT + height);
        } else if (mHTCIMMData.mIsIMFAutoCompletion)
            y = 0;        
        else
            y = (-height) + mOffsetInWindow[1];

        mFullWCLWindow.setWidth(HTCIMMData.mDisplayWidth);
        mFullWCLWindow.setHeight(height);
        // Measuring with 0 for both specs is MeasureSpec.UNSPECIFIED, so the bar reports its
        // natural size for the calculations below.
        mFullWCLBar.measure(0, 0);

        // In orientation 0 the bar spans the full width under the candidates, so its height is
        // taken from the candidate area. Handwriting SIPs fit as many rows as the height allows,
        // e.g. 475/40 = 11 lines; SIP 11 uses the ZY line count.
        if (mHTCIMMData.mOrientation == 0) {
            mFullWCL.setCandidateViewHeight(HTCIMMData.mDisplayWidth  - mFullWCL.getPaddingLeft()*2,
                                            height - mFullWCL.getPaddingTop()*2 - mFullWCLBar.getMeasuredHeight());
            mFullWCLBar.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
            if(bIsPortHandWritingMode) {
                int line_count = height/sHWFullWCL_HEIGHT;
                mFullWCL.setVisiableLineCount(line_count);                
            } else if (11 == sip_id) {
                mFullWCL.setVisiableLineCount(sFULL_ZY_WCL_VISIABLE_LINE);
            } else {
                mFullWCL.setVisiableLineCount(sFULL_WCL_VISIABLE_LINE);
            }
            mFullWCL.setLastLineWidth(-1);
        } else {      
            // In other orientations the bar shares the last line, so only padding is subtracted
            // from the height and the last line is shortened by the bar's width. Line counts
            // depend on model id (5, 11 or other), auto-completion and SIP 3.
            mFullWCL.setCandidateViewHeight(HTCIMMData.mDisplayWidth - mFullWCL.getPaddingLeft()*2,
                                            height - mFullWCL.getPaddingTop()*2);
            if(HTCIMMData.sModelID == 5) {
                if (mHTCIMMData.mIsIMFAutoCompletion)
                    mFullWCL.setVisiableLineCount(6);
                else if (3 == sip_id) {
                    int line_count = height/sHWFullWCL_HEIGHT;
                    mFullWCL.setVisiableLineCount(line_count);    
                } else  {
                    mFullWCL.setVisiableLineCount(3);
                }
            } else if(HTCIMMData.sModelID == 11) {
                if (mHTCIMMData.mIsIMFAutoCompletion)
                    mFullWCL.setVisiableLineCount(6);        
                else if (3 == sip_id) {
                    int line_count = height/sHWFullWCL_HEIGHT;
                    mFullWCL.setVisiableLineCount(line_count);    
                } else {
                    mFullWCL.setVisiableLineCount(2);
                }            
            } else {
                if (mHTCIMMData.mIsIMFAutoCompletion)
                    mFullWCL.setVisiableLineCount(8);        
                else if (3 == sip_id) {
                    int line_count = height/sHWFullWCL_HEIGHT;
                    mFullWCL.setVisiableLineCount(line_count);    
                } else {
                    mFullWCL.setVisiableLineCount(3);
                }              
            }

            if(HTCIMMData.sFeature_CMCC_Request) {
                AdjustFullWCLBtn(sFULL_WCL_LAND_BTN_HEIGHT);
            }
            mFullWCL.setLastLineWidth(mFullWCLBar.getMeasuredWidth());
        }

        mFullWCL.showWCL(idWCL);
        // The selection limit becomes the number of candidates in the main list;
        // handleFullWCLClose clamps the index against it.
        mHTCIMMData.mCurrIM.getInputMethodData().imSelectIdxLimit = mHTCIMMData.mCurrIM.getWCLCount(DEFAULT_WCL);
        if (candidateString == null || candidateString.length() == 0) {
            dismissFullWCL();
            mWCLMode = WCLMode.CLOSE;
        } else 
            if (mFullWCLWindow.isShowing()) {
                updateFullWCL(0, y, HTCIMMData.mDisplayWidth, height);
            } else {
                showFullWCL(this, 0, 0, y);          
                HTCIMMData.WCL_Show_Time = SystemClock.uptimeMillis();
            }
    }
    
    public boolean isWclSpreaded() {
        return true;
    }

    /**
     * Both line lookups delegate to the full list: false finds the upper line and true the lower
     * one.
     */
    public int getUpperLineIndex() {
        return mFullWCL.findLineSelection(false);
    }
    
    public int getLowerLineIndex() {
        return mFullWCL.findLineSelection(true);
    }

    /**
     * Switches from the floating row to the full list. setWCLButtonFocus runs while mWCLMode still
     * holds the old mode, so it clears the floating row's button state before the mode becomes
     * FULL.
     */
    public void handleWCLDropDown(int idWCL) {   
        dismissWCL();
        showFullWCL(mHTCIMMData.mWCLText[idWCL], mHTCIMMData.mWCLIdx[idWCL], idWCL);
        setWCLButtonFocus(false, false, false, false);
        mWCLMode = WCLMode.FULL;    
    }
    
    /**
     * Leaves the full list. Clearing focus while still in FULL resets the add-word and close
     * backgrounds; the empty string dismisses the popup before the mode is set to NORMAL.
     */
    public void handleFullWCLClose() {
        setWCLButtonFocus(false, false, false, false);
        showFullWCL("", 0, DEFAULT_WCL);
        mWCLMode = WCLMode.NORMAL;
        mCVW.setSuggestions(mHTCIMMData.mWCLText[DEFAULT_WCL], mHTCIMMData.mWCLIdx[DEFAULT_WCL]);

        // An index past the limit is pulled back to the last candidate and reported to the
        // service. For example limit 5 and index 7 become 4, sent as an internal key event with 4
        // in its low bits.
        if (mHTCIMMData.mWCLIdx[DEFAULT_WCL] >= mHTCIMMData.mCurrIM.getInputMethodData().imSelectIdxLimit) {
            mHTCIMMData.mWCLIdx[DEFAULT_WCL] = mHTCIMMData.mCurrIM.getInputMethodData().imSelectIdxLimit - 1;
            mHTCIMM.sendInternalKeyEvent(0x7120000 | mHTCIMMData.mWCLIdx[DEFAULT_WCL]);
        }     
        mCVW.setSelection(mHTCIMMData.mWCLIdx[DEFAULT_WCL]);
        if (enable2ndWCL) {        
            mNWP_CVW.setSuggestions(mHTCIMMData.mWCLText[NWP_WCL], mHTCIMMData.mWCLIdx[NWP_WCL]);
            mNWP_CVW.setSelection(mHTCIMMData.mWCLIdx[NWP_WCL]);
        }
        // The main row is shown again, then the second row if it has text.
        showWCLBar(0);    
        
        if (mHTCIMMData.mWCLText[NWP_WCL].length() > 0)
            showWCLBar(1);
    }

    public void initVariables() {
    }
    
    public int getWCLMode() {
        return mWCLMode;
    }
    
    public boolean onDpadKeyEventUp(int keyCode){
        return mCVW.onDpadKeyEventUp(keyCode);
    }
    public boolean onDpadKeyEventDown(int keyCode){
        return mCVW.onDpadKeyEventDown(keyCode);    
    }
    
    /**
     * In NORMAL mode focus on either the drop-down or the add-word button gives the row's button
     * the selected state, and otherwise the plain state. In FULL mode the add-word and close
     * buttons swap their key-up backgrounds between focused and dark; other modes do nothing.
     */
    public void setWCLButtonFocus(boolean dropDownHasFocus, boolean fullAddWordHasFocus,
                                  boolean fullCancelHasFocus, boolean wclAddWordHasFocus) {
        switch(mWCLMode) {
            case WCLMode.NORMAL:
                if (dropDownHasFocus) {
                    mCVW.setButton(true, View.SELECTED_STATE_SET);
                } else if (wclAddWordHasFocus) {
                    mCVW.setButton(true, View.SELECTED_STATE_SET);
                } else {
                    mCVW.setButtonState(View.EMPTY_STATE_SET);
                }
                break;
            case WCLMode.FULL:
                if (fullAddWordHasFocus) {
                    mFullAddWordBtn.setKeyUpBackground(mContext.getResources().getDrawable(R.drawable.floatwcl_frame_focused_nw));
                } else {
                    mFullAddWordBtn.setKeyUpBackground(mContext.getResources().getDrawable(R.drawable.floatwcl_frame_dark));
                }
                if (fullCancelHasFocus) {
                    mFullCloseBtn.setKeyUpBackground(mContext.getResources().getDrawable(R.drawable.floatwcl_frame_focused_nw));
                } else {
                    mFullCloseBtn.setKeyUpBackground(mContext.getResources().getDrawable(R.drawable.floatwcl_frame_dark));
                }
                break;
        }
    }

    /**
     * Routes a trackball event to the matching button. The full list's add-word and close buttons
     * get it directly; both floating-row selections toggle mCVW's button between pressed
     * (ACTION_DOWN) and plain (any other event); other selections are ignored.
     */
    public void dispatchTrackballevent(XT9IME.WCLSELECTION whichButton, int event) {
        DefaultKeyButton actionBtn = null;
        switch (whichButton) {
        case ADD_WORD_BUTTON:
            actionBtn = mFullAddWordBtn;
            break;
        case CLOSE_BUTTON:
            actionBtn = mFullCloseBtn;
            break;
        case DROP_DOWN_BUTTON:
            if (event == KeyEvent.ACTION_DOWN)
                mCVW.setButton(true, View.PRESSED_STATE_SET);
            else
                mCVW.setButton(true, View.EMPTY_STATE_SET);
            break;
        case WCL_ADDWORD_BTN:
            if (event == KeyEvent.ACTION_DOWN)
                mCVW.setButton(true, View.PRESSED_STATE_SET);
            else
                mCVW.setButton(true, View.EMPTY_STATE_SET);
            break;
        default:
            return;
        }
        if (actionBtn != null)
            actionBtn.onTrackballEvent(event);
    }
    
    public View CreateHTCExtractTextView() {
        View v = mInflater.inflate(R.layout.htc_extract_edittext, null);
        return v;
    }
    /**
     * Returns a text view with send and attach buttons only for input method type 26 in
     * orientation 1 when all six drawables are present, and otherwise returns null. When built,
     * mMMSRemain is set, which redirects the three-argument setMMSRemainText into this view.
     */
    public View CreateLandMMSTextView() {
        View v = mInflater.inflate(R.layout.mms_land_edittext, null);
        v.setBackgroundResource(R.drawable.keyboard_textfield_selected);
        if (this.mHTCIMMData.mInputMethodType == 26 &&
            this.mHTCIMMData.mOrientation == 1) {
            if (mHTCIMMData.mLandMMSBtnUpBg != null && mHTCIMMData.mLandMMSBtnDownBg != null && 
                mHTCIMMData.mLandMMSSendIcon != null && mHTCIMMData.mLandMMSSendInvIcon != null &&
                mHTCIMMData.mLandMMSAttachIcon != null && mHTCIMMData.mLandMMSAttachInvIcon != null) {
                mMMSRemain = (TextView)v.findViewById(R.id.mms_text_remain);
                mMMSRemain.setText("0/160");
                
                mLandMMSSendBtn = v.findViewById(R.id.mms_send_btn);
                mLandMMSSendBtn.setBackgroundDrawable(mHTCIMMData.mLandMMSBtnUpBg);
                ((ImageButton)mLandMMSSendBtn).setImageDrawable(mHTCIMMData.mLandMMSSendIcon);
                mLandMMSSendBtn.setOnTouchListener(LandMMSTextViewListener);
    
                mLandMMSAttachBtn = v.findViewById(R.id.mms_attach_btn);
                mLandMMSAttachBtn.setBackgroundDrawable(mHTCIMMData.mLandMMSBtnUpBg);
                ((ImageButton)mLandMMSAttachBtn).setImageDrawable(mHTCIMMData.mLandMMSAttachIcon);
                mLandMMSAttachBtn.setOnTouchListener(LandMMSTextViewListener);
            } else 
                v = null;
        } else 
            v = null;
         return v;
    }    
    
    /**
     * Each call inflates a new view and overwrites mAWAddBtn and mAWCancelBtn, so
     * AddWordExtractViewListener compares against the buttons of the latest view; Add sends a
     * simulated ENTER and Cancel a simulated BACK.
     */
    public View AddWordExtractViewInflate() {
        View v = mInflater.inflate(R.layout.input_method_extract_view_add_word, null);
        mAWAddBtn = 
            (DefaultKeyButton)v.findViewById(R.id.extract_aw_add);
        mAWAddBtn.setKeyUpBackground(getResources().getDrawable(R.drawable.floatwcl_frame_dark));
        mAWAddBtn.setKeyDownBackground(getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
        mAWAddBtn.setKeyUpTextColor(Color.WHITE);
        mAWAddBtn.setKeyDownTextColor(Color.WHITE);
        mAWAddBtn.setOnKeyButtonListener(AddWordExtractViewListener);
        mAWCancelBtn = 
            (DefaultKeyButton)v.findViewById(R.id.extract_aw_cancel);
        mAWCancelBtn.setKeyUpBackground(getResources().getDrawable(R.drawable.floatwcl_frame_dark));
        mAWCancelBtn.setKeyDownBackground(getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
        mAWCancelBtn.setKeyUpTextColor(Color.WHITE);
        mAWCancelBtn.setKeyDownTextColor(Color.WHITE);
        mAWCancelBtn.setOnKeyButtonListener(AddWordExtractViewListener); 
        return v;
    }
    
    /**
     * With the feature on, the requested visibility is applied only to SIP 17 in orientation 0,
     * and every other SIP is forced visible. It does nothing when the shared data is not yet bound
     * or the feature is off.
     */
    public void setSIPVisibility(int visibility) {
        if (mHTCIMMData != null ) {
            View mSIP = (View)mHTCIMMData.mCurrSIP;
            if(enableaHideHWSIP)
            {
                if (mHTCIMMData.mOrientation == 0 && 17 == mHTCIMMData.mCurrSIP.getSIPData().sipID)
                    mSIP.setVisibility(visibility);                
                else
                    mSIP.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void dismissWCL() {
        mCVW.dismiss();
        if (enable2ndWCL)
            mNWP_CVW.dismiss();
    }
    
    /**
     * Rebuilds any window whose last operation threw: floating rows from their exception flags and
     * the full popup from mFullWCLException, which is then cleared so the guarded helpers below
     * act again.
     */
    public void reinitWCL() {
        if (mCVW.getException()) {
            mCVW = new CandidateViewWindow(mContext, mHTCIMM, this);
            mCVW.init(floatWCLListener);
            mCVW.setCandidateHeight(sWCL_HEIGHT);
            mCVW.setWCLID(DEFAULT_WCL);
        }
        
        if (enable2ndWCL && mNWP_CVW.getException()) {
            mNWP_CVW = new CandidateViewWindow(mContext, mHTCIMM, this);
            mNWP_CVW.init(predictWCLListener);
            mNWP_CVW.setCandidateHeight(sWCL_HEIGHT);
            mNWP_CVW.setDragStatus(false);
            mNWP_CVW.setWCLID(NWP_WCL);
        }
        if (mHTCIMMData.mFullWCLException) {
            mFullWCLWindow = new PopupWindow(mContext);
            mFullWCLWindow.setBackgroundDrawable(null);
            mFullWCLWindow.setClippingEnabled(false);
            mFullWCLWindow.setContentView(mFullWCL);
            mHTCIMMData.mFullWCLException = false;
        }
    }
    
    /**
     * The dismiss, update and show helpers share one pattern: skip while mFullWCLException is set,
     * and on any exception set the flag and log it, so later calls do nothing until reinitWCL
     * rebuilds the window.
     */
    private void dismissFullWCL() {
        if (mFullWCLWindow != null && !mHTCIMMData.mFullWCLException) {
            try {
                mFullWCLWindow.dismiss();
            } catch (Exception e) {
                mHTCIMMData.mFullWCLException = true;
                Log.e(TAG, "dismissFullWCL: " + e);
            }
        }
    }
    
    private void updateFullWCL(int x, int y, int width, int height) {
        if (mFullWCLWindow != null && !mHTCIMMData.mFullWCLException) {
            try {
                mFullWCLWindow.update(x, y, width, height);
            } catch (Exception e) {
                mHTCIMMData.mFullWCLException = true;
                Log.e(TAG, "updateFullWCL: " + e);
            }
        }
    }
    
    private void showFullWCL(View parent, int gravity, int x, int y) {
        if (mFullWCLWindow != null && !mHTCIMMData.mFullWCLException) {
            try {
                mFullWCLWindow.showAtLocation(parent, gravity, x, y);
            } catch (Exception e) {
                mHTCIMMData.mFullWCLException = true;
                Log.e(TAG, "showFullWCL: " + e);
            }
        }
    }

    /**
     * The hint is a fixed 60x40 pixel popup with no background and clipping disabled.
     */
    private void inflateMMSView(Context context) {
        mLandHint =(LinearLayout)mInflater.inflate(R.layout.mms_remain, null); 
        
        mLandHintTextView = (TextView)mLandHint.findViewById(R.id.land_hint_textview);
       
        mLandHintWindow = new PopupWindow(context);
        mLandHintWindow.setBackgroundDrawable(null);
        mLandHintWindow.setClippingEnabled(false);
        mLandHintWindow.setContentView(mLandHint);                
        mLandHintWindow.setHeight(40);
        mLandHintWindow.setWidth(60);
    }
    
    /**
     * A non-empty string is shown in white at 12 px in the popup at the top-right of this view;
     * null or empty hides the text and dismisses the popup. Exceptions from showing the popup are
     * printed and ignored.
     */
    public void setMMSRemainText(String s) {
        
        if (s!=null && !s.equalsIgnoreCase("")) {
            mLandHintTextView.setText(s);
            mLandHintTextView.setTextColor(0xFFFFFFFF);
            mLandHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            
            mLandHintTextView.setVisibility(View.VISIBLE);
            try {
                mLandHintWindow.showAtLocation(this, Gravity.TOP | Gravity.RIGHT, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            
            mLandHintTextView.setVisibility(View.GONE);
            mLandHintWindow.dismiss();
        }
    }
    
    /**
     * Same as the one-argument form but with the caller's text color.
     */
    public void setMMSRemainText(String s, int color) {
        if (s!=null && !s.equalsIgnoreCase("")) {
            mLandHintTextView.setText(s);
            
            mLandHintTextView.setTextColor(color);
            mLandHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            mLandHintTextView.setVisibility(View.VISIBLE);
            try {
                mLandHintWindow.showAtLocation(this, Gravity.TOP | Gravity.RIGHT, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mLandHintTextView.setVisibility(View.GONE);
            mLandHintWindow.dismiss();
        }
    }
    
    /**
     * When mMMSRemain exists only its text changes, and an empty string restores
     * DEFAULT_MMS_REMAIN. Otherwise this behaves like the popup overloads, with caller color and
     * pixel size.
     */
    public void setMMSRemainText(String s, int color, float size){
        if (s!=null && !s.equalsIgnoreCase("")) {
            if (mMMSRemain != null)
                mMMSRemain.setText(s);
            else {  
                mLandHintTextView.setText(s);
                
                mLandHintTextView.setTextColor(color);
                mLandHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mLandHintTextView.setVisibility(View.VISIBLE);
                try {
                    mLandHintWindow.showAtLocation(this, Gravity.TOP | Gravity.RIGHT, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (mMMSRemain != null)
                mMMSRemain.setText(DEFAULT_MMS_REMAIN);
            else {
                mLandHintTextView.setVisibility(View.GONE);
                mLandHintWindow.dismiss();
            }
        }

    }
    
    /**
     * Reserves w pixels on the right of each floating row and recomputes its size; showIMMView
     * resets the reserve to 0.
     */
    public void updateWCLRightSpace(int w) {
        if (mCVW != null) {
            mCVW.updatemRSpaceReserve(w);
            mCVW.updateDimension();
        }
        if (enable2ndWCL && mNWP_CVW != null) {
            mNWP_CVW.updatemRSpaceReserve(w);
            mNWP_CVW.updateDimension();
        }
    }
    
    /**
     * When the SIP height changes, a dragged row's Y shifts by the height difference, unless it is
     * docked directly above the IMM at -sWCL_HEIGHT plus offset. Rows that were never dragged are
     * left alone.
     */
    public void updateWCLWin_ID(int wcl_id, int origSIPHeight, int newSIPHeight) {
        CandidateViewWindow cv = null;
        switch(wcl_id) {
            case DEFAULT_WCL : 
                cv = mCVW;
                break;
            case NWP_WCL : 
                cv = mNWP_CVW;
                break;                
        }     

        if (cv != null && cv.isDragged()) {
            int heightDiff = newSIPHeight - origSIPHeight;
            int y = cv.getWindowPositionY();
            
            if (mOffsetInWindow == null)
                mOffsetInWindow = new int[2];
            getLocationInWindow(mOffsetInWindow);    
                
            if (y != (0 - sWCL_HEIGHT + mOffsetInWindow[1]))
                y += heightDiff;
                
            // The row may not go below the docked position. With offset 0 and row 40, y -200 and
            // diff 50 give -150, and y -60 with diff 50 gives -10, clamped to -40.
            if (y > (- sWCL_HEIGHT + mOffsetInWindow[1]))
                y = - sWCL_HEIGHT + mOffsetInWindow[1];
            cv.setWindowPositionY(y);
        }
    }
    
    /**
     * Moves a showing row while dragging. y is the touch's screen Y and offset the touch position
     * within the row, so wcl_tp is the row's top on screen.
     */
    public void updateWCLWin_ID(int wcl_id, int x, int y, int offset) {
        CandidateViewWindow cv = null;
        switch(wcl_id) {
            case DEFAULT_WCL : 
                cv = mCVW;
                break;
            case NWP_WCL : 
                cv = mNWP_CVW;
                break;                
        } 

        if (cv != null && cv.isShowing()){
            int wcl_tp = y - offset;
            if (mOffsetInWindow == null)
                mOffsetInWindow = new int[2];
            getLocationInWindow(mOffsetInWindow);    
            
            int py = cv.getWindowPositionY();
            // The row snaps within 15 px of either edge. With IMM top 500, status 25, row 40 and
            // offset 0: a top of 30 snaps under the status bar at -475, a top of 450 docks at -40
            // because 40+450+15 > 500, and a top of 200 follows the finger at -300.
            if (wcl_tp < sSTATUS_BAR_HEIGHT+15)
                py = (-(getSIPPosY(0) - sSTATUS_BAR_HEIGHT) + mOffsetInWindow[1]);
            else if ((sWCL_HEIGHT+wcl_tp+15) > getSIPPosY(0))
               py = (0 - sWCL_HEIGHT + mOffsetInWindow[1]);
            else 
                py = y - getSIPPosY(0) - offset + mOffsetInWindow[1];            

            // The new Y is stored before moving the window; -1 width and height are passed to
            // updateWCL along with the touch X.
            cv.setWindowPositionY(py);
            cv.updateWCL(x, py, -1, -1);
        }
    }

    /**
     * Shifts a showing row by offset with the same snapping, measured relative to the window
     * offset. With IMM top 500 and status 25 the upper limit is 40-500 = -460, so anything higher
     * snaps to -475; anything below -55 docks at -40. For example -300 shifted by 260 docks at
     * -40.
     */
    public void updateWCLWin_ID(int wcl_id, int offset) {
        CandidateViewWindow cv = null;
        switch(wcl_id) {
            case DEFAULT_WCL : 
                cv = mCVW;
                break;
            case NWP_WCL : 
                cv = mNWP_CVW;
                break;                
        } 

        if (cv != null && cv.isShowing()){    
            if (mOffsetInWindow == null)
                mOffsetInWindow = new int[2];
            getLocationInWindow(mOffsetInWindow);
            int y = cv.getWindowPositionY();
            y = y + offset;
                
            if (y - mOffsetInWindow[1] < (sSTATUS_BAR_HEIGHT+15) - getSIPPosY(0))
               y = -(getSIPPosY(0) - sSTATUS_BAR_HEIGHT) + mOffsetInWindow[1];
            else if ((y - mOffsetInWindow[1]) > (-sWCL_HEIGHT-15))
               y = (0 - sWCL_HEIGHT + mOffsetInWindow[1]);

            cv.setWindowPositionY(y);
            cv.updateWCL(0, y, -1, -1);
        }
    }

    /**
     * Ids of MAX_WCL_NUM or more are ignored. In FULL mode the index of the given list selects in
     * the full popup; otherwise it selects in that list's floating row, if the window exists.
     */
    public void setWCLSelByIndex_ID(int wcl_id) {
        if (wcl_id < MAX_WCL_NUM) {
            if (mWCLMode == WCLMode.FULL)
                mFullWCL.setSelection(mHTCIMMData.mWCLIdx[wcl_id]);
            else {
                CandidateViewWindow cv = null;
                switch(wcl_id) {
                    case DEFAULT_WCL : 
                            cv = mCVW;
                            break;
                    case NWP_WCL : 
                            cv = mNWP_CVW;
                            break;
                }
                if (cv != null)
                    cv.setSelection(mHTCIMMData.mWCLIdx[wcl_id]);
            }
        }
    }

    public void setWCLText_ID(int wcl_id) {
        setWCLTextByID(wcl_id);
    }

    /**
     * Returns false for an unknown id or a list whose window was never created.
     */
    public boolean getWCLVisible_ID(int wcl_id) {
        CandidateViewWindow cv = null;
        switch(wcl_id) {
            case DEFAULT_WCL : 
                    cv = mCVW;
                    break;
            case NWP_WCL : 
                    cv = mNWP_CVW;
                    break;                
        }
        return (cv != null) ? cv.isShowing() : false;
    }

    
    /**
     * Plays the key-click sound through the service's audio service and vibrates for the
     * configured period.
     */
    private void feedbackEffect() {
        SIPUtils.playSoundEffect(mHTCIMM.getAudioService(), AudioManager.FX_KEY_CLICK);
        SIPUtils.playVibrationEffect(mVibrator, false, HTCIMMData.sVibratePeriodMilliSec);
    }

    /*=================================================================================================*/
    /*                                 CallBack Interface                                              */
    /*=================================================================================================*/    
    
    private OnDefaultKeyButtonListener mKeyButtonHandler = new OnDefaultKeyButtonListener() {
        @Override
        public void onKeyPress(DefaultKeyButton v) {
            // All full-list buttons are inert while the tutorial runs, including their sound and
            // vibration.
            if (HTCIMMData.mTutorialing)
                return;
                
            feedbackEffect();
            if (v == mFullCloseBtn) {
                handleFullWCLClose();       
            } else if (v == mFullAddWordBtn) {
                // Add word closes the full list via the empty-string path, notifies the service,
                // then starts the AddWord activity with the orientation as an extra.
                // FLAG_ACTIVITY_NEW_TASK is needed because the launching context is the service's,
                // not an Activity.
                setWCLButtonFocus(false, false, false, false);
                showFullWCL("", 0, DEFAULT_WCL);
                mHTCIMM.sendInternalKeyEvent(0x71A0000);
                String classname = "com.htc.android.htcime.ui.AddWord";
                Intent intent = new Intent();
                intent.setClassName("com.htc.android.htcime", classname);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("orientation", mHTCIMMData.mOrientation);
                mHTCIMM.getBaseContext().startActivity(intent);      
            } else if (v == mFullNextBtn) {
                // Next advances by one page but stops at the last candidate: with 20 candidates
                // and 8 visible, index 4 becomes 12 and index 15 becomes 19. The new index is sent
                // to the service before the page turns and the selection is synced.
                int Visiblecount = mFullWCL.getVisibleCandCount();
                int CandCount = mHTCIMMData.mCurrIM.getWCLCount(DEFAULT_WCL);
                if (mHTCIMMData.mWCLIdx[DEFAULT_WCL] + Visiblecount >= CandCount)
                    mHTCIMMData.mWCLIdx[DEFAULT_WCL] = CandCount-1;
                else                            
                    mHTCIMMData.mWCLIdx[DEFAULT_WCL] += Visiblecount;
                
                mHTCIMM.sendInternalKeyEvent(0x7120000 | mHTCIMMData.mWCLIdx[DEFAULT_WCL]);
                mFullWCL.nextPage();
                setWCLSelByIndex_ID(DEFAULT_WCL);
            } else if (v == mFullPreviousBtn) {
                // Previous moves back one page and stops at 0: with 8 visible, index 12 becomes 4
                // and index 5 becomes 0.
                int Visiblecount = mFullWCL.getVisibleCandCount();
                if (mHTCIMMData.mWCLIdx[DEFAULT_WCL] - Visiblecount < 0)
                    mHTCIMMData.mWCLIdx[DEFAULT_WCL] = 0;
                else
                    mHTCIMMData.mWCLIdx[DEFAULT_WCL] -= Visiblecount;

                mHTCIMM.sendInternalKeyEvent(0x7120000 | mHTCIMMData.mWCLIdx[DEFAULT_WCL]);
                mFullWCL.prePage();
                setWCLSelByIndex_ID(DEFAULT_WCL);
            }
        }     
        @Override
        public void onKeyButtonDown(DefaultKeyButton v) {
        }       
        @Override
        public void onKeyButtonUp(DefaultKeyButton v) {
        }
    };
    
    private DefaultKeyButton mAWAddBtn = null;
    private DefaultKeyButton mAWCancelBtn = null;
    /**
     * Listener for the add-word extract view buttons; it only acts on key press, comparing against
     * the buttons from the latest AddWordExtractViewInflate call.
     */
    private OnDefaultKeyButtonListener AddWordExtractViewListener = new OnDefaultKeyButtonListener() {
        @Override
        public void onKeyPress(DefaultKeyButton v) {
            if (v == mAWAddBtn) {               
                mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);
            } else if (v == mAWCancelBtn) {
                mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_BACK);
            }
        }
        @Override
        public void onKeyButtonDown(DefaultKeyButton v) {
        }       
        @Override
        public void onKeyButtonUp(DefaultKeyButton v) {     
        }
    };
    /**
     * Shared by mLandMMSSendBtn and mLandMMSAttachBtn, told apart by identity; the drawables it
     * swaps come from mHTCIMMData and were null-checked in CreateLandMMSTextView.
     */
    private OnTouchListener LandMMSTextViewListener = new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps to the pressed images on down. Up and cancel restore them; only up sends
                // the button's key code. Returning false lets the button's own touch handling run
                // as well.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    if (v == mLandMMSSendBtn) {
                        mLandMMSSendBtn.setBackgroundDrawable(mHTCIMMData.mLandMMSBtnDownBg);
                        ((ImageButton)mLandMMSSendBtn).setImageDrawable(mHTCIMMData.mLandMMSSendInvIcon);
                    } else if (v ==  mLandMMSAttachBtn) {
                        mLandMMSAttachBtn.setBackgroundDrawable(mHTCIMMData.mLandMMSBtnDownBg);
                        ((ImageButton)mLandMMSAttachBtn).setImageDrawable(mHTCIMMData.mLandMMSAttachInvIcon);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    if (v == mLandMMSSendBtn) {
                        mLandMMSSendBtn.setBackgroundDrawable(mHTCIMMData.mLandMMSBtnUpBg);
                        ((ImageButton)mLandMMSSendBtn).setImageDrawable(mHTCIMMData.mLandMMSSendIcon);
                        if (event.getAction() == MotionEvent.ACTION_UP) mHTCIMM.sendSimKeyEvent(0x7250000);
                    } else if (v ==  mLandMMSAttachBtn) {
                        mLandMMSAttachBtn.setBackgroundDrawable(mHTCIMMData.mLandMMSBtnUpBg);
                        ((ImageButton)mLandMMSAttachBtn).setImageDrawable(mHTCIMMData.mLandMMSAttachIcon);    
                        if (event.getAction() == MotionEvent.ACTION_UP) mHTCIMM.sendSimKeyEvent(0x7260000);
                    }
                }
                return false;
            }
        };    
        
    /////////////////////////////////////////////
    /// FLOATING                                 
        
    //Customized Position
    private boolean mCustomizedWCLPos = false; 
    /**
     * Screen Y of the customised row position, set by updateCustomizedWCLPos and converted in
     * calWCLPositionY.
     */
    private int mCustomizedY = 0;
    
    /////////////////////////////////////////////
    /// Handler Presentation
        
    private  Bubble mTutorialBuuble  = new Bubble(mContext, 
                                                  this, 
                                                  R.drawable.dialog_bubble_no,
                                                  0,
                                                  -115,
                                                  ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() ,
                                                  0, 
                                                  mContext.getResources().getString(R.string.kb_tutorial_first_tutor_suggest), 
                                                  mContext.getResources().getString(R.string.kb_tutorial_first_tutor_suggest_yes),
                                                  mContext.getResources().getString(R.string.kb_tutorial_first_tutor_suggest_no))
                                        .setTextSize(20);

    /**
     * Message codes for mTutorialHandler, posted with delays from showIMMView.
     */
    private final int START_TUTORIAL     = 1;
    private final int NON_HTC_WARNING   = 2;
    private final int START_TIP_1        = 3;
    private TipSystem mTipSystem = null;
    /**
     * Runs on the looper of the thread that constructed this view. START_TIP_1 reads mTipSystem
     * when the message is delivered, so it uses the instance fetched in the latest showIMMView.
     */
    private Handler mTutorialHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {        
            switch (msg.what) {
                case START_TUTORIAL:    
                        mTutorialBuuble.show(0, 0);    
                        break;
                case NON_HTC_WARNING:
                        mHTCIMM.showProtectionError();                
                        break;
                case START_TIP_1 :
                        if (mTipSystem != null)
                            mTipSystem.showTip(1, HTCIMMView.this);
                        break;                
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////
    //Stroke View
    private PPStrokeView mStrokeView = null;    
    
    /**
     * Events from the main floating row: 0 opens the full list for list arg, 1 moves the main row
     * by arg pixels, and 2 to 5 forward a base internal key code to the service with arg OR'd into
     * the low bits, or the base alone when arg is -1.
     */
    CandidateView.CVEventListener floatWCLListener = new CandidateView.CVEventListener() {

        @Override
        public void eventProcess_I(int event, int arg) {
            switch(event) {
                case 0 : 
                    mFullWCL.setWCLID(arg);
                    handleWCLDropDown(arg);         
                    break;
                case 1 :
                    updateWCLWin_ID(DEFAULT_WCL, arg);
                    break;
                case 2 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x70b0000 | arg : 0x70b0000);
                    break;
                case 3 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x7120000 | arg : 0x7120000);
                    break;
                case 4 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x7230000 | arg : 0x7230000);
                    break;
                case 5 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x7490000 | arg : 0x7490000);
                    break;
            }
        }
    };

    /**
     * Same mapping for the second row, except that event 1 moves the second row rather than the
     * main one.
     */
    CandidateView.CVEventListener predictWCLListener = new CandidateView.CVEventListener() {
        @Override
        public void eventProcess_I(int event, int arg) {
            switch(event) {
                case 0 : 
                    mFullWCL.setWCLID(arg);
                    handleWCLDropDown(arg);         
                    break;
                case 1 :
                    updateWCLWin_ID(NWP_WCL, arg);
                    break ;
                case 2 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x70b0000 | arg : 0x70b0000);
                    break;                        
                case 3 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x7120000 | arg : 0x7120000);
                    break;                                                
                case 4 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x7230000 | arg : 0x7230000);
                    break;
                case 5 :
                    mHTCIMM.sendInternalKeyEvent(arg != -1 ? 0x7490000 | arg : 0x7490000);
                    break;                                    
            }
        }
    };

    
}
