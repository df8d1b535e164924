/*
 * Defines integer key codes for the soft input panels and maps them to and from printable key
 * labels. A code carries a layout ID in its high byte and a key index in its low 24 bits.
 * getMultiKey splits a code with masks and looks the index up in that layout's label table.
 * getSIPKeyCode searches a layout's table for a string and builds a code from the matching index.
 * Both methods only read the static tables, so they share no mutable state.
 */
package com.htc.android.htcime;

public class SIPKeyEvent
{

    /**
     * Equals the -1 that String.indexOf returns for "not found", which is why getSIPKeyCode
     * compares indexOf results against it. It is also what getSIPKeyCode returns when the layout
     * or the string has no match.
     */
    public final static int  INVALIDKEYCODE  = -1;                 // passing invalid keycode
    public final static int  HW_KEY_ID       = 0;                  // passing HW keycode

    /**
     * Every FN_ value below lies between SIP_FNKEY_ID and the next multiple of 1 << 24, so masking
     * with 0xFF000000 gives SIP_FNKEY_ID and getMultiKey maps each of them to FUNCTION_MULTIKEY.
     */
    public final static int  FN_CLEARWCL                = 117702656;
    public final static int  FN_SMART_CAP               = 117571584;
    public final static int  FN_SIPPAGENO               = 117637120;
    public final static int  FN_CAPMODE                 = 117506048;
    public final static int  FN_AUTOAPPEND              = 117899264;
    public final static int  FN_NXTWORDPREDICT          = 117833728;
    public final static int  FN_SPELLCHK                = 117768192;
    public final static int  FN_AUTOSUBSTITUTE          = 117964800;
    public final static int  FN_INPUTMODE               = 118095872;
    public final static int  FN_SELCANDWORD             = 118161408;
    public final static int  FN_MULTITAPWRDCOMP         = 118226944;
    public final static int  FN_PASTEANDCLEARWCL        = 118489088;
    public final static int  FN_CLEARWCL_CT             = 119144448;
    public final static int  FN_SETLANG                 = 118423552;
    public final static int  FN_PASTETERMS              = 118554624;
    public final static int  FN_SETWCLINDEX             = 118620160;
    public final static int  FN_SETWCLCOUNT             = 118685696;
    public final static int  FN_XT9INPUTMODE            = 118816768;
    public final static int  FN_XT9INIT                 = 118947840;
    public final static int  FN_MULTITAPADDWORDONFLY    = 118751232;
    public final static int  FN_MULTITAPDONE            = 119013376;
    public final static int  FN_SETKBCODE               = 118882304;
    public final static int  FN_COMMIT_SUGGESTION       = 119275520;
    public final static int  FN_WCL_PREV_PAGE           = 119406592;
    public final static int  FN_WCL_NEXT_PAGE           = 119472128;
    public final static int  FN_STATUS_ICON             = 119078912;
    public final static int  FN_WCLBAR_SELECTION_NOT_AT_BTN = 119668736;
    public final static int  FN_WCLBAR_SELECTION_AT_BTN = 119734272;
    public final static int  FN_CHANGE_TO_FULL_WCL      = 119537664;
    public final static int  FN_LAND_BTN1_EVENT         = 119865344;
    public final static int  FN_LAND_BTN2_EVENT         = 119930880;
    public final static int  FN_QW_DSBL_PD_USER         = 119209984;
    public final static int  FN_SETWCLINDEX_UNSELECT    = 119603200;
    public final static int  FN_COMMIT_SUGGESTION_WCPC       = 119341056;
    public final static int  FN_DELIMITER_RULE               = 119799808;
    public final static int  FN_RESELECT_WORD                = 120651776;
    public final static int  FN_EXCHANGE_UDB                 = 120586240;

    //for autoComplete
    public final static int  FN_AUTOCOMPLETE            = 118030336;

