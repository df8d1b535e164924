/*
 * Touches become key indices through getKeyIndicesClosest, and the main-looper handler takes care
 * of everything that is timed: preview show and hide, repeat ticks and the long press that can
 * open the accent window. Between a down and its release, the view tracks how long the finger
 * rests on each key, so the key that gets the release is the one held longest. Drawing goes into
 * an off-screen bitmap, and that bitmap is copied to the screen; each key carries a validity flag,
 * so only keys marked dirty are repainted unless fullInvalidate is set. A keyboard must be bound
 * with setKeyboard before touches or drawing do anything, and loadFeedbackBG reads the bound
 * keyboard, so it must run after setKeyboard. The touch fields, mCurrentKey and mRepeatKeyIndex
 * are written by onTouchEvent and read later by handler messages and hooks, all on the main
 * thread.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.ezsip.common.AccentWindow;
import com.htc.android.htcime.tutorial.TipSystem;
import com.htc.android.htcime.util.AudioService;
import com.htc.android.htcime.util.ModelUtil;

import java.util.Arrays;

/**
 * Base view of every soft keyboard. It draws the bound Keyboard into a buffer, finds the key
 * under a touch and reports it through the hooks onKeyDown, onKeyMove, onKeyUp and onClick, runs
 * long press and key repeat through mHandler, shows the key preview and the accent window, and
 * sends key events straight to the service. It has no listener: subclasses override the hooks.
 * The service (mHTCIMM) is set by the subclasses' init, after inflation, and may stay null.
 */
public class KeyboardView extends View
{
    /**
     * Message codes for mHandler; each kind is cancelled on its own with removeMessages, so they
     * only need to be distinct.
     */
    private static final int MSG_SHOW_PREVIEW = 1;
    private static final int MSG_REMOVE_PREVIEW = 2;
    private static final int MSG_REPEAT = 3;
    private static final int MSG_LONGPRESS = 4;
    /**
     * Handled by OR-ing arg1 with arg2 into one key ID, which is sent with position (-1, -1).
     */
    private static final int MSG_PRIVATE_KEY_EVENT = 5;

    /**
     * Milliseconds the preview stays up after a delayed hide in showPreview.
     */
    private static final int DELAY_AFTER_PREVIEW = 70;
    /**
     * Milliseconds between repeat ticks after the first one; the first fires after the key's
     * popupDelay_S.
     */
    private static final int REPEAT_INTERVAL = 50;
    /**
     * Horizontal pixels the finger must travel from the down point before moves are passed to the
     * accent window.
     */
    private static final int ACCENT_MOVE_THRESHOLD = 30;

    protected Context mContext;
    /**
     * Every use checks for null, so without a service, key events, sounds and settings are skipped
     * without error.
     */
    protected HTCIMEService mHTCIMM = null;
    /**
     * Read for down timing, the recorder log, the bias and the orientation; every use checks for
     * null.
     */
    protected HTCIMMData mHTCIMMData = null;

    protected Keyboard mKeyboard = null;
    /**
     * Array snapshot of the keyboard's key list; mCurrentKey, mLastKey, mRepeatKeyIndex and
     * handler arguments are indices into it, so it is replaced together with them in setKeyboard.
     */
    protected Keyboard.Key[] mKeys;
    /**
     * mSIP_ID is OR-ed with the repeat key index for the key-up event, and mSIP_LP_ID with an
     * accent character; both stay 0 unless a subclass sets them.
     */
    protected int mSIP_ID = 0;
    protected int mSIP_LP_ID = 0;
    protected boolean mAddWordFlag = false;
    /**
     * When set, unshifted letter labels are drawn sLOWER_CASE_INCREASE larger, unless the key has
     * its own textScale.
     */
    protected boolean mEnlargeLowercase = false;

    /** 1 = lower case, 2 = one-shot shift, 3 = caps lock */
    protected int mShiftState = 1;

    // Touch state, shared with the subclasses that run their own copy of onTouchEvent
    protected float pressure;
    /**
     * Raw action and event time of the event being handled; touchX and touchY hold the position
     * after vertical and bias correction, and keyIndex holds the key found there.
     */
    protected int action;
    protected long eventTime;
    protected int[] eventXY = new int[2];
    protected int touchX;
    protected int touchY;
    protected int keyIndex;
    /**
     * mStartX/Y is the down point; mLastX/Y is the point of the previous accepted event, written
     * at the end of onTouchEvent; mLastCodeX/Y is where the finger left the previous key.
     */
    protected int mStartX;
    protected int mStartY;
    protected int mLastX;
    protected int mLastY;
    protected int mLastCodeX;
    protected int mLastCodeY;
    /**
     * Dwell bookkeeping: mCurrentKeyTime and mLastKeyTime add up the milliseconds spent on the
     * current and the previous key, measured from mLastMoveTime.
     */
    protected long mDownTime;
    protected long mLastMoveTime;
    protected long mLastKeyTime;
    protected long mCurrentKeyTime;
    /**
     * -1 means no key; on release, the one of these two with the longer dwell receives onKeyUp.
     */
    protected int mLastKey = -1;
    protected int mCurrentKey = -1;
    /**
     * Cleared to -1 in the constructor and on every release.
     */
    protected int[] mKeyIndices = new int[12];
    /**
     * Null here; when set and it consumes an event, the touch ends without calling any hook.
     */
    protected GestureDetector mGestureDetector = null;
    protected LastEventState mLastEventState = new LastEventState();

    // Long press and repeat
    protected boolean mLongPress = false;
    /**
     * Static, so it is shared by every keyboard view: set by a long press and cleared on the next
     * down.
     */
    protected static boolean sLPD_isLongPress = false;
    /**
     * -1 means no repeat is running; the first repeat tick copies mCurrentKey here. While a repeat
     * runs, moves cannot change the key, and the release sends a key-up instead of onKeyUp.
     */
    protected int mRepeatKeyIndex = -1;
    /**
     * Cleared on each down and by nothing else in this class.
     */
    protected int mAutoPressCount;
    protected int mRepeatDelCount;
    protected boolean mDelWordMode;
    protected boolean mAutoPressDelCan;
    /** True while the running repeat goes through onClick, which leaves no key down to release. */
    private boolean mRepeatByClick = false;

    // Key preview
    protected PopupWindow mPreviewPopup;
    /**
     * Created lazily by buildPreview, so this is null until the first preview is shown.
     */
    protected FrameLayout mPreviewFrame;
    /**
     * Cached window position of this view, added to preview coordinates; reset on size change and
     * in setPopupOffset so it is looked up again.
     */
    protected int[] mOffsetInWindow = null;
    private TextView mPreviewText;
    private ImageView mPreviewIcon;
    private boolean mShowPreview = true;
    private int mPopupPreviewOffsetX;
    private int mPopupPreviewOffsetY;
    /**
     * The single key drawn as pressed; setPressedKey releases the old one before pressing a new
     * one.
     */
    private Keyboard.Key mPressedKey;

