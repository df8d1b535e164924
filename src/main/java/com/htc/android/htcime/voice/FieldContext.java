package com.htc.android.htcime.voice;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The edit field a voice input is meant for: its connection and its editor info, taken when the
 * voice key is pressed.
 */
public class FieldContext
{
    final InputConnection mInputConnection;
    final EditorInfo mEditorInfo;

    public FieldContext(InputConnection inputConnection, EditorInfo editorInfo)
    {
        mInputConnection = inputConnection;
        mEditorInfo = editorInfo;
    }
}
