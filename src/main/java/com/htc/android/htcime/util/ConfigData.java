/*
 * Loads the input method's configuration into static fields of HTCIMMData and into this class's
 * per-type tables, drawing on app resources, Android system settings and the default shared
 * preferences. initSettings is the entry point: it resolves the model ID, reads feature flags and
 * constants from resources, fills the per-type tables and bias defaults, and probes the touch
 * driver. It then sets the "MODIFIED" preference to 4 and calls loadConfigFromSettings. "MODIFIED"
 * works as a reload level: some methods here set it to 1 after changing a preference, and
 * loadConfigFromSettings resets it to 0, reloading more setting groups the higher it was. The
 * remaining helpers read or write single preferences or format and parse lines of the form
 * name=[v1|v2].
 */
package com.htc.android.htcime.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;

import java.io.BufferedWriter;
import java.io.IOException;

public class ConfigData
{
    /**
     * Per-input-type tables with 28 slots, indexed 0 to 27. Being static, they are shared by every
     * ConfigData instance and filled by loadContenSensitiveValue; any slot that method does not
     * assign keeps its previous value, which is Java's default 0 or false unless written
     * elsewhere.
     */
    public static byte[] mPSIPByType = new byte[28];
    public static boolean[] mPWCLViByType = new boolean[28];
    public static byte[] mLSIPByType = new byte[28];
    public static boolean[] mLWCLViByType = new boolean[28];
    public static byte[] mCapitalize = new byte[28];

    private final String TAG = "ConfigData";

    private final boolean DUMPLOG = false;

    /**
     * Pairs a name that may appear in R.string.model_name with the numeric ID stored in
     * HTCIMMData.sModelID.
     */
    private class ModelInfo {
        String model_name;
        int model_id;
        public ModelInfo(String name, int ID) {
            model_name = name;
            model_id = ID;
        }
    };

    /**
     * Lookup table for setModelID; the names are distinct, so the first exact match is the only
     * match.
     */
    private final ModelInfo[] MODEL_NAMES = new ModelInfo[] {
        new ModelInfo("SAPPHIRE", 2),
        new ModelInfo("MEMPHIS", 3),
        new ModelInfo("HERO", 4),
        new ModelInfo("BAHAMAS", 5),
        new ModelInfo("HEROC", 6),
        new ModelInfo("ESPRESSO", 7),
        new ModelInfo("LEGEND", 8),
        new ModelInfo("HALO", 9),
        new ModelInfo("INCREDIBLEC", 10),
        new ModelInfo("BUZZ", 11),
        new ModelInfo("BRAVO", 12),
        new ModelInfo("SUPERSONIC", 13)
    };

    private boolean mIsCSLoadDefault = false;

    /**
     * Size of the mXT9ModuleByType array that loadContenSensitiveValue allocates; it must cover
     * index 27, which that method writes.
     */
    private final int MAXVALUEARRAY = 28;

    /**
     * Matches the model_name resource against MODEL_NAMES by exact, case-sensitive comparison and
     * stores the ID in HTCIMMData.sModelID; for example "HERO" gives 4. If the name is not
     * recognised, it logs an error and restores the value sModelID held before the call.
     */
    private void setModelID(HTCIMEService htcIMM)
    {
        String model_name = htcIMM.getResources().getString(R.string.model_name);
        int default_modelID = HTCIMMData.sModelID;

        // Zero marks "not found"; no table entry uses 0, so the check below can tell a miss from a
        // match.
        HTCIMMData.sModelID = 0;

        for (int which_model=0; which_model<MODEL_NAMES.length; which_model++)
        {
            if (model_name.compareTo(MODEL_NAMES[which_model].model_name) == 0)
            {
                HTCIMMData.sModelID = MODEL_NAMES[which_model].model_id;
                break;
            }
        }

        if (HTCIMMData.sModelID == 0) {
            Log.e(TAG, "R.string.model_name (" + model_name + ") can not be recognized!");
            HTCIMMData.sModelID = default_modelID;
        }

        // these models skip the tutorial
        switch (HTCIMMData.sModelID)
        {
            // For IDs 3, 5 and 7 the TutorialPlayed preference is written with commit, which
            // persists synchronously, on every initSettings call.
            case 3:
            case 5:
            case 7:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(htcIMM.getBaseContext());
                pref.edit().putInt("TutorialPlayed", 1).commit();
                break;
            default:
                break;
        }
    }

