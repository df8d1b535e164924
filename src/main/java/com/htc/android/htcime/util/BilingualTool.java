/*
 * Derives the second-language settings for the input method from the shared IME data. It produces
 * a system locale and a keyboard dictionary ID for the second language. Both are suppressed when
 * the primary language is in the exclusion list or the layout is not an alphabet layout. A static
 * check tells whether the Latin keyboard language saved in preferences can serve as a first
 * language.
 */
package com.htc.android.htcime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.EZSIPView;

public class BilingualTool {

	final static String TAG = "BilingualTool";
	
    private final static int DEBUG_DUMP = 0;
    private final static int DEBUG_VERBOSE = 1;
    private final static int DEBUG_DEBUG = 2;
    private final static int DEBUG_INFO = 3;
    private final static int DEBUG_OFF = 9;

    private final static int DEBUG_LEVEL = DEBUG_DEBUG; 

    // Languages that get no second language
    public static final int EXCLUDE_LANG_ID_LIST[] = { 6, 17 };

    private HTCIMEService mIMM = null;
    private HTCIMMData mIMMData = null;

    public BilingualTool(HTCIMEService imm) {
    	mIMM = imm;
    	mIMMData = imm.getShareData();
    }
    /**
     * Returns GetSysLocale(-1) for non-alphabet layouts and for an excluded primary language.
     * Otherwise it returns the locale of m2ndLanguage. On both early paths _2ndLang still holds
     * -1.
     */
    public int get2ndLangID() {
    	int _2ndLang = -1;
    	
    	if (mIMMData.isQwertyAlphabet() 
    			|| mIMMData.is12KeyAlphabet() 
    			|| mIMMData.is20KeyAlphabet()) {
    		for (int i = 0; i < EXCLUDE_LANG_ID_LIST.length; i++) {
    			if (HTCIMMData.mLanguage == EXCLUDE_LANG_ID_LIST[i]) {
    				return EZSIPView.GetSysLocale(_2ndLang);
    			}
    		}
    		_2ndLang = EZSIPView.GetSysLocale(HTCIMMData.m2ndLanguage);
    		return _2ndLang; 
    	} else {
    		return EZSIPView.GetSysLocale(_2ndLang);
    	}
    }
    
    /**
     * Only 12-key and 20-key alphabet layouts get a dictionary ID, and QWERTY yields 0. 0 also
     * means an excluded primary language, or on 20-key no second language (-1). On 20-key any set
     * second language maps to the fixed 3056, while 12-key asks EZSIPView by language.
     */
    public int get2ndKdbID() {
    	
    	if (mIMMData.is12KeyAlphabet() 
    			|| mIMMData.is20KeyAlphabet()) {
    		for (int i = 0; i < EXCLUDE_LANG_ID_LIST.length; i++) {
    			if (HTCIMMData.mLanguage == EXCLUDE_LANG_ID_LIST[i]) {
    				return 0;
    			}
    		}
    		
    		if (mIMMData.is20KeyAlphabet()) {
    			if (HTCIMMData.m2ndLanguage == -1) 
    				return 0; // no 2nd language
    			return 3056;
    		}
    		
    		return EZSIPView.get12KDBnamebyLang(HTCIMMData.m2ndLanguage);
    	} else {
    		return 0;
    	}
    	
    }

    /**
     * Returns false unless the SIP is Latin. It then parses the stored keyboard language, which
     * throws NumberFormatException on a non-numeric value, and rejects IDs in the exclusion list.
     */
    public static boolean isValid1stLang(Context context, boolean isChinese) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();

        if (SIPSwitcher.isLatinSIP(prefs, res, isChinese)) {
            String legendLangKeyDef = res.getString(R.string.keyboard_language);
        	// With no stored value, a non-Chinese call defaults to the first excluded ID and so
        	// returns false, while a Chinese call defaults to 0 and passes.
        	String defValue = Integer.toString(isChinese?0:EXCLUDE_LANG_ID_LIST[0]);
        	
	        int lastLatinLang = Integer.valueOf(prefs.getString(legendLangKeyDef, defValue));
	        
	        Log.d(TAG, "[isValid1stLang] lastLatinLang = " + lastLatinLang + " (defValue = " + isChinese + ")");
	        for (int i = 0; i < EXCLUDE_LANG_ID_LIST.length; i++) {
	        	if (lastLatinLang == EXCLUDE_LANG_ID_LIST[i]) {
	        		return false;
	        	}
	        }
        
	        return true;
        }
        
        return false;
    }
}
