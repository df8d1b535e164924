/*
 * Builds the hardware-keyboard settings screen's default-input list from bitmasks stored in the
 * default shared preferences, and saves the user's choice back as masks. onCreate resolves the
 * preference keys in getKey, and initDefLangList2 then runs on create and on every resume. It
 * rebuilds the entries only when the enabled input-type, Latin-language or CangJie masks differ
 * from the last build. Each list value is a "type-index" string whose two numbers are bit
 * positions, so list values and the stored default masks convert both ways. A click on the
 * prediction preference or a change of the list raises modifiedFlag, and onPause writes the
 * selected default and a MODIFIED level only when that flag is set.
 */
package com.htc.android.htcime.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.CIDCustomizeUtil;
import com.htc.android.htcime.util.SIPSwitcherData;
import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

import java.util.regex.Pattern;

/**
 * Registers itself as the change listener of the default-language list in initDefLangList2, so
 * list changes arrive in onPreferenceChange.
 */
public class KeyboardSettingsHWKBSettings extends HtcPreferenceActivity implements HtcPreference.OnPreferenceChangeListener{
    /**
     * These flags gate the Log.i output: as set here, DEBUG lines run and INFO lines do not.
     */
    private boolean DEBUG = true;
    private boolean INFO = false;
    private final String TAG = "KeyboardSettingsHWKBSettings";
    
    private String mDefLangKey;
    String mPredictionKey;
    private String mSIPSwitchKey;
    private String mLatinLangKey;
    private String mCANGJIEKey;
    String mSIPSwitchKeyDef;
    String mEIMELangKeyDef;
    String mChineseKeyboardKey;
    
    /**
     * It is 0 while nothing has changed in this session and 2 after a prediction click or a
     * default-list change. onPause merges it into the stored MODIFIED level and then resets it.
     */
    private int modifiedFlag = 0;
    private HtcListPreference mDefLangList;
    private CIDCustomizeUtil mCustomUtil = null;
    
