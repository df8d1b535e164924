package com.htc.android.htcime.ui;

/**
 * Declares no fields or methods, so it carries no state or behaviour.
 */
class DefaultKeyButton$1 {
}