    /**
     * Copies boolean feature switches from resources into HTCIMMData. initSettings runs this
     * before loadContenSensitiveValue, which reads sFeature_XT9ACmodule, and before the
     * touch-driver probe, which may clear sFeature_Fake_MultiTouch_Enable.
     */
    void loadFeaturesConfig(HTCIMEService htcIMM)
    {
        Resources res = htcIMM.getResources();

        HTCIMMData.sFeature_XT9ACmodule = res.getBoolean(R.bool.Feature_XT9ACmodule);
        HTCIMMData.sFeature_LessWordAccuracyImprove = res.getBoolean(R.bool.Feature_LessWordAccuracyImprove);
        HTCIMMData.sFeature_AutoSwitchSpellingCheck = res.getBoolean(R.bool.Feature_AutoSwitchSpellingCheck);
        HTCIMMData.sFeature_VoiceInput_Enable = res.getBoolean(R.bool.Feature_sFeature_VoiceInput_Enable);
        HTCIMMData.sFeature_Tips_Enable = res.getBoolean(R.bool.Feature_Tips_Enable);
        HTCIMMData.sFeature_Fake_MultiTouch_Enable = res.getBoolean(R.bool.Feature_Fake_MultiTouch_Enable);
        HTCIMMData.sFeature_CMCC_Request = res.getBoolean(R.bool.Feature_CMCC_Request);
    }

    void loadConstantValue(HTCIMEService htcIMM)
    {
        Resources res = htcIMM.getResources();

        HTCIMMData.sVibratePeriodMilliSec = res.getInteger(R.integer.GLOBAL_VIBRATE_PERIOD);
    }

