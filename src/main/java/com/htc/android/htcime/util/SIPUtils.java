package com.htc.android.htcime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;

import java.util.Locale;

/**
 * Static helpers shared by the service, the keyboards and the settings screens: default settings
 * loaders, locale mapping, key feedback and the touch-driver hooks.
 */
public class SIPUtils
{
    /**
     * Language codes by IMM_LANGUAGE_* id: index i is the code of language id i.
     */
    private static final String[] LOCALE_LANGUAGES = new String[] {
        "en", "fr", "de", "it", "es", "pt", "ru", "cs", "da", "sv",
        "nb", "nl", "fi", "pl", "ar", "tr", "ro", "el", "hu"
    };

    /**
     * Kept by the loaders, so the vibration helpers can reach the vibrator when the caller passes
     * none (the views never assign their own).
     */
    private static Context sContext = null;

    private static void keepContext(Context context)
    {
        if (context != null)
            sContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
    }

    /**
     * Index of the touch-driver control device, or -1 when none is present. This host has no such
     * device, so the fake multi-touch feature is switched off by ConfigData.
     */
    public static int TouchDriverFileCheck()
    {
        return -1;
    }

    /**
     * Sets the touch threshold of driver device dev. Without a driver device (dev < 0) there is
     * nothing to write.
     */
    public static void writeTouchThreshold(String value, int dev)
    {
        if (dev < 0)
            return;
    }

    /**
     * Limits touch reporting of driver device dev to a rectangle (all zeros clears it). Without a
     * driver device (dev < 0) there is nothing to write.
     */
    public static void writeTouchArea(int x1, int x2, int y1, int y2, int dev)
    {
        if (dev < 0)
            return;
    }

    /**
     * Maps a locale to its IMM_LANGUAGE_* id by language code, or -1 when no keyboard language
     * matches. Example: de_CH gives IMM_LANGUAGE_GERMAN.
     */
    public static int htcIMELocaleTranslator(Locale locale)
    {
        if (locale == null)
            return -1;
        String lang = locale.getLanguage();
        if ("no".equals(lang))
            lang = "nb";
        for (int i = 0; i < LOCALE_LANGUAGES.length; i++)
        {
            if (LOCALE_LANGUAGES[i].equals(lang))
                return i;
        }
        return -1;
    }

    /**
     * True when lang is one of the keyboard languages offered in the settings list.
     */
    public static boolean isLanguageSupport(Context context, int lang)
    {
        String[] values = context.getResources().getStringArray(R.array.keyboard_language_values);
        for (String v : values)
        {
            if (Integer.toString(lang).equals(v))
                return true;
        }
        return false;
    }

    /**
     * Fills HTCIMMData.mSettingsLocaleData with {name, value} of every offered keyboard language
     * (the value is also its bit in the switch list's language mask), and mDefaultLocale with the
     * name of the system locale's language ("" when it is not offered).
     */
    public static void updateLocaleString(Context context)
    {
        keepContext(context);
        Resources r = context.getResources();
        String[] names = r.getStringArray(R.array.keyboard_language_entries);
        String[] values = r.getStringArray(R.array.keyboard_language_values);
        int n = Math.min(Math.min(names.length, values.length), HTCIMMData.mSettingsLocaleData.length);
        int sys = htcIMELocaleTranslator(r.getConfiguration().locale);

        HTCIMMData.mDefaultLocale = "";
        for (int i = 0; i < n; i++)
        {
            HTCIMMData.mSettingsLocaleData[i][0] = names[i];
            HTCIMMData.mSettingsLocaleData[i][1] = values[i];
            if (Integer.toString(sys).equals(values[i]))
                HTCIMMData.mDefaultLocale = names[i];
        }
        HTCIMMData.mSettingsLocaleNumber = n;
    }

