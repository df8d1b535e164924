/*
 * Creates and caches the input engines and on-screen keyboard views that the service keeps in its
 * shared data object. loadEssential allocates the nine-slot engine array and the default engine at
 * slot 0. loadAllIME must run after it, because it fills further slots of that array, builds the
 * portrait and landscape layout tables and preferred-engine tables, and inflates two portrait
 * keyboards. loadOneIME and getSIPBySIPId later create engines and keyboards on demand and drop
 * others so that few stay alive. loadIMMConfig copies the per-input-type settings from ConfigData.
 */
package com.htc.android.htcime.util;

import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.PPIME.PPInputMethod;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.CXT9IME;
import com.htc.android.htcime.XT9IME.FakeXT9IME;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.XT9IME.XT9IMEAutoComplete;
import com.htc.android.htcime.XT9IME.XT9IMETutorial;

public class CodeIMEFinder 
{
	final static String TAG = "CodeIMEFinder";
	final static boolean DEBUG = false; 
	
	private LayoutInflater mFactory = null;
	private HTCIMEService    mHTCIMM = null;
	private HTCIMMData    mHTCIMMData = null;
	/**
	 * Layout resource IDs for portrait keyboards, indexed by keyboard ID. There are 23 slots,
	 * filled in loadAllIME and read by getSIPBySIPId whenever a portrait keyboard must be
	 * inflated.
	 */
	private int[]          mPortSIPRes = null;
	/**
	 * Layout resource IDs for landscape keyboards, with 9 slots indexed the same way as the
	 * landscape view cache.
	 */
	private int[]          mLandSIPRes = null;
	
	/**
	 * Takes the inflater and the shared data object from the service. Every later method reads and
	 * writes that shared object, not fields of its own.
	 */
	public CodeIMEFinder(HTCIMEService HTCIMM) {
		mFactory = HTCIMM.getLayoutInflater();
		mHTCIMM = HTCIMM;
		mHTCIMMData = mHTCIMM.getShareData();		
	}
	
