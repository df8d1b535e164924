package com.htc.android.htcime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.cpsip.ChineseKeyboards;
import com.htc.android.htcime.util.SIPSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drop-down full word list: the bar's button opens it over the keyboard, a touch on a word commits it. */
@RunWith(RobolectricTestRunner.class)
public class FullWCLTest
{
    private ImeHost host;

    @After
    public void end()
    {
        host.destroy();
    }

    @Test
    public void dropDownShowsTheFullListAndATouchedWordIsCommitted() throws Exception
    {
        host = new ImeHost().start();
        host.type("hel");
        SimpleWCL words = openFullList();
        PopupWindow window = (PopupWindow) ImeHost.read(host.service.mHTCIMMView, "mFullWCLWindow");
        assertTrue(window.isShowing());
        int help = 2; // hel, hel<lo>, hel<p>, ... as the engine lists them (<> marks the completion)
        assertEquals("hel<p>", host.service.getShareData().mCurrIM.getWCLCand(help, 0));

        tapWord(words, help);

        assertEquals("help", host.text().trim());
        assertFalse(window.isShowing());
    }

    @Test
    public void theChineseFullListIsDrawnAndATouchedCandidateIsCommitted() throws Exception
    {
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_PINYIN);
        host.type("zhong");
        SimpleWCL words = openFullList();
        int zhong = 0;
        assertEquals("中", host.service.getShareData().mCurrIM.getWCLCand(zhong, 0));
        assertTrue(words.getRowIDofIndx(zhong + 1) == 0); // more than one candidate on the first line

        tapWord(words, zhong);
        assertEquals("中", host.text());
        assertTrue(host.candidates().toString(), host.candidates().contains("国"));
    }

    /** Taps the bar's drop-down button and returns the drawn word area of the full list it opens. */
    private SimpleWCL openFullList() throws Exception
    {
        CandidateView bar = host.candidateBar();
        ImeHost.frame(bar);
        // the drop-down button is drawn right after the last shown word
        tap(bar, (Integer) ImeHost.read(bar, "mTotalWidth") - 3, bar.getHeight() / 2);
        FullWCL full = (FullWCL) ImeHost.read(host.service.mHTCIMMView, "mFullWCL");
        SimpleWCL words = (SimpleWCL) full.findViewById(R.id.wcv);
        ImeHost.frame(words);
        return words;
    }

    private static void tapWord(SimpleWCL words, int index) throws Exception
    {
        int x = ((int[]) ImeHost.read(words, "mCandStart"))[index] + 5;
        int y = words.getRowIDofIndx(index) * words.getLineHeight() + words.getLineHeight() / 2;
        tap(words, x, y);
    }

    /** A touch on a view that finds what was touched when it draws (as the candidate views do). */
    private static void tap(View v, float x, float y)
    {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ImeHost.frame(v);
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ImeHost.idle();
    }
}
