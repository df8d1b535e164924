/*
 * Runs the same word list as a multi-delete screen. It reuses UDBEditor's onCreate and swaps in a
 * checkbox adapter through createAdapter. It then removes the add-word header, so list positions
 * equal mWordsAL indices, and shows a Done/Cancel toolbar. Each checkbox toggle, from a row click
 * or a direct click, adds or removes that position in mDeleteList. Done deletes every listed word
 * from the dictionary and closes the screen. Cancel closes it without changes, and the parent
 * editor reloads its list when it starts again.
 */
package com.htc.android.htcime.util;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.widget.HtcAdapterView;

import java.util.ArrayList;

public class UDBEditorMultiDel extends UDBEditor {

    final String TAG = getClass().getSimpleName();

    /**
     * Positions of checked rows in mWordsAL. It is created at the end of onCreate, after
     * super.onCreate has already built the adapter, which reads the list only when rows are drawn.
     */
    private ArrayList<Integer> mDeleteList;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mTitleBar.setTitle1(R.string.udb_editor_caption_multi_del);

        // for multiple delete
        mWordsLV.removeHeaderView(mHeaderView);
        mWordsLV.setOnItemClickListener(new HtcAdapterView.OnItemClickListener(){
            public void onItemClick(HtcAdapterView parent, View v, int position, long id) {
                CheckBox cb = (CheckBox)v.findViewById(R.id.delete);
                cb.setChecked(!cb.isChecked());
                if(cb.isChecked()) {
                    mDeleteList.add(position);
                }else {
                    // indexOf finds where the boxed position sits in the list, and remove then
                    // takes that index; calling remove(position) directly would use the position
                    // as an index instead.
                    mDeleteList.remove(mDeleteList.indexOf(position));
                }
            }
        });
        View cmd_bar = findViewById(R.id.htcUDBMultiDelToolbar);
        cmd_bar.setVisibility(View.VISIBLE);
        Button btn = (Button)cmd_bar.findViewById(R.id.DE_Done);
        btn.setText(R.string.DE_Done);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                removeWordsCommit();
                finish();
            }
        });
        btn = (Button)cmd_bar.findViewById(R.id.DE_Cancel);
        btn.setText(R.string.DE_Cancel);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
        mDeleteList = new ArrayList<Integer>(16);
    }

    /* (non-Javadoc)
     * @see com.htc.android.htcime.util.UDBEditor#onCreateOptionsMenu(android.view.Menu)
     * Do not create menu on this activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown, so the inherited delete item never
        // appears here.
        return false;
    }

    protected BaseAdapter createAdapter() {
        return new MultiDelAdapter(mWordsAL);
    }

    /**
     * Deletes each checked word by its mWordsAL index and skips any the dictionary refuses.
     * mWordsAL itself is left unchanged, so the indices stay valid through the loop. Backup is
     * notified once, and only if at least one deletion succeeded.
     */
    private void removeWordsCommit() {
        if(mDeleteList.size()==0) {
            return;
        }
        int del_count=0;
        for (int word_pos : mDeleteList) {
            String delWord = mWordsAL.get(word_pos).word;

            int ret_val = sXT9UDBHandler.delWord(delWord.toCharArray());
            if(ret_val != 0x0) {
                Log.w(TAG,  "[removeWordsCommit] user delete word#"+word_pos+":"+delWord+" (failed)");
                continue;
            }

            Log.i(TAG,  "[removeWordsCommit] user delete word#"+word_pos+":"+delWord);
            del_count++;

            // Cannot remove() at foreach-loop
        }
        if(del_count>0)
            HTCIMMData.sBackupManager.dataChanged();
    }

    /**
     * Overrides only getView, to show a selectable checkbox whose state comes from mDeleteList
     * instead of a delete button.
     */
    class MultiDelAdapter extends UDBEditor.EUAdapter {
        public MultiDelAdapter(ArrayList list) {
            super(list);
        }

        /**
         * load an adapter of UDB editor list items
         * @param position
         * @param convertView
         * @param parent
         * @return View row item ok
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A View is a part of "View Hierarchy" for UI
            if (convertView != null) {
                mLayout = (LinearLayout)convertView;
            } else {
                // The checkbox is made visible only on a fresh inflate; recycled rows were
                // inflated here and are already visible.
                mLayout = (LinearLayout)mInflater.inflate(R.layout.udb_entry, null);
                CheckBox cb = (CheckBox)mLayout.findViewById(R.id.delete);
                cb.setVisibility(View.VISIBLE);
            }
            UDBEntry udb_entry;
            try {
                udb_entry = (UDBEntry)mItems.get(position);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "[MultiDelAdapter.getView] get word array list failed. " + e.toString());
                return null;
            }
            final int positionId = position;
            {
                CheckBox cb = (CheckBox)mLayout.findViewById(R.id.delete);
                cb.setButtonDrawable(com.htc.internal.R.drawable.checkbox_multi_on);
                // Recycled rows keep the check state of the word they showed before, so the state
                // is reset from mDeleteList for this position.
                cb.setChecked(mDeleteList.contains(positionId));
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The click has already toggled the box, so its new state decides whether
                        // the position is added or removed.
                        if(cb.isChecked()) {
                            mDeleteList.add(positionId);
                        }else {
                            mDeleteList.remove(mDeleteList.indexOf(positionId));
                        }
                    }
                });
                TextView word = (TextView)mLayout.findViewById(R.id.word);
                word.setText(udb_entry.word);
            }
            mLayout.setTag(new HtcSimpleSeparable("notHeader"));
            return mLayout;
        }
    }
}
