/*
 * Builds the add-word activity from the same intent the full candidate list sends, enters a word
 * and taps the add button. It then checks that the screen finishes and that the user word store
 * holds exactly that word.
 */
package com.htc.android.htcime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddWordTest
{
    @Test
    public void addsTheTypedWord()
    {
        ImeHost ime = new ImeHost().start();
        // The intent the full candidate list's add-word button sends.
        Intent intent = new Intent();
        intent.setClassName("com.htc.android.htcime", AddWord.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The orientation extra is copied from the running service's shared data, so the host must
        // be started first.
        intent.putExtra("orientation", ime.service.getShareData().mOrientation);
        AddWord screen = Robolectric.buildActivity(AddWord.class, intent).setup().get();

        screen.mAWText.setText("Snarfle");
        tap(screen.findViewById(R.id.aw_add));

        assertTrue(screen.isFinishing());
        assertEquals("Snarfle", new XT9UDBHandler(RuntimeEnvironment.getApplication()).getWordAll());
    }

    /**
     * Sends a down and an up event 50 ms apart at point (1,1) of the view rather than calling
     * performClick, so the view's own touch handling decides whether it was tapped.
     */
    static void tap(View v)
    {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        v.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        v.dispatchTouchEvent(up);
    }
}
