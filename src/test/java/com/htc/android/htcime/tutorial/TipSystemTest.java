/*
 * Drives the keyboard service to check two tutorial tips. The first tip window shows on the
 * phone-pad keyboard and sets the tutoring flag. It closes when its positive button is touched,
 * and the TipStatus preference then holds its number. The rotate bubble of the second tip shows
 * after enough typed letters followed by deletes.
 */
package com.htc.android.htcime.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.InputType;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TipSystemTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        if (host != null)
            host.destroy();
    }

    @Test
    public void firstTipShowsOnTheKeyboardUntilDismissed()
    {
        // The first tip is offered on the keyboards other than portrait QWERTY, e.g. the phone pad.
        host = new ImeHost().start(InputType.TYPE_CLASS_PHONE);
        host.showWindow();
        // Half a second of simulated main-looper time lets the delayed tip show.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TipSystem tips = host.service.getTipInstance();
        assertTrue(tips.getTipWindow(TipSystem.TIP_1).isShowing());
        assertTrue(HTCIMMData.sTipTutoring);

        ImeHost.touch(tips.getTipWindow(TipSystem.TIP_1).getTipBody().getRootView().findViewById(R.id.tip_positive), 1, 1, 10);
        assertFalse(tips.getTipWindow(TipSystem.TIP_1).isShowing());
        // After dismissal, TipStatus holds the dismissed tip's number.
        assertEquals(TipSystem.TIP_1, PreferenceManager.getDefaultSharedPreferences(host.service).getInt("TipStatus", 0));
    }

    @Test
    public void secondTipShowsAfterManyLettersAndDeletes()
    {
        host = new ImeHost().start();
        host.showWindow();
        // Eleven rounds of ten letters plus a space give 110 letters, past the 100 the tip needs.
        for (int i = 0; i < 11; i++)
            host.type("helloworld ");
        // Nine taps of key code -5 go past the 8 deletes.
        for (int i = 0; i < 9; i++)
            host.tap(host.keyCode(-5));
        // Past 100 letters and 8 deletes, the delete shows the "turn the phone sideways" tip.
        assertTrue(host.service.getTipInstance().mTip2BubbleRotate.isShowing());
    }
}