	/**
	 * Allocates a new nine-slot engine array, which replaces any earlier one, so this must run
	 * before loadAllIME or loadOneIME index into it. Slot 0 is the fake engine when the test flag
	 * is set, and XT9IME otherwise. It is initialised before it becomes the current engine.
	 */
	public void loadEssential() {
		mHTCIMMData.mIM = new IHTCIM[9];		
		mHTCIMMData.mIM[0] = HTCIMMData.InternalTest_FakePrediction ? new FakeXT9IME() : new XT9IME();
		mHTCIMMData.mIM[0].init(mHTCIMM);
		
		HTCIMMData.mCurrIM = mHTCIMMData.mIM[0];
	}

	
	public void loadAllIME() {
		// Only slots 1, 2, 7 and 8 are filled here, so slots 3 to 6 stay null. All four engines
		// are constructed first and then initialised in order.
		mHTCIMMData.mIM[1] = new XT9IMETutorial();
		
		mHTCIMMData.mIM[2] = new PPInputMethod();

		mHTCIMMData.mIM[7] = new XT9IMEAutoComplete();
		mHTCIMMData.mIM[8] = new CXT9IME();
		
		mHTCIMMData.mIM[1].init(mHTCIMM);
		mHTCIMMData.mIM[2].init(mHTCIMM);
		mHTCIMMData.mIM[7].init(mHTCIMM);
		mHTCIMMData.mIM[8].init(mHTCIMM);
		
		// Portrait table with 23 entries. Indices 18 and 19 point to the same layout.
		mPortSIPRes = new int[23];

		mPortSIPRes[0]                 = R.layout.port_sip_20key;
        mPortSIPRes[1]                 = R.layout.port_sip_12key;
        mPortSIPRes[2]                 = R.layout.port_sip_qwerty;
        mPortSIPRes[3]                 = R.layout.port_sip_qwe_symbol;
        mPortSIPRes[4]                 = R.layout.port_sip_phone;
        mPortSIPRes[5]                 = R.layout.port_sip_1220key_symbol;
        mPortSIPRes[6]                 = R.layout.port_sip_qwerty_tutorial;
        mPortSIPRes[7]                 = R.layout.handwriting_sip;
        mPortSIPRes[17]                = R.layout.port_handwriting_high_sip;
        mPortSIPRes[8]                 = R.layout.cj_p12_sip;
        mPortSIPRes[9]                 = R.layout.cj_pqwerty_sip;
        mPortSIPRes[10]                = R.layout.zy_p12_sip;
        mPortSIPRes[11]                = R.layout.zy_pqwerty_sip;
        mPortSIPRes[12]                = R.layout.py_p12_sip;
        mPortSIPRes[13]                = R.layout.py_pqwerty_sip;
        mPortSIPRes[14]                = R.layout.stroke_p12_sip;
        mPortSIPRes[15]                = R.layout.stroke_pqwerty_sip;
        // for China phone pad
        mPortSIPRes[18]                = R.layout.cp_port_sip_1220key_symbol;
        mPortSIPRes[19]                = R.layout.cp_port_sip_1220key_symbol;
        
        // for Splash
        mPortSIPRes[20]                = R.layout.cp_port_sip_qwe_symbol;
        
        // for Dial-handwriting
        mPortSIPRes[21]                = R.layout.port_handwriting_dial_sip;
        mPortSIPRes[22]                = R.layout.port_handwriting_dial_full_sip;
		
        
        // Only portrait keyboards 2 and 3 are inflated now; every other slot stays null until
        // getSIPBySIPId inflates it. The inflated root is cast to IHTCSIP, so each layout's root
        // view must implement that interface.
        mHTCIMMData.mPortSIP = new IHTCSIP[23];
        
        mHTCIMMData.mPortSIP[0]                = null;
        mHTCIMMData.mPortSIP[1]                = null;
        mHTCIMMData.mPortSIP[2]                = (IHTCSIP) mFactory.inflate(mPortSIPRes[2], null); 
        mHTCIMMData.mPortSIP[3]                = (IHTCSIP) mFactory.inflate(mPortSIPRes[3], null); 
        mHTCIMMData.mPortSIP[4]                = null; 
        mHTCIMMData.mPortSIP[5]                = null;
        mHTCIMMData.mPortSIP[6]                = null;        
        mHTCIMMData.mPortSIP[7]                = null;
        mHTCIMMData.mPortSIP[17]               = null;
        mHTCIMMData.mPortSIP[8]                = null; 
        mHTCIMMData.mPortSIP[9]                = null; 
        mHTCIMMData.mPortSIP[10]               = null; 
        mHTCIMMData.mPortSIP[11]               = null; 
        mHTCIMMData.mPortSIP[12]               = null; 
        mHTCIMMData.mPortSIP[13]               = null; 
        mHTCIMMData.mPortSIP[14]               = null; 
        mHTCIMMData.mPortSIP[15]               = null; 
        mHTCIMMData.mPortSIP[18]               = null; 
        mHTCIMMData.mPortSIP[19]               = null;
        
        mHTCIMMData.mPortSIP[20]               = null;
        
        // Each view is initialised with the service straight after inflation, as getSIPBySIPId
        // does for views it builds later.
        mHTCIMMData.mPortSIP[2].init(mHTCIMM);
        mHTCIMMData.mPortSIP[3].init(mHTCIMM);
        
        // Maps each portrait keyboard ID to a slot of the engine array. For example, keyboard 6
        // (the tutorial layout) maps to slot 1, the handwriting layouts 7, 17, 21 and 22 map to
        // slot 2, and the cj, zy, py, stroke and cp layouts map to slot 8.
        mHTCIMMData.mPortSIPPreferredIME  = new int[23];
        mHTCIMMData.mPortSIPPreferredIME[0]                = 0;
        mHTCIMMData.mPortSIPPreferredIME[1]                = 0;
        mHTCIMMData.mPortSIPPreferredIME[2]                = 0; 
        mHTCIMMData.mPortSIPPreferredIME[3]                = 0; 
        mHTCIMMData.mPortSIPPreferredIME[4]                = 0; 
        mHTCIMMData.mPortSIPPreferredIME[5]                = 0; 
        mHTCIMMData.mPortSIPPreferredIME[6]                = 1;
        mHTCIMMData.mPortSIPPreferredIME[7]                = 2;
        mHTCIMMData.mPortSIPPreferredIME[17]               = 2;
        mHTCIMMData.mPortSIPPreferredIME[8]                = 8; 
        mHTCIMMData.mPortSIPPreferredIME[9]                = 8; 
        mHTCIMMData.mPortSIPPreferredIME[10]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[11]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[12]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[13]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[14]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[15]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[18]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[19]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[20]               = 8; 
        mHTCIMMData.mPortSIPPreferredIME[21]               = 2;
        mHTCIMMData.mPortSIPPreferredIME[22]               = 2;

		
		// Landscape table. Entry 3 is the handwriting layout and entries 4 to 8 are the zy, cj,
		// py, stroke and cp layouts, which matches the preferred-engine values 2 and 8 below.
		mLandSIPRes = new int[9];
		mLandSIPRes[0]              = R.layout.land_sip_qwerty;         
		mLandSIPRes[1]              = R.layout.land_sip_qwe_symbol;     
		mLandSIPRes[2]              = R.layout.land_sip_phone;     
		mLandSIPRes[3]              = R.layout.land_handwriting_sip;     
		mLandSIPRes[4]              = R.layout.zy_lqwerty_sip;
		mLandSIPRes[5]              = R.layout.cj_lqwerty_sip;
		mLandSIPRes[6]              = R.layout.py_lqwerty_sip;
		mLandSIPRes[7]              = R.layout.stroke_lqwerty_sip;
		mLandSIPRes[8]              = R.layout.cp_land_sip_qwe_symbol;
		
		mHTCIMMData.mLandSIP = new IHTCSIP[9];
		mHTCIMMData.mLandSIP[0]             = null;
        mHTCIMMData.mLandSIP[1]             = null;
        mHTCIMMData.mLandSIP[2]             = null;
        mHTCIMMData.mLandSIP[3]             = null;
        mHTCIMMData.mLandSIP[4]             = null;
        mHTCIMMData.mLandSIP[5]             = null;
        mHTCIMMData.mLandSIP[6]             = null;
        mHTCIMMData.mLandSIP[7]             = null;
        mHTCIMMData.mLandSIP[8]             = null;

		mHTCIMMData.mLandSIPPreferredIME  = new int[9];
		mHTCIMMData.mLandSIPPreferredIME[0]                = 0;
        mHTCIMMData.mLandSIPPreferredIME[1]                = 0;
        mHTCIMMData.mLandSIPPreferredIME[2]                = 0;
        mHTCIMMData.mLandSIPPreferredIME[3]                = 2;
        mHTCIMMData.mLandSIPPreferredIME[4]                = 8;
        mHTCIMMData.mLandSIPPreferredIME[5]                = 8;
        mHTCIMMData.mLandSIPPreferredIME[6]                = 8;
        mHTCIMMData.mLandSIPPreferredIME[7]                = 8;
        mHTCIMMData.mLandSIPPreferredIME[8]                = 8;
        
        // The current engine is chosen by the service from orientation, input type and keyboard 2.
        // The current keyboard is then set to portrait keyboard 2, the one inflated above,
        // whatever the orientation.
        HTCIMMData.mCurrIM = mHTCIMM.getIMByTypeAndSIP(
                mHTCIMMData.mOrientation, 
                mHTCIMMData.mInputMethodType, 
                2);
        mHTCIMMData.mCurrSIP = mHTCIMMData.mPortSIP[2];   
	}
	
