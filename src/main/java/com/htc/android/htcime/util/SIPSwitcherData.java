/*
 * Holds the static lookup data for choosing soft input panels and keyboard languages: bit-mask
 * constants, tables from SIP keys and locales to input-method indices, per-device language lists
 * and icon tables. A SIP key packs one layout-type bit at bit 16 + type and one SIP-shift bit at
 * bit shift. Language entries are strings of "sipShift-language" pairs joined by ";" (the CID
 * tables) or a single "sipShift;language" (LocaleMap, SIP_MAPPING). getInputMethodMapping and
 * getDefInputMethod read the ro.cid system property and look it up in the CID tables. isZHSKU
 * reads the same property and also writes a shared feature flag.
 */
package com.htc.android.htcime.util;

import android.os.SystemProperties;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;

import java.util.HashMap;

public class SIPSwitcherData {

	static final boolean DEBUG = true;
	static final boolean INFO = false;

	/**
	 * The low 16 bits of a packed key hold the SIP-shift bits, one bit per SIP_SHIFT_* value.
	 */
	public final static int SIP_SWITCH_MASK = 0x0000FFFF;
	/**
	 * Bits 16 to 19 hold the layout-type bit. For example, 0x40001 & SIP_TYPE_MASK gives 0x40000,
	 * and shifting right by 16 gives 4, which is 1 << SIP_TYPE_SHIFT_QWERTY.
	 */
	public final static int SIP_TYPE_MASK = 0x000F0000;
	/**
	 * ANDing with this clears bit 6 and bit 17; bit 17 is 1 << (SIP_TYPE_SHIFT +
	 * SIP_TYPE_SHIFT_12KEY).
	 */
	public final static int LATINSET_IN_LATIN_MASK = ~0x00020040;
	/**
	 * 0x3E sets bits 1 to 5, the shift bits for handwriting, zhuyin, cangjie, pinyin and stroke;
	 * bit 0 (Latin) is excluded.
	 */
	public final static int NON_LATIN_SIP_MASK = 0x0000003E;
	/**
	 * Bit 0 equals 1 << SIP_SHIFT_LATIN.
	 */
	public final static int LATIN_SIP_MASK = 1;

	/**
	 * The type bit of a key is 1 << (SIP_TYPE_SHIFT + type), so the three types below give
	 * 0x10000, 0x20000 and 0x40000.
	 */
	public final static int SIP_TYPE_SHIFT = 16;
	public final static int SIP_TYPE_SHIFT_20KEY = 0;
	public final static int SIP_TYPE_SHIFT_12KEY = 1;
	public final static int SIP_TYPE_SHIFT_QWERTY = 2;

	public final static int SHIFT_CANGJIE_NORMAL = 0;
	public final static int SHIFT_CANGJIE_SIMPLIFIED = 1;
	/**
	 * One past the last Cangjie variant, so it equals the count of variants.
	 */
	public final static int SHIFT_CANGJIE_MAX = 2;

	public enum CS_State {
		CS_OFF,
		CS_ON,
		CS_UNKONWN
	};

	/**
	 * Returns this device's list of enabled SIP/language pairs, for example "0-0;0-1" for a CID
	 * that lists Latin English and Latin French.
	 */
	public static String getInputMethodMapping(){
		// Fallback for a CID missing from the table: a single Latin English pair.
		String ret = "0-0";
		// If the property is unset, the default "00000000" is used, and that value has its own
		// table entry that also yields "0-0".
		String cid = SystemProperties.get("ro.cid", "00000000");
		
		// Static methods run only after the class's static blocks have filled the table, even
		// though the table is declared further down.
		String L = CID_LANG_MAPPING.get(cid);
		if(L != null){
			ret = L;
		}
		
		return ret;
	}

	/**
	 * Returns the one pair to select first; for every CID in the table it is one of the pairs that
	 * getInputMethodMapping returns for the same CID.
	 */
	public static String getDefInputMethod() {
		String ret = "0-0";
		String cid = SystemProperties.get("ro.cid", "00000000");

		String L = CID_DEF_LANG_MAPPING.get(cid);
		if (L != null) {
			ret = L;
		}

		return ret;
	}

