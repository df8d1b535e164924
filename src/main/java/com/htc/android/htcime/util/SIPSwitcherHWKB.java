/*
 * Keeps an ordered circle of (SIP, language) entries for hardware-keyboard input and moves through
 * it on switch requests or menu picks. The circle is rebuilt from bitmask preferences (which SIPs,
 * which Latin languages, which Cangjie modes) plus one-bit default masks, and LoadDefaultList
 * seeds those preferences from SIPSwitcherData when they are absent. mSwitchPosition is the user's
 * entry, while ContentSensitiveStatus can point at another entry chosen by getContentSensitiveSIP
 * from the field's content type. Switching, the menu check mark, the status icon and getCurSIPId
 * can read that override. Each switch is applied to the shared HTCIMMData and the HTCIMEService,
 * and the chosen entry is copied into the in-memory default masks.
 */
package com.htc.android.htcime.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.SIPSwitcherData.CS_State;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Settings are loaded and the circle is built in the constructor, so mSwitchSIPList is expected to
 * be filled before any public method runs.
 */
public class SIPSwitcherHWKB {

	private static final String TAG = "SIPSwitcherHWKB";    
	static final boolean INFO = false;
	static final boolean DEBUG = true;
	
	/**
	 * Preference keys resolved from string resources in initSettings; every read and write of the
	 * selection masks goes through them.
	 */
	String mSIPSwitchKey;			// hwkb_switch_sips;
	String mEIMELangKey;
	String mCANGJIEKey;
	String mSIPSwitchKeyDef;		// hwkb_switch_sips_def;
	String mEIMELangKeyDef;

	/**
	 * mSIPSelect has one bit per SIP index 0..5, mEIMELangSelect one bit per Latin language index
	 * 0..23, and mCANGJIESelect one bit per Cangjie mode 0..1. The Def fields hold a single bit
	 * each, naming the entry to start on, for example SIP 0 with language 2 is mSIPSelectDef 1 and
	 * mEIMELangSelectDef 4.
	 */
	int mSIPSelect = 0;
	int mSIPType = 0;
	int mEIMELangSelect = 0;
	int mCANGJIESelect = 0;
	int mSIPSelectDef = 0;
	int mEIMELangSelectDef = 0;

	HTCIMEService mHTCIMMService;
	/**
	 * Built by createSwitchCircle in SIP order, and within SIP 0 and SIP 3 in language or mode
	 * order; its indexes are also the item indexes of the switch menu.
	 */
	protected List<switchPair> mSwitchSIPList;
	/**
	 * Index into mSwitchSIPList of the entry last applied by switchSIP or found as the default.
	 */
	protected int mSwitchPosition; // switch position buffer;
	/**
	 * Override set by content-type detection; while it is not CS_OFF, its mPosition stands in for
	 * mSwitchPosition in several methods.
	 */
	private ContentSensitiveStatus CSS = new ContentSensitiveStatus();

	HtcAlertDialog mSwitchingDialog;
	HtcAlertDialog.Builder mDialogBuilder;
	CharSequence[] mItems;
	HTCIMMData mData;
	
	/**
	 * initSettings reads the service's resources and preferences, so the service must already have
	 * a base context.
	 */
	public SIPSwitcherHWKB( HTCIMEService htcIMM ) {
		mHTCIMMService = htcIMM;
		initSettings();
	}

	/**
	 * Advances one step around the circle, wrapping at the end, for example position 2 in a
	 * three-entry list moves to 0. When an override is active, the step starts from the override
	 * entry and the override is then cleared, so the user continues from what was on screen.
	 */
	public void switchSIP() {
		Log.i( TAG, "switchSIP() - CSS.mStatus - " + CSS.mStatus );    
		Log.i( TAG, "switchSIP() - CSS.mPosition - " + CSS.mPosition );    
		Log.i( TAG, "switchSIP() - mSwitchPosition - " + mSwitchPosition );    
		
		if ( CSS.mStatus != CS_State.CS_OFF ) {			
			switchSIP( ( ( CSS.mPosition + 1 ) % mSwitchSIPList.size() ), true );
			CSS.clearStatus();
		}
		else {
			switchSIP( ( ( mSwitchPosition + 1 ) % mSwitchSIPList.size() ), true );
		}

	}

