package com.htc.android.htcime.ezsip.handwriting;

import android.graphics.PointF;

import java.util.ArrayList;

/*
 *
 * PPRecognize Class:
 *     The container class of recognition manager
 *
 *     == PUBLIC methods ==
 *
 *       boolean init()
 *       Init variables, JNI engine and set Chinese and symbol types as default type
 *
 *       boolean init(int type)
 *       Init variables, JNI engine and set type assigned by others
 *
 *       boolean finish ()
 *       Destroy manager
 * 
 *       void setRecognizeType(int nType)
 *       Set the type of recognition engine
 *
 *       int getRecognizeType()
 *       Get the type of recognition engine
 *
 *       void setPhraseType(int nType)
 *       Set the type of phrase
 *
 *       int getPhraseType()
 *       Get the type of phrase
 *
 *       void clearCandidateArray()
 *       Clear array of candidate
 *
 *       void clearPhraseArray()
 *       Clear array of suggest phrase
 *
 *       boolean recognizeCandidate(ArrayList<PointF> array)
 *       Start to recognize stroke to candidate
 *
 *       boolean recognizePhrase(int nCandidate)
 *       Start to recognize phrase from current candidate unicode
 *
 *       void recognizeSymbol(boolean bFullWidth)
 *       Get symbol list for candidate array
 *
 *       setFirstCandidateType(int nType)
 *       Set the first Candidate type
 *
 *       setEnhanceRecord(int nIndex)
 *       Enhance the chosen stroke into handwriting engine
 *
 *       setResolution(int nWidth, int nHeight)
 *       Set the handwriting resolution
 *
 *       int getCandidateUnicode(int nIndex)
 *       Get the candidate unicode from array according to the index
 *
 *       String getPhraseString(int nIndex)
 *       Get the phrase string from array according to the index
 */
public class PPRecognize 
{
	/**
	 * Log tag and switch; with DUMP_LOG false, nothing in the shown code logs.
	 */
	private static final String LOG_CLASS = "[PPRecognize] ";
    private static final String LOG_TITLE = "PPLOG";
    private static final boolean DUMP_LOG = false;

    /**
     * Minimum point count needed to recognize
     */
    public static final int MIN_STROKE_POINTS_FOR_RECOGNIZE = 5;

    // Symbols offered as candidates
    public static final int[] SYMBOL_LIST_HALF    =   {'.', 183, ',', '\'', 96, 180, 0x00B0};
    /**
     * Both symbol lists must stay within MAX_CANDIDATE_NUM (10), because recognizeSymbol writes
     * them into the candidate array by index.
     */
    public static final int[] SYMBOL_LIST_FULL    =   {0xFF0E, 0xFF0C, 0xFF07, 0xFF40, 0x3002};

    /*
     * KEYS for locale switcher
     */
    public static final int NUMA_TYPE           =   0x00004;
    // The 0x00004 type can use alone or in compose

    /*
     * KEYS for locale switcher
     */
    public static final int LOWER_ALPHA_TYPE    =   0x00001;
    // all letter candidate to lower case
    public static final int UPPER_ALPHA_TYPE    =   0x00002;
    // all letter candidate to upper case
    public static final int ALPHA_TYPE          =   LOWER_ALPHA_TYPE | UPPER_ALPHA_TYPE; 
	// turn on lower and upper
	
    /*
     * KEYS for locale switcher
     */
    public static final int RADICAL_TYPE        =   0x00100;
    /**
     * IN_5401_TYPE and IN_13052_TYPE reuse these two bit values, so setting either pair selects
     * the same engine bits.
     */
    public static final int CHINESE_1_TYPE      =   0x00200;
    public static final int CHINESE_2_TYPE      =   0x00400;

    /**
     * Equal to CHINESE_2_TYPE.
     */
    public static final int IN_13052_TYPE 		=	0x00400; // For phrase
    /**
     * Equal to CHINESE_1_TYPE.
     */
    public static final int IN_5401_TYPE 		=	0x00200; // For heteronym
    /**
     * Lies outside ALL_TYPE (0x7FF), so it takes effect only when OR'd in explicitly.
     */
    public static final int IN_HK_TYPE			=	0x00800; // For hongkong stroke order