	/**
	 * Maps a packed SIP key to an input-method index for the portrait layouts; lookups of unlisted
	 * keys return null.
	 */
	public static final HashMap<Integer, Integer> IME_INPUTMETHOD_MAP = new HashMap<Integer, Integer>();

	public static final HashMap<Integer, Integer> IME_INPUTMETHOD_MAP_LAND;

	static {
		// key: (1 << (SIP_TYPE_SHIFT + SIP type)) | (1 << SIP shift)
		IME_INPUTMETHOD_MAP.put(0x40001, 2);
		// 0x20001 = (1 << 17) | (1 << 0), the 12-key type with the Latin shift.
		IME_INPUTMETHOD_MAP.put(0x20001, 1);
		// 0x10001 is the 20-key type with the Latin shift.
		IME_INPUTMETHOD_MAP.put(0x10001, 0);

		// Shift bit 1 (handwriting) maps to 17 for all three layout types.
		IME_INPUTMETHOD_MAP.put(0x40002, 17);
		IME_INPUTMETHOD_MAP.put(0x20002, 17);
		IME_INPUTMETHOD_MAP.put(0x10002, 17);

		// Shift bit 2 (zhuyin): QWERTY gets 11, and the 12-key and 20-key types share 10.
		IME_INPUTMETHOD_MAP.put(0x40004, 11);
		IME_INPUTMETHOD_MAP.put(0x20004, 10);
		IME_INPUTMETHOD_MAP.put(0x10004, 10);

		// 0x10 is shift bit 4 (pinyin).
		IME_INPUTMETHOD_MAP.put(0x40010, 13);
		IME_INPUTMETHOD_MAP.put(0x10010, 12);
		IME_INPUTMETHOD_MAP.put(0x20010, 12);

		// 0x08 is shift bit 3 (cangjie).
		IME_INPUTMETHOD_MAP.put(0x40008, 9);
		IME_INPUTMETHOD_MAP.put(0x10008, 8);
		IME_INPUTMETHOD_MAP.put(0x20008, 8);

		// 0x20 is shift bit 5 (stroke).
		IME_INPUTMETHOD_MAP.put(0x40020, 14);
		IME_INPUTMETHOD_MAP.put(0x10020, 14);
		IME_INPUTMETHOD_MAP.put(0x20020, 14);

		IME_INPUTMETHOD_MAP.put(0x40020, 15);

		// Landscape keys carry only the shift bit and no type bit, so 0x01 here is the Latin shift
		// alone.
		IME_INPUTMETHOD_MAP_LAND = new HashMap<Integer, Integer>();

		IME_INPUTMETHOD_MAP_LAND.put(0x01, 0);
		IME_INPUTMETHOD_MAP_LAND.put(0x02, 9);
		IME_INPUTMETHOD_MAP_LAND.put(0x04, 4);
		IME_INPUTMETHOD_MAP_LAND.put(0x10, 6);
		IME_INPUTMETHOD_MAP_LAND.put(0x08, 5);
		IME_INPUTMETHOD_MAP_LAND.put(0x20, 7);
	}

	/**
	 * Each SIP shift is a bit position in the low half of a packed key and is the first field of
	 * every language-pair string.
	 */
	public final static int SIP_SHIFT_LATIN = 0;
	public final static int SIP_SHIFT_HANDWRITING = 1;
	public final static int SIP_SHIFT_ZHUYIN = 2;
	public final static int SIP_SHIFT_CANGJIE = 3;
	public final static int SIP_SHIFT_PINYIN = 4;
	public final static int SIP_SHIFT_STROKE = 5;
	/**
	 * One past the last shift, so it equals the count of shifts (6).
	 */
	public final static int SIP_SHIFT_MAX = SIP_SHIFT_STROKE + 1;

