/*
 * Shared base for the cpsip soft-keyboard views. It picks the keyboard and language database for a
 * sipID, sends the Mohu preference bits, builds the input-switch popup and runs the multi-tap
 * timer. The init methods compare the wanted value with what mHTCIMMData already holds, and they
 * write and send a reload code only when the two differ, so calling them on each startInput costs
 * little. State flows through the inherited mHTCIMMData, mKeys and mKeyboard, so a subclass must
 * set these up in its init before any helper here runs. All output goes through sendKeyEvent as
 * packed codes.
 */
package com.htc.android.htcime.ezsip.cpsip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.android.htcime.Intf.HTCSIPData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.XT9IME.XT9IME;
import com.htc.android.htcime.ezsip.Keyboard;
import com.htc.android.htcime.ezsip.KeyboardView;

public abstract class CEZSipView extends KeyboardView{
	protected final static String DEBUG_TAG = "CEZSipView";
	protected final static boolean DEBUG_DUMP = true;
	// Multi-tap mechanism.
	protected CEZSipView.MultiTapHandler mMultiTapHandler = new CEZSipView.MultiTapHandler();
	 /**
	  * Per-button tap counters indexed by button index. It stays null unless a subclass allocates
	  * it, and every reset below skips it when it is null.
	  */
	 protected int[] mMultiTapIndex = null;
	 
	/**
	 * Each keyboard number is paired with a raw resource below, and in hex it equals that
	 * resource's suffix: 3844 is 0x0F04 and goes with kbd_0f04. Change both together, because
	 * initKeyboardDB compares these numbers with mHTCIMMData.mKBDNum.
	 */
	protected final int CJ_QWERTY_KBD_NUM = 3844, CJ_P12_KBD_NUM = 4356;
	protected final int PY_QWERTY_KBD_NUM = 3332, PY_P12_KBD_NUM = 2564;	
	protected final int ST_P12_KBD_NUM = 3076;
	protected final int ZY_QWERTY_KBD_NUM = 3588, ZY_P12_KBD_NUM = 2820;

	protected final int CJ_QWERTY_KBD_RES_ID = R.raw.kbd_0f04, 
						CJ_P12_KBD_RES_ID = R.raw.kbd_1104;
	protected final int PY_QWERTY_KBD_RES_ID = R.raw.kbd_0d04, 
						PY_P12_KBD_RES_ID = R.raw.kbd_0a04;
	protected final int ST_P12_KBD_RES_ID = R.raw.kbd_0c04;
	protected final int ZY_QWERTY_KBD_RES_ID = R.raw.kbd_0e04, 
						ZY_P12_KBD_RES_ID = R.raw.kbd_0b04;	
	/**
	 * SIP ids in the same order as the labels in the -16 key's popup; it is allocated on first use
	 * and reused after that.
	 */
	protected int[] mSIPList = null;
	
	public CEZSipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CEZSipView(Context context) {
		this(context, null);
	}

	@Override
	protected boolean repeatKey() {
		Keyboard.Key key = mKeys[mRepeatKeyIndex]; 
		// A value of -999 in mXT9IdxMap means the key has no remapped index, so its own position
		// in mKeys goes into the low bits of the code.
		int sendBtnIdx = ( key.mXT9IdxMap == -999 ) ? mRepeatKeyIndex : key.mXT9IdxMap;
		switch (key.codes[0]) {
		case -5:
			mHTCIMM.sendInternalKeyDownEvent(mSIP_ID|sendBtnIdx);
			break;
		default:
			mHTCIMM.sendInternalKeyDownEvent(mSIP_ID|sendBtnIdx);
			break;
		}
		return true;
	}