    // Accent window
    protected AccentWindow mAccentWindow;
    /**
     * Word index taken from the accent window when handleAccent commits.
     */
    protected int mAccentWordIndex;
    private boolean mAccentMode = false;
    /**
     * Orientation the current accent window was inflated for; a change makes getAccentWindow build
     * a new window.
     */
    private boolean mAccentLand;

    // Drawing
    protected Bitmap mBuffer;
    /**
     * Draws into mBuffer; both are dropped on size change and in closing, and rebuilt on the next
     * draw.
     */
    protected Canvas mCanvas;
    protected Paint mPaint;
    /**
     * Scratch rectangle reused for each key drawable's padding while drawing.
     */
    protected Rect mPadding = new Rect();
    /**
     * Draws the down point, the last point and a line between them over the keys.
     */
    protected boolean mShowTouchPoints = false;
    /**
     * Static values reloaded from resources by every constructor, so the last view built sets them
     * for all views.
     */
    protected static float sVerticalOffsetA;
    protected static float sVerticalOffsetB;
    protected static float sLOWER_CASE_INCREASE;
    /**
     * Indexed by a key's mFeedBackBG; slot 0 is left null because 0 means the key uses the
     * character or function background instead.
     */
    private Drawable[] mFeedbackBG;
    private Drawable mSipFeedbackBG;
    private Drawable mSipFuncFeedbackBG;

    /**
     * Pixels added to every raw y before the key lookup.
     */
    private int mVerticalCorrection;
    /**
     * Largest distance in pixels between a point and a key's edge at which the key still counts as
     * nearby.
     */
    private int mNearThreshold;
    /**
     * Added on each side of the preview width.
     */
    private int mPopupEnlargeBorder;
    /**
     * Smallest move in pixels that counts while the accent window is open (the first value) and
     * otherwise (the second).
     */
    private int mAccentTouchThreshold;
    private int mGeneralTouchThreshold;

    /**
     * Bound to the main looper, so every message runs on the UI thread, in step with touch
     * handling, and removeMessages reliably cancels anything still pending.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SHOW_PREVIEW:
                    showKey(msg.arg1);
                    break;
                case MSG_REMOVE_PREVIEW:
                    if (mPreviewFrame != null)
                    {
                        mPreviewFrame.setVisibility(View.GONE);
                    }
                    break;
                case MSG_REPEAT:
                    // The first tick takes the key under the finger at that moment; later ticks
                    // keep it, because moves no longer switch keys once a repeat is running.
                    if (mRepeatKeyIndex == -1)
                    {
                        mRepeatKeyIndex = mCurrentKey;
                    }
                    // The range check covers a keyboard swapped since the tick was queued; the
                    // repeat reschedules itself only while repeatKey returns true.
                    if (mKeys != null && mRepeatKeyIndex >= 0 && mRepeatKeyIndex < mKeys.length && repeatKey())
                    {
                        sendMessageDelayed(obtainMessage(MSG_REPEAT), REPEAT_INTERVAL);
                    }
                    break;
                case MSG_LONGPRESS:
                    // msg.obj is the copy of the down or move event made with MotionEvent.obtain
                    // when the message was queued.
                    openPopupIfRequired((MotionEvent) msg.obj);
                    break;
                case MSG_PRIVATE_KEY_EVENT:
                    sendKeyEvent(msg.arg1 | msg.arg2, -1, -1);
                    break;
            }
        }
    };

    /**
     * Per-gesture flags of the touch handlers. mLastDownBtnIndex and mLastQPTime live across
     * gestures (quick-press check); 255 means no key went down yet.
     */
    protected static class LastEventState
    {
        /**
         * Reset by resetState at the start of a gesture; mLastDownBtnIndex and mLastQPTime are
         * left alone so they carry over.
         */
        public boolean mShiftCehck = true;
        public boolean mDoFuncKey = true;
        public boolean mIsFingerMoved = false;
        public boolean mMultitouchHappened = false;
        public boolean mFirstMove = true;
        public boolean mLastSendKey = false;
        public int mLastDownBtnIndex = 255;
        public long mLastQPTime = 0;

        public void resetState()
        {
            mShiftCehck = true;
            mDoFuncKey = true;
            mIsFingerMoved = false;
            mMultitouchHappened = false;
            mFirstMove = true;
            mLastSendKey = false;
        }
    }

    public KeyboardView(Context context, AttributeSet attrs)
    {
        // Tuning values come from integer and dimension resources, so they can differ per device
        // configuration without code changes.
        super(context, attrs);
        mContext = context;
        Resources res = context.getResources();
        mVerticalCorrection = res.getInteger(R.integer.KV_VERTICAL_CORRECTION);
        mNearThreshold = res.getInteger(R.integer.KV_NEAR_THRESHOLD);
        mPopupEnlargeBorder = res.getInteger(R.integer.KV_POPUP_ENLARGE_BOARDER);
        mAccentTouchThreshold = res.getInteger(R.integer.KV_Accent_touchThresold);
        mGeneralTouchThreshold = res.getInteger(R.integer.KV_General_touchThresold);
        sLOWER_CASE_INCREASE = res.getDimension(R.dimen.KV_LOWER_CASE_INCREASE);
        sVerticalOffsetA = res.getDimension(R.dimen.KV_VerticalOffsetA);
        sVerticalOffsetB = res.getDimension(R.dimen.KV_VerticalOffsetB);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAlpha(255);
        // -1 marks each slot as empty.
        Arrays.fill(mKeyIndices, -1);
    }

    //===============================================================================
    // Keyboard binding
    //===============================================================================
    public void setKeyboard(Keyboard keyboard)
    {
        // Releases the pressed key and drops the preview before the swap, so nothing from the old
        // keyboard stays drawn as pressed.
        setPressedKey(null);
        previewDismiss();
        mKeyboard = keyboard;
        mKeys = keyboard.getKeys().toArray(new Keyboard.Key[0]);
        // The old index would point into the previous key array.
        mCurrentKey = -1;
        // onMeasure takes its size from the keyboard, so a new keyboard needs a new layout pass.
        requestLayout();
        invalidateAll();
    }

    public Keyboard getKeyboard()
    {
        return mKeyboard;
    }

    /** Takes the keys again from the bound keyboard, which was reused, and redraws them all. */
    protected void updateKeys()
    {
        // Expects a keyboard to be bound already; it is dereferenced without a check.
        mKeys = mKeyboard.getKeys().toArray(new Keyboard.Key[0]);
        invalidateAll();
    }

    public void invalidateAll()
    {
        if (mKeyboard != null)
        {
            // Makes the next onBufferDraw repaint the whole background and every key, not just the
            // dirty ones.
            mKeyboard.fullInvalidate = true;
        }
        invalidate();
    }

    public void invalidateKey(int index)
    {
        if (mKeys != null && index >= 0 && index < mKeys.length)
        {
            // Only this key is repainted on the next draw; an out-of-range index just asks for a
            // redraw.
            mKeys[index].setValidate(false);
        }
        invalidate();
    }

    protected boolean isAlphabet(Keyboard.Key key)
    {
        // Decided by the key's first code only.
        return Character.isLetter(key.codes[0]);
    }

