/*
 * Shows a screen of checkboxes for choosing input-method entries and Cangjie types, and stores the
 * choices as integer bit masks in the default shared preferences. onCreate resolves the preference
 * keys from string resources, builds the list from the entries the CID customization marks as
 * supported, then restores the checked states from the stored masks. The checkboxes are not
 * persistent, so the stored masks are the only saved state. Any click sets modifiedFlag, and
 * onPause rebuilds the masks from the checkboxes and commits them only when that flag is set.
 */
package com.htc.android.htcime.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.htc.android.htcime.R;
import com.htc.android.htcime.util.CIDCustomizeUtil;
import com.htc.android.htcime.util.SIPSwitcher;
import com.htc.android.htcime.util.SIPSwitcherHWKB;
import com.htc.preference.HtcCheckBoxPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceCategory;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

public class KeyboardSettingsHWKBSSSettings extends HtcPreferenceActivity {

	/**
	 * Gates the lifecycle and mask logging; INFO gates the per-checkbox creation logging.
	 */
	private boolean DEBUG = true;
	private boolean INFO  = false;
	
	private final String TAG = "KeyboardSettingsHWKBSSSettings";
		
	private HtcPreferenceCategory mSIPSwitchlist;

	/**
	 * Checkbox keys are a prefix plus an index: the entry's bit index for SS_SIPS_, or the
	 * position in the Cangjie type array for SS_CANGJIE_.
	 */
	private final String KEY_PRE_SIPS = "SS_SIPS_";
    private final String KEY_PRE_LATIN = "SS_LATIN_";
    private final String KEY_PRE_CANGJIE = "SS_CANGJIE_";
    
	/**
	 * These four keys are read from string resources in getKey, which must run before initSSList
	 * or onPause use them.
	 */
	private String mSIPSwitchKeyList;
	private String mSIPSwitchKey;
    private String mLatinLangKey;
    private String mCANGJIEKey;

	/**
	 * Zero means nothing changed; any click sets it to 2, and a positive value makes onPause save.
	 */
	private int modifiedFlag = 0;

    private CIDCustomizeUtil mCustomUtil = null;
    
    /**
     * When true, initSSList replaces the CID mask with 61 (binary 111101), which enables bits 0,
     * 2, 3, 4 and 5.
     */
    private boolean ShowL = false;
    
	/**
	 * Bit i set means entry i is supported; only bits 0 to 5 are examined.
	 */
	private int mSupportSIPs = 0;

