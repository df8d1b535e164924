/*
 * A subclass of KeyboardSettingsIMESettings whose onCreate only calls the superclass, adding no
 * behavior of its own.
 */
package com.htc.android.htcime.settings;

import android.os.Bundle;

public class HTCIMEIMESettings extends KeyboardSettingsIMESettings {
    @Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    }
}