    /** Disables (or enables again) the keys that switch language or open voice input. */
    protected void DisableLangSwitchButton(boolean disable)
    {
        int[] codes = { Keyboard.KEYCODE_LANG_SWITCH, Keyboard.KEYCODE_GLOBAL_LANG_SWITCH, Keyboard.KEYCODE_LANG_N_VOICE };
        for (int code : codes)
        {
            // A keyboard without one of these keys returns null, and that key is skipped.
            Keyboard.Key key = mKeyboard.getKey(code);
            if (key != null)
            {
                key.setEnable(!disable);
            }
        }
    }

    //===============================================================================
    // Shift state
    //===============================================================================
    /**
     * Stores the state, shows it on the keyboard and tells the engine (0x7010000 | state), but
     * only when it changes or force is set.
     */
    public void setIMECapMode(int state, boolean force)
    {
        // force resends an unchanged state, so the keyboard and the engine can be brought back in
        // line.
        if (mShiftState != state || force)
        {
            mShiftState = state;
            // The keyboard is updated before the engine is told.
            setKeyboardShifted();
            sendKeyEvent(0x7010000 | state);
        }
    }

    public int getShiftState()
    {
        return mShiftState;
    }

    /** Applies mShiftState to the bound keyboard and its shift key. */
    protected void setKeyboardShifted()
    {
        if (mKeyboard == null)
        {
            return;
        }
        // States 2 and 3 both count as shifted; the shift key gets the full state, but its toggle
        // is lit only for 3. For example, state 2 gives setShifted(true), status 2 and no toggle.
        mKeyboard.setShifted(mShiftState != 1);
        if (mKeyboard.mShiftKey != null)
        {
            mKeyboard.mShiftKey.setStatus(mShiftState);
            mKeyboard.mShiftKey.setToggle(mShiftState == 3);
        }
        invalidateAll();
    }

    //===============================================================================
    // Sending to the service (synchronous)
    //===============================================================================
    public void sendKeyEvent(int keyID)
    {
        if (mHTCIMM != null)
        {
            // The call happens directly, not through the handler, so the service handles it before
            // this returns.
            mHTCIMM.sendInternalKeyEvent(keyID);
        }
    }

    protected void sendKeyEvent(int keyID, int x, int y)
    {
        if (mHTCIMM != null)
        {
            mHTCIMM.sendInternalKeyEvent(keyID, x, y);
        }
    }

    protected void launchSettings()
    {
        if (mHTCIMM == null)
        {
            return;
        }
        // The input view is hidden before the settings activity is started.
        if (mHTCIMM.mHTCIMMView != null)
        {
            mHTCIMM.mHTCIMMView.hideIMMView();
        }
        Intent intent = new Intent();
        intent.setClassName("com.htc.android.htcime", "com.htc.android.htcime.HTCIMESettings");
        // A new-task flag is needed because the start comes from the service context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromMenu", true);
        mHTCIMM.getBaseContext().startActivity(intent);
    }

    protected void updateFullscreenMode()
    {
        if (mHTCIMM != null)
        {
            mHTCIMM.updateFullscreenMode();
        }
    }

    /** Deletes the word before the cursor, with the spaces after it (word-delete repeat). */
    protected void performDelTest()
    {
        InputConnection ic = (mHTCIMM != null) ? mHTCIMM.getCurrentInputConnection() : null;
        if (ic == null)
        {
            return;
        }
        // Only the last 64 characters are read, so at most 64 characters go per call.
        CharSequence before = ic.getTextBeforeCursor(64, 0);
        if (before == null || before.length() == 0)
        {
            return;
        }
        int end = before.length();
        int start = end;
        // Trailing blanks first, then the word before them. For example, "foo bar  " (9 chars)
        // gives start 7, then start 4, and deletes 5 characters, leaving "foo ".
        while (start > 0 && Character.isWhitespace(before.charAt(start - 1)))
        {
            start--;
        }
        while (start > 0 && !Character.isWhitespace(before.charAt(start - 1)))
        {
            start--;
        }
        ic.deleteSurroundingText(end - start, 0);
    }

    //===============================================================================
    // Hooks for the subclasses
    //===============================================================================
    protected void onKeyDown(int index, int x, int y)
    {
    }

    /**
     * Called only when the finger slides onto a different key, no repeat is running, and the
     * internal touch-movement flag is on.
     */
    protected void onKeyMove(int index, int x, int y)
    {
    }

    /** A release that does not commit an accent is a click. */
    protected void onKeyUp(int index, int x, int y)
    {
        // handleAccent returns true once it has committed or closed the accent window, so that
        // release produces no click.
        if (!handleAccent())
        {
            onClick(index, x, y);
        }
    }

    /**
     * Called for a normal release and again for each repeat tick, with the repeat key and the last
     * touch point.
     */
    protected void onClick(int index, int x, int y)
    {
    }

    /** Each repeat tick clicks the held key again; true keeps the repeat going. */
    protected boolean repeatKey()
    {
        // Tells the release code that this repeat ran through clicks, so no key-up is sent for it.
        mRepeatByClick = true;
        onClick(mRepeatKeyIndex, mLastX, mLastY);
        // Always true, so the repeat runs until release, cancel or closing removes the pending
        // tick.
        return true;
    }

    /**
     * Commits the choice of the open accent window: one character as mSIP_LP_ID | char with the
     * touch position, a longer term as its index in XT9IME.mSpecTerms. Accent mode ends first.
     * Returns false outside accent mode.
     */
    protected boolean handleAccent()
    {
        if (!getAccentMode())
        {
            return false;
        }
        // The choice is read before setAccentMode(false) hides the window.
        CharSequence accent = mAccentWindow.getAccentString();
        mAccentWordIndex = mAccentWindow.getWordIndex();
        setAccentMode(false);
        // A multi-character string that matches no special term sends nothing, but accent mode has
        // still ended and true is returned.
        if (accent.length() > 1)
        {
            for (int i = 0; i < XT9IME.mSpecTerms.length; i++)
            {
                if (accent.toString().equals(XT9IME.mSpecTerms[i]))
                {
                    sendKeyEvent(0x7110000 | i);
                    break;
                }
            }
        }
        else if (accent.length() == 1)
        {
            // Sent with the point where the finger left the last key, not the release point.
            sendKeyEvent(mSIP_LP_ID | accent.charAt(0), mLastCodeX, mLastCodeY);
        }
        return true;
    }

    protected CharSequence adjustCase(CharSequence label)
    {
        // Only the first character is checked, but the whole label is uppercased: "ab" becomes
        // "AB" when shifted, while "1a" stays as it is.
        if (mKeyboard != null && mKeyboard.isShifted() && label != null && label.length() > 0
                && Character.isLowerCase(label.charAt(0)))
        {
            return label.toString().toUpperCase();
        }
        return label;
    }

    public boolean handleBack()
    {
        // The default does not consume Back; subclasses return true when they handle it.
        return false;
    }

    /** Whether the field predicts words; the Latin views (EZSIPView) know. */
    protected boolean getPredictionMode()
    {
        return false;
    }

