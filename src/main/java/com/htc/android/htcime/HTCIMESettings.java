/*
 * Sets this settings screen's intent target on every resume to the HTCIMEIMESettings activity.
 * When the inherited mOrientation is non-zero and mFromMenu is set, both are also passed as
 * extras.
 */
package com.htc.android.htcime;

import com.htc.android.htcime.settings.KeyboardSettings;

public class HTCIMESettings extends KeyboardSettings {

	@Override
	public void onResume() {
		super.onResume();

		if (mOrientation != 0 && mFromMenu)
			setIntentTargetWithExtraIB(getResources().getString(R.string.keyboard_ime_settings_title), 
									   "com.htc.android.htcime", "com.htc.android.htcime.settings.HTCIMEIMESettings",
									   "orientation", mOrientation, "fromMenu", mFromMenu);
		else
			setIntentTarget(getResources().getString(R.string.keyboard_ime_settings_title), 
							"com.htc.android.htcime", "com.htc.android.htcime.settings.HTCIMEIMESettings");
	}
}
