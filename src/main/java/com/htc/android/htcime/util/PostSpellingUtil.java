package com.htc.android.htcime.util;

import com.htc.android.htcime.HTCIMEService;

public class PostSpellingUtil {
    HTCIMEService mIMM = null;
    public static final Object sDotUnderlineSpan = new Object();

    public PostSpellingUtil(HTCIMEService imm) {
      mIMM = imm;  
    }
    
    /**
     * Add an underline span for the given region. Not supported here.
     * @param spanStartIndex - the starting index for the new span.
     * @param spanEndIndex - the ending index for the new span.
     * @return always false.
     */
    public boolean addErrorSpan(int spanStartIndex,int spanEndIndex) {

      return false;
    }
    /**
     * Remove a span for the given region. Not supported here.
     * @param spanStartIndex - the starting index of the span.
     * @param spanEndIndex - the ending index of the span.
     * @return always false.
     */
    public boolean removeErrorSpan(int spanStartIndex,int spanEndIndex) {   
      return false;
    }
    /**
     * Replace the original text with the new text. Not supported here.
     * @param newText - the replacement text.
     * @param leftOffset - from the cursor minus leftOffset as the starting index of new text region.
     * @param rightOffset - from the cursor plus rightOffset as the ending index of new text region.
     * @param newCursorPosition - the new cursor position.
     * @return always false.
     */
    public boolean replaceComposingText(CharSequence newText, int leftOffset, int rightOffset, int newCursorPosition)    {
      return false;
    }
    /**
    * Query the number of the error spans against the range. Not supported here.
    * @param spanStartIndex - the minimum index.
    * @param spanEndIndex - the maximum index.
    * @return always 0.
    */
    public int getErrorSpanCount(int spanStartIndex,int spanEndIndex) {
      return 0;
    }
}
