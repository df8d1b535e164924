/*
 * Checks the width switch on the Chinese symbol keyboard. The symbol keyboard is opened from
 * Pinyin and starts with full-width symbols in a plain text field. A full-width mark is tapped,
 * the width is switched, and the half-width mark is tapped, so both land in the field.
 */
package com.htc.android.htcime.ezsip.cpsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.util.SIPSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Chinese QWERTY symbol keyboard (cp_qwe_symbol_sip, cp_qwe_full_symbol_sip), opened from Pinyin. */
@RunWith(RobolectricTestRunner.class)
public class CPPortQweSymSIPViewTest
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
    public void theWidthKeySwitchesBetweenFullAndHalfWidthSymbols()
    {
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_PINYIN);
        // The key with code -2 opens the symbol keyboard from Pinyin, as the assertion below
        // shows.
        host.tap(host.keyCode(-2));
        assertTrue(host.keyboardView() instanceof CPPortQweSymSIPView);

        // In a plain text field it opens with the full-width symbols.
        host.tap(host.key("！"));
        // Code -55 switches to the half-width set, which is why a plain "!" key can be found next.
        host.tap(host.keyCode(-55));
        host.tap(host.key("!"));
        assertEquals("！!", host.text());
    }
}
