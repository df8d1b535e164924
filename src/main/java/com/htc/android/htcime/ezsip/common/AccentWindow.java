package com.htc.android.htcime.ezsip.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;

import java.util.Observable;

/**
 * This class creates a popup window when the user presses and holds a key.
 * All letters found in the popup configuration are displayed in the popup window.
 */
public class AccentWindow extends Observable {
    private static final String LOG_TAG = "AccentWindow";
    private static final boolean DUMPLOG = false;

    /**
     * Shift states passed to showAccentLetters; any state other than shift (1) upper-cases
     * CS_LETTER popups.
     */
    public static final int shift    = 1;
    public static final int Shift    = 2;
    public static final int SHIFT    = 3;

    private Context mContext = null;
    private HTCIMEService mHTCIMM = null;

    private PopupWindow mAccentWindow = null;

    private LayoutInflater mLayoutInflater = null;
    private LinearLayout mAccentView = null;

    private Drawable mWordUpBg = null;
    private Drawable mWordDownBg = null;
    private int mWordIndex = 0;
    private final int TOUCH_TRESHOLD = 2;

    private int mAccentViewLayout = 0;
    private int mAccentWordLayout = 0;
    private int mAccentStringLayout = 0;
    private int mAccentCPSipNameLayout = 0;

    private int mShiftTop = 0;
    private int mNumberOfLetters = 0;

    /**
     * These touch-tracking fields are static, so every AccentWindow shares them, and showing any
     * popup resets them for all.
     */
    private static long mShowTime = 0;
    private static boolean mFirstMove = true; // while true, small moves are ignored
    private static int mFirstAxisX = 0;
    private int[] mOffsetInWindow;

    private int sAccentSym4thFSize = 0;
    private int sAccentSym8thFSize = 0;

    /** accent item type */
    public static final int LETTER = 0;
    public static final int STRING = 1;
    public static final int SYMBOL = 2;
    public static final int CS_LETTER = 3;
    public static final int CP_SIPNAME = 4;
    public static final int UNKNOWN = 4;

    /**
     * Creates the accent popup window.
     *
     * @param context - Application Context.
     * @param htcIMM - The input method service.
     */
    public AccentWindow(Context context, HTCIMEService htcIMM) {
        mContext = context;
        loadConstant(context);

        mAccentWindow = new PopupWindow(mContext);
        mAccentWindow.setBackgroundDrawable(null);
        mAccentWindow.setClippingEnabled(false);
        // The popup takes no touches itself. The selection follows only the x positions passed to
        // sendEventToAccent.
        mAccentWindow.setTouchable(false);

        mHTCIMM = htcIMM;
    }

    /**
     * Load resourece constants.
     */
    void loadConstant(Context context) {
        Resources r = context.getResources();

        sAccentSym4thFSize = r.getInteger(R.integer.AW_symKey_accent_4th_size);
        sAccentSym8thFSize = r.getInteger(R.integer.AW_symKey_accent_8th_size);
    }

