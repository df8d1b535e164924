/*
 * Stand-in for the device maker's framework class com.htc.widget.Title1 (a title bar), which is
 * not available on this host: a TextView showing the title.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Title1 extends TextView
{
    public Title1(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setTitle1(int resId)
    {
        setText(resId);
    }
}
