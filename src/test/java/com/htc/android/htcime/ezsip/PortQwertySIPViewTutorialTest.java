package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.ui.Bubble;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PortQwertySIPViewTutorialTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        if (host != null)
            host.destroy();
    }

    @Test
    public void regionalCorrectionStepsOnlyOnTheExpectedKey()
    {
        // The typing tutorial's field (variation 0x930) brings up the tutorial keyboard.
        host = new ImeHost().start(InputType.TYPE_CLASS_TEXT | 0x930);
        host.showWindow();
        PortQwertySIPViewTutorial kb = (PortQwertySIPViewTutorial) host.keyboardView();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(kb.isTutorialing);
        assertTrue(host.service.getShareData().mTutorialBubbles.bubbleStart.getTextView().isAttachedToWindow());

        // The first bubble asks for 's' of "simple": another key does not step on.
        host.tap(host.key("p"));
        assertEquals(0, kb.mCharPos);

        host.tap(host.key("s"));
        assertEquals(1, kb.mCharPos);
        assertEquals("s", kb.mInputString);
        assertFalse(host.service.getShareData().mTutorialBubbles.bubbleStart.getTextView().isAttachedToWindow());
        // The touch zone moved on to the next letter.
        View zone = host.service.getShareData().mTutorialBubbles.mTutorialTouchZone;
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) zone.getRootView().getLayoutParams();
        assertEquals(host.key("i").pos.centerX(), at.x + at.width / 2, 1);
        assertEquals(host.key("i").pos.centerY(), at.y + at.height / 2, 1);
    }

    @Test
    public void longPressLessonOffersTheNextOne()
    {
        // The long-press tutorial's field (variation 0x950): hold A and slide to Ä, then hold F for its $.
        host = new ImeHost().start(InputType.TYPE_CLASS_TEXT | 0x950);
        host.showWindow();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        host.pressAndSlide(host.key("a"), 1300, 88);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        host.press(host.key("f"), 1300);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Bubble next = host.service.getShareData().mTutorialBubbles.bubbleResult;
        assertTrue(next instanceof PortQwertySIPViewTutorial.NextTutorialBubble && next.getTextView().isAttachedToWindow());

        // A touch on its yes button that the system cancels is no answer: the bubble stays, nothing starts.
        View yes = (View) ImeHost.read(next, "ButtonPositive");
        long t = SystemClock.uptimeMillis();
        yes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        yes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(next.getTextView().isAttachedToWindow());
    }
}
