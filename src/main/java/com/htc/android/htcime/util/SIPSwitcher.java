/*
 * Keeps the circle of input panels and Latin languages a user can cycle through, and applies each
 * switch to the input service. Bitmask settings in the default SharedPreferences choose which
 * panels and languages are enabled and which entry is the default. createSwitchCircle turns them
 * into an ordered list of switchPair entries, with mSwitchPosition pointing at the current one.
 * Switching looks up a numeric panel id in a portrait or landscape map, calls setSIP on the
 * service and writes the new default back. A content-sensitive status can override the current
 * entry for some field types, and static helpers rewrite the same preferences on a locale change.
 */
package com.htc.android.htcime.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constructor reads preferences and resources at once through the service's base context, so
 * the service must already supply one. Members that index mSwitchSIPList expect it to hold at
 * least one entry.
 */
public class SIPSwitcher {
    
    static final boolean DEBUG = false;
    static final boolean INFO = false;
    private static final String TAG = "SIPSwitcher";
    // =============================================================================================
    // SIP
    // =============================================================================================

    public static final int SIP_SWITCH_MASK = 0x00ffff;
    /**
     * Bits 16 to 19 carry the keyboard type: a type value t is stored as bit 16 + t, so QWERTY (2)
     * becomes 1 << 18 = 0x40000.
     */
    public static final int SIP_TYPE_MASK = 0x0f0000;
    public static final int SIP_TYPE_SHIFT = 16;
    /**
     * Keyboard type values, kept as decimal strings under the keyboard_types preference and as an
     * int in mSIPType. swicthKeyboardType toggles only between 12KEY and QWERTY.
     */
    public static final int SIP_TYPE_SHIFT_20KEY = 0;
    public static final int SIP_TYPE_SHIFT_12KEY = 1;
    public static final int SIP_TYPE_SHIFT_QWERTY = 2;

    /**
     * Panel positions: each panel is bit 1 << shift in the enabled-panel mask and in the
     * default-panel value. Latin is bit 0 and the other panels are bits 1 to 5. SIP_SHIFT_MAX
     * bounds the circle loop and sizes SIP_STRINGS.
     */
    public static final int SIP_SHIFT_LATIN = 0;
    public static final int SIP_SHIFT_HANDWRITING = 1;
    public static final int SIP_SHIFT_ZHUYIN = 2;
    public static final int SIP_SHIFT_CANGJIE = 3;
    public static final int SIP_SHIFT_PINYIN = 4;
    public static final int SIP_SHIFT_STROKE = 5;
    public static final int SIP_SHIFT_MAX = 6;

    /**
     * Short display label per panel, indexed by shift. It is static, so initMapping and
     * localeChangeUpdate both write into the same array shared by every instance, and the last
     * writer wins.
     */
    private static String[] SIP_STRINGS = new String[SIP_SHIFT_MAX];

    /**
     * LATIN_SIP_MASK is 0x1, the Latin panel bit. NON_LATIN_SIP_MASK, 0x3e, covers bits 1 to 5,
     * the other panels.
     */
    public static final int LATIN_SIP_MASK = 1 << SIP_SHIFT_LATIN;
    public static final int NON_LATIN_SIP_MASK = 0x3e;
    /**
     * Every bit is set except bit 6 (Russian) and bit 17 (Greek). ANDing a language mask with it
     * is therefore non-zero only when some other language is enabled, which is the test
     * listItemCheck uses.
     */
    public static final int LATINSET_IN_LATIN_MASK = 0xfffdffbf;

    // =============================================================================================
    // EIME Language
    // =============================================================================================

    public static final int SHIFT_EIME_LANG_ENGLISH = 0;
    /**
     * Language positions for Latin entries. Each is bit 1 << shift in the enabled-language and
     * default-language masks, and an index into EIME_LANG_MAP and LATIN_LANG_STRING.
     */
    public static final int SHIFT_EIME_LANG_FRENCH = 1;
    public static final int SHIFT_EIME_LANG_GERMAN = 2;
    public static final int SHIFT_EIME_LANG_ITALIAN = 3;
    public static final int SHIFT_EIME_LANG_SPANISH = 4;
    public static final int SHIFT_EIME_LANG_PORTUGAL = 5;
    public static final int SHIFT_EIME_LANG_RUSSIAN = 6;
    public static final int SHIFT_EIME_LANG_CZECH = 7;
    public static final int SHIFT_EIME_LANG_DANISH = 8;
    public static final int SHIFT_EIME_LANG_SWEDISH = 9;
    public static final int SHIFT_EIME_LANG_NORWEGIAN = 10;
    public static final int SHIFT_EIME_LANG_DUTCH = 11;
    public static final int SHIFT_EIME_LANG_FINNISH = 12;
    public static final int SHIFT_EIME_LANG_POLISH = 13;
    public static final int SHIFT_EIME_LANG_ARABIC = 14;
    public static final int SHIFT_EIME_LANG_TURKISH = 15;
    public static final int SHIFT_EIME_LANG_ROMANIAN = 16;
    public static final int SHIFT_EIME_LANG_GREEK = 17;
    public static final int SHIFT_EIME_LANG_HUNGARIAN = 18;
    public static final int SHIFT_EIME_LANG_FRENCH_CANADA = 19;
    public static final int SHIFT_EIME_LANG_MAX = 20;

    /**
     * Maps a language shift to the value stored in mData.mLanguage and in the keyboard_language
     * preference. initMapping fills it with the identity, index i to value i.
     */
    private int[] EIME_LANG_MAP = new int[SHIFT_EIME_LANG_MAX];