	/**
	 * Completes an accent popup choice. It returns true when the choice was consumed, so the
	 * caller must stop. It returns false when accent mode is off or when "1#" was picked; in that
	 * case accent mode is cleared and the key goes on to normal handling.
	 */
	protected boolean handleAccent(Keyboard.Key mKey, int pos_x, int pos_y){
		boolean bReturn = false;
		if(getAccentMode()){
			CharSequence seq = mAccentWindow.getAccentString();
			
			if (seq.length() > 1){
				if (seq.equals("1#")){
					bReturn = false;
					setAccentMode(false);
					return bReturn;
				}
				// Multi-character choices are matched against XT9IME.mSpecTerms and sent as
				// 0x7110000 plus the match index, so index 3 sends 0x7110003. If nothing matches,
				// nothing is sent, but accent mode still ends and the method returns true.
				for (int i = 0; i < XT9IME.mSpecTerms.length; i++){
					if ( seq.equals( XT9IME.mSpecTerms[i]) ){
						sendKeyEvent(0x7110000 | i);
						break;
					}
				}
			}else{
				// For a single character, 0x71C0000 goes first and then the character in the low
				// bits of mSIP_LP_ID; 'a' with 0xf000000 becomes 0xf000061. Only other ids also
				// pass the last touch coordinates.
				if(mSIP_LP_ID == 0xf000000){
					sendKeyEvent(0x71C0000);
					sendKeyEvent(mSIP_LP_ID | mAccentWindow.getAccentString().charAt(0));
				}else{
					sendKeyEvent(0x71C0000);
					sendKeyEvent(mSIP_LP_ID | mAccentWindow.getAccentString().charAt(0), mLastCodeX, mLastCodeY);
				}
			}
			setAccentMode(false);
			bReturn = true;
		}
		
		return bReturn;
	}	
	
	/* Multi-tap mechanism */
	protected class MultiTapHandler extends Handler {
		private static final int MULTITAP_EXPIRE_TIMEOUT = 450;
		/**
		 * 0xffff marks that no key is in progress.
		 */
		protected int mLastMultitapKeyIndex = 0xffff;
		
        @Override
        public void handleMessage(Message msg) {
        	// Runs only when KeyDown's delayed message fires, that is, after 450 ms with no
        	// further KeyDown.
        	MultitapDone();
        }

        public void KeyDown(int ButtonIndex){
        	// Moving to another button zeroes the previous button's counter, so that button starts
        	// its cycle again.
        	if (mMultiTapIndex != null)
    		{
    			// RESET MULTI-TAP KEY
    			if( (mMultiTapHandler.mLastMultitapKeyIndex != ButtonIndex)  )
    			{
    		        if(mMultiTapHandler.mLastMultitapKeyIndex != 0xffff)
    		        	mMultiTapIndex[mMultiTapHandler.mLastMultitapKeyIndex] = 0;
    			}
    		}
            // 1. Remove past event from Msg-Queue.
            // 2. Start a new event. if first multi-tap or over expire timeout.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), MULTITAP_EXPIRE_TIMEOUT);
        }
        
        public void MultitapDone() {
        	sendKeyEvent(0x7180000);
        	mLastMultitapKeyIndex = 0xffff;
			
			// RESET MULTI-TAP KEY
			if (mMultiTapIndex != null)
			{
				for (int i=0; i<mMultiTapIndex.length; i++)
				{
					mMultiTapIndex[i]=0;
				}
			}
		}
        
        /**
         * Works like MultitapDone but sends nothing: it drops the pending timeout and clears the
         * counters without sending 0x7180000.
         */
        public void Cancel() {
        	mLastMultitapKeyIndex = 0xffff;
            removeMessages(0);
			
			// RESET MULTI-TAP KEY
			if (mMultiTapIndex != null)
			{
				for (int i=0; i<mMultiTapIndex.length; i++)
				{
					mMultiTapIndex[i]=0;
				}
			}
		}        
    }	
	
	/**
	 * Maps sipID to a keyboard number and resource; 5 or 9 gives 3844 with kbd_0f04. Only a number
	 * that differs from mKBDNum is stored and followed by 0x7410001, so repeating the call for the
	 * same layout sends nothing. An unlisted id yields 0. The method always returns true.
	 */
	protected boolean initKeyboardDB(HTCSIPData sipData){	
		boolean bReturn = true;
		int sip_type = sipData.sipID;
		int target_kbd_num = 0;
		int target_kbd_res = 0;
		
		switch (sip_type) {
		case 4:
		case 11:
			target_kbd_num = ZY_QWERTY_KBD_NUM;
			target_kbd_res = ZY_QWERTY_KBD_RES_ID;
			break;
		case 5:
		case 9:
			target_kbd_num = CJ_QWERTY_KBD_NUM;
			target_kbd_res = CJ_QWERTY_KBD_RES_ID;
			break;			
		case 6:
		case 13:
			target_kbd_num = PY_QWERTY_KBD_NUM;
			target_kbd_res = PY_QWERTY_KBD_RES_ID;
			break;
		case 7:
		case 14:
		case 15:
			target_kbd_num = ST_P12_KBD_NUM;
			target_kbd_res = ST_P12_KBD_RES_ID;
			break;
		case 8:
			target_kbd_num = CJ_P12_KBD_NUM;
			target_kbd_res = CJ_P12_KBD_RES_ID;
			break;
		case 10:
			target_kbd_num = ZY_P12_KBD_NUM;
			target_kbd_res = ZY_P12_KBD_RES_ID;
			break;
		case 12:
			target_kbd_num = PY_P12_KBD_NUM;
			target_kbd_res = PY_P12_KBD_RES_ID;
			break;
		default:
            break;
		}
		if( target_kbd_num != mHTCIMMData.mKBDNum ){
        	mHTCIMMData.mKBDResID = target_kbd_res;
        	mHTCIMMData.mKBDNum = target_kbd_num;
        	sendKeyEvent(0x7410001);
        }
		
		return bReturn;
	}
	
