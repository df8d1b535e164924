/*
 * Activity that shows a dialog with one edit field for adding a new word or editing an existing
 * one, and hands the result to the IME. onCreate looks up the running HTCIMEService and registers
 * a receiver that finishes the activity on close-system-dialogs or configuration-changed
 * broadcasts. onResume first reads the intent extras, then builds the dialog, whose title and
 * prefilled text depend on those extras. OK or Enter calls submitWord, which either sends an
 * add-word command to the service or broadcasts an edit; Cancel, Back, Menu and Call show a cancel
 * toast, and every one of these paths finishes the activity.
 */
package com.htc.android.htcime.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9AddWordFilter;
import com.htc.widget.HtcAlertDialog;

public class AddWordDialog extends Activity {
    final private String TAG = "AddWordDialog";
    final private boolean DEBUG = false;

    private HtcAlertDialog mDialog = null;
    protected EditText mAWText = null;
    private boolean mIsEditMode = false;
    /**
     * Defaults -1 and -2 match the fallbacks in getExtraValue; submitWord treats that exact pair
     * as a request to add a new word.
     */
    private int  mMyEditTicket = -1;
    private int  mEditWordPos  = -2;
    /**
     * Never null after getExtraValue, which swaps a missing extra for an empty string.
     */
    private String mOrgWord = null;
    private boolean mFromMenu = false;
    private int mOrientation = 0;
    private HTCIMEService mHTCIME = null;
    
