/*
 * Checks Cangjie input: with Cangjie as the default Chinese keyboard, the CJPQwertySIP view is
 * shown. Typing two radical keys offers a character, and touching it commits.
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

/** Cangjie on the portrait QWERTY keyboard (cj_pqwerty_sip). */
@RunWith(RobolectricTestRunner.class)
public class CJPQwertySIPTest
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
    public void aCangjieCodeGivesItsCharacter()
    {
        // Latin and Cangjie are enabled and Cangjie is made the default, so input starts on it.
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_CANGJIE);
        assertTrue(host.keyboardView() instanceof CJPQwertySIP);

        // The radicals are typed by key label; they stay as a code until a candidate is touched.
        host.type("日月");
        host.touchCandidate("明");
        assertEquals("明", host.text());
    }
}
