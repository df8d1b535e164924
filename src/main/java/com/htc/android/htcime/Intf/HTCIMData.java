package com.htc.android.htcime.Intf;

/**
 * Per-engine state; defaults are an empty name, imID -1, zero lengths and limits, and every flag
 * false.
 */
public class HTCIMData {
    public String  imName;
    public int             imID;            //IM ID
    public boolean         imHasCandidate;  //If the IM has Candidate
    public int             imEditWordLen;
    public int             imActiveCandLen;
    /**
     * Upper bound on the selection index.
     */
    public int             imSelectIdxLimit; // The Max length could be selected
    public boolean         imNonWord;                                                                   // if fill to field to non-word 
    public boolean         passUpdateSelection;                                                         // Skip Update
    
                                                                                                   // for AutoComplete Mode
    public boolean         isCompletionsMode;
    /**
     * Selection limit used while isCompletionsMode is set.
     */
    public int             imACSelectIdxLimit; 
    
                
    public HTCIMData() {
        imName = "";
        imID = -1;
        imHasCandidate = false;
        imEditWordLen = 0;
        imActiveCandLen = 0;
        imSelectIdxLimit = 0;
        imNonWord = false;
        passUpdateSelection = false;
        isCompletionsMode = false;
        imACSelectIdxLimit = 0;
    }
   
}