    private IntentFilter mHomePressedFilter;
    private BroadcastReceiver mHomePressedIntentReceiver;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // May be null; submitWord then skips the add and only logs a warning.
        mHTCIME = HTCIMEService.peekInstance();
        // Registered here and released in onDestroy, so the receiver lives as long as the
        // activity.
        receiverRegister();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Extras must be read before the dialog is built, because its title, its prefilled text
        // and the later submit all use the fields set here.
        getExtraValue();
        keyboardTypeLayoutCheck();
    }

    @Override
    public void onDestroy(){
        // The dialog is built on this activity, so it is dismissed before the activity goes away.
        if(mDialog!=null)
            mDialog.dismiss();
        receiverUnRegister();
        super.onDestroy();
    }

    /**
     * Called on every resume, so it creates a fresh edit field and dialog each time, replacing any
     * earlier one. With no launch intent it logs an error and finishes instead.
     */
    protected void keyboardTypeLayoutCheck(){
        Intent i = getIntent();
        if( i!=null ){
            int xt9KeyTypeValue = 2305;
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // an empty container in place of the old framework layout preference_dialog_edittext
            ViewGroup dView = new FrameLayout(this);
            if( dView==null ){
                Log.e(TAG,"[keyboardTypeLayoutCheck] Error occur while inflate com.android.internal.R.layout.preference_dialog_edittext");
                finish();
            }
            mAWText = new EditText(this);
            mAWText.setInputType(xt9KeyTypeValue);

            // Filters run in order: input is first cut to at most 64 characters, then passed
            // through XT9AddWordFilter.
            InputFilter[] fArray = { new InputFilter.LengthFilter(64), new XT9AddWordFilter() };
            mAWText.setFilters(fArray);

            // The container holds only the single edit field.
            dView.removeAllViews();
            dView.addView(mAWText);

            String titleStr;
            // In edit mode the field starts with the word being edited; in add mode it starts
            // empty.
            if( mIsEditMode ){
                titleStr = getString( R.string.udb_edit_window_note);
                mAWText.setText( mOrgWord );
            }else{
                titleStr = getString( R.string.aw_insert);
            }

            // Only one dialog is kept: the one from a previous resume is dismissed before the new
            // one replaces it.
            if( mDialog!=null )
                mDialog.dismiss();
            mDialog = new HtcAlertDialog.Builder(this)
                                    .setTitle(titleStr)
                                    .setView(dView)
                                    .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // submitWord reads the edit field, so it runs before
                                                // finish.
                                                submitWord();
                                                finish();
                                            }
                                        })
                                    .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                if( mIsEditMode )
                                                    showToast( getResources().getString( R.string.udb_popup_msg_cancel ) );
                                                else
                                                    showToast( getResources().getString( R.string.aw_popup_msg_cancel ) );
                                                finish();
                                            }
                                        })
                                    .setOnKeyListener( new DialogInterface.OnKeyListener(){
                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                                            boolean result = false;
                                            switch (event.getAction())
                                            {
                                                case KeyEvent.ACTION_DOWN:
                                                    result = onKeyDown(keyCode, event);
                                                    break;
                                                case KeyEvent.ACTION_UP:
                                                    result = onKeyUp(keyCode, event);
                                                    break;
                                            }
                                            return result;
                                        }
                                     })
                                    .show();
        }else{
            Log.e(TAG,"[keyboardTypeLayoutCheck] Can't get intent");
            finish();
        }
        // The IME passes 0 for portrait, anything else for landscape
        if(mOrientation == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Acts on key release: Enter submits like the OK button, Back, Menu and Call cancel like the
     * Cancel button, and Search is consumed so it does nothing; other keys fall through to the
     * default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean rtn = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
            submitWord();
            finish();
            rtn = true;
            break;
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_CALL:
            if(mIsEditMode)
                showToast(getResources().getString(R.string.udb_popup_msg_cancel));
            else
                showToast(getResources().getString(R.string.aw_popup_msg_cancel));
            finish();
            rtn = true;
            break;
        case KeyEvent.KEYCODE_SEARCH:
            rtn = true;
            break;
        default:
            rtn = super.onKeyUp(keyCode, event);
        }
        return rtn;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search is consumed on press as well as on release, so neither half of the key reaches
        // the default handler.
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chooses its path from the raw ticket and position, not from mIsEditMode: only the pair -1
     * and -2 (no extras) adds a word through the service's private command, while any other pair,
     * for example ticket 4 and position 0, broadcasts an editWord intent with ticket, position,
     * original word and the field's new text.
     */
    protected void submitWord(){
        if( mMyEditTicket==-1 && mEditWordPos==-2 ){
            Bundle bData = new Bundle();
            bData.putString( "WORD", mAWText.getText().toString());
            if( mHTCIME != null ) {
                mHTCIME.onAppPrivateCommand("addwordforxt9", bData);
                // The completion toast appears only when the command was actually handed to the
                // service.
                showToast( getResources().getString( R.string.aw_popup_msg_add_complete ) );
            }
            else {
                Log.w(TAG," mHTCIME is null. Ignore new word insert.");
            }
        }else{
            Intent i = new Intent("editWord",null);
            if( i!=null ){
                i.putExtra( "editTicket",  mMyEditTicket );
                i.putExtra( "wordPos",     mEditWordPos  );
                i.putExtra( "orgWord",     mOrgWord      );
                i.putExtra( "newWord",     mAWText.getText().toString() );
                sendBroadcast(i);
            }
        }
    }

    private void showToast(String str){
        Toast toast;
        toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Fills every field from the launch intent, using -1, -2, null, false and 0 as fallbacks, and
     * then derives mIsEditMode.
     */
    private void getExtraValue(){
        Intent i = getIntent();
        mMyEditTicket = i.getIntExtra( "editTicket", -1 );
        mEditWordPos  = i.getIntExtra( "wordPos",    -2 );
        mOrgWord      = i.getStringExtra( "orgWord" );
        mFromMenu     = i.getBooleanExtra( "fromMenu", false );
        mOrientation  = i.getIntExtra( "orientation", 0 );
        if( mOrgWord == null )
            mOrgWord = new String();
        // Edit mode needs all three: a ticket other than -1, a position of 0 or more, and a
        // non-empty original word; ticket 3, position 0 and word "hello" gives edit mode, while
        // the same with position -2 gives add mode.
        if( mMyEditTicket!=-1 && mEditWordPos >=0 && mOrgWord.length()>0 )
            mIsEditMode = true;
        else
            mIsEditMode = false;
    }

    private void receiverRegister() {
        // The null check keeps a second call from registering another receiver.
        if (mHomePressedIntentReceiver == null) {
            mHomePressedFilter = new IntentFilter();
            mHomePressedFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mHomePressedFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            mHomePressedIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Either broadcast closes the activity, so pressing Home or a configuration
                    // change ends the dialog rather than leaving it open.
                    if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) || 
                           intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                        finish();
                    }
                }
            };
            // Registered on the base context; receiverUnRegister uses the same context to release
            // it.
            getBaseContext().registerReceiver(mHomePressedIntentReceiver, mHomePressedFilter);
        }
    }
    
    private void receiverUnRegister() {
        getBaseContext().unregisterReceiver(mHomePressedIntentReceiver);
    }  
}
