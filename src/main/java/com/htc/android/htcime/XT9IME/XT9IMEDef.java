/*
 * Holds integer constants shared with the XT9 engine code: action codes, Chinese spell types, MoHu
 * pair indices with their bit masks, and status codes. Nothing here runs. Callers compare native
 * return values against these numbers, as the provider's phrase builder does with
 * ET9STATUS_NEED_SELLIST_BUILD.
 */
package com.htc.android.htcime.XT9IME;

public class XT9IMEDef {
    /*
    *   Available action codes
    */
    public final static int ACTION_SIP_NONE = 0;          /* No action                                */
    public final static int ACTION_SIP_UPDATE_STATUS = 1;   /* Update status                            */
    public final static int ACTION_SIP_UPDATE_SPELLING = 2; /* (EN,zh_TW/zh_CN) Update spelling */
    public final static int ACTION_SIP_UPDATE_ZY_TONE_STATUS = 3;//(zh_TW) Update zhuyin/tone status
    public final static int ACTION_SIP_MULTIWORD_PHRASE = 4; /* Multiword phrase                         */
    public final static int ACTION_SIP_ONLY_JIANPIN_SPELLING = 5; /* (zh_CN) Jianpin spelling only        */
    /**
     * ACTION_SIP_MAX aliases the last code, 5, so a range check from 0 to ACTION_SIP_MAX covers
     * every action code above. A code added after it must also move this alias.
     */
    public final static int ACTION_SIP_MAX = ACTION_SIP_ONLY_JIANPIN_SPELLING;

    //Chinese input method spell types
    public final static int ET9CPSpellType_Unknown     = (0);
    /**
     * Spell type values are consecutive from Unknown at 0 to QuickCangJie at 12 with no gaps, so
     * they can index a 13-entry table.
     */
    public final static int ET9CPSpellType_Bpmf        = (1);
    public final static int ET9CPSpellType_Pinyin      = (2);
    public final static int ET9CPSpellType_Jianpin     = (3);
    public final static int ET9CPSpellType_Stroke      = (4);
    public final static int ET9CPSpellType_Loyal       = (5);
    public final static int ET9CPSpellType_Num         = (6);
    public final static int ET9CPSpellType_Sym         = (7);
    public final static int ET9CPSpellType_abc         = (8);
    public final static int ET9CPSpellType_Abc         = (9);
    public final static int ET9CPSpellType_ABC         = (10);
    public final static int ET9CPSpellType_CangJie     = (11);
    public final static int ET9CPSpellType_QuickCangJie= (12);
    //MoHu for Pinyin , ET9CPSpellType_Pinyin
    public final static int ET9CPMOHU_PAIR_Z_ZH       =   (0);
    /**
     * MoHu pair values are bit positions 0 to 8, not flags. Each is turned into a flag by the
     * matching _MASK constant below.
     */
    public final static int ET9CPMOHU_PAIR_C_CH       =   (1);
    public final static int ET9CPMOHU_PAIR_S_SH       =   (2);
    public final static int ET9CPMOHU_PAIR_N_L        =   (3);
    public final static int ET9CPMOHU_PAIR_R_L        =   (4);
    public final static int ET9CPMOHU_PAIR_F_H        =   (5);
    public final static int ET9CPMOHU_PAIR_AN_ANG     =   (6);
    public final static int ET9CPMOHU_PAIR_EN_ENG      =  (7);
    public final static int ET9CPMOHU_PAIR_IN_ING       = (8);
    /**
     * PAIR_ALL is 512, which is 1<<9, one place above the highest mask (IN_ING, 1<<8 = 256). It
     * collides with no single pair index or mask here.
     */
    public final static int ET9CPMOHU_PAIR_ALL          = (512);

