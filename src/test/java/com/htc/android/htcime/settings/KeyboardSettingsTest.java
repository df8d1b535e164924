/*
 * Picks Phone keypad for keyboard_types on the main settings screen and checks that the keyboard,
 * started again for the next input, changes from the QWERTY view to the 12-key view.
 */
package com.htc.android.htcime.settings;

import static org.junit.Assert.assertTrue;

import com.htc.android.htcime.HTCIMESettings;
import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.ezsip.Port12KeySIPView;
import com.htc.android.htcime.ezsip.PortQwertySIPView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main settings screen (HTCIMESettings, KeyboardSettings). */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsTest
{
    private ImeHost host;

    @After
    public void destroy()
    {
        if (host != null)
        {
            host.destroy();
        }
    }

    @Test
    public void theKeyboardTypeChosenIsTheKeyboardOfTheNextInput()
    {
        host = new ImeHost().start();
        assertTrue(host.keyboardView() instanceof PortQwertySIPView);

        ActivityController<HTCIMESettings> settings = Robolectric.buildActivity(HTCIMESettings.class).setup();
        Screens.tap(settings.get(), "keyboard_types");
        // pick looks for the dialog row whose text equals this label, so the label must match the
        // string shown in the list.
        Screens.pick("Phone keypad");
        settings.pause().stop().destroy();

        host.start();
        // The class name is the failure message, so a failure names whichever view came up
        // instead.
        assertTrue(host.keyboardView().getClass().getName(), host.keyboardView() instanceof Port12KeySIPView);
    }
}
