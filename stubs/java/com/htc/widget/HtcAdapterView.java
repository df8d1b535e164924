/*
 * Stand-in for the device maker's framework class com.htc.widget.HtcAdapterView, which is not
 * available on this host. The app uses only its item-click listener type; HtcListView is the only
 * implementer.
 */
package com.htc.widget;

import android.view.View;

public interface HtcAdapterView
{
    interface OnItemClickListener
    {
        void onItemClick(HtcAdapterView parent, View view, int position, long id);
    }
}