    /*
     * KEYS for locale switcher
     */
    public static final int HIRA_TYPE           =   0x04000;
    /**
     * Like SIMPLIFIED_ONLY and TRADITIONAL_ONLY, these bits lie above ALL_TYPE and are never part
     * of the defaults.
     */
    public static final int KATA_TYPE           =   0x08000;

    // ASCII general punctuation
    public static final int GENERAL_PUNCT_TYPE  =   0x00008;
    // Non-ASCII general punctuation
    public static final int EXTEND_PUNCT_TYPE   =   0x00010;
    /**
     * Certain non-alphanumeric or punctuation symbols
     */
    public static final int GENERAL_SYMBOL_TYPE =   0x00020;
    /**
     * The remaining punctuation and symbols
     */
    public static final int EXTEND_SYMBOL_TYPE  =   0x00040;
	/**
     * All of symbols
     */
	public static final int SYMBOL_TYPE         =   0x00078;

    /**
     * NUMERIC_TYPE is an alias of NUMA_TYPE, not a separate bit.
     */
    public static final int NUMERIC_TYPE        =   NUMA_TYPE;
    public static final int GESTURE_TYPE        =   0x00080;

	/**
	 * Passed unchanged to the engine by setFirstCandidateType. The values start at 1, not 0.
	 */
	public static final int FIRST_CANDIDATE_TYPE_NONE = 1;
	public static final int FIRST_CANDIDATE_TYPE_CHINESE = 2;
	public static final int FIRST_CANDIDATE_TYPE_ENGLISH = 3;

    /**
     * 0x01 | 0x02 | 0x04 | 0x78 = 0x7F. This is the same value as HTC_DEFINED_ENGLISH.
     */
    public static final int CURSIVE_TYPE        =   ALPHA_TYPE | NUMERIC_TYPE | SYMBOL_TYPE;
    public static final int VALID_TYPE          =   0x007FF;
    public static final int ALL_TYPE            =   0x007FF;

    //special type
    public static final int    SIMPLIFIED_ONLY        =   0x01000;
    public static final int    TRADITIONAL_ONLY       =   0x02000;

    public static final int HTC_DEFINED_ENGLISH		=    ALPHA_TYPE | NUMERIC_TYPE | SYMBOL_TYPE;
    public static final int HTC_DEFINED_CHINESE		=    NUMA_TYPE | RADICAL_TYPE | CHINESE_1_TYPE | CHINESE_2_TYPE;
    // 1919 = 0x0077F = Ch + English + symbol
    public static final int HTC_DEFINED_ALL			=    HTC_DEFINED_ENGLISH | CHINESE_1_TYPE | CHINESE_2_TYPE | RADICAL_TYPE;
    // 2048 = 0x00800 = hongkong stroke order
    // 4096 = 0x01000 = Ch simple
    // 8192 = 0x02000 = Ch traditional

    public static final int HONGKONG_PHRASE =   2;
    /**
     * Phrase types are bit flags, so the constructor's default of all three is 1 | 2 | 4 = 7.
     */
    public static final int TAIWAN_PHRASE =   1;
    public static final int MAINLAND_PHRASE =   4;
    /**
     * The shared engine from Pphwr.getInstance(). It stays null before init and after finish, and
     * every engine call is skipped while it is null.
     */
    private Pphwr mManager = null;
    private final boolean COMBINEPHRASE 	= false;
    private final boolean FINDPHRASEZI	= false;
    public static final int MAX_CANDIDATE_NUM = 10;
    public static final int MAX_PHRASE_NUM = 20;
    

    /**
     * Fixed sizes, so getters can index before any recognition. recognizeCandidate and
     * recognizePhrase replace the code arrays with whatever the engine returns.
     */
    private int []  m_arrayCandidateCode;
    private int []  m_arrayPhraseCode;
    private int     m_nRecognizeType = 0;
    private int     m_nPhraseType = 0;
    private String []  m_arrayCandidateString;
    private String  []  m_arrayPhraseString;