    /**
     * These three values are consecutive and differ only in their low bits, so they share one high
     * byte with the other FN_ codes.
     */
    public final static int  FN_ADDWORD_START           = 118292480;
    public final static int  FN_ADDWORD_END             = 118292481;
    public final static int  FN_ADDWORD_CANCEL          = 118292482;
    public static final int FN_CP_ADD_SYLL_DELIMITER    = 121831424;	// for Chinese Phonetic
    public static final int FN_CP_CHK_BPMF_TONE1_VALID  = 122290176;	// for Chinese Phonetic
    public static final int FN_CP_CLR_SPELLTYPE         = 121962496;	// for Chinese Phonetic
    public static final int FN_CP_DUMPDBG               = 123731968;	// for Chinese Phonetic
    public static final int FN_CP_GET_LANGKDB_NUM       = 122159104;	// for Chinese Phonetic
    public static final int FN_CP_INIT_UDB              = 122355712;	// for Chinese Phonetic
    public static final int FN_CP_INPUTBPMFTONE         = 121765888;	// for Chinese Phonetic
    public static final int FN_CP_INPUTTYPE             = 121634816;	// for Chinese Phonetic
    public static final int FN_CP_LOADDB                = 121700352;	// for Chinese Phonetic
    public static final int FN_CP_SELNWPCANDWORD        = 122224640;	// for Chinese Phonetic
    public static final int FN_CP_SET_MOHU_PINYIN       = 122093568;	// for Chinese Phonetic
    public static final int FN_CP_SET_SPELLTYPE         = 121896960;	// for Chinese Phonetic
    public static final int FN_CP_SET_SPELL_INDEX       = 122028032;	// for Chinese Phonetic

                       
    // the Hi-byte key code                   
    public final static int  SIP_PP_ID             = 167772160; 
    /**
     * Each ID here is a multiple of 16777216 (1 << 24), so its low 24 bits are zero and a key
     * index can be ORed in without changing the high byte that getMultiKey later masks out.
     */
    public final static int  SIP_20KEY_ID          = 33554432;   
    public final static int  SIP_20KEY_LP_ID       = 83886080;   
    public final static int  SIP_12KEY_ID          = 16777216;
    public final static int  SIP_12KEY_LP_ID       = 67108864; 
    public final static int  SIP_QWERTYKEY_ID      = 50331648; 
    public final static int  SIP_QWERTYKEY_LP_ID   = 100663296;
    /**
     * This ID is not a case in either getMultiKey or getSIPKeyCode, and neither are
     * SIP_QWERTYKEY_UP_ID, SIP_QWERTYKEY_AC_ID, SIP_CP_FNKEY_ID or the SIP_L_ variants with PD, UP
     * and AC. Codes built on them give "" from getMultiKey and INVALIDKEYCODE from getSIPKeyCode.
     */
    public final static int  SIP_QWERTYKEY_PD_ID   = 318767104;
    public final static int  SIP_QWERTYKEY_UP_ID   = 855638016;
    public final static int  SIP_QWERTYKEY_AC_ID   = 587202560;
    public final static int  SIP_CP_FNKEY_ID       = 385875968;
    public final static int  SIP_L_QWERTYKEY_ID    = 134217728;
    public final static int  SIP_L_QWERTYKEY_LP_ID = 150994944;
    public final static int  SIP_UCODE_ID          = 251658240;
    public final static int  SIP_FNKEY_ID          = 117440512;
    public final static int  SIP_L_QWERTYKEY_PD_ID = 402653184;
    public final static int  SIP_L_QWERTYKEY_UP_ID = 939524096;
    public final static int  SIP_L_QWERTYKEY_AC_ID = 671088640;    // for auto complete mode 



    // For Multi-Key
    // the mapping is like: KEY12_MULTIKEY[4] == "4ghi"
    public final static String  MODE_MULTIKEY = "MODE";
    /**
     * Marker labels that take the place of characters in the tables. getSIPKeyCode matches them as
     * substrings like any other label. Since they begin with a letter, a match yields the plain
     * press code, not the long-press code.
     */
    public final static String  OPTIONS_MULTIKEY = "OPT";
    public final static String  BACKSPACE_MULTIKEY = "BS";
    public final static String  SHIFT_MULTIKEY = "SHIFT";
    public final static String  SYMBOL_MULTIKEY =  "SYM";
    public final static String  ENTER_MULTIKEY =  "ENTER";
    public final static String  FUNCTION_MULTIKEY = "FUNC";
    /**
     * Sixteen labels indexed by the low 24 bits of a SIP_12KEY_ID or SIP_12KEY_LP_ID code.
     */
    public final static String [] KEY12_MULTIKEY = {"1@.?,","2abc","3def",MODE_MULTIKEY,
                                                     "4ghi","5jkl","6mno",OPTIONS_MULTIKEY,
                                                     "7pqrs","8tuv","9wxyz",BACKSPACE_MULTIKEY,
                                                     SHIFT_MULTIKEY,"0 ",SYMBOL_MULTIKEY, ENTER_MULTIKEY };
    
