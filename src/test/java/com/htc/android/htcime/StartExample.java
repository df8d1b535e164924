package com.htc.android.htcime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the input method in its host, types the word given as -Dtext=... (default "hello") on the
 * keyboard, touches a candidate, prints the field and the candidate list and saves target/keyboard.png.
 * Run: mvn -B test -Dtest=StartExample -Dtext=hello
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void run() throws Exception
    {
        String text = System.getProperty("text", "hello");
        ImeHost host = new ImeHost().start();
        host.type(text);
        System.out.println("typed:      " + text);
        System.out.println("field:      \"" + host.text() + "\"");
        System.out.println("candidates: " + host.candidates());
        save(host, new File("target/keyboard.png"));
        if (!host.candidates().isEmpty())
        {
            String pick = host.candidates().contains(text) ? text : host.candidates().get(0);
            host.touchCandidate(pick);
            System.out.println("touched:    " + pick);
            System.out.println("field:      \"" + host.text() + "\"");
            System.out.println("candidates: " + host.candidates());
        }
        host.destroy();
    }

    /** The candidate bar above the keyboard, drawn as the screen shows them. */
    private static void save(ImeHost host, File png) throws Exception
    {
        View bar = host.candidateBar();
        View keys = host.inputView;
        int w = Math.max(bar.getWidth(), keys.getWidth());
        Bitmap b = Bitmap.createBitmap(w, bar.getHeight() + keys.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        bar.draw(c);
        c.translate(0, bar.getHeight());
        keys.draw(c);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved:      " + png.getPath());
    }
}