	/**
	 * Returns the cached engine when its slot is filled. Otherwise it first destroys and clears
	 * every engine listed in sRecyclableIME, then builds the requested one. Only IDs 0, 1 and 7
	 * are built by ID. Any other ID logs a warning and rebuilds slot 0, replacing whatever was
	 * there. For example, loadOneIME(5) with slot 5 empty returns a new general engine stored at
	 * slot 0.
	 */
	public IHTCIM loadOneIME(int imID) {
		if (mHTCIMMData.mIM[imID] != null)  {
			return mHTCIMMData.mIM[imID];
		}
		
		//Recycle
		boolean bNeedGC = false;
		for (int i = 0; i < HTCIMMData.sRecyclableIME.length; i++) {
			int rc_imID = HTCIMMData.sRecyclableIME[i];
			if (mHTCIMMData.mIM[rc_imID] != null)  {
				mHTCIMMData.mIM[rc_imID].onDestroy();
				mHTCIMMData.mIM[rc_imID] = null;				
				bNeedGC = true;
			}
		}

		// Garbage collection is requested only when at least one engine was actually released.
		if (bNeedGC) System.gc();
		
		switch (imID) {
		case 0:
			mHTCIMMData.mIM[imID] = HTCIMMData.InternalTest_FakePrediction ? new FakeXT9IME() : new XT9IME();
			break;
		case 1:
			mHTCIMMData.mIM[imID] = new XT9IMETutorial();
			break;
		case 7:
			mHTCIMMData.mIM[imID] = new XT9IMEAutoComplete();
			break;
		default :
			Log.w(TAG, "[loadOneIME] imID:" + imID + " is unknown! load general IM.");
			imID = 0;
			mHTCIMMData.mIM[imID] = HTCIMMData.InternalTest_FakePrediction ? new FakeXT9IME() : new XT9IME();
			break;
		}

		// This uses imID after the switch, so in the default case the engine initialised and
		// returned is the one at slot 0.
		mHTCIMMData.mIM[imID].init(mHTCIMM);
		
		return mHTCIMMData.mIM[imID];
	}
	
