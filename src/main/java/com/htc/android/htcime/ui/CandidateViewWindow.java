/*
 * Floating candidate strip: a PopupWindow whose content is a CandidateView inflated from
 * R.layout.wclbar, positioned over the attached HTCIMMView. The constructor inflates the view and
 * builds the popup, init then hands the view the service, the attached view and an event listener,
 * and most other methods pass straight through to the CandidateView. Showing, updating and
 * dismissing share one guard: once any of them throws, mException stays set and all three become
 * no-ops, which callers can check through getException.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.R;

public class CandidateViewWindow {
    private static final String TAG = "CVW";

    private PopupWindow mWCLWindow = null;
    private CandidateView mWordCandsList = null;

    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private HTCIMEService mIMEService = null;
    private HTCIMMView mAttached = null;

    /**
     * Only stored and returned here; nothing in this class positions the window from it.
     */
    private int windowPositionY = 0;

    // Set once a window call has thrown; later window calls are skipped
    private boolean mException = false;

    public CandidateViewWindow (Context context, HTCIMEService htcIMM, HTCIMMView htcimmview)
    {
        mContext = context;
        mIMEService = htcIMM;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAttached = htcimmview;
        inflateLayout();
    }

    /**
     * A null background and disabled clipping let the popup be drawn partly outside the screen
     * bounds without a frame of its own.
     */
    private void inflateLayout() {
        mWordCandsList = (CandidateView) mInflater
                .inflate(R.layout.wclbar, null);

        //attach to popup panel
        mWCLWindow = new PopupWindow(mContext);
        mWCLWindow.setBackgroundDrawable(null);
        mWCLWindow.setClippingEnabled(false);
        mWCLWindow.setContentView(mWordCandsList);
    }
    
    /**
     * Gives the candidate view the service and attached view, then installs the listener; this is
     * separate because the constructor only builds the views.
     */
    public void init(CandidateView.CVEventListener l)
    {
        mWordCandsList.setService(mIMEService,mAttached);
        setListener(l);
    }

    /**
     * Hides the content without closing the popup: the view goes GONE and touches stop, but
     * isShowing still reports true, and showWindow or updateWCL undoes both.
     */
    public void hide() {
        mWordCandsList.setVisibility(View.GONE);
        mWCLWindow.setTouchable(false);
    }

    public void dismiss() {
        if (mWCLWindow != null && !mException) {
            try {
                mWCLWindow.dismiss();
            } catch (Exception e) {
                mException = true;
                Log.e(TAG, "dismissWCL: " + e);
            }
        }
    }

    public void showWindow(int x, int y) {
        if (mWCLWindow != null && !mException) {
            try {
                // Touch and visibility are restored first because hide may have turned them off.
                mWCLWindow.setTouchable(true);
                mWordCandsList.setVisibility(View.VISIBLE);
                mWCLWindow.showAtLocation(mAttached, Gravity.NO_GRAVITY, x, y);
                // Records the uptime of the latest show in the shared static field of HTCIMMData.
                HTCIMMData.WCL_Show_Time = SystemClock.uptimeMillis();
            } catch (Exception e) {
                mException = true;
                Log.e(TAG, "showWindow: " + e);
            }
        }
    }

    public void updateWCL(int x, int y, int w, int h)
    {
        if (mWCLWindow != null && !mException)
        {
            try
            {
                mWCLWindow.setTouchable(true);
                mWordCandsList.setVisibility(View.VISIBLE);
                // Moves or resizes the popup that is already shown instead of showing it again.
                mWCLWindow.update(x, y, w, h);
            }
            catch (Exception e)
            {
                mException = true;
                Log.e(TAG, "updateWCL: " + e);
            }
        }
    }

    public void updatePositionY(int Offset)
    {

    }

    public void updatePositionY(int x, int y, int Width)
    {

    }

    public boolean isShowing()
    {
        return mWCLWindow.isShowing();
    }

    public void clearText() {
        mWordCandsList.clear();
    }

    public void setText(String cand, int encode) {
        mWordCandsList.setSuggestions(cand, encode);
    }

    public void setSuggestions(String cand, int encode) {
        // cand must not be null, since equalsIgnoreCase is called on it; an empty string clears
        // the list, while setText would pass it to the view unchanged.
        if (cand.equalsIgnoreCase("")) {
            mWordCandsList.clear();
        } else {
            mWordCandsList.setSuggestions(cand, encode);
        }
    }

    public void setButton(boolean showDropdown, int[] btnState) {
        mWordCandsList.setButton(showDropdown, btnState);
    }

    public void setButtonState(int[] btnState) {
        mWordCandsList.setButtonState(btnState);
    }

    public void setSelection(int selectedIndex) {
        mWordCandsList.setSelection(selectedIndex);
    }

    public void clearDragged() {
        mWordCandsList.clearDragged();
    }

    public boolean isDragged() {
        return mWordCandsList.isDragged();
    }
    
    public boolean onDpadKeyEventUp(int keyCode) {
        // Keys reach the candidate view only when the popup is showing and its content is visible,
        // so after hide these return false.
        if (mWCLWindow.isShowing() && (mWordCandsList.getVisibility() == View.VISIBLE)) {
            return mWordCandsList.onDpadKeyEventUp(keyCode);
        }
        return false;
    }	  
    
    public boolean onDpadKeyEventDown(int keyCode) {
        if (mWCLWindow.isShowing() && (mWordCandsList.getVisibility() == View.VISIBLE)) {
            return mWordCandsList.onDpadKeyEventDown(keyCode);
        }
        return false;
    }	 

    public void setDimension(int height, int width) {
        // Values of zero or less leave that side unchanged; setDimension(0, 480) changes only the
        // width.
        if (height > 0)
            mWCLWindow.setHeight(height);
        if (width > 0)
            mWCLWindow.setWidth(width);
    }

    public int getCandidateCount() {
        return mWordCandsList.getCandidateCount();
    }

    public void setCandidateHeight(int height) {
        // Unlike setDimension, this sets the height on both the popup and the candidate view.
        mWCLWindow.setHeight(height);
        mWordCandsList.setHeight(height);
    }
    
    public void updateDimension() {
        mWordCandsList.updateDimension();
    }
    
    public boolean getException() {
        return mException;
    }

    public void setWindowPositionY(int value) {
        windowPositionY = value;
    }
    
    public int getWindowPositionY() {
        return windowPositionY;
    }

    public void setDragStatus  (boolean d) {
        mWordCandsList.setDragStatus(d);
    }
    
    public boolean getDragStatus() {
        return mWordCandsList.getDragStatus();
    }
    
    public void setListener(CandidateView.CVEventListener l)
    {
        mWordCandsList.setCallBack(l);
    }
    
    public void setWCLID(int idx)
    {
        mWordCandsList.setWCLID(idx);
    }

    public void updatemRSpaceReserve (int rMost)
    {
        mWordCandsList.updatemRSpaceReserve(rMost);
    }

}
