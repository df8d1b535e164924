/*
 * Feeds hardware keyboard events into an on-screen keyboard view so that the soft keyboard's own
 * input logic handles them. setEZSIP builds the soft keyboard for the current orientation and
 * picks a pair of parallel tables. A hardware key or character is found in one table, and the same
 * position in the other table gives the soft key, whose centre is then pressed or released on the
 * view. Shift and Alt each run a small press/release state machine that sets the cap mode and
 * decides whether a key bypasses the soft keyboard. init must run before setEZSIP, and setEZSIP
 * before startInput or any key event, since those calls read the service data, keys and tables it
 * sets.
 */
package com.htc.android.htcime.ezsip;

import android.content.Context;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.Intf.IHTCSIP;

import java.util.List;

public class HWKBinput extends View implements IHTCSIP {
  private final static boolean MARK_DEBUG = false;
  /**
   * Modifier states used by press and release. One down takes NORMAL to PRESSED, and the up takes
   * it to RELEASED (one-shot). A second down gives LOCKED, and a third down returns to NORMAL. Any
   * other key pressed while the modifier is held makes it USED, which the modifier's release turns
   * back into NORMAL.
   */
  private final static int RELEASED =  2;
  private final static int PRESSED =   1;
  private final static int NORMAL =    0;
  private final static int LOCKED =    4;
  private final static int USED =      3;
  private final static int INVALID_POS =-1;
  
  /**
   * State of Alt. If this is anything other than NORMAL, either before or after a key down, that
   * key goes down the bypass path in onKeyDown.
   */
  private int mSystemFnState;
  /**
   * State of Shift; its value after each shift key up chooses the cap mode sent to the soft
   * keyboard.
   */
  private int mSystemCapState;
  /**
   * Set on each key down but read only by the debug log.
   */
  boolean testModifier = false;
  /**
   * True when the last key down was handed to the service instead of the soft keyboard, so the
   * matching key up skips the soft key release.
   */
  boolean isDoneAtDownKey = false;
  
  private HTCIMEService htcIMEService;
  private HTCIMMData htcIMMData;
  private IHTCSIP ezSIP;
  private EZSIPView ezsipView;  
  private Keyboard keyboard;
  private List<Keyboard.Key> keys;
  private HTCSIPData mMyData = new HTCSIPData();
  // Hardware entries are either characters from the key map or raw key codes of the keys mapped directly.
  private final static int mappingHW20Key[] = { 'q', 'e', 't', 'u', 'o', KeyEvent.KEYCODE_AT,
                                                'a', 'd', 'g', 'j', 'l', KeyEvent.KEYCODE_SHIFT_LEFT,
                                                'z', 'c', 'b', 'm', KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_COMMA,
                                                ' ', KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SHIFT_RIGHT};
  /**
   * Soft key index for each position of mappingHW20Key; both tables hold 22 entries, and both
   * shift keys land on soft key 12. Example: 'e' is at position 1, so it presses soft key 2.
   */
  private final static int mappingSIP20Key[] = {1, 2, 3, 4, 5, 6,
                                                7, 8, 9, 10, 11, 12,
                                                13, 14, 15, 16, 17, 20,
                                                21, 22, 24, 12};
  private final static int mappingHWQwertyKey[] = { 'q', 'w', 'e', 'r', 't', 'y', 'u',
                                                  'i', 'o', 'p', 'a', 's', 'd', 'f',
                                                  'g', 'h', 'j', 'k', 'l', KeyEvent.KEYCODE_SHIFT_LEFT, 'z',
                                                  'x', 'c', 'v', 'b', 'n', 'm', KeyEvent.KEYCODE_DEL,
                                                  KeyEvent.KEYCODE_COMMA, ' ', KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SHIFT_RIGHT};
  /**
   * Soft key indexes for mappingHWQwertyKey, 33 entries each; both shift keys land on soft key 19,
   * and delete at position 27 presses soft key 27.
   */
  private final static int mappingSIPQwertyKey[] = {0, 1, 2, 3, 4, 5, 6,
                                                    7, 8, 9, 10, 11, 12, 13,
                                                    14, 15, 16, 17, 18, 19, 20,
                                                    21, 22, 23, 24, 25, 26, 27,
                                                    30, 31, 32, 34, 19};
  
 
  /**
   * Tables picked by setEZSIP; mapping searches mappingHWIndex, and its result indexes
   * mappingSIPIndex.
   */
  private int[] mappingSIPIndex;
  private int[] mappingHWIndex;
  public HWKBinput(Context context) {
   super(context);
   
   // Placeholder data until setEZSIP replaces it with the soft keyboard's own data.
   mMyData.sipName = "hardward keyboard";
   mMyData.packageName ="com.htc.android.htcime.ezsip";
   mMyData.sipHeight = 0;

   ezSIP = null;
   ezsipView = null;
  }
  