	/**
	 * Applies the entry at switch_position: it updates the language or the SIP on the service,
	 * then records the entry as the in-memory default. Every caller shown passes force as true, so
	 * staying inside SIP 0 always restarts input.
	 */
	private void switchSIP( int switch_position, boolean force ) {

		Log.i( TAG, "switchSIP(specific) - switch_position - " + switch_position );
		Log.i( TAG, "switchSIP(specific) - mSwitchSIPList.size() - " + mSwitchSIPList.size() );
		Log.i( TAG, "switchSIP(specific) - mSwitchPosition - " + mSwitchPosition );
		Log.i( TAG, "switchSIP(specific) - mData.mOrientation - " + mData.mOrientation );

		if ( mHTCIMMService == null ) {
			Log.w( TAG, "null service when switch" );
			return;
		}
		// Rejects a position outside the list and leaves every field unchanged.
		if ( switch_position < 0 || switch_position >= mSwitchSIPList.size() ) {
			Log.w( TAG, "switch pos out of bound" );
			return;
		}

		// The previous entry is read before mSwitchPosition is overwritten, because the toast and
		// the SIP 0 checks below compare the old entry with the new one.
		switchPair old_sp = mSwitchSIPList.get( mSwitchPosition );
		mSwitchPosition = switch_position;
		switchPair new_sp = mSwitchSIPList.get( mSwitchPosition );

		// The toast is only shown when entering SIP 2 from another SIP and the service reports
		// language switching by hardware keyboard.
		if ( new_sp.sip == 2 && new_sp.sip != old_sp.sip && mHTCIMMService.isHWKBSwitchLang() ) {
			mHTCIMMService.hwkbShowToast();
		}

		Log.i( TAG, "mOldSP - " + old_sp.toString() );
		Log.i( TAG, "mNewSP - " + new_sp.toString() );

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( mHTCIMMService.getBaseContext() );
		Resources r = mHTCIMMService.getBaseContext().getResources();

		// A move between two Latin entries changes only the language, so the shared data is
		// refreshed and the current SIP restarts input instead of a SIP change.
		if ( new_sp.sip == 0 && old_sp.sip == 0 ){
			if ( new_sp.lang != old_sp.lang || force == true ) {
				mData = mHTCIMMService.getShareData();
				mData.mLanguage = SIPSwitcherData.EIME_LANG_MAP[new_sp.lang];
			    mData.mCurrSIP.startInput();
			}
		}
		else {
			// Any move that involves another SIP goes through the service's SIP setters; a Latin
			// target still needs its language set first.
			if ( new_sp.sip == 0 ) {
				mData.mLanguage = SIPSwitcherData.EIME_LANG_MAP[new_sp.lang];
			}
			else if ( new_sp.sip == 3 ) {
				// For Cangjie, mode 0 stores true under the normal/quick preference and mode 1
				// stores false.
				sp.edit().putBoolean( r.getString( R.string.changjei_settings_normal_quick_mode ), new_sp.lang == 0 ).commit();
			}
			// The SIP index is turned into its bit, for example SIP 3 becomes 8, and that bit is
			// looked up in the landscape input-method map.
			int sipid = SIPSwitcherData.IME_INPUTMETHOD_MAP_LAND.get( ( 1 << new_sp.sip ) );
			// A looked-up id of 9 is handled as id 3, so both go down the on-screen path below.
			if ( sipid == 9 )
				sipid = 3;
			mHTCIMMService.getShareData().mLandPrimarySIP = sipid;
			// Id 3 turns the hardware-keyboard flag off and uses setSIP; every other id keeps the
			// flag on and uses setSIPForHWKB.
			if ( 3 == sipid ) {
				mData.mbUseHWkeyboard = false;
				mHTCIMMService.setSIP( sipid, false );
			}
			else {
				mData.mbUseHWkeyboard = true;
				mHTCIMMService.setSIPForHWKB( sipid );
			}
		}

		Log.i( TAG, new_sp.toString() );
		// Remembers the applied entry as one-bit masks, so a later rebuild by createSwitchCircle
		// finds this entry again.
		mSIPSelectDef = ( 1 << new_sp.sip );
		mEIMELangSelectDef = ( 1 << new_sp.lang );
		
	}
	
	private void forceUpdateLang( int switch_position ) {
		Log.i( TAG, "forceUpdateLang swicthSIP(specific) - switch_position - " + switch_position );    
		Log.i( TAG, "forceUpdateLang swicthSIP(specific) - mSwitchSIPList.size() - " + mSwitchSIPList.size() );    
		Log.i( TAG, "forceUpdateLang swicthSIP(specific) - mSwitchPosition - " + mSwitchPosition );    
		
		if ( mHTCIMMService == null ) {
			Log.w( TAG, "null service when switch" );
		}
		else {
			switchPair old_sp = mSwitchSIPList.get( mSwitchPosition );

			Log.i( TAG, "mOldSP - " + old_sp.toString() );
			mData = mHTCIMMService.getShareData();
			mData.mLanguage = SIPSwitcherData.EIME_LANG_MAP[old_sp.lang];
		}
	}



	/**
	 * The preference keys must be resolved before loadSetting reads them, and loadSetting must run
	 * before the circle is built from the masks.
	 */
	private void initSettings() {
		Resources r = mHTCIMMService.getBaseContext().getResources();
		mSIPSwitchKey = r.getString( R.string.hwkb_switch_sips );
		mEIMELangKey = r.getString( R.string.hwkb_switch_langs );
	    mCANGJIEKey = r.getString( R.string.hwkb_switch_cangjie );
		mSIPSwitchKeyDef = r.getString( R.string.hwkb_switch_sips_def );
		mEIMELangKeyDef = r.getString( R.string.hwkb_switch_langs_def );

		loadSetting();

		initSwitchCircle();
		
	}

	private void initSwitchCircle() {
		Log.i( TAG, "initSwitchCircle" );

		mSwitchSIPList = new ArrayList <switchPair>();

		createSwitchCircle();
		DBGLOG();
	}

