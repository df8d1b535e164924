/*
 * Types into the recorder screen's field through the running keyboard and presses Done. It then
 * checks that the service's touch log is emptied and written to a single file in a single folder
 * under HTC_IME_Test on external storage.
 */
package com.htc.android.htcime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SipRecorderTest
{
    private ImeHost host;

    @After
    public void tearDown()
    {
        if (host != null)
            host.destroy();
    }

    @Test
    public void doneSavesTheRecordedTouchesThroughTheService() throws Exception
    {
        // The service names the log's folder after the device's build.
        ShadowSystemProperties.override("ro.build.description", "hostname-user 15 (TEST) release-keys");
        SipRecorder screen = Robolectric.buildActivity(SipRecorder.class).setup().get();
        EditText field = (EditText) screen.findViewById(R.id.sr_text);
        host = new ImeHost(field).start(field.getInputType());
        host.type("hi");

        screen.findViewById(R.id.sr_button_done).performClick();
        ImeHost.idle();

        // The log held in the service's shared data is empty once it has been saved.
        assertEquals(0, host.service.getShareData().mTSRLog.length());
        File dir = new File(Environment.getExternalStorageDirectory(), "HTC_IME_Test");
        File[] builds = dir.listFiles();
        // Exactly one build folder and one log file are expected, so no file from an earlier run
        // may be present.
        assertEquals(1, builds.length);
        File[] logs = builds[0].listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        // The log must hold a D record for h and a U record for i, with fields separated by a
        // comma and a tab.
        assertTrue(log, log.contains("D,\th,\t") && log.contains("U,\ti,\t"));
    }
}
