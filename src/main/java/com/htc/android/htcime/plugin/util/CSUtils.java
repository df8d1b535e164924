/*
 * Gives a server time that is simply the device's current wall-clock time in milliseconds.
 */
package com.htc.android.htcime.plugin.util;

import android.content.Context;

public class CSUtils {

    /**
     * The context argument is ignored, so results match System.currentTimeMillis() exactly.
     */
    public static long getServerTime(Context context) {
        return System.currentTimeMillis();
    }
}
