/*
 * A preference activity for keyboard settings that picks one of six preference layouts. The choice
 * depends on orientation, on whether the customization data enables any listed input type, and on
 * whether a hardware keyboard is open. onCreate reads the Sense version, the resource keys and the
 * intent extras and runs the loaders; layoutCheck then adds preferences, hooks up the type list in
 * portrait, may trim that list, and runs the language picker. A change to the type list sets
 * modifiedFlag, and onPause writes it under "MODIFIED" only if it exceeds the stored value. When
 * the "fromMenu" extra is true, any preference change closes the activity.
 */
package com.htc.android.htcime.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.CIDCustomizeUtil;
import com.htc.android.htcime.util.SIPUtils;
import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceManager;
import com.htc.preference.HtcPreferenceScreen;

public class KeyboardSettings extends HtcPreferenceActivity 
    implements HtcPreference.OnPreferenceChangeListener {

    private final String TAG = "KeyboardSettings";
    private final boolean DEBUG = false;
	
    /**
     * Static and refreshed on every onCreate; onPreferenceTreeClick reads it to choose the target
     * of the UDB editor.
     */
    public static float sHtcSenseVer = 0;
    private HtcListPreference mLPTypes;

    private String mTypeKey;
    private String mUDBEditorKey;

    /**
     * Taken from the "orientation" extra; if it stays undefined, layoutCheck fills it from the
     * current configuration.
     */
    protected int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    protected boolean mFromMenu = false;
    /**
     * Set to 1 by a portrait type change and reset to 0 in onPause after it is saved.
     */
    private int modifiedFlag = 0;
    private CIDCustomizeUtil mCustomUtil = null;
    private boolean mZHSupport = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        sHtcSenseVer = HTCIMEService.fetchHtcSenseVer();

        // Must come before layoutCheck, which looks up preferences by these keys.
        initKey();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                             WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // Must come before layoutCheck, because the extras decide orientation and the layout.
        getExtraValue();

        cusomizationLoader();

        // isZHSupport, called from layoutCheck, builds a new instance and overwrites this one.
        mCustomUtil = new CIDCustomizeUtil(this, "system_InputMethod");
        
        layoutCheck();
    }

    public void onClick(DialogInterface dialog, int which) {}

    public boolean onPreferenceChange(HtcPreference preference, Object newValue) {
        // The listener is attached only in portrait, and the type key is checked too. The summary
        // comes from the position of the new value in the entry values; for example, values
        // {"1","2"} with newValue "2" show entries[1].
        if ((mOrientation == Configuration.ORIENTATION_PORTRAIT) &&
            mTypeKey.equals(preference.getKey())) {
            mLPTypes.setSummary(mLPTypes.getEntries()[mLPTypes.findIndexOfValue((String)newValue)]);

            modifiedFlag = 1;
        }

        // When opened from a menu, the first change accepted closes the screen.
        if (mFromMenu == true)
            finish();

        return true;
    }

    /**
     * Only the UDB editor preference is handled here; for any other preference this returns false
     * and does nothing else.
     */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen, HtcPreference preference) {
        boolean isHandled = false;

        HtcPreference preference_udb_editor = findPreference(mUDBEditorKey);

        if (preference == preference_udb_editor) {
            Intent intent = preference_udb_editor.getIntent();
            // Below Sense 2.0 the intent gets an explicit target class. Otherwise the intent
            // defined for the preference is used as is, and in both cases the fromMenu flag is
            // forwarded.
            if (sHtcSenseVer < 2.0) {
                intent.setClassName("com.htc.android.htcime", "com.htc.android.htcime.util.UDBEditor");
            }
            intent.putExtra("fromMenu", mFromMenu);
            startActivity(intent);
            isHandled = true;
        }

        return isHandled;
    }

    boolean hasHardwareKB() {
        // A device with any keyboard type other than NOKEYS counts as having a hardware keyboard.
        return (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
    }

    boolean isHardwareKBOpen() {
        // Open means a hardware keyboard is present and not reported as hidden.
        return (hasHardwareKB()
                && (getResources().getConfiguration().hardKeyboardHidden 
                    == Configuration.HARDKEYBOARDHIDDEN_NO));
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp = HtcPreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (sp != null) {
            // The stored flag can only rise: if 1 is stored and modifiedFlag is 1, nothing is
            // written.
            if (modifiedFlag > 0) {
                int oldFlag = sp.getInt("MODIFIED", 0);
                if (oldFlag < modifiedFlag) {
                    sp.edit().putInt("MODIFIED", modifiedFlag).commit();
                }
            }
            // Cleared whether or not a write happened, so a later pause without new changes writes
            // nothing.
            modifiedFlag = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initKey() {
        mTypeKey   = getResources().getString(R.string.keyboard_types);
        mUDBEditorKey = getResources().getString(R.string.keyboard_ime_settings_udb_editor);
    }

    private void getExtraValue() {
        mFromMenu = getIntent().getBooleanExtra("fromMenu", false);
        mOrientation = getIntent().getIntExtra("orientation", Configuration.ORIENTATION_UNDEFINED);
    }

    private void layoutCheck() {
        // An orientation passed in the intent wins over the device's current one.
        if (mOrientation == Configuration.ORIENTATION_UNDEFINED) {
            mOrientation = getResources().getConfiguration().orientation;
        }

        mZHSupport = isZHSupport();

        // Portrait uses one of two layouts; landscape uses one of four, split by Chinese support
        // and an open hardware keyboard.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mZHSupport)
                addPreferencesFromResource(R.layout.keyboard_settings_zh);
            else
                addPreferencesFromResource(R.layout.keyboard_settings);

            // mLPTypes is assigned only in portrait, and constructTypeList uses it only under the
            // same portrait check.
            mLPTypes = (HtcListPreference) findPreference(mTypeKey);
            mLPTypes.setOnPreferenceChangeListener(this);
            mLPTypes.setSummary(mLPTypes.getEntry());
        } else {
            if (mZHSupport) {
                if (isHardwareKBOpen())
                    addPreferencesFromResource(R.layout.keyboard_settings_land_zh_hwkb);
                else
                    addPreferencesFromResource(R.layout.keyboard_settings_land_zh);
            } else {
                if (isHardwareKBOpen())
                    addPreferencesFromResource(R.layout.keyboard_settings_land_hwkb);
                else
                    addPreferencesFromResource(R.layout.keyboard_settings_land);
            }
        }

        // The type list is trimmed only when this feature flag is on, and then only in portrait
        // with Chinese support.
        if (getResources().getBoolean(R.bool.Feature_CMCC_Request))
            constructTypeList();

        localePicker();
    }

    private void localePicker() {
        SIPUtils.customizationLanguagePicker(KeyboardSettings.this);
    }

    private void cusomizationLoader() {
        // Passes the running service's shared data when a service instance exists, otherwise null.
        SIPUtils.predictionLoader(
                getBaseContext(),
                HTCIMEService.peekInstance() != null ? HTCIMEService.peekInstance().getShareData() : null, 
                true);
        SIPUtils.keyboardTypeLoader(getBaseContext());
    }

    private boolean isZHSupport() {
        boolean isZHSupport = false;

        mCustomUtil = new CIDCustomizeUtil(KeyboardSettings.this, "system_InputMethod");
        if (mCustomUtil == null) {
            Log.e(TAG, "null custom util");
            return isZHSupport;
        }

        // "total_list" is a semicolon-separated list of item names, each looked up again under the
        // same set. For example, "a;b" where b is "yes" gives true.
        String list = mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", "total_list");
        if (list == null || "".equalsIgnoreCase(list)) {
            Log.e(TAG, "CID format error, not support");
            return isZHSupport;
        }

        String[] mSipItem = list.split(";");
        // A list made only of separators, such as ";", splits into an empty array and is rejected
        // here.
        if (mSipItem.length == 0) {
            Log.e(TAG, "CID format error, not support");
            return isZHSupport;
        }

        for (int i = 0 ; i < mSipItem.length ; i++) {
            if ("yes".equalsIgnoreCase(mCustomUtil.getSingleSet(mCustomUtil.getIMEDataSet(), "IME_sip_set", mSipItem[i])))
                return true;
        }

        return false;
    }

    private void constructTypeList() {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT
            && mZHSupport == true) {
            // The current value is saved before the entries are replaced, so it can be checked
            // against the trimmed list.
            String v = mLPTypes.getValue();

            // init full type list
            String[] sip_type = getResources().getStringArray(R.array.keyboard_types_entries);
            String[] sip_type_value = getResources().getStringArray(R.array.keyboard_types_values);

            // The trimmed arrays are one shorter than the resource arrays, and the loop covers
            // only that many leading entries.
            String[] sip_list = new String[sip_type.length - 1];
            String[] sip_list_value = new String[sip_type.length - 1];

            int c = 0;
            // skip the type whose value is 0
            for (int i = 0 ; i < sip_list.length ; i++) {
                // Entries whose value parses to 0 are skipped, and the kept ones are packed from
                // the front using c.
                if (Integer.parseInt(sip_type_value[i]) != 0) {
                    sip_list[c] = new String(sip_type[i]);
                    sip_list_value[c] = new String(sip_type_value[i]);
                    c++;
                }
            }

            mLPTypes.setEntries(sip_list);
            mLPTypes.setEntryValues(sip_list_value);

            // If the saved value is not in the trimmed list, the value falls back to "2" and the
            // summary is refreshed to match.
            if (mLPTypes.findIndexOfValue(v) == -1) {
                // the setting sip is not support now
                mLPTypes.setValue(Integer.toString(2));
                mLPTypes.setSummary(mLPTypes.getEntry());
            }
        }
    }

    /**
     * Gives the preference screen at key an explicit component target; if no screen has that key,
     * it only logs the error.
     */
    protected void setIntentTarget(String key, String packagename, String classname) {
        HtcPreferenceScreen ps = (HtcPreferenceScreen)findPreference(key);
        Intent I = new Intent();
        I.setClassName(packagename , classname);
        if (ps != null) {
            ps.setIntent(I);
        } else {
            Log.e(TAG, "null ps - " + key);
        }
    }

    /**
     * Same as setIntentTarget but adds one int extra to the intent.
     */
    protected void setIntentTargetWithExtraInt(String key, String packagename, String classname, String name, int extra) {
        HtcPreferenceScreen ps = (HtcPreferenceScreen)findPreference(key);
        Intent I = new Intent();
        I.setClassName(packagename , classname);
        I.putExtra(name, extra);
        if (ps != null) {
            ps.setIntent(I);
        } else {
            Log.e(TAG, "extra, null ps - " + key);
        }
    }

    /**
     * Same as setIntentTarget but adds one int extra and one boolean extra to the intent.
     */
    protected void setIntentTargetWithExtraIB(String key, String packagename, String classname, String iName, int iExtra, String bName, boolean bExtra) {
        HtcPreferenceScreen ps = (HtcPreferenceScreen)findPreference(key);
        Intent I = new Intent();
        I.setClassName(packagename , classname);
        I.putExtra(iName, iExtra);
        I.putExtra(bName, bExtra);
        if (ps != null) {
            ps.setIntent(I);
        } else {
            Log.e(TAG, "extra, null ps - " + key);
        }
    }

}
