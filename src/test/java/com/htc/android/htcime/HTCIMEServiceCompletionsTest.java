package com.htc.android.htcime;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.text.InputType;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTCIMEServiceCompletionsTest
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
    public void editorCompletionsAreShownAndAPickCommitsIt()
    {
        // An editor that takes a committed completion as its text, as an auto-complete field does.
        EditText field = new EditText(RuntimeEnvironment.getApplication())
        {
            @Override
            public void onCommitCompletion(CompletionInfo completion)
            {
                setText(completion.getText());
            }
        };
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        ime = new ImeHost(field).start(type);
        // The service shows the editor's completions in full-screen (landscape) mode.
        ime.rotate(Configuration.ORIENTATION_LANDSCAPE);
        ime.start(type);
        try
        {
            ime.service.showWindow(true);
        }
        catch (IllegalStateException e)
        {
            // no window token under the host; the window is prepared and its views started
        }
        ime.layout();

        ime.service.onDisplayCompletions(new CompletionInfo[] {new CompletionInfo(1, 0, "Paris"), new CompletionInfo(2, 1, "Prague")});
        assertEquals(java.util.Arrays.asList("Paris", "Prague"), ime.candidates());
        ime.touchCandidate("Prague");
        assertEquals("Prague", ime.text());
    }

    @Test
    public void fieldOptionsForThisKeyboardWithoutAValueStillLetItType()
    {
        ime = new ImeHost();
        // The list position option with no colon after the package, then with no number after '#'.
        for (String options : new String[] {"com.htc.android.htcime", "com.htc.android.htcime:WCLPOSY#top"})
        {
            ime.field.setPrivateImeOptions(options);
            ime.start();
            ime.type("hi");
            assertEquals("hi", ime.text());
        }
    }
}