	/**
	 * Rebuilds the list from the masks, clears any override and then places mSwitchPosition on the
	 * default entry.
	 */
	private void createSwitchCircle() {
		Log.i( TAG, "createSwitchCircle - mSIPSelect - " + mSIPSelect );
		Log.i( TAG, "createSwitchCircle - mEIMELangSelect - " + mEIMELangSelect );

		mSwitchSIPList.clear();
		CSS.clearStatus();
		
		// Example: mSIPSelect 9 (bits 0 and 3), mEIMELangSelect 5 (bits 0 and 2) and
		// mCANGJIESelect 3 give (0,0), (0,2), (3,0) and (3,1).
		for ( int i = 0; i < 6; i++ ) {
			if ( ( mSIPSelect & ( 1 << i ) ) != 0 ) {
				// SIP 0 expands into one entry per selected language, and SIP 3 into one entry per
				// selected Cangjie mode.
				if ( i == 0 ) {
					for ( int j = 0; j < 24; j++ ) {
						if ( ( mEIMELangSelect & ( 1 << j ) ) != 0 ) {
							mSwitchSIPList.add( new switchPair( i, j ) );
						}
					}
				} else if ( i == 3 ) {
					for ( int j = 0; j < 2; j++ ) {
						if ( ( mCANGJIESelect & ( 1 << j ) ) != 0 ) {
							mSwitchSIPList.add( new switchPair( i, j ) );
						}
					}
				} else {
					// Every other SIP gets a single entry with lang 0, so its default language
					// mask must be 1 to match in the search below.
					mSwitchSIPList.add( new switchPair( i, 0 ) );
				}
			}
		}
		
		Log.i( TAG, "createSwitchCircle - mSwitchSIPList.size() - " + mSwitchSIPList.size() );
		Log.i( TAG, "createSwitchCircle - mSIPSelectDef - " + mSIPSelectDef );
		Log.i( TAG, "createSwitchCircle - mEIMELangSelectDef - " + mEIMELangSelectDef );

		//searchDefaultPosition
		mSwitchPosition = -1;
		// The first entry whose SIP bit and language bit both equal the default masks becomes the
		// current position.
		int s = mSwitchSIPList.size();
		for ( int i = 0; i < s; i++ ) {
			if( ( 1 << mSwitchSIPList.get( i ).sip ) == mSIPSelectDef 
				&& ( 1 << mSwitchSIPList.get( i ).lang ) == mEIMELangSelectDef ){
				mSwitchPosition = i;
				break;
			}
		}
		// When no entry matches, the first entry is used and the default masks are rewritten to
		// describe it, keeping both in agreement.
		if ( mSwitchPosition == -1 ){
			mSwitchPosition = 0;
			switchPair sp_t = mSwitchSIPList.get( mSwitchPosition );
			mSIPSelectDef = ( 1 << sp_t.sip );
			mEIMELangSelectDef = ( 1 << sp_t.lang );
		}
		switchPair sp = mSwitchSIPList.get( mSwitchPosition );
		Log.i( TAG, "createSwitchCircle - sp - " + sp.toString() );

		// Only a Latin entry sets the shared language here; other SIPs leave it unchanged.
		if ( sp.sip == 0 ) {
			mData.mLanguage = SIPSwitcherData.EIME_LANG_MAP[sp.lang];
			Log.i( TAG, "mData.mLanguage - " + mData.mLanguage );
		}
	}