  public final IHTCSIP getEZSIP(){
   return ezSIP;
  }
  
  /**
   * In orientation 0, an id of 0 picks the 20-key view and any other id the portrait QWERTY view;
   * any other orientation picks the landscape QWERTY view whatever the id. The chosen view's SIP
   * data replaces mMyData, with its height forced to 0. The cast below means every view built here
   * must be an EZSIPView.
   */
  public void setEZSIP(int ezsip_id){
    this.ezSIP = null;
    this.ezsipView = null;
    
    if(htcIMMData.mOrientation == 0){
     switch(ezsip_id){
     case 0:
      this.ezSIP = new Port20KeySIPView(this.getContext(), null);
      mappingSIPIndex = mappingSIP20Key;
      mappingHWIndex = mappingHW20Key;
      break;
    default:
      this.ezSIP = new PortQwertySIPView(this.getContext(), null);
      mappingSIPIndex = mappingSIPQwertyKey;
      mappingHWIndex = mappingHWQwertyKey;
    }
    }else{
     this.ezSIP = new LandQwertySIPView(this.getContext(), null);
     mappingSIPIndex = mappingSIPQwertyKey;
     mappingHWIndex = mappingHWQwertyKey;
    }
    this.mMyData = null;
    mMyData = this.ezSIP.getSIPData();
    mMyData.sipHeight = 0;
    this.ezSIP.init(this.htcIMEService);
    this.ezsipView = (EZSIPView)this.ezSIP;
    keyboard = ((EZSIPView)ezSIP).getKeyboard();
    keys = keyboard.getKeys();
  }
  
