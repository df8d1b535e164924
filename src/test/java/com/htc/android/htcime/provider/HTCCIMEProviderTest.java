/*
 * Queries the Chinese spelling provider through the application's content resolver and checks the
 * reading it returns for a mixed string under two spelling schemes. The helper passes the text as
 * the only selection argument and the scheme as the sort order, then reads one column of the first
 * row.
 */
package com.htc.android.htcime.provider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTCCIMEProviderTest
{
    @Test
    public void answersTheSpellingOfEachCharacter()
    {
        // sortOrder is the scheme: 1 Traditional Zhuyin, 3 Simplified Pinyin. Each reading is
        // wrapped in U+3100 .. U+312F; characters without one are copied.
        assertEquals("\u3100ㄓㄨㄥ\u312F\u3100ㄨㄣˊ\u312F!", spelling("中文!", "1"));
        assertEquals("\u3100guo2\u312F", spelling("国", "3"));
    }

    private static String spelling(String text, String scheme)
    {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://htc_cime/get_chinese_spelling"), null, null, new String[] {text}, scheme);
        c.moveToFirst();
        // The column name must match the provider's exactly, since getColumnIndexOrThrow throws
        // IllegalArgumentException when the cursor has no such column.
        String s = c.getString(c.getColumnIndexOrThrow("DEAULT_SPELLING"));
        c.close();
        return s;
    }
}
