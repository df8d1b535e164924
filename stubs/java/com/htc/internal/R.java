/*
 * Stand-in for the device maker's internal framework resource class com.htc.internal.R, which is
 * not available on this host. Only the member the app uses; it points at the app's placeholder
 * check box drawable (res/drawable/checkbox_multi_on.xml).
 */
package com.htc.internal;

public final class R
{
    public static final class drawable
    {
        public static final int checkbox_multi_on = com.htc.android.htcime.R.drawable.checkbox_multi_on;
    }
}