    /**
     * Setup resourece ID for words.
     *
     * @param viewGroupResource - View Group Reference number.
     * @param charAccentResource - Layout Reference number for each char row.
     * @param stringAccentResource - Layout Reference number for each word row.
     */
    public void inflate(
            int viewGroupResource,
            int charAccentResource,
            int stringAccentResource) {
        mAccentViewLayout = viewGroupResource;
        mAccentWordLayout = charAccentResource;
        mAccentStringLayout = stringAccentResource;

        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflate CIME SIP name resourece.
     *
     * @param cimeSipNameAccentResource - Layout Reference number for each CIME SIPName row.
     */
    public void inflateCIMESIPName(int cimeSipNameAccentResource) {
        mAccentCPSipNameLayout = cimeSipNameAccentResource;
    }

    /**
     * Specify the top of shift window.
     * 
     * @param shiftTop - Top of shift window
     */
    public void setShiftTopAndMargin(int shiftTop) {
       mShiftTop = shiftTop;
    }

    /**
     * Specify the background for up and down event.
     *
     * @param selectedBackground - Background for down event.
     * @param unselectedBackground - Background for up event.
     */
    public void setLetterBackground(Drawable selectedBackground, Drawable unselectedBackground) {
        mWordUpBg = unselectedBackground;
        mWordDownBg = selectedBackground;
    }

    /**
     * Put all the letters in the configuration into the popup window.
     *
     * @param popupParent - View ancestor.
     * @param popupKey - The key to popup.
     * @param state - Current shift state.
     * @param me - Motion event.
     */
    public void showAccentLetters(View popupParent, Keyboard.Key popupKey, final int state, MotionEvent me) {
        String tmpString = popupKey.popupCharacters.toString();
        // Upper-casing uses the default locale.
        if ((state != shift) && (popupKey.accentType == CS_LETTER)) {
            // map dotless i to capital dotted I before upper-casing
            tmpString = tmpString.replace("\u0131", "\u0130");

            // drop letters without a single-character upper case, keep the sharp s
            tmpString = tmpString.replace("\u03b0 ", "");
            tmpString = tmpString.replace("\u0390 ", "").toUpperCase();
            // toUpperCase turns the sharp s into SS, and this turns it back. Any other SS pair in
            // the string is replaced the same way.
            tmpString = tmpString.replace("SS", "\u00df");
        }
        // There is one popup cell per space-separated token. split drops trailing empty tokens,
        // and a string of only spaces gives no cells.
        final String[] stringArray = tmpString.split(" ");
        mNumberOfLetters = stringArray.length;

        final LinearLayout frame = (LinearLayout)mLayoutInflater.inflate(mAccentViewLayout, null);
        final LinearLayout AW = (LinearLayout) frame.findViewById(R.id.accent_window);

        // Observers are notified after every draw. setChanged is required, or notifyObservers does
        // nothing.
        mAccentView = new LinearLayout(mContext)
        {
            @Override
            public void draw(Canvas canvas) {
            	super.draw(canvas);
            	setChanged();
            	notifyObservers();
            }
        };
        // The inflated frame is only a template: its accent_window child lends background,
        // orientation and padding, and the frame itself is never added to the popup.
        mAccentView.setBackgroundDrawable(AW.getBackground());
        mAccentView.setOrientation(AW.getOrientation());
        mAccentView.setGravity(Gravity.CENTER);
        mAccentView.setPadding(
            AW.getPaddingLeft(),
            AW.getPaddingTop(),
            AW.getPaddingRight(),
            AW.getPaddingBottom());

        int resourceId;
        switch (popupKey.accentType) {
        case LETTER:
            resourceId = mAccentWordLayout;
            break;
        case STRING:
            resourceId = mAccentStringLayout;
            break;
        case SYMBOL:
            resourceId = mAccentWordLayout;
            break;
        // CS_LETTER has the same value as SHIFT (3), so CS_LETTER keys take this case and use the
        // word layout.
        case SHIFT:
            resourceId = mAccentWordLayout;
            break;
        case CP_SIPNAME:
            resourceId = mAccentCPSipNameLayout;
            break;
        default:
            resourceId = mAccentStringLayout;
        }

        for (int i = 0; i < mNumberOfLetters; i++) {
            if (popupKey.accentType == SYMBOL) {
                TextView tv = (TextView)mLayoutInflater.inflate(resourceId,
                        mAccentView, false);
                tv.setText(stringArray[i]);
                // Cells 4 and 8 of a symbol popup take their own text sizes from resources; all
                // other cells keep the layout's size.
                if (i == 8) {
                    tv.setTextSize(sAccentSym8thFSize);
                } else if (i == 4) {
                    tv.setTextSize(sAccentSym4thFSize);
                }
                mAccentView.addView(tv);
            } else {
                TextView tv = (TextView) mLayoutInflater.inflate(resourceId,
                        mAccentView, false);
                tv.setText(stringArray[i]);
                mAccentView.addView(tv);
            }
        }

        // highlight the align word
        int real_alignIndex = 0;
        // Clamp so that a popup with fewer cells than alignIndex still highlights its last cell.
        if (popupKey.alignIndex >= mNumberOfLetters)
            real_alignIndex = mNumberOfLetters - 1;
        else
            real_alignIndex = popupKey.alignIndex;

        TextView firstChild = (TextView)mAccentView.getChildAt(real_alignIndex);
        firstChild.setTextColor(0xFFFFFFFF);
        firstChild.setBackgroundDrawable(mWordDownBg);

        mAccentWindow.setContentView(mAccentView);

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) firstChild
                .getLayoutParams();

        // The top padding serves as the margin on all four sides in the size and position math
        // below.
        int margin = mAccentView.getPaddingTop();

        // The cell layout must give a fixed pixel width and height. For example, 5 cells of 40 px
        // with 6 px padding give w = 40*5 + 12 = 212.
        int w = lp.width * mNumberOfLetters + margin + margin;
        int h = lp.height + margin + margin;
        int x = popupKey.x;
        // This puts the popup's bottom at the key's top, shifted by mShiftTop.
        int y = popupKey.y - h + mShiftTop;

        // align the align word with the key
        if (popupKey.alignIndex == 0) {
            // The align cell starts at the key's left edge. For example, key x 100, alignIndex 2,
            // 40 px cells and a 6 px margin give x = 100 - 80 - 6 = 14.
            x = popupKey.x - (popupKey.alignIndex * lp.width) - margin;
        } else if (popupKey.alignIndex == mNumberOfLetters - 1) {
            // When the align cell is the last one, the right edge of the cells lines up with the
            // key's right edge instead.
            x = popupKey.x + popupKey.width - (mNumberOfLetters * lp.width) - margin;
        } else {
            x = popupKey.x - (popupKey.alignIndex * lp.width) - margin;
        }

        mAccentWindow.setWidth(w);
        mAccentWindow.setHeight(h);

        // The parent's offset is read once, on the first show, and reused after that.
        if (mOffsetInWindow == null) {
            mOffsetInWindow = new int[2];
            popupParent.getLocationInWindow(mOffsetInWindow);
        }

        // keep the window inside the display
        x += mOffsetInWindow[0];
        // If w is wider than the display, x ends up negative.
        if (x < 0) {
            x = 0;
        } else if (x + w > HTCIMMData.mDisplayWidth) {
            x = HTCIMMData.mDisplayWidth - w;
        }

        if (mAccentWindow.isShowing()) {
            mAccentWindow.update(x, mOffsetInWindow[1] + y, w, h);
        } else {
            mAccentWindow.showAtLocation(popupParent, Gravity.NO_GRAVITY, x,
                    mOffsetInWindow[1] + y);
        }

        // default is the align word
        mWordIndex = real_alignIndex;
        // This is the start point for the 15 px dead zone in sendEventToAccent.
        mFirstAxisX = (int) me.getX();
        mFirstMove = true;
        mShowTime = SystemClock.uptimeMillis();
    }