	/**
	 * Returns null while a hardware keyboard is in use. A pending forced update or token exception
	 * always rebuilds through getSIPBySIPId; the force flag is cleared here, and the token flag is
	 * cleared there. Otherwise a field whose inputType is TYPE_NULL keeps the current keyboard
	 * when one exists, ignoring sipId.
	 */
	public IHTCSIP getSIPBySIPIdFlagCheck(int sipId) {
		
		if (mHTCIMMData.mbUseHWkeyboard) {
			return null;
		}
		else {
			if (mHTCIMMData.mForceUpdateSIP || mHTCIMMData.mKBViewNullTokenException) {
				mHTCIMMData.mForceUpdateSIP = false;
				return getSIPBySIPId(sipId);
			}
			else{
				if (mHTCIMMData.mInputFieldAttribute != null
					&& mHTCIMMData.mInputFieldAttribute.inputType == EditorInfo.TYPE_NULL
					&& mHTCIMMData.mCurrSIP != null) {
					return mHTCIMMData.mCurrSIP;
				}
				else {
					return getSIPBySIPId(sipId);
				}
			}
		}
	}
	
	/**
	 * Returns the cached view for sipId in the current orientation, inflating and initialising it
	 * on first use. It also discards views that are not needed, to limit how many stay alive.
	 */
	public IHTCSIP getSIPBySIPId(int sipId) {
		
		if (mHTCIMMData.mbUseHWkeyboard) {
			return null;
		}
		else {
			// After a token exception, every cached view in both orientations is discarded so that
			// each one is inflated again.
			if (mHTCIMMData.mKBViewNullTokenException) {
				for (int idx=0;idx<mHTCIMMData.mLandSIP.length;idx++)
				{
					mHTCIMMData.mLandSIP[idx] = null;
				}
				for (int idx=0;idx<mHTCIMMData.mPortSIP.length;idx++)
				{
					mHTCIMMData.mPortSIP[idx] = null;
				}
				mHTCIMMData.mKBViewNullTokenException = false;
			}
			// Orientation 1 selects the landscape table, where sipId must lie between 0 and 8. Any
			// other value uses the portrait table, where the range is 0 to 22.
			if (mHTCIMMData.mOrientation == 1) {
				if (mHTCIMMData.mLandSIP[sipId] != null)  {
					return mHTCIMMData.mLandSIP[sipId];
				} else {
					mHTCIMMData.mLandSIP[sipId] = (IHTCSIP) mFactory.inflate(mLandSIPRes[sipId], null); 
					mHTCIMMData.mLandSIP[sipId].init(mHTCIMM);
				}
				
				return mHTCIMMData.mLandSIP[sipId];
			} else {
				// In portrait, all landscape views are dropped, so returning to landscape
				// re-inflates them.
				for (int idx=0;idx<mHTCIMMData.mLandSIP.length;idx++)
				{
					mHTCIMMData.mLandSIP[idx] = null;
				}
				//Recycle
				switch (sipId) {
				case 0:
				case 1:
				{
					// drop the other keypad (20-key vs 12-key)
					int rcSIP = ( sipId == 0 ? 1 : 0);
					mHTCIMMData.mPortSIP[rcSIP] = null;
					mHTCIMMData.mPortSIP[2] = null;
					mHTCIMMData.mPortSIP[3] = null;
					break;
				}
				case 2:
					mHTCIMMData.mPortSIP[0] = null;
					mHTCIMMData.mPortSIP[1] = null;
					mHTCIMMData.mPortSIP[5] = null;
					break;
				default:
					break;
				}
				
				if (mHTCIMMData.mPortSIP[sipId] != null)  {
					return mHTCIMMData.mPortSIP[sipId];
				} else {
					// The view is inflated with no parent and then initialised, the same sequence
					// loadAllIME uses for keyboards 2 and 3.
					mHTCIMMData.mPortSIP[sipId] = (IHTCSIP) mFactory.inflate(mPortSIPRes[sipId], null);
					mHTCIMMData.mPortSIP[sipId].init(mHTCIMM);
				}
				
				return mHTCIMMData.mPortSIP[sipId];
			}
		}
	}
		
