package com.htc.android.htcime.ui;

/**
 * Callbacks that receive a DefaultKeyButton on its down, up and press events.
 */
public interface OnDefaultKeyButtonListener {
	void onKeyButtonUp(DefaultKeyButton button);
	void onKeyButtonDown(DefaultKeyButton button);
	void onKeyPress(DefaultKeyButton button);
}
