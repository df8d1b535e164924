/*
 * Runs the Chinese input settings screens against a running keyboard and checks that their choices
 * change how it behaves. Before each test, a provider registered under customization_settings
 * answers every query with a parceled bundle that enables handwriting, Pinyin and Stroke. Each
 * test opens a screen from the main settings screen, changes one setting, and closes it; only then
 * does it start the keyboard again and check handwriting recognition timing or Pinyin candidates.
 */
package com.htc.android.htcime.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.htc.android.htcime.HTCIMESettings;
import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.QueryOnlyProvider;
import com.htc.android.htcime.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Chinese input screen (KeyboardSettingsCP) and the fuzzy Pinyin screen (PinYin) it opens. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsCPTest
{
    /** The device's customization data of a Chinese build: Pinyin, Stroke and handwriting keyboards. */
    public static class Customization extends QueryOnlyProvider
    {
        /**
         * Ignores the uri, projection, selection and arguments: every query gets one row whose
         * value column holds the marshalled bytes of a bundle that maps IME_sip_set to the
         * keyboard list and a yes for each keyboard.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            Bundle sips = new Bundle();
            sips.putString("total_list", "Handwriting;PinYin;Stroke");
            sips.putString("Handwriting", "yes");
            sips.putString("PinYin", "yes");
            sips.putString("Stroke", "yes");
            Bundle set = new Bundle();
            set.putBundle("IME_sip_set", sips);
            // Parcel.obtain takes a pooled parcel, and marshall copies its bytes into a new array,
            // so the parcel can be recycled before the cursor is returned.
            Parcel p = Parcel.obtain();
            set.writeToParcel(p, 0);
            MatrixCursor c = new MatrixCursor(new String[] {"value"});
            c.addRow(new Object[] {p.marshall()});
            p.recycle();
            return c;
        }
    }

    private ImeHost host;

    @Before
    public void chineseBuild()
    {
        // Registers the provider class under that authority, so content URIs naming it resolve to
        // this class for the test's run.
        Robolectric.setupContentProvider(Customization.class, "customization_settings");
    }

    @After
    public void destroy()
    {
        // host stays null when a test fails before creating it, and teardown then has nothing to
        // destroy.
        if (host != null)
        {
            host.destroy();
        }
    }

    /**
     * Builds the main settings activity through setup (created, started, resumed), taps the
     * Chinese input item, and builds the activity that tap started from the same intent. The main
     * screen is then paused and stopped, but not destroyed.
     */
    private static ActivityController<KeyboardSettingsCP> openFromMainScreen()
    {
        ActivityController<HTCIMESettings> main = Robolectric.buildActivity(HTCIMESettings.class).setup();
        ActivityController<KeyboardSettingsCP> screen = Screens.open(Screens.tapToOpen(main.get(), "settings_chinese_input"));
        main.pause().stop();
        return screen;
    }

    /**
     * start comes first so the service is running when setSIP switches to the given keyboard
     * number. layout follows so the newly shown view is measured before any touch or typing
     * reaches it.
     */
    private void startKeyboard(int sip)
    {
        host.start();
        host.service.setSIP(sip, false);
        host.layout();
    }

    @Test
    public void theStrokeSpeedSetsHowSoonWritingIsRecognised()
    {
        ActivityController<KeyboardSettingsCP> screen = openFromMainScreen();
        Screens.tap(screen.get(), "handwriting_settings_writing_stroke_speed");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_ctrl_id)).setProgress(2);      // 200 ms
        // The positive button applies the dialog's choice, and idle runs what the click queued
        // before the screen is paused, stopped and destroyed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImeHost.idle();
        screen.pause().stop().destroy();

        host = new ImeHost();
        startKeyboard(7);                                                           // handwriting panel
        // The stroke view is read by field name from the current keyboard object held in the
        // service's shared data, so the touches below can go to it directly.
        View panel = (View) ImeHost.read(host.service.getShareData().mCurrSIP, "mStrokeView");
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (20, 60), nine moves at x = 40, 60 and so on up to 200 along the
        // same row, then up at 200.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 60, 0));
        for (int x = 40; x <= 200; x += 20)
        {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 60, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 60, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);                   // the default waits 500 ms
        // Idling 300 ms goes past the 200 ms set above but not past a 500 ms wait, so candidates
        // here show that the new speed reached the panel.
        assertFalse(host.candidates().isEmpty());
    }

    @Test
    public void aFuzzyPairCheckedReachesPinyinInput()
    {
        host = new ImeHost();
        startKeyboard(13);                                                          // Pinyin QWERTY
        // Without fuzzy matching, zong is not read as zhong.
        host.type("zong");
        assertFalse(host.candidates().contains("\u4e2d"));                        // zhong

        ActivityController<KeyboardSettingsCP> screen = openFromMainScreen();
        // The fuzzy Pinyin screen is opened from the Chinese input screen by its item, not from
        // the main screen.
        ActivityController<PinYin> fuzzy = Screens.open(Screens.tapToOpen(screen.get(), "keyboard_ime_settings_title"));
        screen.pause().stop();
        // Checking the Z/ZH pair lets z stand for zh as well.
        Screens.tap(fuzzy.get(), "cp_keyboard_pinyin_mohu_Z_ZH");
        fuzzy.pause().stop().destroy();

        // The keyboard is started again after the fuzzy screen is closed, and the same typing must
        // now offer 中.
        startKeyboard(13);
        host.type("zong");
        assertTrue(host.candidates().toString(), host.candidates().contains("\u4e2d"));
    }
}
