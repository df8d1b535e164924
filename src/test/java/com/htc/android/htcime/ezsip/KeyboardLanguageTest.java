/*
 * Checks that the stored keyboard language picks both the layout and the word list. Each test
 * writes the language index and a one-language switch mask, then starts the host, so the
 * preferences are in place before input starts. The German case checks the layout resource and a
 * word corrected to its umlaut. The Russian case types Cyrillic by key label. The Greek case
 * shifts, holds a key until its accent popup opens, and slides to the fourth cell.
 */
package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The keyboard language, as the settings store it (the language and the languages enabled in the
 * switch list), picks the layout and the engine's word list.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardLanguageTest
{
    /**
     * The host is created in setUp but started in startIn, after the preferences are written.
     */
    private ImeHost host;

    @Before
    public void setUp()
    {
        host = new ImeHost();
    }

    @After
    public void tearDown()
    {
        host.destroy();
    }

    private void startIn(int language)
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keyboard_language", Integer.toString(language))
                .putInt("keyboard_sipswitch_settings_sips", 1)
                .putInt("keyboard_sipswitch_settings_eime_langs", 1 << language)
                .putInt("MODIFIED", 3).commit();
        // commit() writes synchronously, so the started service already reads the new language.
        host.start();
    }

    @Test
    public void germanLayoutTypesGermanWord()
    {
        startIn(2);
        assertEquals(R.xml.qwerty_de, host.keyboardView().getKeyboard().mXmlID);
        // The typed letters carry no umlaut; the "für" in the field comes from the German word
        // list, committed by the space.
        host.type("fur ");
        assertEquals("für ", host.text());
    }

    @Test
    public void russianLayoutTypesCyrillic()
    {
        startIn(6);
        // Keys are found by their Cyrillic labels, so this also checks that the Russian layout is
        // the one shown.
        host.tap(host.key("д"));
        host.tap(host.key("а"));
        host.tap(host.keyCode(Keyboard.KEYCODE_SPACE));
        assertEquals("да ", host.text());
    }

    @Test
    public void upperCaseGreekPopupHasNoBlankCell()
    {
        startIn(17);
        // Shift comes first, so the held key's popup lists upper-case forms.
        host.tap(host.keyCode(Keyboard.KEYCODE_SHIFT));
        Keyboard.Key upsilon = host.keyCode(965);
        View v = host.keyboardView();
        // The touch lands at the centre of the key's bounds.
        int x = upsilon.x + upsilon.width / 2;
        int y = upsilon.y + upsilon.height / 2;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1300 ms of looper time lets the long-press popup open before any move.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        // "υ ύ ϋ ΰ 6" in upper case: ΰ has no single upper-case letter and is left out with its space.
        ViewGroup cells = (ViewGroup) ImeHost.read(ImeHost.read(v, "mAccentWindow"), "mAccentView");
        assertEquals(4, cells.getChildCount());
        int[] at = new int[2];
        // The fourth cell's screen position gives the x to slide to, and the key's own y is kept.
        cells.getChildAt(3).getLocationOnScreen(at);
        int x3 = at[0] + cells.getChildAt(3).getWidth() / 2;
        // Move and up keep the down time of the first event, so they continue the same gesture
        // from the key.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x3, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x3, y, 0));
        ImeHost.idle();
        // Only the fourth cell's character is committed, the "6" at the end of the popup.
        assertEquals("6", host.text());
    }
}
