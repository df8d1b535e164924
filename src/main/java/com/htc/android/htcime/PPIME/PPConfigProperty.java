/*
 * Holds the handwriting input settings as a fixed array of signed bytes, one slot per PROPERTY_
 * index, where -1 means the slot has not been set. A caller constructs the object and then fills
 * it in one of two ways: loadProperties reads a private binary file, and loadPropertiesEx reads
 * the default shared preferences. Each loader then puts defaults into the slots it leaves at -1.
 * saveProperties writes the same array back to the file that loadProperties reads. The static
 * title and type tables describe a two-level settings list, which the group and child accessors
 * read with bounds checks.
 */
package com.htc.android.htcime.PPIME;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PPConfigProperty {

    private static final String LOG_TITLE = "PPLOG";
    private static final String LOG_CLASS = "[PPConfigProperty] ";


    /**
     * The ordinal of each constant indexes both pen_color_string and pen_color, so all three must
     * keep the same order and the same count of 17 entries.
     */
    public enum PENCOLOR{
        COLORFUL,
        BLACK,
        BROWN,
        GREEN,
        OLIVE,
        DARKBLUE,
        PURPLE,
        GREENBLUE,
        GRAY,
        LIGHTGRAY,
        RED,
        BLUEGRASS,
        YELLOW,
        BLUE,
        PINK,
        LIGHTBLUE,
        WHITE        
    }
    
    /**
     * These are the values held in the PROPERTY_ENABLE_CHINESE_TYPE slot, and both loaders fall
     * back to LANGUAGE_CHINESE when that slot is -1.
     */
    public static final int LANGUAGE_CHINESE = 0x0;
    public static final int LANGUAGE_ENGLISH = 0x1;
    public static final int LANGUAGE_ALL = 0x2;

    public static final int SUBLANG_ZH = 0x1;
    public static final int SUBLANG_ZH_TW = 0x2;
    public static final int SUBLANG_ZH_HK = 0x3;
    public static final int SUBLANG_ZH_ALL = 0x4;

    public static final int COLORFUL_PEN = 0;

    public static final int PEN_TYPE_NORMAL = 0;
    public static final int PEN_TYPE_BRUSH = 1;
    public static final int PEN_TYPE_MARK = 2;

    public static final int MAX_PEN_SPEED = 9;
    public static final int MIN_PEN_SPEED = 1;
    public static final int MAX_PEN_WIDTH = 5;
    public static final int MIN_PEN_WIDTH = 1;

    public static final int DIC_TBL_ZHA_TW = 1;
    public static final int DIC_TBL_ZHA_CN = 2;
    public static final int DIC_TBL_ZHA_HK = 3;

    public static int cur_db = 0x678;

    public static final int ITEM_TYPE_UNKNOWN = 0;
    public static final int ITEM_TYPE_1 = 1;
    public static final int ITEM_TYPE_2 = 2;
    public static final int ITEM_TYPE_3 = 3;

    /**
     * Each position here is a group index into children_title and children_type, so the three
     * tables must stay parallel.
     */
    public static final String[] groups_title = {
        	"Input DB Settings",
        	"English Setting",
    		"Writing Setting",
    		"Others",
        	"Help"
        };

        /**
         * Row g lists the item titles of group g; the last row is empty, so the last group reports
         * zero children.
         */
        public static final String[][] children_title = {
        	    {
        		    "Simplied Chinese", 
	        		"Symbol", 
	        		"Japanese",
        		    "Hong Kong", 
        		},
        		{ 
        			"Word Completion",
        			"Full Width"
        		},
        		{
        			"Pen Color",
        			"Pen Width",
        			"Writing Speed",
        			"Pen Type",
        		},
        		{
        			"Animation",
        			"G-Sensor"
        		},
        		{
        		}
        	};

        /**
         * Gives the item kind for the matching cell of children_title; for example, group 2, child
         * 1 ("Pen Width") is ITEM_TYPE_3.
         */
        public static final int[][] children_type = {
    	    {
    		    ITEM_TYPE_2, 
        		ITEM_TYPE_2, 
        		ITEM_TYPE_2,
    		    ITEM_TYPE_2, 
    		},
    		{ 
    			ITEM_TYPE_2,
    			ITEM_TYPE_2
    		},
    		{
    			ITEM_TYPE_1,
    			ITEM_TYPE_3,
    			ITEM_TYPE_3,
    			ITEM_TYPE_1
    		},
    		{
    			ITEM_TYPE_2,
    			ITEM_TYPE_2
    		},
    		{
    		}
    	};

    public static final String[] pen_color_string = {
			"Colorful",
			"Black",
			"Brown",
			"Green",
			"Olive",
			"Dark Blue",
			"Purple",
			"Green-blue",
			"Gray",
			"Light Gray",
			"Red",
			"Blue Grass",
			"Yellow",
			"Blue",
			"Pink",
			"Light Blue",
			"White"
	   };

	// ARGB values, indexed by PENCOLOR ordinal (0 marks the colorful pen)
	public static final int[] pen_color = {
			0,
			-16777216,
			-5952982,
			-16744448,
			-8355840,
			-15132304,
			-8388480,
			-11206753,
			-8355712,
			-3684409,
			-65536,
			-11767708,
			-256,
			-16776962,
			-16181,
			-5383962,
			-1
	   };

	/**
	 * Maps a position in the settings colour list to a PENCOLOR ordinal, and loadPropertiesEx uses
	 * the stored preference as that position; for example, position 7 gives YELLOW, whose ordinal
	 * is 12.
	 */
	public static final int[] pen_color_used_in_setting = {
			PENCOLOR.COLORFUL.ordinal(),
			PENCOLOR.BLACK.ordinal(),
			PENCOLOR.GREEN.ordinal(),
			PENCOLOR.BLUE.ordinal(),
			PENCOLOR.PURPLE.ordinal(),
			PENCOLOR.LIGHTGRAY.ordinal(),
			PENCOLOR.RED.ordinal(),
			PENCOLOR.YELLOW.ordinal(),
			PENCOLOR.WHITE.ordinal()
	};
	
    public static final String[] pen_type_string = {
			"Normal",
			"Brush",
			"Marker"
		};

    private static final boolean DUMP_LOG = false; 



	/**
	 * Sets both the length of mProperties and the number of bytes saved to the file; indices 8 and
	 * 9 have no named constant.
	 */
	public final static int TOTAL_PROPERTY_COUNT = 30;
	
	public final static int PROPERTY_UNKNOWN_VALUE = -1;
	
	/**
	 * Each PROPERTY_ constant is a slot index into mProperties, not a value.
	 */
	public final static int PROPERTY_ENABLE_CHINESE_TYPE 	 = 0;
	public final static int PROPERTY_ENABLE_SYMBOL 			 = 1;
	public final static int PROPERTY_ENABLE_JAPANESE 		 = 2;
	public final static int PROPERTY_ENABLE_HONGKONG 		 = 3;
	public final static int PROPERTY_ENABLE_ENGLISH_WORD_COMPLETE = 4;
	public final static int PROPERTY_ENABLE_FULL_WIDTH 		 = 5;
	public final static int PROPERTY_PEN_COLOR 			 = 6;
	public final static int PROPERTY_ENABLE_RECOGNIZE_TYPE 	 = 7;
	public final static int PROPERTY_PEN_WIDTH 			 = 10;
	public final static int PROPERTY_PEN_SPEED 			 = 11;
	public final static int PROPERTY_PEN_TYPE 				 = 12;
	public final static int PROPERTY_ENABLE_ANIMATION 		 = 13;
	public final static int PROPERTY_ENABLE_GSENSOR 		 = 14;
	public final static int PROPERTY_CONTENT_TYPE_NONE				= 15;
	public final static int PROPERTY_CONTENT_TYPE_NORMAL_TEXT		= 16;
	public final static int PROPERTY_CONTENT_TYPE_SHORT_MESSAGE	= 17;	
	public final static int PROPERTY_CONTENT_TYPE_WEB_URL			= 18;
	public final static int PROPERTY_CONTENT_TYPE_WEB_SEARCH_QUERY	= 19;
	public final static int PROPERTY_CONTENT_TYPE_WEB_EDIT_TEXT	= 20;	
	public final static int PROPERTY_CONTENT_TYPE_EMAIL_ADDRESS	= 21;
	public final static int PROPERTY_CONTENT_TYPE_EMAIL_SUBJECT	= 22;
	public final static int PROPERTY_CONTENT_TYPE_EMAIL_CONTENT	= 23;
	public final static int PROPERTY_CONTENT_TYPE_PEOPLE_NAME		= 24;
	public final static int PROPERTY_CONTENT_TYPE_POSTAL_ADDRESS	= 25;
	public final static int PROPERTY_CONTENT_TYPE_PHONE_NUMBER	= 26;
	public final static int PROPERTY_CONTENT_TYPE_PASSWORD			= 27;
	public final static int PROPERTY_CONTENT_TYPE_HTC_USERID		= 28;
	public final static int PROPERTY_CONTENT_TYPE_HTC_FILENAME		= 29;
	
	private final static String PROPERTY_FILE = "ppconfig";
	private final static String PROPERTY_FILE_PATH = "config";
	
	/**
	 * One byte per property, so stored values run from -128 to 127, and -1 is kept as the unknown
	 * marker.
	 */
	private byte[] mProperties = null;
	
	/**
	 * Every slot starts at -1 so the loaders can tell which properties still need a default.
	 */
	public PPConfigProperty( )
	{
		mProperties = new byte[TOTAL_PROPERTY_COUNT];
	
		for (int i=0; i<TOTAL_PROPERTY_COUNT; i++)
		{
			mProperties[i] = (byte) PROPERTY_UNKNOWN_VALUE;
		}
	}
	
	/**
	 * Widens the slot to int, so a slot holding -1 gives the same PROPERTY_UNKNOWN_VALUE as an
	 * index at or above TOTAL_PROPERTY_COUNT.
	 */
	public int getProperty( int nIndex )
	{
		return ( ( null != mProperties ) && ( nIndex < TOTAL_PROPERTY_COUNT ) ) ? (int)mProperties[nIndex] : PROPERTY_UNKNOWN_VALUE;
	}

	/**
	 * Only the low eight bits of nValue are kept, so 200 reads back as -56 and 255 reads back as
	 * -1, which is the unknown marker. Returns false when the index is at or above
	 * TOTAL_PROPERTY_COUNT.
	 */
	public boolean setProperty( int nIndex, int nValue )
	{
		boolean bRet = false;
		
		if ((null != mProperties) && (nIndex < TOTAL_PROPERTY_COUNT))
		{
			mProperties[nIndex] = (byte)nValue;
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Any IOException, including a missing file on first use, is swallowed, so control always
	 * reaches the defaults below. A short read fills fewer than 30 bytes, and the untouched slots
	 * keep whatever they held before the call.
	 */
	public void loadProperties( Context context )
	{
        FileInputStream in = null;
        
        try
        {
			// Mode 0 is Context.MODE_PRIVATE; getDir creates the directory if needed, and the same
			// path is built in saveProperties.
			File dir = context.getDir(PROPERTY_FILE_PATH, 0);
			in = new FileInputStream(dir.getPath() + "/" + PROPERTY_FILE);
            try {
            	in.read(mProperties);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        catch ( IOException e )
        {
		}

		// defaults for properties that were not stored
		if( mProperties[PROPERTY_ENABLE_CHINESE_TYPE] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_CHINESE_TYPE] = LANGUAGE_CHINESE;
		// Symbol, Japanese, Hong Kong and word completion are overwritten on every load, whatever
		// the file holds, so saved values for them do not survive a reload.
		mProperties[PROPERTY_ENABLE_SYMBOL] = 1;
		mProperties[PROPERTY_ENABLE_JAPANESE] = 0;
		mProperties[PROPERTY_ENABLE_HONGKONG] = 0;
		mProperties[PROPERTY_ENABLE_ENGLISH_WORD_COMPLETE] = 0;
		if( mProperties[PROPERTY_ENABLE_FULL_WIDTH] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_FULL_WIDTH] = 0;
		if( mProperties[PROPERTY_PEN_COLOR] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_PEN_COLOR] = (byte)PENCOLOR.YELLOW.ordinal();	
		if( mProperties[PROPERTY_PEN_WIDTH] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_PEN_WIDTH] = 6;
		if( mProperties[PROPERTY_PEN_SPEED] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_PEN_SPEED] = 5;
		if( mProperties[PROPERTY_PEN_TYPE] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_PEN_TYPE] = 0;							
		if( mProperties[PROPERTY_ENABLE_ANIMATION] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_ANIMATION] = 0;
		if( mProperties[PROPERTY_ENABLE_GSENSOR] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_GSENSOR] = 0;
		
		if( mProperties[PROPERTY_CONTENT_TYPE_NONE] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_NONE] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_NORMAL_TEXT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_NORMAL_TEXT] = 0;
		if (mProperties[PROPERTY_CONTENT_TYPE_SHORT_MESSAGE] == PROPERTY_UNKNOWN_VALUE)
			mProperties[PROPERTY_CONTENT_TYPE_SHORT_MESSAGE] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_WEB_URL] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_WEB_URL] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_WEB_SEARCH_QUERY] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_WEB_SEARCH_QUERY] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_WEB_EDIT_TEXT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_WEB_EDIT_TEXT] = 0;
		if (mProperties[PROPERTY_CONTENT_TYPE_EMAIL_ADDRESS] == PROPERTY_UNKNOWN_VALUE)
			mProperties[PROPERTY_CONTENT_TYPE_EMAIL_ADDRESS] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_EMAIL_SUBJECT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_EMAIL_SUBJECT] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_EMAIL_CONTENT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_EMAIL_CONTENT] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_PEOPLE_NAME] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_PEOPLE_NAME] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_POSTAL_ADDRESS] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_POSTAL_ADDRESS] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_PHONE_NUMBER] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_PHONE_NUMBER] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_PASSWORD] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_PASSWORD] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_HTC_USERID] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_HTC_USERID] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_HTC_FILENAME] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_HTC_FILENAME] = 1;

    	// The recognize-type default of 2 matches the fallback used by loadPropertiesEx, so both
    	// loaders agree on a fresh install.
    	if( mProperties[PROPERTY_ENABLE_RECOGNIZE_TYPE] == PROPERTY_UNKNOWN_VALUE )
    		mProperties[PROPERTY_ENABLE_RECOGNIZE_TYPE] = 2;

	}

	/**
	 * Language, full width, recognize type, pen colour, width and speed are taken from preferences
	 * and overwrite their slots. Pen type, animation, G-sensor and the content-type slots are only
	 * defaulted while still -1, so they keep any value from an earlier loadProperties or
	 * setProperty call.
	 */
	public void loadPropertiesEx( Context context )
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
		boolean    isQVGA      = isQVGA( context );

		// List preferences are stored as strings; a non-numeric string makes Integer.valueOf throw
		// NumberFormatException out of this method, and byteValue keeps only the low eight bits,
		// so "300" becomes 44.
		mProperties[PROPERTY_ENABLE_CHINESE_TYPE] = Integer.valueOf(pref.getString("handwriting_settings_mode", "0")).byteValue();
		if( mProperties[PROPERTY_ENABLE_CHINESE_TYPE] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_CHINESE_TYPE] = LANGUAGE_CHINESE;
		// These four slots get the same fixed values as in loadProperties.
		mProperties[PROPERTY_ENABLE_SYMBOL] = 1;
		mProperties[PROPERTY_ENABLE_JAPANESE] = 0;
		mProperties[PROPERTY_ENABLE_HONGKONG] = 0;
		mProperties[PROPERTY_ENABLE_ENGLISH_WORD_COMPLETE] = 0;
		// The boolean maps to 1 or 0, with 0 when the key is absent.
		mProperties[PROPERTY_ENABLE_FULL_WIDTH] = pref.getBoolean( "handwriting_settings_writing_width", false ) ? (byte)1 : 0;
		if( mProperties[PROPERTY_ENABLE_FULL_WIDTH] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_FULL_WIDTH] = 0;

		// A stored "-1" would match the unknown marker and be replaced by 2 on the next line.
		mProperties[ PROPERTY_ENABLE_RECOGNIZE_TYPE ] = Integer.valueOf( pref.getString( "handwriting_recognize_mode", "2" ) ).byteValue();
		if( mProperties[PROPERTY_ENABLE_RECOGNIZE_TYPE] == PROPERTY_UNKNOWN_VALUE )
    		mProperties[PROPERTY_ENABLE_RECOGNIZE_TYPE] = 2;
		// With the default "7" the slot becomes 12, the YELLOW ordinal, which matches the default
		// in loadProperties. A stored position outside 0 to 8 throws
		// ArrayIndexOutOfBoundsException.
		int value = Integer.parseInt( pref.getString( "handwriting_settings_writing_stroke_color", "7" ) );
		mProperties[PROPERTY_PEN_COLOR] = (byte) pen_color_used_in_setting[value];
		// On a 240x320 screen the stored width is used as it is; on other screens MIN_PEN_WIDTH is
		// added, so the default 3 becomes 4.
		if(isQVGA)
			mProperties[PROPERTY_PEN_WIDTH] = (byte)(pref.getInt( "handwriting_settings_writing_stroke_width",3 ));
		else
		mProperties[PROPERTY_PEN_WIDTH] = (byte)(MIN_PEN_WIDTH + pref.getInt( "handwriting_settings_writing_stroke_width",3 ) );
		// Only the default depends on screen size, 3 on QVGA and 5 elsewhere; a stored speed is
		// copied unchanged in both cases.
		if(isQVGA)
		mProperties[PROPERTY_PEN_SPEED] = (byte)(pref.getInt("handwriting_settings_writing_stroke_speed", 3 ));
		else
			mProperties[PROPERTY_PEN_SPEED] = (byte)(pref.getInt("handwriting_settings_writing_stroke_speed", 5 ));
		if( mProperties[PROPERTY_PEN_TYPE] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_PEN_TYPE] = 0;							
		if( mProperties[PROPERTY_ENABLE_ANIMATION] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_ANIMATION] = 0;
		if( mProperties[PROPERTY_ENABLE_GSENSOR] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_ENABLE_GSENSOR] = 0;
		
		if( mProperties[PROPERTY_CONTENT_TYPE_NONE] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_NONE] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_NORMAL_TEXT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_NORMAL_TEXT] = 0;
		if (mProperties[PROPERTY_CONTENT_TYPE_SHORT_MESSAGE] == PROPERTY_UNKNOWN_VALUE)
			mProperties[PROPERTY_CONTENT_TYPE_SHORT_MESSAGE] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_WEB_URL] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_WEB_URL] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_WEB_SEARCH_QUERY] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_WEB_SEARCH_QUERY] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_WEB_EDIT_TEXT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_WEB_EDIT_TEXT] = 0;
		if (mProperties[PROPERTY_CONTENT_TYPE_EMAIL_ADDRESS] == PROPERTY_UNKNOWN_VALUE)
			mProperties[PROPERTY_CONTENT_TYPE_EMAIL_ADDRESS] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_EMAIL_SUBJECT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_EMAIL_SUBJECT] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_EMAIL_CONTENT] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_EMAIL_CONTENT] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_PEOPLE_NAME] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_PEOPLE_NAME] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_POSTAL_ADDRESS] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_POSTAL_ADDRESS] = 0;
		if( mProperties[PROPERTY_CONTENT_TYPE_PHONE_NUMBER] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_PHONE_NUMBER] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_PASSWORD] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_PASSWORD] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_HTC_USERID] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_HTC_USERID] = 1;
		if( mProperties[PROPERTY_CONTENT_TYPE_HTC_FILENAME] == PROPERTY_UNKNOWN_VALUE )
			mProperties[PROPERTY_CONTENT_TYPE_HTC_FILENAME] = 1;
	}


	
	/**
	 * Writes all TOTAL_PROPERTY_COUNT bytes, including slots still at -1, and replaces the file's
	 * previous contents. Open or write failures are dropped, so the caller gets no sign that
	 * nothing was saved.
	 */
	public void saveProperties( Context context )
	{
		FileOutputStream out = null;
		
		try 
		{
			File dir = context.getDir(PROPERTY_FILE_PATH, 0);
			out = new FileOutputStream(dir.getPath() + "/" + PROPERTY_FILE);
			try 
			{
				out.write(mProperties);
			} 
			finally 
			{
				if (out != null) 
				{
					out.close();
				}
			}
		} 
		catch (IOException e) 
		{
		}
	}
	
    /**
     * Always the length of groups_title, which is 5.
     */
    public int getGroupCount()
    {
    	return groups_title.length;
    }

    /**
     * Returns 0 for a group index out of range; getChildTitle and getChildType rely on this to
     * reject a bad group without indexing.
     */
    public int getChildrenCount(int nGroup)
    {
    	int nCount = 0;
    	
    	if(nGroup>=0 && nGroup<getGroupCount()) {
    		nCount = children_title[nGroup].length;
    	}
    	
    	return nCount;
    }

    public String getGroupTitle(int nGroup)
    {
    	String strTitle = "";
    	
    	if(nGroup>=0 && nGroup<getGroupCount()) {
    		strTitle = groups_title[nGroup];
    	}
    	
    	return strTitle;
    }
    
    /**
     * The group is checked indirectly: for a bad nGroup getChildrenCount gives 0, so no nChild
     * passes and "" is returned.
     */
    public String getChildTitle(int nGroup, int nChild)
    {
    	String strTitle = "";
    	
    	if(nChild>=0 && nChild<getChildrenCount(nGroup)) {
    		strTitle = children_title[nGroup][nChild];
    	}
    	
    	return strTitle;
    }
                
    /**
     * Returns 0, which equals ITEM_TYPE_UNKNOWN, when either index is out of range.
     */
    public int getChildType(int nGroup, int nChild)
    {
    	int nType = 0;
    	
    	if(nChild>=0 && nChild<getChildrenCount(nGroup)) {
    		nType = children_type[nGroup][nChild];
    	}
    	
    	return nType;
    }            
    
    /**
     * True only for a 240x320 display in either orientation, and false for a null context. The
     * suppression covers the deprecated Display getHeight and getWidth calls.
     */
    @SuppressWarnings("deprecation")
	private boolean isQVGA(Context context)
    {
    	boolean bRet = false;
    	
    	if(null != context) 
    	{
	    	WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    	int nDisplayHeight = winMgr.getDefaultDisplay().getHeight();
	    	int nDisplayWidth = winMgr.getDefaultDisplay().getWidth();
	    	
	    	if((nDisplayHeight == 320 && nDisplayWidth == 240) ||
	    			(nDisplayHeight == 240 && nDisplayWidth == 320))
	    		bRet = true;	
	    	else
	    		bRet = false;	
    	}
    	
    	return bRet;
    }                      
}
