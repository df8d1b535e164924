/*
 * Builds the keyboard language-switch screen: one checkbox per Latin locale and one per Chinese
 * input method the CID data enables, then ticks them from two integer bit masks kept in the
 * default shared preferences. Bit 0 of the SIP mask stands for the Latin group, whose per-locale
 * choice lives in a second mask, and bits 1 to 5 stand for Chinese methods. A click sets
 * modifiedFlag, and the next pause rebuilds both masks from the checkboxes, commits them, raises
 * MODIFIED and calls SIPSwitcher.listItemCheck. initSSList2, onPause2 and getDefaultSIP form a
 * variant that shows a single Chinese checkbox in place of the five.
 */
package com.htc.android.htcime.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.CIDCustomizeUtil;
import com.htc.android.htcime.util.SIPSwitcher;
import com.htc.android.htcime.util.SIPUtils;
import com.htc.preference.HtcCheckBoxPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceCategory;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

public class KeyboardSettingsSSSettings extends HtcPreferenceActivity
                                        implements HtcPreference.OnPreferenceChangeListener {
    private boolean DEBUG = false;
    private final String TAG = "KeyboardSettingsSSSettings";
    /**
     * Chinese-method checkbox keys are this prefix plus the bit index 1 to 5, so findPreference
     * maps a box back to its bit in the SIP mask.
     */
    private final String KEY_PRE_SIPS = "SS_SIPS_"; 
    /**
     * Latin checkbox keys are this prefix plus the locale's bit index from column 1 of
     * HTCIMMData.mSettingsLocaleData; only indices 0 to 18 are read back.
     */
    private final String KEY_PRE_LATIN = "SS_LATIN_";

    private String mSIPSwitchKeyList;
    private String mSIPSwitchKey;
    private String mLatinLangKey;
    /**
     * Zero means nothing to save; onPreferenceTreeClick sets it to 3 and each pause resets it.
     */
    private int modifiedFlag = 0;
    private HtcPreferenceCategory mSIPSwitchlist;
    private CIDCustomizeUtil mCustomUtil = null;
    private boolean ShowL = false;
    /**
     * Bit mask of the methods to list; it starts at 1 so the Latin group (bit 0) is always
     * offered, and initSSList adds the CID result.
     */
    private int mSupportSIPs = 1;
    /**
     * Names split from the CID "total_list", filled by loadZHSIPfromCID.
     */
    private String[] mSipItem = null;
    private boolean mIsLatinSupport = true;
    private boolean mIsZhSupport = false;
    /**
     * Key of the single Chinese checkbox used by initSSList2 and onPause2.
     */
    private final String KEY_ZH = "SS_ZH";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.keyboard_settings_ss_settings);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // The keys must be read before initSSList, which looks up the category and the stored
        // masks by them.
        getKey();
        SIPUtils.defaultSIPSwitchLoader(this.getBaseContext());
        initSSList();
    }

    /**
     * Resolves three names from string resources: the category holding the checkboxes and the
     * preference names of the SIP mask and the Latin mask.
     */
    private void getKey() {
        mSIPSwitchKeyList = getResources().getString(R.string.keyboard_sipswitch_settings_list);
        mSIPSwitchKey = getResources().getString(R.string.keyboard_sipswitch_settings_sips);
        mLatinLangKey = getResources().getString(R.string.keyboard_sipswitch_settings_eime_langs);
    }

    /**
     * The box is non-persistent, so it stores nothing itself; onPause1 folds its state into the
     * SIP mask. It starts unchecked until initSSList applies the stored mask.
     */
    private HtcCheckBoxPreference genSIPsCheckBoxPreference(int i, String title) {
        if(DEBUG) Log.i("RRRLOG", "genSIPsCheckBoxPreference, i = " + i + ", title = " + title);
        HtcCheckBoxPreference cb = new HtcCheckBoxPreference(this);
        cb.setKey(KEY_PRE_SIPS + i);
        cb.setTitle(title);
        cb.setChecked(false);
        cb.setPersistent(false);
        return cb;
    }
    
    /**
     * Same pattern as genSIPsCheckBoxPreference, but i is the locale's bit in the Latin mask.
     */
    private HtcCheckBoxPreference genLatinLangCheckBoxPreference(int i, String title) {
        if(DEBUG) Log.i("RRRLOG", "genCheckBoxPreference, i = " + i + ", title = " + title);
        HtcCheckBoxPreference cb = new HtcCheckBoxPreference(this);
        cb.setKey(KEY_PRE_LATIN + i );
        cb.setTitle(title);
        cb.setChecked(false);
        cb.setPersistent(false);
        return cb;
    }

    /**
     * Ticks SS_LATIN_i exactly when bit i of the mask is set, for i from 0 to 18, and skips
     * indices that have no checkbox. With the default mask 7 the boxes for indices 0, 1 and 2 are
     * ticked and all others cleared.
     */
    private void setLatinLangCheckBoxPreference(int eime_langs) {
        for(int i = 0; i < 19; i++) {
            HtcCheckBoxPreference cb = (HtcCheckBoxPreference)findPreference(KEY_PRE_LATIN + i);
            if ((eime_langs & (1 << i)) != 0) {
                if (cb != null)
                    cb.setChecked(true);
            } else {
                if (cb != null)
                    cb.setChecked(false);
            }
        }
    }
    
    /**
     * Sums SIPSwitcher.getZHSIPShift over each name in the CID "total_list", falling back to a
     * four-name list when the entry is null or empty. Handwriting counts only when its own CID
     * entry is "yes", which also sets HTCIMMData.mIsEnableHandWriting. It also stores mCustomUtil,
     * which getDefaultSIP later reads.
     */
    private int loadZHSIPfromCID() {
        int ret = 0;
        
        mCustomUtil = new CIDCustomizeUtil(this, "system_InputMethod");
        if (mCustomUtil != null) {
            String total = mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", "total_list");
            if ((total == null) || "".equalsIgnoreCase(total)) {
                total = "ZuhYin;CangJie;PinYin;Stroke;";
                mSipItem = total.split(";");
            } else {
                mSipItem = total.split(";");
                // A value made only of semicolons, such as ";;", splits to an empty array, and the
                // method then returns 0.
                if (mSipItem.length == 0) {
                    Log.e(TAG, "CID format error, not support");
                    return ret;
                }
            }
            
            for (int j = 0; j < mSipItem.length; j++) {
                if (mSipItem[j].equalsIgnoreCase("Handwriting") ) {
                    if("yes".equalsIgnoreCase(mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", mSipItem[j]))) {
                        ret += SIPSwitcher.getZHSIPShift(mSipItem[j]);
                        HTCIMMData.mIsEnableHandWriting = true;
                    }
                } else {
                    ret += SIPSwitcher.getZHSIPShift(mSipItem[j]);
                }
            }
        }    
            
        return ret;
    }
    
    /**
     * Any click marks the screen modified, so the next pause writes the masks. The value 3 is the
     * level raised under "MODIFIED".
     */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,
            HtcPreference preference) {
        modifiedFlag = 3;
        return true;
    }

    /**
     * Returns true for every change; the masks are saved from modifiedFlag on pause, not here.
     */
    public boolean onPreferenceChange(HtcPreference preference, Object newValue) {
        return true;
    }

    @Override
    public void onPause() {
        // The masks are written before the superclass pause runs.
        onPause1();
        super.onPause();
    }
    
    /**
     * Runs only when a click has set modifiedFlag. Bit 0 of the SIP mask is set when any Latin box
     * is ticked, and bit i is set for each ticked SS_SIPS_i. For example, ticking Latin indices 0
     * and 2 plus SS_SIPS_3 gives latin_langs 5 and sip_switch 1 + 8 = 9.
     */
    private void onPause1() {
        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());

        do {
            // When no preferences are available, the break skips the rest, including the reset of
            // modifiedFlag.
            if (sp == null)
                break;

            if (modifiedFlag > 0) {
                int latin_langs = 0x0;  //Latin language selection
                int sip_switch = 0x0;   //Language switch , should be at least one
                
                for (int i = 0; i < 6; i++) {
                    if (i == 0) {
                        for(int j = 0; j < 19; j++) {
                            HtcCheckBoxPreference cb = (HtcCheckBoxPreference) findPreference(KEY_PRE_LATIN + j);
                            if (cb != null) {
                                if (cb.isChecked()) {
                                    latin_langs += (1 << j);
                                }
                            }                            
                        }
                        if(latin_langs != 0) {
                            sip_switch += (1 << (i));
                        }
                    } else {                        
                        HtcCheckBoxPreference cb = (HtcCheckBoxPreference) findPreference(KEY_PRE_SIPS + i);
                        if (cb != null) {
                            if (cb.isChecked()) {
                                sip_switch += (1 << i);
                            }
                        }
                    }
                }

                if(DEBUG) Log.i("RRRLOG", "onPause,eime_langs - " + latin_langs + " sip_switch - " + sip_switch);
                
                // With nothing ticked, both masks become 1, so Latin with locale index 0 stays
                // enabled; a Chinese-only choice is stored with bit 0 clear.
                if ((latin_langs == 0) && (sip_switch == 0)) {
                    latin_langs++;
                    sip_switch++;
                }

                sp.edit().putInt(
                        mLatinLangKey,
                        latin_langs)
                        .putInt(mSIPSwitchKey, sip_switch).commit();
                // Only raises the stored level, so a 4 from the calibration reset survives.
                if (sp.getInt("MODIFIED", 0) < modifiedFlag)
                    sp.edit().putInt("MODIFIED", modifiedFlag).commit();
                SIPSwitcher.listItemCheck(getBaseContext());
            }
            // The flag is reset even when nothing was written, so a later pause without clicks
            // leaves the stored masks alone.
            modifiedFlag = 0;

        } while (false);
    }

    /**
     * Builds the checkbox list, then applies the stored masks. If the CID shifts sum to 6,
     * mSupportSIPs becomes 7, giving the Latin locale boxes plus boxes titled zh_type[0] and
     * zh_type[1].
     */
    private void initSSList() {
        mSIPSwitchlist = (HtcPreferenceCategory) findPreference(mSIPSwitchKeyList);
        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());

        mSupportSIPs += loadZHSIPfromCID();

        if(ShowL){
            mSupportSIPs = 0x3D;
        }
        
        if(DEBUG) Log.i("RRRLOG", "mSupportSIPs - " + mSupportSIPs);
        
        String[] zh_type = getBaseContext().getResources().getStringArray(R.array.kb_zh_input_type_entries);
        for (int i = 0; i < 6; i++) {
            if ((mSupportSIPs & (1 << i)) != 0) {
                if(i == 0) {
                    // Adds one Latin box per locale row: column 1 is parsed as its bit index and
                    // column 0 is its title.
                    for(int j = 0; j < HTCIMMData.mSettingsLocaleNumber; j++) {
                        mSIPSwitchlist.addPreference(genLatinLangCheckBoxPreference(Integer.valueOf(HTCIMMData.mSettingsLocaleData[j][1]), 
                                                                                    HTCIMMData.mSettingsLocaleData[j][0]));
                    }                        
                } else {                    
                    // Titles come from kb_zh_input_type_entries, indexed one below the bit, so
                    // that array needs at least i entries for each set bit i.
                    mSIPSwitchlist.addPreference(genSIPsCheckBoxPreference(i, zh_type[i-1]));
                }                
            }
        }

        do {
            // Without stored values, the SIP mask defaults to 1 (Latin only) and the Latin mask to
            // 7 (locale indices 0 to 2).
            int sips = sp.getInt(mSIPSwitchKey, 1);
            int latin_langs = sp.getInt(mLatinLangKey, 7);
            
            if(DEBUG) Log.i("RRRLOG", "eime_langs - " + latin_langs + " , sip_switch = " + sips);

            for (int i = 0; i < 6; i++) {
                // Latin boxes are ticked only if bit 0 is set; otherwise they keep the unchecked
                // state they were created with.
                if ((sips & (1 << i)) != 0) {
                    if(i == 0) {
                        setLatinLangCheckBoxPreference(latin_langs);
                    } else {
                         HtcCheckBoxPreference cb = (HtcCheckBoxPreference) findPreference(KEY_PRE_SIPS + i);
                         if (cb != null)
                             cb.setChecked(true);
                    }
                }
            }    
        } while(false);
    }
    
    /**
     * Shows every Latin locale box plus, when the CID enables any Chinese method, one Chinese
     * checkbox. That box is ticked if any of bits 1 to 5 is set in the stored SIP mask, so a
     * stored mask of 9 ticks it.
     */
    private void initSSList2() {
        mSIPSwitchlist = (HtcPreferenceCategory) findPreference(mSIPSwitchKeyList);
        //clear the category title
        mSIPSwitchlist.setTitle("");
        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // This call also stores mCustomUtil, which onPause2 needs through getDefaultSIP.
        mIsZhSupport = ((loadZHSIPfromCID() > 0) ? true : false);

        Log.i("RRRLOG", "mSupportSIPs - " + mSupportSIPs);

        if(mIsLatinSupport) {
            for(int j = 0; j < HTCIMMData.mSettingsLocaleNumber; j++) {
                mSIPSwitchlist.addPreference(genLatinLangCheckBoxPreference(Integer.valueOf(HTCIMMData.mSettingsLocaleData[j][1]), 
                                                                            HTCIMMData.mSettingsLocaleData[j][0]));
            }   
        }        
        
            int sips = sp.getInt(mSIPSwitchKey, 1);
            int latin_langs = sp.getInt(mLatinLangKey, 7);
            
            Log.i("RRRLOG", "eime_langs - " + latin_langs + " , sip_switch = " + sips);
            boolean checkChinese = false;
            for (int i = 0; i < 6; i++) {
                if ((sips & (1 << i)) != 0) {
                    if(i == 0) {
                        setLatinLangCheckBoxPreference(latin_langs);
                    } else {
                         checkChinese = true;
                    }
                }
            }
            if(mIsZhSupport) {
                HtcCheckBoxPreference cb = new HtcCheckBoxPreference(this);
                cb.setKey(KEY_ZH);
                cb.setTitle(getBaseContext().getResources().getString(R.string.keyboard_ss_settings_chinese));
                cb.setChecked(false);
                cb.setPersistent(false);
                mSIPSwitchlist.addPreference(cb);
                
                if (cb != null) {
                    if(checkChinese) {                                 
                        cb.setChecked(true);
                    } else {
                        cb.setChecked(false);
                    }
                }
            }
    }
    
    /**
     * Pairs with initSSList2. The Latin mask is rebuilt as in onPause1, and a ticked Chinese box
     * adds the shift of the keyboard type stored under keyboard_types_map, or of getDefaultSIP
     * when none is stored. MODIFIED is overwritten with modifiedFlag rather than only raised.
     */
    private void onPause2() {
        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());

        do {
            if (sp == null)
                break;

            if (modifiedFlag > 0) {
                int latin_langs = 0x0;  //Latin language selection
                int sip_switch = 0x0;   //Language switch , should be at least one
                
                for(int j = 0; j < 19; j++) {
                    HtcCheckBoxPreference cb = (HtcCheckBoxPreference) findPreference(KEY_PRE_LATIN + j);
                    if (cb != null) {
                        if (cb.isChecked()) {
                            latin_langs += (1 << j);
                        }
                    }                            
                }
                if(latin_langs != 0) {
                    sip_switch += (1 << (0));
                }
                if(mIsZhSupport) {                    
                    HtcCheckBoxPreference cb = (HtcCheckBoxPreference) findPreference(KEY_ZH);
                    if (cb != null) {
                        if (cb.isChecked()) {
                            // getDefaultSIP is evaluated before the lookup even when a value is
                            // stored, so mCustomUtil must already be set.
                            int selectSip = sp.getInt(getResources().getString(R.string.keyboard_types_map), 
                                                    getDefaultSIP());
                            Log.i("RRRLOG", "selectSip - " + selectSip);
                            sip_switch += SIPSwitcher.getZHSIPShift(selectSip);
                        }
                    }
                }  
                
                Log.i("RRRLOG", "onPause,eime_langs - " + latin_langs + " sip_switch - " + sip_switch);
                
                // Whenever bit 0 is clear, the Latin mask is replaced by 1 and bit 0 is set, so
                // Latin with locale index 0 stays enabled; a Chinese-only shift of 4 would be
                // stored as sip_switch 5.
                if ((sip_switch & 1)==0) {
                    Log.i("RRRLOG", "no latin been selected!");
                    latin_langs = 1;
                    sip_switch++;
                }

                sp.edit().putInt(
                        mLatinLangKey,
                        latin_langs)
                        .putInt(mSIPSwitchKey, sip_switch)
                        .putInt("MODIFIED", modifiedFlag).commit();
            }
            modifiedFlag = 0;

        } while (false);
    }    

    /**
     * Reads the CID default keyboard type and maps it with zhInputMap. A missing or empty entry
     * gives 10, and Handwriting is treated as ZuhYin, so it also gives 10.
     */
    private int getDefaultSIP() {
        int ret = 10;
        String default_sip = mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "default_IME_keyboard_type", "default");

        if (default_sip != null && !default_sip.equalsIgnoreCase("")) {
            Log.i("RRRLOG", "getDefaultSIP() default_sip - " + default_sip);
            if ("Handwriting".equalsIgnoreCase(default_sip)) {
                default_sip = "ZuhYin";
            }
            ret = zhInputMap(default_sip);
            Log.i("RRRLOG", "getDefaultSIP() - ret - " + ret);

        }
        return ret;
    }
    
    /**
     * Case-insensitive table from name to code; Handwriting and any unknown name give 17.
     */
    private int zhInputMap(String s) {
        int ret = 17;
        Log.i("RRRLOG", "zhInputMap - s - " + s);
        if (s.equalsIgnoreCase("Handwriting")) {
            ret = 17;
        } else if (s.equalsIgnoreCase("ZuhYin")) {
            ret = 10;
        } else if (s.equalsIgnoreCase("CangJie")) {
            ret = 8;
        } else if (s.equalsIgnoreCase("PinYin")) {
            ret = 12;
        } else if(s.equalsIgnoreCase("Stroke")) {
            ret = 14;
        }
        return ret;
    }
}
