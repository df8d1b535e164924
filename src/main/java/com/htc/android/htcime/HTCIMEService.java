/*
 * Runs the input method service. For each edited field it picks an input method (IHTCIM) and an
 * input panel (IHTCSIP), then routes keys, cursor updates and word-candidate lists between them
 * and the editor. The field's type, the screen orientation and the per-type choices remembered in
 * the shared HTCIMMData decide the SIP id and the IM; CodeIMEFinder turns SIP ids into SIP
 * objects. The expected call order is onCreate, then onCreateInputView (which runs execOnceAtBoot
 * once), then onStartInputView, and each session ends with onFinishInput or hideWindow. While a
 * hardware keyboard is in use, keys go through HWKBinput and candidates appear in the FullWCL
 * candidates view instead of HTCIMMView.
 */
package com.htc.android.htcime;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.ezsip.HWKBinput;
import com.htc.android.htcime.tutorial.TipSystem;
import com.htc.android.htcime.ui.TutorialBubbles;
import com.htc.android.htcime.ui.FullWCL;
import com.htc.android.htcime.util.APKResTool;
import com.htc.android.htcime.util.AudioService;
import com.htc.android.htcime.util.CodeIMEFinder;
import com.htc.android.htcime.util.ConfigData;
import com.htc.android.htcime.util.ContactsDBGenerator;
import com.htc.android.htcime.util.SIPSwitcher;
import com.htc.android.htcime.util.SIPUtils;
import com.htc.android.htcime.voice.VoiceInput;
import com.htc.protection.api.ProEngine;
import com.htc.protection.api.ProInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class HTCIMEService extends InputMethodService {
	final static String TAG = "HTCIMEService";
	final static boolean DEBUG = false;
	
	/**
	 * Set in onCreate and returned by peekInstance, so it is null until the first service instance
	 * has been created.
	 */
	static HTCIMEService mInstance = null;
    
    private CodeIMEFinder mIMEFinder = null;
    private HTCIMMData mData = new HTCIMMData();
    public HTCIMMView mHTCIMMView = null;
    /**
     * Last orientation read from the configuration. It stays ORIENTATION_UNDEFINED until
     * onStartInputView reads it, so a first onCreateInputView takes the portrait branch.
     */
    private int _Orientation = Configuration.ORIENTATION_UNDEFINED;
    private int _Keyboard     = Configuration.KEYBOARD_QWERTY;

    FullWCL mWCList = null;
    /**
     * True when the editor asked for auto-completion. Together with mIsIMFAutoCompletion,
     * setWCLTextByID uses it to decide whether the hardware-keyboard candidate view is hidden.
     */
    private boolean  mbShowCompletion    = false;
    /**
     * Set true only at the end of onStartInputView and false by onFinishInput and hideWindow.
     * While it is false, hardware-keyboard key events are reported as unhandled instead of
     * reaching HWKBinput.
     */
    private boolean  mbReadyForInput     = false;
    /**
     * Stays null when ProEngine.load fails, and then every protection call in this class does
     * nothing.
     */
    private ProInterface _protect = null; 
    
    public boolean mTutorialBubbleAllocate  = false;  // whether the tutorial bubble should be allocated
    
    private HWKBinput hwKBinput;
    private AudioService mAudioService;
    private AlertDialog mAlertDialog;
    private SIPSwitcher mSIPSwitcher;
    private ContactsDBGenerator mCBDG;
    private View mExtractEditText = null;
    private VoiceInput mVoiceInput;

    // option flag for a customized WCL position given by privateImeOptions
    private final int FLAG_WCLPOSY = 1;

    /**
     * Stores the instance and the version number before the superclass onCreate runs. The finder
     * loads its essentials before initSIPDependentObj, which uses the finder to load the IM config
     * and all IMEs. A failing ProEngine.load is only logged, and the service keeps running with
     * _protect null.
     */
    @Override
    public void onCreate() {
        mData.sHtcSenseVer = fetchHtcSenseVer();
        mInstance = this;
        super.onCreate();
        mIMEFinder = new CodeIMEFinder(this);
        mIMEFinder.loadEssential();
        initSIPDependentObj();

        try {
            _protect = (ProInterface) ProEngine.load(this, "This application can only run on HTC devices");
        }
        catch (Exception e ) {
            Log.e(TAG, "[ProEngine.load]Exception " + e + " (null==_protect) = " + (null==_protect));
        }
        mData.mCalendar = Calendar.getInstance(getResources().getConfiguration().locale);

        /* init config */
        _Keyboard = getResources().getConfiguration().keyboard;
    }

    @Override
    public View onCreateInputView() {
    	Log.i(TAG, "[onCreateInputView]");

        // The one-time setup must run first, because the SIP switcher, tutorial bubbles and
        // receivers it creates are used by onStartInputView and the key handlers.
        execOnceAtBoot();
        
        /* create SIP View */
        if (null != mHTCIMMView) mHTCIMMView.finishInput();
        // Any earlier panel has just been told to finish its input; a fresh panel is then inflated
        // and initialised for this service.
        mHTCIMMView = (HTCIMMView)getLayoutInflater().inflate(R.layout.immview, null);
        mHTCIMMView.init(this);
        int newSIPID;

        // mOrientation: 1 = landscape, 0 = portrait
        if (_Orientation == Configuration.ORIENTATION_LANDSCAPE)
        	mData.mOrientation = 1;
        else
        	mData.mOrientation = 0;

        IHTCSIP newSIP;
        // Landscape takes the SIP id remembered for the current input type as it stands. Portrait
        // resolves the id through getSIPByType, which can map remembered ids to the primary SIP.
        if (mData.mOrientation == 1) {
            // restore config
            newSIPID = mData.mLandSIPByType[mData.mInputMethodType];
            mData.mCurrIM = getIMByTypeAndSIP(mData.mOrientation, mData.mInputMethodType, newSIPID);
            newSIP = mIMEFinder.getSIPBySIPId(newSIPID);
            mHTCIMMView.setWCLVisible(mData.mLandWCLVisibleByType[mData.mInputMethodType]);
            mHTCIMMView.initVariables();
        }
        else{
            newSIPID = getSIPByType(mData.mOrientation, mData.mInputMethodType);
            
            // -1 means getSIPByType found neither a usable remembered id nor a primary SIP, so the
            // first entry of mIM becomes the IM.
            if (-1 == newSIPID) {
                mData.mCurrIM = mData.mIM[0];
            }
            else{
                mData.mCurrIM = getIMByTypeAndSIP(mData.mOrientation, mData.mInputMethodType, newSIPID);
            }

            newSIP = mIMEFinder.getSIPBySIPId(newSIPID);
            mHTCIMMView.setWCLVisible(mData.mPortWCLVisibleByType[mData.mInputMethodType]);
            mHTCIMMView.initVariables();
        }
        
        // When the finder has no SIP object for the id, the hardware-keyboard input stands in. It
        // gets layout id 0 in landscape or 13 in portrait, so mCurrSIP is never null after this
        // point.
        if (null == newSIP){
            newSIP = hwKBinput;      // make sure the SIP View is not null                                     
            hwKBinput.setEZSIP(_Orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 13);
        }
        
        mData.mCurrSIP = newSIP;

    	// With a hardware keyboard the superclass result is returned, which is null by default, so
    	// no soft panel appears. The freshly built HTCIMMView is still kept for the candidate and
    	// key paths.
    	if (mData.mbUseHWkeyboard)
    		return super.onCreateInputView();
        else
    		return mHTCIMMView;
    }

    public static HTCIMEService peekInstance() {
        return mInstance;
    }
    
    public HTCIMMData getShareData() {
    	return mData;
    }    
    
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // The protection session is opened at every start; a failure is only logged.
        try {
        	if (null != _protect)
        		_protect.open();
        } catch (Exception e) {
        	Log.i(TAG, "[onStartInputView]: _protect.open, exception=" + e + " (null==_protect) = " + (null==_protect));
        }
        // On a restart the running session is ended first, so the old IM and SIP finish before
        // they are replaced below.
        if (restarting) {
        	onFinishInput();
        }
        mData.mInputFieldAttribute = attribute;

        // 12 is the fallback type for any class or text variation that the switch below does not
        // match.
        mData.mInputMethodType = 12;

        mData.mIsIMFAutoCompletion = false;
        mData.mIsIMFAutoCompletionPortrait = false;

        // Maps the field's class and variation to an input-type index that selects entries in the
        // per-type tables of HTCIMMData. Short and long messages share type 7, both password
        // variations share 11, and number and date-time fields share 23.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
        case InputType.TYPE_CLASS_TEXT:
        	switch (attribute.inputType & InputType.TYPE_MASK_VARIATION) {
        	case InputType.TYPE_TEXT_VARIATION_NORMAL:
        		mData.mInputMethodType = 0;
        		break;
        	case InputType.TYPE_TEXT_VARIATION_URI:
        		mData.mInputMethodType = 2;
        		break;
        	case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
        		mData.mInputMethodType = 5;
        		break;
        	case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT:
        		mData.mInputMethodType = 6;
        		break;
        	case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
        		mData.mInputMethodType = 7;
        		break;
        	case InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE:
        	    mData.mInputMethodType = 7;
        	    break;
        	case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
        	    mData.mInputMethodType = 8;
                break;
        	case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS:
                mData.mInputMethodType = 9;
                break;
        	case InputType.TYPE_TEXT_VARIATION_PASSWORD:
        		mData.mInputMethodType = 11;
        		// Password fields turn off the forced auto-capitalisation check, which is a static
        		// flag in HTCIMMData.
        		HTCIMMData.mForceAutoCapCheck = false;
        		break;
        	case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
        		mData.mInputMethodType = 11;
        		HTCIMMData.mForceAutoCapCheck = false;
        		break;
        	case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
        		mData.mInputMethodType = 4;
        		break;
        	// HTC specific text variations
        	case 2304:
        		mData.mInputMethodType = 18;
        		break;
        	case 2352:
        		mData.mInputMethodType = 20;
        		break;
        	case 2368:
        		mData.mInputMethodType = 21;
        		break;
        	case 2384:
        		mData.mInputMethodType = 22;
        		break;
        	case 2400:
        		mData.mInputMethodType = 24;
        		mData.mTSRLog.delete(0, mData.mTSRLog.length());
        		break;
        	case 2416:
        		mData.mInputMethodType = 25;
        		break;
        	case 2432:
        		mData.mInputMethodType = 26;
        		break;
        	case 2448:
        		mData.mInputMethodType = 0;
        		break;
        	case 2464:
        		mData.mInputMethodType = 27;
        		break;
        	default:
        		break;
        	}
        	// When the editor requests auto-complete, the IME builds its list from editor
        	// completions only in fullscreen or with a hardware keyboard. The portrait flag covers
        	// the opposite, non-fullscreen case.
        	if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
        		mData.mIsIMFAutoCompletion = isFullscreenMode() || mData.mbUseHWkeyboard;
        		mData.mIsIMFAutoCompletionPortrait = !isFullscreenMode();
        	}
        	// Bit 0x1000000 of inputType sets the static cursor-adapter flag. While it is set,
        	// getIMByTypeAndSIP skips the per-type XT9 module for portrait SIP 2.
        	if ((attribute.inputType & 0x1000000) != 0) {
        	    HTCIMMData.sIsIMECursorAdapter = true;
            } else {
                HTCIMMData.sIsIMECursorAdapter = false;
            }
        	break;
        case InputType.TYPE_CLASS_NUMBER:
        case InputType.TYPE_CLASS_DATETIME:
        	mData.mInputMethodType = 23;
        	break;
        case InputType.TYPE_CLASS_PHONE:
            mData.mInputMethodType = 10;
            break;
        default:
        	break;
        }
        // Runs on every start, so a WCLPOSY position given by an earlier field is cleared when the
        // new field gives none.
        checkPrivateIMEOptions(attribute.privateImeOptions);
        /* Kill tutorial bubbles if there's any */
        if (null != mData.mTutorialBubbles && mData.mTutorialBubbles.isAllocated()) {
            mData.mTutorialBubbles.destroyBubbles();
        }
        
        // Bit 2 is InputMethod.SHOW_FORCED, as stored by onShowInputRequested. A forced show on a
        // field with no initial selection (both ends -1) overrides the type with 19.
        if ((2 & mData.mShowFlag) != 0 
                && -1 == attribute.initialSelStart && -1 == attribute.initialSelEnd) {
            mData.mInputMethodType = 19;
        }
        
        // Settings are reloaded from preferences at every start. mSIPSwitcher must already exist
        // here, which execOnceAtBoot in onCreateInputView ensures.
        ConfigData config = new ConfigData();
        config.loadConfigFromSettings(this);
        mSIPSwitcher.updateCircle();
        
        // Setup a WCList while the context changes
        if (mData.mWCLException || mData.mFullWCLException)
        	mHTCIMMView.reinitWCL();
        
        // The orientation is read again here because it may have changed since the panel was
        // created.
        _Orientation = getResources().getConfiguration().orientation;

        if (_Orientation == Configuration.ORIENTATION_LANDSCAPE)
        	mData.mOrientation = 1;
        else
        	mData.mOrientation = 0;
        
        IHTCSIP newSIP;
        
        // Unlike onCreateInputView, both branches use getSIPID, which may ask the SIP switcher for
        // a content-sensitive SIP and update the primary SIP.
        if (mData.mOrientation == 1) {
            int newSIPID = getSIPID(mData.mOrientation, mData.mInputMethodType);
            mData.mCurrIM = getIMByTypeAndSIP(mData.mOrientation, mData.mInputMethodType, newSIPID);
            newSIP = mIMEFinder.getSIPBySIPId(newSIPID);
            mHTCIMMView.setWCLVisible(mData.mLandWCLVisibleByType[mData.mInputMethodType]);
        }
        else{
            int newSIPID = getSIPID(mData.mOrientation, mData.mInputMethodType);
            // Type 27 always uses SIP 21 in portrait, and the cursor rectangle is set to a fixed
            // one-pixel square.
            if (27 == mData.mInputMethodType){
                newSIPID = 21;
            	mData.mCursorPos.set(new Rect(160, 375, 161, 376));
            }
            if (-1 == newSIPID) {
                mData.mCurrIM = mData.mIM[0];
            }
            else{
                mData.mCurrIM = getIMByTypeAndSIP(mData.mOrientation, mData.mInputMethodType, newSIPID);
            }
            newSIP = mIMEFinder.getSIPBySIPId(newSIPID);
            mHTCIMMView.setWCLVisible(mData.mPortWCLVisibleByType[mData.mInputMethodType]); 
        }


        // Editor capitalisation flags map to auto-cap modes in priority order: characters 3, words
        // 2, sentences 1, none 0. For example, a field with both CAP_WORDS and CAP_SENTENCES gets
        // 2.
        if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0)
        	mData.mAutoCapMode = 3;
        else if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0)
        	mData.mAutoCapMode = 2;
        else if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0)
        	mData.mAutoCapMode = 1;
        else
        	mData.mAutoCapMode = 0;

        if (null == newSIP)
        {
            newSIP = hwKBinput;      // make sure the SIP View is not null                                     
            hwKBinput.setEZSIP(_Orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 13);
        }
        // The contacts database generator exists only after execOnceAtBoot, hence the null check.
        if(null != mCBDG){
            mCBDG.updateMDB();
        }

        mData.mCurrSIP = newSIP;

        // setSIPView reports whether the panel actually changed, and that flag is handed to
        // showIMMView after the IM and SIP have started.
        boolean sipChanged = mHTCIMMView.setSIPView((View)mData.mCurrSIP);

        mData.mCurrIM.startInput();
        mData.mCurrSIP.startInput();
        mData.oldInputConnection = getCurrentInputConnection();

        mHTCIMMView.showIMMView(sipChanged);
        // From this point on, hardware-keyboard keys are passed to HWKBinput instead of being
        // dropped.
        mbReadyForInput = true;

        // mWCList has a parent only after onCreateCandidatesView has returned it. Its layout is
        // then stretched to the display width with a fixed height of 28.
        if (mData.mbUseHWkeyboard && null != mWCList.getParent()) {
            mWCList.getLayoutParams().width = mData.mDisplayWidth;
            mWCList.getLayoutParams().height = 28;
        }

        mbShowCompletion = (attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) > 0;
        
        Resources r = getBaseContext().getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Vibration is turned on only for the soft keyboard, and it defaults to true when the
        // preference was never saved.
        mData.mVibrationFlag = (!mData.mbUseHWkeyboard) && sp.getBoolean(r.getString(R.string.keyboard_ime_settings_others_vibration), true);
    }    

    @Override 
    public void hideWindow() {
        // The panel is hidden and the session ended before the framework hides the window.
        // Afterwards the ready flag is cleared again and any tips are hidden.
        if (null != mHTCIMMView) {
       		if (mHTCIMMView.getIMMViewVisible())
       			mHTCIMMView.hideIMMView();
        }
        onFinishInput();
        super.hideWindow();
        mbReadyForInput = false;
        if (null != mTipSystem)
            mTipSystem.hideAllTips();
    }

    @Override
    public void onFinishInput() {
        // The protection check and the ready-flag reset run even when the guard below returns
        // early.
        checkProtection();
        mbReadyForInput = false;

    	// Without an IM, a SIP or a known input type there is nothing to finish. This early return
    	// also skips super.onFinishInput.
    	if (null == mData || null == mData.mCurrIM || null == mData.mCurrSIP || mData.mInputMethodType == -1)
            return;


        if (null != mHTCIMMView)
            mHTCIMMView.finishInput();

        // The IM and the SIP are finished in separate try blocks, so an exception in one still
        // lets the other finish and the later cleanup run.
        try {
            if (null != mData && null != mData.mCurrIM)
                mData.mCurrIM.finishInput();
        } catch (Exception e) {
            Log.e(TAG, "[onFinishInput] mData.mCurrIM.finishInput(); Exception = "+e);
        }

        try {
            if (null != mData && null != mData.mCurrSIP)
                mData.mCurrSIP.finishInput();
        } catch (Exception e) {
            Log.e(TAG, "[onFinishInput] mData.mCurrSIP.finishInput(); Exception = "+e);
        }
       
        if (HTCIMMData.sFeature_VoiceInput_Enable && null != mVoiceInput) {
            mVoiceInput.cancel();
        }
        
        if (HTCIMMData.sFeature_Fake_MultiTouch_Enable) {
            SIPUtils.writeTouchThreshold("0", mData.mTouchDriverDev);  // recover the threshold to default
        }
        
        if (null != mTipSystem)
            mTipSystem.hideAllTips();
        super.onFinishInput();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	// Returns false, meaning not handled, until an IM exists and the panel has been created,
    	// so the framework keeps the key.
    	if (null == mData || null == mData.mCurrIM)
            return false;
    	
        checkProtection();  
        
        if (null == mHTCIMMView) return false;

        // TAB in a single-line field moves down
        if (KeyEvent.KEYCODE_TAB == keyCode && 
                (mData.mInputFieldAttribute.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
        {
            sendSimKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
            return true;
        }
    	
        // With a hardware keyboard, phone fields (type 10) and ENTER are always left to the
        // framework.
        if (mData.mbUseHWkeyboard) {
            if (mData.mInputMethodType == 10 || KeyEvent.KEYCODE_ENTER == keyCode)
                return false;
            
            // nothing is done while the input is not ready yet
            if (!mbReadyForInput)
            	;
        }
        
        // During a tutorial, checkTutoKeyDown may consume arrows, DPAD_CENTER and MENU before any
        // normal handling.
        if (checkTutoKeyDown(keyCode, event))
        	return true;
        
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            // Type 27 leaves BACK entirely to the framework. Otherwise only the first press,
	            // with no repeat, closes a visible panel.
	            if (mData.mInputMethodType == 27) {
	        		return false;
	        	}
	        	if (event.getRepeatCount() == 0 && null != mHTCIMMView) {
					if ( mHTCIMMView.getIMMViewVisible()) {
		                // The tutorial flag is read before the interrupt and finish steps run.
		                // BACK is then reported unhandled when a hardware keyboard is used or a
		                // tutorial was running, so the framework still acts on it; otherwise the
		                // IME consumes it.
		                boolean tutorialing = mData.mTutorialing;
		  				handleOnInterrupt();
		                onFinishInput();
		                mHTCIMMView.hideIMMView();
		                return mData.mbUseHWkeyboard || tutorialing ? false : true;
					}
	        	}
	            return false;
	        case KeyEvent.KEYCODE_DPAD_UP:
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	            // Arrow keys only request an auto-capitalisation recheck here and then fall
	            // through to the routing below.
	            mData.mForceAutoCapCheck = true;
	            break;
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            return false;            
	        case KeyEvent.KEYCODE_MENU:
	        	// MENU closes a visible panel, except for type 27, but it is always reported
	        	// unhandled so the framework still shows its menu.
	        	if (event.getRepeatCount() == 0 && null != mHTCIMMView) {
					if ( mHTCIMMView.getIMMViewVisible() && 27 != mData.mInputMethodType) {
		  				handleOnInterrupt();
		                onFinishInput();
						mHTCIMMView.hideIMMView();
					}

	        	}
	        	return false;
        }

        // Ordinary platform key codes have a zero top byte and go to HWKBinput once it has a
        // layout. Codes whose top byte is nonzero with the sign bit clear go to the current IM, as
        // do all keys on the soft keyboard.
        if (mData.mbUseHWkeyboard && ((keyCode & 0xFF000000)<=0) && hwKBinput.getEZSIP()!=null) {
            if (mbReadyForInput)
                return hwKBinput.onKeyDown(keyCode, event);
            else
            	return false;
        }
        else
            return mData.mCurrIM.onKeyDown(event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Mirrors onKeyDown with the same guards and routing: the TAB release is consumed in
    	// single-line fields, tutorial releases are filtered, and volume and MENU are left to the
    	// framework.
    	if (null == mData || null == mData.mCurrIM)
            return false;
    	
        checkProtection();

        if (null == mHTCIMMView) return false;
        
        if (KeyEvent.KEYCODE_TAB == keyCode && 
                (mData.mInputFieldAttribute.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
        {
            return true;
        }
        
        if (mData.mbUseHWkeyboard) {
            if (mData.mInputMethodType == 10 || KeyEvent.KEYCODE_ENTER == keyCode)
                return false;
        }
        
        if (checkTutoKeyUp(keyCode, event))
        	return true;
        
        switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK:
            if (mData.mInputMethodType == 27) {
        		return false;
            }
            break;
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        case KeyEvent.KEYCODE_MENU:
	            return false;
		}

        if (mData.mbUseHWkeyboard && ((keyCode & 0xFF000000)<=0) && hwKBinput.getEZSIP()!=null) {
            if (mbReadyForInput)
                return hwKBinput.onKeyUp(keyCode, event);
            else
            	return false;
        }
        else
            return mData.mCurrIM.onKeyUp(event);
    }
    
    /**
     * Outside a tutorial this returns false. During one, BACK and CALL tear down the tutorial
     * bubbles but are not consumed. Arrows and DPAD_CENTER are consumed and switch off the forced
     * auto-cap check, and MENU is consumed.
     */
    private boolean checkTutoKeyDown(int keyCode, KeyEvent event){
    	boolean ret = false;
    	if(mData.mTutorialing){
    		switch(keyCode){
    			case KeyEvent.KEYCODE_BACK:
    			case KeyEvent.KEYCODE_CALL:
                    if ( null != mData.mTutorialBubbles && mData.mTutorialBubbles.isAllocated()) {
                        mData.mTutorialBubbles.destroyBubbles();
                    }
                    mTutorialBubbleAllocate = false;
    				break;
    			case KeyEvent.KEYCODE_DPAD_LEFT:
    			case KeyEvent.KEYCODE_DPAD_UP:
    			case KeyEvent.KEYCODE_DPAD_RIGHT:
    			case KeyEvent.KEYCODE_DPAD_DOWN:
    			case KeyEvent.KEYCODE_DPAD_CENTER:
    				mData.mForceAutoCapCheck = false;
    				ret = true;
    				break;
    			case KeyEvent.KEYCODE_MENU:
    				ret = true;
    		}
    	}
    	return ret;
    }
    /**
     * Only arrow releases are consumed during a tutorial; the DPAD_CENTER release passes through
     * to onKeyUp's normal path.
     */
    private boolean checkTutoKeyUp(int keyCode, KeyEvent event){
    	boolean ret = false;
    	if(mData.mTutorialing){
    		switch(keyCode){
    			case KeyEvent.KEYCODE_DPAD_LEFT:
    			case KeyEvent.KEYCODE_DPAD_UP:
    			case KeyEvent.KEYCODE_DPAD_RIGHT:
    			case KeyEvent.KEYCODE_DPAD_DOWN:
    				ret = true;
    		}
    	}
    	return ret;
    }
    
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        
    	// Selection updates are ignored while no IM exists or the panel is hidden.
    	if (null == mData || null == mData.mCurrIM) 
            return;
    	if (null == mHTCIMMView || !mHTCIMMView.getIMMViewVisible() )
            return;
        
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // The SIP is told about every cursor change before the IM-specific checks below.
        mData.mCurrSIP.onCursorChanged();
        
        // onShowInputRequested arms mEnableSmartCAP, and the first selection update after it
        // disarms it. If the current IM is XT9 on a qwerty alphabet layout, that update also sends
        // it an internal key event.
        if (mData.mEnableSmartCAP) {
            mData.mEnableSmartCAP = false;
            if ((mData.mCurrIM instanceof XT9IME) && mData.isQwertyAlphabet()) {
                sendInternalKeyEvent(117571584);
            }
        }
        
        // The text stream (target word) changed !
        mData.mEditWordLen = candidatesEnd - candidatesStart;
        
        // The composing span length was just stored; with no span both ends are -1, which gives 0.
        // The IM is notified when the selection moved and its end is not at the composing end. The
        // one exception is both ends moving with no composing span right after a candidate commit
        // (mCPWCLCOMMIT). Example: old 5/5, new 2/2, candidates 3 to 5; the end 2 differs from 5
        // and the cursor moved, so the check passes.
        if ( newSelEnd!=candidatesEnd && (oldSelStart!=newSelStart||oldSelEnd!=newSelEnd) && !(oldSelStart!=newSelStart&&oldSelEnd!=newSelEnd && candidatesStart==-1 && candidatesEnd==-1 && HTCIMMData.mCPWCLCOMMIT) ) {
            // Only an IM holding candidates or a word in progress is notified, and only if it did
            // not set passUpdateSelection itself. For IM id 8 the old and new cursor ends are
            // saved first for RollbackCursorPosition.
            if (mData.mCurrIM.getWCLCount(0) > 0 || mData.mEditWordLen>0) {
    		    if (mData.mCurrIM.getInputMethodData().passUpdateSelection == false) {
                    if (mData.mCurrIM.getInputMethodData().imID == 8) {
                        mData.mCursorOldStart = oldSelStart;    mData.mCursorOldEnd = oldSelEnd;
                        mData.mCursorNewStart = newSelStart;    mData.mCursorNewEnd = newSelEnd;
                    }
					sendInternalKeyEvent(119341056);
                }
    		}
        }
        
        // If a word is being edited and the cursor has left its end, RAD is reset on an XT9 IM.
        // With no word in progress, RAD is reset only when the XT9 IM asks for it and RAD is
        // active.
        if (mData.mCurrIM.getInputMethodData().imEditWordLen > 0 && ( newSelStart!=candidatesEnd || newSelEnd!=candidatesEnd)) {
            if (mData.mCurrIM instanceof XT9IME)
                ((XT9IME)mData.mCurrIM).resetRAD();
        }
        else if (mData.mCurrIM.getInputMethodData().imEditWordLen==0 && (mData.mCurrIM instanceof XT9IME) && ((XT9IME)mData.mCurrIM).needReset_onUpdateSelection() && ((XT9IME)mData.mCurrIM).isActiveRAD()) {
        	((XT9IME)mData.mCurrIM).resetRAD();
        }
        
        // Both one-shot flags are cleared here, so each affects only the update it was set for.
        mData.mCurrIM.getInputMethodData().passUpdateSelection = false;
        HTCIMMData.mCPWCLCOMMIT = false;
    }

    @Override
    public void onUpdateCursor(Rect cursor) {
    	if (null == mData || null == mData.mCurrIM) 
            return;
    	if (null == mData.mCursorPos)
    		return;
    	    	
    	mData.mCursorPos.set(cursor);
    	// The cursor rectangle is widened by one pixel, so a zero-width caret is not treated as
    	// empty by Rect.isEmpty.
    	mData.mCursorPos.right += 1;
    	// While a word is being composed on the same line, the stored composing position is kept.
    	// Otherwise it follows the cursor, and candidate bar 0 is shown again if it has text and
    	// is marked visible.
    	if (!mData.mComposingPos.isEmpty() && mData.mCurrIM.getInputMethodData().imEditWordLen!=0 && cursor.bottom==mData.mComposingPos.bottom) {
            return;
    	}
    	else {
            mData.mComposingPos.set(cursor);
            mData.mComposingPos.right += 1;
            if (!mData.mWCLText[0].equals("") && mHTCIMMView.getWCLVisible_ID(0)) {
                mHTCIMMView.showWCLBar(0);
            }
    	}
    }
        
    @Override
    public void onDestroy() {        
        // Teardown runs inside try/finally so mbExecOnceAtBoot is cleared even if a step throws.
        // The receiver is unregistered only when execOnceAtBoot set the flag, and its own failure
        // is logged separately.
        try {
            if (mData.mbExecOnceAtBoot) {
                 try {unregisterReceiver(mReceiver);
                 } catch( Exception ex ) {Log.e(TAG, "[onDestroy] unregisterReceiver()!!"+ex); }
            }
            
            unloadAudioService();

            if(null != mData && null != mData.mCurrIM)
                mData.mCurrIM.onDestroy();

            try {
               if(null != _protect)
                  ProEngine.unload();
            } catch (Exception e) {
                Log.e(TAG, "[ProEngine.unload]Exception " + e + " (null==_protect) = " + (null==_protect));
            }
            sendInternalKeyEvent(120586241);
            
            if (HTCIMMData.sFeature_VoiceInput_Enable && null != mVoiceInput) {
                mVoiceInput.destroy();
            }
            
            if (null != mCBDG) mCBDG.close();
        } finally
        {
    	    mData.mbExecOnceAtBoot = false;
        }
		super.onDestroy();
    }
    
    /**
     * Internal key events go straight to the current IM and never pass through the editor's input
     * connection, so mCurrIM must already be set.
     */
    public void sendInternalKeyDownEvent(int keyid) {
        checkProtection();
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyid);
		mData.mCurrIM.onKeyDown(downEvent);
    }

    public void sendInternalKeyUpEvent(int keyid) {
        checkProtection();
		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyid);
		mData.mCurrIM.onKeyUp(upEvent);
    }

    /**
     * Sends a down event and then an up event with the same id, so the IM sees a complete press.
     */
    public void sendInternalKeyEvent(int keyid) {
        checkProtection();
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyid);
		mData.mCurrIM.onKeyDown(downEvent);
		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyid);
		mData.mCurrIM.onKeyUp(upEvent);
    }

    /**
     * Same as the single-argument form, but the touch coordinates are handed to the IM's key
     * handlers.
     */
    public void sendInternalKeyEvent(int keyid, int pos_x, int pos_y) {
        checkProtection();
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyid);
		mData.mCurrIM.onKeyDown(downEvent, pos_x, pos_y);
		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyid);
		mData.mCurrIM.onKeyUp(upEvent, pos_x, pos_y);
    }

    /**
     * Unlike the internal senders, this goes to the editor through the framework as a down/up
     * pair.
     */
    public void sendSimKeyEvent(int eventCode) {
        checkProtection();
    	super.sendDownUpKeyEvents(eventCode);
    }
    
    /**
     * Sends only a key-down, flagged as coming from the soft keyboard and keeping touch mode.
     * Nothing is sent when there is no input connection.
     */
    public void sendSimKeyEventDown(int eventCode){
        checkProtection();
        InputConnection ic = getCurrentInputConnection();
        if (null != ic) {
        	long eventTime = SystemClock.uptimeMillis();
            ic.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                    KeyEvent.ACTION_DOWN, eventCode, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }

    // This is the functions to set selected word-canidate from SIP to IME
    public void setWCLSelByIndex(int canIdx) {
    	// The index is stored even when bar 0 has no text. The visible list is updated only when
    	// there is text, through mWCList with a hardware keyboard or through the panel otherwise.
    	mData.mWCLIdx[0] = canIdx;
    	if (!(mData.mWCLText[0].length() > 0))
    		return;

		if (mData.mbUseHWkeyboard) {
		    mWCList.setSelection(mData.mWCLIdx[0]);
        }
        else{
		    mHTCIMMView.setWCLSelByIndex_ID(0);
        }
    }
    
    public String getWCLText() {
    	return mData.mWCLText[0];
    }
    /**
     * Only bar ids below 2 are read; any larger id gives an empty string.
     */
    public String getWCLText(int idx) {
    	if (idx<2)
    	    return mData.mWCLText[idx];
    	return "";
    }
    
    // This is the functions to set word-canidate-list from IME to SIP
    public void setWCLText(String wclText, int candIdx) {
        // Text and index are stored even while the panel is hidden, but nothing is redrawn then.
        // With a hardware keyboard the candidates view is shown only for non-empty text.
        mData.mWCLText[0] = wclText;
        mData.mWCLIdx[0] = candIdx;
        
        if (mHTCIMMView.getIMMViewVisible()) {
        	if (mData.mbUseHWkeyboard) {
        	    setCandidatesViewShown(wclText==null || wclText.length()==0 ? false : true);
                mWCList.showWCL(0);
            }
        	else
                mHTCIMMView.setWCLText();
        }
    }
    /**
     * Ids of 2 or more are ignored. With a hardware keyboard the candidates view is hidden for
     * empty text, and also when the editor supplies its own completions but the IME is not
     * building its list from them.
     */
    public void setWCLTextByID(String wclText, int candIdx, int wclID) {
        if(wclID<2){
            mData.mWCLText[wclID] = wclText;
            mData.mWCLIdx[wclID] = candIdx;
            mData.mWCLId = wclID;
            if (mData.mbUseHWkeyboard) {
                setCandidatesViewShown(wclText==null || wclText.length()==0  || (mbShowCompletion&&!mData.mIsIMFAutoCompletion) ? false : true);
                mWCList.showWCL(wclID);
            }
            else{
                mHTCIMMView.setWCLTextByID(wclID);
            }
        }
    }

    /**
     * Switches to SIP id sip in the current orientation. With isRemember the id is saved per input
     * type, so the next field of that type starts on it. The IM is replaced in every case; the
     * finish, swap and restart steps run only when a different, non-null SIP object is found.
     */
    public void setSIP(int sip, boolean isRemember) {
        checkProtection();
        IHTCSIP newSIP;
        if (mData.mOrientation == 1) {
            newSIP = mIMEFinder.getSIPBySIPIdFlagCheck(sip);
            if (isRemember)
                mData.mLandSIPByType[mData.mInputMethodType] = sip;
            mData.mCurrIM = getIMByTypeAndSIP(mData.mOrientation, mData.mInputMethodType, sip);
        }
        else {
            newSIP = mIMEFinder.getSIPBySIPIdFlagCheck(sip);
            if (isRemember)
                mData.mPortSIPByType[mData.mInputMethodType] = sip;
            mData.mCurrIM = getIMByTypeAndSIP(mData.mOrientation, mData.mInputMethodType, sip);
        }

        if (null == newSIP) {
        	Log.e(TAG, "newSIP is null!");
        }
        else if (newSIP != mData.mCurrSIP) {
            mData.mCurrIM.finishInput();
            mData.mCurrSIP.finishInput();

            mData.mCurrSIP = newSIP;
            mHTCIMMView.setSIPView((View)mData.mCurrSIP);

            mData.mCurrIM.startInput();
            mData.mCurrSIP.startInput();
            // SIP changed, so retrigger the previous input text
            mData.mCurrIM.preProcess();
            // Passing true makes showIMMView treat the panel as changed.
            mHTCIMMView.showIMMView(true);
        }
    }

    /**
     * The hardware-keyboard counterpart of setSIP: the keys go through HWKBinput, which gets the
     * layout of the given SIP id, and the IM of that SIP takes the input.
     */
    public void setSIPForHWKB(int sipid) {
        checkProtection();
        mData.mCurrIM.finishInput();
        mData.mCurrSIP.finishInput();
        // The IM is chosen for the given SIP id, but the SIP object is always HWKBinput switched
        // to that layout.
        mData.mCurrIM = getIMByTypeAndSIP(mData.mOrientation, mData.mInputMethodType, sipid);
        hwKBinput.setEZSIP(sipid);
        mData.mCurrSIP = hwKBinput;
        mData.mCurrIM.startInput();
        mData.mCurrSIP.startInput();
        mData.mCurrIM.preProcess();
    }

    /** A language switch is announced only while the hardware keyboard is in use. */
    public boolean isHWKBSwitchLang() {
        return mData.mbUseHWkeyboard;
    }

    /** Announces the keyboard language that the hardware keyboard now types in. */
    public void hwkbShowToast() {
        // Finds the entry whose value equals the current static language number written as text;
        // for example, language 0 matches value "0". If nothing matches, no toast appears, and
        // only the length of the shorter array is scanned.
        Resources r = getResources();
        String[] values = r.getStringArray(R.array.keyboard_language_values);
        String[] entries = r.getStringArray(R.array.keyboard_language_entries);
        for (int i = 0; i < values.length && i < entries.length; i++) {
            if (values[i].equals(Integer.toString(HTCIMMData.mLanguage))) {
                Toast.makeText(getBaseContext(), entries[i], Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Tracks whether the status icon is shown; only the two overrides below update it.
     */
    private boolean mbStatusIconShow = false;

    @Override
    public void showStatusIcon(int iconResId) {
        super.showStatusIcon(iconResId);
        mbStatusIconShow = true;
    }

    @Override
    public void hideStatusIcon() {
        super.hideStatusIcon();
        mbStatusIconShow = false;
    }

    public boolean isStatusIconShow() {
        return mbStatusIconShow;
    }

    @Override
    public void onAppPrivateCommand(String action, Bundle data) {
        // Handles commands that the editor app sends. Nothing is done before an IM exists, and
        // each branch needs a non-null action and bundle.
        if (null == mData || null == mData.mCurrIM)
            return;
        checkProtection();

        // customized buttons of the landscape extract view, loaded from the caller's package
        if (null != action && null != data && action.equals("CUSTOMIZE_LAND_BUTTON")) {
            // Six drawables are loaded from the sending package using the ids in the bundle. A
            // missing key reads as 0 through Bundle.getInt.
            String packageName = data.getString("PACKAGE_NAME");
            APKResTool apkTool = new APKResTool(packageName, getBaseContext());
            int drawableID = data.getInt("BG_DRAWABLE_KEY_UP");
            mData.mLandMMSBtnUpBg = apkTool.getDrawableById(drawableID);
            drawableID = data.getInt("BG_DRAWABLE_KEY_DOWN");
            mData.mLandMMSBtnDownBg = apkTool.getDrawableById(drawableID);
            drawableID = data.getInt("BTN1_DRAWABLE_KEY_UP");
            mData.mLandMMSSendIcon = apkTool.getDrawableById(drawableID);
            drawableID = data.getInt("BTN1_DRAWABLE_KEY_DOWN");
            mData.mLandMMSSendInvIcon = apkTool.getDrawableById(drawableID);
            drawableID = data.getInt("BTN2_DRAWABLE_KEY_UP");
            mData.mLandMMSAttachIcon = apkTool.getDrawableById(drawableID);
            drawableID = data.getInt("BTN2_DRAWABLE_KEY_DOWN");
            mData.mLandMMSAttachInvIcon = apkTool.getDrawableById(drawableID);
            // If the panel cannot build the custom landscape text view, the default extract view
            // is built instead. Either one is installed only while the panel and the extract view
            // are both shown.
            View v = mHTCIMMView.CreateLandMMSTextView();
            if (null == v)
                v = onCreateExtractTextView();
            if (mHTCIMMView.isShown() && isExtractViewShown())
                setExtractView(v);
        }

        // The remaining-count text uses color -1 and size 12 unless the bundle supplies its own
        // values.
        if (null != action && null != data && action.equals("inputRemainCount")
                && data.containsKey("remaincount") && isExtractViewShown() && mHTCIMMView.isShown()) {
            String s = data.getString("remaincount");
            int c = -1;
            float size = 12.0f;
            if (null != mHTCIMMView) {
                if (data.containsKey("color"))
                    c = data.getInt("color", -1);
                if (data.containsKey("textsize"))
                    size = data.getFloat("textsize", 12.0f);
                mHTCIMMView.setMMSRemainText(s, c, size);
            }
        }
        else if (null != mData.mCurrIM && null != action && null != data && action.equals("addwordforxt9")) {
            // The word is handed to the current IM's addUserWord, but only when the bundle carries
            // it.
            if (data.containsKey("WORD"))
                mData.mCurrIM.addUserWord(data.getString("WORD"));
        }
        else if (null != action && null != data && action.equals("LEFT_WCL_SPACE") && data.containsKey("width")) {
            data.getInt("width");
        }

        // This check is independent of the chain above. A smartdialcommit carrying BACK sends the
        // same internal key event that onUpdateSelection sends after a cursor move.
        if (null != mData.mCurrIM && null != action && null != data && action.equals("smartdialcommit")
                && data.containsKey("BACK")) {
            sendInternalKeyEvent(119341056);
        }
    }

    /**
     * With a hardware keyboard the line index comes from mWCList, with false for the upper line
     * and true for the lower one. Otherwise it comes from the panel.
     */
    public int getUpperLineIndex() {
    	if (mData.mbUseHWkeyboard) {
    		return mWCList.findLineSelection(false);
    	}
    	else {
    		return mHTCIMMView.getUpperLineIndex();
    	}
    }
    
    public int getLowerLineIndex() {
    	if (mData.mbUseHWkeyboard) {
    		return mWCList.findLineSelection(true);
    	}
    	else {
    		return mHTCIMMView.getLowerLineIndex();
    	}
    }
    
    @Override
    public View onCreateExtractTextView() {
    	// Before an IM exists the default extract view is used. The panel is inflated here when
    	// this runs before onCreateInputView has created it.
    	if (null==mData || null==mData.mCurrIM) {
            return super.onCreateExtractTextView();
    	}
        checkProtection();
    	if (null==mHTCIMMView) { // for full-screen keyboard
	        mHTCIMMView = (HTCIMMView)getLayoutInflater().inflate(R.layout.immview, null);
	        mHTCIMMView.init(this);
    	}
    	
    	// The custom extract view is used only when InputMethodManager reports that it watches the
    	// panel's cursor. The chosen view is kept because setExtractView forces its layout.
    	InputMethodManager inputManager = (InputMethodManager)mHTCIMMView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (null != inputManager && inputManager.isWatchingCursor(mHTCIMMView))
    	    mExtractEditText = mHTCIMMView.CreateHTCExtractTextView();
        else
            mExtractEditText = super.onCreateExtractTextView();
        return mExtractEditText;
    }
    
    @Override
    public void setExtractView(View view) {
    	if (null==mData || null==mData.mCurrIM) {
    		return;
    	}
        // Returns without installing the view when no composing-position holder exists. Otherwise
        // mExtractEditText must have been set by onCreateExtractTextView beforehand.
        if (null==mData.mExtractComposingPos)
			return;
        checkProtection();
    	
    	super.setExtractView(view);
        mExtractEditText.forceLayout();
    	
    	// The extract composing position is cleared after each newly installed view.
    	if (null != mData.mExtractComposingPos)
    		mData.mExtractComposingPos.setEmpty();
    }
    
    public void commitTyped(InputConnection inputConnection, CharSequence mComposing) { 
        checkProtection();
        // Null or empty composing text commits nothing.
        if (mComposing != null && mComposing.length() > 0) {
            inputConnection.commitText(mComposing, mComposing.length());
        }
    }
    
    /**
     * Always commits with cursor position 1, which places the cursor right after the text. Without
     * a connection it only logs. The lag check then runs on the committed text.
     */
    public void commitText(CharSequence text, int newCursorPosition) {
        if (getCurrentInputConnection() != null)
		{
			getCurrentInputConnection().commitText(text, 1);
		}
		else
		{
			Log.e("TAG","commitText, null pointer.");
		}
        checkQwertyInputLag("commitText", text.toString());
    }
    
    public void setSelection(int start, int end) {
        if (getCurrentInputConnection() != null)
		{
			getCurrentInputConnection().setSelection(start, end);
		}
		else
		{
			Log.e("TAG","setSelection, null pointer.");
		}
    }
    
    public void RollbackCursorPosition(int nCandLen) {
        // Nothing happens when no word is being edited. When both cursor ends moved forward, they
        // are shifted back by the difference between the edited word and the candidate. Example:
        // word length 5, candidate length 3, old 8/8, new 10/10 gives a selection of 8/8.
        // Otherwise the new ends are reused as they are.
        if (mData.mEditWordLen == 0)
            return;
        int start, end;

        if (mData.mCursorNewStart>mData.mCursorOldStart && mData.mCursorNewEnd>mData.mCursorOldEnd) {
            start = mData.mCursorNewStart - (mData.mEditWordLen - nCandLen);
            end   = mData.mCursorNewEnd   - (mData.mEditWordLen - nCandLen);
        }
        else { 
            start = mData.mCursorNewStart;
            end   = mData.mCursorNewEnd;
        }
        this.setSelection(start, end);
    }
    
    public void setComposingText(Spanned text, int newCursorPosition) {
        checkProtection();
		// Needs an active input connection. Cursor position 1 places the cursor after the
		// composing text, and the lag check follows.
		getCurrentInputConnection().setComposingText(text, 1);
        checkQwertyInputLag("setComposingText", text.toString());
    }

    public void finishComposingText() {
		// Needs an active input connection, like deleteSurroundingText.
		getCurrentInputConnection().finishComposingText();
    }
    

    public CharSequence getTextBeforeCursor(int n) {
        // Any exception is caught and yields an empty string, including the one raised when there
        // is no connection. A null returned by the connection is passed through unchanged.
        CharSequence sRet = "";
        InputConnection ic = getCurrentInputConnection();
        try {
            sRet = ic.getTextBeforeCursor(n, 0);
        } catch (Exception e) {
            Log.i(TAG, "[getTextBeforeCursor] ic = " + ic);
        }
        return sRet;
    }
    public CharSequence getTextBeforeCursor(int n, int flags, int waitTime) {
        CharSequence sRet = "";
        
        // Same as the one-argument form, except that the caller's flags are passed on to the
        // connection.
        InputConnection ic = getCurrentInputConnection();
        try {
            sRet = ic.getTextBeforeCursor(n, flags);
        } catch (Exception e) {
            Log.i(TAG, "[getTextBeforeCursor_wT] ic = " + ic);
        }
        return sRet;
    }
    public CharSequence getTextAfterCursor(int n) {
        CharSequence sRet = "";
        // Returns an empty string on any exception, including a missing connection.
        InputConnection ic = getCurrentInputConnection();
        try {
            sRet = ic.getTextAfterCursor(n, 0);
        } catch (Exception e) {
            Log.i(TAG, "[getTextAfterCursor] ic = " + ic);
        }
        return sRet;
    }
    public CharSequence getTextAfterCursor(int n, int flags, int waitTime) {
        CharSequence sRet = "";
        InputConnection ic = getCurrentInputConnection();
        try {
            sRet = ic.getTextAfterCursor(n, flags);
        } catch (Exception e) {
            Log.i(TAG, "[getTextAfterCursor_wT] ic = " + ic);
        }
        return sRet;
    }
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        return getCurrentInputConnection().deleteSurroundingText(leftLength, rightLength);
    }

    public int keyRegionCorrect(int key_id, int pos_x, int pos_y)
    {
        // Delegates the key correction for a touch position to the current IM.
        return mData.mCurrIM.keyRegionCorrect(key_id, pos_x, pos_y); 
    }

    public int getSIPByType(int orientation, int contentType) {
        int ret = -1;               
        int sip_id = -1;
        // Landscape seeds the primary SIP only once, and only from a remembered 0. Type 23 always
        // gets SIP 1. A remembered 0 resolves to the primary, and any other id is returned as is.
        if (orientation == 1) {

            if (mData.mLandPrimarySIP == -1 && mData.mLandSIPByType[contentType] == 0)
                mData.mLandPrimarySIP = mData.mLandSIPByType[contentType];

            if (contentType == 23) {
                ret = 1;
            }
            else {                
                switch (mData.mLandSIPByType[contentType]) {
                    case 0:
                        ret = mData.mLandPrimarySIP;
                        break;
                    default:
                        ret = mData.mLandSIPByType[contentType];
                        break;
                }
            }                 
        }
        else {
            sip_id = -1;               
            // Portrait seeds the primary SIP once, from the first remembered 0, 1 or 2 it meets.
            if (mData.mPortPrimarySIP == -1 &&
                (mData.mPortSIPByType[contentType] == 0 ||
                 mData.mPortSIPByType[contentType] == 1 ||
                 mData.mPortSIPByType[contentType] == 2))
                mData.mPortPrimarySIP = mData.mPortSIPByType[contentType];
            
            // Type 23 gets SIP 5 when the primary is 0 or 1, and 3 otherwise, including while the
            // primary is still -1.
            if (contentType == 23) {
                if (mData.mPortPrimarySIP == 0   
                  || mData.mPortPrimarySIP == 1) {
                    ret = 5;
                }
                else
                    ret = 3;                    
            }
            else {
                // Remembered 0, 1 and 2 all resolve to the primary. Example: with the primary at
                // -1 and a remembered 2, the primary becomes 2 and 2 is returned; a later type
                // that remembered 0 then also gets 2.
                switch (mData.mPortSIPByType[contentType]) {
                case 0:
                case 1:
                case 2:
                    sip_id = mData.mPortPrimarySIP;
                    break;
                default:
                    sip_id = mData.mPortSIPByType[contentType];
                    break;
                }
                ret = sip_id;
            }
        }
        return ret;
    }
    
    /**
     * Like getSIPByType, but most ids are handed to the SIP switcher for a content-sensitive
     * choice, and that choice is stored as the primary SIP. mSIPSwitcher must therefore exist.
     */
    public int getSIPID(int orientation, int contentType){
        int sip_id = -1 , sipType;
        if (orientation == 1) {
            // Landscape ids 1, 2 and 8 are used as remembered. Any other id goes through
            // getContentSensitiveSIP, whose answer becomes both the result and the landscape
            // primary.
            switch (mData.mLandSIPByType[contentType]) {
                case 1:
                case 2:
                case 8:
                     sip_id = mData.mLandSIPByType[contentType];
                     break;
                default:
                     sip_id = mData.mLandSIPByType[contentType];
                     sipType = mSIPSwitcher.getContentSensitiveSIP(contentType, sip_id, orientation);
                     mData.mLandPrimarySIP = sipType;
                     sip_id = sipType;
                     break;
            }
        }
        else {   //port
            if (mData.mPortPrimarySIP == -1 &&
                (mData.mPortSIPByType[contentType] == 0 || mData.mPortSIPByType[contentType] == 1 || mData.mPortSIPByType[contentType] == 2))
                mData.mPortPrimarySIP = mData.mPortSIPByType[contentType];

            // Portrait type 23 chooses 5 or 3 from the primary exactly as getSIPByType does.
            if (contentType == 23)
                sip_id = (mData.mPortPrimarySIP == 0 || mData.mPortPrimarySIP == 1) ? 5 : 3;
            else
                sip_id = mData.mPortSIPByType[contentType];

            // Ids 3, 4, 5, 6, 18, 19 and 20 are kept. Any other result is replaced by the
            // remembered id passed through the switcher, and that answer also becomes the portrait
            // primary.
            switch (sip_id) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                     break;
                default:
                     sip_id = mData.mPortSIPByType[contentType];
                     sipType = mSIPSwitcher.getContentSensitiveSIP(contentType, sip_id, orientation);
                     mData.mPortPrimarySIP = sipType;
                     sip_id = sipType;
                     break; 
            }
        }

        return sip_id;
    }
    
    /**
     * The preference table is chosen by mData.mOrientation, while the orientation argument only
     * controls the portrait SIP 2 override. Every caller here passes mData.mOrientation, so the
     * two agree. sipID must be a valid table index, so the portrait branches of the view setup
     * handle -1 before calling.
     */
    public IHTCIM getIMByTypeAndSIP(int orientation, int contentType, int sipID) {
        int imID = 0;
        
        if (mData.mOrientation == 1)  
            imID = mData.mLandSIPPreferredIME[sipID];
        else
            imID = mData.mPortSIPPreferredIME[sipID];
        
        switch (imID) {
            case 0:
                // portrait SIP 2 uses the XT9 module of the content type
                if (orientation == 0 && sipID == 2 && !HTCIMMData.sIsIMECursorAdapter)
                    imID = mData.mXT9ModuleByType[contentType];
                break;
            default:
                break;
        }
        
        return mData.mIM[imID];
    }
    
    public void broadcastHTC_IMEState() {
		// Broadcasts the current state for other apps. ENG_MODE is "XT9" for prediction mode 1 and
		// "ABC" for mode 2, which is also the value for non-XT9 IMs; any other mode adds no
		// ENG_MODE.
		Intent msg = new Intent("HTC_IME_CURRENT_STATE", null);
		int xt9Mode = 2;
		if (mData.mCurrIM instanceof XT9IME)
			xt9Mode = ((XT9IME)mData.mCurrIM).getPredictionMode();
		if (xt9Mode == 1)
		    msg.putExtra("ENG_MODE", "XT9");
		else if (xt9Mode == 2)
			msg.putExtra("ENG_MODE", "ABC");
		if (null != mHTCIMMView && mHTCIMMView.getIMMViewVisible())
		    msg.putExtra("SIP_VISIBLE", true);
		else
		    msg.putExtra("SIP_VISIBLE", false);
		// The extras also carry the SIP name, the panel height and whether the switch menu is
		// showing. That last value is false while no switcher exists.
		msg.putExtra("SIP", mData.getSIPNameByIHTCSIP(mData.mOrientation, mData.mCurrSIP));
		msg.putExtra("SIP_HEIGHT", mData.mHTCIMMViewHeight);
		msg.putExtra("FIX_DIALOG_HEIGHT", mSIPSwitcher == null ? false : mSIPSwitcher.isShowingSwitchMenu());
		if (null != msg)
		    sendBroadcast(msg);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (null == mData || null == mData.mCurrIM) 
            return;
        checkProtection(); 

        // With a hardware keyboard the candidates view is hidden before the new configuration is
        // applied.
        if (mData.mbUseHWkeyboard) {          
            setCandidatesViewShown(false);
        }

        // A LocaleChange system setting of 1 makes the SIP switcher adopt the new language and
        // country, and the setting is then reset to 0.
        if( android.provider.Settings.System.getInt(getContentResolver(), "LocaleChange", -1)==1 )
        {
        	SIPSwitcher.localeChangeUpdate(getBaseContext(), newConfig.locale.getLanguage(), newConfig.locale.getCountry());        	
        	android.provider.Settings.System.putInt(getContentResolver(), "LocaleChange", 0);
        }
        // On a language change the language is recorded and translated to an IME language number.
        // If that language is supported and differs from the stored keyboard preference (default
        // "0"), the preferences are updated. Locale strings are refreshed whenever the translation
        // succeeds.
        if(!newConfig.locale.getLanguage().equals(mData.mLocaleLanguageNow) || (android.provider.Settings.System.getInt(getContentResolver(), "LocaleChange", -1)==1))
        {        	
        	android.provider.Settings.System.putInt(getContentResolver(), "LocaleChange", 0);
        	mData.mLocaleLanguageNow = newConfig.locale.getLanguage();
            
            int newOne;
            if (-1==(newOne=SIPUtils.htcIMELocaleTranslator(newConfig.locale))) {
                Log.e(TAG, "global locale translate failed");
            } else {
            
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            Resources r = getResources();
            
            if (null != sp && null != r)
                if (SIPUtils.isLanguageSupport(getBaseContext(), newOne) &&
                    newOne!=Integer.valueOf(sp.getString(r.getString(R.string.keyboard_language), 
                                                         "0" /*English*/))) {
                    ConfigData util = new ConfigData();
                    util.updateLocaleToSharePrefs(this, newOne);
                }
            SIPUtils.updateLocaleString(this);
            }
        }

        // The new orientation is compared with the one last recorded in mOrientation. On a change,
        // mForceUpdateSIP is set, the session is interrupted and finished, and the context menu
        // and tip bubble are cleared, all before the superclass applies the change.
        if((newConfig.orientation != (mData.mOrientation == 0 ? 
        							  Configuration.ORIENTATION_PORTRAIT : 
        								  Configuration.ORIENTATION_LANDSCAPE ) ) ) {
        	mData.mForceUpdateSIP = true;
			handleOnInterrupt();
        	onFinishInput();
        	closeContextMenu();
            if (null != mTipSystem)
                mTipSystem.clearBubble();
        }
        
        super.onConfigurationChanged(newConfig);
    }
    
    private void localePicker() {
        // Applies the customised language choice first. If first-run setup has not finished
        // (setup_wizard_has_run still 0), a pending LocaleChange is also applied and then cleared.
        SIPUtils.customizationLanguagePicker(this);
        
        int oobecomplete = 0;
        oobecomplete = android.provider.Settings.System.getInt(getBaseContext().getContentResolver(), 
        											   		   "setup_wizard_has_run", 
        											   		   0);
        if (0==oobecomplete && android.provider.Settings.System.getInt(getContentResolver(), "LocaleChange", -1)==1) {
            SIPSwitcher.localeChangeUpdate(getBaseContext(), getResources().getConfiguration().locale.getLanguage(), getResources().getConfiguration().locale.getCountry());
            android.provider.Settings.System.putInt(getContentResolver(), "LocaleChange", 0);
        }
    }

    public AudioService getAudioService() {
        return mAudioService;
    }

    private void loadAudioService() {
        // Builds the service only once; repeated calls keep the existing instance.
        if (mAudioService == null) {
            mAudioService = new AudioService(getBaseContext(), 0);
            mAudioService.init();
        }
    }    
    
    private void unloadAudioService() {
        // The service is destroyed and dropped, so a later loadAudioService builds a new one.
        if (mAudioService != null) {
            mAudioService.destroy();
        }
        mAudioService = null;
    }
    
	private void closeContextMenu() {
		// The menu is closed only when it has visible items, but the reference is dropped in every
		// case.
		if (null != mData.mExactViewMenu && 
			mData.mExactViewMenu.hasVisibleItems()) {
			mData.mExactViewMenu.close();
		}
		mData.mExactViewMenu = null;
	}
	
	public void sendArrowKeyEvent(int eventCode) {
        checkProtection();
		// The IM gets only the down event. If it does not handle it, the editor gets a full
		// down/up pair through the framework.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, eventCode);
		if (mData.mCurrIM.onKeyDown(event) == false)
			super.sendDownUpKeyEvents(eventCode);
	}

    /**
     * Receives the actions registered by receiverRegister for as long as the service lives after
     * execOnceAtBoot.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // Closing system dialogs hides the panel unless a tutorial is running or the
                // reason is recentapps or globalactions, compared case-insensitively. The context
                // menu and the SIP switch menu are closed in every such case.
                if (!mData.mTutorialing && (intent.getStringExtra("reason")==null || !intent.getStringExtra("reason").equalsIgnoreCase("recentapps"))
                    && (intent.getStringExtra("reason")==null || !intent.getStringExtra("reason").equalsIgnoreCase("globalactions"))
                    && null != mHTCIMMView) 
                {
                    if (mHTCIMMView.getIMMViewVisible()) {
                        handleOnInterrupt();
                        onFinishInput();
                        mHTCIMMView.hideIMMView();
                    }
                }
                closeContextMenu();
                mSIPSwitcher.hideSwitchMenu();
            }
            else if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                if(null != mAudioService)
                    mAudioService.updateRingerMode();
            }
            else if(intent.getAction().equals("com.htc.android.htcime.FORCE_SHOWSOFTINPUT")) {
                // Nothing to do
            }
            else if(intent.getAction().equals("com.htc.android.htcime.SIP_RECORDER_DONE")) {
                // The recorder-done broadcast, sent by finishSIPrecord, writes the touch log to a
                // file when the field is type 24 or recording is on, and only if the log holds
                // text.
                if (mData.mInputMethodType == 24
                        || HTCIMMData.mSIPrecord) {
                    if (mData.mTSRLog.length() > 0) {
                        try {
                            // The file goes into a test folder on external storage, in a subfolder
                            // named after the build description from its tenth character on, with
                            // #, ( and ) removed and spaces turned into underscores. The file name
                            // is SIP_recorder_ followed by month, day, hour, minute, second and
                            // .txt.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-HH-mm-ss'.txt'");
                            String buildDesc = SystemProperties.get("ro.build.description", "Unknown");
                            // Any failure is caught and logged, including a build description
                            // shorter than nine characters. The log is cleared afterwards whether
                            // or not the write worked.
                            File dir = new File(Environment.getExternalStorageDirectory(), "HTC_IME_Test" + File.separator + buildDesc.substring(9).replaceAll("#|\\)|\\(", "").replaceAll(" ","_"));
                            if (!dir.exists()) {
                                if (!dir.mkdirs()) {
                                    Toast.makeText(getBaseContext(), "unable to create directory: " + dir.getPath(), Toast.LENGTH_LONG).show();
                                }
                            }
                            File f = new File(dir.getPath() + File.separator + "SIP_recorder_" + dateFormat.format(new Date()));
                            if (!f.exists()) {
                                if (!f.createNewFile()) {
                                    Toast.makeText(getBaseContext(), "unable to create file: " + f.getPath(), Toast.LENGTH_LONG).show();
                                }
                            }
                            // The file is overwritten, not appended, with three header lines
                            // followed by the log. The writer is closed even if writing fails.
                            BufferedWriter bw = new BufferedWriter(new FileWriter(f, false));
                            try {
                            bw.write( "safeTopY,safeBottomY,safeLeftX,safeRightX,backspaceX,backspaceY\n" +
                                      "sipHeight,"+mData.mHTCIMMViewHeight+"\n" +
                                      "Type,\tKeyVal,\tTouchX,\tTouchY,\tTimestamp\n");
                            bw.write(mData.mTSRLog.toString());
                            bw.flush();
                            } finally {
                                bw.close();
                            }
                            // The saved-path toast appears only when recording mode is off.
                            if (!HTCIMMData.mSIPrecord)
                            Toast.makeText(getBaseContext(), "saved path: " + f.getPath(), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e(TAG, "[hideIMMView]: write log file failed, skip it.", e);
                        }
                        mData.mTSRLog.delete(0, mData.mTSRLog.length());
                    }
                }
            }
            else if(intent.getAction().equals("android.intent.action.INPUT_METHOD_CHANGED")) {
                // Switching to another input method ends the current session.
                onFinishInput();
            }
        }
    };
    
    private void receiverRegister(){
        // Called once from execOnceAtBoot; onDestroy unregisters the receiver only while that flag
        // is set.
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("com.htc.android.htcime.FORCE_SHOWSOFTINPUT");
        filter.addAction("com.htc.android.htcime.SIP_RECORDER_DONE");
        filter.addAction("android.intent.action.INPUT_METHOD_CHANGED");
        
        registerReceiver(mReceiver, filter);
    }
    
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        if (null == mData || null == mData.mCurrIM) 
            return;
       
        // Editor completions are used only in the mode that onStartInputView enables, meaning
        // fullscreen or a hardware keyboard with auto-complete requested.
        if (mData.mIsIMFAutoCompletion)
        	mData.mCurrIM.buildWCL_AutoCompleteText(completions);
    }
	
	@Override
	public boolean onShowInputRequested(int flags, boolean configChange) { 
	    if (null==mData) super.onShowInputRequested(flags, configChange);
	    if (null==mData.mCurrIM) super.onShowInputRequested(flags, configChange);
	    
		// Stores the show flags for onStartInputView, which tests the SHOW_FORCED bit.
		// Non-password types (anything but 11) get the auto-cap check. Forced shows set
		// mForceUpdateSIP, and the smart-cap step is armed for the next onUpdateSelection.
		mData.mShowFlag = flags;
		if (11 != mData.mInputMethodType)
			mData.mForceAutoCapCheck = true;
		
		if ((flags & InputMethod.SHOW_FORCED) != 0) {
			mData.mForceUpdateSIP = true;
		}
		
		mData.mEnableSmartCAP = true;
		return super.onShowInputRequested(flags, configChange);
	}
	
    public void execOnceAtBoot() {
        // Runs its setup once per cycle of mbExecOnceAtBoot, which onDestroy clears. The flag is
        // set before the SIP switcher and contacts generator are created, so those two are built
        // last.
        if (!mData.mbExecOnceAtBoot) {

            HTCIMMData.sBackupManager = new BackupManager(getBaseContext());
        	localePicker();
	        cusomizationLoader();
	        cp_cusomizationLoader();
	        loadAudioService();
	        
            mData.mTutorialBubbles = new TutorialBubbles(this);

	        receiverRegister();
            
            // Voice input and tips exist only when their features are enabled; otherwise the
            // fields stay null and every user checks for that.
            if (HTCIMMData.sFeature_VoiceInput_Enable) {
                mVoiceInput = new VoiceInput(this);
            }
            if (HTCIMMData.sFeature_Tips_Enable) {
                mTipSystem = new TipSystem(getBaseContext());
            }

            mData.mbExecOnceAtBoot = true;
            mSIPSwitcher = new SIPSwitcher(this);
            mCBDG = new ContactsDBGenerator(getBaseContext());
        }
    }

    private void initSIPDependentObj() {
        // Called from onCreate while mHTCIMMView is still null, so the candidate list is first
        // initialised without a panel. onCreateCandidatesView initialises it again with the
        // current panel.
        mIMEFinder.loadIMMConfig();
        mIMEFinder.loadAllIME();
        hwKBinput = new HWKBinput(getBaseContext());
        hwKBinput.init(this);
        mWCList = (FullWCL)getLayoutInflater().inflate(R.layout.wcl, null);
        mWCList.init(this, mHTCIMMView);
    }
    
    private void cusomizationLoader() {
        // Loads prediction, keyboard type, default SIP switch and voice input customisation into
        // shared state before the audio service and receivers are set up.
        SIPUtils.predictionLoader(getBaseContext(), mData, false);
        SIPUtils.keyboardTypeLoader(getBaseContext());
        SIPUtils.defaultSIPSwitchLoader(getBaseContext());
        SIPUtils.voiceInputLoader(getBaseContext());
    }    
    
    private void cp_cusomizationLoader() {
        // Loads the separate IME customisation config through SIPUtils.
        SIPUtils.cimeConfigLoader(getBaseContext());
    }
    
    private void checkPrivateIMEOptions(String options) {
    	// Expects the form package:KEY#value|KEY#value. Example:
    	// "com.htc.android.htcime:FOO#1|WCLPOSY#80" splits at ':' into the package and
    	// "FOO#1|WCLPOSY#80", then at '|' into two entries, then at '#'; the WCLPOSY entry gives
    	// posY 80 for bar 0.
    	if (null != mHTCIMMView) {
	    	int OptFlag = 0;
	    	if (null != options) {
	    		Pattern pattern = Pattern.compile(":");
	    		Pattern pattern2 = Pattern.compile("\\|");
	    		Pattern pattern3 = Pattern.compile("#");
	    		String[] split_options_l1 = pattern.split(options);
	    		// Only the text between the first and second ':' is read, so anything after a
	    		// second colon is ignored.
	    		if (split_options_l1.length > 1 && split_options_l1[0].equalsIgnoreCase("com.htc.android.htcime")) {
					String[] split_options_l2 = pattern2.split(split_options_l1[1]);

					for (int i=0; i<split_options_l2.length; i++) {
						String[] split_options_l3 = pattern3.split(split_options_l2[i]);
						if (split_options_l3.length > 1 && split_options_l3[0].equalsIgnoreCase("WCLPOSY")) {
							try {
								int posY = Integer.valueOf(split_options_l3[1]);
								OptFlag |= FLAG_WCLPOSY;
								mHTCIMMView.updateCustomizedWCLPos(true, 0, posY);
							} catch (NumberFormatException e) {
								Log.e(TAG, "[checkPrivateIMEOptions] invalid WCLPOSY value");
							}
						}
					}
				}
	    	}
			// Without a valid WCLPOSY entry the custom position is switched off, so it does not
			// carry over from an earlier field.
			if ((OptFlag & FLAG_WCLPOSY) != FLAG_WCLPOSY)
				mHTCIMMView.updateCustomizedWCLPos(false, 0, 0);
    	}
    }
    
    @Override
    public boolean onEvaluateInputViewShown() {
    	if (null == mData) 
            super.onEvaluateInputViewShown();
        if (null == mData.mCurrIM) 
        	super.onEvaluateInputViewShown();
        
        // The framework's default answer is false while a hardware keyboard is exposed, and that
        // false is stored as hardware-keyboard mode. The method still returns true so the IME
        // window stays shown.
        mData.mbUseHWkeyboard = !super.onEvaluateInputViewShown();
        return true;
    }

    @Override
    public View onCreateCandidatesView() {
        if (null == mData) 
            return super.onCreateCandidatesView();
        if (null == mData.mCurrIM) 
            return super.onCreateCandidatesView();
        
        // Re-initialises the list with the panel as it is now, since initSIPDependentObj ran
        // before any panel existed.
        if (null != mWCList) {
            mWCList.init(this, mHTCIMMView);
        }
        if (null==mHTCIMMView) { // for full-screen keyboard 
        	Log.e("DEVTRACE","[HTCIMEService::onCreateCandidatesView] >> keypad slid out ");
        }
        
        // With a hardware keyboard the list is detached from any earlier parent, because a view
        // can have only one parent. It is filled from bar 0 but kept hidden until setWCLText or
        // setWCLTextByID shows it.
        if (mData.mbUseHWkeyboard) {
            if (mWCList.getParent() != null) 
        	    ((ViewGroup)mWCList.getParent()).removeAllViews();
            mWCList.showWCL(0);
            setCandidatesViewShown(false);
            return mWCList;
        }
        else {
        	setCandidatesViewShown(false);
        	return super.onCreateCandidatesView();
    	}
    }
    
	public boolean isWclSpreaded() {
        // mWCList is created in onCreate, so this is only valid after onCreate.
        return mWCList.isWclSpreaded();
    }

    public boolean setWclSpread(boolean changeToFullWCL) {
        return mWCList == null ? false : mWCList.setWclSpread(changeToFullWCL);
    }
	
	@Override
	public boolean onEvaluateFullscreenMode() {
        if (null == mData) 
            return super.onEvaluateFullscreenMode();
        if (null == mData.mCurrIM) 
            return super.onEvaluateFullscreenMode();
		
		// Refreshes hardware-keyboard mode first. The IME is never fullscreen while a hardware
		// keyboard is in use.
		onEvaluateInputViewShown();
		return mData.mbUseHWkeyboard ? false : super.onEvaluateFullscreenMode();
	}

	private void checkProtection() {
		// Protection failures are logged and never passed on. Nothing is checked when _protect is
		// null.
		try {
        	if (null != _protect)
        		_protect.check();
        } catch (Exception e) {
        	Log.i(TAG, "[checkProtection] exception=" + e + " (null==_protect) = " + (null==_protect));
        }
	}
	
	public void showProtectionError () {
		// The dialog is built once and reused. It is attached to the panel's window token as an
		// attached dialog, so mHTCIMMView must exist and be attached. Pressing OK dismisses it and
		// hides the IME window.
		if (null==mAlertDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {							
						public void onClick(DialogInterface d, int w) {
							d.dismiss();
							hideWindow();
						}});
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(R.string.protect_msg);
			mAlertDialog = builder.create();
			Window window = mAlertDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.token = mHTCIMMView.getWindowToken();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(lp);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}			
		mAlertDialog.show();
	}
	
	public boolean isHTCDevice() {
		return true;
	}

    public SIPSwitcher getSIPSwitcher() {
        return mSIPSwitcher;
    }
    
    // This is the functions to set selected word-canidate from SIP to IME
    public void setWCLSelByIndex(int wclBarIdx, int wclIdx) {
        // The bar index is not used; the one-argument form always selects in bar 0.
        this.setWCLSelByIndex(wclIdx);
    }

    // This is the functions to set word-canidate-list from IME to SIP
    public void setWCLText(int wclBarIdx, String wclText, int candIdx) {
        // Unlike the one-argument setWCLText, nothing is stored while the panel is hidden or for
        // bar ids 2 and above, and only the soft panel is updated.
        if(!mHTCIMMView.getIMMViewVisible() || wclBarIdx>=2)
            return;
            
        mData.mWCLText[wclBarIdx] = wclText;
        mData.mWCLIdx[wclBarIdx] = candIdx;
        mHTCIMMView.setWCLTextByID(wclBarIdx);
    }
    
    public void checkQwertyInputLag(String funcFrom, String dumpContentIfLag) {
        // Measures the time from the recorded touch-down to this text update. Example: a
        // touch-down at 1000 ms and a commit at 1070 ms give 70, which is above 50 and is logged
        // on a qwerty alphabet layout. The start is reset to Long.MAX_VALUE, so later calls
        // without a new touch-down get a negative total and stay silent.
        if (mData.touchDown_doLagAlert) {
            long totalTime = SystemClock.uptimeMillis() - mData.touchDown_start;
            mData.touchDown_start = Long.MAX_VALUE;
            if (totalTime>50 && mData.isQwertyAlphabet()) {
                String htcLog = new String("[").concat(funcFrom)
                                               .concat("]: Process time of touch down event is too long! (")
                                               .concat(Long.toString(totalTime))
                                               .concat("ms)  text=").concat(dumpContentIfLag);
                Log.e(TAG, htcLog);
            }
        }
    }
    
    public VoiceInput getVoiceInput() {
        return mVoiceInput;
    }
    
    public TipSystem getTipInstance() {
        return mTipSystem;
    }
    
    public void finishSIPrecord() {
        // The broadcast reaches this service's own receiver, which writes the recorded touch log.
        sendBroadcast(new Intent("com.htc.android.htcime.SIP_RECORDER_DONE"));     
    }
    /**
     * Stays null unless the tips feature is enabled, so every use checks for null.
     */
    private TipSystem mTipSystem = null;
    
    /**
     * Returns the parsed constant, which onCreate stores in sHtcSenseVer; the log shows that value
     * plus 5.
     */
    public static float fetchHtcSenseVer() {
        float ver;
        try {
            ver = Float.valueOf("1.6");
        } catch (NumberFormatException e) {
            Log.d(TAG, "Error: QAZ1.6PLM");
            e.printStackTrace();
            ver = 0.0f;
        }
        Log.i(TAG, "fetch result: " + Float.toString(5.0f+ver));
        return ver;
    }
    
    private void handleOnInterrupt() {
		// Exceptions from the IM are logged and swallowed, so the callers' following onFinishInput
		// and hide steps still run.
		try {
            if (null != mData && null != mData.mCurrIM)
                mData.mCurrIM.onInterrupt();
        } catch (Exception e) {
            Log.e(TAG, "[handleOnInterrupt] mData.mCurrIM.onInterrupt(); Exception = "+e);
        }
    }    
}
