/*
 * Checks the hardware-keyboard path from start to screen. With a QWERTY keyboard reported as
 * exposed, the service picks HWKBinput as its current input. Three hardware key presses then
 * compose "hel" in the field, and the candidate strip shows the typed word followed by the
 * engine's completions. The drawn candidate strings are read back from the word list's private
 * draw entries, so the check covers what is painted and not only what the engine returned.
 */
package com.htc.android.htcime.ezsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.ui.FullWCL;
import com.htc.android.htcime.ui.SimpleWCL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HWKBinputTest
{
    @Test
    public void aHardwareKeyTypesThroughTheInputMethodAndShowsCandidates() throws Exception
    {
        // A hardware QWERTY keyboard that is out
        RuntimeEnvironment.setQualifiers("+keysexposed-qwerty");
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The qualifier alone is not relied on: a copy of the current configuration gets
        // hardKeyboardHidden set to NO and is pushed back into the Resources, so any reader of
        // that field sees the keyboard as out.
        Configuration c = new Configuration(res.getConfiguration());
        c.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        res.updateConfiguration(c, res.getDisplayMetrics());

        // The host is started only after the configuration change, so the service picks its input
        // method from the hardware-keyboard state.
        ImeHost host = new ImeHost().start();
        try
        {
            assertTrue(host.service.getShareData().mCurrSIP instanceof HWKBinput);
            for (int code : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_L})
            {
                // Each code goes through the hardware key route, not through a touch on the
                // on-screen keyboard.
                host.hardKey(code);
            }
            assertEquals("hel", host.text());

            // The candidate frame is a private field, reached by reflection through ImeHost.read.
            View frame = (View) ImeHost.read(host.service, "mCandidatesFrame");
            assertEquals(View.VISIBLE, frame.getVisibility());
            FullWCL strip = (FullWCL) ImeHost.read(host.service, "mWCList");
            SimpleWCL words = (SimpleWCL) strip.findViewById(com.htc.android.htcime.R.id.wcv);
            // The word list is framed before its candDraws array is read. Only the first
            // getCandsSize() entries of that array are then taken as the shown candidates.
            ImeHost.frame(words);
            List<String> shown = new ArrayList<String>();
            Object[] drawn = (Object[]) ImeHost.read(words, "candDraws");
            for (int i = 0; i < words.getCandsSize(); i++)
            {
                shown.add((String) ImeHost.read(drawn[i], "mCandStr"));
            }
            // the word typed, then the engine's completions of it (the completed part marked <...>)
            assertEquals("hel", shown.get(0));
            // The whole list is the failure message, so a missing completion shows what was
            // offered instead.
            assertTrue(shown.toString(), shown.contains("hel<lo>"));
        }
        finally
        {
            host.destroy();
        }
    }
}
