/*
 * Reads an IME customization Bundle from the customization_settings content provider. getModule
 * queries the URI for the target key, takes the "value" blob from the first row and turns it back
 * into a Bundle through a Parcel. getIMEDataSet caches that Bundle, and getSingleSet reads a
 * string from it, either at the top level or from one nested Bundle.
 */
package com.htc.android.htcime.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

public class CIDCustomizeUtil {

    private static final String URI_CUSTOMIZATION = "content://customization_settings/SettingTable/";
    private String KEY_SYSTEM_IME = "system_InputMethod"; 

    private Bundle mIMEDataSet = null;
    private Context mContext = null;

    private String mTargetKey = null;

    public CIDCustomizeUtil (Context mContext , String targetkey){
        
        this.mContext = mContext;
        // A null or empty key falls back to "system_InputMethod".
        if( (targetkey==null) || ("".equalsIgnoreCase(targetkey)) ){
            mTargetKey = KEY_SYSTEM_IME;
        }else{
            mTargetKey = targetkey;
        }
    }
    
    private Bundle byteArray2Bundle( byte[] data ){

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // The rewind is needed because unmarshall leaves the position at the end, and
        // readFromParcel must start at offset 0.
        parcel.setDataPosition(0);

        Bundle bundle = new Bundle();
        if (null == bundle) 
            return null;
        bundle.readFromParcel(parcel);    
        parcel.recycle();
        
        return bundle;
    }

    private Bundle getModule(String key) {
          
        Bundle bundle = null;
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = Uri.parse(URI_CUSTOMIZATION + key);  //URI_CUSTOMIZATION, specified URI using token "SettingTable"
        // Returns null when the provider does not answer, has no "value" column, or returns no
        // rows. In the last case moveToFirst fails and getBlob throws
        // CursorIndexOutOfBoundsException.
        Cursor c = cr.query(uri, null, null, null, null);
        if (null == c)
            return null; // not support URI

        int valueIndx = c.getColumnIndex("value");
        if (-1 == valueIndx) {
            c.close();
            return null; // not support "value"
        }

        c.moveToFirst(); //query returns a cursor with one record

        byte[] data;
        try{
            data = c.getBlob(valueIndx);
        }catch(CursorIndexOutOfBoundsException ci){
            c.close();
            return null;
        }
        bundle = byteArray2Bundle( data );
        c.close();
        return bundle;
    }

    public String getSingleSet(Bundle set,String setName, String valName) {
    	
        if(null == set) 
            return null;
        Bundle Set;
        // An empty setName reads from the top-level Bundle: getSingleSet(b, "", "v") returns
        // b.getString("v"), while getSingleSet(b, "a", "v") returns
        // b.getBundle("a").getString("v"), or null if "a" is missing.
        if ("".equals(setName)) 
            Set = set;
        else
            Set = set.getBundle(setName);
    	if(null == Set)
    	    return null;

        return Set.getString(valName);
    }

    private Bundle getSets(Bundle set,String setName) {
        if(null == set) 
            return null;
        
        return set.getBundle(setName);
    }
    
    public Bundle getIMEDataSet() {
        // Only a non-null result is cached, so a failed query is tried again on the next call.
        if(mIMEDataSet == null)
            mIMEDataSet = getModule(mTargetKey);
        return mIMEDataSet;
    }

}
