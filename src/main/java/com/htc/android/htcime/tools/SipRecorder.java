/*
 * An activity showing a single text field set to a custom text input type, which sends a done
 * broadcast and closes when the user taps the done button, presses the CALL key, or a
 * close-system-dialogs broadcast arrives. The receiver for that broadcast is registered in
 * onCreate and unregistered in onDestroy. The layout is rebuilt on every resume.
 */
package com.htc.android.htcime.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.htc.android.htcime.R;

public class SipRecorder extends Activity {
    private final String TAG = "SipRecorder";
    private final boolean DEBUG = false;

    /**
     * Added into the variation bits of the input type built in editTextSetup.
     */
    public final static int CONTENT_TEXT_VARIATION_HTC_TOOL_SIP_RECORDER = 0x00000960;
    protected EditText mSRText = null;
    private Button mSRDoneBtn = null;

	/**
	 * Stays non-null after the first registration, so a second call to receiverRegister does
	 * nothing.
	 */
	private BroadcastReceiver mHomePressedIntentReceiver = null;
	private IntentFilter mHomePressedFilter = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        receiverRegister();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setContentView runs on each resume, replacing any views and text left from an earlier
        // resume.
        editTextSetup();
    }

    @Override
    public void onDestroy() {
        receiverUnRegister();
        super.onDestroy();
    }

    protected void editTextSetup() {
        setContentView(R.layout.sip_recorder);
        mSRDoneBtn = (Button)findViewById(R.id.sr_button_done);
        mSRDoneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(v == mSRDoneBtn) {
                    sipRecorderDone();
                    finish();
                }

            }
         });

        // For sip recorder, the input type is TYPE_CLASS_TEXT with the
        // sip recorder variation (0x960) and the flags 0x30000, i.e. 0x30961
        mSRText = (EditText)findViewById(R.id.sr_text);
        // Addition gives the same result as a bitwise OR here because the class, the variation and
        // the flags occupy separate bits.
        mSRText.setInputType(
            InputType.TYPE_CLASS_TEXT +
            CONTENT_TEXT_VARIATION_HTC_TOOL_SIP_RECORDER +
            0x00030000 );

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Unlike the other exit paths of the key handler, CALL also sends the done broadcast
        // before finishing.
        if(keyCode == KeyEvent.KEYCODE_CALL) {
            sipRecorderDone();
            finish();
            ret = false;
        }
        else if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
            // Do Nothing
        }
        else {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

	private void receiverRegister() {
        if (mHomePressedIntentReceiver == null) {
	        mHomePressedFilter = new IntentFilter();
	        mHomePressedFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	        // Configuration changes are received too, but onReceive acts only on
	        // close-system-dialogs.
	        mHomePressedFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

	        mHomePressedIntentReceiver = new BroadcastReceiver() {
	    		@Override
	        	public void onReceive(Context context, Intent intent) {
	    			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	                    sipRecorderDone();
	                    finish();
	    			}
	    		}
	    	};
	        // Registered on the base context, so unregistering has to use that same context.
	        getBaseContext().registerReceiver(mHomePressedIntentReceiver, mHomePressedFilter);
        }
	}

	private void receiverUnRegister() {
		getBaseContext().unregisterReceiver(mHomePressedIntentReceiver);
	}

    void sipRecorderDone() {
        // The broadcast carries only the action string, with no extras or typed text.
        sendBroadcast(new Intent("com.htc.android.htcime.SIP_RECORDER_DONE"));
    }
}