	/**
	 * Language indices 0 to 23. Each one is the second field of a language-pair string and the row
	 * or slot index in the EIME_LANG tables.
	 */
	public final static int SHIFT_EIME_LANG_ENGLISH = 0;
	public final static int SHIFT_EIME_LANG_FRENCH = 1;
	public final static int SHIFT_EIME_LANG_GERMAN = 2;
	public final static int SHIFT_EIME_LANG_ITALIAN = 3;
	public final static int SHIFT_EIME_LANG_SPANISH = 4;
	public final static int SHIFT_EIME_LANG_PORTUGAL = 5;
	public final static int SHIFT_EIME_LANG_RUSSIAN = 6;
	public final static int SHIFT_EIME_LANG_CZECH = 7;
	public final static int SHIFT_EIME_LANG_DANISH = 8;
	public final static int SHIFT_EIME_LANG_SWEDISH = 9;
	public final static int SHIFT_EIME_LANG_NORWEGIAN = 10;
	public final static int SHIFT_EIME_LANG_DUTCH = 11;
	public final static int SHIFT_EIME_LANG_FINNISH = 12;
	public final static int SHIFT_EIME_LANG_POLISH = 13;
	public final static int SHIFT_EIME_LANG_ARABIC = 14;
	public final static int SHIFT_EIME_LANG_TURKISH = 15;
	public final static int SHIFT_EIME_LANG_ROMANIAN = 16;
	public final static int SHIFT_EIME_LANG_GREEK = 17;
	public final static int SHIFT_EIME_LANG_HUNGARIAN = 18;
	public final static int SHIFT_EIME_LANG_SLOVAK = 19;
	public final static int SHIFT_EIME_LANG_FRENCH_CANADA = 20;
	public final static int SHIFT_EIME_LANG_SLOVENIAN = 21;
	public final static int SHIFT_EIME_LANG_SERBIAN = 22;
	public final static int SHIFT_EIME_LANG_CROATIAN = 23;
	/**
	 * Count of languages (24); it is also the length of EIME_LANG_MAP.
	 */
	public final static int SHIFT_EIME_LANG_MAX = SHIFT_EIME_LANG_CROATIAN+1;
	
