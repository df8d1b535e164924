/*
 * Plain holder for a soft input panel's state: package, panel and dialog names, ID, size, tray
 * icon, the add-word and WCL flags, and visibility flags for the LandKey bar buttons. All fields
 * are public and mutable with no accessors. The constructor sets strings to empty, the ID to -1,
 * sizes to zero, the icon to null and every flag to false.
 */
package com.htc.android.htcime.Intf;

import android.graphics.drawable.Drawable;

public class HTCSIPData {
    
    public String packageName;
    public String sipName;
    public String dialogName;
    public int    sipID;
    public int    sipHeight;
    public int    sipWidth;
    public Drawable sipTrayIcon;
    public boolean isAddWordMode;
    public boolean isWCLVisible;
     
    // For Control of LandKey Bar
    public boolean bMenuBtnVisibile;
    public boolean bAddWordBtnVisibile;
    public boolean bAddBtnVisibile;
    public boolean bCancelBtnVisibile;
    public boolean bCloseSIPBtnVisibile;
    public boolean bDropBtnVisibile;

    public HTCSIPData() {
        packageName = "";
        sipName = "";
        dialogName = "";
        sipID = -1;
        sipHeight = 0;
        sipWidth = 0;
        sipTrayIcon = null;
        isAddWordMode = false;
        isWCLVisible = false;
        
        bMenuBtnVisibile = false;
        bAddWordBtnVisibile = false;
        bAddBtnVisibile = false;
        bCancelBtnVisibile = false;
        bCloseSIPBtnVisibile = false;   
        bDropBtnVisibile = false;
    }

}
