/*
 * Shows a portrait symbol panel that swaps among number layouts, punctuation layouts, math, other
 * symbols and emoticons as category keys are pressed. Numbers and punctuation each come in half-
 * and full-width forms. mType and mHalfWidth record what is loaded. Each category switch calls
 * setKeyboard, sets mTotalPage and mPage, relabels the language key and calls initPhonKeys.
 * initPhonKeys re-fetches the category keys, and the branch then untoggles the key just chosen.
 * The -12 key cycles mPage within 1..mTotalPage. onClick picks each key's code for the current
 * page from its codes array. startInput always begins on the half-width number layout.
 */
package com.htc.android.htcime.ezsip.symsip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;

public class CPPort1220KSymSIPView extends KeyboardView implements IHTCSIP
{
    private static final String TAG = "CPPort1220KSymSIPView";
    /**
     * Emoticons for the emoticon layout, 11 per page: page p uses entries (p-1)*11 to (p-1)*11+10,
     * so the 22 entries fill exactly two pages. An empty entry would disable its key.
     */
    private static final String[] sEmotIcon = new String[] { ":)", ";)", ":(", ":'(", ":o", ":P", ":$", ":S", 
            "(^o^)", "^o^y", "(^_^)", "*^o^*", "\\^o^/", "^_~", "(>_<)", "::>_<::", "T_T", "(~_~)", 
            "-_-b", "@_@", "*_*", "?_?", };
    /**
     * Indexes of the keys in the emoticon layout that receive an emoticon; its length, 11, sets
     * how many emoticons a page holds.
     */
    private static final int[] EmotIconIndex = { 1, 2, 3, 6, 7, 8, 10, 11, 12, 15, 16 };

    /**
     * Language-key index in the symbol, math, other, emoticon and full-width number layouts; the
     * half-width number layout is labelled at index 16 instead.
     */
    private static final int LANG_BUTTON_INDEX = 17;

    /**
     * Values for mType, one per layout; only the number pair and the symbol pair are flipped by
     * the -55 width key.
     */
    private static final int TYPE_HALF_SYMBOL = 1;
    private static final int TYPE_FULL_SYMBOL = 2;
    private static final int TYPE_MATH = 3;
    private static final int TYPE_EMOTICON = 4;
    private static final int TYPE_OTHER = 5;
    private static final int TYPE_HALF_NUM = 6;
    private static final int TYPE_FULL_NUM = 7;
    /**
     * True while a half-width layout is loaded; it picks which punctuation layout -61 opens and
     * sets the toggle state of the -55 key.
     */
    private boolean mHalfWidth;
    private int mType;
    /**
     * Category keys of the current layout, looked up again by initPhonKeys after every layout
     * change; each is null when the layout lacks that key.
     */
    private Keyboard.Key mSymNumKey;
    private Keyboard.Key mSymPunKey;
    private Keyboard.Key mSymMathKey;
    private Keyboard.Key mSymOtherKey;
    private Keyboard.Key mSymEmoKey;
    
    private HTCSIPData mMyData = new HTCSIPData();
    
