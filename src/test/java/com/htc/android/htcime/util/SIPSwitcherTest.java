/*
 * Checks the keyboard switch circle that preferences set up. With two entries the switch key swaps
 * between them. With more Latin languages, a menu key opens a single-choice list whose pick
 * changes the language and the layout. The menu's Settings button and a long press on another key
 * both start the settings activity. The start helper writes the preferences before the host
 * starts.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.PortQwertySIPView;
import com.htc.android.htcime.ezsip.handwriting.HandwriteBaseSIP;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SIPSwitcherTest
{
    private ImeHost host;

    /** What the switch settings screen stores: the keyboards (bit per SIP) and Latin languages in the circle. */
    private ImeHost start(int sips, int langs, int langDef)
    {
        Context c = RuntimeEnvironment.getApplication();
        // sips and langs are bit sets. In the tests below, 1 | 2 | 4 stands for English, French
        // and German, and 2 alone for French. The default keyboard is always stored as 1.
        android.preference.PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putInt(c.getString(R.string.keyboard_sipswitch_settings_sips), sips)
                .putInt(c.getString(R.string.keyboard_sipswitch_settings_eime_langs), langs)
                .putInt(c.getString(R.string.keyboard_sipswitch_settings_sips_def), 1)
                .putInt(c.getString(R.string.keyboard_sipswitch_settings_eime_langs_def), langDef)
                .commit();
        host = new ImeHost().start();
        return host;
    }

    @After
    public void tearDown()
    {
        // Every test calls start first, so host is set by the time this runs.
        host.destroy();
    }

    @Test
    public void twoEntriesSwapTheKeyboardOnTheSwitchKey()
    {
        // French and handwriting
        start(1 | 2, 2, 2);
        assertTrue(host.keyboardView() instanceof PortQwertySIPView);

        // Key code -16 is the switch key. After the tap the layout is redone so the new keyboard
        // view is in place.
        host.tap(host.keyCode(-16));
        host.layout();
        assertTrue(host.keyboardView() instanceof HandwriteBaseSIP);

        host.tap(host.keyCode(-16));
        assertTrue(host.keyboardView() instanceof PortQwertySIPView);
        // Language index 1 matches bit 2 of langs, French.
        assertEquals(1, HTCIMMData.mLanguage);
    }

    @Test
    public void theMenuListsTheEntriesAndAChoiceTakesEffect()
    {
        // English, French and German: more Latin entries than the key cycles through
        start(1, 1 | 2 | 4, 1);
        // Key code -24 opens the menu.
        host.tap(host.keyCode(-24));

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        ListView list = menu.getListView();
        String[] shown = new String[list.getCount()];
        for (int i = 0; i < shown.length; i++)
        {
            shown[i] = list.getItemAtPosition(i).toString();
        }
        assertEquals(Arrays.asList("English", "French", "German"), Arrays.asList(shown));
        // Position 0, English, is checked, matching langDef 1.
        assertEquals(0, list.getCheckedItemPosition());

        // Clicks the second row, index 1, which is French.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ImeHost.idle();
        assertFalse(menu.isShowing());
        assertEquals(1, HTCIMMData.mLanguage);
        // the French layout: AZERTY
        assertEquals('a', host.keyboardView().getKeyboard().getKeys().get(0).codes[0]);
    }

    @Test
    public void theMenuButtonAndALongPressOpenTheSettings()
    {
        start(1, 1 | 2 | 4, 1);
        host.tap(host.keyCode(-24));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", menu.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImeHost.idle();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.htc.android.htcime.HTCIMESettings", started.getComponent().getClassName());
        assertFalse(menu.isShowing());

        host.start();
        // Holding key code -25 for 1500 ms counts as a long press and opens the settings too.
        host.press(host.keyCode(-25), 1500);
        started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.htc.android.htcime.HTCIMESettings", started.getComponent().getClassName());
    }
}