    /**
     * Keys are language;country, with language;* as the fallback. Values are
     * panelShift;languageShift, where -1 means no Latin language bit. localeChangeUpdate splits
     * them on the semicolon.
     */
    private static final HashMap LocaleMap = new HashMap();
    static {
        LocaleMap.put("en;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_ENGLISH) );
        LocaleMap.put("fr;CA", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_FRENCH_CANADA) );
        LocaleMap.put("fr;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_FRENCH) );
        LocaleMap.put("de;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_GERMAN) );
        LocaleMap.put("it;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_ITALIAN) );
        LocaleMap.put("es;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_SPANISH) );
        LocaleMap.put("pt;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_PORTUGAL) );
        LocaleMap.put("ru;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_RUSSIAN) );
        LocaleMap.put("cs;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_CZECH) );
        LocaleMap.put("da;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_DANISH) );
        LocaleMap.put("sv;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_SWEDISH) );
        LocaleMap.put("nb;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_NORWEGIAN) );
        LocaleMap.put("nl;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_DUTCH) );
        LocaleMap.put("fi;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_FINNISH) );
        LocaleMap.put("pl;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_POLISH) );
        LocaleMap.put("tr;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_TURKISH) );
        LocaleMap.put("el;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_GREEK) );
        LocaleMap.put("hu;*", Integer.toString(SIP_SHIFT_LATIN) + ";" + Integer.toString(SHIFT_EIME_LANG_HUNGARIAN) );
        // Chinese locales map to a non-Latin panel with language -1. TW and the zh wildcard choose
        // handwriting, and CN chooses Pinyin.
        LocaleMap.put("zh;TW", Integer.toString(SIP_SHIFT_HANDWRITING)  + ";" + Integer.toString(-1) );
        LocaleMap.put("zh;CN", Integer.toString(SIP_SHIFT_PINYIN)  + ";" + Integer.toString(-1) );
        LocaleMap.put("zh;*", Integer.toString(SIP_SHIFT_HANDWRITING)  + ";" + Integer.toString(-1) );
    }

    /**
     * mSIPSelect and mEIMELangSelect are the enabled masks. mSIPSelectDef and mEIMELangSelectDef
     * each hold the single bit of the default entry. The *Key and *KeyDef strings are their
     * preference keys, read in initSettings.
     */
    int mSIPSelect = 0x00;
    /**
     * The keyboard type value (0 to 2), not the shifted bit; callers add SIP_TYPE_SHIFT when they
     * build a portrait map key.
     */
    int mSIPType = 0x00;
    String mSIPSwitchKey;
    int mEIMELangSelect = 0x00;
    String mEIMELangKey;
    int mSIPSelectDef = 0x00;
    int mEIMELangSelectDef = 0x00;
    String mSIPSwitchKeyDef;
    String mEIMELangKeyDef;
    /**
     * mItems, mDialogBuilder and mSwitchingDialog are set only while the switch menu is built or
     * shown, and hideSwitchMenuInner clears all three.
     */
    CharSequence[] mItems;
    HtcAlertDialog.Builder mDialogBuilder;
    /**
     * Index into mSwitchSIPList of the current entry. createSwitchCircle sets it to the entry that
     * matches the stored default, or to 0 when none matches.
     */
    protected int mSwitchPosition;
    HtcAlertDialog mSwitchingDialog;

    /**
     * CS_ON means the entry at CSS.mPosition overrides mSwitchPosition. CS_UNKONWN is set for a
     * TYPE_NULL field. CS_OFF means no override.
     */
    public enum CS_State { CS_OFF, CS_ON, CS_UNKONWN };  

    /**
     * mPosition is -1 while unset, and clearStatus returns the pair to CS_OFF and -1.
     */
    class ContentSensitiveStatus{
        public ContentSensitiveStatus() {
            mStatus = CS_State.CS_OFF;
            mPosition = -1;
        }
        CS_State mStatus;
        int mPosition;
        public void clearStatus() { mStatus = CS_State.CS_OFF; mPosition = -1;}
    }
    
    /**
     * Readers such as getCurSIPID, getCurSIPDisplay, swicthSIP() and showSwitchMenu use
     * CSS.mPosition instead of mSwitchPosition whenever the status is not CS_OFF.
     * createSwitchCircle clears it because list indices change on a rebuild.
     */
    private ContentSensitiveStatus CSS = new ContentSensitiveStatus();

    /**
     * Both maps must exist before initSettings runs, since initMapping fills them.
     */
    public SIPSwitcher(HTCIMEService htcIMM) {
        mHTCIMMService = htcIMM;
        IME_INPUTMETHOD_MAP = new HashMap<Integer, Integer>();
        IME_INPUTMETHOD_MAP_LAND = new HashMap<Integer, Integer>();
        initSettings();
    }

    /**
     * One entry in the circle: sip is a panel shift, lang a language shift (0 for non-Latin
     * entries), and display the short label shown for it.
     */
    public class switchPair {
        public switchPair() {
            this(0, 0, "");
        }

        public switchPair(int s, int l, String d) {
            sip = s;
            lang = l;
            display = d;
        }

        private int sip;
        private int lang;
        private String display;

        @Override
        public String toString() {
            return "sip = " + Integer.toString(sip) + ", lang = " + Integer.toString(lang) 
                + ", display - " + display;
        }
    }

    /**
     * Panels appear in shift order. The Latin panel is expanded into one entry per enabled
     * language, in language order.
     */
    protected List<switchPair> mSwitchSIPList;

    /**
     * Advances to the next entry and wraps with modulo; for example, size 3 and position 2 give (2
     * + 1) % 3 = 0. Under an override it steps from the override position instead.
     */
    public void swicthSIP() {
        // In the content sensitive case
        // we should use the CSS's position
        if(CSS.mStatus == CS_State.CS_OFF)
            swicthSIP((mSwitchPosition + 1) % mSwitchSIPList.size(), false);
        else{
            swicthSIP((CSS.mPosition + 1) % mSwitchSIPList.size(), false);
            // Clearing after the step means one switch consumes the override, and later switches
            // step from mSwitchPosition again.
            CSS.clearStatus();
        }
    }

    /**
     * Toggles the stored keyboard type between 12KEY and QWERTY, and writes any other stored
     * value, such as 20KEY, back unchanged. It then re-applies the current entry with
     * isSwitchKeyboardType true, so the panel id is resolved again with the new type.
     */
    public void swicthKeyboardType() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mHTCIMMService.getBaseContext());
        
        if(sp != null) {
            Resources r = mHTCIMMService.getBaseContext().getResources();
            int checked = Integer.valueOf(sp.getString(r.getString(R.string.keyboard_types),
                                            Integer.toString(SIP_TYPE_SHIFT_QWERTY)));
            switch (checked) {
                case SIP_TYPE_SHIFT_12KEY:
                    checked = SIP_TYPE_SHIFT_QWERTY;
                    break;
                case SIP_TYPE_SHIFT_QWERTY:
                    checked = SIP_TYPE_SHIFT_12KEY;
                    break;
                default:
                    break;
            }

            // Stored back as a decimal string, the same form readSetting and updateCircle parse
            // with Integer.valueOf.
            String types = String.valueOf(checked);
            sp.edit().putString(r.getString(R.string.keyboard_types), types).commit();
            mSIPType = checked;
            // The modulo keeps the index in range. Re-applying the same position still takes
            // effect, because the type-switch flag forces an update in both Latin branches.
            swicthSIP(mSwitchPosition % mSwitchSIPList.size(), true);
        }
    }
    /**
     * Moves mSwitchPosition to switch_position and applies the new entry, after rejecting a null
     * service or an out-of-range index. An override moving to Latin, or a type switch, updates the
     * language and possibly the panel. Latin to Latin updates only when the language or type
     * changes. Any other move resolves a new panel id and calls setSIP. Each path that gets past
     * the bounds check then stores the new entry as the default.
     */
    private void swicthSIP(int switch_position, boolean isSwitchKeyboardType) {
        if(mHTCIMMService == null) {
            Log.w(TAG, "null service when switch");
            return;
        }
        if(switch_position < 0 || switch_position >= mSwitchSIPList.size()) {
            Log.w(TAG, "switch pos out of bound");
            return;
        }

        // The old entry is read before mSwitchPosition moves, so the Latin-to-Latin branch can
        // compare the two languages.
        switchPair old_sp = mSwitchSIPList.get(mSwitchPosition);
        mSwitchPosition = switch_position;
        switchPair new_sp = mSwitchSIPList.get(mSwitchPosition);
        
        int sipid;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mHTCIMMService.getBaseContext());
        Resources r = mHTCIMMService.getBaseContext().getResources();

        // -------- Special case of handling the CSS function and switch keyboard type --------
        if(CSS.mStatus == CS_State.CS_ON && (new_sp.sip == SIP_SHIFT_LATIN || isSwitchKeyboardType)) {
            mData = mHTCIMMService.getShareData();

            // The update runs only while the current panel id is 0, 1 or 2, the ids
            // IME_INPUTMETHOD_MAP gives the Latin panel for the three keyboard types.
            if((mData.mCurrSIP.getSIPData().sipID == 2)
                    || (mData.mCurrSIP.getSIPData().sipID == 1)
                    || (mData.mCurrSIP.getSIPData().sipID == 0)
                    || (mData.mCurrSIP.getSIPData().sipID == 0)) {
                // EIME_LANG_MAP turns the language shift into the stored language value. The same
                // value is written to keyboard_language so it persists.
                mData.mLanguage = EIME_LANG_MAP[new_sp.lang];

                if (sp != null && r != null) {
                    sp.edit().putString(r.getString(R.string.keyboard_language), Integer.toString(mData.mLanguage)).commit();
                }
                // On a type switch the panel id is resolved again through getCurSIPID, which reads
                // the new mSIPType, and recorded as the portrait primary panel.
                if(isSwitchKeyboardType) {
                    sipid = getCurSIPID();
                    mHTCIMMService.setSIP(sipid, false);
                    mHTCIMMService.getShareData().mPortPrimarySIP = sipid;
                }
                // startInput and refreshIMMView make the panel pick up the new language without
                // going through setSIP.
                mData.mCurrSIP.startInput();
                mHTCIMMService.mHTCIMMView.refreshIMMView();
            }
        }
        // -------- Special case of handling the sip switch for language --------
        else if (new_sp.sip == SIP_SHIFT_LATIN && old_sp.sip == SIP_SHIFT_LATIN) {
            // In the latin case, only update when the language or the keyboard type changes
            if(new_sp.lang != old_sp.lang || isSwitchKeyboardType) {
                // Same update as the override branch. It is skipped when neither the language nor
                // the type changed, so re-selecting the current Latin entry only rewrites the
                // default.
                mData = mHTCIMMService.getShareData();
                if((mData.mCurrSIP.getSIPData().sipID == 2)
                        || (mData.mCurrSIP.getSIPData().sipID == 1)
                        || (mData.mCurrSIP.getSIPData().sipID == 0)
                        || (mData.mCurrSIP.getSIPData().sipID == 0)) {
                    mData.mLanguage = EIME_LANG_MAP[new_sp.lang];

                    if (sp != null && r != null) {
                        sp.edit().putString(r.getString(R.string.keyboard_language), Integer.toString(mData.mLanguage)).commit();
                    }
                    if(isSwitchKeyboardType) {
                        sipid = getCurSIPID();
                        mHTCIMMService.setSIP(sipid, false);
                        mHTCIMMService.getShareData().mPortPrimarySIP = sipid;
                    }
                    mData.mCurrSIP.startInput();
                    mHTCIMMService.mHTCIMMView.refreshIMMView();
                }
            }
        }
        else {
            // Update language when switching to latin
            if(new_sp.sip == SIP_SHIFT_LATIN){
                // A Latin target here means the old entry was not Latin, so the language is set
                // before the panel changes.
                mData.mLanguage = EIME_LANG_MAP[new_sp.lang];
                if (sp != null && r != null) {
                    sp.edit().putString(r.getString(R.string.keyboard_language), Integer.toString(mData.mLanguage)).commit();
                }
            }

            // Portrait keys add the panel bit and the type bit; for example, Zhuyin on 12KEY is (1
            // << 2) + (1 << 17) = 0x20004, which gives 10. Landscape keys use the panel bit alone.
            // Each panel and type pair must have a map entry, or unboxing the null result throws.
            if (mHTCIMMService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                sipid = IME_INPUTMETHOD_MAP.get((1 << new_sp.sip) + (1 << (mSIPType + SIP_TYPE_SHIFT))).intValue();
            } else {
                sipid = IME_INPUTMETHOD_MAP_LAND.get((1 << new_sp.sip)).intValue();
            }
            // Both the landscape and portrait primary ids are recorded, whatever the current
            // orientation.
            mHTCIMMService.getShareData().mLandPrimarySIP = IME_INPUTMETHOD_MAP_LAND.get((1 << new_sp.sip)).intValue();
            mHTCIMMService.getShareData().mPortPrimarySIP = IME_INPUTMETHOD_MAP.get((1 << new_sp.sip) + (1 << (mSIPType + SIP_TYPE_SHIFT))).intValue();

            // Handwriting in portrait uses the current portrait handwriting SIP
            if(17 == mHTCIMMService.getShareData().mPortPrimarySIP &&
                mHTCIMMService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                // 17 is the id the portrait map gives every handwriting key. In portrait only, it
                // is replaced by the service's mCurrPortHWRSID, both in the stored primary and in
                // the id passed to setSIP.
                mHTCIMMService.getShareData().mPortPrimarySIP = mHTCIMMService.getShareData().mCurrPortHWRSID;
                sipid =  mHTCIMMService.getShareData().mCurrPortHWRSID;
            }
            mHTCIMMService.setSIP(sipid, false);
        }

        // The default is kept as single bits, the form createSwitchCircle matches against. Writing
        // them under the Def keys also keeps updateCircle from seeing a changed default and
        // rebuilding.
        mSIPSelectDef = 1 << new_sp.sip;
        mEIMELangSelectDef = 1 << new_sp.lang;
        sp.edit().putInt(mSIPSwitchKeyDef, 1 << new_sp.sip).putInt(mEIMELangKeyDef, 1 << new_sp.lang).commit();
    }

    /**
     * Order matters. The keys must be read before readSetting uses them, and initMapping must fill
     * LATIN_LANG_STRING, SIP_STRINGS and EIME_LANG_MAP before the circle is built from them.
     */
    private void initSettings() {
        Resources r = mHTCIMMService.getBaseContext().getResources();
        mSIPSwitchKey = r.getString(R.string.keyboard_sipswitch_settings_sips);
        mEIMELangKey = r.getString(R.string.keyboard_sipswitch_settings_eime_langs);
        mSIPSwitchKeyDef = r.getString(R.string.keyboard_sipswitch_settings_sips_def);
        mEIMELangKeyDef = r.getString(R.string.keyboard_sipswitch_settings_eime_langs_def);
        
        readSetting();
        initMapping();
        initSwitchCircle();
    }

    private void initSwitchCircle() {
        mSwitchSIPList = new ArrayList<switchPair>();
        createSwitchCircle();
        DBGLOG();
    }

    /**
     * Rebuilds the list from mSIPSelect and mEIMELangSelect, then picks the default entry. For
     * example, panels 0x11 (Latin and Pinyin) and languages 0x3 (English and French) give three
     * entries: Latin English, Latin French, Pinyin.
     */
    private void createSwitchCircle() {
        mSwitchSIPList.clear();
        // The old override index points into the previous list, so it is cleared before the
        // rebuild.
        CSS.clearStatus();

        for(int i = 0 ; i < SIP_SHIFT_MAX ; ++i)
        if ((mSIPSelect & (1 << i)) != 0) {
            // Only the Latin panel (shift 0) expands per language. Other panels get one entry
            // each, with lang 0.
            if (i == 0) {
                 for(int j = 0 ; j < SHIFT_EIME_LANG_MAX; ++j)
                     if ((mEIMELangSelect & (1 << j)) != 0)
                    	 mSwitchSIPList.add(new switchPair(i, j, LATIN_LANG_STRING[j]));
            } else {
            	mSwitchSIPList.add(new switchPair(i, 0, SIP_STRINGS[i]));
            }
        }
        
        /////////////////// Handle default start
        mSwitchPosition = -1;

        // A Latin default is matched on its language bit only; a non-Latin default is matched on
        // its panel bit.
        int s = mSwitchSIPList.size();
        if (mSIPSelectDef == LATIN_SIP_MASK) {
            // Latin
           for(int i = 0 ; i < s ; ++i)
               if((1 << mSwitchSIPList.get(i).lang) == mEIMELangSelectDef) {
                   mSwitchPosition = i;
                   break;
               }
        }
        else {
            // Non-Latin
            for(int i = 0 ; i < s ; ++i)
                if((1 << mSwitchSIPList.get(i).sip) == mSIPSelectDef){
                    mSwitchPosition = i;
                    break;
                }
        }

        boolean needUserDefUpdate = false;
        // No entry matched the stored default, for example because that panel or language was
        // unchecked. The first entry becomes current and is saved as the new default.
        if (mSwitchPosition == -1) {
            needUserDefUpdate = true;
            mSwitchPosition = 0;
        }
        
        /////////////////// user default update start
        if(needUserDefUpdate) {
            // Store into user default  - start
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mHTCIMMService.getBaseContext());

            switchPair sp_t = mSwitchSIPList.get(mSwitchPosition);
            mSIPSelectDef = 1 << sp_t.sip;
            mEIMELangSelectDef = 1 << sp_t.lang;

            sp.edit().putInt(mSIPSwitchKeyDef, mSIPSelectDef).putInt(mEIMELangKeyDef, mEIMELangSelectDef).commit();
            // Store into user default  - end
        }

        // Set the language as default language
        switchPair sp = mSwitchSIPList.get(mSwitchPosition);
        // When the chosen entry is Latin, the service's language is set to match it.
        if( sp.sip == SIP_SHIFT_LATIN
                && mData.mLanguage != EIME_LANG_MAP[sp.lang])
            mData.mLanguage = EIME_LANG_MAP[sp.lang];
    }

    /**
     * Loads the masks and the type. A missing mask is replaced by 1 (Latin only, or English only)
     * and written back. Missing defaults read as 1 but are not stored.
     */
    private void readSetting() {
        
        if(mHTCIMMService == null) {
            Log.w(TAG, "null mHTCIMMService.");
            return;
        }
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mHTCIMMService.getBaseContext());

		if (sp != null) {
            Resources r = mHTCIMMService.getBaseContext().getResources();

            mSIPSelect = sp.getInt(mSIPSwitchKey, -1);
            mEIMELangSelect = sp.getInt(mEIMELangKey, -1);
            // keyboard_types holds a string, hence the parse, with QWERTY as the default.
            mSIPType = Integer.valueOf(sp.getString(r.getString(R.string.keyboard_types),
                                            Integer.toString(SIP_TYPE_SHIFT_QWERTY)));

            if (mSIPSelect == -1) {
                mSIPSelect = 1;
                sp.edit().putInt(mSIPSwitchKey, mSIPSelect).commit();
            }

            if (mEIMELangSelect == -1) {
                mEIMELangSelect = 1;
                sp.edit().putInt(mEIMELangKey, mEIMELangSelect).commit();
            }

            // The defaults are read last and used by createSwitchCircle to pick the starting
            // entry.
            mSIPSelectDef = sp.getInt(mSIPSwitchKeyDef, 1);
            mEIMELangSelectDef = sp.getInt(mEIMELangKeyDef, 1);
        }
	}

    /**
     * Re-reads the four masks and the type, treating missing values as 1. It rebuilds the circle
     * only when a mask or default differs from the cached value; otherwise it only realigns
     * mData.mLanguage with the current entry. mSIPType is refreshed either way.
     */
    public void updateCircle() {
        int newSIPSelect, newLatinLangSelect;
        int SIPSelectDef, LatinLangSelectDef;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mHTCIMMService.getBaseContext());
        
        if (sp != null) {
            Resources r = mHTCIMMService.getBaseContext().getResources();

            newSIPSelect = sp.getInt(mSIPSwitchKey, -1);
            newLatinLangSelect = sp.getInt(mEIMELangKey, -1);
            SIPSelectDef = sp.getInt(mSIPSwitchKeyDef, -1);
            LatinLangSelectDef = sp.getInt(mEIMELangKeyDef, -1);
            mSIPType = Integer.valueOf(sp.getString(r.getString(R.string.keyboard_types),
                                         Integer.toString(SIP_TYPE_SHIFT_QWERTY)));

            if (newSIPSelect == -1) {
                newSIPSelect = 1;
            }

            if (newLatinLangSelect == -1) {
                newLatinLangSelect = 1;
            }
                
            if (SIPSelectDef == -1) {
                SIPSelectDef = 1;
            }

            if (LatinLangSelectDef == -1) {
                LatinLangSelectDef = 1;
            }

            // Rebuild the circle when the settings changed
            if (newSIPSelect != mSIPSelect || newLatinLangSelect != mEIMELangSelect
                    || SIPSelectDef != mSIPSelectDef || LatinLangSelectDef != mEIMELangSelectDef) {
                mSIPSelect = newSIPSelect;
                mEIMELangSelect = newLatinLangSelect;
                mSIPSelectDef = SIPSelectDef;
                mEIMELangSelectDef = LatinLangSelectDef;
                createSwitchCircle();
                DBGLOG();
            } else if (mData.mLanguage != mSwitchSIPList.get(mSwitchPosition).lang) {
                // If the language is not conformed with switcher, correct it.
                Log.w(TAG, "IME Service language not equal to switcher");
                Log.w(TAG, "mData.mLanguage - "+ mData.mLanguage + " mSwitchSIPList.lang" + mSwitchSIPList.get(mSwitchPosition).lang);
                mData.mLanguage = mSwitchSIPList.get(mSwitchPosition).lang;
            }
        }
    }

	/**
	 * Keeps only the Latin bit of the stored panel mask and adds the single panel that zh_sip
	 * belongs to. It then rebuilds, moves to that panel and applies it. Example: stored mask 0x13
	 * and zh_sip 10 give (0x13 & 1) + (1 << 2) = 0x5, Latin plus Zhuyin.
	 */
	public void forceUpdateZHSIP(int zh_sip) {

        Log.i(TAG, "forceUpdateZHSIP ... zh_sip - "+zh_sip);

		if(mHTCIMMService == null) {
            Log.w(TAG, "null mHTCIMMService.");
            return;
        }
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mHTCIMMService.getBaseContext());
		final Resources r = mHTCIMMService.getBaseContext().getResources();

		if (sp != null && r != null) {
            int sip_select = sp.getInt(mSIPSwitchKey, 1);
            
            Log.i(TAG, "forceUpdateZHSIP sip_select 0 - "+sip_select);
            sip_select &= LATIN_SIP_MASK;

            Log.i(TAG, "sip_select 1 - "+sip_select);
            int zh_sip_id = getZHSIPShift(zh_sip);
            sip_select += zh_sip_id;
    
            Log.i(TAG, "sip_select 2 - "+sip_select + " zh_sip_id - " + zh_sip_id);
            sp.edit().putInt(mSIPSwitchKey, sip_select).commit();

            // updateCircle reloads the mask just written, and any rebuild also clears the
            // content-sensitive status.
            updateCircle();

            // Initial the postion
            int s = mSwitchSIPList.size();

            // Non-Latin
            mSIPSelectDef = zh_sip_id;
            // mSIPSelectDef holds the panel bit, so this loop finds the new panel. If it is
            // absent, the position stays where updateCircle left it.
            for(int i = 0 ; i < s ; ++i)
                if((1 << mSwitchSIPList.get(i).sip) == mSIPSelectDef){
                    mSwitchPosition = i;
                    break;
                }

    		// Update the type map
    		String mSIPTypeKey = r.getString(R.string.keyboard_types_map);
    		// The panel id itself, not its bit, is saved under keyboard_types_map.
    		sp.edit().putInt(mSIPTypeKey, zh_sip).commit();

            Log.i(TAG, "mSIPSelectDef - "+mSIPSelectDef +" mSwitchPosition - "+ mSwitchPosition);  
            // swicthSIP applies the entry and also stores it as the default.
            swicthSIP(mSwitchPosition, false);
		}
	}

    HTCIMEService mHTCIMMService;
    HTCIMMData  mData;

    /**
     * Values are the panel ids passed to setSIP. Portrait keys are the panel bit plus the
     * keyboard-type bit; landscape keys are the panel bit alone.
     */
    private HashMap<Integer, Integer> IME_INPUTMETHOD_MAP;  /*first Sip: portrait*/
    private HashMap<Integer, Integer> IME_INPUTMETHOD_MAP_LAND; /*land*/

    private void initMapping() {
        // Identity mapping: language shift i becomes stored value i.
        EIME_LANG_MAP[SHIFT_EIME_LANG_ENGLISH] = 0;
        EIME_LANG_MAP[SHIFT_EIME_LANG_FRENCH] = 1;
        EIME_LANG_MAP[SHIFT_EIME_LANG_GERMAN] = 2;
        EIME_LANG_MAP[SHIFT_EIME_LANG_ITALIAN] = 3;
        EIME_LANG_MAP[SHIFT_EIME_LANG_SPANISH] = 4;
        EIME_LANG_MAP[SHIFT_EIME_LANG_PORTUGAL] = 5;
        EIME_LANG_MAP[SHIFT_EIME_LANG_RUSSIAN] = 6;
        EIME_LANG_MAP[SHIFT_EIME_LANG_CZECH] = 7;
        EIME_LANG_MAP[SHIFT_EIME_LANG_DANISH] = 8;
        EIME_LANG_MAP[SHIFT_EIME_LANG_SWEDISH] = 9;
        EIME_LANG_MAP[SHIFT_EIME_LANG_NORWEGIAN] = 10;
        EIME_LANG_MAP[SHIFT_EIME_LANG_DUTCH] = 11;
        EIME_LANG_MAP[SHIFT_EIME_LANG_FINNISH] = 12;
        EIME_LANG_MAP[SHIFT_EIME_LANG_POLISH] = 13;
        EIME_LANG_MAP[SHIFT_EIME_LANG_ARABIC] = 14;
        EIME_LANG_MAP[SHIFT_EIME_LANG_TURKISH] = 15;
        EIME_LANG_MAP[SHIFT_EIME_LANG_ROMANIAN] = 16;
        EIME_LANG_MAP[SHIFT_EIME_LANG_GREEK] = 17;
        EIME_LANG_MAP[SHIFT_EIME_LANG_HUNGARIAN] = 18;
        EIME_LANG_MAP[SHIFT_EIME_LANG_FRENCH_CANADA] = 19;

        // Because << binds looser than +, the logged expression is 1 << (2 + 16) = 262144, the
        // QWERTY type bit.
        Log.i(TAG, "0x1<<" + "SIP_TYPE_SHIFT_QWERTY+SIP_TYPE_SHIFT - " 
            + (0x1 << SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT));

        // Portrait: key is the SIP bit plus the keyboard type bit
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_LATIN) + (1 << (SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT)), 2);
        // The Latin panel gives 2, 1 and 0 for QWERTY, 12KEY and 20KEY, the ids swicthSIP checks
        // before a Latin language update.
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_LATIN) + (1 << (SIP_TYPE_SHIFT_12KEY + SIP_TYPE_SHIFT)), 1);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_LATIN) + (1 << (SIP_TYPE_SHIFT_20KEY + SIP_TYPE_SHIFT)), 0);

        // Handwriting gives 17 for every type, and swicthSIP swaps that for the current portrait
        // handwriting id.
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_HANDWRITING) + (1 << (SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT)), 17);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_HANDWRITING) + (1 << (SIP_TYPE_SHIFT_12KEY + SIP_TYPE_SHIFT)), 17);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_HANDWRITING) + (1 << (SIP_TYPE_SHIFT_20KEY + SIP_TYPE_SHIFT)), 17);

        // Zhuyin, Pinyin and Cangjie each give one id for QWERTY and one shared id for 12KEY and
        // 20KEY.
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_ZHUYIN) + (1 << (SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT)), 11);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_ZHUYIN) + (1 << (SIP_TYPE_SHIFT_12KEY + SIP_TYPE_SHIFT)), 10);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_ZHUYIN) + (1 << (SIP_TYPE_SHIFT_20KEY + SIP_TYPE_SHIFT)), 10);

        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_PINYIN) + (1 << (SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT)), 13);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_PINYIN) + (1 << (SIP_TYPE_SHIFT_20KEY + SIP_TYPE_SHIFT)), 12);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_PINYIN) + (1 << (SIP_TYPE_SHIFT_12KEY + SIP_TYPE_SHIFT)), 12);

        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_CANGJIE) + (1 << (SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT)), 9);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_CANGJIE) + (1 << (SIP_TYPE_SHIFT_20KEY + SIP_TYPE_SHIFT)), 8);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_CANGJIE) + (1 << (SIP_TYPE_SHIFT_12KEY + SIP_TYPE_SHIFT)), 8);

        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_STROKE) + (1 << (SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT)), 14);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_STROKE) + (1 << (SIP_TYPE_SHIFT_20KEY + SIP_TYPE_SHIFT)), 14);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_STROKE) + (1 << (SIP_TYPE_SHIFT_12KEY + SIP_TYPE_SHIFT)), 14);
        IME_INPUTMETHOD_MAP.put((0x1 << SIP_SHIFT_STROKE) + (1 << (SIP_TYPE_SHIFT_QWERTY + SIP_TYPE_SHIFT)), 15);

        // Landscape: key is the SIP bit only
        IME_INPUTMETHOD_MAP_LAND.put(0x1 << SIP_SHIFT_LATIN, 0);
        // Landscape ids ignore the keyboard type, and the Latin panel is 0 there.
        IME_INPUTMETHOD_MAP_LAND.put(0x1 << SIP_SHIFT_HANDWRITING, 3);
        IME_INPUTMETHOD_MAP_LAND.put(0x1 << SIP_SHIFT_ZHUYIN, 4);
        IME_INPUTMETHOD_MAP_LAND.put(0x1 << SIP_SHIFT_PINYIN, 6);
        IME_INPUTMETHOD_MAP_LAND.put(0x1 << SIP_SHIFT_CANGJIE, 5);
        IME_INPUTMETHOD_MAP_LAND.put(0x1 << SIP_SHIFT_STROKE, 7);

        //Initial the sip strings - latin case
        LATIN_LANG_STRING[SHIFT_EIME_LANG_ENGLISH] = HTCIMMData.mIsDopodBuild ? "英" : "En";
        // Labels are indexed by language shift. French and French Canada share a label, so in the
        // circle only their position tells them apart.
        LATIN_LANG_STRING[SHIFT_EIME_LANG_FRENCH] = "Fr";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_GERMAN] = "De";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_ITALIAN] = "It";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_SPANISH] = "Es";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_PORTUGAL] = "Pt";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_RUSSIAN] = "Ru";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_CZECH] = "Cs";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_DANISH] = "Da";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_SWEDISH] = "Sv";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_NORWEGIAN] = "No";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_DUTCH] = "Nl";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_FINNISH] = "Fi";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_POLISH] = "Pl";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_ARABIC] = "Ar";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_TURKISH] = "Tr";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_ROMANIAN] = "Ro";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_GREEK] = "El";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_HUNGARIAN] = "Hu";
        LATIN_LANG_STRING[SHIFT_EIME_LANG_FRENCH_CANADA] = "Fr";

        //Initial the sip strings - others case
        Resources r = mHTCIMMService.getBaseContext().getResources();
        // The device locale's country picks the label set: CN gets one set of handwriting, Cangjie
        // and Stroke labels, and any other country the other set.
        String country = r.getConfiguration().locale.getCountry();

        SIP_STRINGS[SIP_SHIFT_LATIN] = "En";
        SIP_STRINGS[SIP_SHIFT_HANDWRITING] = "寫";
        SIP_STRINGS[SIP_SHIFT_ZHUYIN] = "注";
        SIP_STRINGS[SIP_SHIFT_PINYIN] = "拼";

        if (country.equals("CN")) {
            SIP_STRINGS[SIP_SHIFT_HANDWRITING] = "写";
            SIP_STRINGS[SIP_SHIFT_CANGJIE] = "仓";
            SIP_STRINGS[SIP_SHIFT_STROKE] = "笔";
        }
        else {
            SIP_STRINGS[SIP_SHIFT_HANDWRITING] = "寫";
            SIP_STRINGS[SIP_SHIFT_CANGJIE] = "倉";
            SIP_STRINGS[SIP_SHIFT_STROKE] = "筆";
        }
    }
    /**
     * Per-instance, unlike SIP_STRINGS, and filled only by initMapping.
     */
    private String[] LATIN_LANG_STRING = new String[SHIFT_EIME_LANG_MAX];

    /**
     * For mInputMethodType 20, 22 or 25 the English Latin label is returned, whatever the circle
     * holds. Otherwise it returns the label of the override entry or of the current one.
     */
    public String getCurSIPDisplay() {
        if(mHTCIMMService.getShareData().mInputMethodType == 20 ||
           mHTCIMMService.getShareData().mInputMethodType == 22 ||
           mHTCIMMService.getShareData().mInputMethodType == 25)
            return LATIN_LANG_STRING[0];

    	return CSS.mStatus == CS_State.CS_OFF ? mSwitchSIPList.get(mSwitchPosition).display
                                           : mSwitchSIPList.get(CSS.mPosition).display;
    }

    /**
     * Resolves the override entry, or else the current one, to a panel id. mOrientation equal to 1
     * selects the landscape map; any other value selects the portrait map with the current type
     * bit. A missing key makes the unboxing throw.
     */
    public int getCurSIPID() {
        int sip;
        if(CSS.mStatus == CS_State.CS_OFF)
            sip = mSwitchSIPList.get(mSwitchPosition).sip;
        else
            sip = mSwitchSIPList.get(CSS.mPosition).sip;
        int orientation = mHTCIMMService.getShareData().mOrientation;

        return (orientation == 1) ?
            IME_INPUTMETHOD_MAP_LAND.get(0x1 << sip)
          : IME_INPUTMETHOD_MAP.get((0x1 << sip) + (1 << (mSIPType + SIP_TYPE_SHIFT)));
    }

    /**
     * Returns 0 while mSwitchSIPList has not been created.
     */
    public int getSIPCount() {
        return mSwitchSIPList == null ? 0 : mSwitchSIPList.size();
    }

    public void DBGLOG() {
    }

    //==================================================================================
    // Show the dialog for switching SIP
    //==================================================================================
    public void doLanguageOption(){

        // With the feature flag on, two or more entries always open the menu. Otherwise two
        // entries cycle, and more than two cycle only with at most one Latin entry and at most two
        // others; anything else opens the menu. One entry or none does nothing. Example: Latin
        // English, Latin French and Pinyin give w = 2, so the menu opens.
        int c = mSwitchSIPList.size();

        if (HTCIMMData.sFeature_CMCC_Request) {
            if (c >= 2)
                showSwitchMenu();
            return;
        }
        
        if(c == 2) 
            swicthSIP();
        else if(c >  2) {
            int w = 0;
            int zh = 0;
            for(int i = 0 ; i < c ; ++i) {
                switchPair sp = mSwitchSIPList.get(i);
                if(sp.sip == SIP_SHIFT_LATIN) w++;
                else zh++;
            }

            if(zh <= 2 && w <= 1)
                swicthSIP();
            else
                showSwitchMenu();
        }
            
    }

    public void hideSwitchMenu() {
        hideSwitchMenuInner();
    }

    public boolean isShowingSwitchMenu() {
        return mSwitchingDialog != null && mSwitchingDialog.isShowing();
    }

    /**
     * Builds one label per entry and opens a single-choice dialog over the input view. The checked
     * row is the override position when an override is active, else mSwitchPosition.
     */
    private void showSwitchMenu() {
        int s = mSwitchSIPList.size();
        if(s <= 0) {
            Log.w(TAG, "show Switch Menu - no item in the list.");
            return;
        }

        Context context = mHTCIMMService.getBaseContext();
        String[] defaultLocaleString = context.getResources().getStringArray(R.array.keyboard_language_entries);
        String[] defaultLocaleVaule = context.getResources().getStringArray(R.array.keyboard_language_values);
        mItems = new CharSequence[s];

        int checked = 0, c = 0;
        String[] zh_type = context.getResources().getStringArray(R.array.kb_zh_input_type_entries);
        for(int i = 0 ; i < s ; ++i) {
            switchPair sp = mSwitchSIPList.get(i);
            if(sp.sip == SIP_SHIFT_LATIN) {
                // A Latin entry takes the keyboard_language_entries label whose value equals its
                // stored language. Labels line up with list indices only if each such value occurs
                // exactly once. Non-Latin entries index kb_zh_input_type_entries by shift minus 1,
                // so that array must list panels in shift order.
                for(int j = 0; j < defaultLocaleVaule.length ; ++j)
                    if(EIME_LANG_MAP[sp.lang] == Integer.valueOf(defaultLocaleVaule[j])) {
                        mItems[c++] = defaultLocaleString[j];
                    }
            }
            else
                mItems[c++] = zh_type[sp.sip-1];
            
            if(CSS.mStatus != CS_State.CS_OFF) {
                if (i == CSS.mPosition)
                    checked = i;
            }
            else {
                if (i == mSwitchPosition)
                    checked = i;
            }
        }

    	mDialogBuilder = new HtcAlertDialog.Builder(mHTCIMMService.getBaseContext())
                           .setTitle(mHTCIMMService.getBaseContext()
                           .getResources().getString(R.string.keyboard_sipswitch_settings_title))
                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    hideSwitchMenuInner();
                               }
                            });

        // which is the row index, equal to the list index, so it is passed straight to
        // handleSwitchMenuClick.
        mDialogBuilder.setSingleChoiceItems(mItems, checked, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                       handleSwitchMenuClick(which);
              }
          });

        mSwitchingDialog = mDialogBuilder.create();
        Window w = mSwitchingDialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // The dialog takes the input view's window token and the attached-dialog type.
        // FLAG_ALT_FOCUSABLE_IM marks the focusable dialog as not needing to interact with the
        // input method.
        lp.token = mHTCIMMService.mHTCIMMView.getWindowToken();
        w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Button text: the app's "Settings" string
        mSwitchingDialog.setButton(DialogInterface.BUTTON_POSITIVE, mHTCIMMService.getBaseContext()
                .getText(R.string.label_input_type_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
            	launchSettings();
            	hideSwitchMenuInner();
            }
        });
        mSwitchingDialog.show();
        // getButton is read after show() and checked for null before its text is resized.
        if (mSwitchingDialog.getButton(DialogInterface.BUTTON_POSITIVE)!=null)
            mSwitchingDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(16);
    }

    /**
     * Applies the chosen row, then drops any override so later switches step from the chosen
     * entry.
     */
    private void handleSwitchMenuClick(int which) {
        swicthSIP(which, false);

        if(CSS.mStatus != CS_State.CS_OFF)
            CSS.clearStatus();

        hideSwitchMenuInner();
    }

    /**
     * Can be called repeatedly. It is also the cancel path, so a cancelled dialog leaves no
     * builder or items behind.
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
     * Hides the input view, then starts the settings activity by explicit class name.
     * FLAG_ACTIVITY_NEW_TASK is required because the base context is not an activity.
     */
    private void launchSettings() {
        mHTCIMMService.mHTCIMMView.hideIMMView();
        Intent intent = new Intent();
        intent.setClassName("com.htc.android.htcime", "com.htc.android.htcime.HTCIMESettings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromMenu", true);
        mHTCIMMService.getBaseContext().startActivity(intent);        
    }

    //==================================================================================
    // Content sensitive sirectly mapping SIP
    //==================================================================================
    public int getContentSensitiveSIP(int contentType, int sip_id, int orientation) {
        // Returns sip_id unchanged when it is in the orientation's pass-through list. Otherwise it
        // asks getContentSensitiveSIPInternal for an id based on the field's content type, and
        // sets the language from the override or current entry. A result of -1 also falls back to
        // sip_id.
        int ret = sip_id;
        // Portrait ids 1, 2 and 8 and landscape ids 3 to 6 and 18 to 20 are returned as given,
        // without touching the content-sensitive status.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (sip_id){
                case 1:
                case 2:
                case 8:
                    break;
                default:
                    ret = getContentSensitiveSIPInternal(contentType, orientation);

                    // Uses the override entry only under CS_ON. CS_UNKONWN takes the current
                    // position here.
                    mData.mLanguage = mSwitchSIPList.get((CSS.mStatus == CS_State.CS_ON)? CSS.mPosition 
                                                                                        : mSwitchPosition).lang;
                    break;
            }
        }
        else {
            switch (sip_id){
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                    break;
                default:
                    ret = getContentSensitiveSIPInternal(contentType, orientation);

                    mData.mLanguage = mSwitchSIPList.get((CSS.mStatus == CS_State.CS_ON)? CSS.mPosition 
                                                                                        : mSwitchPosition).lang;
                    break;
            }
        }

        if (ret == -1) ret = sip_id;

        return ret;
    }

    /**
     * Sets the content-sensitive status from contentType, then returns getCurSIPID, which reads
     * the override whenever the status is not CS_OFF. Types 2, 5, 11, 17 and 18 force a Latin
     * override. Type 12 marks the status unknown under the TYPE_NULL conditions. All other types
     * clear the override.
     */
    private int getContentSensitiveSIPInternal(int contentType, int orientation) {
       mData = mHTCIMMService.getShareData();
       mData.mForceUpdateSIP = false;

        switch (contentType) {
            case 2:
            case 5:
            case 11:
            case 17:
            case 18:
                {
                    CSS.mStatus = CS_State.CS_ON;
                    switchPair sp = mSwitchSIPList.get(mSwitchPosition);

                    // A current entry that is a Latin language other than Greek, Russian or Arabic
                    // becomes the override as is. Otherwise the override is moved to a Latin
                    // entry.
                    if(sp.sip != SIP_SHIFT_LATIN || sp.lang == SIPSwitcher.SHIFT_EIME_LANG_GREEK
                            || sp.lang == SIPSwitcher.SHIFT_EIME_LANG_RUSSIAN
                            || sp.lang == SIPSwitcher.SHIFT_EIME_LANG_ARABIC) {
                        int s = mSwitchSIPList.size();
                        // The language mask is tested against bit 0, which there is English. If
                        // English is enabled, the first entry with lang 0 is taken; otherwise, the
                        // first entry on the Latin panel.
                        if((mEIMELangSelect & SIPSwitcher.LATIN_SIP_MASK) != 0) {
                            for(int i = 0 ; i < s ; ++i)
                                if(mSwitchSIPList.get(i).lang == SIPSwitcher.SHIFT_EIME_LANG_ENGLISH) {
                                    CSS.mPosition = i;
                                    break;
                                }
                        }
                        else {
                            for(int i = 0 ; i < s ; ++i)
                                if(mSwitchSIPList.get(i).sip == SIPSwitcher.SIP_SHIFT_LATIN) {
                                    CSS.mPosition = i;
                                    break;
                                }
                        }
                    }
                    else
                        CSS.mPosition = mSwitchPosition;
                }

                break;
            case 12:
                // Only a TYPE_NULL field, with no forced update and no null-token exception, gets
                // the unknown status. If the override position is unset, it is seeded from the
                // current one.
                if(!mData.mForceUpdateSIP && !mData.mKBViewNullTokenException && (mData.mInputFieldAttribute != null && mData.mInputFieldAttribute.inputType == InputType.TYPE_NULL)) {
                    CSS.mStatus = CS_State.CS_UNKONWN;
                    if(CSS.mPosition == -1)
                        CSS.mPosition = mSwitchPosition;
                }
                else
                    CSS.clearStatus();
                break;
            default:
                CSS.clearStatus();
                break;
        }
        return getCurSIPID();
    }
    
    /**
     * Maps a panel id to its panel bit: 7 and 17 to handwriting, 8 and 9 to Cangjie, 10 and 11 to
     * Zhuyin, 12 and 13 to Pinyin, 14 and 15 to Stroke. Any other id falls back to handwriting.
     */
    public static int getZHSIPShift(int i){
        int ret;
        switch(i){
            case 7:
            case 17:
                ret = 1 << SIP_SHIFT_HANDWRITING;
            break;
            case 8:
            case 9:
                ret = 1 << SIP_SHIFT_CANGJIE;
            break;
            case 10:
            case 11:
                ret = 1 << SIP_SHIFT_ZHUYIN;
            break;
            case 12:
            case 13:
                ret = 1 << SIP_SHIFT_PINYIN;
            break;
            case 14:
            case 15:
                ret = 1 << SIP_SHIFT_STROKE;
            break;
            default:
                ret = 1 << SIP_SHIFT_HANDWRITING;
            break;
        };
        return ret;
    }

    /**
     * Case-insensitive name to panel bit; a name that matches none gives 0.
     */
    public static int getZHSIPShift(String s){
        int ret = 0;
        if(s.equalsIgnoreCase("Handwriting"))
            ret += 1 << SIP_SHIFT_HANDWRITING;
        else if(s.equalsIgnoreCase("ZuhYin"))
            ret += 1 << SIP_SHIFT_ZHUYIN;
        else if(s.equalsIgnoreCase("CangJie"))
            ret += 1 << SIP_SHIFT_CANGJIE;
        else if(s.equalsIgnoreCase("PinYin"))
            ret += 1 << SIP_SHIFT_PINYIN;
        else if(s.equalsIgnoreCase("Stroke"))
            ret += 1 << SIP_SHIFT_STROKE;
        return ret;
    }

    // =============================================================================================
    // Static interface 
    // =============================================================================================

    /**
     * True when the default entry of the switch circle is the Latin SIP. With nothing stored, a
     * Chinese SIP is the default when isChinese, the Latin SIP otherwise.
     */
    public static boolean isLatinSIP(SharedPreferences prefs, Resources res, boolean isChinese) {
        // A stored default counts as Latin whenever bit 0 is set, even if other bits are set too.
        int sipSelectDef = prefs.getInt(res.getString(R.string.keyboard_sipswitch_settings_sips_def),
                isChinese ? 0 : LATIN_SIP_MASK);
        return (sipSelectDef & LATIN_SIP_MASK) != 0;
    }

    /**
     * Makes sure something Latin stays enabled. If the panel mask is 0, or no language besides
     * Russian and Greek is enabled, the Latin panel bit and the English bit are ORed in and saved.
     * Example: languages 0x40 (Russian only) give 0x40 & LATINSET_IN_LATIN_MASK = 0, so the mask
     * becomes 0x41. A missing key reads as -1, passes both tests and is left as it is.
     */
    public static void listItemCheck(Context context) {
        if(context == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Resources r = context.getResources();
        if(sp == null || r == null) return;

        String mSIPSwitchKey = r.getString(R.string.keyboard_sipswitch_settings_sips);
        String mEIMELangKey = r.getString(R.string.keyboard_sipswitch_settings_eime_langs);
        String mSIPSwitchKeyDef = r.getString(R.string.keyboard_sipswitch_settings_sips_def);
        String mEIMELangKeyDef = r.getString(R.string.keyboard_sipswitch_settings_eime_langs_def);

        int sip_select = sp.getInt(mSIPSwitchKey, -1);
        int eime_select = sp.getInt(mEIMELangKey, -1);
        int sip_select_def = sp.getInt(mSIPSwitchKeyDef, -1);
        int eime_select_def = sp.getInt(mEIMELangKeyDef, -1);

        boolean no_latin_checked = false;

        // Handle the case : no checked SIP or no latin-script language checked
        if(sip_select == 0 || (eime_select & LATINSET_IN_LATIN_MASK) == 0) {
            no_latin_checked = true;
        }

        if(no_latin_checked) {
            sip_select |= 0x0001;
            // LATIN_SIP_MASK is bit 0, which in the language mask is English.
            eime_select |= SIPSwitcher.LATIN_SIP_MASK;
            sp.edit().putInt(mSIPSwitchKey, sip_select)
            .putInt(mEIMELangKey, eime_select)
            .commit();
        }
    }

	/**
	 * Picks a panel and language for the new locale from LocaleMap, trying the exact country first
	 * and then the language wildcard, and refreshes the static labels. If a mapping exists, it
	 * enables that panel and language, makes them the default, and then runs listItemCheck.
	 */
	public static void localeChangeUpdate(Context context, String locale, String country) {
        if(context == null) return;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Resources r = context.getResources();

		if(sp == null || r == null) return;

        String map = (String) LocaleMap.get(locale + ";" + country);
        if(map == null)
           map = (String) LocaleMap.get(locale + ";*");

        // Without handwriting support, a handwriting mapping becomes Zhuyin for TW and Pinyin for
        // any other country.
        if(!HTCIMMData.mIsEnableHandWriting 
                && map != null 
                && map.equals(Integer.toString(SIP_SHIFT_HANDWRITING)+ ";" + Integer.toString(-1)))
        {
            if(country.equals("TW"))
                map = Integer.toString(SIP_SHIFT_ZHUYIN)+ ";" + Integer.toString(-1);
            else map = Integer.toString(SIP_SHIFT_PINYIN)  + ";" + Integer.toString(-1);
        }

        if (country.equals("CN")) {
            SIP_STRINGS[SIP_SHIFT_HANDWRITING] = "写";
            SIP_STRINGS[SIP_SHIFT_ZHUYIN] = "注";
            SIP_STRINGS[SIP_SHIFT_PINYIN] = "拼";
            SIP_STRINGS[SIP_SHIFT_CANGJIE] = "仓";
            SIP_STRINGS[SIP_SHIFT_STROKE] = "笔";
        } else {
            SIP_STRINGS[SIP_SHIFT_HANDWRITING] = "寫";
            SIP_STRINGS[SIP_SHIFT_ZHUYIN] = "注";
            SIP_STRINGS[SIP_SHIFT_PINYIN] = "拼";
            SIP_STRINGS[SIP_SHIFT_CANGJIE] = "倉";
            SIP_STRINGS[SIP_SHIFT_STROKE] = "筆";
        }

        if(map != null) {
            String mSIPSwitchKey = r.getString(R.string.keyboard_sipswitch_settings_sips);
            String mEIMELangKey = r.getString(R.string.keyboard_sipswitch_settings_eime_langs);
            String mSIPSwitchKeyDef = r.getString(R.string.keyboard_sipswitch_settings_sips_def);
            String mEIMELangKeyDef = r.getString(R.string.keyboard_sipswitch_settings_eime_langs_def);

            int sip_select = sp.getInt(mSIPSwitchKey, -1);
            int eime_select = sp.getInt(mEIMELangKey, -1);
            int sip_select_def = sp.getInt(mSIPSwitchKeyDef, -1);
            int eime_select_def = sp.getInt(mEIMELangKeyDef, -1);

            // Example: zh;CN gives the string 4;-1, so s = 4 and l = -1. The Pinyin bit 0x10 is
            // enabled and made the default, no language bit is added, and the language default
            // becomes 0.
            String[] t = map.split(";");
            int s = Integer.valueOf(t[0]), l = Integer.valueOf(t[1])
            , sipDef = 1 << s, langDef = (l == -1) ? 0 : 1 << l;

            sip_select |= (1 << s);
            eime_select |= ((l == -1) ? 0 : 1 << l);

            sip_select_def = sipDef;
            eime_select_def = langDef;

            sp.edit().putInt(mSIPSwitchKey, sip_select)
        		.putInt(mEIMELangKey, eime_select)
        		.putInt(mSIPSwitchKeyDef, sip_select_def)
        		.putInt(mEIMELangKeyDef, eime_select_def)
        		.commit();

        	// A Chinese mapping adds no language bit, so listItemCheck runs afterwards to keep a
        	// Latin panel and language enabled.
        	listItemCheck(context);
    	}
    }
}
