package com.htc.android.htcime.Intf;

import com.htc.android.htcime.HTCIMEService;

/**
 * Soft input panel contract; the service calls init first, then the start/restart/finish hooks.
 */
public interface IHTCSIP {
    
    /**
     * Initial SoftInput Panel 
     * @param hsv the HTCIMEService
     */

    void init(HTCIMEService hsv); 
    
    /**  
     * Calls on finishInput()
     */
    void finishInput();
    
    void setStatusIcon();
    void onCursorChanged();

    /**  
     * Calls on startInput() 
     */    
    void startInput(); 
    /**  
     * Calls on restartInput()
     */
    void restartInput(); 
   
    /**  
     * Get Current HTCSIPData
     * @return HTCSIPData 
     */
    HTCSIPData getSIPData(); 
    
    /**  
     * Update SIP information
     */
    void notify(int type, int value, String arg3);
    
}
