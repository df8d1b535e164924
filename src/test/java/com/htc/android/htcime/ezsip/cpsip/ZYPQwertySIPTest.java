/*
 * Checks Zhuyin input on two keyboards. On the QWERTY layout, three symbol keys give a syllable
 * whose character is committed by touch. On the 12-key pad, ambiguous group keys plus the tone key
 * fill the spelling keys above the pad. Picking a toned spelling there narrows the candidates to
 * that tone.
 */
package com.htc.android.htcime.ezsip.cpsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.util.SIPSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Zhuyin on the portrait QWERTY (zy_pqwerty_sip) and 12-key (zy_p12_sip) keyboards. */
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
        // No keyboard-type preference is written here, so Zhuyin starts on its QWERTY view.
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_ZHUYIN);
        assertTrue(host.keyboardView() instanceof ZYPQwertySIP);

        host.type("ㄓㄨㄥ");
        host.touchCandidate("中");
        assertEquals("中", host.text());
    }

    /** On the 12-key keyboard (zy_p12_sip) the spelling keys above the pad list the spellings. */
    @Test
    public void theToneKeyOffersTonedSpellingsAndAPickedOneNarrowsTheCandidates()
    {
        // Keyboard type "1" is written before start, so Zhuyin opens on its 12-key view.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keyboard_types", "1").putInt("MODIFIED", 1).commit();
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_ZHUYIN);
        assertTrue(host.keyboardView() instanceof ZYP12SIP);
        // Each key is named by its whole group label, and the last one is the tone key.
        for (String key : new String[] { "ㄓㄔㄕㄖ", "ㄧㄨㄩ", "ㄢㄣㄤㄥㄦ", "ˉˊˇˋ˙" })
        {
            host.tap(host.key(key));
        }

        // The spelling key named "ㄓㄨㄥˇ" carries the third tone, so candidates of other tones drop
        // out.
        host.tap(host.key("ㄓㄨㄥˇ"));
        assertTrue(host.candidates().toString(), host.candidates().contains("種"));
        // 中 has the same letters but not this tone, so its absence shows the list was narrowed.
        assertFalse(host.candidates().toString(), host.candidates().contains("中"));
        host.touchCandidate("種");
        assertEquals("種", host.text());
    }
}
