/*
 * Checks that a phone field gets the phone keypad and that typed digits reach the field as
 * entered.
 */
package com.htc.android.htcime.ezsip.phonesip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.htc.android.htcime.ImeHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phone field gets the phone keypad, whose digits go into the field. */
@RunWith(RobolectricTestRunner.class)
public class PortPhoneSIPViewTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        host.destroy();
    }

    @Test
    public void phoneFieldGetsPhoneKeypadAndItsDigits()
    {
        // The input type alone, TYPE_CLASS_PHONE, decides that PortPhoneSIPView is shown.
        host = new ImeHost().start(InputType.TYPE_CLASS_PHONE);
        assertTrue(host.keyboardView() instanceof PortPhoneSIPView);
        host.type("0123");
        assertEquals("0123", host.text());
    }
}
