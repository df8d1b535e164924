/*
 * Declares an empty public class with no fields or methods.
 */
package com.htc.android.htcime.plugin;

public class HTCIMECSSyncAdapter {
}
