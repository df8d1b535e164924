/*
 * Decides whether the switch is enabled. It reads up to mMaxDiagDataSize characters (default 128)
 * before the cursor with styles, lets a listener strip content from a copy of that text, and then
 * has the listener judge the copy against the spelling scheme. The outcome stays in mEnabled for
 * isEnabled.
 */
package com.htc.android.htcime.XT9IME.util;

import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;

/**
 * PDSwitch: The common class for XT9 IME engine diagnoses.
 */
public class PDSwitch {

    protected final String CLASS_NAME = "PDSwitch";
    final boolean DEBUG = true;
    private int mMaxDiagDataSize = 128;

    private boolean mEnabled = false;
    OnDiagnoseListener mOnDiagnoseListener;

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean diagnose(HTCIMEService service, int spellScheme) {
        CharSequence text_before = service.getTextBeforeCursor(mMaxDiagDataSize, 
                InputConnection.GET_TEXT_WITH_STYLES, 100);
        // Missing text or a missing listener both switch the flag off, so an earlier true result
        // does not survive a failed diagnose.
        if (text_before == null) {
            Log.w(CLASS_NAME, "[diagnose] getTextBeforeCursor() return null.");
            mEnabled = false;
            return mEnabled;
        }
        SpannableStringBuilder sb_text_before = new SpannableStringBuilder(text_before);
        if(mOnDiagnoseListener != null) {
            mOnDiagnoseListener.noiseFilter(sb_text_before);
            mEnabled = mOnDiagnoseListener.judge(sb_text_before, spellScheme);
        } else {
            mEnabled = false;
            Log.e(CLASS_NAME, "mOnDiagnoseListener is null.");
        }
        return mEnabled;
    }

    public interface OnDiagnoseListener {
        void noiseFilter(SpannableStringBuilder sb_text_before);
        boolean judge(SpannableStringBuilder sb_text_before, int spellScheme);
    }

    public void setOnDiagnoseListener(OnDiagnoseListener listener) {
        this.mOnDiagnoseListener = listener;
    }

    /**
     * The new size only applies to later diagnose calls.
     */
    public void setMaxDiagDataSize(int size) {
        mMaxDiagDataSize = size;
    }
}
