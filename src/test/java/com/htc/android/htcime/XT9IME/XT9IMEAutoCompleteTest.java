package com.htc.android.htcime.XT9IME;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.util.IMESCReceiverTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XT9IMEAutoCompleteTest
{
    private ImeHost ime;

    @After
    public void end()
    {
        if (ime != null)
        {
            ime.destroy();
        }
    }

    @Test
    public void urlFieldCompletesAVisitedSiteAndSpaceCommitsIt() throws Exception
    {
        ime = new ImeHost();
        // The browser reports the visit while no keyboard shows, so the sites list is updated at once.
        IMESCReceiverTest.visit("www.zagat.com");
        ime.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        ime.type("zag");
        // The completion is shown in the field; space takes it without adding a space.
        assertEquals("zagat.com", ime.text());
        ime.type(" ");
        assertEquals("zagat.com", ime.text());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(ime.field.getText()));

        // A site of the seed list is completed, not corrected to a neighbouring-key word ("man").
        ime.field.setText("");
        ime.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ime.type("msn");
        assertEquals("msn.com", ime.text());
    }
}
