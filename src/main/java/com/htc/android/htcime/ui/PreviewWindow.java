/*
 * Manages a popup that shows either a text or an icon preview. Both are stacked in one frame, and
 * each setContent overload makes one visible and hides the other. Callers choose the content and
 * the size through chainable setters, then call show, which moves an already showing popup or
 * opens it at the given window position. dismiss closes it. A window-token failure when showing
 * and any exception when dismissing are logged rather than thrown.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.htcime.R;

public class PreviewWindow {
	final String TAG = getClass().getSimpleName();
	protected PopupWindow mPreviewPopup;
	protected FrameLayout mPreviewFrame;
	protected TextView mPreviewText;
	protected ImageView mPreviewIcon;

	/**
	 * Both values stay 0 until setDimension runs, and show passes them to update when it moves an
	 * open popup.
	 */
	protected int mWidth;
	protected int mHeight;
	
	public PreviewWindow(Context context){
		LayoutInflater inflate =
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPreviewPopup = new PopupWindow(context);
		mPreviewFrame = new FrameLayout(context);
		mPreviewText = (TextView) inflate.inflate(R.layout.preview, null);
		mPreviewText.setBackgroundResource(R.drawable.accent_bg);
		mPreviewIcon = new ImageView(context);
		mPreviewIcon.setScaleType(ImageView.ScaleType.CENTER);
		mPreviewIcon.setBackgroundResource(R.drawable.accent_bg);
		mPreviewFrame.addView(mPreviewText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mPreviewFrame.addView(mPreviewIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mPreviewPopup.setContentView(mPreviewFrame);
		mPreviewPopup.setBackgroundDrawable(null);
		mPreviewPopup.setTouchable(false);
		// With clipping disabled, the popup may extend past the screen edges, for example over a
		// key in the top row.
		mPreviewPopup.setClippingEnabled(false);
	}

	public PreviewWindow setContent(String str){
		mPreviewText.setText(str);
		// This overload fixes the text size at 20; use the overload that takes a size for anything
		// else.
		mPreviewText.setTextSize(20f);
		mPreviewText.setVisibility(View.VISIBLE);
		mPreviewIcon.setVisibility(View.GONE);
		return this;
	}
	public PreviewWindow setContent(String str, float size){
		mPreviewText.setText(str);
		mPreviewText.setTextSize(size);
		mPreviewText.setVisibility(View.VISIBLE);
		mPreviewIcon.setVisibility(View.GONE);
		return this;
	}
	public PreviewWindow setContent(Drawable d){
		mPreviewIcon.setImageDrawable(d);
		mPreviewIcon.setVisibility(View.VISIBLE);
		mPreviewText.setVisibility(View.GONE);
		return this;
	}
	
	public PreviewWindow setDimension(int w,int h){
		mWidth  = w;
		mHeight = h;
		mPreviewPopup.setHeight(mHeight);
		mPreviewPopup.setWidth(mWidth);
		return this;
	}
	
	public void show(View parent, int x, int y)	{
		if(mPreviewPopup.isShowing()) {                      
			// An open popup is repositioned and resized in place instead of being shown again.
			mPreviewPopup.update(x, y, mWidth, mHeight);
		} else {
			try
			{
				mPreviewPopup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
			}
			catch(WindowManager.BadTokenException ex)
			{
				// The parent's window token can be invalid, for instance before it is attached;
				// the preview then stays hidden.
				Log.e(TAG, "[showKey] BadTokenException 2 !!! - " + ex.getMessage());
			}
		}
	}

    public void dismiss() {
        if (mPreviewPopup != null) {
            try {
				// Checking isShowing first makes repeated dismiss calls harmless.
				if(mPreviewPopup.isShowing()) {
					mPreviewPopup.dismiss();
				}
            } catch (Exception e) {
                Log.e(TAG, "dismiss() : " + e);
            }
        }
    }

}