  /**
   * Linear search of the current hardware table, returning the first matching position or -1; for
   * example, 'w' gives -1 in the 20-key layout.
   */
  int mapping(int keycode) {
    int[] mappingStr = this.mappingHWIndex;
    final int HWkeyLen = mappingStr.length;
    int i = 0;
    for (i = 0; i < HWkeyLen; i++) {
      if (keycode == mappingStr[i])
        return i;
    }
    return -1;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    int keycode = 0;
    int ch = 0xffff;
    
    isDoneAtDownKey = false;
    testModifier = KeyEvent.isModifierKey(keyCode);
    int metastate = event.getMetaState();
    if(MARK_DEBUG) Log.d("IMEDEBUG", "[HWKBinput::onKeyDown] >> MetaState = " + metastate + " testModifier="+testModifier+" keyCode=0x"+Integer.toHexString(keyCode));
    
      // Punctuation, shift, enter, delete and @ are matched by raw key code; every other key is
      // turned into a character first.
      switch (keyCode) {
      case KeyEvent.KEYCODE_COMMA:
      case KeyEvent.KEYCODE_PERIOD:
      case KeyEvent.KEYCODE_SHIFT_LEFT:
      case KeyEvent.KEYCODE_SHIFT_RIGHT:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DEL:
      case KeyEvent.KEYCODE_AT:
        keycode = mapping(keyCode);
        if(MARK_DEBUG) Log.d("IMEDEBUG", "[HWKBinput::onKeyDown] >> keyCode= " + keyCode + " i=" + keycode);
        break;
      default:
        {
          KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
          // Only the Alt bit of the meta state is passed, so Shift never changes the character and
          // letters stay lower case to match the tables.
          ch = kmap.get(keyCode, event.getMetaState() & KeyEvent.META_ALT_ON);
          // Digits are never mapped, so they always take the symbol path.
          if (Character.isDigit(ch)) {
            keycode = -1;
          }
          else
            keycode = mapping(ch);
          if(MARK_DEBUG) Log.d("IMEDEBUG", "[HWKBinput::onKeyDown] >> ch= " + (char) ch + " i=" + keycode);
        }
      }
    
    // Saved so that a one-shot Alt still applies: if Alt was RELEASED, this key moves it to
    // NORMAL, but the old value keeps the key on the bypass path.
    int oldFnSystemState = mSystemFnState;

    // Shift and Alt advance their own state; any other key marks a held modifier as used.
    switch (keyCode) {
    case KeyEvent.KEYCODE_SHIFT_LEFT:
    case KeyEvent.KEYCODE_SHIFT_RIGHT:
      mSystemCapState = press(mSystemCapState);
      break;
    case KeyEvent.KEYCODE_ALT_LEFT:
    case KeyEvent.KEYCODE_ALT_RIGHT:
      mSystemFnState = press(mSystemFnState);
      break;
    default:
      if (mSystemFnState == PRESSED) {
        mSystemFnState = USED;
      } else if (mSystemFnState == RELEASED) {
        mSystemFnState = NORMAL;
      }
      if (mSystemCapState == PRESSED) {
        mSystemCapState = USED;
      } else if (mSystemCapState == RELEASED) {
        mSystemCapState = NORMAL;
      }
    }
    if(MARK_DEBUG) Log.i("IMEDEBUG", "[HWKBinput::onKeyDown] >> mSystemFnState= " + mSystemFnState );
    
    // For keys matched by raw code, ch keeps 0xffff, which is not a control character, so for them
    // only the Alt state and Enter decide the branch.
    int charType = Character.getType(ch);
    if ( (mSystemFnState == NORMAL && oldFnSystemState == NORMAL)  || (charType == Character.CONTROL) || (KeyEvent.KEYCODE_ENTER == keyCode)) {
      // normal state, use HW key
      // or SYMBOL
     
      if (keycode != -1) {
        // Turns the table position into a soft key and presses at its centre, as a touch would.
        int drawablekeycode = mappingSIPIndex[keycode];
        Keyboard.Key qwertykey = keys.get(drawablekeycode);
        
        ezsipView.mCurrentKey = drawablekeycode;
        ezsipView.onKeyDown(drawablekeycode, qwertykey.pos.centerX(), qwertykey.pos.centerY());
        if (ezsipView.isAlphabet(qwertykey)){
          ezsipView.mLastEventState.mShiftCehck = true;
        }
        if ((KeyEvent.KEYCODE_SHIFT_LEFT == keyCode) || (KeyEvent.KEYCODE_SHIFT_RIGHT == keyCode)){
          // Only a shift down that leaves the state PRESSED sends cap mode 3 here; the up handler
          // sets the mode for the other states.
          switch (mSystemCapState) {
          case PRESSED:
            ezsipView.setIMECapMode(3, false);
            break;
          }
        }
      } else {
        // symbol input
        if(MARK_DEBUG) Log.d("IMEDEBUG", "[HWKBinput::onKeyDown] >> Character.isLetter(ch)= " + Character.isLetter(ch) + " chType=" + charType);
        // Non-letters with no soft key, such as digits, go to the current input method; unmapped
        // letters are consumed with nothing sent.
        if(!Character.isLetter(ch)) return HTCIMMData.mCurrIM.onKeyDown(event);
      }
    } else {
        // With Alt in play, a fixed internal event is sent and the key is reported as not handled;
        // isDoneAtDownKey tells the up handler to skip the soft key.
        htcIMEService.sendInternalKeyEvent(0x71C0000);
        isDoneAtDownKey = true;
        return false;
    } 

    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    int keycode = 0;
    int ch = 0xffff;
    switch (keyCode) {
    case KeyEvent.KEYCODE_COMMA:
    case KeyEvent.KEYCODE_PERIOD:
    case KeyEvent.KEYCODE_SHIFT_LEFT:
    case KeyEvent.KEYCODE_SHIFT_RIGHT:
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_DEL:
    case KeyEvent.KEYCODE_AT:
      keycode = mapping(keyCode);
      break;

    default:
      KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
      ch = kmap.get(keyCode, event.getMetaState() & KeyEvent.META_ALT_ON);
      if (Character.isDigit(ch)) {
        keycode = -1;
      }
      else
        keycode = mapping(ch);
      
      if(MARK_DEBUG) Log.d("IMEDEBUG", "[HWKBinput::onKeyUp] >> ch= " + (char) ch + " i=" + keycode);
    }
    
    // Shift and Alt release their own state.
    switch (keyCode) {
    case KeyEvent.KEYCODE_SHIFT_LEFT:
    case KeyEvent.KEYCODE_SHIFT_RIGHT:
      mSystemCapState = release(mSystemCapState);
      break;
    case KeyEvent.KEYCODE_ALT_LEFT:
    case KeyEvent.KEYCODE_ALT_RIGHT:
      mSystemFnState = release(mSystemFnState);
      break;
    default:
    }

    boolean isMapped = false;
    // A key handed off at key down is never released on the soft keyboard, so the soft keyboard
    // never sees a release without a press.
    if (keycode != -1 && isDoneAtDownKey == false) {
      isMapped = true;}
    
    
    
    if (isMapped) {
      int drawablekeycode = mappingSIPIndex[keycode];
      Keyboard.Key qwertykey = keys.get(drawablekeycode);
      ezsipView.mCurrentKey = drawablekeycode;    
      ezsipView.onKeyUp(drawablekeycode, qwertykey.pos.centerX(), qwertykey.pos.centerY());
         
      if ((KeyEvent.KEYCODE_SHIFT_LEFT == keyCode) || (KeyEvent.KEYCODE_SHIFT_RIGHT == keyCode)) {
        if(MARK_DEBUG) Log.d("IMEDEBUG", "[HWKBinput::onKeyUp] >> mSystemCapState= " + mSystemCapState);
        // Cap mode after a shift up: LOCKED gives 3, RELEASED (one-shot) gives 2, and NORMAL or
        // USED gives 1.
        switch (mSystemCapState) {
        case LOCKED:
          ezsipView.setIMECapMode(3, false);
          break;
        case PRESSED:
          break;
        case NORMAL:
        case USED:
          ezsipView.setIMECapMode(1, false);
          break;
        case RELEASED:
          ezsipView.setIMECapMode(2, false);
          break;
        }
      } 
    } else {
      // symbol input
      if(MARK_DEBUG) Log.d("IMEDEBUG", "[HWKBinput::onKeyUp] >> Character.isLetter(ch)= " + Character.isLetter(ch) );
      // Same hand-off as at key down; keys handed off at key down also reach it if they are not
      // letters.
      if(!Character.isLetter(ch)) return HTCIMMData.mCurrIM.onKeyUp(event);
    } 
    return true;
  }


