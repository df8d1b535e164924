/*
 * A handwriting keyboard view that hosts a stroke-drawing view, either in a popup window above the
 * keyboard or embedded in the keyboard, and drives the recognizer by sending numbered command
 * codes through sendKeyEvent. init must run first: it loads the keyboard layout, the shared data
 * and the config, and then initialSetting fills in missing recognizer properties and picks the
 * recognition database. Size, measure and visibility changes rebuild the panel and post a delayed
 * show to mHandler, which keeps reposting every 100 ms until the view is visible. Key clicks and
 * accent-popup choices switch SIPs, send punctuation or open the symbol keyboard, and the -16
 * key's popup lists the SIP ids gathered by initSIPSwitchString.
 */
package com.htc.android.htcime.ezsip.handwriting;

import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHandwritingSIP;
import com.htc.android.htcime.PPIME.PPConfigProperty;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;
import com.htc.android.htcime.util.ConfigData;
import com.htc.android.htcime.util.SIPUtils;

public class HandwriteBaseSIP extends KeyboardView implements IHandwritingSIP {
	protected static final boolean DUMP_LOG = true;
	private static final boolean FULL_SCREEN_MODE = false;
	private static final String LOG_TAG = "HandwriteBaseSIP";
	private static final String LOG_CLASS = "[" + LOG_TAG + "] ";

    /**
     * One-based mode chosen in the continuous-input dialog (the dialog's checked index is this
     * value minus one). Because it is static, every instance shares it.
     */
    public static int mContinuousInputMode = 1;
	
	private PopupWindow mPopup; 
	protected PPStrokeView mStrokeView;
	// Backgrounds and buffer of an embedded panel, released by the subclass in finishInput
	protected Drawable mHWRBg;
	protected Drawable mHWRPanelBg;
	protected Bitmap mPanelBuffer;
	// Dialog of the continuous-input key (-59)
	private AlertDialog mContinuousDialog;
	
	private static final int MSG_SHOW_PANEL = 1;
	private static final int SHOW_PANEL_DELAY_TIME = 100; // 100 ms
    /**
     * These are defaults only: loadConstant overwrites all four from resources in the constructor.
     * Because they are static, the last loaded values apply to every instance.
     */
    private static int sSMART_DIAL_HIGH_PANEL_HEIGHT = 218; // 160 + 7 + 7 + 44
    private static int sSMART_DIAL_TASK_BAR_HEIGHT = 56;
    private static int sSMART_DIAL_INPUT_BAR_HEIGHT = 45; // 30 + 15
    private static int sSTATUS_BAR_HEIGHT = 24;
	
	private StatusBarManager mStatusBar;	
    protected boolean m_bIsPanelEmbeddedInSip;
    /**
     * Set by onWindowVisibilityChanged and read by mHandler to decide whether to show the panel
     * now or retry later.
     */
    private boolean m_bIsSipVisible;
    protected int m_nKeyboard;
    protected int m_nPanel;
    private int m_nContentType = -1;
    
    protected HTCSIPData mMyData = new HTCSIPData();
    protected ConfigData mConfigData;

    protected int mSipKeyBase = 50331648;
    
	/**
	 * SIP ids that onClick switches to for the -9 (English) and -2 (symbol) keys.
	 */
	protected int mEngSipID = 2;
    protected int mSymSipID = 3;
    
	// SIP ids listed in the switch key popup
	protected int []mSIPList = null;
    
