/*
 * Stand-in for the device maker's framework class com.htc.widget.HtcAlertDialog (and its Builder),
 * which is not available on this host. It wraps android.app.AlertDialog: AlertDialog.Builder can
 * only create a plain AlertDialog, so the dialog and the builder here hold the Android ones and
 * forward the calls the app makes.
 */
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class HtcAlertDialog
{
    private final AlertDialog mDialog;

    HtcAlertDialog(AlertDialog dialog)
    {
        mDialog = dialog;
    }

    public Window getWindow()
    {
        return mDialog.getWindow();
    }

    public void show()
    {
        mDialog.show();
    }

    public void dismiss()
    {
        mDialog.dismiss();
    }

    public boolean isShowing()
    {
        return mDialog.isShowing();
    }

    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener)
    {
        mDialog.setButton(whichButton, text, listener);
    }

    public Button getButton(int whichButton)
    {
        return mDialog.getButton(whichButton);
    }

    public static class Builder
    {
        private final AlertDialog.Builder mBuilder;

        public Builder(Context context)
        {
            this(new AlertDialog.Builder(context));
        }

        public Builder(AlertDialog.Builder builder)
        {
            mBuilder = builder;
        }

        public AlertDialog.Builder getAlertDialogBuilder()
        {
            return mBuilder;
        }

        public Builder setTitle(CharSequence title)
        {
            mBuilder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message)
        {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setView(View view)
        {
            mBuilder.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            mBuilder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener)
        {
            mBuilder.setNeutralButton(textId, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            mBuilder.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener)
        {
            mBuilder.setOnKeyListener(listener);
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener)
        {
            mBuilder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public HtcAlertDialog create()
        {
            return new HtcAlertDialog(mBuilder.create());
        }

        public HtcAlertDialog show()
        {
            HtcAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