	/**
	 * Keys are "language;country", with "*" standing for any country. Values are
	 * "sipShift;language", with -1 when the shift has no Latin language. Unlike the other tables,
	 * this field is not final.
	 */
	public static HashMap<String, String> LocaleMap = new HashMap<String, String>();
	static { 
		 
		 LocaleMap.put("en;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_ENGLISH);
		 // The specific "fr;CA" key is kept alongside the "fr;*" key, so French Canada gets index
		 // 20 and not 1.
		 LocaleMap.put("fr;CA", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_FRENCH_CANADA);
		 LocaleMap.put("fr;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_FRENCH);
		 LocaleMap.put("de;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_GERMAN);
		 LocaleMap.put("it;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_ITALIAN);
		 LocaleMap.put("es;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_SPANISH);
		 LocaleMap.put("pt;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_PORTUGAL);
		 LocaleMap.put("ru;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_RUSSIAN);
		 LocaleMap.put("cs;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_CZECH);
		 LocaleMap.put("da;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_DANISH);
		 LocaleMap.put("sv;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_SWEDISH);
		 LocaleMap.put("nb;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_NORWEGIAN);
		 LocaleMap.put("nl;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_DUTCH);
		 LocaleMap.put("fi;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_FINNISH);
		 LocaleMap.put("pl;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_POLISH);
         LocaleMap.put("tr;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_TURKISH);
         LocaleMap.put("ro;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_ROMANIAN);
         LocaleMap.put("el;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_GREEK);
         LocaleMap.put("hu;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_HUNGARIAN);
         LocaleMap.put("sk;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_SLOVAK);
         
		 // The Chinese rows pick a SIP shift and no language: "zh;TW" gives "2;-1", "zh;CN" gives
		 // "4;-1", and any other zh country falls to zhuyin through "zh;*".
		 LocaleMap.put("zh;TW", SIP_SHIFT_ZHUYIN+";-1");
		 LocaleMap.put("zh;CN", SIP_SHIFT_PINYIN+";-1");
		 LocaleMap.put("zh;*", SIP_SHIFT_ZHUYIN+";-1");
		 
		 LocaleMap.put("hr;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_CROATIAN);
		 LocaleMap.put("sl;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_SLOVENIAN);
		 LocaleMap.put("sr;*", SIP_SHIFT_LATIN+";"+SHIFT_EIME_LANG_SERBIAN);
	};

	/**
	 * Maps a CID to all of its enabled pairs. Pairs use "-" inside and ";" between, the reverse of
	 * LocaleMap's separator.
	 */
	private final static HashMap<String, String> CID_LANG_MAPPING = new HashMap<String, String>();
	/**
	 * Maps the same 32 CIDs to a single default pair.
	 */
	private final static HashMap<String, String> CID_DEF_LANG_MAPPING = new HashMap<String, String>();

	static {
		// Covers the ro.cid default value, so an unset property resolves through the table.
		CID_LANG_MAPPING.put("00000000", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("HTC__001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("HTC__032", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		// Built from the constants, this entry becomes "0-0;0-11;0-1;0-2".
		CID_LANG_MAPPING.put("HTC__E11", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_DUTCH + ";" + SIP_SHIFT_LATIN
				+ "-" + SHIFT_EIME_LANG_FRENCH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_LANG_MAPPING.put("HTC__203", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_FRENCH);
		CID_LANG_MAPPING.put("HTC__Y13", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_DANISH + ";" + SIP_SHIFT_LATIN
				+ "-" + SHIFT_EIME_LANG_SWEDISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_FINNISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_NORWEGIAN);
		CID_LANG_MAPPING.put("HTC__102", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_LANG_MAPPING.put("HTC__405", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ITALIAN);
		CID_LANG_MAPPING.put("HTC__N34", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GREEK);
		CID_LANG_MAPPING.put("HTC__304", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_SPANISH + ";" + SIP_SHIFT_LATIN
				+ "-" + SHIFT_EIME_LANG_PORTUGAL);
		CID_LANG_MAPPING.put("HTC__J15", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("HTC__A07", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_RUSSIAN);
		CID_LANG_MAPPING.put("HTC__016", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("HTC__M27", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_TURKISH);
		CID_LANG_MAPPING.put("HTC__E41", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_FRENCH + ";" + SIP_SHIFT_LATIN
				+ "-" + SHIFT_EIME_LANG_DUTCH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_LANG_MAPPING.put("VODAP001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("VODAP102", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_LANG_MAPPING.put("VODAP304", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_SPANISH);
		CID_LANG_MAPPING.put("VODAPE17", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("VODAP110", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_LANG_MAPPING.put("VODAP120", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		// A non-Latin shift is paired with language index 0 here, giving "0-0;2-0".
		CID_LANG_MAPPING.put("HTC__621", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_ZHUYIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("HTC__622", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_CANGJIE + "-" + SHIFT_EIME_LANG_ENGLISH + ";"
				+ SIP_SHIFT_STROKE + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("HTC__044", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_PINYIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_STROKE
				+ "-" + SHIFT_EIME_LANG_ENGLISH);

		CID_LANG_MAPPING.put("HTC__038", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("T-MOB010", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("BM__001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);

		CID_LANG_MAPPING.put("O2__102", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_LANG_MAPPING.put("ORANG202", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH + ";" + SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_FRENCH);
		CID_LANG_MAPPING.put("ORANGB10", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("ORANG006", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_LANG_MAPPING.put("HUTCH001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);

		// Every CID here also appears in CID_LANG_MAPPING.
		CID_DEF_LANG_MAPPING.put("00000000", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__032", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__E11", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__203", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_FRENCH);
		CID_DEF_LANG_MAPPING.put("HTC__Y13", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__102", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_DEF_LANG_MAPPING.put("HTC__405", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ITALIAN);
		CID_DEF_LANG_MAPPING.put("HTC__N34", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GREEK);
		CID_DEF_LANG_MAPPING.put("HTC__304", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_SPANISH);
		CID_DEF_LANG_MAPPING.put("HTC__J15", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__A07", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_RUSSIAN);
		CID_DEF_LANG_MAPPING.put("HTC__016", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__M27", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_TURKISH);
		CID_DEF_LANG_MAPPING.put("HTC__E41", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_FRENCH);
		CID_DEF_LANG_MAPPING.put("VODAP001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("VODAP102", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_DEF_LANG_MAPPING.put("VODAP304", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_SPANISH);
		CID_DEF_LANG_MAPPING.put("VODAPE17", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("VODAP110", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_DEF_LANG_MAPPING.put("VODAP120", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_DEF_LANG_MAPPING.put("HTC__621", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__622", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HTC__044", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);

		CID_DEF_LANG_MAPPING.put("HTC__038", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("T-MOB010", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("BM__001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);

		CID_DEF_LANG_MAPPING.put("O2__102", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_GERMAN);
		CID_DEF_LANG_MAPPING.put("ORANG202", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_FRENCH);
		CID_DEF_LANG_MAPPING.put("ORANGB10", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("ORANG006", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
		CID_DEF_LANG_MAPPING.put("HUTCH001", SIP_SHIFT_LATIN + "-" + SHIFT_EIME_LANG_ENGLISH);
	}

	/**
	 * Status Icon Map
	 */
	public final static int[][] STATUS_ICON_MAP_LATIN = { 
		{ SHIFT_EIME_LANG_ENGLISH, 	R.drawable.stat_ime_language_en }, 
		{ SHIFT_EIME_LANG_FRENCH, 	R.drawable.stat_ime_language_fr },
		{ SHIFT_EIME_LANG_GERMAN, 	R.drawable.stat_ime_language_de }, 
		{ SHIFT_EIME_LANG_ITALIAN, 	R.drawable.stat_ime_language_it }, 
		{ SHIFT_EIME_LANG_SPANISH, 	R.drawable.stat_ime_language_es },
		{ SHIFT_EIME_LANG_PORTUGAL, 	R.drawable.stat_ime_language_pt }, 
		{ SHIFT_EIME_LANG_RUSSIAN, 	R.drawable.stat_ime_language_ru }, 
		{ SHIFT_EIME_LANG_CZECH, 		R.drawable.stat_ime_language_cs }, 
		{ SHIFT_EIME_LANG_DANISH, 	R.drawable.stat_ime_language_da },
		{ SHIFT_EIME_LANG_SWEDISH, 	R.drawable.stat_ime_language_sv }, 
		{ SHIFT_EIME_LANG_NORWEGIAN, 	R.drawable.stat_ime_language_no },
		{ SHIFT_EIME_LANG_DUTCH, 		R.drawable.stat_ime_language_nl }, 
		{ SHIFT_EIME_LANG_FINNISH, 	R.drawable.stat_ime_language_fi }, 
		{ SHIFT_EIME_LANG_POLISH, 	R.drawable.stat_ime_language_pl },
		{ SHIFT_EIME_LANG_TURKISH, 	R.drawable.stat_ime_language_tr }, 
		{ SHIFT_EIME_LANG_GREEK, 		R.drawable.stat_ime_language_el }, 
		{ SHIFT_EIME_LANG_HUNGARIAN, 	R.drawable.stat_ime_language_hu }
	};

	/**
	 * Rows are keyed by SIP shift, not by language, for the four Chinese input shifts.
	 */
	public final static int[][] STATUS_ICON_MAP_ZH = {
		{ SIP_SHIFT_ZHUYIN, 	R.drawable.stat_ime_language_zhuyin },
		{ SIP_SHIFT_CANGJIE, 	R.drawable.stat_ime_language_chan},
		{ SIP_SHIFT_PINYIN, 	R.drawable.stat_ime_language_pin },
		{ SIP_SHIFT_STROKE, 	R.drawable.stat_ime_language_pen},
	};

	/**
	 * Each row pairs a language index with itself, and row i holds index i for all 24 languages.
	 */
	public final static int[][] EIME_LANG_MAP_T = { 
		{ SHIFT_EIME_LANG_ENGLISH, SHIFT_EIME_LANG_ENGLISH }, 
		{ SHIFT_EIME_LANG_FRENCH, SHIFT_EIME_LANG_FRENCH }, 
		{ SHIFT_EIME_LANG_GERMAN, SHIFT_EIME_LANG_GERMAN }, 
		{ SHIFT_EIME_LANG_ITALIAN, SHIFT_EIME_LANG_ITALIAN }, 
		{ SHIFT_EIME_LANG_SPANISH, SHIFT_EIME_LANG_SPANISH }, 
		{ SHIFT_EIME_LANG_PORTUGAL, SHIFT_EIME_LANG_PORTUGAL }, 
		{ SHIFT_EIME_LANG_RUSSIAN, SHIFT_EIME_LANG_RUSSIAN }, 
		{ SHIFT_EIME_LANG_CZECH, SHIFT_EIME_LANG_CZECH }, 
		{ SHIFT_EIME_LANG_DANISH, SHIFT_EIME_LANG_DANISH }, 
		{ SHIFT_EIME_LANG_SWEDISH, SHIFT_EIME_LANG_SWEDISH }, 
		{ SHIFT_EIME_LANG_NORWEGIAN, SHIFT_EIME_LANG_NORWEGIAN }, 
		{ SHIFT_EIME_LANG_DUTCH, SHIFT_EIME_LANG_DUTCH }, 
		{ SHIFT_EIME_LANG_FINNISH, SHIFT_EIME_LANG_FINNISH }, 
		{ SHIFT_EIME_LANG_POLISH, SHIFT_EIME_LANG_POLISH },
		{ SHIFT_EIME_LANG_ARABIC, SHIFT_EIME_LANG_ARABIC },
		{ SHIFT_EIME_LANG_TURKISH, SHIFT_EIME_LANG_TURKISH },
		{ SHIFT_EIME_LANG_ROMANIAN, SHIFT_EIME_LANG_ROMANIAN }, 
		{ SHIFT_EIME_LANG_GREEK, SHIFT_EIME_LANG_GREEK }, 
		{ SHIFT_EIME_LANG_HUNGARIAN, SHIFT_EIME_LANG_HUNGARIAN }, 
		{ SHIFT_EIME_LANG_SLOVAK, SHIFT_EIME_LANG_SLOVAK }, 
		{ SHIFT_EIME_LANG_FRENCH_CANADA, SHIFT_EIME_LANG_FRENCH_CANADA },
		{ SHIFT_EIME_LANG_SLOVENIAN, SHIFT_EIME_LANG_SLOVENIAN }, 
		{ SHIFT_EIME_LANG_SERBIAN, SHIFT_EIME_LANG_SERBIAN }, 
		{ SHIFT_EIME_LANG_CROATIAN, SHIFT_EIME_LANG_CROATIAN }, 
		};

	/**
	 * Slot i holds the value i, so a lookup returns its own index for 0 to 23; any other index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final static int[] EIME_LANG_MAP = { 
		SHIFT_EIME_LANG_ENGLISH,
		SHIFT_EIME_LANG_FRENCH,
		SHIFT_EIME_LANG_GERMAN,
		SHIFT_EIME_LANG_ITALIAN,
		SHIFT_EIME_LANG_SPANISH,
		SHIFT_EIME_LANG_PORTUGAL,
		SHIFT_EIME_LANG_RUSSIAN,
		SHIFT_EIME_LANG_CZECH, // 7
		SHIFT_EIME_LANG_DANISH, // 8
		SHIFT_EIME_LANG_SWEDISH, // 9
		SHIFT_EIME_LANG_NORWEGIAN, // 10
		SHIFT_EIME_LANG_DUTCH, // 11
		SHIFT_EIME_LANG_FINNISH, // 12
		SHIFT_EIME_LANG_POLISH, // 13
		SHIFT_EIME_LANG_ARABIC, // 14
		SHIFT_EIME_LANG_TURKISH, // 15
		SHIFT_EIME_LANG_ROMANIAN, //16
		SHIFT_EIME_LANG_GREEK, //17
		SHIFT_EIME_LANG_HUNGARIAN, //18
		SHIFT_EIME_LANG_SLOVAK, //19
		SHIFT_EIME_LANG_FRENCH_CANADA, //20
		SHIFT_EIME_LANG_SLOVENIAN, //21
		SHIFT_EIME_LANG_SERBIAN, //22
		SHIFT_EIME_LANG_CROATIAN, //23
	};
	
	/**
	 * An identity map over the 24 language indices; get returns null for any other key.
	 */
	public static final HashMap<Integer, Integer> EIME_LANG_MAPPING = new HashMap<Integer, Integer>();
	static {
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_ENGLISH, 	SHIFT_EIME_LANG_ENGLISH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_FRENCH,		SHIFT_EIME_LANG_FRENCH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_GERMAN, 	SHIFT_EIME_LANG_GERMAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_ITALIAN, 	SHIFT_EIME_LANG_ITALIAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_SPANISH, 	SHIFT_EIME_LANG_SPANISH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_PORTUGAL,	SHIFT_EIME_LANG_PORTUGAL);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_RUSSIAN, 	SHIFT_EIME_LANG_RUSSIAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_CZECH, 		SHIFT_EIME_LANG_CZECH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_DANISH, 	SHIFT_EIME_LANG_DANISH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_SWEDISH, 	SHIFT_EIME_LANG_SWEDISH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_NORWEGIAN, 	SHIFT_EIME_LANG_NORWEGIAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_DUTCH, 		SHIFT_EIME_LANG_DUTCH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_FINNISH, 	SHIFT_EIME_LANG_FINNISH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_POLISH, 	SHIFT_EIME_LANG_POLISH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_ARABIC, 	SHIFT_EIME_LANG_ARABIC);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_TURKISH, 	SHIFT_EIME_LANG_TURKISH);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_ROMANIAN, 	SHIFT_EIME_LANG_ROMANIAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_GREEK, 		SHIFT_EIME_LANG_GREEK);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_HUNGARIAN, 	SHIFT_EIME_LANG_HUNGARIAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_SLOVAK, 	SHIFT_EIME_LANG_SLOVAK);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_FRENCH_CANADA, SHIFT_EIME_LANG_FRENCH_CANADA);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_SLOVENIAN, SHIFT_EIME_LANG_SLOVENIAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_SERBIAN, SHIFT_EIME_LANG_SERBIAN);
		EIME_LANG_MAPPING.put(SHIFT_EIME_LANG_CROATIAN, SHIFT_EIME_LANG_CROATIAN);
	}

	/**
	 * Maps a panel name to a "sipShift;language" string. The values are literals, so they do not
	 * follow later edits to the SIP_SHIFT or language constants: "4;-1" is pinyin with no
	 * language.
	 */
	public static final HashMap<String, String> SIP_MAPPING = new HashMap<String, String>();
	static {
		SIP_MAPPING.put("English", "0;0");
		SIP_MAPPING.put("Handwriting", "1;-1");
		SIP_MAPPING.put("PinYin", "4;-1");
		SIP_MAPPING.put("ZuhYin", "2;-1");
	}
	
	/**
	 * Starts as null and is not assigned anywhere in this class.
	 */
	public static String[] LATIN_LANG_STRING = null;
	/**
	 * A mutable static flag shared by everything that reads this class; it is never set here.
	 */
	public static boolean Language_Change = false;
	/**
	 * Returns true only for the three CIDs whose CID_LANG_MAPPING entries list Chinese shifts. As
	 * a side effect, it stores the same result in the static sFeature_HWKB_ChineseSupport flag,
	 * overwriting that flag on every call.
	 */
	public static boolean isZHSKU() {
		boolean ret = false;
		
		// Reads ro.cid in the same way as the two mapping methods, so an unset property gives
		// "00000000" and a result of false.
		String cid = SystemProperties.get("ro.cid", "00000000");
		HTCIMMData.sFeature_HWKB_ChineseSupport = cid.equals("HTC__621") || cid.equals("HTC__622") || cid.equals("HTC__044");
				ret = HTCIMMData.sFeature_HWKB_ChineseSupport;
		
		return ret;
	}
}
