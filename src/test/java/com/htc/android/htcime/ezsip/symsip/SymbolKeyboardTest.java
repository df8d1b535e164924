package com.htc.android.htcime.ezsip.symsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.ezsip.Keyboard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The symbol keyboards the symbol key opens: their pages, and the accent popups of the 12/20-key one. */
@RunWith(RobolectricTestRunner.class)
public class SymbolKeyboardTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        host.destroy();
    }

    @Test
    public void pageTwoSymbolReachesField()
    {
        host = new ImeHost().start();
        host.tap(host.keyCode(Keyboard.KEYCODE_SYM_SIP));
        assertTrue(host.keyboardView() instanceof PortQweSymSIPView);
        host.tap(host.keyCode(Keyboard.KEYCODE_PAGE));
        host.tap(host.key("€"));
        assertEquals("€", host.text());
    }

    @Test
    public void accentChosenInPopupReachesField()
    {
        host = new ImeHost();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keyboard_types", "1").putInt("MODIFIED", 1).commit();
        host.start();
        host.tap(host.keyCode(Keyboard.KEYCODE_SYM_SIP));
        assertTrue(host.keyboardView() instanceof Port1220KSymSIPView);
        // The lower half of the page key turns forward: pages 2, 3, then the accent page 4.
        for (int i = 0; i < 3; i++)
        {
            Keyboard.Key page = host.keyCode(Keyboard.KEYCODE_PAGE);
            ImeHost.touch(host.keyboardView(), page.x + page.width / 2, page.y + page.height * 3 / 4, 50);
        }
        // Held past the long press and the popup's settling time, then slid from "è" to "ë".
        host.pressAndSlide(host.key("è"), 1300, 40);
        assertEquals("ë", host.text());
    }
}