    private String []mSipItem = null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.layout.keyboard_settings_hwss_settings);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER,
							 WindowManager.LayoutParams.FLAG_DITHER);
		getKey();
		
        SIPSwitcherHWKB.LoadDefaultList(getBaseContext());
		initSSList();		
		
	}

    private void getKey(){
        mSIPSwitchKeyList = getResources().getString(R.string.keyboard_sipswitch_settings_list);
        mSIPSwitchKey = getResources().getString(R.string.hwkb_switch_sips);
        mLatinLangKey = getResources().getString(R.string.hwkb_switch_langs);
        mCANGJIEKey = getResources().getString(R.string.hwkb_switch_cangjie);
    }

	/**
	 * The first loop adds checkboxes only for supported bits. The outer if guards the whole
	 * if/else chain, so bits 0 and 1 never get a checkbox, bit 3 expands to one checkbox per
	 * Cangjie type, and other bits use title zh_type[i-1].
	 */
	private void initSSList() {
        mSIPSwitchlist = (HtcPreferenceCategory)findPreference(mSIPSwitchKeyList);
		SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // For Cangjie
        String[] cangjie_type = getBaseContext().getResources().getStringArray(R.array.kb_zh_cangjie_type_entries);
        String[] cangjie_value = getBaseContext().getResources().getStringArray(R.array.kb_zh_cangjie_type_value);
        
        mSupportSIPs = loadZHSIPfromCID();


        //for debugging
        if(ShowL) {
            mSupportSIPs = 61;

        }

        if(DEBUG)
            Log.i(TAG, "mSupportSIPs - " + mSupportSIPs);

		// Load input type list
		String []zh_type = getBaseContext().getResources().getStringArray(R.array.kb_zh_input_type_entries);
        for(int i=0; i < 6; i++){
        	if((mSupportSIPs & (1<<i)) != 0)// supported SIPs from CID
            if(0 == i || 1 == i)// Not show English language
                continue;
                else if(3 == i) {// Cangjie
                    for(int j = 0; j < cangjie_type.length; j++){
                        mSIPSwitchlist.addPreference(genSpecificCheckBoxPreference(KEY_PRE_CANGJIE, j, cangjie_type[j]));
                    }
                } else {
                    mSIPSwitchlist.addPreference(genSIPsCheckBoxPreference(i, zh_type[i-1]));
            }
		}

        // Restore
		int sips = sp.getInt(mSIPSwitchKey, 1);
        if(DEBUG)
            Log.i(TAG," sip_switch = "  + sips);
        for (int i=0; i<6; i++){
            if((((1<<i) & sips) != 0)) {
                // Bit 3 restores from the separate Cangjie mask, defaulting to 1, which checks
                // only SS_CANGJIE_0.
                if(3 == i){
                    int type = sp.getInt(mCANGJIEKey, 1);	
                    setSpecificCheckBoxPreference(KEY_PRE_CANGJIE, type);
                } else {
                    HtcCheckBoxPreference cb = (HtcCheckBoxPreference)findPreference(KEY_PRE_SIPS + i);
                    // Entries that were stored but are no longer supported have no checkbox, so
                    // the lookup returns null and the step is skipped.
                    if(cb!=null)    cb.setChecked(true);
                }
            }
        }
	}

    private HtcCheckBoxPreference genSpecificCheckBoxPreference(String type, int i, String title){
        if(INFO)
            Log.i(TAG, "genCheckBoxPreference, i = " + i + ", title = " + title);

        HtcCheckBoxPreference cb= new HtcCheckBoxPreference(this);
        cb.setKey(type + i);
        cb.setTitle(title);
        cb.setChecked(false);
        // Not persistent, so the checked state is never written under the checkbox key; onPause
        // saves it into the shared masks instead.
        cb.setPersistent(false);
        return cb;
    }
    
    private HtcCheckBoxPreference genSIPsCheckBoxPreference(int i, String title){
        if(INFO)
            Log.i(TAG, "genSIPsCheckBoxPreference, i = " + i + ", title = " + title);

        HtcCheckBoxPreference cb= new HtcCheckBoxPreference(this);
        cb.setKey(KEY_PRE_SIPS + i);
        cb.setTitle(title);
        cb.setChecked(false);
        cb.setPersistent(false);
        return cb;
    }

    /**
     * Applies bit i of flag to the checkbox keyed type+i for i below a per-prefix bound: 24 for
     * Latin, 2 for Cangjie, otherwise 0, so nothing happens. For example, Cangjie with flag 2
     * unchecks SS_CANGJIE_0 and checks SS_CANGJIE_1.
     */
    private void setSpecificCheckBoxPreference(String type, int flag){
        int max = 0;
        
        if(type.equals(KEY_PRE_LATIN))
            max = 24;
        else if(type.equals(KEY_PRE_CANGJIE))
            max = 2;
        
        for (int i = 0; i < max; i++) {
            HtcCheckBoxPreference cb =(HtcCheckBoxPreference)findPreference(type + i);
            
            if((((1<<i) & flag) != 0)) {
                if(cb!=null)    cb.setChecked(true);
            }else
                if(cb!=null)    cb.setChecked(false);
        }
    }
    
    /**
     * Splits the CID "total_list" on semicolons, falling back to a fixed four-name list when the
     * value is null or empty. It then sums getZHSIPShift for each name whose own CID entry equals
     * "yes", ignoring case, and initSSList treats the sum as a bit mask.
     */
    private int loadZHSIPfromCID() {
        int ret = 0;

        mCustomUtil = new CIDCustomizeUtil(this,"system_InputMethod"); //default set
        if(mCustomUtil != null){
            String total;
            total = mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", "total_list");
         
            if(total != null && !"".equalsIgnoreCase(total))
                mSipItem = total.split(";");
            else
                mSipItem = new String("ZuhYin;CangJie;PinYin;Stroke;").split(";");
        
            // String.split drops trailing empty strings, so a total such as ";" yields an empty
            // array and returns 0, meaning nothing is supported.
            if(mSipItem.length == 0)  {
                Log.e(TAG, "CID format error, not support");
                return ret;
            }
    
            for(int j=0;j<mSipItem.length;j++){
                if("yes".equalsIgnoreCase(mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", mSipItem[j])))
                    ret += SIPSwitcher.getZHSIPShift(mSipItem[j]);
            }
        }
        return ret;
    }

    
	public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,
			HtcPreference preference) {
		// Every click counts as a change, even one that leaves the checkboxes as they were.
		modifiedFlag = 2;
		return true;
	}
	
	public void onPause() {
		SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if(sp!=null){
			
        	// Bit 0 is always set in both latin_langs and sip_switch. Bit 3 is set only when at
        	// least one Cangjie type is checked, and other bits follow their SS_SIPS_ checkbox.
        	// For example, SS_SIPS_2 plus SS_CANGJIE_1 checked gives sip_switch 1+4+8=13,
        	// cangjie_type 2 and latin_langs 1.
        	if(modifiedFlag > 0) {// save config only when SS is modified
            	int latin_langs = 0;
            	int sip_switch = 0;
            	int cangjie_type = 0;
             
             	// Generate Lang ID           	
            	for (int i=0; i<6; i++) {
            		if(i == 0) {
            			latin_langs+=1 <<i;
            			sip_switch+= 1 <<i;
            		} else if(3 == i) {
                        HtcCheckBoxPreference [] cb = new HtcCheckBoxPreference[2];
                         for(int j = 0; j < 2; j++){
                            cb[j] = (HtcCheckBoxPreference)findPreference(KEY_PRE_CANGJIE + j);
                            if(cb[j] != null && cb[j].isChecked()) {
                                cangjie_type  += 1<<j;
                            }
                         }
 
                         if(cangjie_type != 0)//append Cangjie type when have at least one selected
                             sip_switch += 1 <<i;
                    } else {
                        // Bit 1 never has a checkbox, so the lookup returns null and the bit stays
                        // clear.
                        HtcCheckBoxPreference cb = (HtcCheckBoxPreference)findPreference(KEY_PRE_SIPS + i);               
                        if(cb!=null && cb.isChecked())
                            sip_switch += 1 <<i;
                    }
            	}

            	if(DEBUG)
            		Log.i(TAG,"onPause,eime_langs - " + latin_langs  + " sip_switch - " + sip_switch);

            	if (latin_langs == 0 && sip_switch == 0) {
            		latin_langs += 1 << 0;
        			sip_switch += 1 << 0;
            	}

              	// Save config directly
        		sp.edit().putInt(mLatinLangKey, latin_langs).putInt(mSIPSwitchKey, sip_switch).putInt(mCANGJIEKey, cangjie_type).commit();

             }
        	
        	// Clearing the flag makes a later pause with no new clicks skip the save.
        	modifiedFlag = 0;
             		
        	super.onPause();
    		
		}
	}
	
}
