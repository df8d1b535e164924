package com.htc.android.htcime.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.htc.android.htcime.R;
import com.htc.preference.HtcDialogPreference;

/**
 * Preference whose dialog holds one seek bar (stroke width or speed). The value is kept only in
 * the preference: the screen stores getProgress() itself, so nothing is persisted here. OK takes
 * the bar's position; Cancel keeps the previous value.
 */
public class StrokeSeekBarPreference extends HtcDialogPreference {
    private int mMax = 100;
    private int mProgress = 0;
    private SeekBar mSeekBar = null;

    public StrokeSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setDialogLayoutResource(R.layout.preference_kb_seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgress > mMax)
            mProgress = mMax;
    }

    /**
     * Values outside 0..max are clamped. Example: with max 5, 7 gives 5.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar_ctrl_id);
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mProgress);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && mSeekBar != null)
            setProgress(mSeekBar.getProgress());
        mSeekBar = null;
    }
}
