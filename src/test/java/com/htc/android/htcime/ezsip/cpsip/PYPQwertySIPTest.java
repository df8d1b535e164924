/*
 * Checks Pinyin input on the portrait QWERTY keyboard from several sides. A typed syllable offers
 * characters, and touching one commits it and ends composing. After a commit, follow-up phrase
 * characters are offered. The fuzzy z/zh setting takes effect after a restart. An out-of-range
 * list index sent as an internal key is ignored.
 */
package com.htc.android.htcime.ezsip.cpsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.inputmethod.BaseInputConnection;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.SIPSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pinyin on the portrait QWERTY keyboard (py_pqwerty_sip). */
@RunWith(RobolectricTestRunner.class)
public class PYPQwertySIPTest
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
    public void aSyllableOffersItsCharactersAndTouchingOneCommitsIt()
    {
        // Pinyin is enabled with Latin and made the default Chinese keyboard, so input starts on
        // PYPQwertySIP.
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_PINYIN);
        assertTrue(host.keyboardView() instanceof PYPQwertySIP);

        host.type("zhong");
        assertTrue(host.candidates().toString(), host.candidates().contains("中"));

        host.touchCandidate("中");
        assertEquals("中", host.text());
        // A composing span start of -1 means no composing text is left after the commit.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.field.getText()));
    }

    @Test
    public void aCommitIsFollowedByPhrasesThatGoWithIt()
    {
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_PINYIN);
        host.type("zhong");
        host.touchCandidate("中");

        // Without typing anything more, the list now holds characters that follow 中, so 国 can be
        // touched straight away.
        assertTrue(host.candidates().toString(), host.candidates().contains("国"));
        host.touchCandidate("国");
        assertEquals("中国", host.text());
    }

    @Test
    public void theFuzzyZZhSettingLetsZStandForZh()
    {
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_PINYIN);
        host.type("zong");
        // Without the fuzzy setting, "zong" is a different syllable and does not reach 中.
        assertFalse(host.candidates().contains("中"));

        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getString(R.string.cp_keyboard_pinyin_mohu_Z_ZH), true).commit();
        // The host is started again so the service reads the changed setting.
        host.start();
        host.type("zong");
        assertTrue(host.candidates().toString(), host.candidates().contains("中"));
    }

    @Test
    public void selectingPastTheLastCandidateKeepsTheSyllable()
    {
        host = ChineseKeyboards.start(SIPSwitcher.SIP_SHIFT_PINYIN);
        host.type("zhong");
        // A tapped list index (FN 18) one past the last candidate is ignored.
        Object info = ImeHost.read(HTCIMMData.mCurrIM, "mHTCIMEInfo");
        // List indexes run from 0 to count - 1, so the count itself is one past the last entry:
        // with 5 candidates the event is 0x7120000 | 5 = 0x7120005.
        host.service.sendInternalKeyEvent(0x7120000 | (Integer) ImeHost.read(info, "mCandsCount"));
        // The syllable is still open, so this key commits the first candidate and then its own
        // character, giving "中，".
        host.tap(host.keyCode('\uff0c'));
        assertEquals("中，", host.text());
    }
}
