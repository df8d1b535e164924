/*
 * Expandable candidate panel: after inflation it finds a WordCandsListEX and a SimpleWCL among its
 * children, init hands both the IME service and view, and setCandidateViewHeight supplies the
 * sizes that showWCL and setWclSpread apply. showWCL fills the list for encoding slot 0 or 1 from
 * the shared HTCIMMData and spreads it when there is candidate text, while setWclSpread switches
 * between one line and a multi-line layout. Clicking the SimpleWCL commits the selected candidate
 * and collapses the list, and as an Observer it shows a scroll bar whenever rows exceed visible
 * lines.
 */
package com.htc.android.htcime.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.R;

import java.util.Observable;
import java.util.Observer;

public class FullWCL extends FrameLayout implements View.OnClickListener, Observer {

    public static final int DEFAULT_WCL_HEIGHT = 190;
    public static final int DEFAULT_WCL_LINE = 1;

    private static final boolean MARK_DEBUG = false;
    
    private HTCIMEService mHTCIMM = null;
    public HTCIMMData mHTCIMMData = null;
    private HTCIMMView mHTCIMMView = null;

    /**
     * Set in showWCL when there is no usable soft input panel; a spread list then shows 2 lines
     * instead of 5.
     */
    private boolean isNoSIP = false;

    /**
     * Current spread state; setWclSpread acts only when asked for a different one.
     */
    private boolean mbWclSpreaded;

    private WordCandsListEX mWordCandsList = null;
    private SimpleWCL mWcvArea = null;

    /**
     * Stay -1 until setCandidateViewHeight is called; showWCL applies them as they are, so real
     * sizes need that call first.
     */
    int mWcvHeight = -1;
    int mWcvWidth = -1;
    private int mWCLID = 0;

    public FullWCL(Context context) {
        this(context, null);
    }

    public FullWCL(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        mbWclSpreaded = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mWordCandsList = (WordCandsListEX) findViewById(R.id.wcl);
        mWordCandsList.setVerticalFadingEdgeEnabled(false);

        mWcvArea = (SimpleWCL) findViewById(R.id.wcv);
        mWcvArea.setColorSet(Color.BLACK, Color.BLUE, Color.WHITE);
        mWcvArea.setOnClickListener(this);
        mWcvArea.setEndDrawListenner(this);
    }

    public void setSelection(int indx) {
        mWordCandsList.setSelection(indx);
    }

    public int getVisibleCandCount() {
        return mWordCandsList.getVisibleCandCount();
    }

    public void nextPage() {
        mWordCandsList.nextPage();
    }

    public void prePage() {
        mWordCandsList.prePage();
    }

    public int findLineSelection(boolean up) {
        return mWordCandsList.findLineSelection(up);
    }

    public void init(HTCIMEService aService, HTCIMMView aView) {
        mHTCIMM = aService;
        mHTCIMMData = aService.getShareData();
        mHTCIMMView = aView;

        mWcvArea.init(mHTCIMM);
        mWordCandsList.init(aService, aView);

        // Starts collapsed at a single line.
        mWordCandsList.setLineCount(1);
    }

    // Input
    public void onClick(View v) {
        // -1 means nothing is selected and the click is ignored; otherwise the word is sent with
        // this panel's ID and the list collapses.
        if (mWordCandsList.getSelectionIndex() != -1) {
            mWordCandsList.sendWordToEditText(mWordCandsList
                    .getSelectionIndex(), mWCLID);
            setWclSpread(false);
        }
    }

    // Output
    public void showWCL(int enc) {
        // Only slots 0 and 1 are handled; any other value does nothing.
        if (enc < 2) {
            mWcvArea.setViewWidth(mWcvWidth);
            mWcvArea.setViewHeight(mWcvHeight);
            mWordCandsList.getLayoutParams().height = mWcvHeight;

            // Later terms are skipped once an earlier one is true, so a null view never reaches
            // getHeight.
            isNoSIP = mHTCIMMView == null
                    || mHTCIMMData.mCurrSIP.getSIPData().sipHeight == 0
                    || mHTCIMMView.getHeight() == 0;

            boolean bShow = false;

            // With text for the slot, the current input method expands the full list first, then
            // the list receives the slot's index from mWCLIdx.
            if (mHTCIMMData.mWCLText[enc].length() > 0) {
                HTCIMMData.mCurrIM.expandFullWCL();
                bShow = true;
                mWordCandsList.sendCandsStringToWCL("-",
                        mHTCIMMData.mWCLIdx[enc]);
                setWclSpread(bShow);
            } else {
                if (mHTCIMMData.mWCLText[enc].length() == 0) {
                    mWordCandsList.sendCandsStringToWCL("", -1);
                    setWclSpread(bShow);
                }
            }
        }
    }

    /**
     * Returns the state actually applied, which can differ from the request: with one line of
     * candidates or fewer, a request to spread returns false. Spreading gives 2 lines with no SIP
     * or in landscape and 5 otherwise, at height mWcvHeight; collapsing returns to 1 line that
     * wraps its content.
     */
    public boolean setWclSpread(boolean flag) {
        // A single line of candidates is never spread
        if (mWordCandsList.getTotalLineCount() <= 1 && flag) {
            flag = false;
        }
        if (mbWclSpreaded != flag) {
            mbWclSpreaded = flag;
            // mOrientation 1 is landscape
            boolean isLandscape = (mHTCIMMData.mOrientation == 1);
            int wclHeight = mWcvHeight;
            if (flag) {
                mWordCandsList.setLineCount((isNoSIP || isLandscape) ? 2 : 5);
                mWordCandsList.getLayoutParams().height = wclHeight;
            } else {
                mWordCandsList.setLineCount(1);
                mWordCandsList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            
            // Both paths redraw with mWcvHeight, and the panel itself always takes that height.
            mWordCandsList.updateWCView(mWordCandsList.getLayoutParams().width, wclHeight);
            mWcvArea.preDraw();
            getLayoutParams().height = wclHeight;
        }
        return flag;
    }

    public boolean isWclSpreaded() {
        return mbWclSpreaded;
    }

    public void setVisiableLineCount(int lineCnt) {
        mWordCandsList.setLineCount(lineCnt);
    }

    public void update(Observable o, Object arg) {
        int totalRow = mWcvArea.getTotalRowNum();
        int visibleLineRow = mWcvArea.getVisibleLineNum();
        // For example 7 rows with 5 visible turns the scroll bar on, and 5 rows with 5 visible
        // turns it off.
        boolean bScrollBar = totalRow > visibleLineRow;
        mWordCandsList.setVerticalScrollBarEnabled(bScrollBar);
    }

    /**
     * Takes width first, then height; both take effect on the next showWCL.
     */
    public void setCandidateViewHeight(int mWcvWidth, int mWcvheight) {
        this.mWcvWidth = mWcvWidth;
        this.mWcvHeight = mWcvheight;
    }

    public void setLastLineWidth(int lastlineWidth) {
        mWcvArea.setLastLineMaskWidth(lastlineWidth);
    }

    public void setWCLID(int ID)
    {
        mWCLID = ID;
        mWcvArea.setWCLID(ID);
    }
}
