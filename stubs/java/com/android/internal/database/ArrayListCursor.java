/*
 * Stand-in for com.android.internal.database.ArrayListCursor, an Android class removed from the
 * platform long ago: a cursor over rows given as lists of column values, here built on the public
 * android.database.MatrixCursor.
 */
package com.android.internal.database;

import android.database.MatrixCursor;

import java.util.ArrayList;

public class ArrayListCursor extends MatrixCursor
{
    @SuppressWarnings("rawtypes")
    public ArrayListCursor(String[] columnNames, ArrayList<ArrayList> rows)
    {
        super(columnNames, rows.size());
        for (ArrayList row : rows)
            addRow(row);
    }
}