	/**
	 * Type 1 maps to 0xe1, and every other value, 0 included, maps to 0xe0.
	 */
	private int getLangNumByType(int lang_type){
		int lang_num = 0;
		
		switch(lang_type){
		default:
			lang_num = 0xe0;
			break;
		case 1: 
			lang_num = 0xe1;
			break;
		}
		return lang_num;	
	}
	
	/**
	 * Follows the same compare-then-send pattern as initKeyboardDB, against mCPLDBNum and with
	 * 0x7410002. Ids 6, 12 and 13 follow mCPPYLanguage, and 7, 14 and 15 follow mCPSTLanguage: 0
	 * gives 0xe0 with ldb_00e0, and 1 gives 0xe1 with ldb_00e1. The other listed ids use 0xe0.
	 */
	protected boolean initLanguageDB(HTCSIPData sipData){
		boolean bReturn = true;
		int sip_type = sipData.sipID;
		int target_ldb_num = 0;
		int target_ldb_res = 0;
		
		switch (sip_type) {
		case 4:
		case 5:
		case 8:
		case 9:
		case 10:
		case 11:
			target_ldb_num = 0xe0;
			target_ldb_res = R.raw.ldb_00e0;
			break;
		case 6:
		case 12:
		case 13:
			target_ldb_num = getLangNumByType(mHTCIMMData.mCPPYLanguage);
			target_ldb_res = (mHTCIMMData.mCPPYLanguage==0) ? R.raw.ldb_00e0 : R.raw.ldb_00e1;
			break;
		case 7:
		case 14:
		case 15:
			target_ldb_num = getLangNumByType(mHTCIMMData.mCPSTLanguage);
			target_ldb_res = (mHTCIMMData.mCPSTLanguage==0) ? R.raw.ldb_00e0 : R.raw.ldb_00e1;
			break;
		default:
			break;
		}
		if( target_ldb_num != mHTCIMMData.mCPLDBNum ){
			mHTCIMMData.mCPLDBNum = target_ldb_num;
			mHTCIMMData.mCPLDBResID = target_ldb_res;
			sendKeyEvent(0x7410002);
        }
		
		return bReturn;
	}	
	
