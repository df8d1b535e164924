/*
 * Runs a typing calibration: it steps through the calibration text one character at a time,
 * highlights that character's key and records every touch that lands close enough to it. Each
 * accepted ACTION_DOWN updates two decaying least-squares line fits that map raw touch x and y to
 * key-centre x and y. The fitted alpha and beta can be written to system settings, reset to
 * per-orientation defaults, or dumped to a file with the raw touch log. changeActive, called after
 * each ACTION_UP and on resize, advances the target and calls the host activity when the text is
 * used up. The host context must be a Calibration, which supplies the text, the keyboard XML and
 * the callbacks.
 */
package com.htc.android.htcime.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Message;
import android.provider.Settings;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.TextView;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;
import com.htc.android.htcime.ui.TutorialTouchZone;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

public class CalibrationView extends KeyboardView {
	private static final String LOG_TAG = "CalibrationView";
	private static final boolean DEBUG = true;
	/**
	 * Weight each older sample keeps per new point: after 10 newer touches an old touch counts
	 * about 0.9^10 ≈ 0.35.
	 */
	private static final float DECAY = 0.90f;
    private  final String[] KEYBOARD_P_BIAS = {"port_bias_x_alpha","port_bias_x_beta","port_bias_y_alpha","port_bias_y_beta"};
    /**
     * Defaults in {x alpha, x beta, y alpha, y beta} order, the same as the setting names; in
     * portrait a raw y of 100 is corrected to -3 + 0.96 × 100 = 93.
     */
    private  final float[] KEYBOARD_P_BIAS_DEF = {0f,1f,-3f,0.96f};
    private  final String[] KEYBOARD_L_BIAS = {"land_bias_x_alpha","land_bias_x_beta","land_bias_y_alpha","land_bias_y_beta"};
    private  final float[] KEYBOARD_L_BIAS_DEF = {0f,1f,0f,1f};
	boolean mShowHint = true;
	TutorialTouchZone mTouchZone;
	String mPangram;

	private Vector<Touch> mTouches;

	private Vector<Touch> mCorrectedTouches;

	/**
	 * Fit raw touch coordinate against target key-centre coordinate, so alpha + beta × touch
	 * predicts where the user meant to press.
	 */
	private LineFit mOffsetX;
	private LineFit mOffsetY;
	/**
	 * Touch record for the character currently awaited; replaced by changeActive once its
	 * ACTION_UP is stored.
	 */
	private Touch mActive;
	private int mTotalCount;
	private Calibration mContext;

	private float mPrevDownX = 0f;
	TextView mText;
	int mSpaceWidth,mSpaceHeight,mRadius;
	
