package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The keyboard language, as the settings store it (the language and the languages enabled in the
 * switch list), picks the layout and the engine's word list.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardLanguageTest
{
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
        host.start();
    }

    @Test
    public void germanLayoutTypesGermanWord()
    {
        startIn(2);
        assertEquals(R.xml.qwerty_de, host.keyboardView().getKeyboard().mXmlID);
        host.type("fur ");
        assertEquals("für ", host.text());
    }

    @Test
    public void russianLayoutTypesCyrillic()
    {
        startIn(6);
        host.tap(host.key("д"));
        host.tap(host.key("а"));
        host.tap(host.keyCode(Keyboard.KEYCODE_SPACE));
        assertEquals("да ", host.text());
    }
}