    //===============================================================================
    // Feedback
    //===============================================================================
    protected void feedbackEffect(int index)
    {
        // Out-of-range indices give no sound and no vibration.
        if (mKeys == null || index < 0 || index >= mKeys.length)
        {
            return;
        }
        if (HTCIMMData.mSoundFlag)
        {
            // The sound is chosen from the key's first code.
            playKeyClick(mKeys[index].codes[0]);
        }
        if (HTCIMMData.mVibrationFlag)
        {
            VibrationEffect(null);
        }
    }

    protected void playKeyClick(int keyCode)
    {
        AudioService audio = (mHTCIMM != null) ? mHTCIMM.getAudioService() : null;
        if (audio == null)
        {
            return;
        }
        switch (keyCode)
        {
            // Delete, Enter and Space each have their own sound; every other code plays the
            // standard one.
            case Keyboard.KEYCODE_DELETE:
                audio.playSoundEffect(AudioService.KEYPRESS_DELETE);
                break;
            case Keyboard.KEYCODE_ENTER:
                audio.playSoundEffect(AudioService.KEYPRESS_ENTER);
                break;
            case Keyboard.KEYCODE_SPACE:
                audio.playSoundEffect(AudioService.KEYPRESS_SPACE);
                break;
            default:
                audio.playSoundEffect(AudioService.KEYPRESS_STANDARD);
                break;
        }
    }

