/*
 * Opens the add-word dialog activity with an empty intent, types a word into its field and
 * confirms. It then checks that the activity finishes and that the word store, read back through
 * XT9UDBHandler, holds just that word.
 */
package com.htc.android.htcime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.htc.android.htcime.ImeHost;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddWordDialogTest
{
    @Test
    public void addsAWordTheEngineThenKnows()
    {
        // The host is started but not kept.
        new ImeHost().start();
        AddWordDialog screen = Robolectric.buildActivity(AddWordDialog.class, new Intent()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        screen.mAWText.setText("Wugglet");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the finish and the save are done before the
        // checks.
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals("Wugglet", new XT9UDBHandler(RuntimeEnvironment.getApplication()).getWordAll());
    }
}
