/*
 * Shows a text hint in a non-focusable PopupWindow anchored to an input view, or a variant with
 * yes/no buttons used as a tutorial prompt. A constructor builds the window and its content once.
 * Each show call first runs chooseSize, which wraps the current text in a StaticLayout to set the
 * popup's size and the horizontal shift for the arrow position. show(int, int) then places the
 * popup at an offset kept inside the display width, while show(int) places it by gravity alone. In
 * the yes/no variant, releasing a button stores a preference flag and dismisses the popup; the
 * positive button also starts a tutorial activity.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;

public class Bubble {
	Drawable bubbleBackground;
	protected PopupWindow window;
	TextView textView;
	/**
	 * x and y are the pixel anchor passed to showAtLocation. width is stored already multiplied by
	 * screen density, so constructors take it in dp: 200 at density 1.5 becomes 300.
	 */
	int x, y, width;
	float scale;
	int gravity;
	String text;

	/**
	 * Pixel inset that chooseSize uses to shift the popup for arrow positions 0 and 2.
	 */
	final int SHIFTX=23;
	/**
	 * Picks mShiftX in chooseSize: 0, 1 and 2 are the handled positions, and any other value,
	 * including this default, gives no shift.
	 */
	int arrowPos=-1;
	/**
	 * Extra upward gap used only when arrowDown is set. Every constructor overwrites it from the
	 * tu_bubble_dt resource, so 30 holds only until then.
	 */
	int DT=30;
	
	boolean dismissOnTouch;
	boolean dismissOnClose;
	
	View inputView;
	/**
	 * Set by chooseSize and added to x in show(int, int); it is negative or zero.
	 */
	int mShiftX=0;
	/**
	 * When true, show(int, int) raises the popup by the text height plus DT so it sits above y.
	 */
	boolean arrowDown=false;
	
	/**
	 * Plain bubble whose only content is the inflated TextView, which also carries the background.
	 * A non-focusable popup leaves keyboard focus with the input view. Disabling clipping lets the
	 * popup extend past the screen edges.
	 */
	public Bubble(Context context, View inputView, int backgroundId, int x, int y, int width, int gravity, String text, boolean dismissOnTouch, boolean dismissOnClose) {
		Resources resources = context.getResources();
		bubbleBackground = resources.getDrawable(backgroundId);
		scale = resources.getDisplayMetrics().density;
		this.x = x;
		this.y = y;
		this.width = (int) (width * scale);
		this.gravity = gravity;
		this.text = text;
		this.dismissOnTouch = dismissOnTouch;
		this.dismissOnClose = dismissOnClose;
		this.inputView = inputView;
		
		window = new PopupWindow(context);
		// A null window background means only the text view's drawable is visible.
		window.setBackgroundDrawable(null);
		window.setAnimationStyle(android.R.style.Animation_Toast);

		textView = (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(com.htc.android.htcime.R.layout.bubble_text, null);
		textView.setBackgroundDrawable(bubbleBackground);
		textView.setText(text);
		textView.setTextSize(context.getResources().getInteger(
				com.htc.android.htcime.R.integer.tu_font_size));
		window.setContentView(textView);
		window.setFocusable(false);
		window.setTouchable(true);
		window.setOutsideTouchable(false);
		window.setClippingEnabled(false);
		
		DT=context.getResources().getInteger(com.htc.android.htcime.R.integer.tu_bubble_dt);
	}

	/**
	 * Same as the first constructor, but also sets arrowDown and arrowPos, which chooseSize and
	 * show(int, int) read.
	 */
	public Bubble(Context context, View inputView, int backgroundId, int x, int y, int width, int gravity, String text, boolean dismissOnTouch, boolean dismissOnClose, boolean calH,int pos) {
		Resources resources = context.getResources();
		bubbleBackground = resources.getDrawable(backgroundId);
		scale = resources.getDisplayMetrics().density;
		this.x = x;
		this.y = y;
		this.width = (int) (width * scale);
		arrowDown=calH;
		arrowPos=pos;
		
		this.gravity = gravity;
		this.text = text;
		this.dismissOnTouch = dismissOnTouch;
		this.dismissOnClose = dismissOnClose;
		this.inputView = inputView;
		
		window = new PopupWindow(context);
		window.setBackgroundDrawable(null);
		window.setAnimationStyle(android.R.style.Animation_Toast);

		textView = (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(com.htc.android.htcime.R.layout.bubble_text, null);
		textView.setBackgroundDrawable(bubbleBackground);
		textView.setText(text);
		textView.setTextSize(context.getResources().getInteger(
				com.htc.android.htcime.R.integer.tu_font_size));
		window.setContentView(textView);
		window.setFocusable(false);
		window.setTouchable(true);
		window.setOutsideTouchable(false);
		window.setClippingEnabled(false);
		
		DT=context.getResources().getInteger(com.htc.android.htcime.R.integer.tu_bubble_dt);
	}
	//for show tutorial hint  
	LinearLayout mLLYN=null;
	protected Button ButtonPositive;
	protected Button ButtonNegative;
	Context mContext;
	
	/**
	 * Yes/no variant whose content is a LinearLayout holding the text and two buttons. Only this
	 * constructor sets mContext, which the button listener needs for preferences and
	 * startActivity. Clipping is left enabled here.
	 */
	public Bubble(Context context, View inputView, int backgroundId, int x, int y, int width, int gravity, String text, String positive, String negative) {
		Resources resources = context.getResources();
		bubbleBackground = resources.getDrawable(backgroundId);
		scale = resources.getDisplayMetrics().density;
		this.x = x;
		this.y = y;
		this.width = (int) (width * scale);
		this.gravity = gravity;
		this.text = text;
		this.dismissOnTouch = false;
		this.dismissOnClose = false;
		this.inputView = inputView;
		
		window = new PopupWindow(context);
		window.setBackgroundDrawable(null);
		window.setFocusable(false);
		window.setTouchable(true);
		window.setOutsideTouchable(false);
		window.setAnimationStyle(android.R.style.Animation_Toast);

		mLLYN = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(com.htc.android.htcime.R.layout.bubble_text_yesno,null);
		mLLYN.setBackgroundDrawable(bubbleBackground);
		
		textView = (TextView) mLLYN.findViewById(com.htc.android.htcime.R.id.tu_text);
		textView.setText(text);
		textView.setTextSize(context.getResources().getInteger(com.htc.android.htcime.R.integer.tu_font_size));
		
		ButtonPositive = (Button)mLLYN.findViewById(R.id.tu_yes);
		
		// A null positive label hides that button. The negative button is always shown with the
		// given label.
		if(positive!=null){
			ButtonPositive.setText(positive);
			ButtonPositive.setOnTouchListener(PopupTouchIntercepter);
			ButtonPositive.setBackgroundResource(R.drawable.tutor_button_up);
			ButtonPositive.setPadding(10, 0, 10, 0);	
		}else{
			ButtonPositive.setVisibility(View.GONE);
		}

		ButtonNegative = (Button)mLLYN.findViewById(R.id.tu_no);
		ButtonNegative.setText(negative);
		ButtonNegative.setOnTouchListener(PopupTouchIntercepter);
		ButtonNegative.setBackgroundResource(R.drawable.tutor_button_up);
		ButtonNegative.setPadding(10, 0, 10, 0);
		mContext=context;
		window.setContentView(mLLYN);
		
		
		DT=context.getResources().getInteger(com.htc.android.htcime.R.integer.tu_bubble_dt);
	}	

	
	/**
	 * Wraps the text at cap pixels: the width minus the text view's horizontal padding, or minus
	 * 25dp if that padding is zero. For example, width 300 with 20+20 padding gives cap 260.
	 * height becomes the wrapped text height plus the vertical padding.
	 */
	private void chooseSize(PopupWindow pop, View parentView, CharSequence text, TextView tv) {
		int wid = tv.getPaddingLeft() + tv.getPaddingRight();
		int ht = tv.getPaddingTop() + tv.getPaddingBottom();
		int cap;
		if (wid != 0)
			cap = width - wid;
		else
			cap = width - (int) (25 * scale);
		
		Layout l = new StaticLayout(text, tv.getPaint(), cap, Layout.Alignment.ALIGN_NORMAL,
				1.0F, 0.0F, true);
		height=l.getHeight() + ht;
		if(mLLYN!=null){
			// measure(0,0) is an unspecified spec, so the measured height is the button's natural
			// height.
			ButtonNegative.measure(0,0);
			pop.setWidth(width);
			// The yes/no popup gets room for twice the button height below the text. The plain
			// popup adds mHeight from setTextHeight instead.
			pop.setHeight(height + ButtonNegative.getMeasuredHeight()*2);			
		}else{
			pop.setWidth(width);
			pop.setHeight(height + mHeight);
		}
		// With width 300, position 0 gives -23, 1 gives -150 and 2 gives -277. This moves the
		// popup left so the arrow point lands near x.
		switch(arrowPos){
			case 0:
				mShiftX=-SHIFTX;
				break;
			case 1:
				mShiftX=-(width/2);
				break;
			case 2:
				mShiftX=-(width-SHIFTX);
				break;
			default:
				mShiftX=0;
		}
				
		
	}
	/**
	 * Holds text height plus padding from the last chooseSize call, without the button or mHeight
	 * extra.
	 */
	int height=0;
	public void show(int offx, int offy) {

		// Must run first, because the gravity adjustments below read the window size it sets.
		chooseSize(window, inputView, text, textView);
		
		if (inputView.getVisibility() == View.VISIBLE) {
			int visible = inputView.getWindowVisibility();
			try {
				if (visible == View.VISIBLE) {
					if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
						offy -= window.getHeight();
					if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
						offx -= window.getWidth();
					// x1 is kept within 0 to display width minus width. For example, x 10 with
					// shift -150 gives -140, which is raised to 0.
					int x1= x +offx+mShiftX;
					
					// we dont want the left x < 0.
					if( x1<0)
						x1=0;
					else if((x1+width) > HTCIMMData.mDisplayWidth)
						x1= HTCIMMData.mDisplayWidth - width;
					// With y 500, height 80, DT 30, offy 0 and arrowDown set, the popup's top
					// lands at 390. Exceptions from a detached view are swallowed, so nothing
					// shows.
					window.showAtLocation(inputView, Gravity.NO_GRAVITY, x1, y - (arrowDown?height:0) -(arrowDown?DT:0) + offy);

				}
			} catch (Exception e) {
				// view is not alive
			}
		}
	}

	/**
	 * Places the popup by gravity g within the input view's window, ignoring x, y, offsets, the
	 * arrow shift and arrowDown.
	 */
	public void show(int g) {
		chooseSize(window, inputView, text, textView);
		
		if (inputView.getVisibility() == View.VISIBLE && inputView.getWindowVisibility() == View.VISIBLE) {
			try {
				window.showAtLocation(inputView, g, 0, 0);
			} catch (Exception e) {
				// view is not alive
			}
		}
	}

	/**
	 * Dismisses only when showing, so repeated calls are harmless.
	 */
	public void hide() {
		textView.setOnTouchListener(null);
		if(window.isShowing()) {
			window.dismiss();
		}
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * Also updates the field that chooseSize measures, so the new size applies at the next show.
	 */
	public Bubble setText(String text) {
		this.text = text;
		textView.setText(text);
		return this;
	}

	/**
	 * Uses the TextView default unit (scaled pixels). The popup size follows only at the next
	 * show.
	 */
	public Bubble setTextSize(float s) {
		textView.setTextSize(s);
		return this;
	}

	public Bubble setTextGravity(int gravity) {
		textView.setGravity(gravity);
		return this;
	}
	
	/**
	 * Extra pixels added to the plain bubble's popup height. The yes/no variant ignores it.
	 */
	int mHeight = 0;
	public Bubble setTextHeight(int height) {
		mHeight = height;
		return this;
	}
	
	/**
	 * Always returns false, so each button's own touch handling still runs after this one.
	 */
	protected View.OnTouchListener PopupTouchIntercepter = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Swaps the button drawable on press. Release and cancel both restore it; only release
			// runs that button's action.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(v==ButtonPositive) {
					ButtonPositive.setBackgroundResource(R.drawable.tutor_button_dn);
				}
				else if(v==ButtonNegative) {
					ButtonNegative.setBackgroundResource(R.drawable.tutor_button_dn);
				}
				
			}else if(event.getAction()==MotionEvent.ACTION_UP  || event.getAction()==MotionEvent.ACTION_CANCEL){

				if(v==ButtonPositive) {
					ButtonPositive.setBackgroundResource(R.drawable.tutor_button_up);
					if(event.getAction()==MotionEvent.ACTION_CANCEL){
						return false;
					}
					
					// Either button marks the tutorial as played, and commit writes it
					// synchronously before the popup closes.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					prefs.edit().putInt("TutorialPlayed", 1).commit();
					
					if(window.isShowing()){
						window.dismiss();
					}
					
					final Intent intent = new Intent();
					intent.setClassName("com.htc.android.htcime","com.htc.android.htcime.tutorial.RegionalCorrection");
					// The new-task flag lets startActivity run from a context that is not an
					// Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					HTCIMMData.sTutored = true;
				}else if(v==ButtonNegative){
					
					ButtonNegative.setBackgroundResource(R.drawable.tutor_button_up);
					if(event.getAction()==MotionEvent.ACTION_CANCEL){
						return false;
					}
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					prefs.edit().putInt("TutorialPlayed", 1).commit();
					
					if(window.isShowing()){
						window.dismiss();
					}
					HTCIMMData.sTutored = true;
				}
				
			}
			
			return false;
		}
		
		
	};
	
	private View.OnClickListener mPlayTutorial = new View.OnClickListener(){

		public void onClick(View v) {
			
			if(v==ButtonPositive){
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				prefs.edit().putInt("TutorialPlayed", 1).commit();
				
				if(window.isShowing()){
					window.dismiss();
				}
				
				final Intent intent = new Intent();
				intent.setClassName("com.htc.android.htcime","com.htc.android.htcime.tutorial.RegionalCorrection");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				
			}else if(v==ButtonNegative){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				prefs.edit().putInt("TutorialPlayed", 1).commit();
				
				if(window.isShowing()){
					window.dismiss();
				}
			}
		}
		
	};
	final boolean DEBUG=false;
}
