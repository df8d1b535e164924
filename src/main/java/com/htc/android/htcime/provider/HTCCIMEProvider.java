/*
 * A read-only content provider under authority "htc_cime" that answers two query paths and
 * forwards each to a CPXT9ForProvider created in onCreate. query matches the URI and reads
 * sortOrder as a type number. It clamps that number to the range the path allows, then passes
 * selectionArgs and the number to the helper and returns the helper's cursor unchanged. insert,
 * delete and update always throw SQLException. Unknown URIs throw IllegalArgumentException from
 * query and getType.
 */
package com.htc.android.htcime.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.android.internal.database.ArrayListCursor;
import com.htc.android.htcime.XT9IME.util.CPXT9ForProvider;

public class HTCCIMEProvider extends ContentProvider {
    private static final String TAG = "HTCIMEProvider";
    private static final boolean INFO = true;
    
    // CIME
    private static final int GET_CHINESE_SPELLING = 4;
    private static final int GET_NEXT_PREDICTION = 5;

    private static final String AUTHORITY = "htc_cime";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Filled once by the static initializer at class load: "get_chinese_spelling" maps to 4,
     * "get_chinese_next_prediction" maps to 5, and every other URI gives NO_MATCH, which reaches
     * the default branch.
     */
    private static final UriMatcher sUriMatcher;
    
    /**
     * Every query path dereferences this helper, so onCreate must have set it before the first
     * query; the null check there makes sure it is built only once.
     */
    CPXT9ForProvider mCPXT9ForProvider = null;
    
    @Override
    public boolean onCreate() {
        if ( mCPXT9ForProvider == null ) {
            mCPXT9ForProvider = new CPXT9ForProvider ( getContext().getApplicationContext() );
        }

        return true;
    }
    
    @Override
    public Cursor query ( Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder ) {
        if (INFO) Log.i(TAG, "[query] coming request!  URI=" + url.toString());
        // Generate the body of the query.
        Cursor c;
        switch (sUriMatcher.match(url)) {
        case GET_CHINESE_SPELLING:
            if (INFO) Log.i(TAG, "[query] GET_CHINESE_SPELLING" + " sortOrder=" + sortOrder );
            // sortOrder is not used for ordering here; it carries the spelling type, which
            // defaults to 1.
            int lang_spell_type = 1;
            if (sortOrder == null) {
                lang_spell_type = 1;
            } else {
                try {
                    // Examples: "3" gives 3; "abc" fails to parse and the type stays 1; a null
                    // sortOrder never reaches this line.
                    lang_spell_type = Integer.parseInt(sortOrder);
                } catch (java.lang.NumberFormatException e) {
                    // The parse failure goes to standard output rather than Log, and the type
                    // keeps its default of 1.
                    System.out.println(" parse int error!!  " + e);
                }
            }
            // Out-of-range values fall back to 1 instead of failing, so "0" or "4" both become 1.
            if(lang_spell_type <1 || lang_spell_type > 3){
                lang_spell_type = 1;
            } 
            c = queryChineseSpelling(selectionArgs, lang_spell_type);
            break;
        case GET_NEXT_PREDICTION:
            if (INFO) Log.i(TAG, "[query] GET_CHINESE_NEXT_PREDICTION" + " sortOrder=" + sortOrder );
            // The next-prediction path reads sortOrder the same way but allows a narrower range.
            int lang_type = 1;
            if (sortOrder == null) {
            	lang_type = 1;
            } else {
                try {
                	lang_type = Integer.parseInt(sortOrder);
                } catch (java.lang.NumberFormatException e) {
                    System.out.println(" parse int error!!  " + e);
                }
            }
            // Only 1 and 2 are accepted here, so "3", which the spelling path would keep, becomes
            // 1.
            if(lang_type <1 || lang_type > 2) {
            	lang_type = 1;
            } 
            c = queryChineseNextPredition(selectionArgs, lang_type);
            break;
        default:
            // query and getType share this error for URIs the matcher doesn't know.
            throw new IllegalArgumentException("Unknown URI " + url);
        }
        return c;
    }
    
    //CIME
    private ArrayListCursor queryChineseSpelling(String[] args, int lang_spell_type) {
        return mCPXT9ForProvider.queryChineseSpelling(args, lang_spell_type);
    }
    
    /**
     * The parameter is the clamped value from the next-prediction branch, which can only be 1 or
     * 2.
     */
    private ArrayListCursor queryChineseNextPredition(String[] args, int lang_spell_type) {
        return mCPXT9ForProvider.queryChineseNextPredition(args, lang_spell_type);
    }
    
    @Override
    public String getType(Uri url) {
        switch(sUriMatcher.match(url)){
        case GET_CHINESE_SPELLING:
        case GET_NEXT_PREDICTION:
            // Both paths report the same directory MIME type.
            return "vnd.android.cursor.dir/vnd.google.userword";
        default:
            throw new IllegalArgumentException("Unknown URI " + url);
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
    	// This provider is query-only, so every write call fails whatever the URI.
    	throw new SQLException("Not support insert. Failed to insert row into " + url);
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
    	throw new SQLException("Not support delete. Failed to delete row in " + url);
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
    	throw new SQLException("Not support update. Failed to update row in " + url);
    }

    static {
        // NO_MATCH makes unregistered paths return -1, which no case label uses.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        //CIME
        sUriMatcher.addURI(AUTHORITY, "get_chinese_spelling", GET_CHINESE_SPELLING);
        sUriMatcher.addURI(AUTHORITY, "get_chinese_next_prediction", GET_NEXT_PREDICTION);
    }
}
