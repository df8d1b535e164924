package com.htc.android.htcime.util;

/**
 * Row tag of the word lists: marks a row as the list header ("isHeader") or a word row
 * ("notHeader").
 */
public class HtcSimpleSeparable {
    private final String mType;

    public HtcSimpleSeparable(String type) {
        mType = type;
    }
}
