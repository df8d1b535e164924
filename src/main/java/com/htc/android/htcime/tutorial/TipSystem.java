/*
 * Shows one-time tutorial bubbles over the input view and remembers which ones the user has
 * dismissed. A bitmask of dismissed tips is loaded from the default shared preferences at
 * construction. showTip checks that mask before building or reshowing a bubble, and each bubble's
 * click listener adds its bit and saves the mask. errorRateCal counts typed characters and deletes
 * per key press; once both pass their limits it shows the rotate tip or the trust tip and resets
 * the counters. HTCIMMData.sTipTutoring is set when showTip displays a bubble and cleared on
 * dismissal or by hideAllTips.
 */
package com.htc.android.htcime.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ui.TipsBubble;

public class TipSystem {
	public  static final boolean DEBUG = false;

	/**
	 * Tip ids double as bit flags in mTipStatus (1, 2, 4), so each can be ORed in and tested on
	 * its own.
	 */
	public  static final int TIP_1 = 1;
	public  static final int TIP_2 = 2;
	public  static final int TIP_2_2 = 4;

	/**
	 * Bitmask of dismissed tips, saved under "TipStatus"; for example 5 means tip 1 and the trust
	 * tip are done, so only TIP_2 can still appear.
	 */
	private int mTipStatus = 0;
	Context mContext;
	TipsBubble mTip1Bubble;
	TipsBubble mTip2BubbleRotate;
	TipsBubble mTip2BubbleTrust;
	Tip2Status mTip2Status;

	public TipSystem(Context context ) {
		mContext = context;
		init();
	}

	private void init() {
		loadSetting();
		mTip2Status = new Tip2Status();
	}

