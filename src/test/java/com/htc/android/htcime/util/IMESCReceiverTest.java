/*
 * Sends the browser's visited-site broadcast and reads the site list file the keyboard writes, as
 * UTF-16LE lines split by CRLF. While the keyboard shows, only the seed list is written and new
 * sites wait. Hiding the window and advancing the main looper writes them, with the latest site
 * last. A broadcast with no site array writes no file. visit, sites and sitesFile are public
 * static helpers for this.
 */
package com.htc.android.htcime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.htc.android.htcime.ImeHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IMESCReceiverTest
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

    /** The list file in the application's db folder. */
    public static File sitesFile()
    {
        // Mode 0 is private, and getDir creates the folder when it is missing.
        return new File(RuntimeEnvironment.getApplication().getDir("db", 0), "mdb_top_website");
    }

    @Test
    public void visitedSiteLandsInTheListOnceTheKeyboardHides() throws Exception
    {
        ime = new ImeHost().start();
        visit("www.zagat.com");
        // The seed list is in place at once; the new site waits while the keyboard shows.
        assertTrue(sites().contains("www.google.com"));
        assertFalse(sites().contains("www.zagat.com"));

        ime.service.hideWindow();
        // Five simulated seconds let the delayed write run after the window hides.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        List<String> sites = sites();
        assertEquals("www.zagat.com", sites.get(sites.size() - 1));
        assertTrue(sites.contains("www.google.com"));
    }

    @Test
    public void aSiteVisitedWhileTheFirstWaitsIsWrittenToo() throws Exception
    {
        ime = new ImeHost().start();
        visit("www.zagat.com");
        visit("www.quorbex.com");
        ImeHost.idle();

        ime.service.hideWindow();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The looper is advanced twice, ten simulated seconds in all, before both sites are
        // checked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(sites().containsAll(Arrays.asList("www.zagat.com", "www.quorbex.com")));
    }

    @Test
    public void broadcastWithoutSitesIsIgnored()
    {
        Intent intent = new Intent("android.intent.action.UPDATE_MDB_FROM_BROWSER").putExtra("action", "add");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ImeHost.idle();
        assertFalse(sitesFile().exists());
    }

    /** The browser's broadcast of a visited site; returns once the list file is there. */
    public static void visit(String site) throws InterruptedException
    {
        Intent intent = new Intent("android.intent.action.UPDATE_MDB_FROM_BROWSER").putExtra("action", "add");
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra("add_urls", new String[] {site}));
        // Waits at most 200 rounds of 10 ms, about 2 s, for the file to appear. Once the file
        // exists, later visits return at once.
        for (int i = 0; i < 200 && !sitesFile().exists(); i++)
        {
            Thread.sleep(10);
            ImeHost.idle();
        }
    }

    /** The list as the engine reads it: UTF-16LE lines ending in CRLF. */
    public static List<String> sites() throws java.io.IOException
    {
        // Reads the whole file. A trailing CRLF leaves no empty last element, because split drops
        // trailing empty strings.
        return Arrays.asList(new String(Files.readAllBytes(sitesFile().toPath()), StandardCharsets.UTF_16LE).split("\r\n"));
    }
}
