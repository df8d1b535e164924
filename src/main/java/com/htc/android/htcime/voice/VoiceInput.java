/*
 * Listens through the platform speech recogniser for a field captured beforehand, then commits the
 * first recognised string into that field's input connection. The recogniser is created on the
 * first startListening and kept for later starts until destroy releases it. This object registers
 * itself as the recogniser's listener, so the recogniser's callbacks come back here. mField is the
 * state shared between a start and its callbacks: startListening sets it, and onResults, onError,
 * cancel and destroy clear it, so a result arriving after any of these commits nothing.
 */
package com.htc.android.htcime.voice;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.htc.android.htcime.HTCIMEService;

import java.util.ArrayList;

/**
 * Voice input of the voice keys: listens through the system speech recogniser and commits the
 * best result into the field it was started for.
 */
public class VoiceInput implements RecognitionListener
{
    private static final String TAG = "VoiceInput";

    private final HTCIMEService mService;
    private SpeechRecognizer mRecognizer;
    // The field of the running recognition, null when none runs
    private FieldContext mField;

    public VoiceInput(HTCIMEService service)
    {
        mService = service;
    }

    public void startListening(FieldContext context)
    {
        // Made once and reused, so repeated starts keep this same listener.
        if (mRecognizer == null)
        {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(mService);
            mRecognizer.setRecognitionListener(this);
        }
        // Set before the request so the callbacks find their target; a new start replaces an
        // earlier field.
        mField = context;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mService.getPackageName());
        mRecognizer.startListening(intent);
    }

    /** Stops listening; nothing is committed. */
    public void cancel()
    {
        if (mRecognizer != null)
        {
            mRecognizer.cancel();
        }
        mField = null;
    }

    /** Releases the recogniser. */
    public void destroy()
    {
        if (mRecognizer != null)
        {
            mRecognizer.destroy();
            mRecognizer = null;
        }
        mField = null;
    }

    @Override
    public void onResults(Bundle results)
    {
        // The field is read and cleared before any check, so a recognition commits at most once.
        FieldContext field = mField;
        mField = null;
        ArrayList<String> texts = (results == null) ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Nothing is committed when no field is set (cancelled or never started), the field has no
        // connection, or no result list or text came back.
        if (field == null || field.mInputConnection == null || texts == null || texts.isEmpty())
        {
            return;
        }
        // A cursor position of 1 leaves the cursor after the committed text.
        field.mInputConnection.commitText(texts.get(0), 1);
    }

    @Override
    public void onError(int error)
    {
        Log.w(TAG, "recognition error " + error);
        // Clearing here drops any result that arrives late.
        mField = null;
    }

    @Override
    public void onReadyForSpeech(Bundle params)
    {
    }

    @Override
    public void onBeginningOfSpeech()
    {
    }

    @Override
    public void onRmsChanged(float rmsdB)
    {
    }

    @Override
    public void onBufferReceived(byte[] buffer)
    {
    }

    @Override
    public void onEndOfSpeech()
    {
    }

    @Override
    public void onPartialResults(Bundle partialResults)
    {
    }

    @Override
    public void onEvent(int eventType, Bundle params)
    {
    }
}
