package com.htc.android.htcime.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMView;
import com.htc.android.htcime.R;
import com.htc.android.htcime.SIPKeyEvent;

import java.util.Observable;

/**
 * Vertical scroll container of the candidate view SimpleWCL (@id/wcv). It sets how many lines are
 * visible, selects candidates, scrolls by rows and pages, and tells the candidate view the top row
 * whenever it scrolls.
 */
public class WordCandsListEX extends ScrollView {

    private HTCIMEService mHTCIMM = null;
    private SimpleWCL mWcv = null;
    private ScrollSubject mScrollSubject = new ScrollSubject();

    /** Sends {Boolean isStartScroll, Integer topRow} to the candidate view. */
    private static class ScrollSubject extends Observable {
        void doNotify(boolean isStartScroll, int topRow) {
            setChanged();
            notifyObservers(new Object[] { Boolean.valueOf(isStartScroll), Integer.valueOf(topRow) });
        }
    }

    public WordCandsListEX(Context context) {
        this(context, null);
    }

    public WordCandsListEX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mWcv = (SimpleWCL) findViewById(R.id.wcv);
        mScrollSubject.addObserver(mWcv);
    }

    public void init(HTCIMEService aService, HTCIMMView aView) {
        mHTCIMM = aService;
    }

    public void setLineCount(int lineCount) {
        mWcv.setVisibleLineNum(lineCount);
    }

    public int getTotalLineCount() {
        return mWcv.getTotalRowNum();
    }

    public int getVisibleCandCount() {
        return mWcv.getVisibleCandNum();
    }

    /**
     * An empty string clears the list. Otherwise the candidates are read again from the current
     * input method, shown from the top, and selIdx is selected.
     */
    public void sendCandsStringToWCL(String cands, int selIdx) {
        if (cands == null || cands.length() == 0) {
            mWcv.clear();
        } else {
            mWcv.setCandidates(null);
            mWcv.setSelectedIndx(selIdx);
        }
        scrollTo(0, 0);
    }

    public int getSelectionIndex() {
        return mWcv.getSelectedIndx();
    }

    /**
     * Selects the candidate and scrolls just enough to bring its row into view.
     */
    public void setSelection(int index) {
        setSelectionWithoutScroll(index);
        int row = mWcv.getRowIDofIndx(index);
        int lineHeight = mWcv.getLineHeight();
        if (row < 0 || lineHeight <= 0) {
            return;
        }
        int topRow = getScrollY() / lineHeight;
        int visibleLines = mWcv.getVisibleLineNum();
        if (row < topRow) {
            scrollTo(0, row * lineHeight);
        } else if (row >= topRow + visibleLines) {
            scrollTo(0, (row - visibleLines + 1) * lineHeight);
        }
    }

    public void setSelectionWithoutScroll(int index) {
        mWcv.setSelectedIndx(index);
    }

    public int findLineSelection(boolean toNextLine) {
        return mWcv.findLineSelection(toNextLine, mWcv.getSelectedIndx());
    }

    public void nextPage() {
        scrollTo(0, getScrollY() + mWcv.getVisibleLineNum() * mWcv.getLineHeight());
    }

    public void prePage() {
        scrollTo(0, Math.max(0, getScrollY() - mWcv.getVisibleLineNum() * mWcv.getLineHeight()));
    }

    /**
     * Sets the area the candidate view lays its lines out in. A width that is a layout constant
     * (match or wrap) leaves the candidate view's width as it is.
     */
    public void updateWCView(int width, int height) {
        if (width > 0) {
            mWcv.setViewWidth(width);
        }
        mWcv.setViewHeight(height);
        requestLayout();
    }

    /** Picks the candidate: 0 is the word list, any other id the next-word list. */
    public void sendWordToEditText(int index, int wclId) {
        int keyid = (wclId == 0) ? SIPKeyEvent.FN_SELCANDWORD : SIPKeyEvent.FN_CP_SELNWPCANDWORD;
        mHTCIMM.sendInternalKeyEvent(keyid | index);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int lineHeight = mWcv.getLineHeight();
        if (lineHeight > 0) {
            int topRow = t / lineHeight;
            mScrollSubject.doNotify(true, topRow);
            mScrollSubject.doNotify(false, topRow);
        }
    }
}