	/**
	 * initSettings fills ConfigData's static tables. Each table is then copied value by value into
	 * a new 28-slot array, so the shared data holds its own arrays. The source tables must have at
	 * least 28 entries.
	 */
	public void loadIMMConfig() {
		ConfigData config = new ConfigData();
		config.initSettings(mHTCIMM);

		mHTCIMMData.mPortSIPByType = new int[28];		 
		for (int i = 0; i < 28; i++)  
			mHTCIMMData.mPortSIPByType[i] = ConfigData.mPSIPByType[i]; 

		mHTCIMMData.mPortWCLVisibleByType = new boolean[28];
		for (int i = 0; i < 28; i++)  
			mHTCIMMData.mPortWCLVisibleByType[i] = ConfigData.mPWCLViByType[i]; 
		
		mHTCIMMData.mLandSIPByType = new int[28];
		for (int i = 0; i < 28; i++)  
			mHTCIMMData.mLandSIPByType[i] = ConfigData.mLSIPByType[i]; 
		
		mHTCIMMData.mLandWCLVisibleByType = new boolean[28];
		for (int i = 0; i < 28; i++)  
			mHTCIMMData.mLandWCLVisibleByType[i] = ConfigData.mLWCLViByType[i]; 
		
		mHTCIMMData.mAutoCapitalizeByType = new int[28];
		for (int i = 0; i < 28; i++)  
			mHTCIMMData.mAutoCapitalizeByType[i] = ConfigData.mCapitalize[i]; 
		
		// Cursor and composing rectangles for the normal and extract views start empty at the
		// origin.
		mHTCIMMData.mCursorPos = new Rect(0,0,0,0);
		mHTCIMMData.mComposingPos = new Rect(0,0,0,0);
		mHTCIMMData.mExtractCursorPos = new Rect(0,0,0,0);
		mHTCIMMData.mExtractComposingPos = new Rect(0,0,0,0);
	}
}