	/**
	 * Re-reads the selection preferences and rebuilds the circle only when one of them changed or
	 * SIPSwitcherData.Language_Change is set.
	 */
	public void updateCircle() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( mHTCIMMService.getBaseContext() );
		if ( sp != null ) {
			//Refresh SIP setting and update mSwitchSIPList;
			mHTCIMMService.getBaseContext().getResources();
			// -1 marks a missing key, and it is replaced by 1, which selects only bit 0, matching
			// the defaults used by loadSetting.
			int newSIPSelect = sp.getInt( mSIPSwitchKey, -1 );
			int newLatinLangSelect = sp.getInt( mEIMELangKey, -1 );
			int newCANGJIESelect = sp.getInt( mCANGJIEKey, -1 );
			int SIPSelectDef = sp.getInt( mSIPSwitchKeyDef, -1 );
			int LatinLangSelectDef = sp.getInt( mEIMELangKeyDef, -1 );

			if ( newSIPSelect == -1 ) newSIPSelect = 1;
			if ( newLatinLangSelect == -1 ) newLatinLangSelect = 1;
			if ( newCANGJIESelect == -1 ) newCANGJIESelect = 1;
			if ( SIPSelectDef == -1 ) SIPSelectDef = 1;
			if ( LatinLangSelectDef == -1 ) LatinLangSelectDef = 1;

			// The default masks are taken from preferences only on a rebuild; otherwise the
			// in-memory defaults from earlier switches are kept.
			if ( newSIPSelect != mSIPSelect || newLatinLangSelect != mEIMELangSelect || newCANGJIESelect != mCANGJIESelect || SIPSwitcherData.Language_Change == true ) {

				mSIPSelect = newSIPSelect;
				mEIMELangSelect = newLatinLangSelect;
				mCANGJIESelect = newCANGJIESelect;
				mSIPSelectDef = SIPSelectDef;
				mEIMELangSelectDef = LatinLangSelectDef;

				createSwitchCircle();

				DBGLOG();

				// The flag is reset after the rebuild, so one language change causes one rebuild.
				SIPSwitcherData.Language_Change = false;
			}
			else {
				Log.i( TAG, "...SKIP update switch circle..." );
				// Without a rebuild, the shared language is compared with the current entry's lang
				// index and overwritten with it when they differ.
				if ( mData.mLanguage != mSwitchSIPList.get( mSwitchPosition ).lang ) {
					Log.w( TAG, "IME Service language not equal to switcher" );
					Log.w( TAG, "mData.mLanguage - " + mData.mLanguage + " mSwitchSIPList.lang" + mSwitchSIPList.get( mSwitchPosition ).lang );
					mData.mLanguage =  mSwitchSIPList.get( mSwitchPosition).lang;
				}
			}
		}
	
	}

	/**
	 * Missing preferences are seeded first by LoadDefaultList, so the default value of 1 in the
	 * reads below only applies if that seeding wrote nothing.
	 */
	private void loadSetting() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( mHTCIMMService.getBaseContext() );
		if ( sp != null ) {
			LoadDefaultList( mHTCIMMService.getBaseContext() );
			mSIPSelect = sp.getInt( mSIPSwitchKey, 1 );
			mEIMELangSelect = sp.getInt( mEIMELangKey, 1 );
			mCANGJIESelect = sp.getInt( mCANGJIEKey, 1 );
			mSIPSelectDef = sp.getInt( mSIPSwitchKeyDef, 1 );
			mEIMELangSelectDef = sp.getInt( mEIMELangKeyDef, 1 );
			Log.w( TAG, "loadSetting()   mSIPSelect - " + mSIPSelect + " mEIMELangSelect - " + mEIMELangSelect );    
			Log.w( TAG, "loadSetting()   mSIPSelectDef - " + mSIPSelectDef + " mEIMELangSelectDef - " + mEIMELangSelectDef );    
		}
	}

	/**
	 * mPosition is -1 while no override entry is chosen, and clearStatus returns both fields to
	 * that off state.
	 */
	class ContentSensitiveStatus {
		CS_State mStatus = CS_State.CS_OFF;
		int mPosition = -1;
		
		public void clearStatus() {
			mStatus = CS_State.CS_OFF;
			mPosition = -1;
		}
	}

	/**
	 * sip is a SIP index whose bit is tested in mSIPSelect; lang is a Latin language index for SIP
	 * 0, a Cangjie mode for SIP 3, and 0 otherwise.
	 */
	public class switchPair {
		private int sip;
		private int lang;
		
		public switchPair() {
			this(0,0);
		}
		public switchPair( int s, int l ) {
			sip = s;
			lang = l;
		}
		
		@Override
		public String toString() {
			return "sip = " + Integer.toString( sip ) + ", lang = " + Integer.toString( lang ); 
		}
		
	}
	
	/**
	 * Logs the list and the entry at mSwitchPosition, so it expects mSwitchPosition to be a valid
	 * index.
	 */
	public void DBGLOG() {
		Log.i( TAG, "mSwitchSIPList.size() = " + mSwitchSIPList.size() );
		Log.i( TAG, "Content of SIP list -------------------- " );
		
		for ( int i = 0; i < mSwitchSIPList.size(); i++ ) {
			Log.i( TAG, "i = " + i + " - " + mSwitchSIPList.get( i ).toString() );
		}
		
		Log.i( TAG, "Content of SIP list end--------------------" );
		
		Log.i( TAG, "mSwitchPosition - " + mSwitchPosition );    
		Log.i( TAG, "mSwitchSIPList.get(mSwitchPosition) - " + mSwitchSIPList.get(mSwitchPosition) );    	
	}
	
	/**
	 * With at least two entries there is something to choose from, so the menu is shown; otherwise
	 * the settings screen opens instead.
	 */
	public void doLanguageOption() {
		if ( mSwitchSIPList.size() >= 2 ) {
			showSwitchMenu();
		} else {
			launchSettings();
		}
	}
	
	public void hideSwitchMenu() {
		hideSwitchMenuInner();
	}
	
	public boolean isShowingSwitchMenu() {
		return ( mSwitchingDialog != null && mSwitchingDialog.isShowing() );
	}
	
	/**
	 * Returns a context for the named package and falls back to the application context when
	 * packageName is null or the package context cannot be created.
	 */
	private Context prepareContext( Context context, String packageName ) {
	    Context c = null;
		if ( packageName != null ) {			
			try
			{
				c = context.createPackageContext( packageName, 0 );				
			} 
			catch( Exception e )
			{
		    	e.printStackTrace();
		    	c = context.getApplicationContext(); // use App context
			}			
		} else {
	    	c = context.getApplicationContext(); // use App context
		}
		return c;
	}
	
	/**
	 * Builds one label per list entry, marks the active entry and shows a single-choice dialog
	 * attached to the IME view's window.
	 */
	private void showSwitchMenu() {
		Log.i(TAG, "showSwitchMenu()");  
		
		// A menu that is already open is left as it is rather than stacked.
		if ( isShowingSwitchMenu() ) {
			return;
		}
		
	    int s = mSwitchSIPList.size();
	    if ( s <= 0 ) {
		    Log.w(TAG, "show Switch Menu - no item in the list." );
		    return;
	    }
	    
	    Context context = mHTCIMMService.getBaseContext(); 
	    String[] defaultLocaleString = context.getResources().getStringArray( R.array.keyboard_language_entries );
	    String[] defaultLocaleVaule = context.getResources().getStringArray( R.array.keyboard_language_values );

	    //Change the name of the LANG_EN to 英文 if CMCC_REQ enabled for Chinese environment.  
	    if(HTCIMMData.sFeature_CMCC_Request && HTCIMMData.mLocaleLanguageNow.equals("zh")){
	    	for(int i = 0; i < defaultLocaleString.length; i++){
	    		if(defaultLocaleString[i].equals("English")){
	    			defaultLocaleString[i] = "英文";
	    		}
	    	}
	    }
	    
	    // c counts labels written so far, and checked defaults to the first item.
	    mItems = new CharSequence[s];
	    int checked = 0;
	    int c = 0;
	    
	    String[] zh_type = context.getResources().getStringArray( R.array.kb_zh_input_type_entries );
        String[] cangjie_type = context.getResources().getStringArray( R.array.kb_zh_cangjie_type_entries );
        String[] cangjie_value = context.getResources().getStringArray( R.array.kb_zh_cangjie_type_value );        
	    // Labels follow list order, so the index the dialog reports maps straight back to a list
	    // position.
	    for ( int i = 0; i < s; i ++ ) {
	        switchPair sp = mSwitchSIPList.get( i );
	        if ( sp.sip == 0) {
	            for( int j = 0; j < defaultLocaleVaule.length; j ++ ) {
	                // A Latin label is found by mapping lang through EIME_LANG_MAP and matching
	                // that value against the keyboard language values; the entry at the same index
	                // is used.
	                if( SIPSwitcherData.EIME_LANG_MAP[sp.lang] == Integer.valueOf( defaultLocaleVaule[ j ] ).intValue() ) {
                        mItems[c] = defaultLocaleString[j];
                        c++;
	                }
	            }
	        }
	        else if( sp.sip == 3 ) {
	            // A Cangjie label is found by matching the mode index against the Cangjie type
	            // values.
	            for( int j = 0; j < cangjie_value.length; j++ ) {
	                if ( sp.lang == Integer.valueOf( cangjie_value[ j ] ).intValue() ) {
	                    mItems[c] = cangjie_type[j];
	                    c++;	                    
	                }
	            }
	        }
	        else {
                // Other SIPs read their label at sip - 1 in the Chinese input type entries, so SIP
                // 1 uses the first entry.
                mItems[c] = zh_type[sp.sip - 1];
                c++;	            
	        }	        

	        // While an override is active, the override entry is checked instead of
	        // mSwitchPosition.
	        if ( CSS.mStatus != CS_State.CS_OFF ) {
	        	if ( i == CSS.mPosition ) {
	        		checked = i;
	        	}
	        }
	        else if ( i == mSwitchPosition ) {
	        	checked = i;
	        }
	    }

        // The dialog is built on a context for the service's own package; the neutral button opens
        // settings and cancelling tears the menu down.
        mDialogBuilder = new HtcAlertDialog.Builder( prepareContext( mHTCIMMService, mHTCIMMService.getPackageName() ) )
        .setNeutralButton( R.string.label_input_type_setting, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int button) {
		        launchSettings();
		        hideSwitchMenuInner();
	        }
        } )
        .setTitle( mHTCIMMService.getBaseContext().getResources().getString( R.string.keyboard_sipswitch_settings_title ) )

        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                
	        @Override
	        public void onCancel(DialogInterface dialog) {
		        hideSwitchMenuInner();
	        }
        });
        

        mDialogBuilder.setSingleChoiceItems(
        		mItems, // all lang SIP
		        checked, // checked item
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which ) {
                    	// do actual switch
                    	handleSwitchMenuClick( which );
                    }
        }
        );
       
        mSwitchingDialog = mDialogBuilder.create();

        Window w = mSwitchingDialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // The dialog needs the IME view's window token as its parent, because the service has no
        // activity window of its own.
        lp.token = mHTCIMMService.mHTCIMMView.getWindowToken();
        w.setType( WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG );
        // FLAG_ALT_FOCUSABLE_IM stops the dialog from becoming the target of the input method.
        w.addFlags( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );

        mSwitchingDialog.show();
	}
	
	/**
	 * Applies the picked entry, drops any override so the pick is not replaced, closes the menu,
	 * and refreshes the status icon if one is shown.
	 */
	private void handleSwitchMenuClick( final int which ) {
		// do actual switch
		switchSIP( which, true );

		if ( CSS.mStatus != CS_State.CS_OFF ) {
			CSS.clearStatus();
		}
		hideSwitchMenuInner();
		
		if ( mHTCIMMService.isStatusIconShow() ) {
			mHTCIMMService.showStatusIcon( getStatusIcon() );
		}
	}
	
	/**
	 * Can be called when no dialog exists; it always drops the builder and the labels, so the next
	 * showSwitchMenu rebuilds them.
	 */
	private void hideSwitchMenuInner() {
		if (mSwitchingDialog != null) {
		    mSwitchingDialog.dismiss();
		    mSwitchingDialog = null;
		}
		mDialogBuilder = null;
		mItems = null;
	}
	
	/**
	 * Hides the keyboard view before opening the hardware-keyboard settings activity.
	 */
	private void launchSettings() {
		mHTCIMMService.mHTCIMMView.hideIMMView();
		
		Intent intent = new Intent();
  		intent.setClassName( "com.htc.android.htcime", "com.htc.android.htcime.settings.KeyboardSettingsHWKBSettings" );
  		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
  		// context rather than from an activity.
  		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
  		intent.putExtra( "fromMenu", true );
  		mHTCIMMService.getBaseContext().startActivity( intent );
	}

	/**
	 * Returns the icon resource for the entry in effect, or 0 when the lookup table has no row for
	 * it.
	 */
	public int getStatusIcon() {
		int ret = 0;
		
		Log.i( TAG, "getStatusIcon, CSS.mStatus - " + CSS.mStatus + " CSS.mPosition - " + CSS.mPosition + " mSwitchPosition - " + mSwitchPosition + " mSwitchSIPList.size - " + mSwitchSIPList.size() );    
		// CS_ON and CS_UNKONWN both make the override entry the one in effect; any other status
		// uses mSwitchPosition.
		int sip = mSwitchSIPList.get( ( ( CSS.mStatus == CS_State.CS_ON || CSS.mStatus == CS_State.CS_UNKONWN ) ? CSS.mPosition : mSwitchPosition )  ).sip;
		int lang = mSwitchSIPList.get( ( ( CSS.mStatus == CS_State.CS_ON || CSS.mStatus == CS_State.CS_UNKONWN ) ? CSS.mPosition : mSwitchPosition )  ).lang;
		Log.i( TAG, "getStatusIcon, mSIPSelectDef - " + mSIPSelectDef + " , mEIMELangSelectDef - " + mEIMELangSelectDef );
		Log.i( TAG, "getStatusIcon, sip - " + sip + " , lang - " + lang );

		// Latin entries look up the language index in the Latin table; other SIPs look up the SIP
		// index in the Chinese table, with each row holding a key followed by an icon.
		if ( sip == 0 ) {
			for ( int[] i : SIPSwitcherData.STATUS_ICON_MAP_LATIN ) {
				if ( lang == i[0] ) {
					ret = i[1];
					break;
				}
			}
		}
		else {
			for ( int[] i : SIPSwitcherData.STATUS_ICON_MAP_ZH ) {
				if ( sip == i[0] ) {
					ret = i[1];
					break;
				}
			}
		}

		return ret;
	}
	
	/**
	 * Maps the SIP of the entry in effect to its landscape input-method id.
	 */
	public int getCurSIPId() {
		int ret = 0, sip;
		
		if( CSS.mStatus == CS_State.CS_OFF ){
			sip = mSwitchSIPList.get( mSwitchPosition ).sip;
		}
		else{
			// An override position outside the list, such as -1 when no matching entry was found,
			// is caught here; the override is cleared and the user's entry is used instead.
			try {
				sip = mSwitchSIPList.get( CSS.mPosition ).sip;
			} catch ( Exception e ) {
				Log.e( TAG, "switch position error when CS - " + CSS.mPosition );
				CSS.clearStatus();
				sip = mSwitchSIPList.get( mSwitchPosition ).sip;
			}
		}
		ret = SIPSwitcherData.IME_INPUTMETHOD_MAP_LAND.get( ( 1 << sip ) );
		
		return ret;
	}
	
	/**
	 * Moves mSwitchPosition back to the default entry without rebuilding the list or applying the
	 * switch.
	 */
	public void forceLoadDefaultSIP() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( mHTCIMMService.getBaseContext() );
		if( sp != null ) {
			// The default input method is written as "sip-lang", for example "0-2" gives the
			// default masks 1 and 4 when the preferences have no stored value.
			String def_input = SIPSwitcherData.getDefInputMethod();
			String[] sip_lang = Pattern.compile( "-" ).split( def_input );
			mSIPSelectDef = sp.getInt( mSIPSwitchKeyDef, ( 1 << Integer.valueOf( sip_lang[0] ).intValue() ) );
            mEIMELangSelectDef = sp.getInt( mEIMELangKeyDef, ( 1 << Integer.valueOf( sip_lang[1] ).intValue() ) );
            Log.i( TAG, "forceLoadDefaultSIP, mSIPSelectDef - " + mSIPSelectDef + ", mEIMELangSelectDef - " + mEIMELangSelectDef );
			mSwitchPosition = -1;
	        int s = mSwitchSIPList.size();
	        for ( int i = 0; i < s; i++ ) {
	            if( ( 1 << mSwitchSIPList.get( i ).sip ) == mSIPSelectDef
	                && ( 1 << mSwitchSIPList.get( i ).lang ) == mEIMELangSelectDef ){
	                mSwitchPosition = i;
	                break;
	            }
	        }
	        // The override is cleared in every case, so getCurSIPId and getStatusIcon afterwards
	        // report the default entry.
	        CSS.clearStatus();
	        // When the default is not in the list, the first entry is used and the masks are
	        // rewritten to describe it, as in createSwitchCircle.
	        if ( mSwitchPosition == -1 ){
	            Log.i( TAG, "default setting missed" );
	            mSwitchPosition = 0;
	            switchPair sp_t = mSwitchSIPList.get( mSwitchPosition );
	            mSIPSelectDef = ( 1 << sp_t.sip );
	            mEIMELangSelectDef = ( 1 << sp_t.lang );
	        }
		}
	}
	
	/**
	 * Runs the content-type logic, then pushes the chosen entry's settings: for id 5 the Cangjie
	 * quick-mode preference, and otherwise the shared language.
	 */
	public int getContentSensitiveSIP( int contentType, int orientation ) {
		Log.i( TAG, "contentType - " + contentType + " orientation - " + orientation );

		int ret = getContentSensitiveSIPInternal( contentType, orientation );
		// Only a CS_ON override is used here; under CS_UNKONWN or CS_OFF the user's entry supplies
		// the lang value.
		if( ret == 5 ) {
			int type = mSwitchSIPList.get( ( CSS.mStatus == CS_State.CS_ON )? CSS.mPosition : mSwitchPosition ).lang;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( mHTCIMMService.getBaseContext() );
            Resources r = mHTCIMMService.getBaseContext().getResources();
            sp.edit().putBoolean( r.getString( R.string.changjei_settings_normal_quick_mode ), type == 0 ).commit();
		}
		else {
			mData.mLanguage = mSwitchSIPList.get( ( CSS.mStatus == CS_State.CS_ON )? CSS.mPosition : mSwitchPosition ).lang;
		}
		Log.i( TAG, "getContentSensitiveSIP, ret - " + ret );    
		
		return ret;
	}
	
	/**
	 * Chooses or clears the override from the field's content type, then returns the resulting SIP
	 * id through getCurSIPId.
	 */
	private int getContentSensitiveSIPInternal( int contentType, int orientation ) {

		mData = mHTCIMMService.getShareData();
		// The shared data is re-fetched first, because the branches below read its input field
		// attribute.
		mData.mForceUpdateSIP = false;
	
        switch ( contentType ){
    		case 2:
    		case 5:
            case 11:
            case 17:
            case 21:
    		    Log.i( TAG, "getContentSensitiveSIPInternal, contentType - " + contentType  );
                CSS.mStatus = CS_State.CS_ON;
                switchPair sp = mSwitchSIPList.get( mSwitchPosition );
                // keep the current entry if it is an EIME language other than 17, 6 and 14
                if ( sp.sip != 0 || sp.lang == 17 || sp.lang == 6 || sp.lang == 14 ) {
		            // When the current entry is not kept, bit 0 of the Latin language mask selects
		            // a search for the first entry with lang 0; without it, the first SIP 0 entry
		            // is used. If nothing matches, mPosition keeps its earlier value.
		            int s = mSwitchSIPList.size();
                    if ( ( mEIMELangSelect & 1 ) != 0 ) {
			            for ( int i = 0; i < s; i++ ) {
						    if ( mSwitchSIPList.get( i ).lang == 0 ) {        				
							    CSS.mPosition = i;
							    break;
							}
						}
					}
					else {
						for ( int i = 0; i < s; i++ ) {
						    if ( mSwitchSIPList.get( i ).sip == 0 ) {
							    CSS.mPosition = i;
							    break;
						    }
					    }
					}
                }
                else {
                	CSS.mPosition = mSwitchPosition;
                }
		        break;
            
			// Content type 12 sets CS_UNKONWN only when the field's input type is 0, and keeps an
			// existing override position, otherwise it adopts the user's entry; any other field
			// clears the override.
			case 12:
    		    Log.i( TAG, "getContentSensitiveSIPInternal, unknown " );   
                if ( ( mData.mForceUpdateSIP == false ) && ( mData.mInputFieldAttribute != null && mData.mInputFieldAttribute.inputType == 0 ) ) {
                	CSS.mStatus = CS_State.CS_UNKONWN;
                	if ( CSS.mPosition == -1 ) {
                		CSS.mPosition = mSwitchPosition;
                	}
                }
                else {
                    CSS.clearStatus();
                }
                break;
			
			// Content type 18 forces a Latin entry: the current one if it is already SIP 0,
			// otherwise the first SIP 0 entry in the list.
			case 18:
    		    Log.i( TAG, "getContentSensitiveSIPInternal, contentType - " + contentType  );
                CSS.mStatus = CS_State.CS_ON;
                switchPair spair = mSwitchSIPList.get( mSwitchPosition );
                if ( spair.sip == 0 ) {
                	CSS.mPosition = mSwitchPosition;
                }
                else {
                    int s = mSwitchSIPList.size();
                    for ( int i = 0; i < s; i++ ) {
                        if ( mSwitchSIPList.get( i ).sip == 0 ) {
                            CSS.mPosition = i;
                            break;
                        }
                    }
                }
                break;

			// All other content types drop the override, so the user's own entry applies again.
			default:
    		    Log.i( TAG, "getContentSensitiveSIPInternal, default " );   
	    		CSS.clearStatus();
	    		break;
		}

        int ret = getCurSIPId();
		
		Log.i( TAG, "CSS.mPosition - " + CSS.mPosition );    
		Log.i( TAG, "CSS.mStatus - " + CSS.mStatus );    
		Log.i( TAG, "mSwitchPosition - " + mSwitchPosition );    
		Log.i( TAG, "getContentSensitiveSIPInternal, ret - " + ret );    
		return ret;
	}
	
    /**
     * Writes default selection masks into preferences when any of them is missing, and writes
     * default masks when either default key is missing; keys that are present are otherwise left
     * alone.
     */
    public static void LoadDefaultList( Context context ) {
        if ( context != null ) {
            Resources r = context.getResources();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( context );

            if ( sp != null && r != null ) {
                String mSIPSwitchKey = r.getString( R.string.hwkb_switch_sips );
                String mEIMELangKey = r.getString( R.string.hwkb_switch_langs );
                String mCANGJIEKey = r.getString( R.string.hwkb_switch_cangjie );

                int mSIPSelect = sp.getInt( mSIPSwitchKey, -1 );
                int mEIMELangSelect = sp.getInt( mEIMELangKey, -1 );
                int mCANGJIESelect = sp.getInt( mCANGJIEKey, -1 );
                Log.w( TAG, "LoadDefaultList   mSIPSelect - " + mSIPSelect + " mEIMELangSelect - " + mEIMELangSelect );

                // If any one of the three selection keys is missing, all three are rebuilt from
                // the mapping and overwritten together.
                if ( mSIPSelect == -1 || mEIMELangSelect == -1 || mCANGJIESelect == -1 ) {

                	int mSipSelectNew = 0;
                	int mEimeLangSelectNew = 0;
                	int mCangjieSelectNew = 0;

                	// The mapping is a ";"-separated list of "sip-lang" pairs, for example
                	// "0-0;0-2;3-1;1-0" gives SIP mask 11, Latin mask 5 and Cangjie mask 2.
                	String lang_mapping = SIPSwitcherData.getInputMethodMapping();
                	Pattern pattern = Pattern.compile( ";" ); 
                	Pattern pattern2 = Pattern.compile( "-" ); 
                	Log.w( TAG, "loadSettingTest  " + lang_mapping );    
                	String [] langs = pattern.split( lang_mapping );
                	for ( String each : langs ) {
                		String [] sip_lang = pattern2.split( each );
                		mSipSelectNew = mSipSelectNew | ( 1 << Integer.valueOf( sip_lang[0] ).intValue() );
                		// Only SIP 0 pairs add Latin language bits, and only SIP 3 pairs add
                		// Cangjie mode bits; other pairs add just their SIP bit.
                		if ( Integer.valueOf( sip_lang[0] ).intValue() == 0 ) { // EIME
                			mEimeLangSelectNew = mEimeLangSelectNew | ( 1 << Integer.valueOf( sip_lang[1] ).intValue() );
                		} else if ( Integer.valueOf( sip_lang[0] ).intValue() == 3 ) { // CANGJIE
                			mCangjieSelectNew = mCangjieSelectNew | ( 1 << Integer.valueOf( sip_lang[1] ).intValue() );
                		}
                	}

                	Log.i( TAG, "mSIPSelect - " + mSipSelectNew + "mEIMELangKey - " + mEIMELangKey ); 
                	sp.edit().putInt( mSIPSwitchKey , mSipSelectNew ).putInt( mEIMELangKey , mEimeLangSelectNew ).putInt( mCANGJIEKey , mCangjieSelectNew ).commit();
                }
                // we should do the similar thing for default;
                String mSIPSwitchKeyDef = r.getString( R.string.hwkb_switch_sips_def );
                String mEIMELangKeyDef = r.getString( R.string.hwkb_switch_langs_def );
                
                String def_input = SIPSwitcherData.getDefInputMethod();
                String[] sip_lang = Pattern.compile( "-" ).split( def_input );

                int mSIPSelectDef = sp.getInt( mSIPSwitchKeyDef, -1 );
                int mEIMELangSelectDef = sp.getInt( mEIMELangKeyDef, -1 );

                // A missing default is rebuilt from the "sip-lang" default input method, for
                // example "3-0" stores 8 and 1.
                if ( mSIPSelectDef == -1 || mEIMELangSelectDef == -1 ) {
                	mSIPSelectDef = ( 1 << Integer.valueOf( sip_lang[0] ).intValue() );
                	mEIMELangSelectDef = ( 1 << Integer.valueOf( sip_lang[1] ).intValue() );
                	sp.edit().putInt( mSIPSwitchKeyDef , mSIPSelectDef ).putInt( mEIMELangKeyDef , mEIMELangSelectDef ).commit();
                }
            }
        }
    }
	
}