    /**
     * Masks used for the last list build. The starting value -1 makes the first call rebuild,
     * unless a stored mask is itself -1.
     */
    private int mOldSip = -1;
    private int mOldLang = -1;
    private int mOldCangJie = -1;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.keyboard_settings_hwkb_settings);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);        
        // initDefLangList2 reads both values to decide on the label substitution, so they must be
        // set before it runs.
        HTCIMMData.sFeature_CMCC_Request = getResources().getBoolean(R.bool.Feature_CMCC_Request);
        HTCIMMData.mLocaleLanguageNow     = getResources().getConfiguration().locale.getLanguage();
        
        // getKey must come first, because initDefLangList2 reads mDefLangList and the mask keys
        // that getKey fills in.
        getKey();
        initDefLangList2();
    }
    
    @Override
    protected void onResume(){
        // Rebuilds from masks that other screens may have changed while this one was hidden. If
        // the masks are unchanged, the rebuild is skipped.
        initDefLangList2();
        super.onResume();    
    }
    
    /**
     * Resolves every preference key from string resources and looks up the default-language list
     * by its key. mDefLangList is null if the layout has no preference with that key.
     */
    private void getKey(){
        Resources r = getResources();
        mDefLangKey = r.getString(R.string.keyboard_hwkb_def_lang);
        mDefLangList = (HtcListPreference) findPreference(mDefLangKey);
        
        mSIPSwitchKeyDef = r.getString(R.string.hwkb_switch_sips_def);
        mEIMELangKeyDef = r.getString(R.string.hwkb_switch_langs_def);
        
        mPredictionKey = r.getString(R.string.keyboard_ime_settings_hw_fqwerty_prediction);
        mSIPSwitchKey = r.getString(R.string.hwkb_switch_sips);
        mLatinLangKey = r.getString(R.string.hwkb_switch_langs);
        
        mCANGJIEKey = r.getString(R.string.hwkb_switch_cangjie);
        
        mChineseKeyboardKey = r.getString(R.string.keyboard_hwkb_chinese_input_title);
        
    }
    
    /**
     * Reads the masks and labels, counts the entries, fills them in, picks a valid default and
     * then drops the Chinese keyboard entry where needed. Steps 2 to 5 run only when some mask
     * differs from the previous build.
     */
    private void initDefLangList2(){
        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if(sp != null){
        
            // 1. get data
            Resources r = getResources();
            String defaultLatinString[] = r.getStringArray(R.array.keyboard_language_entries);
            String defaultLatinValue[]  = r.getStringArray(R.array.keyboard_language_values);
            // With the CMCC feature on and a Chinese locale, the English Latin label is replaced
            // by a Chinese label before any label lookup.
            if(HTCIMMData.sFeature_CMCC_Request && HTCIMMData.mLocaleLanguageNow.equals("zh")){
                for(int i=0; i<defaultLatinString.length; i++){
                    if(defaultLatinString[i].equals("English")){
                        defaultLatinString[i] = "英文";
                    }
                }
            }
            String defaultZHString[]  = r.getStringArray(R.array.kb_zh_input_type_entries);
            String defaultZHValue[]  = r.getStringArray(R.array.kb_zh_input_type_values_cid);
            String cangjie_type[] = r.getStringArray(R.array.kb_zh_cangjie_type_entries);
            r.getStringArray(R.array.kb_zh_cangjie_type_value);            
            
            // Each int is a bitmask that defaults to 1, meaning bit 0 only. Bit i of sips enables
            // input type i, bit j of latin_langs enables Latin language j, and bit j of
            // cangjie_types enables CangJie variant j.
            int sips = sp.getInt(mSIPSwitchKey, 1);
            int latin_langs = sp.getInt(mLatinLangKey, 1);
            int cangjie_types = sp.getInt(mCANGJIEKey, 1);
            
            if(DEBUG){
                Log.i(TAG, "eime_langs - " + latin_langs + " , sip_switch = " + sips);
            }
            
            // Reselects the value from the stored default masks on every call, whether or not the
            // list is rebuilt. Math.getExponent gives the bit position of a power of two, so
            // stored masks 8 and 1 give "3-0".
            if(mDefLangList != null && mDefLangList.getEntry() != null){
                int sipsDef = sp.getInt(mSIPSwitchKeyDef, 1);
                int latin_langsDef = sp.getInt(mEIMELangKeyDef, 1);
                mDefLangList.setValue(Math.getExponent(sipsDef) + "-" + Math.getExponent(latin_langsDef));
                mDefLangList.setSummary(mDefLangList.getEntry());
            }
            
            if(mOldSip != sips || mOldLang != latin_langs || mOldCangJie != cangjie_types){
                //2. count show list
                int c = 0;
                // Only bits 0 to 5 of sips are read. Type 0 adds one entry per set bit among the
                // low 24 Latin bits, type 3 adds one per set bit among 2 CangJie bits, and any
                // other set type adds one entry. For example, sips 9, latin_langs 5 and
                // cangjie_types 3 give 2 + 2 = 4 entries.
                for(int i=0; i<6; i++){
                    if((1 << i & sips) != 0){
                        if(i == 0){
                            for(int j=0; j<24; j++){
                                if((1 << j & latin_langs) != 0){
                                    c++;
                                }
                            }
                            
                        }else if(3 == i){
                            for(int j=0; j<2; j++){
                                if((1 << j & cangjie_types) != 0){
                                    c++;
                                }
                            }
                            
                        }else{
                            c++;
                        }
                    }
                }
                
                if(DEBUG){
                    Log.i(TAG, "list count - " + c);
                }
                
                //3. set data to list
                String deflang_list[] = new String[c];
                String deflang_list_value[] = new String[c];
                c = 0;
                for(int i=0; i<6; i++){
                    if((1 << i & sips) != 0){
                        if(i == 0){
                            for(int j=0; j<24; j++){
                                if((1 << j & latin_langs) != 0){
                                    // Bit position j is mapped to a language code, and the label
                                    // is taken from the entries array at the position where the
                                    // values array holds that code.
                                    int e = SIPSwitcherData.EIME_LANG_MAPPING.get(j);
                                    int k = 0;
                                    for(String s : defaultLatinValue){
                                        if(Integer.valueOf(s) == e){
                                            deflang_list[c] = new String(defaultLatinString[k]);
                                            break;
                                        }
                                        k ++;
                                    }
                                    // The value encodes the type and the bit position: Latin bit
                                    // 2, for example, gives "0-2".
                                    deflang_list_value[c] = new String("0-" + j);
                                    c++;
                                }
                            }                        

                        }else if(3 == i){
                            for(int j=0; j<2; j++){
                                if((1 << j & cangjie_types) != 0){
                                    deflang_list[c] = new String(cangjie_type[j]);
                                    deflang_list_value[c] = new String("3-" + j);
                                    c++;
                                }
                            }                                                    
                            
                        }else{
                            // Other types look up their type number in the CID value array. The
                            // label is taken one position earlier in the entries array, and the
                            // value always uses bit position 0.
                            for(int j=0; j<defaultZHValue.length; j++){
                                if(Integer.valueOf(defaultZHValue[j]) == i){
                                    deflang_list[c] = new String(defaultZHString[j-1]);
                                    deflang_list_value[c] = new String(i + "-" + 0);
                                    c++;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                if(DEBUG){
                    Log.i(TAG, "c - " + c);
                    for(int i=0; i<deflang_list.length; i++){
                        Log.i(TAG, "deflang_list[i] - " + deflang_list[i]);
                        Log.i(TAG, "deflang_list_value[i] - " + deflang_list_value[i]);
                    }
                }

                mDefLangList.setEntries(deflang_list);
                mDefLangList.setEntryValues(deflang_list_value);
                
                
                // 4. refresh ime setting default value
                String v = mDefLangList.getValue();
                if(INFO){
                    Log.i(TAG, "v - " + v);
                    Log.i(TAG, "mSIPSwitchKeyDef - " + sp.getInt(mSIPSwitchKeyDef, -1));
                    Log.i(TAG, "mEIMELangKeyDef - " + sp.getInt(mEIMELangKeyDef, -1));
                }
                
                
                // When the previous selection is not among the new entries, a replacement is
                // chosen in this order: the entry matching the stored default masks, then on a ZH
                // SKU the first non-Latin entry, then SIPSwitcherData.getDefInputMethod().
                if(mDefLangList.findIndexOfValue(v) == -1){
                    if(DEBUG){
                        Log.i(TAG, "mLPTypes.findIndexOfValue() == -1 ");
                    }
                    
                    int sip_def = sp.getInt(mSIPSwitchKeyDef, -1);
                    int lang_def =  sp.getInt(mEIMELangKeyDef, -1);
                    
                    String def_input = null;
                    // The loop has no break, so the last matching value wins. A stored default of
                    // -1, the value for an absent key, matches no entry.
                    for(String s : deflang_list_value){
                        Pattern pMethod = Pattern.compile("-");
                        String[] list = pMethod.split(s);
                        if(1 << Integer.valueOf(list[0]) == sip_def && 1 << Integer.valueOf(list[1]) == lang_def){
                            def_input = s;
                        }
                    }
                    
                    if(def_input == null && SIPSwitcherData.isZHSKU()){
                        for(String s : deflang_list_value){
                            Pattern pMethod = Pattern.compile("-");
                            String[] list = pMethod.split(s);
                            if(!list[0].equals("0")){
                                def_input = s;
                                break;
                            }
                        }
                    }
                    
                    if(def_input == null){
                        def_input = SIPSwitcherData.getDefInputMethod();
                    }
                    if(DEBUG){
                        Log.i(TAG, "def_input - " + def_input);
                    }
                    mDefLangList.setValue(def_input);
                    String[] sip_lang = Pattern.compile("-").split(def_input);
                    // The chosen value is stored back as masks. For example, "3-1" is stored as 8
                    // and 2. "MODIFIED" is never lowered here, so a level another screen raised
                    // still reaches the input method.
                    sp.edit()
                    .putInt(mSIPSwitchKeyDef, 1 << Integer.valueOf(sip_lang[0]))
                    .putInt(mEIMELangKeyDef, 1 << Integer.valueOf(sip_lang[1]))
                    .putInt("MODIFIED", Math.max(modifiedFlag, sp.getInt("MODIFIED", 0)))
                    .commit();
                }
                
                mDefLangList.setSummary(mDefLangList.getEntry());
                // Registered again on each rebuild, so list changes keep reaching
                // onPreferenceChange.
                mDefLangList.setOnPreferenceChangeListener(this);
                
                // 5. remove Chinese keyboard preference for non-ZH SKU
                if(!SIPSwitcherData.isZHSKU()){
                    HtcPreference ZHKeySettings = (HtcPreference) findPreference(mChineseKeyboardKey);
                    if(ZHKeySettings != null){
                        getPreferenceScreen().removePreference((android.preference.Preference) ZHKeySettings);
                    }
                    else{
                        // After the first rebuild has removed the preference, a later rebuild on a
                        // non-ZH SKU no longer finds it and logs this warning.
                        Log.w(TAG, "HtcPreference of '" + mChineseKeyboardKey + "' not found");
                    }
                }
                // Recorded only after a full rebuild, so later calls skip steps 2 to 5 while the
                // masks stay the same.
                mOldSip = sips;
                mOldLang = latin_langs;
                mOldCangJie = cangjie_types;
            }
        }
    }
    
    /**
     * Builds the same kind of list from SIPSwitcherData.getInputMethodMapping() instead of from
     * stored masks, splitting the mapping on ";" into "type-index" pairs. Unlike initDefLangList2,
     * it writes nothing to preferences when it falls back to the default value.
     */
    private void initDefLangList(){
        // 1. get data
        String defaultLatinString[] = getResources().getStringArray(R.array.keyboard_language_entries);
        String defaultLatinValue[]  = getResources().getStringArray(R.array.keyboard_language_values);
        
        if(HTCIMMData.sFeature_CMCC_Request && HTCIMMData.mLocaleLanguageNow.equals("zh")){
            for(int i=0; i<defaultLatinString.length; i++){
                if(defaultLatinString[i].equals("English")){
                    defaultLatinString[i] = "英文";
                }
            }
        }
        
        String defaultZHString[]  = getBaseContext().getResources().getStringArray(R.array.kb_zh_input_type_entries);
        String defaultZHValue[]  = getBaseContext().getResources().getStringArray(R.array.kb_zh_input_type_values_cid);
        
        // 2. build list from the input method mapping
        String lang_mapping = SIPSwitcherData.getInputMethodMapping();
        Pattern pSemicolon = Pattern.compile(";");
        Pattern pMethod = Pattern.compile("-");
        String total_sip[] = pSemicolon.split(lang_mapping);
        
        String deflang_list[] = new String[total_sip.length];
        String deflang_list_value[] = new String[total_sip.length];
        
        int c = 0;
        for(int i=0; i<total_sip.length; i++){
            String[] sip_lang = pMethod.split(total_sip[i]);
            
            if(DEBUG){
                Log.w(TAG, total_sip[i] + " - sip_lang[0] " + sip_lang[0]);
            }
            
            // For type 0, the index is looked up in the first column of EIME_LANG_MAP_T, and the
            // second column gives the language code whose label is shown.
            if(Integer.valueOf(sip_lang[0]) == 0){
                int[][] input_mapping = SIPSwitcherData.EIME_LANG_MAP_T;
                for(int[] map : input_mapping){
                    if(Integer.valueOf(sip_lang[1]) == map[0]){
                        int j = 0;
                        for(String s : defaultLatinValue){
                            if(Integer.valueOf(s) == map[1]){
                                deflang_list[c] = new String(defaultLatinString[j]);
                                break;
                            }
                            j ++;
                        }
                        deflang_list_value[c] = new String(total_sip[i]);
                        c++;
                        break;
                    }
                }

            }else{
                for(int j=0; j<defaultZHValue.length; j++){
                    // Other types compare the type text against the CID values ignoring case, take
                    // the label one entry earlier, and keep the whole pair text as the value.
                    if(sip_lang[0].equalsIgnoreCase(defaultZHValue[j])){
                        deflang_list[c] = new String(defaultZHString[j-1]);
                        deflang_list_value[c] = new String(total_sip[i]);
                        c++;
                        break;
                    }
                }
            }
        }
        
        if(DEBUG){
            Log.i(TAG, "c - " + c);
            for(int i=0; i<deflang_list.length; i++){
                Log.i(TAG, "deflang_list[i] - " + deflang_list[i]);
                Log.i(TAG, "deflang_list_value[i] - " + deflang_list_value[i]);
            }
        }
        
        
        // 3. set data
        mDefLangList.setEntries(deflang_list);
        mDefLangList.setEntryValues(deflang_list_value);
        
        // 4. refresh ime setting default value
        String v = mDefLangList.getValue();
        if(DEBUG){
            Log.i(TAG, "v - " + v);
        }
        
        if(mDefLangList.findIndexOfValue(v) == -1){
            if(DEBUG){
                Log.i(TAG, "mLPTypes.findIndexOfValue() == -1 ");
            }
            String def_input = SIPSwitcherData.getDefInputMethod();
            if(DEBUG){
                Log.i(TAG, "def_input - " + def_input);
            }
            mDefLangList.setValue(def_input);
        }
        
        mDefLangList.setSummary(mDefLangList.getEntry());
        mDefLangList.setOnPreferenceChangeListener(this);
    }
    
    /**
     * A click on the prediction preference marks the session as modified and returns true to
     * report the click as handled. Any other key returns false.
     */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen, HtcPreference preference) {
        if(INFO){
            Log.i(TAG, "onPreferenceTreeClick - " + preference.getKey());
        }
        if(preference.getKey().equalsIgnoreCase(mPredictionKey)){
            modifiedFlag = 2;
            return true;
        }
        return false;
    }
    
    /**
     * Only the default-language list reacts: its summary becomes the label at the index of the new
     * value. Returning true lets the new value be stored.
     */
    public boolean onPreferenceChange(HtcPreference preference, Object newValue) {
        if(mDefLangKey.equals(preference.getKey())){
            if(INFO){
                Log.i(TAG, "onPreferenceChange() " + preference.getKey());
            }
            mDefLangList.setSummary(mDefLangList.getEntries()[mDefLangList.findIndexOfValue((String)newValue)]);
            modifiedFlag = 2;            
        }
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if(sp != null){
            // Defaults are written here only when this session changed something. MODIFIED is
            // only raised: stored 0 with flag 2 stores 2, stored 3 stays 3.
            if(modifiedFlag>0){
                // The selected value is split back into type and bit position, and both are stored
                // as masks, the same way initDefLangList2 stores them.
                String v = mDefLangList.getValue();
                String[] sip_lang = Pattern.compile("-").split(v);
                if(DEBUG){
                    Log.i(TAG, "onPause() v - " + v + " , sip_lang[0] - " + sip_lang[0] + " , sip_lang[1] - " + sip_lang[1]);
                }
                sp.edit()
                    .putInt(mSIPSwitchKeyDef, 1 << Integer.valueOf(sip_lang[0]))
                    .putInt(mEIMELangKeyDef, 1 << Integer.valueOf(sip_lang[1]))
                    .putInt("MODIFIED", Math.max(modifiedFlag, sp.getInt("MODIFIED", 0)))
                    .commit();
            }
            // Cleared after each pause, so a later pause with no new changes writes nothing.
            modifiedFlag = 0;
        }
    }
}
