/*
 * Stand-in for the device maker's framework resource class com.htc.R, which is not available on
 * this host. Only the members the app uses; each points at the app's own resource of that role
 * (res/layout/htc_character_picker*.xml).
 */
package com.htc;

public final class R
{
    public static final class layout
    {
        public static final int htc_character_picker = com.htc.android.htcime.R.layout.htc_character_picker;
        public static final int htc_character_picker_button = com.htc.android.htcime.R.layout.htc_character_picker_button;
    }

    public static final class id
    {
        public static final int charPickerGrid = com.htc.android.htcime.R.id.charPickerGrid;
        public static final int charPickerCancelButton = com.htc.android.htcime.R.id.charPickerCancelButton;
    }
}