    /**
     * Reloads user settings in tiers chosen by "MODIFIED". A value of 0 or a missing value reloads
     * nothing; 1 reloads keyboard type, language and the handwriting SIP data; 2 also reloads
     * spelling, completion, sound and vibration flags; 3 adds the internal-test and vibration
     * tuning values; 4 also reloads the bias parameters. For example, after
     * updateLocaleToSharePrefs stores 1, only the keyboard block runs. sTutored is set at the end
     * in every case.
     */
    public void loadConfigFromSettings(HTCIMEService htcIMM)
    {
        ContentResolver cr = htcIMM.getBaseContext().getContentResolver();
        HTCIMMData htcIMMData = htcIMM.getShareData();
        Resources r = htcIMM.getBaseContext().getResources();

        // Read on every call whatever MODIFIED holds; the flag is true only when the system
        // setting equals 1, and an absent setting reads as 0.
        HTCIMMData.mSIPrecord = ( Settings.System.getInt(cr, "sip_record_mode", 0) == 1 );

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(htcIMM.getBaseContext());
        int mod = pref.getInt("MODIFIED",0);
        String temp1;
        if (mod > 0)
        {
            // Reset before reading, so the same change is not reloaded on later calls until some
            // writer raises the level again.
            pref.edit().putInt("MODIFIED",0).commit();

            {// other settings: sound, vibration, pc/fqwerty settings
                // Runs only for level 2 and above.
                if (mod>1)
                {
                    HTCIMMData.mSpellingCheck = pref.getBoolean(r.getString(R.string.keyboard_ime_settings_pcqwerty_sc), false);
                    // Chained assignment: both completion flags take the same stored value, which
                    // defaults to true.
                    HTCIMMData.mWordComplete =
                    HTCIMMData.mMultitapWordComplete = pref.getBoolean(r.getString(R.string.keyboard_ime_settings_pcqwerty_wc), true);
                    HTCIMMData.mQWERTYPrediction = pref.getBoolean(r.getString(R.string.keyboard_ime_settings_fqwerty_prediction), true);
                    HTCIMMData.mQWERTYSpellingCheck = pref.getBoolean(r.getString(R.string.keyboard_ime_settings_fqwerty_sc), false);
                    HTCIMMData.mSoundFlag = pref.getBoolean(r.getString(R.string.keyboard_ime_settings_others_sound), false);
                    HTCIMMData.mVibrationFlag = pref.getBoolean(r.getString(R.string.keyboard_ime_settings_others_vibration), true);
                }
            }

            //keyboard
            if (mod>0)
            {
                // The keyboard type is stored as a string and parsed with Integer.valueOf, so
                // non-numeric text throws NumberFormatException; the default is "2", the same
                // value isCurrentQWERTYSetting tests for.
                htcIMMData.mPortPrimarySIP = Integer.valueOf(pref.getString(r.getString(R.string.keyboard_types), "2"));

                HTCIMMData.mLanguage = Integer.valueOf(pref.getString(r.getString(R.string.keyboard_language), "0"));

                // load "enabled handwriting SIP list"
                String tmp = pref.getString(r.getString(R.string.cp_keyboard_sip_list), "");
                // The stored list is a comma-separated string of SIP IDs. Each entry is parsed and
                // copied, then 256 is appended and counted, so "9,13" gives [9, 13, 256] with a
                // count of 3. mCPEnableSipList must have room for one slot more than the number of
                // stored entries.
                HTCIMMData.mCPEnableSipListCount = 0;
                if (tmp.length()>0)
                {
                    String list[] = tmp.split(",");
                    HTCIMMData.mCPEnableSipListCount = list.length;
                    for (int i=0; i<HTCIMMData.mCPEnableSipListCount ; i++)
                    {
                        HTCIMMData.mCPEnableSipList[i] = Integer.valueOf(list[i]);
                    }
                    HTCIMMData.mCPEnableSipList[HTCIMMData.mCPEnableSipListCount] = 256;
                    HTCIMMData.mCPEnableSipListCount ++ ;
                }
                else
                {
                    // With no stored list, a fixed list of five entries is used, and it also ends
                    // in 256.
                    HTCIMMData.mCPEnableSipListCount = 5;
                    HTCIMMData.mCPEnableSipList[0] = 9;
                    HTCIMMData.mCPEnableSipList[1] = 11;
                    HTCIMMData.mCPEnableSipList[2] = 13;
                    HTCIMMData.mCPEnableSipList[3] = 15;
                    HTCIMMData.mCPEnableSipList[4] = 256;
                }

                // remember last switched SIP
                HTCIMMData.mCPDefaultSip = pref.getInt(r.getString(R.string.keyboard_types_map), 17);

                // load default languages
                temp1 = pref.getString(r.getString(R.string.cp_keyboard_default_lang), "");
                // An empty string selects 0 here, while the pinyin and stroke languages below
                // default to 1.
                HTCIMMData.mCPLanguage = (temp1.length()==0)?0:Integer.valueOf(temp1);

                temp1 = pref.getString(r.getString(R.string.cp_keyboard_pinyin_default_lang), "");
                HTCIMMData.mCPPYLanguage = (temp1.length()==0)?1 : Integer.valueOf(temp1);

                temp1 = pref.getString(r.getString(R.string.cp_keyboard_stroke_default_lang), "");
                HTCIMMData.mCPSTLanguage = (temp1.length()==0)?1:Integer.valueOf(temp1);
            }

            // internal test
            if (mod>2)
            {
                // Runs only for level 3 and above.
                HTCIMMData.InternalTest_BiasCorrection = pref.getBoolean(r.getString(R.string.keyboard_internal_bias_correction), true);
                HTCIMMData.InternalTest_AnimHint = pref.getBoolean(r.getString(R.string.keyboard_internal_animation_hint), false);
                HTCIMMData.InternalTest_ShowHint = pref.getBoolean(r.getString(R.string.keyboard_internal_show_hint), true);
                HTCIMMData.InternalTest_TouchMovement = pref.getBoolean(r.getString(R.string.keyboard_internal_touch_movement), true);
                HTCIMMData.InternalTest_PostPrediction = pref.getBoolean(r.getString(R.string.keyboard_internal_post_prediction), false);

                HTCIMMData.nonwordVibrateEnable = pref.getBoolean(r.getString(R.string.keyboard_nonword_enable), false);
                // These values are stored as strings and parsed as bytes, so text that is not a
                // number from -128 to 127 throws NumberFormatException.
                HTCIMMData.nonwordVibrateTimes = Byte.valueOf(pref.getString(r.getString(R.string.keyboard_nonword_times),"2"));
                HTCIMMData.nonwordVibratePeriod= Byte.valueOf(pref.getString(r.getString(R.string.keyboard_nonword_period),"2"));

                HTCIMMData.mVibrateKeyUp = pref.getBoolean(r.getString(R.string.kb_vibrate_keyup), false);
                HTCIMMData.mVibrateTimes = Byte.valueOf(pref.getString(r.getString(R.string.kb_vibrate_times),"0"));

                // The default key-vibration period depends on the model: ID 5 defaults to "1" and
                // every other ID to "3". A stored value overrides either default.
                if (HTCIMMData.sModelID == 5)
                        HTCIMMData.mVibratePeriod = Byte.valueOf(pref.getString(r.getString(R.string.kb_vibrate_period),"1"));
                else HTCIMMData.mVibratePeriod = Byte.valueOf(pref.getString(r.getString(R.string.kb_vibrate_period),"3"));

                HTCIMMData.mVibrateSkip = pref.getBoolean(r.getString(R.string.kb_vibrate_skip), true);
                // The stored value is an index into vibrateThreshold, so the default "2" gives
                // 150; valid indexes run from 0 to 5.
                HTCIMMData.mVibrateSkipThreshold = vibrateThreshold[Byte.valueOf(pref.getString(r.getString(R.string.kb_vibrate_skip_threshold),"2")).byteValue()];
            }

            // initSettings always sets level 4, so bias values are read from system settings at
            // every start.
            if (mod>3)
                loadBiasCorrectionParameters(htcIMM);
        }
        HTCIMMData.sTutored = true;
    }

