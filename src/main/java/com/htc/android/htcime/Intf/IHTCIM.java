/*
 * Contract for an input-method engine that is initialised with an HTCIMEService and takes key
 * events through onKeyDown and onKeyUp, each also offered with an extra key code and meta value
 * beside the KeyEvent. Implementations report their state as an HTCIMData and answer indexed
 * queries for spell entries and WCL candidates, by count and then by index.
 */
package com.htc.android.htcime.Intf;

import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;

import com.htc.android.htcime.HTCIMEService;

public interface IHTCIM {

    void init(HTCIMEService ctx);
    void onDestroy(); 
    void onInterrupt();
    void startInput();
    void finishInput();

    boolean onKeyDown (KeyEvent msg);
    boolean onKeyUp (KeyEvent msg);
    
    boolean onKeyDown (KeyEvent msg, int trueKeyCode,int trueKeyMeta);
    boolean onKeyUp (KeyEvent msg, int trueKeyCode, int trueKeyMeta) ;
    void buildWCL_AutoCompleteText (CompletionInfo [] mCompletions);
    
    int expandFullWCL();
    int keyRegionCorrect(int iKey, int row, int column);
    void preProcess();

    
    HTCIMData getInputMethodData();
    
    // For Touch Spell
    int getSpellCount();
    int getSpellType(int index);
    String getSpellString(int index); 

    
    // for Chinese Phonetic
    int getIMEStatus();
    void addUserWord(String MultiTapWord);
    
    // for WCPC
    int getWCLCount(int type);
    String getWCLCand(int type, int index); 
    
 
}
