/*
 * Types a sentence into the scan screen and touches its add button. It then checks that the
 * capitalised names from the sentence are in the user word store. Once the keyboard is started,
 * typing the start of one name must offer the whole word as a candidate.
 */
package com.htc.android.htcime.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanForCustomWordTestTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        if (host != null)
            host.destroy();
    }

    @Test
    public void scannedWordsBecomeUserWords()
    {
        // The host is created here but started only at the end, after the words are stored.
        host = new ImeHost();
        ScanForCustomWordTest screen = Robolectric.buildActivity(ScanForCustomWordTest.class).setup().get();
        ((EditText) screen.findViewById(R.id.aw_word)).setText("Zorblax met Quindlewick near the glimmerfen");
        View add = screen.findViewById(R.id.aw_add);
        ImeHost.touch(add, add.getWidth() / 2, add.getHeight() / 2, 10);

        // getWordAll joins the stored words with |, so splitting on the escaped bar gives the
        // list.
        java.util.List<String> words = Arrays.asList(new XT9UDBHandler(screen).getWordAll().split("\\|"));
        assertTrue(words.toString(), words.contains("Zorblax") && words.contains("Quindlewick"));

        // and the new word is predicted
        host.start();
        host.type("Quindl");
        assertTrue(host.candidates().toString(), host.candidates().contains("Quindlewick"));
    }
}
