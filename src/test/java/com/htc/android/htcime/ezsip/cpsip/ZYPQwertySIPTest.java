package com.htc.android.htcime.ezsip.cpsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.util.SIPSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zhuyin on the portrait QWERTY keyboard (zy_pqwerty_sip). */
@RunWith(RobolectricTestRunner.class)
public class ZYPQwertySIPTest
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
    public void aZhuyinSyllableGivesItsCharacter()
    {
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_ZHUYIN);
        assertTrue(host.keyboardView() instanceof ZYPQwertySIP);

        host.type("ㄓㄨㄥ");
        host.touchCandidate("中");
        assertEquals("中", host.text());
    }
}