    /**
     * Twenty labels, indexed the same way for the 20-key IDs.
     */
    public final static String [] KEY20_MULTIKEY = {"!qw","1er","2ty","3ui",".op","?as","4df","5gh",
                                                "6jk",",l","@zx","7cv","8bn","9m",BACKSPACE_MULTIKEY,
                                                SHIFT_MULTIKEY, MODE_MULTIKEY, "0 ", SYMBOL_MULTIKEY,
                                                ENTER_MULTIKEY };
    
    /**
     * Thirty-four labels. Index 31 is a lone space, so searching " " in this layout returns 31
     * ORed with the press ID.
     */
    public final static String [] QWERTY_MULTIKEY = { "1q","2w","3e","4r","5t","6y","7u","8i","9o",
                                                  "0p","!a","@s","#d","$f","%g","&h","(j",")k","-l",
                                                  "_.","~z","*x","\"c","'v",":b",";n","/m","?,",
                                                  BACKSPACE_MULTIKEY, SHIFT_MULTIKEY, MODE_MULTIKEY,
                                                  " ", SYMBOL_MULTIKEY, ENTER_MULTIKEY
                                                };
    
    /**
     * Also thirty-four labels, but in a different order from QWERTY_MULTIKEY, so the same index
     * names different keys: index 10 is "!a" there and BACKSPACE_MULTIKEY here.
     */
    public final static String [] L_QWERTY_MULTIKEY = {"1q","2w","3e","4r","5t","6y","7u","8i","9o",
                                                  "0p", BACKSPACE_MULTIKEY, "(a",")s","+d","*f",
                                                  "#g","%h","£j","\'k",";l","&,", MODE_MULTIKEY,
                                                  SYMBOL_MULTIKEY, SHIFT_MULTIKEY,"\"z","!x",
                                                  "?c","/v"," ","_b","-n",":m","@.", ENTER_MULTIKEY
                                                };
    
    /**
     * Only getMultiKey reads this table. getSIPKeyCode has no SIP_PP_ID case and returns
     * INVALIDKEYCODE for it.
     */
    public final static String [] PP_MULTIKEY = { MODE_MULTIKEY, SYMBOL_MULTIKEY, " ", 
                                BACKSPACE_MULTIKEY, ENTER_MULTIKEY} ;

    /**
     * Returns the label for a key code, or "" when the high byte is unknown or the index is past
     * the table. For example, SIP_12KEY_ID | 4 gives KEY12_MULTIKEY[4], and the long-press ID with
     * the same index gives the same label.
     */
    public String getMultiKey(int SIPKeyCode) {
        String mMultiKey = "";
        // Masking keeps the sign bit in HiKeyCode, while LoKeyCode is always in 0..0xFFFFFF, so it
        // is never negative and only the upper bound needs checking.
        int HiKeyCode = SIPKeyCode & 0xFF000000;   // Hi-Byte code
        int LoKeyCode = SIPKeyCode & 0x00FFFFFF;   // Lo-Byte code
        switch(HiKeyCode)
        {
            case SIP_20KEY_ID:
            case SIP_20KEY_LP_ID:
                // An index at or past the table length falls through with "", which avoids an
                // ArrayIndexOutOfBoundsException.
                if ( LoKeyCode < KEY20_MULTIKEY.length)
                {
                    mMultiKey = KEY20_MULTIKEY[LoKeyCode];
                } 
                break;
            case SIP_12KEY_ID:
            case SIP_12KEY_LP_ID:
                if ( LoKeyCode < KEY12_MULTIKEY.length)
                {
                    mMultiKey = KEY12_MULTIKEY[LoKeyCode];
                } 
                break;
            case SIP_QWERTYKEY_ID:
            case SIP_QWERTYKEY_LP_ID:
                if ( LoKeyCode < QWERTY_MULTIKEY.length)
                {
                    mMultiKey = QWERTY_MULTIKEY[LoKeyCode];
                } 
                break;
            case SIP_L_QWERTYKEY_ID:
            case SIP_L_QWERTYKEY_LP_ID:
                if ( LoKeyCode < L_QWERTY_MULTIKEY.length)
                {
                    mMultiKey = L_QWERTY_MULTIKEY[LoKeyCode];
                } 
                break;
            // The low bits are ignored, so every FN_ code maps to the same marker.
            case SIP_FNKEY_ID: 
                mMultiKey = FUNCTION_MULTIKEY;
                break;
            case SIP_UCODE_ID:
                // Returns the low 24 bits as a decimal string; for example, SIP_UCODE_ID | 65
                // gives "65".
                mMultiKey = "" + LoKeyCode;
                break;
            case SIP_PP_ID :
                if ( LoKeyCode < PP_MULTIKEY.length)
                {
                    mMultiKey = PP_MULTIKEY[LoKeyCode];
                } 
                break;
            // Any unlisted high byte leaves the initial empty string.
            default: 
        }
        
        return mMultiKey;
    }
    
