/*
 * Finds the voice key among the keys of a started ImeHost and activates it. Robolectric's
 * ShadowSpeechRecognizer then confirms that a recognizer was created with a speech-recognition
 * intent, and that once results are fed back, the host's text equals the first of them. The host
 * is kept in a field so the @After method destroys it even when an assertion fails.
 */
package com.htc.android.htcime.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.ezsip.Keyboard;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The voice key of the keyboard: listening starts, and the best result lands in the field. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest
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
    public void voiceKeyListensAndTheResultLandsInTheField()
    {
        host = new ImeHost().start();
        Keyboard.Key voice = null;
        // Each match overwrites voice, so if both codes are present the later key in the list is
        // used.
        for (Keyboard.Key k : host.keyboardView().getKeyboard().getKeys())
        {
            if (k.codes[0] == -23 || k.codes[0] == -24)
            {
                voice = k;
            }
        }
        assertNotNull("voice key offered", voice);
        if (voice.codes[0] == -23)
        {
            host.tap(voice);
        }
        else
        {
            host.press(voice, 1000);    // the language key starts voice input on a long press
        }

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("listening", recognizer);
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadow.getLastRecognizerIntent().getAction());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<String>(Arrays.asList("hello world", "yellow world")));
        // Two alternatives are delivered, and only the first is expected in the field.
        shadow.triggerOnResults(results);
        // Runs pending work so the result reaches the field before the text is read.
        ImeHost.idle();

        assertEquals("hello world", host.text());
    }
}
