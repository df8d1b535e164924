package com.htc.android.htcime.ui;

import android.content.Intent;
import android.text.InputFilter;

/**
 * Instead of saving the word, broadcasts the entered text under the "article" extra.
 */
public class ScanForCustomWordTest extends AddWord {
	@Override
	protected void keyboardTypeLayoutCheck() {
		super.keyboardTypeLayoutCheck();
		mAWText.setInputType(11);
		// An article keeps its blanks: the add-word filter that makes one word is not used here.
		mAWText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
	}
	@Override
	protected void submitWord()
	{
		Intent intent = new Intent("htc.android.intent.action.SCAN_FOR_CUSTOM_WORD");
		intent.putExtra("article", mAWText.getText().toString());
		sendBroadcast(intent);
	}
}