    public CPPort1220KSymSIPView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        mMyData.sipName = "Chinese Portrait 12/20Key Symbol";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 19;
        mMyData.isWCLVisible = false;
    }

    @Override
    public void init(HTCIMEService htcIMM)
    {
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        
        setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_symbol_sip));
                        
        // sipHeight comes from the initial symbol layout only; layouts loaded later by startInput
        // or onClick do not update it.
        mMyData.sipHeight = mKeyboard.getHeight();        
        
        setPopupOffset(0, 2);
        
        mSIP_ID = 0;
        // 251658240 equals the 0xf000000 mask used for characters in onClick.
        mSIP_LP_ID = 251658240;
    }

    @Override
    public HTCSIPData getSIPData()
    {
        return mMyData;
    }

    @Override
    public void startInput()
    {
        // Both branches load the half-width number layout. The current SIP ID only decides whether
        // the language key is labelled and the category keys are set up; that step is skipped when
        // the ID is 6 or below.
        final int act_sip = mHTCIMM.getSIPSwitcher().getCurSIPID();
        if (act_sip <= 6)
        {
            setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_number_sip));
            mType = TYPE_HALF_NUM;
            mHalfWidth = true;
            mKeyboard.mTotalPage = 1;
        }
        else
        {
            setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_number_sip));
            mType = TYPE_HALF_NUM;
            mHalfWidth = true;
            mKeyboard.mTotalPage = 1;
            mKeys[16].label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
            initPhonKeys();
            if (mSymNumKey != null)
            {
                mSymNumKey.setToggle(false);
            }
        }    

        mKeyboard.setPage(mKeyboard.mPage);

        // The width key shows its toggle state from mHalfWidth; the null check allows layouts that
        // have no -55 key.
        final Keyboard.Key mKey = mKeyboard.getKey(-55);
        if (mKey != null)
        {
            mKey.setToggle(mHalfWidth);
        }
        invalidateAll();
    }

    @Override
    public void restartInput()
    {

    }
    
    @Override
    public void finishInput()
    {
        closing();
    }
    
    @Override
    public void setStatusIcon()
    {

    }
    
    @Override
    public void onCursorChanged()
    {

    }
    
    @Override
    public boolean handleBack()
    {
        return false;
    }
    
    @Override
    public void onClick(int ButtonIndex, int pos_x, int pos_y)
    {
        final Keyboard.Key key = mKeys[ButtonIndex];
        int code = key.codes[0];
        // Keys may hold one code per page: on page 2, a key with codes {a, b, c} yields b. If the
        // key has fewer codes than mPage, or mPage is not positive, codes[0] is used.
        if (key.codes.length >= mKeyboard.mPage && mKeyboard.mPage > 0)
        {
            code = key.codes[mKeyboard.mPage - 1];
        }

        switch (code)
        {
            case -4:
            {
                mHTCIMM.mHTCIMMView.hideIMMView();
                break;
            }
            
            // Pages forward, or backward when the key is in its on state, with wraparound: with
            // mTotalPage 3, forward from 3 gives 1 and back from 1 gives 3.
            case -12:
            {
                if (key.on)
                {
                    mKeyboard.mPage--;
                }
                else
                {
                    mKeyboard.mPage++;
                }

                if (mKeyboard.mPage > mKeyboard.mTotalPage)
                    mKeyboard.mPage = 1;
                else if (mKeyboard.mPage <= 0)
                    mKeyboard.mPage = mKeyboard.mTotalPage;

                // setSplitKeyLayout returns the key array for the page, with variant 2 on the
                // accent page and 1 elsewhere. mKeys must be reassigned so that later indexing
                // matches the displayed keys.
                if (mKeyboard.mPage == mKeyboard.mAccentPage)
                {
                    mKeys = mKeyboard.setSplitKeyLayout(2);
                }
                else
                {
                    mKeys = mKeyboard.setSplitKeyLayout(1);
                }

                mKeyboard.setPage(mKeyboard.mPage);
                // Emoticon labels are rewritten per page: on page 2, start is 11, so key 1 gets
                // sEmotIcon[11] and key 16 gets sEmotIcon[21]. mTotalPage must stay at 2 here,
                // since a third page would index past the 22 entries.
                if (mType == TYPE_EMOTICON)
                {
                    final int start = (mKeyboard.mPage - 1) * EmotIconIndex.length;
                    int ele_index;
                    int key_index;
                    for (int i = 0; i < EmotIconIndex.length; i++)
                    {
                        ele_index = start + i;
                        key_index = EmotIconIndex[i];
                        if (sEmotIcon[ele_index].length() <= 0)
                        {
                            mKeys[key_index].label = null;
                            mKeys[key_index].enable = false;
                        }
                        else
                        {
                            mKeys[key_index].text = sEmotIcon[ele_index];
                            mKeys[key_index].label = sEmotIcon[ele_index];
                            mKeys[key_index].enable = true;
                        }
                    }
                }
                invalidateAll();
                break;
            }

            case -11:
            {
                // Sets mForceUpdateSIP before switching to the portrait primary SIP.
                mHTCIMMData.mForceUpdateSIP = true;
                mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);
                break;
            }

            // -64 and -53 both open the emoticon layout on page 1 of 2, with key 9 disabled.
            case -64:
            case -53:
            {
                mType = TYPE_EMOTICON;
                setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_emoticon_symbol_sip));
                mKeyboard.mTotalPage = 2;
                mKeyboard.mPage = 1;
                mKeys[9].setEnable(false);
                mKeyboard.setPage(mKeyboard.mPage);
                mKeys[LANG_BUTTON_INDEX].label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
                initPhonKeys();
                if (mSymEmoKey != null)
                {
                    mSymEmoKey.setToggle(false);
                }
                invalidateAll();
                break;
            }

            // -63 and -51 return to the single-page half-width number layout, whose language key
            // sits at index 16.
            case -63:
            case -51:
            {
                mType = TYPE_HALF_NUM;
                setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_number_sip));
                mKeyboard.mTotalPage = 1;
                mKeyboard.mPage = 1;
                mKeyboard.setPage(mKeyboard.mPage);
                mKeys[16].label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
                initPhonKeys();
                if (mSymNumKey != null)
                {
                    mSymNumKey.setToggle(false);
                }
                invalidateAll();
                break;
            }

            // Math symbols span two pages, starting on the first.
            case -52:
            {
                mType = TYPE_MATH;
                setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_math_symbol_sip));
                mKeyboard.mTotalPage = 2;
                mKeyboard.mPage = 1;
                mKeyboard.setPage(mKeyboard.mPage);
                mKeys[LANG_BUTTON_INDEX].label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
                initPhonKeys();
                if (mSymMathKey != null)
                {
                    mSymMathKey.setToggle(false);
                }
                invalidateAll();
                break;
            }

            // Other symbols span three pages; key 9 is disabled in this layout as well.
            case -54:
            {
                mType = TYPE_OTHER;
                setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_other_symbol_sip));

                mKeyboard.mTotalPage = 3;
                mKeyboard.mPage = 1;
                mKeyboard.setPage(mKeyboard.mPage);
                mKeys[9].setEnable(false);
                mKeys[LANG_BUTTON_INDEX].label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
                initPhonKeys();
                if (mSymOtherKey != null)
                {
                    mSymOtherKey.setToggle(false);
                }
                invalidateAll();
                break;
            }

            case -61:
            {
                // The punctuation layout follows the current width: half-width loads three pages,
                // full-width two.
                if (mHalfWidth)
                {
                    mType = TYPE_HALF_SYMBOL;
                    setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_symbol_sip));
                    mKeyboard.mTotalPage = 3;
                }
                else
                {
                    mType = TYPE_FULL_SYMBOL;
                    setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_full_symbol_sip));
                    mKeyboard.mTotalPage = 2;
                }

                mKeyboard.mPage = 1;
                mKeyboard.setPage(mKeyboard.mPage);
                mKeys[LANG_BUTTON_INDEX].label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
                // getKey(-55) is used without a null check, so both punctuation layouts must
                // contain the width key.
                mKeyboard.getKey(-55).setToggle(mHalfWidth);
                initPhonKeys();
                if (mSymPunKey != null)
                {
                    mSymPunKey.setToggle(false);
                }
                invalidateAll();
                break;
            }

            case -55:
            {
                // Width flips only within the number pair and the punctuation pair, loading the
                // matching layout and its page count. In math, other or emoticon layouts, mType is
                // left unchanged, but the code below still resets the page and relabels keys.
                switch (mType)
                {
                    case TYPE_HALF_NUM:
                    {
                        mType = TYPE_FULL_NUM;
                        setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_full_number_sip));
                        mKeyboard.mTotalPage = 1;
                        mHalfWidth = false;
                        initPhonKeys();
                        if (mSymNumKey != null)
                        {
                            mSymNumKey.setToggle(false);
                        }
                        break;
                    }
                    
                    case TYPE_FULL_NUM:
                    {
                        mType = TYPE_HALF_NUM;
                        setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_number_sip));
                        mKeyboard.mTotalPage = 1;
                        mHalfWidth = true;
                        initPhonKeys();
                        if (mSymNumKey != null)
                        {
                            mSymNumKey.setToggle(false);
                        }
                        break;
                    }
                    
                    case TYPE_HALF_SYMBOL:
                    {
                        mType = TYPE_FULL_SYMBOL;
                        setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_full_symbol_sip));
                        mKeyboard.mTotalPage = 2;
                        mHalfWidth = false;
                        initPhonKeys();
                        if (mSymPunKey != null)
                        {
                            mSymPunKey.setToggle(false);
                        }
                        break;
                    }
                    
                    case TYPE_FULL_SYMBOL:
                    {
                        mType = TYPE_HALF_SYMBOL;
                        setKeyboard(new Keyboard(mContext, R.xml.cp_p1220_symbol_sip));
                        mKeyboard.mTotalPage = 3;
                        mHalfWidth = true;
                        initPhonKeys();
                        if (mSymPunKey != null)
                        {
                            mSymPunKey.setToggle(false);
                        }
                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }

                Log.i(TAG, "KEYCODE_SYMB_WIDTH NEW mType=" + mType + " mHalfWidth=" + mHalfWidth);
                // Every width change lands on page 1 of the resulting layout.
                mKeyboard.mPage = 1;
                mKeyboard.setPage(mKeyboard.mPage);
                // The half-width number layout has its language key at index 16, as in startInput.
                mKeys[(TYPE_HALF_NUM == mType) ? 16 : LANG_BUTTON_INDEX].label = mHTCIMM.getSIPSwitcher().getCurSIPDisplay();
                mKeyboard.getKey(-55).setToggle(mHalfWidth);
                invalidateAll();
                break;
            }

            case 10:
            {
                mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_ENTER);               
                break;
            }
            
            case -5:
            {
                mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_DEL);
                break;
            }

            case -18:
            {
                mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                break;
            }

            case -19:
            {
                mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            }

            case -20:
            {
                mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            }

            case -21:
            {
                mHTCIMM.sendArrowKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            }

            // Sends the first character of the key's label after passing it through adjustCase, so
            // the current case state applies.
            case -14:
            {
                sendKeyEvent(0xf000000 | adjustCase(key.label).charAt(0));
                break;
            }

            case -13:
            {
                // sends every character of the key's text as one batch edit
                final InputConnection ic = mHTCIMM.getCurrentInputConnection();
                if (ic != null)
                {
                    ic.beginBatchEdit();
                    // Each character goes out separately with the 0xf000000 mask; nothing is sent
                    // if there is no input connection.
                    for (int i = 0; i < key.text.length(); i++)
                    {
                        sendKeyEvent(0xf000000 | key.text.charAt(i));
                    }
                    ic.endBatchEdit();
                }
                break;
            }

            case -1:
            {
                // From shift state 1 this requests cap mode 3; from any other state it requests
                // mode 1.
                if (mShiftState == 1)
                    setIMECapMode(3, false);
                else
                    setIMECapMode(1, false);
                break;
            }

            default:
            {
                // Treats the code as a character, runs it through adjustCase and sends its first
                // code point with the 0xf000000 mask.
                final String codeLabel = String.valueOf((char) code);
                code = adjustCase(codeLabel).toString().codePointAt(0);
                sendKeyEvent(  0xf000000 | code);

               // Typing a letter from the accent page returns to the portrait primary SIP; other
               // characters leave the symbol panel open.
               if (mKeyboard.mPage == mKeyboard.mAccentPage) {
                   if (Character.isLetter(code))
                   	mHTCIMM.setSIP(mHTCIMMData.mPortPrimarySIP, false);
               }
               break;
            }
        }        
    }

    @Override
    public void notify(int action, int iParam, String sParam)
    {
        
    }
    
    /**
     * Looks up the five category keys by code in the current keyboard and calls setToggle(true) on
     * each that exists. Callers then call setToggle(false) on the active category's key, so it
     * alone differs. This must run after every setKeyboard, because the old key objects belong to
     * the previous layout.
     */
    void initPhonKeys()
    {
        mSymNumKey = mKeyboard.getKey(-51);
        mSymPunKey = mKeyboard.getKey(-61);
        mSymMathKey = mKeyboard.getKey(-52);
        mSymOtherKey = mKeyboard.getKey(-54);
        mSymEmoKey = mKeyboard.getKey(-53);
        if (mSymNumKey != null)
        {
            mSymNumKey.setToggle(true);
        }
        if (mSymPunKey != null)
        {
            mSymPunKey.setToggle(true);
        }
        if (mSymMathKey != null)
        {
            mSymMathKey.setToggle(true);
        }
        if (mSymOtherKey != null)
        {
            mSymOtherKey.setToggle(true);
        }
        if (mSymEmoKey != null)
        {
            mSymEmoKey.setToggle(true);
        }
    }
}
