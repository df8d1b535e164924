/*
 * Provides a landscape phone-style keypad that plugs into the IME service through IHTCSIP. init
 * must run before startInput or onClick: it stores the service and its shared data, loads the
 * land_phone_sip layout and copies that layout's height into the descriptor returned by
 * getSIPData. Each key press reaches onClick. onClick maps the key's first code either to a
 * service action (switch SIP, hide the view, Enter, Delete, arrows) or to a character sent through
 * sendKeyEvent. Digits become KEYCODE_0 to KEYCODE_9 events instead.
 */
package com.htc.android.htcime.ezsip.phonesip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;

public class LandPhoneSIPView extends KeyboardView implements IHTCSIP
{
    private static final String TAG = "LandPhoneSIPView";    
    /**
     * Descriptor returned by getSIPData. Its name, package and ID are fixed in the constructor,
     * and sipHeight is only filled in by init.
     */
    private HTCSIPData mMyData = new HTCSIPData();

    public LandPhoneSIPView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mMyData.sipName = "Landscape Phone";
        mMyData.packageName = "com.htc.android.ezsip";
        mMyData.sipID = 2;
        mMyData.isWCLVisible = false;
    }

    @Override
    public void init(HTCIMEService htcIMM)
    {
        mHTCIMM = htcIMM;
        mHTCIMMData = mHTCIMM.getShareData();
        
        setKeyboard(new Keyboard(mContext, R.xml.land_phone_sip));
                        
        // Must follow setKeyboard, because the height is read from the layout just loaded; before
        // init runs, this class has set no height.
        mMyData.sipHeight = mKeyboard.getHeight();        
        
        setPopupOffset(0, 2);
        
        mSIP_ID = 0;
        // 251658240 equals 0xf000000, the same mask that onClick ORs into characters it sends.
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
        // Runs init_lpd_data first, then applies the hint-preview flag before dismissing any
        // preview still showing.
        init_lpd_data();
        setPreviewEnabled(HTCIMMData.InternalTest_ShowHint);
        previewDismiss();

        if (10 == mHTCIMMData.mInputMethodType) 
        {
        }
    
        setStatusIcon();
        
        // Hands the current field's imeOptions to the keyboard; this dereferences
        // mInputFieldAttribute, so the service must have filled it before calling startInput.
        mKeyboard.setImeOptions(mHTCIMMData.mInputFieldAttribute.imeOptions);

        // Redraws all keys so the new options and preview state show at once.
        invalidateAll();
    }

    @Override
    public void restartInput()
    {

    }
    
    /**
     * finishInput only delegates to closing; restartInput does nothing, so a restarted field keeps
     * the state set up by startInput.
     */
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
        // Returns false to report that this view did not consume Back.
        return false;
    }

    @Override
    public void onClick(int ButtonIndex, int pos_x, int pos_y)
    {
        // Only the key's first code is examined; ButtonIndex must be a valid index into mKeys.
        Keyboard.Key key = mKeys[ButtonIndex];

        switch (key.codes[0])
        {
            case -11:
            {
                // Switches to the landscape primary SIP recorded in the shared data, leaving this
                // keypad.
                mHTCIMM.setSIP(mHTCIMMData.mLandPrimarySIP, false);                
                break;
            }   

            case -10:
            {
                // -10 and -9 send the fixed characters 'w' and 'p', carrying the same 0xf000000
                // mask as other characters.
                sendKeyEvent(0xf000000 | 'w');
                break;
            }

            case -9:
            {
                sendKeyEvent(0xf000000 | 'p');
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

            case -4:
            {
                mHTCIMM.mHTCIMMView.hideIMMView();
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
                
            default: 
            {
                // Digits map onto consecutive Android key codes: '7' gives KEYCODE_0 + 7, which is
                // KEYCODE_7, sent as a simulated key press rather than as text.
                if (key.codes[0] >= '0' && key.codes[0] <= '9')
                {
                    mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_0 + ( key.codes[0] - '0' ) ); 
                }
                else
                {
                    // Any other code is treated as a character and ORed into 0xf000000 before
                    // sendKeyEvent.
                    sendKeyEvent( 0xf000000 | key.codes[0] );
                }
            }
        }
    }

    @Override
    public void notify(int action, int iParam, String sParam)
    {
        
    }

}