    /**
     * Used on first run, when "MODIFIED" has never been written: it forces level 4 so that every
     * group is loaded with its defaults. loadConfigFromSettings then leaves "MODIFIED" at 0.
     */
    public void loadSystemDBDefault(HTCIMEService htcIMM)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(htcIMM.getBaseContext());
        pref.edit().putInt("MODIFIED", 4).commit();

        loadConfigFromSettings(htcIMM);
        htcIMM.getShareData();

        HTCIMMData.sTutored = true;
    }

    /**
     * Startup sequence, and its order matters. setModelID must run before loadConfigFromSettings,
     * which reads sModelID to choose a vibration default. loadFeaturesConfig must run before
     * loadContenSensitiveValue. initBiasCorrection must fill the bias default arrays before
     * loadBiasCorrectionParameters uses them as fallbacks.
     */
    public void initSettings(HTCIMEService htcIMM)
    {
        setModelID(htcIMM);

        loadFeaturesConfig(htcIMM);
        loadConstantValue(htcIMM);
        loadContenSensitiveValue(htcIMM);
        initBiasCorrection(htcIMM);

        HTCIMMData.mTouchDriverDev = SIPUtils.TouchDriverFileCheck();
        // A negative result from the touch-driver check turns fake multitouch off, even if the
        // resource enabled it.
        if (HTCIMMData.mTouchDriverDev < 0)
        {
            HTCIMMData.sFeature_Fake_MultiTouch_Enable = false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(htcIMM.getBaseContext());
        // -1 means the preference has never been written. Both branches end with a full level-4
        // reload, after which "MODIFIED" is 0.
        int mod = pref.getInt("MODIFIED", -1);
        if (mod == -1)
        {
            loadSystemDBDefault(htcIMM);
        }
        else
        {
            pref.edit().putInt("MODIFIED", 4).commit();
            loadConfigFromSettings(htcIMM);
        }
    }

    /**
     * Skip thresholds selected by the kb_vibrate_skip_threshold preference, at indexes 0 to 5.
     */
    int vibrateThreshold[] = new int[] {50, 100, 150, 200, 250, 300};

    /**
     * Allocates a fresh mXT9ModuleByType of MAXVALUEARRAY entries. Only when sFeature_XT9ACmodule
     * is set does it store 7 at types 2, 5, 17 and 21; every other entry, and the whole array when
     * the feature is off, stays 0. It then writes fixed values into the five static per-type
     * tables.
     */
    private void loadContenSensitiveValue(HTCIMEService htcIMM)
    {
        HTCIMMData immData = htcIMM.getShareData();

        // A new array on each call, so no value from an earlier call survives.
        immData.mXT9ModuleByType = new int[MAXVALUEARRAY];
        if (HTCIMMData.sFeature_XT9ACmodule)
        {
            immData.mXT9ModuleByType[0] = 0;
            immData.mXT9ModuleByType[1] = 0;
            immData.mXT9ModuleByType[2] = 7;
            immData.mXT9ModuleByType[3] = 0;
            immData.mXT9ModuleByType[4] = 0;
            immData.mXT9ModuleByType[5] = 7;
            immData.mXT9ModuleByType[6] = 0;
            immData.mXT9ModuleByType[7] = 0;
            immData.mXT9ModuleByType[8] = 0;
            immData.mXT9ModuleByType[9] = 0;
            immData.mXT9ModuleByType[10] = 0;
            immData.mXT9ModuleByType[11] = 0;
            immData.mXT9ModuleByType[12] = 0;
            immData.mXT9ModuleByType[13] = 0;
            immData.mXT9ModuleByType[14] = 0;
            immData.mXT9ModuleByType[15] = 0;
            immData.mXT9ModuleByType[16] = 0;
            immData.mXT9ModuleByType[17] = 7;
            immData.mXT9ModuleByType[18] = 0;
            immData.mXT9ModuleByType[19] = 0;
            immData.mXT9ModuleByType[20] = 0;
            immData.mXT9ModuleByType[21] = 7;
            immData.mXT9ModuleByType[22] = 0;
            immData.mXT9ModuleByType[23] = 0;
            immData.mXT9ModuleByType[24] = 0;
            immData.mXT9ModuleByType[25] = 0;
            immData.mXT9ModuleByType[26] = 0;
            immData.mXT9ModuleByType[27] = 0;
        }

        // Types 12, 19, 24 and 27 are not assigned in this table, in mPWCLViByType or in
        // mCapitalize.
        mPSIPByType[0] = 2;
        mPSIPByType[1] = 2;
        mPSIPByType[2] = 2;
        mPSIPByType[3] = 2;
        mPSIPByType[4] = 2;
        mPSIPByType[5] = 2;
        mPSIPByType[6] = 2;
        mPSIPByType[7] = 2;
        mPSIPByType[8] = 2;
        mPSIPByType[9] = 2;
        mPSIPByType[10] = 4;
        mPSIPByType[11] = 2;
        mPSIPByType[13] = 2;
        mPSIPByType[14] = 2;
        mPSIPByType[15] = 2;
        mPSIPByType[16] = 2;
        mPSIPByType[17] = 2;
        mPSIPByType[18] = 2;
        mPSIPByType[20] = 6;
        mPSIPByType[21] = 2;
        mPSIPByType[22] = 6;
        mPSIPByType[23] = 3;
        mPSIPByType[25] = 6;
        mPSIPByType[26] = 2;

        mPWCLViByType[0] = true;
        mPWCLViByType[1] = true;
        mPWCLViByType[2] = true;
        mPWCLViByType[3] = true;
        mPWCLViByType[4] = true;
        mPWCLViByType[5] = true;
        mPWCLViByType[6] = true;
        mPWCLViByType[7] = true;
        mPWCLViByType[8] = true;
        mPWCLViByType[9] = true;
        mPWCLViByType[10] = false;
        mPWCLViByType[11] = false;
        mPWCLViByType[13] = false;
        mPWCLViByType[14] = false;
        mPWCLViByType[15] = false;
        mPWCLViByType[16] = false;
        mPWCLViByType[17] = true;
        mPWCLViByType[18] = false;
        mPWCLViByType[20] = true;
        mPWCLViByType[21] = true;
        mPWCLViByType[22] = true;
        mPWCLViByType[23] = false;
        mPWCLViByType[25] = true;
        mPWCLViByType[26] = true;

        // This table and mLWCLViByType assign fewer types: 12, 19, 20, 22, 24, 25 and 27 are not
        // set.
        mLSIPByType[0] = 0;
        mLSIPByType[1] = 0;
        mLSIPByType[2] = 0;
        mLSIPByType[3] = 0;
        mLSIPByType[4] = 0;
        mLSIPByType[5] = 0;
        mLSIPByType[6] = 0;
        mLSIPByType[7] = 0;
        mLSIPByType[8] = 0;
        mLSIPByType[9] = 0;
        mLSIPByType[10] = 2;
        mLSIPByType[11] = 0;
        mLSIPByType[13] = 0;
        mLSIPByType[14] = 0;
        mLSIPByType[15] = 0;
        mLSIPByType[16] = 0;
        mLSIPByType[17] = 0;
        mLSIPByType[18] = 0;
        mLSIPByType[21] = 0;
        mLSIPByType[23] = 1;
        mLSIPByType[26] = 0;

        mLWCLViByType[0] = true;
        mLWCLViByType[1] = true;
        mLWCLViByType[2] = true;
        mLWCLViByType[3] = true;
        mLWCLViByType[4] = true;
        mLWCLViByType[5] = true;
        mLWCLViByType[6] = true;
        mLWCLViByType[7] = true;
        mLWCLViByType[8] = true;
        mLWCLViByType[9] = true;
        mLWCLViByType[10] = false;
        mLWCLViByType[11] = false;
        mLWCLViByType[13] = false;
        mLWCLViByType[14] = false;
        mLWCLViByType[15] = false;
        mLWCLViByType[16] = false;
        mLWCLViByType[17] = true;
        mLWCLViByType[18] = false;
        mLWCLViByType[21] = true;
        mLWCLViByType[23] = false;
        mLWCLViByType[26] = true;

        mCapitalize[0] = 0;
        mCapitalize[1] = 1;
        mCapitalize[2] = 0;
        mCapitalize[3] = 0;
        mCapitalize[4] = 0;
        mCapitalize[5] = 0;
        mCapitalize[6] = 1;
        mCapitalize[7] = 1;
        mCapitalize[8] = 2;
        mCapitalize[9] = 2;
        mCapitalize[10] = 0;
        mCapitalize[11] = 0;
        mCapitalize[13] = 0;
        mCapitalize[14] = 0;
        mCapitalize[15] = 0;
        mCapitalize[16] = 0;
        mCapitalize[17] = 0;
        mCapitalize[18] = 0;
        mCapitalize[20] = 0;
        mCapitalize[21] = 0;
        mCapitalize[22] = 0;
        mCapitalize[23] = 0;
        mCapitalize[25] = 0;
        mCapitalize[26] = 1;
    }

    /**
     * Reads four floats each into mPortBias and mLandBias from system settings, under the
     * KEYBOARD_P_BIAS and KEYBOARD_L_BIAS keys. When a setting is absent it falls back to the
     * matching _DEF entry, so initBiasCorrection must run first for the resource defaults to
     * apply.
     */
    public void loadBiasCorrectionParameters(HTCIMEService htcIMM)
    {
        ContentResolver cr = htcIMM.getBaseContext().getContentResolver();
        for (int i=0; i<4; i++)
        {
            htcIMM.getShareData().mPortBias[i] = Settings.System.getFloat(cr, HTCIMMData.KEYBOARD_P_BIAS[i], HTCIMMData.KEYBOARD_P_BIAS_DEF[i]);
            htcIMM.getShareData().mLandBias[i] = Settings.System.getFloat(cr, HTCIMMData.KEYBOARD_L_BIAS[i], HTCIMMData.KEYBOARD_L_BIAS_DEF[i]);
        }
    }

    /**
     * getDimension returns each dimension as a float in pixels, scaled for the current display
     * metrics.
     */
    private void initBiasCorrection(HTCIMEService htcIMM)
    {
        Resources res = htcIMM.getBaseContext().getResources();
        HTCIMMData.KEYBOARD_P_BIAS_DEF[0] = res.getDimension(R.dimen.port_bias_x_alpha);
        HTCIMMData.KEYBOARD_P_BIAS_DEF[1] = res.getDimension(R.dimen.port_bias_x_beta);
        HTCIMMData.KEYBOARD_P_BIAS_DEF[2] = res.getDimension(R.dimen.port_bias_y_alpha);
        HTCIMMData.KEYBOARD_P_BIAS_DEF[3] = res.getDimension(R.dimen.port_bias_y_beta);

        HTCIMMData.KEYBOARD_L_BIAS_DEF[0] = res.getDimension(R.dimen.land_bias_x_alpha);
        HTCIMMData.KEYBOARD_L_BIAS_DEF[1] = res.getDimension(R.dimen.land_bias_x_beta);
        HTCIMMData.KEYBOARD_L_BIAS_DEF[2] = res.getDimension(R.dimen.land_bias_y_alpha);
        HTCIMMData.KEYBOARD_L_BIAS_DEF[3] = res.getDimension(R.dimen.land_bias_y_beta);
    }

    /**
     * Stores the language as a string, matching how loadConfigFromSettings parses
     * keyboard_language. It sets "MODIFIED" to 1 in the same commit, so the next reload reads only
     * the keyboard group.
     */
    public void updateLocaleToSharePrefs(Context htcIMMContext, int newLocale)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(htcIMMContext);
        Resources r = htcIMMContext.getResources();
        if (pref != null && r != null)
        {
            pref.edit().putString(r.getString(R.string.keyboard_language), Integer.toString(newLocale)).putInt("MODIFIED",1).commit();
        }
        else
            Log.e(TAG, "Get SharedPrefedrences or Resource fail!");
    }

    /**
     * Builds "[", appends each value followed by "|", then drops the last character to remove the
     * trailing separator; {true, false} gives the line name=[1|0].
     */
    private void writeSingleSettings(BufferedWriter out, String LValue, boolean RValue[])
    {
        String RValueStr = "[";

        for (int i=0; i<RValue.length; i++)
        {
            RValueStr += (RValue[i]?"1":"0") + "|";
        }

        RValueStr = RValueStr.substring(0, RValueStr.length()-1) + "]";

        writeALineToFile(out, LValue, RValueStr);
    }

    /**
     * Same format for bytes, printed as signed decimals: {2, -1} gives name=[2|-1].
     */
    private void writeSingleSettings(BufferedWriter out, String LValue, byte RValue[])
    {
        String RValueStr = "[";

        for (int i=0; i<RValue.length; i++)
        {
            RValueStr += RValue[i]+"|";
        }

        RValueStr = RValueStr.substring(0, RValueStr.length()-1) + "]";
        writeALineToFile(out, LValue, RValueStr);
    }

    /**
     * Single value with no separator: 5 gives name=[5].
     */
    private void writeSingleSettings(BufferedWriter out, String LValue, byte RValue)
    {
        String RValueStr = "[" + RValue + "]";
        writeALineToFile(out, LValue, RValueStr);
    }

    private void writeSingleSettings(BufferedWriter out, String LValue, boolean RValue)
    {
        String RValueStr = "[" + (RValue?"1":"0") + "]";
        writeALineToFile(out, LValue, RValueStr);
    }

    /**
     * Writes one name=value line and ends it with the platform line separator. An IOException is
     * caught and ignored, so this method never throws.
     */
    private void writeALineToFile(BufferedWriter out, String LValue, String RValue)
    {
        try {
            out.write(LValue+"="+RValue);
            out.newLine();
        } catch (IOException e) {
        }
    }

    /**
     * Strips the first and last characters, the brackets, and parses what remains as one integer:
     * "[5]" gives 5. Any text other than a single number throws NumberFormatException.
     */
    private int getValues(String input)
    {
        String retStr = input.substring(1, input.length()-1);
        return Integer.parseInt(retStr);
    }

    /**
     * Strips the brackets and splits on "|". The pipe is escaped because split takes a regular
     * expression. "[2|0|7]" fills output with 2, 0 and 7 and returns 3, so output must hold at
     * least that many entries.
     */
    private int getValues(String input, int[] output)
    {
        String retStr = input.substring(1, input.length()-1);
        String parsedStr[] = retStr.split("\\|");
        for (int i=0; i<parsedStr.length; i++)
        {
            output[i] = Integer.parseInt(parsedStr[i]);
        }
        return parsedStr.length;
    }

    /**
     * True only when stroke_speed_set is exactly 1; an absent value reads as 0.
     */
    public boolean isUserAdjustStrokeSpeed(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return (1 == pref.getInt("stroke_speed_set", 0)) ? true : false;
    }

    /**
     * Stores the flag without checking it and always returns true.
     */
    public boolean setUserAdjustStrokeSpeed(Context context, int flag)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("stroke_speed_set", flag).commit();
        return true;
    }

    /**
     * Accepts levels 0 to 9 inclusive. A level outside that range is not stored, and the method
     * returns false.
     */
    public boolean setStrokeSpeed(Context context, int level)
    {
        boolean ret = false;

        if (0 <= level && 9 >= level)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putInt("handwriting_settings_writing_stroke_speed", level).commit();
            ret = true;
        }
        return ret;
    }

    /**
     * Records the SIP under keyboard_types_map, which loadConfigFromSettings reads into
     * mCPDefaultSip. All three values go in one commit, and "MODIFIED" is set to 1 so the next
     * reload picks the SIP up.
     */
    public boolean setHandWritingData(Context context, int iMMSipId)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        pref.edit().putInt(context.getResources().getString(R.string.keyboard_types_map), iMMSipId)
            .putInt("sip_list_mode_change", 1)
            .putInt("MODIFIED", 1).commit();

        return true;
    }

    /**
     * Reads keyboard_types with the same "2" default as loadConfigFromSettings, so an unset
     * preference returns true. Non-numeric text throws NumberFormatException.
     */
    public boolean isCurrentQWERTYSetting(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        int curSIP = Integer.valueOf(pref.getString(context.getResources().getString(R.string.keyboard_types), "2"));
        return 2 == curSIP;
    }

}