    /**
     * Processes MSG_SHOW_PANEL. While the SIP is not visible it reposts itself after 100 ms, and
     * it keeps doing so until the view becomes visible or the message is removed.
     */
    Handler mHandler = new Handler() {
  		@Override
      public void handleMessage(Message msg) {
  			Log.i(LOG_TAG,"[handleMessage]");
            switch (msg.what) {
                case MSG_SHOW_PANEL: {
                	if (m_bIsSipVisible == true){
	                	// The panel is hidden first because showHandwritePanel does nothing while
	                	// the popup is showing. Hiding forces it to be shown again with the
	                	// current size.
	                	hideHandwritePanel();
	                	showHandwritePanel();
                	}
                	else{
                		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_PANEL), SHOW_PANEL_DELAY_TIME);
                	}
                } break;
            }
        }
    };
    
	public HandwriteBaseSIP(Context context, AttributeSet attrs){
	    super(context, attrs);
	    // The static panel heights are filled from resources before any panel is shown.
	    loadConstant(context);
	}
	void loadConstant (Context context) {
		Resources res = context.getResources();
		sSMART_DIAL_HIGH_PANEL_HEIGHT = res.getInteger(R.integer.SV_SMART_DIAL_HIGH_HEIGHT);
		sSMART_DIAL_TASK_BAR_HEIGHT = res.getInteger(R.integer.SV_SMART_DIAL_TASK_BAR_HEIGHT);
		sSMART_DIAL_INPUT_BAR_HEIGHT = res.getInteger(R.integer.SV_SMART_DIAL_INPUT_BAR_HEIGHT);
		sSTATUS_BAR_HEIGHT = res.getInteger(R.integer.IV_STATUS_BAR_HEIGHT);
	}
	@Override
	public void setPanelLinearLayout(LinearLayout panel){
	}
	@Override
	public void setStrokeView(PPStrokeView strokeview) {
		Log.i(LOG_TAG,"[setStrokeView]");
		mStrokeView = strokeview;
	}
	
	/**
	*<ul>
    *<li> This function will Initial the Symbol key switch string.
    *</ul>
    */	
	protected boolean initSIPSwitchString(){
		// Collects space-separated popup labels. Ids that match no case are skipped, so
		// SIPListIndex can fall behind i while labels and mSIPList entries stay in step.
		String AccentString = "";
		
		boolean result = false;
		int SIPListIndex = 0;
		Keyboard.Key key = mKeyboard.getKey(-16);
			
		if (key!=null){
			if ( mSIPList == null ){
				// The array is allocated once and reused on later calls, sized by the enabled-SIP
				// count.
				mSIPList = new int[HTCIMMData.mCPEnableSipListCount];
			}
			
			for (int i=0;i<HTCIMMData.mCPEnableSipListCount;i++){
				// Add the settings entry as the second item
				if (1 == i ){
					mSIPList[SIPListIndex++] = 256;
					AccentString += " " + mContext.getResources().getString(R.string.label_input_type_setting);
				}
					
				switch(HTCIMMData.mCPEnableSipList[i]){
					case 7:
		            case 17:
						mSIPList[SIPListIndex++] = HTCIMMData.mCPEnableSipList[i];
						// The ternary leaves out the leading space only when nothing has been
						// collected yet.
						AccentString += (AccentString.length() == 0 ? (mContext.getResources().getString(R.string.label_sym_switch_for_hwr)) : (" "+mContext.getResources().getString(R.string.label_sym_switch_for_hwr)));
						break;						
						
					case 8:
		            case 9:
						mSIPList[SIPListIndex++] = HTCIMMData.mCPEnableSipList[i];
						AccentString += (AccentString.length() == 0 ? (mContext.getResources().getString(R.string.label_input_type_cangjei)) : (" "+mContext.getResources().getString(R.string.label_input_type_cangjei)));
					break;
							
					case 10:
		            case 11:	
		            	mSIPList[SIPListIndex++] = HTCIMMData.mCPEnableSipList[i];
						AccentString += (AccentString.length() == 0 ? (mContext.getResources().getString(R.string.label_input_type_zhuyin)) : (" "+mContext.getResources().getString(R.string.label_input_type_zhuyin)));
					break;
			        
					case 12:			        
		            case 13:
		            	mSIPList[SIPListIndex++] = HTCIMMData.mCPEnableSipList[i];
		            	AccentString += (AccentString.length() == 0 ? (mContext.getResources().getString(R.string.label_input_type_pinyin)) : (" "+mContext.getResources().getString(R.string.label_input_type_pinyin)));
		            break;
						
					case 14:
		            case 15:
		            	mSIPList[SIPListIndex++] = HTCIMMData.mCPEnableSipList[i];
						AccentString += (AccentString.length() == 0 ? (mContext.getResources().getString(R.string.label_input_type_stroke)) : (" "+mContext.getResources().getString(R.string.label_input_type_stroke)));
					break;
				}
		   }
		   // If the -16 key is missing from the layout, nothing is changed and false is returned.
		   key.popupCharacters = AccentString;
		   key.alignIndex = 1;
		   result = true;
		}	
		return result;
	}	
	
	/**
    *<ul>
    *<li> This function will init this view. Must called first before user can use this sip.
    *</ul>
    */
	public void init(HTCIMEService htcIMM)
	{
		mHTCIMM = htcIMM;
		mHTCIMMData = mHTCIMM.getShareData();
		// m_nKeyboard must be set by the subclass before init, because it selects the layout
		// resource.
		this.setKeyboard(new Keyboard(mContext, m_nKeyboard));
		mConfigData = new ConfigData();
		// Passing -1 avoids the content-type-10 branch, so the database command is always sent
		// here. This call needs mHTCIMM, which was assigned just above.
		initialSetting(-1);

		m_bIsSipVisible = false;
	    
		mStatusBar = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);		
	}
    
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (mPopup != null) {
			Log.i(LOG_TAG, "[onWindowVisibilityChanged]: mPopup "+(mPopup.isShowing()?"is showing":" is not showing!"));
		}
		// When the view is hidden, the popup is dismissed and the visibility flag is cleared, so a
		// pending MSG_SHOW_PANEL keeps retrying instead of showing.
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			if (mPopup != null && mPopup.isShowing()) {
				hideHandwritePanel();
	        }  
			m_bIsSipVisible = false;
        } else if (visibility == View.VISIBLE){
        	// For SIPs other than 17, settings are reapplied only when a popup exists and is not
        	// showing. For SIP 17, the stroke view's own visibility is checked instead, and the
        	// view is rebound to this SIP and to the shared PPStroke first.
        	if (mMyData.sipID != 17 && mPopup != null && mPopup.isShowing() == false) {
				// The current input method type is passed as the content type. If it is 10,
				// initialSetting dismisses the popup and switches to SIP 5.
				initialSetting(mHTCIMMData.mInputMethodType);
			}
        	else if (mMyData.sipID == 17 && mStrokeView != null && mStrokeView.getVisibility() != View.VISIBLE) {
        		if (mStrokeView != null) {
    				mStrokeView.setSIP(this);
    				if(mHTCIMMData.m_stroke == null){
    					mHTCIMMData.m_stroke = new PPStroke(mContext);
    				}
    				mStrokeView.setPPStroke(mHTCIMMData.m_stroke);
    			}
        		initialSetting(mHTCIMMData.mInputMethodType);
        	}
        	m_bIsSipVisible = true;
        }
	}
	
	@Override
	public void onSizeChanged (int w, int h, int ow, int oh) {
		super.onSizeChanged(w,h,ow,oh);
		if(DUMP_LOG) Log.i(LOG_TAG,"[onSizeChanged]: w = " + w + ", h = " + h + "oldw = " + ow + "oldh = " + oh);
		// The panel is rebuilt and the settings are reapplied on every size change, before the
		// show is scheduled.
		buildHandwritePanel();
		initialSetting(-1);
		// Input method type 10 never gets a scheduled panel show.
		if (mHTCIMMData.mInputMethodType == 10) {
			return;
		}
		if (mMyData.sipID != 17 && mPopup != null) {
			// Any pending show is removed first, so a burst of size and measure callbacks leads to
			// a single show 100 ms after the last one.
			mHandler.removeMessages(MSG_SHOW_PANEL);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_PANEL), SHOW_PANEL_DELAY_TIME);
		} else if (mMyData.sipID == 17 && mStrokeView != null) {
        }
	}
    
	@Override
	public void onMeasure (int ws, int hs) {
		super.onMeasure(ws, hs);
		if(DUMP_LOG) Log.i(LOG_TAG,"[onMeasure]: widthMeasureSpec = " + ws + ", heightMeasureSpec = " + hs);
		// Does the same as onSizeChanged. Since measuring can happen many times per layout, each
		// pass rebuilds the panel and reloads the properties, and the removeMessages call below
		// collapses the pending shows into one.
		buildHandwritePanel();
		initialSetting(-1);
		if (mHTCIMMData.mInputMethodType == 10) {
			return;
		}
		if (mMyData.sipID != 17 && mPopup != null) {
			mHandler.removeMessages(MSG_SHOW_PANEL);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_PANEL), SHOW_PANEL_DELAY_TIME);
		} else if (mMyData.sipID == 17 && mStrokeView != null) {
        }
	}

	@Override
	public void onKeyUp(int btnIdx, int pos_x, int pos_y){
		Keyboard.Key mKey = mKeys[btnIdx];
		boolean handled = false;
		// While the accent popup is active, handleAccent consumes the key-up and the default
		// handling is skipped.
		handled = handleAccent(mKey, pos_x, pos_y);
		if (!handled) 
			super.onKeyUp(btnIdx, pos_x,pos_y);
	}

	@Override
	public void onClick(int btnIdx, int pos_x, int pos_y){
		Log.i(LOG_TAG,"[onClick]: btnIdx=" + btnIdx + ", pos_x=" + pos_x + ", pos_y=" + pos_y);
		Keyboard.Key key = mKeys[btnIdx];
		// Dispatches on the key's primary code. super.onClick still runs after every case.
		switch (key.codes[0]) {
			case -58:
				// The strokes drawn so far are cleared before the mode is switched.
				mStrokeView.reset();
				switchHandwritingMode();
				break;
			case -4:
				// The same internal event is sent before hiding the view or switching SIPs in each
				// of these three cases.
				mHTCIMM.sendInternalKeyEvent(118489088);
				mHTCIMM.mHTCIMMView.hideIMMView();
				break;
			case -2:
				mHTCIMM.sendInternalKeyEvent(118489088);
				mHTCIMM.setSIP(mSymSipID, false);
				break;
			case -9:
				mHTCIMM.sendInternalKeyEvent(118489088);
				mHTCIMM.setSIP(mEngSipID, false);
				break;
			case 32:
			case -5:
			case 10:
				// These keys send the button index OR'ed with mSIP_ID, not the key code.
				sendKeyEvent(mSIP_ID | btnIdx);
				break;
			// punctuation keys
			case 44:
			case 8230:
			case 12290:
			case 65281:
			case 65292:
			case 65311:
				// The punctuation character is ORed into the 0xf000000 prefix; for example, a
				// comma (44) is sent as 0xf00002c.
				sendKeyEvent(0xf000000 | key.codes[0]);
				break;
			default:
				break;
		}
		super.onClick(btnIdx, pos_x, pos_y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		Log.i(LOG_TAG, LOG_CLASS + "onTouchEvent()" + event.getAction());
		boolean bRet = true;
		// A cancelled gesture sends a command and returns true without passing the event to the
		// base class.
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			sendKeyEvent(118489088);
		} else {
			bRet = super.onTouchEvent(event);
		}
		return bRet;
	}

    public void recognize()
	{
		int nCommand = 167837695;
		sendKeyEvent(nCommand);
	}
	@Override
	public void setPanelResolution(int nWitdh, int nHeight)
	{
		//reset its layout setting
		mHTCIMMData.m_nStrokePanelW = nWitdh;
		mHTCIMMData.m_nStrokePanelH = nHeight;
		int nCommand = 167837690;
		sendKeyEvent(nCommand);
	}
	public void getSymbolCandidate(){
		int nCommand = 167837692;
		sendKeyEvent(nCommand);
	}
    
	private int getPreferHandwritePanelHeight() {
		int nHeight = 0;
		if (mContext != null) {
			WindowManager winMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = winMgr.getDefaultDisplay(); 
			int nDisplayHeight = display.getHeight();
            int nStatusBarHeight = 0;
			
			if (DUMP_LOG) Log.i(LOG_TAG, LOG_CLASS + "getPreferHandwritePanelHeight() nDisplayHeight=" + nDisplayHeight);
			// The panel fills the display above the keyboard (the status bar height is always 0
			// here). For example, a 480-pixel display with a 200-pixel keyboard gives 280. The
			// result is 0 when there is no context.
			nHeight = nDisplayHeight - getKeyboard().getHeight() - nStatusBarHeight;
		}
		return nHeight;
	}

	private int getPreferHandwritePanelWidth() {
		int nWidth = 0;
		if (mContext != null) {
			WindowManager winMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = winMgr.getDefaultDisplay();
			nWidth = display.getWidth();
		}
		return nWidth;
	}
	
	private Rect getSIPRectangle() {
		Rect rectSIP = new Rect(0, 0, 0, 0); 
		Rect rectSIPRelativeToIMM = new Rect(0, 0, 0, 0); 
		if (mContext != null) {
			WindowManager winMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = winMgr.getDefaultDisplay(); 
			this.getGlobalVisibleRect(rectSIPRelativeToIMM);
			// Assumes the keyboard sits at the bottom of the display: the rectangle runs from the
			// keyboard's top to the display bottom across the full width.
			rectSIP.top = display.getHeight() - getKeyboard().getHeight();
			rectSIP.left = 0;
			rectSIP.bottom = display.getHeight();
			rectSIP.right = display.getWidth(); 
			if (DUMP_LOG) Log.i(LOG_TAG, LOG_CLASS + "getSIPRectangle() rectSIP = " + "(" + rectSIP.top + ", " + rectSIP.left + ", " + rectSIP.bottom + ", "  + rectSIP.right + ")");
		}
		return rectSIP;
	}
	public void showHandwritePanel() {
		if(DUMP_LOG) Log.i(LOG_TAG, LOG_CLASS + "showHandwritePanel() ");
		Resources res = mContext.getResources();
		// Does nothing while the popup is already showing, which is why mHandler hides it first.
		if (mPopup == null || !mPopup.isShowing()) {
			int nPanelHeight;
			// An embedded panel takes its height from a resource and has no animation. A floating
			// panel fills the space above the keyboard and slides in over 200 ms.
			if( m_bIsPanelEmbeddedInSip ){
				nPanelHeight = res.getInteger(R.integer.SV_PANEL_HEIGHT); 
			}else{
				nPanelHeight = getPreferHandwritePanelHeight();
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.push_down_in);
				anim.setDuration(200);
				mStrokeView.setAnimation(anim);
			}
			int nPanelWidth = getPreferHandwritePanelWidth();
			// With bottom gravity, this y offset places the popup just above the keyboard.
			int sipBottomY = getKeyboard().getHeight();
			
			// Smart-dial SIP 21 uses a fixed height, sits above the task bar instead of the
			// keyboard, and publishes its height before broadcasting the state.
			if (mMyData.sipID == 21) { // smart dialer
				mStrokeView.setAnimation(null);
				nPanelHeight = sSMART_DIAL_HIGH_PANEL_HEIGHT;
				sipBottomY = sSMART_DIAL_TASK_BAR_HEIGHT;
				mHTCIMMData.mHTCIMMViewHeight = nPanelHeight;
				mHTCIMM.broadcastHTC_IMEState();
			} else if (mMyData.sipID == 22) { // smart dialer
				mStrokeView.setAnimation(null);
				// With the default constants, a preferred height of 280 becomes 280 - 56 - 45 - 24
				// = 155.
				nPanelHeight = (nPanelHeight - sSMART_DIAL_TASK_BAR_HEIGHT - sSMART_DIAL_INPUT_BAR_HEIGHT - sSTATUS_BAR_HEIGHT);
				sipBottomY = sSMART_DIAL_TASK_BAR_HEIGHT;
				mHTCIMMData.mHTCIMMViewHeight = nPanelHeight;
				mHTCIMM.broadcastHTC_IMEState();
			}
			
			// The recognizer resolution is updated before the popup is sized and shown.
			setPanelResolution(nPanelWidth, nPanelHeight);			

			if (mPopup != null) {
				mPopup.setHeight(nPanelHeight);
				mPopup.setWidth(nPanelWidth);
				
				mPopup.showAtLocation(this, Gravity.BOTTOM, 0, sipBottomY);
			}
			// The flag is set even when there is no popup to show.
			mHTCIMMData.bIsHandwritingPanelDown = true;
		}
	}
	
	public void hideHandwritePanel(){
		if(DUMP_LOG) Log.i(LOG_TAG, LOG_CLASS + "hideHandwritePanel()");
	    // The dismiss error is logged rather than thrown, and the panel-down flag is cleared
	    // either way.
	    if (mPopup != null && mPopup.isShowing()) {
	    	try {
	    		mPopup.dismiss();
		    } catch (Exception e) {
		    	Log.e(LOG_TAG, "hideHandwritePanel() : mPopup.dismiss() exception:" + e);
		    }
	    }
	    mHTCIMMData.bIsHandwritingPanelDown = false;
	}

	/* build up handwriting PPStrokeView */
	protected void buildHandwritePanel() {
		if(DUMP_LOG) Log.i(LOG_TAG, LOG_CLASS + "buildHandwritePanel()");

    	// The popup is created only when this method also creates the stroke view. A stroke view
    	// supplied through setStrokeView leaves mPopup null, so every popup path in this class is
    	// then skipped.
    	boolean IsNewLocally = false;
    	ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);

		// initialize strokeview
    	if (mStrokeView  == null) {
			mStrokeView = new PPStrokeView(mContext);

			// New Locally, set new mPopup
			IsNewLocally = true;
		}
		
		// Runs on every call: the SIP, the shared PPStroke (created once in the shared data), the
		// background and the resolution are all rebound.
		if (mStrokeView != null) {
			// set SIP reference
			mStrokeView.setSIP(this);
			
			// set strokedata
			if(mHTCIMMData.m_stroke == null){
				mHTCIMMData.m_stroke = new PPStroke(mContext);
			}
			mStrokeView.setPPStroke(mHTCIMMData.m_stroke);
			
			// set switchbutton and smartdial mode
			if (mHTCIMMData.mOrientation == 0) {
				switch (mMyData.sipID) {
					case 21:  // smart dialer
						mStrokeView.setSwitchButton(true);
						mStrokeView.setSmartDialMode(true);
						break;
					case 22:  // smart dialer
						mStrokeView.setSwitchButton(false);
						mStrokeView.setSmartDialMode(true);
						break;
				}
			}
			
			// Set StrokeView's background
			mStrokeView.setBackgroundResource(m_nPanel);
	        
			// Set StrokeView's resolution
	        mStrokeView.setResolution(isQVGA() ? 2 : 
	                                     (isHVGA() ? 1 : 3));
		}
		
	       
	    if (IsNewLocally) {
	    	// Set new mPopup
			mPopup = new PopupWindow(mContext, null);
		    mPopup.setBackgroundDrawable(colorDrawable);
		    mPopup.setContentView(mStrokeView);
		    mPopup.setOutsideTouchable(false);
		    mPopup.setClippingEnabled(false);
	    }
	}
	
	private boolean hasGestureBeenRecognized() {
		return false;
	}
	
	public void initialSetting(int nContentType) {
		if (DUMP_LOG) Log.i(LOG_TAG, LOG_CLASS + "initialSetting(): nContentType = " + nContentType);
		boolean bUpdated = false;
        new String();
        
		// Fill in defaults for the properties that are not set yet
		mHTCIMMData.mPPConfigProperty.loadPropertiesEx(mHTCIMM.getBaseContext());
		if (mHTCIMMData.mPPConfigProperty.getProperty(0) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(0, 0);
            bUpdated = true;
		}
		if (mHTCIMMData.mPPConfigProperty.getProperty(1) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(1, 1);
            bUpdated = true;
		}						
		if (mHTCIMMData.mPPConfigProperty.getProperty(3) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(3, 0);
            bUpdated = true;
		}
		
		if (mHTCIMMData.mPPConfigProperty.getProperty(2) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(2, 0);
            bUpdated = true;
		}
		if (mHTCIMMData.mPPConfigProperty.getProperty(5) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(5, 0);
            bUpdated = true;
		}
		
		// pen color
		if (mHTCIMMData.mPPConfigProperty.getProperty(6) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(6, PPConfigProperty.PENCOLOR.YELLOW.ordinal());
            bUpdated = true;
		}		
		// pen width
		if (mHTCIMMData.mPPConfigProperty.getProperty(10) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(10, 2);
            bUpdated = true;
		}
		// pen speed
		if (mHTCIMMData.mPPConfigProperty.getProperty(11) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(11, 3);
            bUpdated = true;
		}
		// pen type
		if (mHTCIMMData.mPPConfigProperty.getProperty(12) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(12, 0);
            bUpdated = true;
		}
		// animation
		if (mHTCIMMData.mPPConfigProperty.getProperty(13) == -1) {
			mHTCIMMData.mPPConfigProperty.setProperty(13, 0);
            bUpdated = true;
		}
		if (bUpdated) {
            mHTCIMMData.mPPConfigProperty.saveProperties(mHTCIMM.getBaseContext());
		}
		
		m_nContentType = nContentType;

		// Choose the recognition database
		int nPropertyType = mHTCIMMData.mPPConfigProperty.getProperty(7);
		int nType;
		// Property 7 picks the base database: 0 gives 3844, 1 gives 127, 2 gives 3967, and any
		// other value falls back to 3844.
		if (nPropertyType == 0) {
			nType = 3844;
		} else if (nPropertyType == 1) {
			nType = 127;
		} else if (nPropertyType == 2) {
			nType = 3967;
		} else {
			nType = 3844;
		}

		// Content type 10 dismisses the panel and switches to SIP 5. No database command is sent
		// in that case.
		if (nContentType == 10) {
			if (mPopup != null && mPopup.isShowing()) {
		    	try {
		    		mPopup.dismiss();
			    } catch (Exception e) {
			    	Log.e(LOG_TAG, "initialSetting() : mPopup.dismiss() exception:" + e);
			    }
			}
            sendKeyEvent(118489088);
			mHTCIMM.setSIP(5, false);
		} else {
			// Only the 3844 and 3967 bases get flags. For example, property 7 = 0, property 0 = 0
			// and property 1 = 1 give 0xF04 | 0x2000 | 0x78 = 0x2F7C (12156).
			if (nType == 3844 || nType == 3967) {
				if (mHTCIMMData.mPPConfigProperty.getProperty(0) == 0) {
					nType |= 0x2000;
				} else if (mHTCIMMData.mPPConfigProperty.getProperty(0) == 1) {
					nType |= 0x1000;
				}
				if (mHTCIMMData.mPPConfigProperty.getProperty(1) == 1) {
					nType |= 0x78;
				}
			}
			// The database is stored in the static field before the command is sent, so it is in
			// place when the command goes out.
			PPConfigProperty.cur_db = nType;
			int nCommand = 167837691;
			sendKeyEvent(nCommand);
		}
		
		// Reset Pen Color and Width
		if(mStrokeView!=null){
		    int pcidx, pidx;
		    
			// Property 6 is an index into the pen_color table, not a color.
			pcidx = mHTCIMMData.mPPConfigProperty.getProperty(6);
		    pidx = PPConfigProperty.pen_color[pcidx];
		    mStrokeView.setPenColor(pidx);
		    
		    pidx = mHTCIMMData.mPPConfigProperty.getProperty(10);
		    mStrokeView.setPenWidth(pidx);
		    

		    pidx = mHTCIMMData.mPPConfigProperty.getProperty(12);
		    mStrokeView.setPenType(pidx);
	    
		    pidx = mHTCIMMData.mPPConfigProperty.getProperty(11);
		    mStrokeView.setPenSpeed(pidx);
		    
		    pidx = mHTCIMMData.mPPConfigProperty.getProperty(13);
		    // Any nonzero property 13 turns the stroke animation on.
		    mStrokeView.setAnimation(pidx!=0?true:false);
		}
	}
	
	private boolean isQVGA() {
		boolean bRet = false;
		if (mContext != null) {
			WindowManager winMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = winMgr.getDefaultDisplay(); 
			int nDisplayHeight = display.getHeight();
			int nDisplayWidth = display.getWidth();
			// Matches the exact display size: orientation 0 needs height 320 and width 240, and
			// orientation 1 needs the swapped size.
			if (mHTCIMMData.mOrientation == 0 && nDisplayHeight == 320 && nDisplayWidth == 240) {
				bRet = true;
			} else if (mHTCIMMData.mOrientation == 1 && nDisplayHeight == 240 && nDisplayWidth == 320) {
				bRet = true;
			}
		}
		return bRet;		
	}
	
	private boolean isHVGA() {
		boolean bRet = false;
		if (mContext != null) {
			WindowManager winMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = winMgr.getDefaultDisplay(); 
			int nDisplayHeight = display.getHeight();
			int nDisplayWidth = display.getWidth();
			// Same check as isQVGA, for 480 by 320 with the dimensions swapped in orientation 1.
			if (mHTCIMMData.mOrientation == 0 && nDisplayHeight == 480 && nDisplayWidth == 320) {
				bRet = true;
			} else if (mHTCIMMData.mOrientation == 1 && nDisplayHeight == 320 && nDisplayWidth == 480) {
				bRet = true;
			}
		}
		return bRet;		
	}
	
	public void switchHandwritingMode() {
        sendKeyEvent(118489088);
        int nSipID = -1;
        // Toggles 7 and 17, and records the new id as the current handwriting SIP. Toggles 21 and
        // 22 without recording it. Any other id switches nothing and leaves nSipID at -1.
        switch (mMyData.sipID) {
        case 7:
            nSipID = 17;
            mHTCIMM.setSIP(nSipID, true);
            mHTCIMMData.mCurrPortHWRSID = nSipID;
            break;
        case 17:
            nSipID = 7;
            mHTCIMM.setSIP(nSipID, true);
            mHTCIMMData.mCurrPortHWRSID = nSipID;
            break;
        case 21:
            nSipID = 22;
            mHTCIMM.setSIP(nSipID, true);
            break;
        case 22:
            nSipID = 21;
            mHTCIMM.setSIP(nSipID, true);
            break;
        default:
        	break;
        }
        // Keep the input method mode
        mHTCIMMData.mPortPrimarySIP = nSipID;
        ConfigData util = new ConfigData();
        util.setHandWritingData(mHTCIMM.getBaseContext(),nSipID);
	}

	@Override
	public void playKeyClick(int extraKeyCode)
	{
		// extraKeyCode is ignored, and sound effect 0 is always played.
		SIPUtils.playSoundEffect(mHTCIMM.getAudioService(), 0);
	}
	
	public void clickFeedback(boolean isPlaySound, boolean isVibrate)
	{
		// Sound is played before the vibration when both are requested.
		if(isPlaySound)
			playKeyClick(0);
		
		if(isVibrate)
			VibrationEffect(null);
	}
	
	public void setSIPVisibility(int visibility) {
		mHTCIMM.mHTCIMMView.setSIPVisibility(visibility);
	}

	public void startInput() {
	}

	/**
	 * Key -59: choose single characters (mode 1), continuous letters (2) or continuous digits (3).
	 * The choice is kept in the preference the subclasses' startInput read, and the -59 key
	 * shows the split set of the mode.
	 */
	protected void showContinuousSwitchDialog() {
		// Any dialog already open is dismissed first, so at most one exists at a time.
		hideSwitchMenuInner();
		AlertDialog.Builder builder = new AlertDialog.Builder(mHTCIMM.getBaseContext())
				.setTitle(R.string.hwr_continuous_input_title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hideSwitchMenuInner();
					}
				});
		builder.setSingleChoiceItems(R.array.hwr_continuous_input_entries, mContinuousInputMode - 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The zero-based index is stored and the one-based mode is set. For
						// example, choosing the third item stores 2 and sets mode 3.
						PreferenceManager.getDefaultSharedPreferences(mContext).edit()
								.putInt("continuous_input_key", which).commit();
						mContinuousInputMode = which + 1;
						// The split keys are laid out again only when the keyboard has a
						// continuous-input key.
						if (mKeyboard != null && mKeyboard.mContinuousInputKey != null) {
							mKeys = mKeyboard.setSplitKeyLayout(mContinuousInputMode);
							invalidateAll();
						}
						hideSwitchMenuInner();
					}
				});
		mContinuousDialog = builder.create();
		// As for the switch menu: a dialog of the input method needs the keyboard view's token.
		Window w = mContinuousDialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.token = mHTCIMM.mHTCIMMView.getWindowToken();
		w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mContinuousDialog.show();
	}

	protected void hideSwitchMenuInner() {
		// Clears the reference after dismissing, so a second call does nothing.
		if (mContinuousDialog != null) {
			mContinuousDialog.dismiss();
			mContinuousDialog = null;
		}
	}

	/**
	 * Key group 1 shows the language key that starts voice input on a long press (-24) when
	 * voice input is on, else the plain language key (-16).
	 */
	protected void adjustButtons(Keyboard.Key[] keys) {
		// The keys argument is not read. Only the shared voice-input flag decides which key is
		// shown.
		mKeyboard.showGroupedKey2(1, HTCIMMData.sFeature_VoiceInput_Enable ? -24 : -16);
	}
	
    protected boolean handleAccent(Keyboard.Key mKey, int pos_x, int pos_y){
    	// Returns true whenever accent mode is on, so onKeyUp calls the base handler only outside
    	// accent mode.
    	boolean handled = true;
    	
		if (getAccentMode()){
			mAccentWordIndex = mAccentWindow.getWordIndex();
			Log.i("[20091026]", "[handleAccent]: mAccentWordIndex=" + mAccentWordIndex);
			if (mKey.codes[0] == -16){
				int zh_sip = -1;
				// Each pair of ids maps to its odd member. For example, with mSIPList [7, 256,
				// 12], picking index 2 reads 12 and forces SIP 13, while picking index 1 opens the
				// settings and changes no SIP.
				switch(mSIPList[mAccentWordIndex]){
				case 7:
				case 17:							
					zh_sip = 17;
					break;

				case 8:
				case 9:
					zh_sip = 9;
				break;
						
				case 10:
				case 11:				
					zh_sip = 11;
				break;

				case 12:			        
				case 13:
					zh_sip = 13;
				break;
		        				
				case 14:
				case 15:
					zh_sip = 15;
				break;
				
				case 256:
						sendKeyEvent(117702656);
						launchSettings();
					break;
				default :
					break;
				}
				
				// Accent mode is cleared before the SIP update, so the new SIP starts with no
				// accent popup.
				setAccentMode(false);
				if (zh_sip != -1)
				{
					mHTCIMM.getSIPSwitcher().forceUpdateZHSIP(zh_sip);
				}
			}
			else {
				CharSequence accentString = mAccentWindow.getAccentString();
				if (accentString.length() > 1){
					// Multi-character entries other than "1#" are looked up in XT9IME.mSpecTerms,
					// and the first match is sent with its index ORed into 0x7110000. If nothing
					// matches, nothing is sent.
					if (!accentString.equals("1#")){
						for(int i=0; i<XT9IME.mSpecTerms.length; i++){
							if (accentString.equals(XT9IME.mSpecTerms[i])){
								sendKeyEvent(0x7110000|i);
								break;
							}
						}
					}
					// input symbol
					else {											
						// "1#" opens the symbol keyboard by clicking the -2 key through onClick,
						// which switches to mSymSipID.
						mHTCIMM.sendInternalKeyEvent(119275520);
						Keyboard.Key SymKey =  mKeyboard.getKey(-2);
						if (SymKey != null) {
				        	int SymKeyIdex = mKeyboard.getKeys().indexOf(SymKey);
				        	onClick(SymKeyIdex, SymKey.x, SymKey.y);	
						}
					}				
				}
				else{
					// 251658240 equals the 0xf000000 prefix used for punctuation in onClick. With
					// that prefix the character is sent without coordinates; otherwise the last
					// touch coordinates go with it.
					if(mSIP_LP_ID == 251658240){
						sendKeyEvent(119275520);
						sendKeyEvent(mSIP_LP_ID | mAccentWindow.getAccentString().charAt(0));
					}
					else {
						sendKeyEvent(119275520);
						sendKeyEvent((mSIP_LP_ID | mAccentWindow.getAccentString().charAt(0)), mLastCodeX, mLastCodeY);
					}
				}
                // Reset double tap state
                setAccentMode(false);
			}
		}
		else
			handled = false;
    	
    	return handled;   	
    }    	


}