    /**
     * Chooses the keyboard language once, when none is stored yet: the system locale's language if
     * it is offered, English otherwise. Raises "MODIFIED" to at least 1 so the service reloads it.
     */
    public static void customizationLanguagePicker(Context context)
    {
        keepContext(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Resources r = context.getResources();
        String key = r.getString(R.string.keyboard_language);
        if (sp == null || sp.contains(key))
            return;

        int lang = htcIMELocaleTranslator(r.getConfiguration().locale);
        if (lang == -1 || !isLanguageSupport(context, lang))
            lang = HTCIMMData.IMM_LANGUAGE_ENGLISH_US;

        SharedPreferences.Editor e = sp.edit().putString(key, Integer.toString(lang));
        if (sp.getInt("MODIFIED", 0) < 1)
            e.putInt("MODIFIED", 1);
        e.commit();
    }

    /**
     * Stores the default of every prediction and feedback check box that has no value yet (the
     * defaults ConfigData reads with). From the service (fromSettings false) the stored prediction
     * choice also becomes the keyboard's starting prediction mode in data.
     */
    public static void predictionLoader(Context context, HTCIMMData data, boolean fromSettings)
    {
        keepContext(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp == null)
            return;
        Resources r = context.getResources();
        int[] keys = new int[] {
            R.string.keyboard_ime_settings_pcqwerty_sc, R.string.keyboard_ime_settings_pcqwerty_wc,
            R.string.keyboard_ime_settings_fqwerty_prediction, R.string.keyboard_ime_settings_fqwerty_sc,
            R.string.keyboard_ime_settings_others_sound, R.string.keyboard_ime_settings_others_vibration
        };
        boolean[] defaults = new boolean[] {false, true, true, false, false, true};

        SharedPreferences.Editor e = sp.edit();
        boolean changed = false;
        for (int i = 0; i < keys.length; i++)
        {
            String key = r.getString(keys[i]);
            if (!sp.contains(key))
            {
                e.putBoolean(key, defaults[i]);
                changed = true;
            }
        }
        if (changed)
            e.commit();

        if (!fromSettings && data != null)
            data.mPredictionMode_Usr = sp.getBoolean(r.getString(R.string.keyboard_ime_settings_fqwerty_prediction), true);
    }

    /**
     * Stores the default keyboard type (2, QWERTY) when none is stored yet.
     */
    public static void keyboardTypeLoader(Context context)
    {
        keepContext(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.keyboard_types);
        if (sp != null && !sp.contains(key))
            sp.edit().putString(key, "2").commit();
    }

    /**
     * Stores the switch list's defaults when none are stored yet: the keyboards and languages the
     * customer ID maps to (SIPSwitcherData) as masks, and the default entry as one-bit masks. Also
     * refreshes the language list the switch-list screen shows.
     * Example: "0-0;0-1" with default "0-0" stores sips 1, langs 3, sips_def 1, langs_def 1.
     */
    public static void defaultSIPSwitchLoader(Context context)
    {
        keepContext(context);
        updateLocaleString(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Resources r = context.getResources();
        String sipsKey = r.getString(R.string.keyboard_sipswitch_settings_sips);
        String langsKey = r.getString(R.string.keyboard_sipswitch_settings_eime_langs);
        if (sp == null || (sp.contains(sipsKey) && sp.contains(langsKey)))
            return;

        int sips = 0;
        int langs = 0;
        for (String pair : SIPSwitcherData.getInputMethodMapping().split(";"))
        {
            String[] sl = pair.split("-");
            int s = Integer.valueOf(sl[0]);
            sips |= 1 << s;
            if (s == SIPSwitcherData.SIP_SHIFT_LATIN)
                langs |= 1 << Integer.valueOf(sl[1]);
        }
        if (langs == 0)
            langs = 1;
        String[] def = SIPSwitcherData.getDefInputMethod().split("-");

        sp.edit().putInt(sipsKey, sips)
                 .putInt(langsKey, langs)
                 .putInt(r.getString(R.string.keyboard_sipswitch_settings_sips_def), 1 << Integer.valueOf(def[0]))
                 .putInt(r.getString(R.string.keyboard_sipswitch_settings_eime_langs_def), 1 << Integer.valueOf(def[1]))
                 .commit();
    }

    /**
     * Voice input follows the build's feature switch.
     */
    public static void voiceInputLoader(Context context)
    {
        keepContext(context);
        HTCIMMData.sFeature_VoiceInput_Enable = context.getResources().getBoolean(R.bool.Feature_sFeature_VoiceInput_Enable);
    }

    /**
     * Handwriting is enabled when the customization's "IME_sip_set" marks "Handwriting" as "yes",
     * or when the customization has no keyboard list at all (then every Chinese keyboard is on).
     */
    public static void cimeConfigLoader(Context context)
    {
        keepContext(context);
        CIDCustomizeUtil cid = new CIDCustomizeUtil(context, "system_InputMethod");
        String list = cid.getSingleSet(cid.getIMEDataSet(), "IME_sip_set", "total_list");
        if (list == null || "".equals(list))
        {
            HTCIMMData.mIsEnableHandWriting = true;
            return;
        }
        HTCIMMData.mIsEnableHandWriting = false;
        for (String item : list.split(";"))
        {
            if ("Handwriting".equalsIgnoreCase(item)
                && "yes".equalsIgnoreCase(cid.getSingleSet(cid.getIMEDataSet(), "IME_sip_set", item)))
                HTCIMMData.mIsEnableHandWriting = true;
        }
    }

    /**
     * Plays a key sound when key sounds are on.
     */
    public static void playSoundEffect(AudioService as, int type)
    {
        if (HTCIMMData.mSoundFlag && as != null)
            as.playSoundEffect(type);
    }

    private static Vibrator vibrator(Vibrator v)
    {
        if (v != null)
            return v;
        return (sContext != null) ? (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE) : null;
    }

    /**
     * Vibrates for ms milliseconds when vibration is on; for a key-up (keyUp true) only when
     * key-up vibration is on as well. v may be null: the system vibrator is used.
     */
    public static void playVibrationEffect(Vibrator v, boolean keyUp, int ms)
    {
        if (!HTCIMMData.mVibrationFlag || (keyUp && !HTCIMMData.mVibrateKeyUp) || ms <= 0)
            return;
        Vibrator vib = vibrator(v);
        if (vib != null)
            vib.vibrate(ms);
    }

    /**
     * Plays a vibration pattern without checking the vibration setting (NC: no check). v may be
     * null: the system vibrator is used.
     */
    public static void playVibrationNC(Vibrator v, long[] pattern)
    {
        Vibrator vib = vibrator(v);
        if (vib != null && pattern != null)
            vib.vibrate(pattern, -1);
    }

    /**
     * Plays the non-word vibration pattern when non-word vibration is on. v may be null: the
     * system vibrator is used.
     */
    public static void playNonWordVibrationEffect(Vibrator v, long[] pattern)
    {
        if (!HTCIMMData.nonwordVibrateEnable)
            return;
        Vibrator vib = vibrator(v);
        if (vib != null && pattern != null)
            vib.vibrate(pattern, -1);
    }

    /**
     * Printable ASCII 0x21..0x7E maps to the full-width forms U+FF01..U+FF5E and space to the
     * ideographic space U+3000; anything else is returned unchanged. Example: 'A' gives U+FF21.
     */
    public static int halfToFullWidthChar(char c)
    {
        if (c == ' ')
            return 0x3000;
        if (c >= 0x21 && c <= 0x7E)
            return c + 0xFEE0;
        return c;
    }

    /**
     * True only on one operator's customer builds; this build is none of them.
     */
    public static boolean isOrangeSwissBuild()
    {
        return false;
    }
}
