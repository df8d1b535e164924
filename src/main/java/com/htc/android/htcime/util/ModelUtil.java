package com.htc.android.htcime.util;

import android.graphics.Canvas;

import com.htc.android.htcime.R;

/**
 * Special treatment util class for model.
 * all variables need to be static.
 * all functions need to be static.
 */
public class ModelUtil {
	static final String UDBGTAG = "ModelUtil";
    static final boolean UDBGLog = false;// print log?
	
    /**
     * Does nothing; the canvas is left unchanged.
     */
    public static void setCanvasDensity(Canvas mCanvas){
    }

    /**
     * Returns the same drawable id to every caller.
     */
    public static int getFeedbackDrawableID() {
    	return R.drawable.button_feedback_function;
    }
}
