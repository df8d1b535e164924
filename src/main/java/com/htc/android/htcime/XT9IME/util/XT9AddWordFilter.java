package com.htc.android.htcime.XT9IME.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps out of a user word what the user dictionary can't hold: '|', which separates its words
 * (UDBTools.parse), and blanks or control characters, which would make it more than one word.
 * Used after LengthFilter(64), the dictionary's longest word.
 */
public class XT9AddWordFilter implements InputFilter
{
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        StringBuilder kept = null;
        for (int i = start; i < end; i++)
        {
            char c = source.charAt(i);
            if (c == '|' || Character.isWhitespace(c) || Character.isISOControl(c))
            {
                if (kept == null)
                    kept = new StringBuilder(source.subSequence(start, i));
            }
            else if (kept != null)
            {
                kept.append(c);
            }
        }
        // null keeps the source as it is
        return kept;
    }
}
