/*
 * Stand-in for the device maker's framework class com.htc.widget.HtcListView, which is not
 * available on this host: an android.widget.ListView taking HtcAdapterView item-click listeners.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class HtcListView extends ListView implements HtcAdapterView
{
    public HtcListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Only changes how the space below the last row is drawn; a plain ListView leaves it empty.
     */
    public void setFillEmpty(boolean fill)
    {
    }

    public void setOnItemClickListener(final HtcAdapterView.OnItemClickListener listener)
    {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                listener.onItemClick(HtcListView.this, view, position, id);
            }
        });
    }
}
