/*
 * Checks stroke input: with stroke as the default Chinese keyboard, StrokePQwertySIP is shown.
 * Four stroke keys typed in order put 中 first in the list, and touching it commits it.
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

/** Stroke input on the portrait QWERTY keyboard (stroke_pqwerty_sip). */
@RunWith(RobolectricTestRunner.class)
public class StrokePQwertySIPTest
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
    public void aStrokeSequenceGivesItsCharacter()
    {
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_STROKE);
        assertTrue(host.keyboardView() instanceof StrokePQwertySIP);

        // Stroke keys are found by their stroke labels, and the order of the four matters to the
        // lookup.
        host.type("丨乛一丨");
        assertEquals("中", host.candidates().get(0));
        host.touchCandidate("中");
        assertEquals("中", host.text());
    }
}