	@Override
	public void setStatusIcon() {
		
	}

	@Override
	public HTCSIPData getSIPData() {
		return mMyData;
	}
	
	@Override
	public void init(HTCIMEService base) {
		htcIMEService = base;
		htcIMMData = htcIMEService.getShareData();
	}	
	@Override
	public void finishInput(){
	
	}
	
	@Override
	public void startInput() {
		ezSIP.startInput();
	   // Tells the service, through an internal event, which layout serves this orientation. Both
	   // modifier states are then cleared so that no Shift or Alt state carries into the new
	   // session.
	   htcIMEService.sendInternalKeyEvent(0x7160000 | ezsipView.getQWKDBnamebyLang(0, htcIMMData.mOrientation));
	   
	   mSystemFnState = NORMAL;
	   mSystemCapState = NORMAL;
	}
  
	@Override
	public void restartInput(){
	
	}
  
  @Override
  public void onCursorChanged(){
    Log.d("IMEDEBUG", "[HWKBinput::onCursorChanged] >> = " );
    ezSIP.onCursorChanged();
  
  }
	@Override
	public void notify(int what, int arg1, String arg2) {
	 
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A height spec of 0 ignores the height offered by the parent, matching the zero sipHeight
		// in the SIP data.
		super.onMeasure(widthMeasureSpec, 0);
	}
	
	/**
	 * Key-down step of the modifier cycle; PRESSED and USED stay put, so repeated downs while the
	 * key is held change nothing.
	 */
	private int press (int state) {
	  int nextState;
	  if (state == PRESSED) {
	    nextState = state;
	  } else if (state == RELEASED) {
	    nextState = LOCKED;
	  } else if (state == USED) {
	    nextState = state;
	  } else if (state == LOCKED) {
	    nextState = NORMAL;
	  } else { // state == NORMAL
	    nextState = PRESSED;
	  }
	  return nextState;
	}
	
	/**
	 * Key-up step; only a held modifier moves, so NORMAL, RELEASED and LOCKED are kept through the
	 * up.
	 */
	private int release (int state) {
	  int nextState;
	  if (state == USED) {
	    nextState = NORMAL;
	  } else if (state == PRESSED) {
	    nextState = RELEASED;
	  } else {
	    // can't go anywhere
	    nextState = state;
	  }
	  return nextState;
	}
}
