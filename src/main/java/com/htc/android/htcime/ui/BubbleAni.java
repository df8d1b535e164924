/*
 * Shows a text bubble above an image that can slide sideways, inside a non-focusable PopupWindow
 * anchored to an input view. The constructor inflates the layout, gives the background to the text
 * view and the dialog_btm drawable to the image. Each show runs chooseSize to size the popup, then
 * places it at an offset kept inside the display width. The four-argument show also starts a
 * one-second horizontal slide of the image that stays at its end point.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.htcime.HTCIMMData;

public class BubbleAni {
	Drawable bubbleBackground;
	protected PopupWindow window;
	TextView textView;
	/**
	 * width is stored multiplied by screen density, so it is passed in dp. Density is kept only as
	 * a constructor local.
	 */
	int x, y, width;

	int gravity;
	String text;

	boolean dismissOnTouch;
	boolean dismissOnClose;
	
	View inputView;
	/**
	 * When true, show raises the popup by its full height. Unlike Bubble, no extra DT gap is
	 * added.
	 */
	boolean arrowDown=false;
	
	//for show tutorial hint  
	LinearLayout mLLYN=null;
	protected Button ButtonPositive;
	protected Button ButtonNegative;
	Context mContext;
	Animation animation=null;
	/**
	 * The image under the text that the four-argument show animates.
	 */
	View aniV=null;
	
	/**
	 * The layout itself has no background, so the bubble drawable covers only the text view and
	 * the image sits outside it.
	 */
	public BubbleAni(Context context, View inputView, int backgroundId, int x, int y, int width, int gravity, String text, boolean dismissOnTouch, boolean dismissOnClose, boolean calH) {
		Resources resources = context.getResources();
		bubbleBackground = resources.getDrawable(backgroundId);
		float scale = resources.getDisplayMetrics().density;
		this.x = x;
		this.y = y;
		this.width = (int) (width * scale);
		arrowDown=calH;

		this.gravity = gravity;
		this.text = text;
		this.dismissOnTouch = dismissOnTouch;
		this.dismissOnClose = dismissOnClose;
		this.inputView = inputView;
		
		window = new PopupWindow(context);
		window.setBackgroundDrawable(null);
		window.setAnimationStyle(android.R.style.Animation_Toast);

		mLLYN = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		.inflate(com.htc.android.htcime.R.layout.bubble_text_ani,null);
		mLLYN.setBackgroundDrawable(null);
		textView = (TextView) mLLYN.findViewById(com.htc.android.htcime.R.id.tu_text);
		textView.setBackgroundResource(backgroundId);
		textView.setText(text);
		textView.setTextSize(context.getResources().getInteger(com.htc.android.htcime.R.integer.tu_font_size));

		aniV = mLLYN.findViewById(com.htc.android.htcime.R.id.btm_img);
		
		aniV.setBackgroundResource(com.htc.android.htcime.R.drawable.dialog_btm);
		window.setContentView(mLLYN);
		window.setFocusable(false);
		window.setTouchable(true);
		window.setOutsideTouchable(false);
		window.setClippingEnabled(false);
	}


	/**
	 * Wraps the text at the width minus horizontal padding, with no fallback when the padding is
	 * zero. Popup height is text height plus vertical padding plus a fixed 21 pixels. The stored
	 * height includes those 21 pixels, unlike Bubble's.
	 */
	private void chooseSize(PopupWindow pop, View parentView, CharSequence text, TextView tv) {
		int wid = tv.getPaddingLeft() + tv.getPaddingRight();
		int ht = tv.getPaddingTop() + tv.getPaddingBottom();
		
		int cap = width - wid;
		
		Layout l = new StaticLayout(text, tv.getPaint(), cap, Layout.Alignment.ALIGN_NORMAL,
				1.0F, 0.0F, true);
		float max = 0;
		for (int i = 0; i < l.getLineCount(); i++) {
			max = Math.max(max, l.getLineWidth(i));
		}
		
		// Forces the text view to the full popup width so its background spans the bubble.
		textView.setWidth(width);
		pop.setWidth(width);
		pop.setHeight(l.getHeight() + ht + 21);
		height = l.getHeight() + ht + 21;
		
		
	}
	int height=0;
	/**
	 * Same placement as Bubble.show(int, int), but with no arrow shift and no DT gap. For example,
	 * y 500 with height 100 and arrowDown set gives a top of 400.
	 */
	public void show(int offx, int offy) {
		chooseSize(window, inputView, text, textView);
		
		if (inputView.getVisibility() == View.VISIBLE) {
			int visible = inputView.getWindowVisibility();
			try {
				if (visible == View.VISIBLE) {
					if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
						offy -= window.getHeight();
					if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
						offx -= window.getWidth();
					int x1= x +offx;
					
					// we dont want the left x < 0.
					if( x1<0)
						x1=0;
					else if((x1+width) > HTCIMMData.mDisplayWidth)
						x1= HTCIMMData.mDisplayWidth - width;
					window.showAtLocation(inputView, Gravity.NO_GRAVITY, x1, y - (arrowDown?height:0) + offy);
					
				}
			} catch (Exception e) {
				// view is not alive
			}
		}
	}
	/**
	 * Deltas are pixels relative to the image's laid-out position. For example, ani1 -50 and ani2
	 * 0 slide it in from 50 pixels left. The animation starts only if showAtLocation did not
	 * throw.
	 */
	public void show(int offx, int offy, int ani1, int ani2) {
		chooseSize(window, inputView, text, textView);
		if (inputView.getVisibility() == View.VISIBLE) {
			int visible = inputView.getWindowVisibility();
			try {
				if (visible == View.VISIBLE) {
					if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
						offy -= window.getHeight();
					if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
						offx -= window.getWidth();
					int x1= x +offx;
					
					// we dont want the left x < 0.
					if( x1<0)
						x1=0;
					else if((x1+width) > HTCIMMData.mDisplayWidth)
						x1= HTCIMMData.mDisplayWidth - width;
					window.showAtLocation(inputView, Gravity.NO_GRAVITY, x1, y - (arrowDown?height:0) + offy);
					////////////////animation//////////////////////
					Animation slide = new TranslateAnimation(ani1, ani2, 0, 0);
					slide.setDuration(1000);
					// Keeps the image at ani2 after the animation ends instead of snapping back.
					slide.setFillAfter(true);
					aniV.startAnimation(slide);

				}
			} catch (Exception e) {
				// view is not alive
			}
		}
	}
	public void hide() {
		textView.setOnTouchListener(null);
		if(window.isShowing()) {
			window.dismiss();
		}
	}

	public BubbleAni setText(String text) {
		this.text = text;
		textView.setText(text);
		return this;
	}

	public BubbleAni setTextSize(float s) {
		// Sets the size in raw pixels, unlike Bubble.setTextSize, which uses the default scaled
		// unit.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
		return this;
	}

	public BubbleAni setTextGravity(int gravity) {
		textView.setGravity(gravity);
		return this;
	}
	
	int mHeight = 0;
	public BubbleAni setTextHeight(int height) {
		mHeight = height;
		return this;
	}
	final boolean DEBUG=false;
}