    /**
     * Send the event to accent window to calculate the cursor position and invoke the action.
     *
     * @param absolute_x - The x axis of cursor position.
     */
    public void sendEventToAccent(int absolute_x)
    {
        boolean indexSet = false;

        // Ignore events during the first 450ms after showing
        if (SystemClock.uptimeMillis() < mShowTime + 450)
            return;

        // The dead zone applies only until the touch first leaves it; after that, every move
        // reselects.
        if (mFirstMove) {
            // ignore the first moves within 15 pixels
            if ((absolute_x <= mFirstAxisX + 15) && (absolute_x >= mFirstAxisX - 15))
                return;
            else {
                mFirstMove = false;
            }
        }
        // Any exception here is swallowed, including the one when mAccentView is still null before
        // the first show.
        try
        {
            for (int i = 0; i < mNumberOfLetters; i++)
            {
                TextView tv = (TextView) mAccentView.getChildAt(i);

                int[] p = new int[2];
                tv.getLocationOnScreen(p);
                // A cell is hit when x lies in [left + 2, left + width + 2). Where ranges overlap,
                // the later cell wins.
                if ((absolute_x >= p[0] + TOUCH_TRESHOLD) &&
                    (absolute_x < p[0] + tv.getWidth() + TOUCH_TRESHOLD))
                {
                    tv.setBackgroundDrawable(mWordDownBg);
                    tv.setTextColor(0xFFFFFFFF);
                    mWordIndex = i;
                    indexSet = true;
                } else {
                    tv.setBackgroundDrawable(mWordUpBg);
                    tv.setTextColor(0xFF000000);
                }
            }

            // If no cell was hit, a point before the first cell selects the first and a point past
            // the last cell selects the last. In a gap between cells nothing is highlighted, and
            // mWordIndex keeps its previous value.
            if (!indexSet) {
                TextView tv = (TextView) mAccentView.getChildAt(0);
                int[] p = new int[2];

                tv.getLocationOnScreen(p);
                if (absolute_x < p[0]) {
                    // the first one
                    tv.setBackgroundDrawable(mWordDownBg);
                    tv.setTextColor(0xFFFFFFFF);
                    mWordIndex = 0;
                } else if (mNumberOfLetters >= 1) {
                    // the last one
                    tv = (TextView) mAccentView.getChildAt(mNumberOfLetters - 1);
                    tv.getLocationOnScreen(p);
                    if (absolute_x >= p[0] + tv.getWidth()) {
                        tv.setBackgroundDrawable(mWordDownBg);
                        tv.setTextColor(0xFFFFFFFF);
                        mWordIndex = mNumberOfLetters - 1;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hide the accent window.
     * @return True for success hiding, false for fail.
     */
    public boolean hideAccentLetters() {

        if (mAccentWindow.isShowing()) {
            mAccentWindow.dismiss();
        }

        // This always returns true, whether or not the window was showing.
        return true;
    }

    /**
     * Get the current selected word index.
     * @return the selected word index.
     */
    public int getWordIndex() {
        return mWordIndex;
    }

    /**
     * Return the word selected from accent window.
     * @return The selected word.
     */
    public CharSequence getAccentString() {
        // The result stays empty if mWordIndex has no cell or no popup has been shown, and the
        // failure is logged.
        CharSequence word = "";

        try {
            word = ((TextView) mAccentView.getChildAt(mWordIndex)).getText();
        } catch (Exception e) {
            Log.e(LOG_TAG, "getAccentString error. " + e.toString());
        }
        return word;
    }
}
