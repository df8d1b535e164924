/*
 * A subclass of KeyboardSettingsInternalSettings whose onCreate only delegates to the superclass,
 * adding no behavior of its own.
 */
package com.htc.android.htcime.settings;

import android.os.Bundle;

public class HTCIMEInternalSettings extends KeyboardSettingsInternalSettings {
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

}