    /** Vibrates with the pattern, or for the configured key period when pattern is null. */
    protected void VibrationEffect(long[] pattern)
    {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null)
        {
            return;
        }
        if (pattern != null)
        {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(pattern, -1);
        }
        else if (HTCIMMData.sVibratePeriodMilliSec > 0)
        {
            // A period of zero or less means no vibration at all.
            vibrator.vibrate(HTCIMMData.sVibratePeriodMilliSec);
        }
    }

    /**
     * Loads the backgrounds a held key is drawn with: the keyboard's sipFeedbackBG for character
     * keys, its sipFuncFeedbackBG (else the model's) for function keys, and Keyboard.FEEDBACKBG
     * for the keys that name one (feedbackBG).
     */
    protected void loadFeedbackBG(Context context)
    {
        Resources res = context.getResources();
        // Sized to the Keyboard.FEEDBACKBG table, so a key's mFeedBackBG can index both.
        mFeedbackBG = new Drawable[Keyboard.FEEDBACKBG.length];
        for (int i = 1; i < mFeedbackBG.length; i++)
        {
            mFeedbackBG[i] = res.getDrawable(Keyboard.FEEDBACKBG[i]);
        }
        // A resource ID of 0 means the keyboard names none; character keys then get no feedback
        // background.
        mSipFeedbackBG = (mKeyboard.mSipFeedbackBG > 0) ? res.getDrawable(mKeyboard.mSipFeedbackBG) : null;
        // Function keys always get a drawable: the keyboard's own if it sets one, otherwise the
        // model's default.
        mSipFuncFeedbackBG = res.getDrawable((mKeyboard.mSipFuncFeedbackBG > 0) ? mKeyboard.mSipFuncFeedbackBG : ModelUtil.getFeedbackDrawableID());
    }

    //===============================================================================
    // Touch handling
    //===============================================================================
    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        if (mKeyboard == null || mKeys == null)
        {
            // Touches are consumed even with no keyboard, so they do not fall through to views
            // behind.
            return true;
        }
        pressure = me.getPressure();
        action = me.getAction();
        eventTime = me.getEventTime();
        eventXY[0] = (int) me.getX();
        // Vertical correction is applied before the bias and the key lookup, so both work on
        // corrected coordinates.
        eventXY[1] = (int) me.getY() + mVerticalCorrection;
        correctBias(eventXY);
        // A dropped move returns before mLastX and mLastY are updated, so the threshold is always
        // measured from the last accepted point.
        if (isUnderTouchThreshold(action, eventXY))
        {
            return true;
        }
        touchX = eventXY[0];
        touchY = eventXY[1];
        keyIndex = getKeyIndicesClosest(touchX, touchY, null);
        // The SIP recorder (content type 24, or record mode) logs each touch as
        // "Type, KeyVal, TouchX, TouchY, Timestamp" for the service to save on SIP_RECORDER_DONE.
        if (mHTCIMMData != null && (mHTCIMMData.mInputMethodType == 24 || HTCIMMData.mSIPrecord)
                && action <= MotionEvent.ACTION_MOVE && keyIndex >= 0 && keyIndex < mKeys.length)
        {
            int code = mKeys[keyIndex].codes[0];
            // action is limited to down (0), up (1) or move (2), which picks 'D', 'U' or 'M';
            // positive codes are logged as characters and others as numbers, with the uncorrected
            // coordinates.
            mHTCIMMData.mTSRLog.append("DUM".charAt(action)).append(",\t").append(code > 0 ? String.valueOf((char) code) : String.valueOf(code))
                    .append(",\t").append(me.getX()).append(",\t").append(me.getY()).append(",\t").append(eventTime).append('\n');
        }

        // A gesture the detector takes hides the preview after the usual delay and cancels pending
        // long press and repeat, without calling any key hook.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(me))
        {
            showPreview(-1, true);
            mHandler.removeMessages(MSG_REPEAT);
            mHandler.removeMessages(MSG_LONGPRESS);
            return true;
        }

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (mHTCIMMData != null)
                {
                    mHTCIMMData.touchDown_start = SystemClock.uptimeMillis();
                }
                mStartX = touchX;
                mStartY = touchY;
                mLastCodeX = touchX;
                mLastCodeY = touchY;
                // Every per-gesture counter and flag starts fresh here, so nothing carries over
                // from the previous touch.
                mLastKeyTime = 0;
                mCurrentKeyTime = 0;
                mLastKey = -1;
                mCurrentKey = keyIndex;
                mDownTime = me.getEventTime();
                mLastMoveTime = mDownTime;
                mAutoPressCount = 0;
                mLongPress = false;
                sLPD_isLongPress = false;
                mRepeatDelCount = 0;
                mDelWordMode = false;
                mAutoPressDelCan = false;
                mRepeatKeyIndex = -1;
                mRepeatByClick = false;
                mLastEventState.mIsFingerMoved = false;
                // Cancels ticks left from a gesture that ended without an up.
                mHandler.removeMessages(MSG_REPEAT);
                mHandler.removeMessages(MSG_LONGPRESS);
                boolean preview = true;
                if (keyIndex >= 0)
                {
                    Keyboard.Key key = mKeys[keyIndex];
                    // The event is copied because the original is reused after dispatch; the long
                    // press fires after the key's popupDelay_L milliseconds.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS, MotionEvent.obtain(me)), key.popupDelay_L);
                    if (key.repeatable)
                    {
                        // The first repeat tick comes after popupDelay_S; later ones follow every
                        // REPEAT_INTERVAL.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REPEAT), key.popupDelay_S);
                    }
                    // A key that opens its popup at once shows no preview, except off the accent page.
                    if (mKeyboard.mAccentPage != -1 && mKeyboard.mAccentPage != mKeyboard.mPage)
                    {
                        // When the keyboard has an accent page and another page is showing, the
                        // preview is shown even for a key with popupDelay_L 0.
                        preview = true;
                    }
                    else if (key.popupDelay_L == 0)
                    {
                        // Such a key is only drawn pressed, with no preview popup.
                        preview = false;
                    }
                    // Sound and vibration happen only when the down lands on a key.
                    feedbackEffect(keyIndex);
                    // The second tip counts the keys typed and deleted (tips on, no tutorial running).
                    TipSystem tips = (mHTCIMM != null) ? mHTCIMM.getTipInstance() : null;
                    if (tips != null && !HTCIMMData.mTutorialing)
                    {
                        tips.errorRateCal(mKeys, keyIndex, getPredictionMode());
                    }
                }
                if (preview)
                {
                    // With keyIndex -1, this releases any pressed key and shows nothing.
                    showPreview(keyIndex, false);
                }
                else
                {
                    setPressedKey(keyIndex >= 0 ? mKeys[keyIndex] : null);
                }
                if (keyIndex >= 0)
                {
                    onKeyDown(keyIndex, touchX, touchY);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // While the accent window is open, moves only steer it; the current key and dwell
                // times stay as they are.
                if (getAccentMode())
                {
                    // Once the threshold is passed, the flag keeps later small moves going to the
                    // window. For example, from a start at x 100, a move to 125 is ignored and a
                    // move to 131 is passed on.
                    if (mLastEventState.mIsFingerMoved || Math.abs(touchX - mStartX) >= ACCENT_MOVE_THRESHOLD)
                    {
                        mLastEventState.mIsFingerMoved = true;
                        mAccentWindow.sendEventToAccent(touchX);
                    }
                    break;
                }
                // Staying on the same key adds the time since the last move to its dwell.
                if (keyIndex == mCurrentKey)
                {
                    mCurrentKeyTime += eventTime - mLastMoveTime;
                }
                else if (keyIndex >= 0 && mRepeatKeyIndex == -1)
                {
                    // The finger slid onto another key
                    mLastKey = mCurrentKey;
                    mLastCodeX = mLastX;
                    mLastCodeY = mLastY;
                    // Closes the previous key's dwell, including the time up to this event.
                    mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                    mCurrentKey = keyIndex;
                    mCurrentKeyTime = 0;
                    mLastEventState.mIsFingerMoved = true;
                    mHandler.removeMessages(MSG_LONGPRESS);
                    // The long press timer restarts for the new key with that key's own delay.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS, MotionEvent.obtain(me)), mKeys[keyIndex].popupDelay_L);
                    showPreview(keyIndex, false);
                    if (HTCIMMData.InternalTest_TouchMovement)
                    {
                        onKeyMove(keyIndex, touchX, touchY);
                    }
                }
                mLastMoveTime = eventTime;
                break;

            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(MSG_SHOW_PREVIEW);
                mHandler.removeMessages(MSG_REPEAT);
                mHandler.removeMessages(MSG_LONGPRESS);
                if (getAccentMode())
                {
                    // Releasing in accent mode forces the release onto the current key, so onKeyUp
                    // runs and handleAccent commits the choice.
                    mAccentWindow.hideAccentLetters();
                    keyIndex = mCurrentKey;
                }
                if (keyIndex == mCurrentKey)
                {
                    mCurrentKeyTime += eventTime - mLastMoveTime;
                }
                else
                {
                    mLastKey = mCurrentKey;
                    mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                    mCurrentKey = keyIndex;
                    mCurrentKeyTime = 0;
                }
                // The release goes to the key the finger stayed on longest
                if (mCurrentKeyTime < mLastKeyTime && mLastKey != -1)
                {
                    mCurrentKey = mLastKey;
                    touchX = mLastCodeX;
                    touchY = mLastCodeY;
                }
                showPreview(-1, true);
                Arrays.fill(mKeyIndices, -1);
                // A repeat that ran as key events gets a matching key-up; one that ran through
                // onClick gets nothing more.
                if (mRepeatKeyIndex != -1)
                {
                    if (!mRepeatByClick && mHTCIMM != null)
                    {
                        mHTCIMM.sendInternalKeyUpEvent(mSIP_ID | mRepeatKeyIndex);
                    }
                }
                else if (mCurrentKey >= 0 && mCurrentKey < mKeys.length)
                {
                    // A release with no current key (-1) calls no hook.
                    onKeyUp(mCurrentKey, touchX, touchY);
                }
                mRepeatKeyIndex = -1;
                break;

            case MotionEvent.ACTION_CANCEL:
                mHandler.removeMessages(MSG_SHOW_PREVIEW);
                mHandler.removeMessages(MSG_REPEAT);
                mHandler.removeMessages(MSG_LONGPRESS);
                // Cancel closes the accent window without committing and hides the preview at
                // once, with no hook called.
                setAccentMode(false);
                showPreview(-1, false);
                mRepeatKeyIndex = -1;
                break;
        }
        // Also written on up, so later threshold checks and repeat clicks use the final point.
        mLastX = touchX;
        mLastY = touchY;
        return true;
    }

    /** Applies the calibration bias (x = a0 + a1 * x, y = a2 + a3 * y) when it is switched on. */
    protected void correctBias(int[] xy)
    {
        if (!HTCIMMData.InternalTest_BiasCorrection || mHTCIMMData == null)
        {
            return;
        }
        // Orientation 0 uses the portrait bias, any other value the landscape bias.
        float[] a = (mHTCIMMData.mOrientation == 0) ? mHTCIMMData.mPortBias : mHTCIMMData.mLandBias;
        // The bias arrays hold zeros until the calibration settings are read.
        if (a[1] == 0 || a[3] == 0)
        {
            return;
        }
        // For example, with a = {5, 1.02, -3, 0.98}, x 100 becomes 107 and y 200 becomes 193.
        xy[0] = (int) (a[0] + a[1] * xy[0]);
        xy[1] = (int) (a[2] + a[3] * xy[1]);
    }

    /** True for a move too small to count (larger threshold while the accent window is open). */
    protected boolean isUnderTouchThreshold(int action, int[] xy)
    {
        if (action != MotionEvent.ACTION_MOVE)
        {
            return false;
        }
        int threshold = getAccentMode() ? mAccentTouchThreshold : mGeneralTouchThreshold;
        // A move counts once either axis reaches the threshold; with threshold 10, (5, 8) is
        // dropped and (12, 0) is kept.
        return Math.abs(xy[0] - mLastX) < threshold && Math.abs(xy[1] - mLastY) < threshold;
    }

    /**
     * Index in mKeys of the key under (x, y), or of the nearest enabled key within
     * KV_NEAR_THRESHOLD; -1 when there is none or the key under the point is disabled.
     */
    protected int getKeyIndicesClosest(int x, int y, int[] allKeys)
    {
        if (mKeys == null)
        {
            return -1;
        }
        int closest = -1;
        int closestDist = Integer.MAX_VALUE;
        for (int i = 0; i < mKeys.length; i++)
        {
            Keyboard.Key key = mKeys[i];
            // The first key containing the point ends the scan, even when it is disabled.
            if (key.inside(x, y))
            {
                return key.enable ? i : -1;
            }
            // Distance from the point to the key's edge must be within the threshold
            int dx = Math.max(Math.max(key.x - x, x - (key.x + key.width)), 0);
            int dy = Math.max(Math.max(key.y - y, y - (key.y + key.height)), 0);
            // Zero-width and disabled keys are never picked as nearby; on equal distFrom, the
            // earlier key is kept because the comparison is strict.
            if (key.enable && key.width > 0 && dx * dx + dy * dy <= mNearThreshold * mNearThreshold
                    && key.distFrom(x, y) < closestDist)
            {
                closestDist = key.distFrom(x, y);
                closest = i;
            }
        }
        return closest;
    }

    //===============================================================================
    // Long press and repeat
    //===============================================================================
    protected void init_lpd_data()
    {
        // Clears the long press and repeat state and cancels their pending messages, without
        // touching the preview.
        mLongPress = false;
        sLPD_isLongPress = false;
        mRepeatKeyIndex = -1;
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
    }

    /** Long press: marks it and opens the accent window when the key has popup characters. */
    protected boolean openPopupIfRequired(MotionEvent me)
    {
        // The long press is marked even when the key has nothing to pop up.
        mLongPress = true;
        sLPD_isLongPress = true;
        if (mKeys == null || mCurrentKey < 0 || mCurrentKey >= mKeys.length)
        {
            return false;
        }
        Keyboard.Key key = mKeys[mCurrentKey];
        if (key.popupCharacters == null || key.popupCharacters.length() == 0)
        {
            return false;
        }
        // The preview is dismissed so it does not sit over the accent window.
        previewDismiss();
        try
        {
            // BadTokenException means the window is not attached; accent mode then stays off.
            getAccentWindow().showAccentLetters(this, key, mShiftState, me);
        }
        catch (WindowManager.BadTokenException e)
        {
            return false;
        }
        setAccentMode(true);
        return true;
    }

    //===============================================================================
    // Key preview
    //===============================================================================
    public void setPreviewEnabled(boolean previewEnabled)
    {
        mShowPreview = previewEnabled;
    }

    public void setPopupOffset(int x, int y)
    {
        mPopupPreviewOffsetX = x;
        mPopupPreviewOffsetY = y;
        // The window position is looked up again on the next preview.
        mOffsetInWindow = null;
        previewDismiss();
    }

    protected void previewDismiss()
    {
        // Pending show and hide messages are dropped before the popup is dismissed.
        mHandler.removeMessages(MSG_SHOW_PREVIEW);
        mHandler.removeMessages(MSG_REMOVE_PREVIEW);
        if (mPreviewPopup != null && mPreviewPopup.isShowing())
        {
            mPreviewPopup.dismiss();
        }
    }

    /**
     * Presses the key at index (releasing the one pressed before) and shows its preview; -1
     * releases the key and hides the preview, after a short delay when delayed is set.
     */
    protected void showPreview(int index, boolean delayed)
    {
        // Any index outside mKeys, including -1, releases the pressed key.
        Keyboard.Key key = (mKeys != null && index >= 0 && index < mKeys.length) ? mKeys[index] : null;
        setPressedKey(key);
        mHandler.removeMessages(MSG_SHOW_PREVIEW);
        if (key != null)
        {
            if (mShowPreview && key.showPreview)
            {
                mHandler.removeMessages(MSG_REMOVE_PREVIEW);
                // The preview is built through the handler, not directly inside touch handling.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_PREVIEW, index, 0));
            }
        }
        else if (mPreviewPopup != null && mPreviewPopup.isShowing())
        {
            if (delayed)
            {
                // The preview lingers for DELAY_AFTER_PREVIEW milliseconds before
                // MSG_REMOVE_PREVIEW hides it.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REMOVE_PREVIEW), DELAY_AFTER_PREVIEW);
            }
            else
            {
                mHandler.removeMessages(MSG_REMOVE_PREVIEW);
                // The popup stays open with its content hidden, so the next preview can just
                // update its position.
                mPreviewFrame.setVisibility(View.GONE);
            }
        }
    }

    /** Fills the preview with the key's preview icon or label and places it above the key. */
    protected void showKey(int index)
    {
        // Without a window token, the popup cannot be shown, so nothing is built.
        if (mKeys == null || index < 0 || index >= mKeys.length || getWindowToken() == null)
        {
            return;
        }
        Keyboard.Key key = mKeys[index];
        Drawable icon = key.getCurrentIconPreview();
        // The normal icon is used only when the key has no label, so labelled keys preview their
        // text.
        if (icon == null && key.label == null)
        {
            icon = key.getCurrentIcon();
        }
        if (icon == null && key.label == null)
        {
            return;
        }
        buildPreview();
        boolean land = isLandscape();
        Resources res = getResources();
        int height = res.getInteger(land ? R.integer.preview_bg_height_land : R.integer.preview_bg_height);
        int dist = res.getInteger(land ? R.integer.preview_btn_dist_land : R.integer.preview_btn_dist);
        // Key width plus a border on each side; a 60-pixel key with a 6-pixel border gives 72, and
        // a wider icon or label widens it further.
        int width = key.width + 2 * mPopupEnlargeBorder;
        if (icon != null)
        {
            mPreviewIcon.setImageDrawable(icon);
            mPreviewIcon.setVisibility(View.VISIBLE);
            mPreviewText.setVisibility(View.GONE);
            width = Math.max(width, icon.getIntrinsicWidth() + 2 * mPopupEnlargeBorder);
        }
        else
        {
            CharSequence label = adjustCase(key.label);
            mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.mDefaultPopupTextSize);
            mPreviewText.setText(label);
            mPreviewText.setVisibility(View.VISIBLE);
            mPreviewIcon.setVisibility(View.GONE);
            width = Math.max(width, (int) mPreviewText.getPaint().measureText(label.toString()) + 2 * mPopupEnlargeBorder);
        }
        // Centres the preview over the key; key.x 100 with width 72 and key.width 60 gives x 94,
        // before the offsets.
        int x = key.x - (width - key.width) / 2 + mPopupPreviewOffsetX;
        // Placed above the key by the preview height plus the configured gap.
        int y = key.y - height - dist + mPopupPreviewOffsetY;
        if (mOffsetInWindow == null)
        {
            mOffsetInWindow = new int[2];
            // The window location is looked up once and kept until size change or setPopupOffset
            // clears it.
            getLocationInWindow(mOffsetInWindow);
        }
        x += mOffsetInWindow[0];
        y += mOffsetInWindow[1];
        mPreviewFrame.setVisibility(View.VISIBLE);
        try
        {
            if (mPreviewPopup.isShowing())
            {
                // An open popup is moved and resized in place instead of being shown again.
                mPreviewPopup.update(x, y, width, height);
            }
            else
            {
                mPreviewPopup.setWidth(width);
                mPreviewPopup.setHeight(height);
                mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
            }
        }
        catch (WindowManager.BadTokenException e)
        {
            // The window of this view is gone; the preview is skipped.
        }
    }

    private void buildPreview()
    {
        // Built once per view and reused for every preview.
        if (mPreviewPopup != null)
        {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPreviewText = (TextView) inflater.inflate(R.layout.preview, null);
        mPreviewText.setBackgroundResource(R.drawable.accent_bg);
        mPreviewText.setGravity(Gravity.CENTER);
        mPreviewIcon = new ImageView(mContext);
        mPreviewIcon.setScaleType(ImageView.ScaleType.CENTER);
        mPreviewIcon.setBackgroundResource(R.drawable.accent_bg);
        mPreviewFrame = new FrameLayout(mContext);
        mPreviewFrame.addView(mPreviewText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mPreviewFrame.addView(mPreviewIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mPreviewPopup = new PopupWindow(mContext);
        mPreviewPopup.setContentView(mPreviewFrame);
        // No popup background, so only the accent_bg of the text or icon is visible.
        mPreviewPopup.setBackgroundDrawable(null);
        // The popup takes no touches, so moves keep reaching the keyboard.
        mPreviewPopup.setTouchable(false);
        // Clipping is off so the preview can reach above the keyboard's own window.
        mPreviewPopup.setClippingEnabled(false);
    }

    private void setPressedKey(Keyboard.Key key)
    {
        // Pressing the same key again does nothing and costs no redraw.
        if (key == mPressedKey)
        {
            return;
        }
        if (mPressedKey != null)
        {
            mPressedKey.onReleased();
            // Both keys are marked dirty, so their pressed or released look is drawn on the next
            // buffer pass.
            mPressedKey.setValidate(false);
        }
        if (key != null)
        {
            key.onPressed();
            key.setValidate(false);
        }
        mPressedKey = key;
        invalidate();
    }

    private boolean isLandscape()
    {
        if (mHTCIMMData != null)
        {
            // The service's orientation is preferred; the resource configuration is used only
            // without it.
            return mHTCIMMData.mOrientation == HTCIMMData.IMM_ORIENTATION_LANDSCAPE;
        }
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    //===============================================================================
    // Accent window
    //===============================================================================
    protected boolean getAccentMode()
    {
        return mAccentMode;
    }

    protected void setAccentMode(boolean accentMode)
    {
        mAccentMode = accentMode;
        // Turning the mode off always hides the window, so the mode flag and what is on screen
        // stay in step.
        if (!accentMode && mAccentWindow != null)
        {
            mAccentWindow.hideAccentLetters();
        }
    }

    /** The accent window for the current orientation, made on first use. */
    private AccentWindow getAccentWindow()
    {
        boolean land = isLandscape();
        // A rotation since the last use builds a new window with layouts for the new orientation.
        if (mAccentWindow == null || mAccentLand != land)
        {
            if (mAccentWindow != null)
            {
                mAccentWindow.hideAccentLetters();
            }
            Resources res = getResources();
            mAccentWindow = new AccentWindow(mContext, mHTCIMM);
            if (land)
            {
                mAccentWindow.inflate(R.layout.land_accent_window, R.layout.land_qwerty_char_accent, R.layout.land_qwerty_string_accent);
                mAccentWindow.inflateCIMESIPName(R.layout.land_qwerty_cime_accent);
                mAccentWindow.setLetterBackground(res.getDrawable(R.drawable.laccent_keys_dn), res.getDrawable(R.drawable.laccent_keys_rest));
            }
            else
            {
                mAccentWindow.inflate(R.layout.port_accent_window, R.layout.port_qwerty_char_accent, R.layout.port_qwerty_string_accent);
                mAccentWindow.inflateCIMESIPName(R.layout.port_qwerty_cime_accent);
                mAccentWindow.setLetterBackground(res.getDrawable(R.drawable.paccent_keys_dn), res.getDrawable(R.drawable.paccent_keys_rest));
            }
            mAccentLand = land;
        }
        return mAccentWindow;
    }

    //===============================================================================
    // Measuring and drawing
    //===============================================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mKeyboard == null)
        {
            // With no keyboard, only the padding is measured.
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
            return;
        }
        int width = mKeyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
        // The keyboard's minimum width is used unless the parent offers less; the height is always
        // the keyboard's height plus padding, whatever the spec says.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(widthMeasureSpec) < width)
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        setMeasuredDimension(width, mKeyboard.getHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The buffer is rebuilt at the new size on the next draw, which then repaints everything.
        mBuffer = null;
        mCanvas = null;
        mOffsetInWindow = null;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mKeyboard == null || getWidth() <= 0 || getHeight() <= 0)
        {
            return;
        }
        // The buffer is brought up to date first, then copied to the screen in one step.
        onBufferDraw();
        if (mBuffer != null)
        {
            canvas.drawBitmap(mBuffer, 0, 0, null);
        }
    }

    protected void onBufferDraw()
    {
        CharSequence sipName = null;
        if (mHTCIMM != null && mHTCIMM.getSIPSwitcher() != null)
        {
            sipName = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
        }
        // With no switcher or name, the language key is drawn with an empty string.
        onBufferDraw(sipName == null ? "" : sipName.toString());
    }

    /**
     * Draws the keys that need it into mBuffer (all of them after a full invalidate): background,
     * key drawable for its state, top label, then icon or label. The -16 key shows sipName.
     */
    protected void onBufferDraw(String sipName)
    {
        if (mKeyboard == null || mKeys == null)
        {
            return;
        }
        final Paint paint = mPaint;
        final Rect padding = mPadding;
        final boolean shifted = mKeyboard.isShifted();
        paint.setAlpha(255);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = null;
        if (mKeyboard.getBackground() != null)
        {
            // The keyboard background is expected to be a BitmapDrawable, because it is cast
            // without a check.
            bitmap = ((BitmapDrawable) mKeyboard.getBackground()).getBitmap();
        }
        if (mBuffer == null)
        {
            // At least 1x1, so createBitmap never gets a zero size.
            mBuffer = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBuffer);
            // A new buffer is blank, so every key has to be painted.
            mKeyboard.fullInvalidate = true;
            ModelUtil.setCanvasDensity(mCanvas);
        }
        Canvas canvas = mCanvas;
        if (bitmap != null && mKeyboard.fullInvalidate)
        {
            // The whole background is painted only on a full redraw; partial redraws repaint just
            // each key's part of it.
            canvas.drawBitmap(bitmap, null, mKeyboard.getDimension(), null);
        }
        for (int i = 0; i < mKeys.length; i++)
        {
            final Keyboard.Key key = mKeys[i];
            // Keys already drawn and unchanged are skipped unless everything is being redrawn.
            if (key.isValidate() && !mKeyboard.fullInvalidate)
            {
                continue;
            }
            Drawable dKey = key.getCurrentDrawable();
            // Key drawing uses key-relative coordinates from here; the translation is undone after
            // the label.
            canvas.translate(key.x, key.y);
            if (dKey != null)
            {
                Rect bounds = dKey.getBounds();
                // Bounds are reset only when the key size differs, which avoids needless
                // invalidation of the drawable.
                if (key.width != bounds.right || key.height != bounds.bottom)
                {
                    dKey.setBounds(0, 0, key.width, key.height);
                }
                // Only this key's part of the background is painted again on partial redraws
                if (bitmap != null && !mKeyboard.fullInvalidate)
                {
                    canvas.drawBitmap(bitmap, key.pos, dKey.getBounds(), paint);
                }
                dKey.draw(canvas);
                // The key drawable's padding positions the labels and icon; with no drawable, the
                // padding is empty.
                dKey.getPadding(padding);
            }
            else
            {
                padding.setEmpty();
            }
            // A pressed key gets its own feedback slot if mFeedBackBG > 0, otherwise the function
            // or character background, which may be null; nothing is drawn before loadFeedbackBG
            // has run.
            Drawable feedback = (key.pressed && mFeedbackBG != null)
                    ? (key.mFeedBackBG > 0 ? mFeedbackBG[key.mFeedBackBG] : key.function ? mSipFuncFeedbackBG : mSipFeedbackBG) : null;
            if (feedback != null)
            {
                feedback.setBounds(0, 0, key.width, key.height);
                feedback.draw(canvas);
            }
            int topLabelOffset = 0;
            if (key.multiLine && key.top_label != null)
            {
                final int labelSize = mKeyboard.mDefaultTopLevelTextSize;
                // Offset A raises the top label; offset B then moves the main label or icon down
                // below it.
                topLabelOffset = (int) (labelSize * sVerticalOffsetA) + mKeyboard.mDefaultKeyTextYOffset;
                paint.setTextSize(labelSize);
                paint.setColor(0xff777777);
                paint.setShadowLayer(0, 0, 0, 0);
                canvas.drawText(key.top_label.toString(), (key.width + padding.left - padding.right) / 2,
                        (key.height + padding.top - padding.bottom + paint.getTextSize() - paint.descent()) / 2.0f - topLabelOffset - 6, paint);
                topLabelOffset = (int) (labelSize * sVerticalOffsetB) + mKeyboard.mDefaultTopLevelTextYOffset;
            }
            if (key.codes[0] == Keyboard.KEYCODE_GLOBAL_LANG_SWITCH)
            {
                // The global language switch key shows the current input name in place of its
                // label or icon.
                drawLabel(canvas, key, sipName, key.textScale * mKeyboard.mDefaultKeyTextSize, topLabelOffset, true);
            }
            else if (key.icon != null)
            {
                Drawable icon = key.getCurrentIcon();
                final int drawableX = (key.width + padding.left - padding.right - icon.getIntrinsicWidth()) / 2;
                final int drawableY = (key.height - padding.top - padding.bottom - icon.getIntrinsicHeight()) / 2 + padding.top + topLabelOffset;
                canvas.translate(drawableX, drawableY);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                // Disabled keys draw their icon at about one third opacity.
                icon.setAlpha(key.enable ? 255 : 85);
                icon.draw(canvas);
                canvas.translate(-drawableX, -drawableY);
            }
            else if (key.label != null)
            {
                // For example, with a default size of 30 and an increase of 4, an unshifted 'a'
                // gets 34, while a textScale of 0.8 overrides this with 24.
                float labelSize = mKeyboard.mDefaultKeyTextSize;
                if (mEnlargeLowercase && !shifted && Character.isLetter(key.codes[0]))
                {
                    labelSize += sLOWER_CASE_INCREASE;
                }
                if (key.textScale != 1.0f)
                {
                    labelSize = key.textScale * mKeyboard.mDefaultKeyTextSize;
                }
                drawLabel(canvas, key, adjustCase(key.label).toString(), labelSize, topLabelOffset, key.function);
            }
            canvas.translate(-key.x, -key.y);
            // Marked drawn, so the next partial pass skips it until something invalidates it.
            key.setValidate(true);
        }
        if (mShowTouchPoints)
        {
            paint.setAlpha(128);
            paint.setColor(0xFFFF0000);
            canvas.drawCircle(mStartX, mStartY, 3, paint);
            canvas.drawLine(mStartX, mStartY, mLastX, mLastY, paint);
            paint.setColor(0xFF0000FF);
            canvas.drawCircle(mLastX, mLastY, 3, paint);
        }
        // The full-redraw request is consumed here, so later passes go back to dirty keys only.
        mKeyboard.fullInvalidate = false;
    }

    /**
     * Draws a label centred on the key (the canvas is at the key's corner), squeezed to the key
     * width; light text with a dark shadow on function keys, dark text elsewhere, faded when the
     * key is disabled. A split label puts each character in its own slot.
     */
    private void drawLabel(Canvas canvas, Keyboard.Key key, String label, float size, int topLabelOffset, boolean light)
    {
        final Paint paint = mPaint;
        final Rect padding = mPadding;
        paint.setTextSize(size);
        if (light)
        {
            // Disabled keys use the same colour at about one third opacity and no shadow.
            paint.setColor(key.enable ? 0xffffffff : 0x55ffffff);
            paint.setShadowLayer(key.enable ? 3 : 0, 0, 0, 0xcc000000);
        }
        else
        {
            paint.setColor(key.enable ? 0xff000000 : 0x55000000);
            paint.setShadowLayer(key.enable ? 3 : 0, 0, 0, 0xccffffff);
        }
        float textWidth = paint.measureText(label);
        float targetWidth = key.width - padding.left - padding.right;
        // A label wider than the key's inner width is squeezed: text 120 wide into 100 gives a
        // scaleX of about 0.83.
        if (textWidth > targetWidth && textWidth > 0)
        {
            paint.setTextScaleX(targetWidth / textWidth);
        }
        // The baseline centres the text vertically, then moves it by the top-label offset and the
        // key's own labelShiftY.
        float y = (key.height + padding.top - padding.bottom + paint.getTextSize() - paint.descent()) / 2.0f + topLabelOffset + key.labelShiftY;
        if (key.mSplitLabel && label.length() > 1)
        {
            int len = label.length();
            // Each character gets an equal slot, nudged 1 pixel inward at both ends; with width 90
            // and "abc", slots are 30 and the first centre is at 16 when there is no padding.
            int slot = key.width / len;
            for (int k = 0; k < len; k++)
            {
                canvas.drawText(String.valueOf(label.charAt(k)),
                        (k * slot) + ((padding.left + slot - padding.right) / 2) + (k == 0 ? 1 : (k == len - 1) ? -1 : 0), y, paint);
            }
        }
        else
        {
            canvas.drawText(label, (key.width + padding.left - padding.right) / 2, y, paint);
        }
        // The shadow and scale are reset, because mPaint is shared with the next key's drawing.
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setTextScaleX(1.0f);
    }

    //===============================================================================
    // Lifecycle
    //===============================================================================
    /** Ends the input on this view: popups down, pending messages gone, keys released. */
    public void closing()
    {
        previewDismiss();
        setAccentMode(false);
        // Every timed message is cancelled, so no preview, repeat or long press fires after
        // closing.
        mHandler.removeMessages(MSG_SHOW_PREVIEW);
        mHandler.removeMessages(MSG_REMOVE_PREVIEW);
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
        mRepeatKeyIndex = -1;
        setPressedKey(null);
        // The buffer is freed and rebuilt with a full redraw when the view is drawn again.
        mBuffer = null;
        mCanvas = null;
    }
}
