/*
 * Checks handwriting on the portrait panel. The host is switched to SIP 7 and laid out, then
 * synthetic strokes are drawn on the stroke view. After a pause, recognition fills the candidate
 * list and puts the first candidate in the field as composing text. Touching another candidate
 * replaces it, commits it and brings follow-ups. In continuous-letter mode, chosen from a dialog,
 * the first candidate is committed directly and no list is left.
 */
package com.htc.android.htcime.ezsip.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.htc.android.htcime.ImeHost;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Writing on the portrait handwriting panel (SIP 7): recognition, candidate list, commit, follow-ups. */
@RunWith(RobolectricTestRunner.class)
public class HandwritingTest
{
    private ImeHost host;

    private void startHandwriting()
    {
        // setSIP(7, false) switches to handwriting after the service has started, and layout()
        // follows so the panel is laid out before any stroke is sent.
        host = new ImeHost().start();
        host.service.setSIP(7, false);
        host.layout();
    }

    @After
    public void destroy()
    {
        if (host != null)
        {
            host.destroy();
        }
    }

    /** One stroke on the writing panel through the given corners; the pen is lifted at the end. */
    private static void stroke(View panel, int... xy)
    {
        // Every event of one stroke shares the same down and event time.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // The loop stops while a further corner remains, so each pair of neighbouring corners
        // becomes one segment. A stroke of n corners gives n - 1 segments.
        for (int i = 0; i + 3 < xy.length; i += 2)
        {
            // Each segment is cut into ten moves: from (20, 60) to (200, 60) the x goes 38, 56,
            // and so on up to 200.
            for (int step = 1; step <= 10; step++)
            {
                panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                        xy[i] + (xy[i + 2] - xy[i]) * step / 10f, xy[i + 1] + (xy[i + 3] - xy[i + 1]) * step / 10f, 0));
            }
        }
        // The pen lifts on the last corner given.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        // A 40 ms idle lets the stroke be handled, but it is far shorter than the pause that ends
        // the writing.
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
    }

    /** Waits until the panel takes the writing as finished and hands it to recognition. */
    private static void penPause()
    {
        // The one-second idle is the gap the panel needs before it sends the strokes to
        // recognition.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void strokesGiveCandidatesAndTouchingOneCommitsIt()
    {
        startHandwriting();
        HandwriteBaseSIP sip = (HandwriteBaseSIP) host.service.getShareData().mCurrSIP;

        // The strokes run across and then down through the first, in panel coordinates.
        stroke(sip.mStrokeView, 20, 60, 200, 60);       // across
        stroke(sip.mStrokeView, 110, 10, 110, 200);     // down through it
        penPause();

        List<String> candidates = host.candidates();
        assertEquals("\u5341", candidates.get(0));       // ten
        // The first candidate is already in the field while the list is still open.
        assertEquals("\u5341", host.text());             // shown in the field while still open

        // Touching the second candidate replaces the shown first one and commits it.
        host.touchCandidate(candidates.get(1));
        assertEquals(candidates.get(1), host.text());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.field.getText()));
        // After the commit the list is not empty again, because it offers what may follow the
        // committed character.
        assertFalse("phrase follow-ups offered", host.candidates().isEmpty());
    }

    @Test
    public void continuousInputCommitsTheFirstCandidate()
    {
        startHandwriting();
        HandwriteBaseSIP sip = (HandwriteBaseSIP) host.service.getShareData().mCurrSIP;

        // The key with code -59 brings up the mode dialog fetched next.
        host.tap(host.keyCode(-59));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item position 1 picks continuous letters, which sets the mode value 2 checked below.
        dialog.getListView().performItemClick(null, 1, 1);    // continuous letters
        ImeHost.idle();
        assertEquals(2, HandwriteBaseSIP.mContinuousInputMode);

        // The L is one stroke through three corners. The x is two crossing strokes to its right,
        // so recognition reads the two letters side by side.
        stroke(sip.mStrokeView, 20, 20, 20, 200, 100, 200);     // L
        stroke(sip.mStrokeView, 130, 60, 220, 200);             // x, beside it
        stroke(sip.mStrokeView, 220, 60, 130, 200);
        penPause();

        assertEquals("Lx", host.text());
        // In continuous mode the result is committed straight away and no candidates stay listed.
        assertTrue(host.candidates().isEmpty());
    }
}
