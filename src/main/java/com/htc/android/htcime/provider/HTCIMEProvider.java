/*
 * A content provider under authority "htc_ime" that serves five query paths and one insert path.
 * Two of the paths ("hello" and "default_locale") build single-row cursors in place from fixed
 * text. The other three queries and the insert go to an XT9ForProvider created in onCreate, which
 * returns the cursor or URI unchanged. Unknown URIs raise IllegalArgumentException in query and
 * getType, and SQLException in insert. delete and update always throw SQLException.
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
import com.htc.android.htcime.XT9IME.util.XT9ForProvider;

import java.util.ArrayList;

public class HTCIMEProvider extends ContentProvider {
    private static final String TAG = "HTCIMEProvider";
    private static final boolean INFO = true;
    
    /**
     * Match codes only need to be distinct within this provider's matcher; 4 and 5 are unused
     * here.
     */
    private static final int HELLO = 1;
    private static final int DEFAULT_LOCALE = 2;
    private static final int TYPO_CORRECT_CONTACTS_DISPLAY_NAME = 3;
    private static final int TYPO_CORRECT_TOP_WEBSITE = 6;
    private static final int ALPHABET_UDB_WORDS = 7;

    private static final String AUTHORITY = "htc_ime";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    
    /**
     * Shared by the matcher registration and outside callers; it is the only path that accepts
     * insert.
     */
    public static final String DIRECTORY_ALPHABET_UDB_WORDS = "alphabet_udb_words";
    
    /**
     * The column order here must match the element order in each row that queryHello builds.
     */
    private static final String[] HELLO_COLUMNS = new String[] {
        "ECHO"
    };
    
    /**
     * The column name is kept exactly as written, so callers that read by name must use this
     * spelling.
     */
    private static final String[] DEFAULT_LOCALE_COLUMNS = new String[] {
      "DEAULT_LOCALE_INDEX"
    };

    private static final UriMatcher sUriMatcher;
    
    /**
     * Created once in onCreate; the three forwarded queries and the insert all depend on it.
     */
    XT9ForProvider mXT9ForProvider = null;
    
    @Override
    public boolean onCreate() {
        if ( mXT9ForProvider == null ) {
            mXT9ForProvider = new XT9ForProvider ( getContext().getApplicationContext() );
        }

        return true;
    }
    
    @Override
    public Cursor query ( Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder ) {
        if (INFO) Log.i(TAG, "[query] coming request!  URI=" + url.toString());
        // Generate the body of the query.
        Cursor c;
        // Only selectionArgs reaches the handlers; projectionIn, selection and sortOrder are
        // ignored on every path.
        switch (sUriMatcher.match(url)) {
            case HELLO:
                c = queryHello();
                break;
            case DEFAULT_LOCALE:
                c = queryDefaultLocale();
                break;
            case TYPO_CORRECT_CONTACTS_DISPLAY_NAME:
                c = queryTypoCorrectContactsDisplayName(selectionArgs);
                break;
            case TYPO_CORRECT_TOP_WEBSITE:
                c = queryTypoCorrectTopWebsite(selectionArgs);
                break;
            case ALPHABET_UDB_WORDS:
                c = queryAlphabetUDBWords(selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }
        return c;
    }
    
    /**
     * Builds its cursor without touching XT9ForProvider: one row with one column, under "ECHO",
     * holding a fixed greeting.
     */
    private ArrayListCursor queryHello () {
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        ArrayList row = new ArrayList();
        row.add("Hello, this is HTCIMEProvider!!");
        rows.add(row);
        // ArrayListCursor pairs the column-name array with the rows, so each row needs one value
        // per column name, here exactly one.
        ArrayListCursor retCursor = new ArrayListCursor(HELLO_COLUMNS, rows);
        return retCursor;
    }
    
    /**
     * Despite the column name, the single cell holds the fixed text "Performance Test" rather than
     * a computed index.
     */
    private ArrayListCursor queryDefaultLocale () {
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        ArrayList row = new ArrayList();
        row.add("Performance Test");
        rows.add(row);
        ArrayListCursor retCursor = new ArrayListCursor(DEFAULT_LOCALE_COLUMNS, rows);
        return retCursor;
    }
    
    private ArrayListCursor queryTypoCorrectContactsDisplayName(String[] args) {
        // selectionArgs is passed through unchanged; any check on its length or content happens in
        // the helper.
        return mXT9ForProvider.queryTypoCorrectContactsDisplayName(args);
    }
    
    private ArrayListCursor queryTypoCorrectTopWebsite(String[] args) {
        return mXT9ForProvider.queryTypoCorrectTopWebsite(args);
    }
    
	private ArrayListCursor queryAlphabetUDBWords(String[] args) {
        return mXT9ForProvider.queryAlphabetUDBWords(args);
    }
    
    @Override
    public String getType(Uri url) {
        switch(sUriMatcher.match(url)){
        case HELLO:
        case DEFAULT_LOCALE:
        case TYPO_CORRECT_CONTACTS_DISPLAY_NAME:
        case TYPO_CORRECT_TOP_WEBSITE:
        case ALPHABET_UDB_WORDS:
            // All five paths report the same directory MIME type.
            return "vnd.android.cursor.dir/vnd.google.userword";
        default:
            throw new IllegalArgumentException("Unknown URI " + url);
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        if (INFO) Log.i(TAG, "[insert] coming request!  URI=" + url.toString());
        // Only the UDB words path accepts writes; other known paths and unknown URIs both get
        // SQLException, not IllegalArgumentException.
        switch(sUriMatcher.match(url)){
            case ALPHABET_UDB_WORDS:
                return insertAlphabetUDBWords(url, initialValues);
            default:
                throw new SQLException("Not support insert for this URI: " + url);
        }
    }

    /**
     * Package-private; returns whatever URI the helper produces for the new row.
     */
    Uri insertAlphabetUDBWords(Uri url, ContentValues initialValues) {
        return mXT9ForProvider.insertAlphabetUDBWords(url, initialValues);
    }
    
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
    	// Deleting is refused even on the UDB words path that accepts insert.
    	throw new SQLException("Not support delete. Failed to delete row in " + url);
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
    	throw new SQLException("Not support update. Failed to update row in " + url);
    }

    static {
        // Paths registered here must agree with the case labels in query, getType and insert.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "hello", HELLO);
        sUriMatcher.addURI(AUTHORITY, "default_locale", DEFAULT_LOCALE);
        sUriMatcher.addURI(AUTHORITY, "typo_correct_contacts_display_name", TYPO_CORRECT_CONTACTS_DISPLAY_NAME);
        sUriMatcher.addURI(AUTHORITY, "typo_correct_top_website", TYPO_CORRECT_TOP_WEBSITE);
        sUriMatcher.addURI(AUTHORITY, DIRECTORY_ALPHABET_UDB_WORDS, ALPHABET_UDB_WORDS);
    }
}
