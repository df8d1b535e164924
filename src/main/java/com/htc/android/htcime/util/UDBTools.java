/*
 * Provides helpers for the word list: parse splits the dictionary's '|'-separated string into
 * UDBEntry objects, and two case-insensitive comparators sort entries and look up plain strings.
 */
package com.htc.android.htcime.util;

import java.util.Comparator;
import java.util.regex.Pattern;

public class UDBTools {

    static final boolean DEBUG = false;
    static final String TAG = "UDBTools";

    public static final String[] HTC_WORDS = new String[] {
        "could've", "dell", "dont", "het", "mal", "nous", "Plurk", "rotfl", "should've", "to-be", "would've"
    };

    /**
     * An empty input gives zero entries, because splitting "" would return one empty word. For
     * example, "cat|Dog" gives two entries. Trailing empty pieces are dropped by Pattern.split, so
     * "cat|" gives one.
     */
    public static UDBEntry[] parse(String words) {
        Pattern pattern = Pattern.compile("\\|");
        String[] wordlist;
        if (words.length()>0)
            wordlist = pattern.split(words);
        else
            wordlist = new String[0];

        UDBEntry[] entries = new UDBEntry[wordlist.length];

        for(int i=0;i < wordlist.length; i++)
            entries[i]=new UDBEntry(wordlist[i]);

        return entries;
    }

    /**
     * Orders strings ignoring case, the order the binary search over HTC_WORDS relies on.
     */
    public static class StringCmp implements Comparator<String> {
        public int compare(String a, String b)
        {
            return a.compareToIgnoreCase(b);
        }

        /**
         * Treats any String as equal to this comparator and any other object as unequal.
         */
        public boolean equals(Object cmp) {
            return (cmp instanceof String);
        }
    }

    protected static class UDBEntryCmp implements Comparator<UDBEntry> {
        public int compare(UDBEntry a, UDBEntry b)
        {
            // Matches StringCmp's ordering, so sorted entries and the word filter agree on case
            // handling.
            return a.word.compareToIgnoreCase(b.word);
        }

        public boolean equals(Object cmp) {
            return (cmp instanceof UDBEntry);
        }
    }

}