	/**
	 * Only ids 6, 12 and 13 act. After 0x7400000 the method reads nine boolean preferences that
	 * default to false and packs each into its own bit of iMohu, from Z/ZH at 0x1 up to IN/ING at
	 * 0x100. With Z/ZH and S/SH on, iMohu is 0x5 and 0x7470005 is sent.
	 */
	protected boolean initDefaultSetting(HTCSIPData sipData){
		int sip_type = sipData.sipID;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		switch (sip_type) {
		case 6: 
		case 12:
		case 13:
			sendKeyEvent(0x7400000);
			int iMohu = 0;
			boolean bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_Z_ZH), false);
			if(bTemp) 
				iMohu |= 0x1;				
			else 
				iMohu &= 0xFFFFFFFE;
			Log.i("CEZSipView", "Set Z/ZH to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_C_CH), false);
			if(bTemp) 
				iMohu |= 0x2;				
			else 
				iMohu &= 0xFFFFFFFD;
			Log.i("CEZSipView", "Set C/CH to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_S_SH), false);
			if(bTemp) 
				iMohu |= 0x4;				
			else 
				iMohu &= 0xFFFFFFFB;
			Log.i("CEZSipView", "Set S/SH to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_N_L), false);
			if(bTemp) 
				iMohu |= 0x8;				
			else 
				iMohu &= 0xFFFFFFF7;		
			Log.i("CEZSipView", "Set N/L to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_R_L), false);
			if(bTemp) 
				iMohu |= 0x10;				
			else 
				iMohu &= 0xFFFFFFEF;
			Log.i("CEZSipView", "Set R/L to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_F_H), false);
			if(bTemp) 
				iMohu |= 0x20;				
			else 
				iMohu &= 0xFFFFFFDF;
			Log.i("CEZSipView", "Set F/H to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_AN_ANG), false);
			if(bTemp) 
				iMohu |= 0x40;				
			else 
				iMohu &= 0xFFFFFFBF;
			Log.i("CEZSipView", "Set AN/ANG to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_EN_ENG), false);
			if(bTemp) 
				iMohu |= 0x80;				
			else 
				iMohu &= 0xFFFFFF7F;
			Log.i("CEZSipView", "Set EN/ENG to " + bTemp );
			
			bTemp = settings.getBoolean(mContext.getResources().getString(R.string.cp_keyboard_pinyin_mohu_IN_ING), false);
			if(bTemp) 
				iMohu |= 0x100;				
			else 
				iMohu &= 0xFFFFFEFF;
			Log.i("CEZSipView", "Set IN/ING to " + bTemp );
			
			sendKeyEvent(0x7470000 | iMohu);
			break;
		}
		
		return true;
	}	
	
	
	/**
	 * Rebuilds the -16 key's popup text and mSIPList together from mCPEnableSipList. Recognised
	 * ids add their label, joined by single spaces, and unrecognised ids are skipped. Always
	 * returns true.
	 */
	protected boolean initSIPSwitchString(){
		boolean bReturn = true;
		
		String AccentString = "";
		int SIPListIndex = 0, temp_sip;
		
		Keyboard.Key key = mKeyboard.getKey(-16);
		if (mSIPList == null){
			mSIPList = new int[mHTCIMMData.mCPEnableSipListCount];
		}
		for( int i=0; i<mHTCIMMData.mCPEnableSipListCount ; i++ ){

			// With two or more enabled entries, id 256 and the setting label go before the second
			// entry. For enabled ids 12 then 8, the labels come out as pinyin, setting, cangjei.
			if(1 == i){
				// The settings entry always comes second.
				mSIPList[SIPListIndex++] = 256;
				AccentString += " " + mContext.getResources().getString(R.string.label_input_type_setting);
			}
			
			temp_sip = mHTCIMMData.mCPEnableSipList[i];			
			switch(temp_sip){
			case 7:
			case 17:
				mSIPList[SIPListIndex++] = mHTCIMMData.mCPEnableSipList[i];
				AccentString += ( AccentString.length()==0 ) ? mContext.getResources().getString(R.string.label_sym_switch_for_hwr) : (" " + mContext.getResources().getString(R.string.label_sym_switch_for_hwr));
				break;
			case 8:
			case 9:
				mSIPList[SIPListIndex++] = mHTCIMMData.mCPEnableSipList[i];
				AccentString += ( AccentString.length()==0 ) ? mContext.getResources().getString(R.string.label_input_type_cangjei) : (" " + mContext.getResources().getString(R.string.label_input_type_cangjei));
				break;
			case 10:
			case 11:
				mSIPList[SIPListIndex++] = mHTCIMMData.mCPEnableSipList[i];
				AccentString += ( AccentString.length()==0 ) ? mContext.getResources().getString(R.string.label_input_type_zhuyin) : (" " + mContext.getResources().getString(R.string.label_input_type_zhuyin));
				break;
			case 12:
			case 13:
				mSIPList[SIPListIndex++] = mHTCIMMData.mCPEnableSipList[i];
				AccentString += ( AccentString.length()==0 ) ? mContext.getResources().getString(R.string.label_input_type_pinyin) : (" " + mContext.getResources().getString(R.string.label_input_type_pinyin));
				break;
			case 14:
			case 15:
				mSIPList[SIPListIndex++] = mHTCIMMData.mCPEnableSipList[i];
				AccentString += ( AccentString.length()==0 ) ? mContext.getResources().getString(R.string.label_input_type_stroke) : (" " + mContext.getResources().getString(R.string.label_input_type_stroke));
				break;
			default:
				break;
			}
		}
		
		key.popupCharacters = AccentString;
		key.alignIndex = 1;
		return bReturn;
	}
	
}