	public CalibrationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOffsetX = new LineFit(DECAY);
		mOffsetY = new LineFit(DECAY);
		// The cast throws if the view is inflated in any context other than Calibration.
		mContext = (Calibration) context;
		Resources res = mContext.getResources();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTouchZone = (TutorialTouchZone) inflater.inflate(R.layout.touch_zone, null);
		mTouchZone.init(this);
		mHTCIMMData = new HTCIMMData();
		// Orientation 0 is used only for the qwerty layout; every other XML layout gets 1.
		mHTCIMMData.mOrientation = (mContext.mXmlId==R.xml.qwerty)?0:1;
		mPangram = mContext.mCalibrationText;
		mTotalCount = mPangram.length();
		mTouches = new Vector<Touch>(mTotalCount);
		mCorrectedTouches = new Vector<Touch>(mTotalCount);
		// The keyboard must be set before the space-key size is read below, and initSettings must
		// run before any save or reset.
		setKeyboard(new Keyboard(mContext, mContext.mXmlId));
		setKeyboardShifted();
		initSettings();
		mSpaceWidth = mKeyboard.getKey(' ').width;
		mSpaceHeight = mKeyboard.getKey(' ').height;
		mRadius = res.getInteger(R.integer.tu_touchzone_radius);
	}
	private float[] mHelperAlphaBeta = new float[2];
	protected String[] mSettings = new String[4];
	protected float[] mSettingsDef = new float[4];
	/**
	 * Chooses setting names and defaults from the current configuration orientation, so values
	 * saved later go to the landscape or portrait keys to match.
	 */
	private void initSettings(){
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			for (int i = 0 ; i < KEYBOARD_L_BIAS.length; i++){
				mSettings[i] = KEYBOARD_L_BIAS[i];
				mSettingsDef[i] = KEYBOARD_L_BIAS_DEF[i];
			}
		}else{
			for (int i = 0 ; i < KEYBOARD_P_BIAS.length; i++){
				mSettings[i] = KEYBOARD_P_BIAS[i];
				mSettingsDef[i] = KEYBOARD_P_BIAS_DEF[i];
			}
		}
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		changeActive();
	}


	/**
	 * Repaints the cached keyboard bitmap only when a full invalidate is pending or no buffer
	 * exists yet, then moves the touch-zone hint onto the active key.
	 */
	public void draw(Canvas canvas) {
		if(mKeyboard.fullInvalidate||mBuffer==null){
			onBufferDraw("EN");
		}
		canvas.drawBitmap(mBuffer, 0, 0, null);

    //draw target
		if(mShowHint){
			if (mTouches.size() < mTotalCount) {
				int width=0,height=0;
				// Width and height stay 0 for every key except space, whose zone is given the
				// space key's own size.
				if(mActive.ch==' '){
					width = mSpaceWidth;
					height = mSpaceHeight;
				}
	            Keyboard.Key curKey = mKeyboard.getKey(mActive.ch);
		    	// The zone is dismissed before being re-centred and shown again, so only one hint
		    	// is visible after each redraw.
		    	if(mTouchZone!=null && mTouchZone.isShown())
		    		mTouchZone.dismiss();
		    	mTouchZone.setCenterLocation(curKey.pos.centerX(), curKey.pos.centerY(),width, height);
		    	mTouchZone.show();
	      }
		}
	}

	/**
	 * The number of recorded touches is the index of the next character to type, so the cursor and
	 * target both follow it.
	 */
	private void changeActive() {
		int pos = mTouches.size();
    mContext.moveCursor(pos);
		if (pos < mTotalCount) {
			char ch = mPangram.charAt(pos);
            Keyboard.Key curKey = mKeyboard.getKey(ch);
          mActive = new Touch(ch, curKey.pos.centerX(),curKey.pos.centerY());
            if(mFilename!=null&& mText!=null){
            	Layout layout =mText.getLayout();
            	int line = layout.getLineForOffset(pos);
            	// When the target line is not the last and less than one line height of the text
            	// view remains below it, the text scrolls so the line above it is at the top.
            	if(line!=layout.getLineCount()-1){
            		int remain = mText.getHeight()-layout.getLineBottom(line);
            		if(remain<mText.getLineHeight())
            			mText.scrollTo(0, (line-1)*mText.getLineHeight());
            	}
            }

		} else {
			// Reached when pos equals mTotalCount, which happens after the last character's
			// ACTION_UP.
			mContext.completed();
		}
	}
	/**
	 * Writes the current fitted coefficients: x alpha and beta to the first two setting names, y
	 * alpha and beta to the last two.
	 */
	protected void saveBiasValue(){
		ContentResolver resolver = mContext.getContentResolver();
		mOffsetX.getAlphaBeta(mHelperAlphaBeta);
		Settings.System.putFloat(resolver, mSettings[0], mHelperAlphaBeta[0]);
		Settings.System.putFloat(resolver, mSettings[1], mHelperAlphaBeta[1]);
		mOffsetY.getAlphaBeta(mHelperAlphaBeta);
		Settings.System.putFloat(resolver, mSettings[2], mHelperAlphaBeta[0]);
		Settings.System.putFloat(resolver, mSettings[3], mHelperAlphaBeta[1]);
	}
	/**
	 * Writes the orientation defaults chosen in initSettings, undoing any earlier save.
	 */
	protected void resetBiasValue(){
		ContentResolver resolver = mContext.getContentResolver();
		Settings.System.putFloat(resolver, mSettings[0], mSettingsDef[0]);
		Settings.System.putFloat(resolver, mSettings[1], mSettingsDef[1]);
		Settings.System.putFloat(resolver, mSettings[2], mSettingsDef[2]);
		Settings.System.putFloat(resolver, mSettings[3], mSettingsDef[3]);
	}

	protected String mFilename = null;
    /**
     * Does nothing unless a filename is set; otherwise it overwrites the file with a header, the
     * view's screen y and every committed touch.
     */
    protected void  saveToFile(){
    	if(mFilename!=null){
        	int[] location = new int[2];
        	this.getLocationOnScreen(location);
        	StringBuilder sb = new StringBuilder();
    		sb.append("safeTopY,safeBottomY,safeLeftX,safeRightX,backspaceX,backspaceY\n");
    		sb.append(new StringBuilder().append("height-sipHeight,").append(location[1]).append("\n").toString());
    		sb.append("Type,	KeyVal,	TouchX,	TouchY,	Timestamp\n");
    		if (DEBUG) Log.d(LOG_TAG,"[saveToFile] >> bounds= " + sb);
    		for (Touch t: mTouches) {
    			// Touch coordinates are view-relative, so the view's on-screen y is added to make
    			// them screen coordinates; x gets no offset.
    			sb.append(t.toString(0,location[1]) + "\n");
    		}
    		try {
    			File file = new File(mFilename);
    			if (!file.exists()) {
    				file.createNewFile();
    			}
    			FileWriter fw = new FileWriter(file, false);
    			try {
    				fw.write(sb.toString());
    			} finally {
    				fw.close();
    			}
    		} catch (Exception e) {
    			Log.e(LOG_TAG, "Failed to save calibration data file into SD card.",e);
    		}
        }
    }
    /**make a file to simulate tapping center of each keys */
	protected void makeSimulationFile(){
		// With no file set, the handler is still told that the run is finished (message 11,
		// pending message 10 dropped).
		if(mFilename==null){
			Message m= new Message();
			m.what = 11;
			mContext.runSimulateHandler.removeMessages(10);
			mContext.runSimulateHandler.sendMessage(m);
		}else{
        	int[] location = new int[2];
        	this.getLocationOnScreen(location);
        	StringBuilder sb = new StringBuilder();
    		// Bounds are taken from the q, p and space keys and key 109, with y values shifted by
    		// the view's screen top.
    		int safeTopY = location[1]+mKeyboard.getKey('q').y;
    		int safeBottomY =location[1]+mKeyboard.getKey(' ').y;
    		int safeLeftX = mKeyboard.getKey('q').x;
    		int safeRightX = mKeyboard.getKey('p').x+mKeyboard.getKey('p').width;
    		int backspaceX = mKeyboard.getKey(109).x+mKeyboard.getKey(109).width;
    		int backspaceY = location[1]+mKeyboard.getKey(109).y;
    		sb.append ("safeTopY,safeBottomY,safeLeftX,safeRightX,backspaceX,backspaceY\n");
    		sb.append(safeTopY+",	"+safeBottomY+",	"+safeLeftX+",	"+safeRightX+",	"+backspaceX+",	"+backspaceY+"\n");
    		sb.append("Type,	KeyVal,	TouchX,	TouchY,	Timestamp\n");
    		if (DEBUG) Log.d(LOG_TAG,"[makeSimulationFile] >> bounds= " + sb);
    		mContext.waitDialog.setMax(mTotalCount);
    		try {
    			File file = new File(mFilename);
    			if (!file.exists()) {
    				file.createNewFile();
    			}
    			FileWriter fw = new FileWriter(file, false);
    			try {
    			for(int i=0;i<mTotalCount;i++){
    		        char ch = mPangram.charAt(i);
    	            Keyboard.Key curKey = mKeyboard.getKey(ch);
    		        float x = curKey.pos.centerX();
    		        float y = curKey.pos.centerY();
    		        Touch t = new Touch(ch,x,y);
    		        // Each simulated touch is a down, move and up at the exact key centre, all
    		        // with timestamp 0.
    		        t.touched(MotionEvent.ACTION_DOWN, x, y,0L);
    		        t.touched(MotionEvent.ACTION_MOVE, x, y,0L);
    		        t.touched(MotionEvent.ACTION_UP, x, y,0L);
    		        sb.append(t.toString(0,location[1])+"\n");
    		        mContext.waitDialog.setProgress(i);
    		        Log.d(LOG_TAG,"[makeSimulationFile] >> x= " + x+", y="+y+", ch=["+ch+"]");
    		        // Pending text is flushed at i = 0, 1000, 2000, and so on, and the remainder
    		        // after the loop, so the builder never holds more than about 1000 touch lines.
    		        if(i%1000==0){
    		        	//write out the collected lines in chunks
    		        	fw.write(sb.toString());
    		        	sb.delete(0, sb.length());
    		        }
    			}
    			fw.write(sb.toString());
    			} finally {
    				fw.close();
    			}
    		} catch (Exception e) {
    			Log.e(LOG_TAG, "Failed to save calibration data file into SD card.",e);
    		}

    		// Sent after the write whether or not it succeeded, since write errors are only
    		// logged.
    		Message m= new Message();
    		m.what = 11;
    		mContext.runSimulateHandler.removeMessages(10);
    		mContext.runSimulateHandler.sendMessage(m);
		}
	}

	/**
	 * Returns false once every character is recorded, and for touches too far from the target, so
	 * those events are not counted.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouches.size() >= mTotalCount) return false;
		int action = event.getAction();
		float touchX = event.getX();
		float touchY = event.getY();
		if(action==MotionEvent.ACTION_DOWN){
			mPrevDownX = touchX;
		}
		// A horizontal drag of more than 100 px to the right between down and up opens the hidden
		// menu; this is checked before the target test.
		if(action==MotionEvent.ACTION_UP){
			//enable hidden menu
			if((touchX-mPrevDownX)>100){
				mContext.showHiddenMenu(true);		
			}	
		}
      Log.i("CalibrationView","action: "+action+", touchX: "+touchX+", targetX: "+mActive.x+", touchY: "+touchY+", targetY: "+mActive.y+", mRadius:"+mRadius);
      Keyboard.Key curKey = mKeyboard.getKey(mActive.ch);
      // For space, the closest key must have space as its first code; other keys use a
      // squared-distance test against mRadius, e.g. radius 40 with a touch 30 px off in both x and
      // y gives 1800 > 1600 and is rejected.
      if(mActive.ch==' '){
          int keyIndex = getKeyIndicesClosest((int)touchX,(int)touchY,null);
          if (keyIndex>=0&&mKeyboard.getKeys().size()>keyIndex&&mKeyboard.getKeys().get(keyIndex).codes[0] == ' ') {
		  } else {
			  return false;
		 }
      }else  if((curKey.pos.centerX()-touchX)*(curKey.pos.centerX()-touchX)+
    	         (curKey.pos.centerY()-touchY)*(curKey.pos.centerY()-touchY)>
    	         mRadius*mRadius){
    	  return false;
      }
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mActive.touched(action, touchX, touchY);
			// The corrected copy uses the fit as it was before this touch is added, so it shows
			// how well earlier touches predict this one.
			Touch corrected = new Touch(mActive.ch, mActive.x, mActive.y);
			float cX = correction(mOffsetX, touchX);
			float cY = correction(mOffsetY, touchY);
			corrected.touched(MotionEvent.ACTION_DOWN, cX, cY);
			mCorrectedTouches.add(corrected);
			// Space touches are left out of the fit, since a wide key lets the touch land far from
			// its centre.
			if (mActive.ch != ' ') {
				mOffsetX.addPoint(touchX, mActive.x);
				mOffsetY.addPoint(touchY, mActive.y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mActive.touched(action, touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
			mActive.touched(action, touchX, touchY);
			// Only ACTION_UP commits a touch and advances, so down and move events before it are
			// all attached to the same record.
			mTouches.add(mActive);
			changeActive();
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Evaluates the line alpha + beta × src, sharing mHelperAlphaBeta as scratch space.
	 */
	private float correction(LineFit line, float src) {
		line.getAlphaBeta(mHelperAlphaBeta);
		return correction(mHelperAlphaBeta, src);
	}

	private float correction(float[] helper, float src) {
		return helper[0] + helper[1] * src;
	}

	/**
	 * One attempt at one character: the target key centre plus a parallel log of every event's
	 * action, position and time.
	 */
	class Touch {
		char ch;
		float x;
		float y;
		Vector<Long> timestamp;
		Vector<Integer> action;
		Vector<Float> tx;
		Vector<Float> ty;
		/**
		 * Indexed by the MotionEvent action code: ACTION_DOWN 0 is D, ACTION_UP 1 is U,
		 * ACTION_MOVE 2 is M.
		 */
		char[] motionEventType = { 'D', 'U', 'M' };

		Touch(char ch, float x, float y) {
			timestamp = new Vector<Long>(10);
			action = new Vector<Integer>(10);
			tx = new Vector<Float>(10);
			ty = new Vector<Float>(10);
			this.ch = ch;
			this.x = x;
			this.y = y;
		}

		void touched(int action, float x, float y) {
			this.timestamp.add(System.currentTimeMillis());
			this.action.add(action);
			this.tx.add(x);
			this.ty.add(y);
		}
		void touched(int action, float x, float y,long timestamp) {
			this.timestamp.add(timestamp);
			this.action.add(action);
			this.tx.add(x);
			this.ty.add(y);
		}
		/**
		 * One line per touch, each event written as type, char, offset x, offset y and timestamp.
		 */
		public String toString(float offsetX,float offsetY) {
			StringBuffer buf = new StringBuffer();
			for (int i=0; i<timestamp.size(); i++) {
				float realX = tx.get(i).floatValue() + offsetX;
				float realY = ty.get(i).floatValue() + offsetY;
				String l = new StringBuilder().append(motionEventType[action.get(i).intValue()]).append(",	").append(ch)
                .append(",	").append(realX).append(",	").append(realY).append(",	").append(timestamp.get(i)).toString();
				// Events are joined with ", /, " and no separator follows the last one.
				if (i+1 < timestamp.size())
					l += ", /, ";
				buf.append(l);
			}
			return buf.toString();
		}
	}
	
	/**
	 * Least-squares line fit over exponentially decayed sums, so recent points count more than old
	 * ones.
	 */
	class LineFit {
		private float sx2;
		private float sxy;
		private float sy;
		private float sx;
		private float n;
		private float decay;

		LineFit(float decay) {
			sx2 = 0;
			sxy = 0;
			sy = 0;
			sx = 0;
			n = 0;
			this.decay = decay;
		}

		/**
		 * Closed-form least squares: beta = (n·Σxy − Σx·Σy) / (n·Σx² − (Σx)²), alpha = (Σy −
		 * beta·Σx) / n.
		 */
		void getAlphaBeta(float[] helper) {
			float r = n * sx2 - sx * sx;
			float beta = (n * sxy - sx * sy) / r;
			float alpha = (sy - sx * beta) / n;
			helper[0] = alpha;
			helper[1] = beta;
		}

		/**
		 * Every running sum is scaled by the decay before the new point is added; after two points
		 * n is 1 × 0.9 + 1 = 1.9.
		 */
		void addPoint(float x, float y) {
			n = n * decay + 1;
			sx = sx * decay + x;
			sy = sy * decay + y;
			sxy = sxy * decay + x * y;
			sx2 = sx2 * decay + x * x;
		}
	}
	
}