    public PPRecognize()
    {
        // This default applies only until init, which sets its own recognize type.
        m_nRecognizeType = ALL_TYPE;
        m_nPhraseType = TAIWAN_PHRASE | HONGKONG_PHRASE | MAINLAND_PHRASE ;
        
        m_arrayCandidateCode = new int[MAX_CANDIDATE_NUM];
        m_arrayPhraseCode = new int[MAX_PHRASE_NUM];
        m_arrayCandidateString = new String[MAX_CANDIDATE_NUM];
        m_arrayPhraseString = new String[MAX_PHRASE_NUM];
    }

    public boolean init()
    {
        boolean bRet = false;
        // getInstance always returns an instance, so this branch always runs. The engine is
        // shared, so the type set here affects every holder of it.
        mManager = Pphwr.getInstance();
        if (mManager != null)
        {
            mManager.init();
		// Default is 0x200 | 0x400 | 0x78 = 0x678 (Chinese plus all symbols). Any type set before
		// init is overwritten.
		setRecognizeType(CHINESE_1_TYPE | CHINESE_2_TYPE | SYMBOL_TYPE);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Same as init(), but RT replaces the Chinese and symbol default.
     */
    public boolean init(int RT)
    {
        boolean bRet = false;
        mManager = Pphwr.getInstance();
        if (mManager != null)
        {
            mManager.init();
            setRecognizeType(RT);
            bRet = true;
        }
        return bRet;
    }

    public boolean finish()
    {
        boolean bRet = false;
        if (mManager != null) 
        {
            // Shuts down the shared native engine, not only this object's use of it.
            mManager.finish();
            mManager = null;
            bRet = true;
        }
        return bRet;
    }

    /**
     * The value is always stored, but it reaches the engine only while a manager exists.
     */
    public void setRecognizeType(int nType) 
    {
        m_nRecognizeType = nType;
        if (mManager != null)
        {
            mManager.setLocale(m_nRecognizeType);
        }
    }

    public int getRecognizeType() 
    {
        return m_nRecognizeType;
    }

    /**
     * Stored only; findPhrase is not given this value.
     */
    public void setPhraseType(int nType) {
        m_nPhraseType = nType;
    }

    public int getPhraseType() {
        return m_nPhraseType;
    }

    /**
     * Cleared slots hold 0 and "". The recognize loops stop at the first zero code.
     */
    public void clearCandidateArray()
    {
        int i = 0;
        while (i < MAX_CANDIDATE_NUM)
        {
            m_arrayCandidateCode[i] = 0;
            m_arrayCandidateString[i] = "";
            i++;
        }
    }

    public void clearPhraseArray()
    {
	    int i = 0;
	    while (i < MAX_PHRASE_NUM)
	    {
		m_arrayPhraseCode[i] = 0;
		m_arrayPhraseString[i] = "";
		i++;
	    }
    }

    /**
     * Returns true whenever the engine was called, even if it produced no candidates. It returns
     * false when there is no manager or fewer than 5 points.
     */
    public boolean recognizeCandidate(ArrayList<PointF> array)
    {
        boolean bRet = false;
        int nNumOfStrokePoints = array.size();
        int[] strokeArray;
        strokeArray = new int[nNumOfStrokePoints*2];
        // Clearing before the checks means a rejected stroke still leaves an empty candidate list.
        clearCandidateArray();

        if ((mManager != null) 	&&
            (nNumOfStrokePoints >= MIN_STROKE_POINTS_FOR_RECOGNIZE)) 
        {
            for(int i= 0; i<nNumOfStrokePoints; i++)
            {	
                PointF ptStroke = array.get(i);
                // Coordinates are truncated to ints and interleaved as x0, y0, x1, y1, ... (n
                // points give 2n ints).
                strokeArray[i*2] = (int) ptStroke.x;
                strokeArray[i*2+1]= (int) ptStroke.y;
            }
			// Mode 1 selects engine value 0 (continuous) and any other mode selects 1 (single
			// character), so the flag is inverted.
			if(HandwriteBaseSIP.mContinuousInputMode != 1) {	
		    		m_arrayCandidateCode = mManager.recognize(strokeArray, 1);
		    	}
            		else
            		{
	            		m_arrayCandidateCode = mManager.recognize(strokeArray, 0);
            		}
            bRet = true;
		if (bRet && (m_arrayCandidateCode != null))
        	{
        		 int i = 0;
		        // Stops at 10 entries or at the first zero code. Each code becomes a one-character
		        // string.
		        while ((i < MAX_CANDIDATE_NUM) && (m_arrayCandidateCode[i] != 0))
		        {
	                char[] ch_candidate = {(char)m_arrayCandidateCode[i]};
	
	                String str_candidate = new String(ch_candidate);
	                m_arrayCandidateString[i] = str_candidate;
                	i++;
            		}
        	}
            
        }
        return bRet;
    }

    /**
     * Returns true whenever a manager exists. Slots after the first zero code stay "".
     */
    public boolean recognizePhrase(int nCandidateUnicode)
    {
        boolean bRet = false;
	clearPhraseArray();

	if (mManager != null) 
        {
        	m_arrayPhraseCode = mManager.findPhrase(nCandidateUnicode);
    		bRet = true;
        	if (bRet && (m_arrayCandidateCode != null))
        	{
        		int i = 0;
		        // findPhrase always returns a 20-element array, equal to MAX_PHRASE_NUM, so i
		        // stays in bounds.
		        while ((i < MAX_PHRASE_NUM) && (m_arrayPhraseCode[i] != 0))
		        {
            		char[] c = { (char)(m_arrayPhraseCode[i]) };
            		m_arrayPhraseString[i] = new String(c);
                	i++;
            	}
        	}
	}

        return bRet;
    }

    /**
     * Only the code array is filled. Read the symbols through getCandidateUnicode.
     */
    public void recognizeSymbol(boolean bFullWidth)
    {
        int nLength;
        int i;
        if (bFullWidth ) 
        {
            nLength = SYMBOL_LIST_FULL.length;
        }
        else
        {
            nLength = SYMBOL_LIST_HALF.length;
        }
        
        for (i = 0; i < nLength; i++)
        {
            m_arrayCandidateCode[i] = bFullWidth ? SYMBOL_LIST_FULL[i] : SYMBOL_LIST_HALF[i];
        }

        // Zero-fills the tail so the list ends the same way engine results do. The half list gives
        // 7 symbols then 3 zeros.
        for (; i < MAX_CANDIDATE_NUM; i++)
        {
            m_arrayCandidateCode[i] = 0;
        }
    }

    /**
     * Returns 0 for an out-of-range index, the same value as an empty slot.
     */
    public int getCandidateUnicode(int nIndex)
    {
        int nCandidateUnicode = 0;

        if ((nIndex >= 0) && 
            (nIndex < MAX_CANDIDATE_NUM) && 
            (m_arrayCandidateCode != null))
        {
            nCandidateUnicode = m_arrayCandidateCode[nIndex];
        }

        return nCandidateUnicode;
    }

    /**
     * Returns null for an out-of-range index or a slot never cleared. After clearPhraseArray,
     * empty slots return "".
     */
    public String getPhraseString(int nIndex)
    {
        String strPhrase = null;

        if ((nIndex >= 0) && 
            (nIndex < MAX_PHRASE_NUM) && 
            (m_arrayPhraseString[nIndex] != null))
        {
            strPhrase = m_arrayPhraseString[nIndex];
        }

        return strPhrase;
    }

    /**
     * These engine setters do nothing before init or after finish.
     */
    public void setFirstCandidateType(int nType)
    {
	if( mManager != null )
	    mManager.setFirstCandidateType(nType);
    }

    public void setEnhanceRecord(int nIndex)
    {
        if( mManager != null )
		    mManager.enhanceRecord(nIndex);
    }

    public void setResolution(int nWidth, int nHeight)
    {
        if( mManager != null )
        	mManager.setResolution(nWidth, nHeight);
    }
}
