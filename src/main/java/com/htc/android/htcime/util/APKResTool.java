/*
 * Looks up resources in a named application package by their plain names and returns ids,
 * drawables, layout parsers, strings or views. The Resources come either from the PackageManager
 * for that package or straight from the caller. Every by-name lookup builds a "type/name" string
 * and asks getIdentifier for an id in mPakName. The other methods then pass that id to the
 * matching Resources call.
 */
package com.htc.android.htcime.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

public class APKResTool {
	public static final String RESSTR_RES_FIRST_SPLIT = "@";
	public static final String RESSTR_LAYOUT_TYPE = "layout/"; 
	public static final String RESSTR_DRAWABLE_TYPE = "drawable/"; 
	public static final String RESSTR_ID_TYPE = "id/"; 
	public static final String RESSTR_STRING_TYPE = "string/"; 
	static final boolean DEBUG = false; 
	
	public String mPakName = "";
	public Resources mPak = null;
		
	public APKResTool(String package_name, Context context) {
		mPakName = package_name;
		try {
			// If the package is not installed, the exception is swallowed and mPak stays null, so
			// callers should check getResource() for null before any lookup.
			mPak = context.getPackageManager().getResourcesForApplication(mPakName);
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
	}

	public APKResTool(String package_name, Resources package_res) {
		mPakName = package_name;
		mPak = package_res; 
	}
	
	public Resources getResource() {
		return mPak;
	}
	
	public int getIdByName(String idname) {
		int ret;
		// Builds a full name such as "id/ok" for getIdentifier, which returns 0 when no such
		// resource exists. Without the leading "@": not every resource host accepts it.
		ret = mPak.getIdentifier(RESSTR_ID_TYPE + idname, RESSTR_ID_TYPE, mPakName);
		return ret;
	}

	public int getDrawableIdByName(String idname) {
		int ret;
		// For a name "key_bg" this asks for "drawable/key_bg" in mPakName; the result is 0 when
		// there is no such drawable.
		ret = mPak.getIdentifier(RESSTR_DRAWABLE_TYPE + idname, 
            RESSTR_DRAWABLE_TYPE, mPakName);
		return ret;
	}


	public int getLayoutIdByName(String idname) {
		int ret;
        ret = mPak.getIdentifier(RESSTR_LAYOUT_TYPE + idname, 
            RESSTR_LAYOUT_TYPE, mPakName);
		return ret;
	}
	
	/**
	 * Returns null and logs an error when the name resolves to id 0, rather than letting
	 * getDrawable throw.
	 */
	public Drawable getDrawableByName(String idname) {
		Drawable ret = null;
		
		int resID = getDrawableIdByName(idname);
	
		if(resID != 0)
		{
			ret = mPak.getDrawable(getDrawableIdByName(idname));
		}
		else
		{
			Log.e("APKResTool", "Drawable resource not found, name=" + idname);
		}
		
		return ret;
	}
		
	public XmlPullParser getLayoutXMLByName(String idname) {
		// The id is not checked, so an unknown layout name reaches getLayout as 0, which throws
		// Resources.NotFoundException.
		XmlPullParser ret = mPak.getLayout(getLayoutIdByName(idname));
		return ret;
	}
		
	public View findViewByName(View sender, String idname) {
		// Searches the view tree under sender, using an id taken from this package's resources.
		View ret = sender.findViewById(getIdByName(idname));
		return ret;
	}
	
	public int getStringIdByName(String idname) {
		int ret;
		ret = mPak.getIdentifier(RESSTR_STRING_TYPE + idname, 
            RESSTR_STRING_TYPE, mPakName);
		return ret;
	}
	
	public String getStringByName(String idname) {
		String ret;

		// No check for a 0 id here, so an unknown string name makes getString throw
		// Resources.NotFoundException.
		ret = mPak.getString(getStringIdByName(idname));
		return ret;
	}

	public Drawable getDrawableById(int id)
	{
		Drawable ret = null;
		
		// Any failure, including a bad id, is caught and logged, and the method returns null.
		try
		{
			ret	= mPak.getDrawable(id);
		}
		catch(Exception e )
		{
			Log.e("APKResTool", "Drawable Id = " + id + " error!");
		}
		
		return ret;
	}
	
}