	private void loadSetting() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		mTipStatus = sp.getInt("TipStatus", 0);
	}


	public int getTipStatus() {
		return mTipStatus;
	}

	/**
	 * Only tip 1's bubble is returned; any other number gives null, and tip 1 also gives null
	 * until showTip first builds it.
	 */
	public TipsBubble getTipWindow(int tip_num) {
		TipsBubble t;
		switch (tip_num) {
		case TIP_1:
			t = mTip1Bubble;
			break;
		default:
			t = null;
		}
		return t;
	}

	/**
	 * Does nothing for a tip whose bit is already set. The first call builds the bubble anchored
	 * to attachTo and wires its listener; later calls reshow the cached bubble at the new anchor.
	 * The vertical offset is minus the bubble height.
	 */
	public void showTip(int tip_num, View attachTo) {
		switch (tip_num) {
		case TIP_1:
			if ((mTipStatus & TIP_1) == 0) {
				if (mTip1Bubble == null) {
				    mTip1Bubble = new TipsBubble(mContext, attachTo, R.layout.tutor_bubble, 0, 0, 100, 0);
				    mTip1Bubble.setListener(tip1_listener, tip1_listener);
				    mTip1Bubble.getTipBody().append(mContext.getText(R.string.tips_1_1));
				    mTip1Bubble.getTipBody().append(mContext.getText(R.string.tips_1_3));
				    // Tip 1 is also shifted down by 47 in portrait or 300 otherwise; for example,
				    // height 120 in portrait gives y = 0 - 120 + 47 = -73.
				    mTip1Bubble.show(30, 0 - mTip1Bubble.getHeight() - (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? -47 : -300));
					HTCIMMData.sTipTutoring = true;
				} else {
					mTip1Bubble.show(attachTo, 30, 0 - mTip1Bubble.getHeight() - (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? -47 : -300));
					HTCIMMData.sTipTutoring = true;
				}
			}
			break;
		case TIP_2:
			if ((mTipStatus & TIP_2) == 0) {
				if (mTip2BubbleRotate == null) {
					mTip2BubbleRotate = new TipsBubble(mContext, attachTo, R.layout.tip_2_rotate, 0, 0, 100, 0);
					mTip2BubbleRotate.setListener(tip2_rotate_listener, tip2_rotate_listener);
					mTip2BubbleRotate.show(0, 0 - mTip2BubbleRotate.getHeight());
					HTCIMMData.sTipTutoring = true;
				} else {
					mTip2BubbleRotate.show(attachTo, 0, 0 - mTip2BubbleRotate.getHeight());
					HTCIMMData.sTipTutoring = true;
				}
			}
			break;
		case TIP_2_2:
			if ((mTipStatus & TIP_2_2) == 0) {
				if (mTip2BubbleTrust == null) {
					mTip2BubbleTrust = new TipsBubble(mContext, attachTo, R.layout.tip_2_trust, 0, 0, 100, 0);
					mTip2BubbleTrust.setListener(tip2_trust_listener, tip2_trust_listener);
					mTip2BubbleTrust.show(0, 0 - mTip2BubbleTrust.getHeight());
					HTCIMMData.sTipTutoring = true;
				} else {
					mTip2BubbleTrust.show(attachTo, 0, 0 - mTip2BubbleTrust.getHeight());
					HTCIMMData.sTipTutoring = true;
				}
			}
			break;
		}
	}


	/**
	 * Hides bubbles without setting any status bits, so they can be shown again; also resets the
	 * error counters and mTip2Bubble through clearStatus.
	 */
	public void hideAllTips() {
		if (mTip1Bubble != null) {
			mTip1Bubble.hide();
		}
		if (mTip2BubbleRotate != null) {
			mTip2BubbleRotate.hide();
		}
		if (mTip2BubbleTrust != null) {
			mTip2BubbleTrust.hide();
		}
		if (mTip2Status != null) {
			mTip2Status.clearStatus();
		}
		// set the tip status
		HTCIMMData.sTipTutoring = false;
	}


	/**
	 * Chooses the tip errorRateCal shows: 0 selects TIP_2 (rotate), 1 selects TIP_2_2 (trust).
	 */
	int mTip2Bubble = 0;
	/**
	 * Whether the last counted key was delete; the threshold check below only fires while this is
	 * true.
	 */
	boolean mIsKeyDel = false;
	public void errorRateCal(Keyboard.Key[] mKeys, int keyIndex, boolean fieldPredictMode){
		// Activate this tip only when 2.1 or 2.2 is not finished
		if ((mTipStatus & TipSystem.TIP_2_2)==0 || (mTipStatus & TipSystem.TIP_2)==0) {
			// An out-of-range index skips counting but still reaches the threshold check with the
			// previous mIsKeyDel.
			if (keyIndex >= 0 && keyIndex < mKeys.length) {
				// Non-function keys other than code 32 count as characters; of the rest only code
				// -5 counts as a delete, and other keys leave counts and mIsKeyDel unchanged.
				if (mKeys[keyIndex].function == false && mKeys[keyIndex].codes[0]!=32) {
					mTip2Status.mCharCount++;
					mIsKeyDel = false;
				}else{
					if (mKeys[keyIndex].codes[0] ==-5) {
						mTip2Status.mDelCount++;
						mIsKeyDel = true;
					}
				}
			}

			// Needs more than 100 characters and more than 8 deletes, for example 101 and 9, with
			// the latest counted key a delete.
			if (mIsKeyDel && mTip2Status.mCharCount > mTip2Status.MAX_CHAR_COUNT && mTip2Status.mDelCount > mTip2Status.MAX_DEL_COUNT) {
				// Counters are not reset on this early return, so the check repeats on the next
				// delete.
				if (HTCIMEService.peekInstance() == null) return;

				// mTip2Progress starts false, so the first trigger in predict mode picks the
				// rotate tip, the second the trust tip, and so on; outside predict mode it is
				// always the rotate tip.
				if(fieldPredictMode){
					// alternate between the rotate tip and the trust tip
					if(mTip2Progress){
						mTip2Bubble = 1;
					}else{
						mTip2Bubble = 0;
					}
					mTip2Progress = !mTip2Progress;
				}else{

					mTip2Bubble = 0;
				}

				// showTip ignores a tip already dismissed, so the counters are cleared even when
				// nothing appears.
				showTip((mTip2Bubble==0)?2:4, HTCIMEService.peekInstance().mHTCIMMView);
                mTip2Status.clearStatus();
			}
		}
	}

	/**
	 * Dismissing tip 1 sets its bit and commits it at once, so it is not shown again, even after a
	 * restart.
	 */
	TipsBubble.onClickListener tip1_listener = new  TipsBubble.onClickListener() {
			@Override
			public void onClick() {
				if (mTip1Bubble != null) {
					mTip1Bubble.hide();
				}
				HTCIMMData.sTipTutoring = false;
				mTipStatus |= TIP_1;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				sp.edit().putInt("TipStatus", mTipStatus).commit();
			}
	};

	/**
	 * Counters for the error-rate trigger; clearStatus also resets the outer mTip2Bubble, which
	 * needs the enclosing instance.
	 */
	protected class Tip2Status {
		public final static int MAX_CHAR_COUNT = 100;
		public final static int MAX_DEL_COUNT = 8;

		private int mCharCount = 0;
		private int mDelCount = 0;

		public void clearStatus() {
			mTip2Bubble=0;
			initStatus();
		}

		private void initStatus() {
			mCharCount = 0;
			mDelCount = 0;
		};

		public void DEBUG() {
			Log.i("TipService" , "Tip2mCharCount - " + mCharCount);
			Log.i("TipService" , "Tip2mDelCount - " + mDelCount);
		}
	}


	boolean mTip2Progress = false;
	/**
	 * Same dismissal as tip 1, but records TIP_2.
	 */
	TipsBubble.onClickListener tip2_rotate_listener = new  TipsBubble.onClickListener() {
			@Override
			public void onClick() {
				if (mTip2BubbleRotate != null) {
					mTip2BubbleRotate.hide();
				}
				HTCIMMData.sTipTutoring = false;
				mTipStatus |= TIP_2;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				sp.edit().putInt("TipStatus", mTipStatus).commit();
			}
	};

	/**
	 * Same dismissal as tip 1, but records TIP_2_2.
	 */
	TipsBubble.onClickListener tip2_trust_listener = new  TipsBubble.onClickListener() {
			@Override
			public void onClick() {
				if (mTip2BubbleTrust != null) {
					mTip2BubbleTrust.hide();
				}
				HTCIMMData.sTipTutoring = false;
				mTipStatus |= TIP_2_2;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				sp.edit().putInt("TipStatus", mTipStatus).commit();
			}
	};


	/**
	 * Drops tip 1's cached bubble so the next showTip(TIP_1) builds a new one against whatever
	 * view it is given.
	 */
	public void clearBubble(){
		if (mTip1Bubble != null) {
			mTip1Bubble.hide();
		}
		mTip1Bubble = null;
	}
}
