/*
 * Looks up Chinese spellings and next-word predictions through a native XT9 library and returns
 * them as single-column cursors with one row per input string. Each query first runs initEngine,
 * then initLanguageAndSpelling to pick the dictionary and input mode for the scheme. It then calls
 * native lookups for each string and clears the engine's symbols once the cursor is built. Engine
 * state lives in native code shared by all instances, and dictionaries come from raw resources
 * through the stored application Context.
 */
package com.htc.android.htcime.XT9IME.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.util.Log;

import com.android.internal.database.ArrayListCursor;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.XT9IMEDef;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class CPXT9ForProvider {
	private static final boolean DEBUG = true;
	/**
	 * Spelling schemes (1 TC BPMF, 2 TC pinyin, 3 SC pinyin) and languages (1 TC, 2 SC) reuse the
	 * same small numbers but belong to different parameters. A language value must therefore be
	 * mapped before it is passed as a scheme.
	 */
	private static final int LANG_SC_PINYIN = 3;
	private static final int LANG_TC_PINYIN = 2;
	private static final int LANG_TC_BPMF = 1;
	private static final int LANG_TC = 1;
	private static final int LANG_SC = 2;
	private final String TAG = this.getClass().getSimpleName();
	private static final int PREDICTION_COUNT = 20;
	private static final String[] DEFAULT_SPELLING_COLUMNS = new String[] { "DEAULT_SPELLING" };
	private static final String[] DEFAULT_NXT_PRED_COLUMNS = new String[] { "NEXT_PREDICTION" };
	private static final char CP_CHAR_START = 0x3100;
	private static final char CP_CHAR_END = 0x312f;
	static {
		try {
			// If the library is missing, only a warning is printed and the class still loads. The
			// first native call then throws UnsatisfiedLinkError.
			System.loadLibrary("cpt9provider");
		} catch (UnsatisfiedLinkError exc_e) {
			System.err.println("WARNING: Could not load libcpt9provider.so");
		}
	}

	protected static Context sAPPContext = null;

	/**
	 * Only the first context passed to any instance is kept, in a static field, and later contexts
	 * are ignored. Every dictionary load reads resources through that first context.
	 */
	public CPXT9ForProvider(Context ct) {
		if (sAPPContext == null) {
			sAPPContext = ct;
		}
	}

	/**
	 * Accepts schemes 1 to 3 only. Null input, an out-of-range scheme or any init failure returns
	 * null. Characters that have a native spelling are replaced by that spelling between the two
	 * marker chars, and other characters are copied unchanged. A string with no spellable
	 * characters therefore comes back as is.
	 */
	public ArrayListCursor queryChineseSpelling(String[] mCharValue, int mSpellingScheme) {
		ArrayListCursor ret_cursor = null;
		ArrayList<ArrayList> spell_arr_list = null;
		if (null == mCharValue) {
			return null;
		} else if (mSpellingScheme < LANG_TC_BPMF || mSpellingScheme > LANG_SC_PINYIN) {
			return null;
		}
		if (!initEngine())
			return null;

		if (!initLanguageAndSpelling(mSpellingScheme))
			return null;
		spell_arr_list = new ArrayList<ArrayList>();
		for (int count_a = 0; count_a < mCharValue.length; count_a++) {
			ArrayList<Object> tmp_list = new ArrayList<Object>();
			int tmp_char = 0;
			String string_spell = "";
			for (int count_b = 0; count_b < mCharValue[count_a].length(); count_b++) {
				char parse_char = mCharValue[count_a].charAt(count_b);
				String char_spelling = nativeXT9CPGetCharSpellString(parse_char, false,
						tmp_char);
				if (char_spelling != null) {
					// wrap the spelling of each character in start/end markers
					string_spell += CP_CHAR_START + char_spelling + CP_CHAR_END;
				} else {
					string_spell += parse_char;
				}
			}
			tmp_list.add(string_spell);
			spell_arr_list.add(tmp_list);
		}
		ret_cursor = new ArrayListCursor(DEFAULT_SPELLING_COLUMNS, spell_arr_list);

		nativeXT9ClearAllSymbs();

		return ret_cursor;
	}

	public ArrayListCursor queryChineseNextPredition(String[] mCharValue, int mLanguage) {
		ArrayListCursor ret_cursor = null;
		ArrayList<ArrayList> arr_list = null;
		if (null == mCharValue) {
			return null;
		} else if (mLanguage < LANG_TC || mLanguage > LANG_SC) {
			return null;
		}
		if (!initEngine())
			return null;

		// TC Bpmf or SC Pinyin
		int spell_scheme = (LANG_TC == mLanguage) ? LANG_TC_BPMF : LANG_SC_PINYIN;
		if (!initLanguageAndSpelling(spell_scheme))
			return null;

		arr_list = new ArrayList<ArrayList>();
		for (int count_a = 0; count_a < mCharValue.length; count_a++) {
			nativeXT9ClearAllSymbs();
			ArrayList<Object> tmp_list = new ArrayList<Object>();
			String string_nxt_pred = "";
			// The context is the whole string, and only the list from the last pass is kept. An
			// empty string skips the loop and yields an empty prediction.
			for (int count_b = 0; count_b < mCharValue[count_a].length(); count_b++) {
				nativeXT9CPSetContext(mCharValue[count_a]);
				string_nxt_pred = buildPhraseList(PREDICTION_COUNT);
			}
			tmp_list.add(string_nxt_pred);
			arr_list.add(tmp_list);
		}
		ret_cursor = new ArrayListCursor(DEFAULT_NXT_PRED_COLUMNS, arr_list);

		nativeXT9ClearAllSymbs();

		return ret_cursor;
	}

	private boolean initEngine() {
		// On every query, the TC dictionary is loaded before nativeInitial, then selected with id
		// 0xe0 in input mode 1.
		if (!LoadDictionary(R.raw.ldb_00e0, 2)) {
			if (DEBUG)
				Log.i(TAG, "[initEngine]Load TC LDB fail!");
			return false;
		}
		int ret = nativeInitial();
		if (ret == 0) {
			if (DEBUG)
				Log.i(TAG, "[initEngine]Engine initial fail!");
			return false;
		}
		if (0 != nativeXT9CPLdbInit(0xe0)) {
			if (DEBUG)
				Log.i(TAG, "[initEngine]nativeXT9CPLdbInit fail!");
			return false;
		}
		if (0 != nativeXT9CPSetInputMode(1)) {
			if (DEBUG)
				Log.i(TAG, "[initEngine]nativeXT9CPSetInputMode fail!");
			return false;
		}
		return true;
	}

	private boolean initLanguageAndSpelling(int mSpellingScheme) {
		int ldb_res = R.raw.ldb_00e0;
		int ldb_num = 0xe0;
		int sip_type = 1;
		// Schemes outside 1 to 3 keep the TC defaults, but both callers range-check first. TC
		// pinyin reuses the TC dictionary with mode 0, while SC pinyin switches to the ldb_00e1
		// resource and id 0xe1.
		switch (mSpellingScheme) {
		case LANG_TC_BPMF:
			// Do nothing, use default setting
			break;
		case LANG_TC_PINYIN:
			sip_type = 0;
			break;
		case LANG_SC_PINYIN:
			sip_type = 0;
			ldb_res = R.raw.ldb_00e1;
			ldb_num = 0xe1;
			break;
		}
		if (!LoadDictionary(ldb_res, 2)) {
			if (DEBUG)
				Log.i(TAG, "[initLanguageAndSpelling]Load LDB fail!");
			return false;
		}
		if (0 != nativeXT9CPLdbInit(ldb_num)) {
			if (DEBUG)
				Log.i(TAG, "[initLanguageAndSpelling]nativeXT9CPLdbInit fail!");
			return false;
		}
		if (0 != nativeXT9CPSetInputMode(sip_type)) {
			if (DEBUG)
				Log.i(TAG, "[initLanguageAndSpelling]nativeXT9CPSetInputMode fail!");
			return false;
		}
		return true;
	}

	/**
	 * Joins up to count phrases with '|' and skips null ones; for example, phrases A and B give
	 * "A|B". A failed build returns "". The list stops early at a phrase starting with the
	 * full-width comma, or at one starting with 我 whose next phrase starts with 你.
	 */
	String buildPhraseList(int count) {
		String strRet = "";
		int status = nativeXT9CPGetPhrase(0);
		if (XT9IMEDef.ET9STATUS_NEED_SELLIST_BUILD == status) {
			if (0 != nativeXT9CPBuildSpellings())
				return "";
		}
		int index = 0;
		while (index < count) {
			String strPhrase = nativeXT9CPGetPhraseString(index);
			if (null != strPhrase) {
				if (('，' == strPhrase.charAt(0))
						|| (('我' == strPhrase.charAt(0)) && phraseStartsWith(index + 1, '你')))
					break;
				// The separator depends on the index, not on whether anything was appended, so a
				// null phrase 0 leaves a leading '|'.
				if (index > 0) {
					strRet += "|";
				}
				strRet += strPhrase;
			}
			index++;
		}
		return strRet;
	}

	private boolean phraseStartsWith(int index, char c) {
		String phrase = nativeXT9CPGetPhraseString(index);
		return phrase != null && c == phrase.charAt(0);
	}

	/**
	 * Returns false when no descriptor is opened, when the native load reports a negative status,
	 * or when an IOException is thrown. The descriptor is closed right after the native call
	 * returns.
	 */
	private boolean LoadDictionary(int file_id, int db_type) {
		boolean ret = true;
		AssetFileDescriptor file_descriptor = null;
		Resources res = sAPPContext.getResources();
		file_descriptor = res.openRawResourceFd(file_id);
		if (file_descriptor == null) {
			ret = false;
		} else {
			try {
				int status = nativeLoadDictionary(file_descriptor.getFileDescriptor(),
						file_descriptor.getStartOffset(), file_descriptor.getLength(), db_type);
				file_descriptor.close();
				if (status < 0)
					ret = false;
			} catch (IOException e) {
				// a failed load or close counts as not loaded
				ret = false;
			}
		}
		return ret;
	}

	protected static native int nativeInitial();

	protected static native String nativeXT9CPGetCharSpellString(char tmp_char, boolean rhyme,
			int index);

	protected static native int nativeXT9ClearAllSymbs();

	protected static native int nativeXT9CPSetContext(String context);

	protected static native int nativeXT9CPGetPhrase(int index);

	protected native String nativeXT9CPGetPhraseString(int index);

	protected static native int nativeXT9CPBuildSpellings();

	protected static native int nativeXT9CPSetInputMode(int type);

	protected static native int nativeXT9CPLdbInit(int ldb);

	public static native int nativeLoadDictionary(FileDescriptor word_DB, long offset, long length,
			int type);
}
