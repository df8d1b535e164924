/*
 * Implements the user-dictionary editor screen: it reads every user word from the static
 * XT9UDBHandler, filters and sorts them into mWordsAL, and shows them in an HtcListView below a
 * fixed "add word" header row. Tapping the header or a word opens a separate add-word activity
 * with a random edit ticket. The result comes back as an "editWord" broadcast, which mReceiver
 * accepts only if its ticket matches mCurrEditWordTicket. It then commits the add, edit or delete
 * to the dictionary, notifies the BackupManager and refreshes the list. The two receivers are
 * registered in onStart and unregistered in onDestroy, and the search flag shared with the home
 * receiver decides whether closing system dialogs finishes the screen.
 */
package com.htc.android.htcime.util;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.util.XT9UDBHandler;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class UDBEditor extends Activity{

    final String TAG = getClass().getSimpleName();
    final boolean DEBUG = false;

    /**
     * Sentinel values for the "wordPos" extra: -1 asks for a new word, and -2 is the default when
     * the extra is missing, which falls outside the accepted range -1..size-1.
     */
    public static final int POS_FOR_INVALID = -2; // for "word_pos"
    public static final int POS_FOR_NEWWORD = -1; // for "word_pos"
    /**
     * 0 means no edit is pending, so the receiver ignores any broadcast while the ticket holds
     * this value.
     */
    public static final int NULL_TICKET    = 0; // Not editing any user word
    public static final int INVALID_TICKET = -1; // Error params
    /**
     * Ticket of the edit currently open in the add-word screen; a returned broadcast must carry
     * the same value to be applied.
     */
    int mCurrEditWordTicket = NULL_TICKET;
    private final SecureRandom mTicketRandom = new SecureRandom();

    ArrayList<UDBEntry> mWordsAL;
    HtcListView mWordsLV;
    BaseAdapter mWordsAD;
    Title1 mTitleBar;
    /**
     * Shared by every instance and by the UDBEditorMultiDel subclass; it is created once from the
     * application context and reused afterwards.
     */
    protected static XT9UDBHandler sXT9UDBHandler = null;
    boolean mFromMenu = false;

    LinearLayout mHeaderView;
    private Configuration currConfig = new Configuration();
    /**
     * Static so that it outlives the instance: onSearchRequested sets it to the class's simple
     * name, and the home receiver clears it instead of finishing once.
     */
    private static String sWhoReceiveSearchREQ = null; //if value is not null, receive search Intent
    private final String WhoAmI = getClass().getSimpleName();

    /**
     * Dictionary entries hidden from the list; extractFromUDB uses a case-insensitive binary
     * search on this array, so it must stay sorted ignoring case.
     */
    private static final String[] HTC_WORDS = new String[] {
        "could've", "dell", "dont", "het", "mal", "nous", "Plurk", "rotfl", "should've", "to-be", "would've"
    };

    private static final int MENUITEM_DEL = Menu.FIRST;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Keeps a copy of the starting configuration so that onConfigurationChanged can compare
        // old and new keyboard state.
        currConfig.updateFrom(getResources().getConfiguration());

        if (sXT9UDBHandler==null)
            sXT9UDBHandler = new XT9UDBHandler(getApplicationContext());

        if (HTCIMMData.sBackupManager==null)
            HTCIMMData.sBackupManager = new BackupManager(getBaseContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.udb_editor);
        // Must run before the list is built, because it sets mFromMenu, which is later forwarded
        // to the add-word screen.
        getExtraValue();

        mTitleBar = (Title1)findViewById(R.id.htcTitleBar);
        mTitleBar.setTitle1(R.string.udb_editor_caption);
        mWordsAL = new ArrayList<UDBEntry>();
        mWordsLV = (HtcListView)findViewById(R.id.word_list);
        mWordsLV.setVerticalScrollBarEnabled(true);
        mWordsLV.setFillEmpty(false);

        Drawable res_divider = getResources().getDrawable(R.drawable.udb_divider);
        mWordsLV.setDivider(res_divider);
        mHeaderView = (LinearLayout)getLayoutInflater().inflate(R.layout.udb_entry_newword, null);

        // Add the extra left padding taken from resources to the header view.
        int headerView_paddingLeft = getResources().getInteger(R.integer.UE_headerView_paddingLeft);
        mHeaderView.setPadding(
                mHeaderView.getPaddingLeft() + headerView_paddingLeft,
                mHeaderView.getPaddingTop(),
                mHeaderView.getPaddingRight(),
                mHeaderView.getPaddingBottom()
        );
        Button btn = (Button)mHeaderView.findViewById(R.id.add_word_btn);
        btn.setClickable(false);    // header view is also clickable, so let ListView to process even

        TextView tv = (TextView)mHeaderView.findViewById(R.id.add_word_tv);
        tv.setText(R.string.udb_board_add);
        // The tag marks the header row so that it can be told apart from word rows, which getView
        // tags "notHeader".
        mHeaderView.setTag(new HtcSimpleSeparable("isHeader"));
        mWordsLV.addHeaderView(mHeaderView);
        mWordsLV.setItemsCanFocus(true);    // can focus on the checkbox by keypad pressed
        mWordsLV.setOnItemClickListener(new HtcAdapterView.OnItemClickListener(){ // for re-edit a word when item clicked.
            public void onItemClick(HtcAdapterView parent, View v, int position, long id) {
                // Position 0 is the header row, so word rows are shifted by one; position 3 maps
                // to mWordsAL index 2, the index the receiver later checks against
                // mWordsAL.size().
                if(position == 0)
                    newWord();
                else
                    editWord(((UDBEntry)mWordsLV.getItemAtPosition(position)).word, position - 1);
            }
        });

        // Goes through the overridable createAdapter so that UDBEditorMultiDel can install its own
        // adapter on the same mWordsAL list.
        mWordsAD = createAdapter();
        mWordsLV.setAdapter(mWordsAD);

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only compares keyboard state when the screen was not opened from a menu; in either case
        // currConfig is updated afterwards to the new configuration.
        if(!mFromMenu) {
            if(currConfig.hardKeyboardHidden != newConfig.hardKeyboardHidden) {
                if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                }
            }
        }
        currConfig.updateFrom(newConfig);
    }

    @Override
    protected void onStart() {
        // The words are reloaded on every start, so changes made by another screen, such as the
        // multi-delete screen, show up when this one returns to the foreground.
        super.onStart();
        receiverRegister();
        extractFromUDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Both receivers are released together; if the first call throws, the second is
            // skipped and the error is only logged.
            unregisterReceiver(mReceiver);
            receiverUnRegisterHome();
        }catch(Exception ex){
            Log.e(TAG,  "[onPause] unregisterReceiver()!! " + ex);
        }
        super.onDestroy();
    }

    public boolean onSearchRequested() {
            startSearch(null, false , null, true);
            // Records that this class asked for search, so that the close-system-dialogs broadcast
            // triggered by the search UI does not finish the screen.
            sWhoReceiveSearchREQ = WhoAmI;
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     * Initialize the contents of the Activity's standard options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENUITEM_DEL, 0,
                R.string.udb_menu_item_del).setIcon(R.drawable.aw_ab_delete);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Delete is enabled only while at least one word is listed; a null or empty list disables
        // it.
        if( (mWordsAL!=null) && (mWordsAL.size()!=0)) {
            menu.findItem(MENUITEM_DEL).setEnabled(true);
        } else {
            menu.findItem(MENUITEM_DEL).setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // This method is called once the menu is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENUITEM_DEL:
                // Opens the multi-delete subclass as a separate screen; its deletions reach this
                // list when onStart reloads it.
                Intent i = new Intent(UDBEditor.this,
                                      UDBEditorMultiDel.class);
                startActivity(i);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Reads the "fromMenu" extra, which defaults to false. When it is set, the orientation is
     * locked to the current one: landscape stays landscape, and any other orientation becomes
     * portrait.
     */
    private void getExtraValue() {
        Intent intretn = getIntent() ;
        mFromMenu = intretn.getBooleanExtra("fromMenu", false);
        if (mFromMenu) {
            setRequestedOrientation(
                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected BaseAdapter createAdapter() {
       return new EUAdapter(mWordsAL);
    }

    private void newWord() {
        editWord("", POS_FOR_NEWWORD);
    }

    /**
     * Issues a fresh ticket for each edit, so a result from an earlier edit no longer matches. A
     * new word is sent as pos -1 with an empty orgWord. Landscape with no open hardware keyboard
     * opens the full-screen AddWord class; every other case opens AddWordDialog. The orientation
     * extra is 1 for landscape and 0 otherwise.
     */
    private void editWord(String orgWord, int pos) {
        mCurrEditWordTicket = nextEditTicket();

        String classname; int currOrientation;
        if( ((currOrientation=getResources().getConfiguration().orientation) == Configuration.ORIENTATION_LANDSCAPE) &&
            !isHardwareKBOpen() ) {
            classname = "com.htc.android.htcime.ui.AddWord";
        } else {
            classname = "com.htc.android.htcime.ui.AddWordDialog";
        }

        Intent intent = new Intent();
        intent.setClassName("com.htc.android.htcime", classname);
        intent.putExtra("editTicket", mCurrEditWordTicket);
        intent.putExtra("wordPos", pos);
        intent.putExtra("orgWord", orgWord);
        intent.putExtra("fromMenu", mFromMenu);
        intent.putExtra("orientation", (currOrientation==Configuration.ORIENTATION_LANDSCAPE)?1:0);

        startActivity(intent);
    }

    /**
     * Draws random ints until the value differs from both sentinels, so a real ticket can never be
     * mistaken for "no edit" (0) or for the receiver's missing-extra default (-1).
     */
    private int nextEditTicket() {
        int ticket;
        do {
            ticket = mTicketRandom.nextInt();
        } while (ticket == NULL_TICKET || ticket == INVALID_TICKET);
        return ticket;
    }

    /**
     * Rebuilds mWordsAL from scratch: it reads all words as one string, splits it with
     * UDBTools.parse, sorts it ignoring case and skips entries found in HTC_WORDS. It then tells
     * the adapter to redraw.
     */
    private void extractFromUDB() {
        // Buffer sized for the word count plus one, 64 chars per word.
        char   buff[] = new char[(sXT9UDBHandler.getWordCount()+1)*64 - 1];
        int    strLen = sXT9UDBHandler.getWordAll(buff);
        String wordList = new String(buff, 0, strLen);

        UDBEntry[] entries = UDBTools.parse(wordList);
        Arrays.sort(entries, 0, entries.length, new UDBTools.UDBEntryCmp());


        UDBTools.StringCmp sc = new UDBTools.StringCmp();
        mWordsAL.clear();
        for (int i=0; i<entries.length; i++) {
            // The case-insensitive comparator also hides entries such as "Dont" or "plurk".
            if (Arrays.binarySearch(HTC_WORDS, entries[i].word, sc) >= 0)
                continue;

            mWordsAL.add(entries[i]);
        }

        mWordsAD.notifyDataSetChanged();
    }

    /**
     * word_pos indexes mWordsAL, not the list view. The list entry is removed only after the
     * dictionary reports 0 (success). The list is then patched in place instead of reloaded, and
     * backup is told that the data changed.
     */
    private boolean removeWordCommit(int word_pos) {
        String delWord = mWordsAL.get(word_pos).word;

        int ret_val = sXT9UDBHandler.delWord(delWord.toCharArray());
        if(ret_val != 0x0) {
            Log.i(TAG,  "[removeWordCommit] user delete word#"+word_pos+":"+delWord+" (failed)");
            return false;
        }

        Log.i(TAG,  "[removeWordCommit] user delete word#"+word_pos+":"+delWord);
        mWordsAL.remove(word_pos); // it maybe not fast enough as expection when we have huge words
        mWordsAD.notifyDataSetChanged();
        HTCIMMData.sBackupManager.dataChanged();
        return true;
    }

    /**
     * An empty word counts as success and changes nothing. After a successful add, the whole list
     * is reloaded so the new word appears in sorted position and the filter is applied to it.
     */
    private boolean newWordCommit(String newWord) {
        if(newWord.length() == 0) {
            Log.i(TAG,  "[newWordCommit] New word content is empty.");
            return true;
        }

        Log.i(TAG,  "[newWordCommit] user add new word:"+newWord);

        int ret_val = sXT9UDBHandler.addWord(newWord.toCharArray(), newWord.length());

        if(ret_val != 0x0) {
            Log.w(TAG,  "[newWordCommit] user add new word:"+newWord+" (failed)");
            return false;
        }

        HTCIMMData.sBackupManager.dataChanged();

        showToast(getResources().getString(R.string.aw_popup_msg_add_complete));

        extractFromUDB();
        return true;
    }

    /**
     * Clearing the text of an existing word deletes it. Unchanged text returns true without
     * touching the dictionary. Otherwise the word is replaced, and on success the list is reloaded
     * so the new word is re-sorted.
     */
    private boolean editWordCommit(int word_pos, String oldWord, String newWord) {
        if(newWord.length() == 0) {
            if(removeWordCommit(word_pos)) {
                showToast(getResources().getString(R.string.udb_popup_msg_delete_complete));
                return true;
            } else {
                return false;
            }
        }

        if(oldWord.compareTo(newWord) == 0) {
            return true;
        }

        Log.i(TAG,  "[editWordCommit] user edit word#"+word_pos+":"+newWord+" (original:"+oldWord+")");
        int ret_val;

        // An edit is a delete of the old word followed by an add of the new one. The add is
        // attempted only if the delete returned 0. If the add fails, the old word is added back.
        ret_val = sXT9UDBHandler.delWord(oldWord.toCharArray());
        if(ret_val != 0x0) {
            Log.w(TAG,  "[editWordCommit] delete word:"+oldWord+" (failed)");
            return false;
        }

        ret_val = sXT9UDBHandler.addWord(newWord.toCharArray(), newWord.length());
        if(ret_val != 0x0) {
            Log.w(TAG,  "[editWordCommit] add word:"+newWord+" (failed)");
            // The result of this restore call is not checked, so if it also fails the old word is
            // simply gone.
            sXT9UDBHandler.addWord(oldWord.toCharArray(), oldWord.length());
            return false;
        }

        HTCIMMData.sBackupManager.dataChanged();

        showToast(getResources().getString(R.string.udb_popup_msg_edit_complete));

        extractFromUDB();
        return true;
    }

    private void receiverRegister() {
        // Register receiver
        IntentFilter inf = new IntentFilter("editWord");
        // Results from the add-word screens come back as an "editWord" broadcast (sent inside this app).
        registerReceiver(mReceiver, inf, Context.RECEIVER_NOT_EXPORTED);
        // The home receiver registers only when its field is still null, so the close-dialogs
        // receiver is created once per instance.
        receiverRegisterHome(); // Register receiver for home key event
    }


    /**
     * Applies an add-word result only when a ticket is pending and the broadcast carries it.
     * wordPos must lie in -1..size-1, and both orgWord and newWord must be present; a missing
     * value is only logged. The ticket is cleared only after a commit has run, so a repeated
     * broadcast with the same ticket is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("editWord")) {
                int editTicket = intent.getIntExtra("editTicket", INVALID_TICKET);
                if(mCurrEditWordTicket == NULL_TICKET || editTicket != mCurrEditWordTicket) {
                    Log.w(TAG,  "[Intent:editWord] Invalid editTicket:"+Integer.toHexString(editTicket));
                    return;
                }

                int wordPos = intent.getIntExtra("wordPos", POS_FOR_INVALID);
                if( (-1<=wordPos) && (wordPos<mWordsAL.size()) ) {
                    String orgWord = intent.getStringExtra("orgWord");
                    if(orgWord==null) {
                        Log.w(TAG,  "[Intent:editWord] orgWord is null.");
                        return;
                    }

                    String newWord = intent.getStringExtra("newWord");
                    if(newWord==null) {
                        Log.w(TAG,  "[Intent:editWord] newWord is null.");
                        return;
                    }
                    // -1 is POS_FOR_NEWWORD from newWord(); any index 0 or higher names an
                    // existing row in mWordsAL.
                    if(wordPos==-1) {
                        newWordCommit(newWord);
                    } else {
                        editWordCommit(wordPos, orgWord, newWord);
                    }
                    mCurrEditWordTicket = NULL_TICKET;
                } else {
                    Log.w(TAG,  "[Intent:editWord] Invalid wordPos:"+wordPos);
                    return;
                }
            }
        }
    };

    private void showToast(String word) {
        Toast toast=Toast.makeText(getBaseContext(), word, Toast.LENGTH_SHORT);
        toast.show() ;
    }

    boolean hasHardwareKB() {
        return getResources().getConfiguration().keyboard!=Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * True only when the device reports a keyboard and the configuration says that keyboard is not
     * hidden.
     */
    boolean isHardwareKBOpen() {
        return hasHardwareKB() &&
               (getResources().getConfiguration().hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO);
    }

    /**
     * Logs the words as a comma-separated list with no comma after the last one; for example,
     * entries a and b give: user's word list: "a", "b".
     */
    void dumpUserWords(ArrayList<UDBEntry> wordAL) {
        Log.i(TAG,  "total user's word = "+wordAL.size());
        int finalWord = wordAL.size() - 1; // final
        StringBuffer sb = new StringBuffer(1024);
        sb.append("user's word list: ");
        for (int i=0; i<wordAL.size(); i++) {
            sb.append( '"' ).append( wordAL.get(i).word ).append( '"' );
            if (i==finalWord) {
                continue;
            } else {
                sb.append(", ");
            }
        }
        Log.i(TAG, sb.toString());
    }

    /**
     * Builds the same kind of list as dumpUserWords but wraps it in braces; for example, entries a
     * and b give: user's word list: {"a", "b"}.
     */
    void printHTCWords(UDBEntry[] entries) {
        Log.i(TAG, "total word = " + entries.length);
        int finalWord = entries.length - 1; // final
        StringBuffer sb = new StringBuffer(1024);
        sb.append("user's word list: {");
        for (int i=0; i<entries.length; i++) {
            sb.append( '"' ).append( entries[i].word ).append( '"' );
            if (i==finalWord) {
                continue;
            } else {
                sb.append(", ");
            }
        }
        sb.append('}');
        Log.i(TAG, sb.toString());
    }


    /**
     * List adapter over the same ArrayList object that extractFromUDB refills, so
     * notifyDataSetChanged is enough to show new contents. The protected fields are reused by the
     * MultiDelAdapter subclass.
     */
    class EUAdapter extends BaseAdapter {
        protected ArrayList mItems = null;
        protected LayoutInflater mInflater;
        protected LinearLayout mLayout;

        public EUAdapter(ArrayList list) {
            mItems = list;
            mInflater = (LayoutInflater)UDBEditor.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // A null list counts as empty.
            return mItems == null ? 0 : mItems.size();
        }
        public Object getItem(int position) {
            return mItems.get(position);
        }
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given, and otherwise inflates udb_entry. A position
         * outside the list makes it log and return null. The checkbox deletes its row's word at
         * once through removeWordCommit, using the position captured when the row was bound.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A View is a part of "View Hierarchy" for UI
            if (convertView != null) {
                mLayout = (LinearLayout)convertView;
            } else {
                mLayout = (LinearLayout)mInflater.inflate(R.layout.udb_entry, null);
            }

            UDBEntry udb_entry;
            try {
                udb_entry = (UDBEntry)mItems.get(position);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "[EUAdapter.getView] get word array list failed. " + e.toString());
                return null;
            }

            final int positionId = position;
            {
                CheckBox cb = (CheckBox)mLayout.findViewById(R.id.delete);
                cb.setButtonDrawable(R.drawable.udb_btn_delete);
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        removeWordCommit(positionId);
                    }
                });

                TextView word = (TextView)mLayout.findViewById(R.id.word);
                word.setText(udb_entry.word);
            }
            mLayout.setTag(new HtcSimpleSeparable("notHeader"));
            return mLayout;
        }
    }

    private IntentFilter mHomePressedFilter;
    private BroadcastReceiver mHomePressedIntentReceiver;

    private void receiverRegisterHome() {
        if(mHomePressedIntentReceiver == null) {
            mHomePressedFilter = new IntentFilter();
            mHomePressedFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mHomePressedFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            mHomePressedIntentReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only ACTION_CLOSE_SYSTEM_DIALOGS is handled: it finishes the screen when no
                    // search is pending. If this class started the search, the flag is cleared
                    // once and the screen stays open. A flag set by another class leaves both the
                    // screen and the flag untouched.
                    if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        if(sWhoReceiveSearchREQ!=null) {
                            if(sWhoReceiveSearchREQ.compareTo(WhoAmI) == 0) {
                                sWhoReceiveSearchREQ = null;
                            }
                        } else {
                            finish();
                        }
                    }
                }
            };
            // Registered on the base context, so receiverUnRegisterHome must unregister it there
            // as well.
            getBaseContext().registerReceiver(mHomePressedIntentReceiver, mHomePressedFilter);
        }
    }

    private void receiverUnRegisterHome() {
        getBaseContext().unregisterReceiver(mHomePressedIntentReceiver);
    }
}