    /**
     * Each mask is 1 shifted by its pair index. For example, N_L index 3 gives 0x8 and IN_ING
     * index 8 gives 0x100, and OR-ing all nine masks gives 0x1FF.
     */
    public final static int ET9CPMOHU_PAIR_Z_ZH_MASK  =  (0x1<<ET9CPMOHU_PAIR_Z_ZH);
    /**
     * Declaration order here (S_SH before C_CH) does not matter, because each value comes from its
     * own index: S_SH_MASK is 0x4 and C_CH_MASK is 0x2.
     */
    public final static int ET9CPMOHU_PAIR_S_SH_MASK  =  (0x1<<ET9CPMOHU_PAIR_S_SH);
    public final static int ET9CPMOHU_PAIR_C_CH_MASK  =  (0x1<<ET9CPMOHU_PAIR_C_CH);
    public final static int ET9CPMOHU_PAIR_N_L_MASK  =   (0x1<<ET9CPMOHU_PAIR_N_L);
    public final static int ET9CPMOHU_PAIR_R_L_MASK  =   (0x1<<ET9CPMOHU_PAIR_R_L);
    public final static int ET9CPMOHU_PAIR_F_H_MASK  =   (0x1<<ET9CPMOHU_PAIR_F_H);
    public final static int ET9CPMOHU_PAIR_AN_ANG_MASK = (0x1<<ET9CPMOHU_PAIR_AN_ANG);
    public final static int ET9CPMOHU_PAIR_EN_ENG_MASK =   (0x1<<ET9CPMOHU_PAIR_EN_ENG);
    public final static int ET9CPMOHU_PAIR_IN_ING_MASK  =  (0x1<<ET9CPMOHU_PAIR_IN_ING);
//  status
    public final static int ET9STATUS_NONE = 0;
    /**
     * Status codes 0 to 56 are consecutive. The provider treats a 0 result from its native init
     * and mode calls as success, which is the value ET9STATUS_NONE holds here.
     */
    public final static int ET9STATUS_ERROR = 1;
    public final static int ET9STATUS_NO_INIT = 2;
    public final static int ET9STATUS_ABORT = 3;
    public final static int ET9STATUS_NO_MATCHING_WORDS = 4;
    public final static int ET9STATUS_FULL = 5;
    public final static int ET9STATUS_EMPTY = 6;
    public final static int ET9STATUS_OUT_OF_RANGE = 7;
    public final static int ET9STATUS_NO_MEMORY = 8;
    public final static int ET9STATUS_INVALID_MEMORY = 9;
    public final static int ET9STATUS_READ_DB_FAIL = 10;
    public final static int ET9STATUS_WRITE_DB_FAIL = 11;
    public final static int ET9STATUS_DB_CORE_INCOMP = 12;
    public final static int ET9STATUS_WRONG_OEMID = 13;
    public final static int ET9STATUS_LDB_VERSION_ERROR = 14;
    public final static int ET9STATUS_KDB_VERSION_ERROR = 15;
    public final static int ET9STATUS_LDB_ID_ERROR = 16;
    public final static int ET9STATUS_INVALID_KDB_PAGE = 17;
    public final static int ET9STATUS_KDB_OUT_OF_RANGE = 18;
    public final static int ET9STATUS_NO_KEY = 19;
    public final static int ET9STATUS_WORD_EXISTS = 20;
    public final static int ET9STATUS_NO_MATCH = 21;
    public final static int ET9STATUS_CORRUPT_DB = 22;
    public final static int ET9STATUS_INVALID_DB_TYPE = 23;
    public final static int ET9STATUS_NO_OPERATION = 24;
    public final static int ET9STATUS_NO_CDB = 25;
    public final static int ET9STATUS_INVALID_SIZE = 26;
    public final static int ET9STATUS_BAD_PARAM = 27;
    public final static int ET9STATUS_ALREADY_INITIALIZED = 28;
    public final static int ET9STATUS_DB_NOT_ENOUGH_MEMORY = 29;
    public final static int ET9STATUS_DB_NOT_ACTIVE = 30;
    public final static int ET9STATUS_BUFFER_TOO_SMALL = 31;
    public final static int ET9STATUS_NO_RUDB = 32;    
    public final static int ET9STATUS_WORD_NOT_FOUND = 33;
    /**
     * The provider's phrase builder checks this status, 34: when getting phrase 0 returns it, the
     * builder calls the native spelling build before it reads any phrases.
     */
    public final static int ET9STATUS_NEED_SELLIST_BUILD = 34;
    public final static int ET9STATUS_NO_MODE_CHANGE_WITH_PEN_DOWN = 35;
    public final static int ET9STATUS_NO_PEN_DOWN_REPORTED = 36;
    public final static int ET9STATUS_INVALID_POINT = 37;
    public final static int ET9STATUS_PEN_ALREADY_DOWN = 38;
    public final static int ET9STATUS_PEN_UP_ALREADY_REPORTED = 39;
    public final static int ET9STATUS_UNEXPECTED_TIMEOUT = 40;
    public final static int ET9STATUS_INVALID_TEXT = 41;
    public final static int ET9STATUS_OUT_OF_RANGE_MAXALTSYMBS = 42;
    public final static int ET9STATUS_NO_ASDB = 43;
    public final static int ET9STATUS_NO_LDBAS_FOUND = 44;
    public final static int ET9STATUS_NO_CHAR = 45;
    public final static int ET9STATUS_NO_DB_INIT = 46;
    public final static int ET9STATUS_INVALID_MODE = 47;
    public final static int ET9STATUS_INVALID_INPUT = 48;
    public final static int ET9STATUS_DB_CHANGED_WARNING = 49;
    public final static int ET9STATUS_TYPE_ERROR = 50;
    public final static int ET9STATUS_NO_LDB = 51;
    public final static int ET9STATUS_KDB_MISMATCH = 52;
    public final static int ET9STATUS_SETTING_SAME_LDBS = 53;
    public final static int ET9STATUS_INVALID_KDB_NUM = 54;
    public final static int ET9STATUS_NEED_KDB_TO_LOAD_PAGE = 55;
    public final static int ET9STATUS_NOT_SUPPORTED_BY_ENCODING = 56;
    //---------------------------------------------------Chinese Spell status
    public final static int ET9STATUS_ALL_SYMB_SELECTED  =    101;
    public final static int ET9STATUS_SELECTED_CHINESE_COMPONENT  = 100;
}
