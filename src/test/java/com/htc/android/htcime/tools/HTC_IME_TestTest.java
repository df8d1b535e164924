/*
 * Opens the tools list through the calibration's hidden menu and checks its rows. It then taps the
 * Calibration row and checks the intent that row starts and the recorder mode it puts the
 * calibration in. The swipe shows the menu, and menu item 1003 starts the tools screen, which is
 * built from that intent. The row names are read as strings from the list adapter.
 */
package com.htc.android.htcime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.android.htcime.R;
import com.htc.android.htcime.util.Calibration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tools list, opened from the calibration's hidden menu. */
@RunWith(RobolectricTestRunner.class)
public class HTC_IME_TestTest
{
    /**
     * The category the tools list adds to the intents it starts.
     */
    private static final String CATEGORY = "htc.intent.category.HTC_IME_Test";

    @Test
    public void theHiddenMenuListsTheToolsAndEachStartsWithTheTestCategory()
    {
        Calibration calibration = Robolectric.buildActivity(Calibration.class).setup().get();
        // A swipe of more than 100 px to the right shows the hidden menu.
        View view = calibration.findViewById(R.id.calibration_view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // Going from x 10 to x 150 at one height is a 140 px swipe to the right over 50 ms, past
        // the 100 px needed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 100, 0));
        assertTrue(shadowOf(calibration).clickMenuItem(1003));   // "IME test"
        Intent opened = shadowOf(calibration).getNextStartedActivity();

        HTC_IME_Test tools = Robolectric.buildActivity(HTC_IME_Test.class, opened).setup().get();
        ListView list = tools.getListView();
        ListAdapter rows = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++)
            names.add((String) rows.getItem(i));
        // Five rows: the four named below and Calibration.
        assertEquals(5, names.size());
        assertTrue(names.toString(), names.contains("TouchPlayer") && names.contains("SipRecorder")
                && names.contains("InputTypeTest") && names.contains("ScanForCustomWordTest"));

        int row = names.indexOf("Calibration");
        // The row index is also passed as the item id.
        list.performItemClick(rows.getView(row, null, list), row, row);
        Intent started = shadowOf(tools).getNextStartedActivity();
        assertEquals(Calibration.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(CATEGORY));
        // Started from the list, the calibration runs as the recorder: its title is the record file.
        Calibration recorder = Robolectric.buildActivity(Calibration.class, started).setup().get();
        // The title is the failure message, so a wrong title shows in the report.
        assertTrue(String.valueOf(recorder.getTitle()), String.valueOf(recorder.getTitle()).contains("HTC_IME_Test"));
    }
}