    /**
     * Builds a key code for a string typed on a layout. which_sip must be the bare layout ID, not
     * a full code, because it is matched without masking. queryString must be non-empty: ""
     * matches the first label at index 0, and charAt(0) then throws
     * StringIndexOutOfBoundsException.
     */
    public static int getSIPKeyCode(int which_sip, String queryString) {
        String[] Match_Multikey;
        int lp_high_byte;
        // The press code reuses which_sip as given, so passing a long-press ID returns long-press
        // codes on both branches below.
        int p_high_byte = which_sip;
        switch (which_sip) {
            case SIP_L_QWERTYKEY_ID:
            case SIP_L_QWERTYKEY_LP_ID:
                Match_Multikey = L_QWERTY_MULTIKEY;
                lp_high_byte = SIP_L_QWERTYKEY_LP_ID;
                break;
            case SIP_12KEY_ID:
            case SIP_12KEY_LP_ID:
                Match_Multikey = KEY12_MULTIKEY;
                lp_high_byte = SIP_12KEY_LP_ID;
                break;
            case SIP_20KEY_ID:
            case SIP_20KEY_LP_ID:
                Match_Multikey = KEY20_MULTIKEY;
                lp_high_byte = SIP_20KEY_LP_ID;
                break;
            case SIP_QWERTYKEY_ID:
            case SIP_QWERTYKEY_LP_ID:
                Match_Multikey = QWERTY_MULTIKEY;
                lp_high_byte = SIP_QWERTYKEY_LP_ID;
                break;
            // This covers SIP_PP_ID, SIP_FNKEY_ID, SIP_UCODE_ID and every other ID.
            default:
                return INVALIDKEYCODE;
        }
        // The first label that contains the query wins, so repeated characters resolve to the
        // lowest index. For "?" on the 12-key layout, "1@.?," matches at position 3, not 0, so the
        // result is 0 | SIP_12KEY_ID. On the 20-key layout, "?as" matches at position 0, which
        // gives 5 | SIP_20KEY_LP_ID.
        for (int keyIndex = 0; keyIndex < Match_Multikey.length; ++keyIndex) {
            int idx = Match_Multikey[keyIndex].indexOf(queryString);
            // A match at position 0 whose first character is neither a letter nor whitespace
            // selects lp_high_byte. For example, "4" on the 12-key layout gives 4 |
            // SIP_12KEY_LP_ID, while "h" matches "4ghi" at position 2 and gives 4 | SIP_12KEY_ID.
            // Multi-character queries match as substrings too, so "gh" gives the same result as
            // "h".
            if (INVALIDKEYCODE != idx) {
                // a digit or symbol at the start of the key label maps to the long-press code
                if (0 == idx && !Character.isLetter(queryString.charAt(0))
                        && !Character.isWhitespace(queryString.charAt(0)))
                    return (keyIndex | lp_high_byte);
                else
                    return (keyIndex | p_high_byte);
            }
        }
        // Reached when no label in the chosen table contains the query.
        return INVALIDKEYCODE;
    }
}
