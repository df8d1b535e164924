/*
 * Scripts a fixed word-completion demo on top of the XT9 QWERTY handler. Four parallel tables,
 * indexed by the static activeString row and the current edit word length, supply canned candidate
 * lists. Until the word reaches the last entry of its row, keys go to the base class. After that,
 * taps go to the native engine and buildWCL_QW_FakePD, while backspace, space, enter and key code
 * 102 edit or commit the inline pasted candidate. mPasteCandString and the mHTCIMEInfo indexes
 * carry state between the two methods.
 */
package com.htc.android.htcime.XT9IME;

import android.os.SystemClock;
import android.util.AndroidException;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMMData;

public class XT9IMETutorial extends XT9IME {

	// ----------------------------------------------------------------------
	// Internal log
	// ----------------------------------------------------------------------

	protected static final String CLTAG = "XT9IMETutorial"; 

	/**
	 * Row selector shared by every instance through the static field. It must stay within 0..3,
	 * the row count of each FakePD table.
	 */
	public static int activeString = 0;

	static class FakePD
	{
		/**
		 * Each entry is a pipe-separated list whose first field is the raw typed form and whose
		 * later fields are candidates. Empty entries are lengths with no scripted list. Row
		 * lengths are 6, 5, 10 and 8, matching the other two tables.
		 */
		public static final String[][] STRING = {{ "", "", "", "", "", "SIMPLR|SIMPLE|SIMPLE<R>|SIMPLE<ST>|SIMPLE<TON>|DIMPLE<S>"},
													  { "N|B|M", "NS|ND|NA|MS|MA|NA<ME>|NA<TIONAL>|MA<Y>|NA<TURE>|NA<TURAL>|BA<CK>|BA<SED>|MA<IL>|NA<VIGATION>|MA<KE>|BA<D>|BA<SE>|BA<NK>|BA<BY>|BA<SIC>|MA<RK>|BA|BS|BD", "NSF|BAD|NAG|MAC|MSG|BAG|MAG|MAD|MAG<AZINE>|BAC<K>|MAD<E>|MAC<HINE>|MAG<NUM>|MAG<ENTA>|MAG<NOLIA>|BAD<MINTON>|MAD<E-UP>|MAD<ONNA>|BAC<KSTREET>|BAC<KPACKER>|BAC<KDOOR>|MAC<K>|MAC<BETH>|MAC<ARTHUR>|BAC|MAF|BAF", "NSFO|BACK|MACK|MADO<NNA>|BACK<STREET>|BACK<PACKER>|BACK<DOOR>|MAFI<A>|MAGI<C>|BACO<N>|NAGP<UR>|MAGI<CAL>|MAGI<CALLY>|MAGI<STRATE>|MAGI<STRATES>|MAGI<CIAN>|MAGI<CIANS>|BACK<S>|BACK<ED>|MADO|MAFI|MAGI|BACO|NAGP|MADI|MACI", "NSFOX|MAGIC|MAGIC<AL>|MAGIC<ALLY>|MAGIC<IAN>|MAGIC<IANS>" } ,
													  { "", "", "", "", "", "", "", "", "", "INNOVATIOM|INNOVATION" } ,
													  { "", "", "", "", "", "", "", "CREATIVR|CREATIVE" }};
		/**
		 * Advised word index for each length: field 1, the first real candidate, once at least one
		 * character is typed.
		 */
		public static final int[][] ACTIVE_WORD_IDX = {{ 0, 1, 1, 1, 1, 1 },
													   { 0, 1, 1, 1, 1 },
													   { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
													   { 0, 1, 1, 1, 1, 1, 1, 1 }};
		/**
		 * A non-zero value equals the field count of the matching STRING entry. For example,
		 * STRING[0][5] has six fields and CAND_COUNT[0][5] is 6.
		 */
		public static final int[][] CAND_COUNT = {{ 0, 0, 0, 0, 0, 6 },
												  { 0, 0, 0, 0, 6 },
												  { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 },
												  { 0, 0, 0, 0, 0, 0, 0, 2 }};
	}
	
	/**
	 * Builds the candidate list and inline text for the current length and returns the scripted
	 * count, with 0 meaning no list. For row 0 at length 5, the list is the native exact word
	 * followed by SIMPLE, SIMPLE<R>, SIMPLE<ST>, SIMPLE<TON> and DIMPLE<S>.
	 */
	int buildWCL_QW_FakePD(InputConnection inputConnection) throws AndroidException{
		String candString = null;
		
		int count = FakePD.CAND_COUNT[activeString][mIMData.imEditWordLen];
	
		// display the WCL
		if(count > 0)
		{
			// real XT9 candidate string
			candString = nativeGetCandString(mNativeInfo.exactWordPos);
			String candAllString =  candString + "|";		
			
			// A limit of 2 keeps everything after the first pipe in one piece, so the table's raw
			// form is replaced by the native candidate string.
			String handleOutputString = FakePD.STRING[activeString][mIMData.imEditWordLen].split("\\|", 2)[1];
			
			candAllString = candAllString.concat(handleOutputString);

			mHTCIMEInfo.idxEngAdvised = FakePD.ACTIVE_WORD_IDX[activeString][mIMData.imEditWordLen];
			
			mHTCIMM.setWCLTextByID( candAllString, -1, 0);
			mWCLDisplay = true;
	
			// Default idxWCLActived
			if( mHTCIMEInfo.idxEngAdvised != mNativeInfo.exactWordPos) {
				mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.idxEngAdvised;
				mHTCIMEInfo.idxWCLActived = mHTCIMEInfo.idxIMEAdvised;
			} else {
				mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;
				mHTCIMEInfo.idxWCLActived = mNativeInfo.exactWordPos;
			}
			mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);
			
			// display the pasted candidate
			String newPasteCandString = candString;		
			// The exact native word becomes the inline text, and idxPastedCand 0 records that no
			// list choice has been pasted yet.
			replaceInlineString(inputConnection, mPasteCandString, newPasteCandString, true);
			mHTCIMEInfo.idxPastedCand = 0;
			mPasteCandString = newPasteCandString;
		}
		else
		{
			if(mPasteCandString != null)
			{
				replaceInlineString(inputConnection, mPasteCandString, "", true);
				mPasteCandString = null;
			}
			mPasteCandString = null;
			clearWCL();
		}
		mWCLSELECTION = WCLSELECTION.WORDS;	
		return count;
	}
	
	@Override
	public boolean handleQWERTYKey_Regn(
			InputConnection inputConnection,
			int handleKey,
			Position pos,
			KeyEvent event,
			boolean IsLandscape) {
		boolean ret_val;
		if (HTCIMMData.sSkipXT9Tutorial) {
			ret_val = super.handleQWERTYKey_Regn(inputConnection, handleKey, pos, event, IsLandscape);
		} else {
			// The base class handles the key while imEditWordLen + 1 is below the row length. Row
			// 0 (length 6) stays with the base class through length 4.
			if(	(mIMData.imEditWordLen + 1) < FakePD.STRING[activeString].length){
				ret_val = super.handleQWERTYKey_Regn(inputConnection, handleKey, pos, event, IsLandscape);
			}
			else{
				ret_val = true;
				try {
					/* make standalone keycode to keyIndex */
					int real_handle_key = mapQWERTYKdbIndex(handleKey, IsLandscape);
					
					//Do some special handling for funciton, backspace, and spacd keys
					switch(real_handle_key)
					{
					// Appends the key's lower-case text to the inline word and commits it. If the
					// list highlight has changed, the highlighted table candidate is committed
					// instead of the native word.
					case 102:
						CharSequence key;
						if (IsLandscape) {
							key = L_QWERTY_Text_Lower[handleKey];
						}
						else {
							key = QWERTY_Text_Lower[handleKey];
						}
						
						if(mPasteCandString != null)
						{
							if(mPasteCandString.length() >= 1 && mHTCIMEInfo.idxPastedCand != mHTCIMEInfo.idxIMEAdvised)
							{
								mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
								// A limit of idx+2 makes field idx a separate element. With idx 2
								// on row 0, length 6, the result is SIMPLE<R>.
								mPasteCandString = FakePD.STRING[activeString][mIMData.imEditWordLen-1].split("\\|", (mHTCIMEInfo.idxPastedCand+2))[mHTCIMEInfo.idxPastedCand]; 
							}
							
							String newPasteCandString = mPasteCandString + key;

							replaceInlineString(inputConnection, mPasteCandString, newPasteCandString , false);
							mPasteCandString = null;
							nativeClearAllSymb();
							clearWCL();
						}
						else{
							replaceInlineString(inputConnection, "", key.toString(), false);
						}
						break;
						
					// backspace
					case 103:
						
						// Backspace steps the scripted length back and shows the raw form from the
						// previous table entry. On row 1, going from 5 to 4 shows NSFO.
						if(mPasteCandString != null)
						{
							mIMData.imEditWordLen--;
							if(mIMData.imEditWordLen > 0)
							{
								// Length 1 and above reads entry len-1 of both tables.
								candidate_count = FakePD.CAND_COUNT[activeString][mIMData.imEditWordLen-1];
								// display the EWP candidate	
								mPasteCandString = FakePD.STRING[activeString][mIMData.imEditWordLen-1].split("\\|", 2)[0]; 
								replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, true);
								clearWCL();
							}
							else{
								clearWCL();
								replaceInlineString(inputConnection, mPasteCandString, "", true);
								mPasteCandString = null;
							}
						}
						else{
							// With no inline word, a plain delete key is sent to the editor.
							doNormalKey(KeyEvent.KEYCODE_DEL);
						}
						break;
					// space
					case 104:
						
						// Commits the inline or highlighted candidate followed by a space.
						if (mPasteCandString != null)
						{
							if(mPasteCandString.length() >= 1 && mHTCIMEInfo.idxPastedCand != mHTCIMEInfo.idxWCLActived)
							{
								mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
								mPasteCandString = FakePD.STRING[activeString][mIMData.imEditWordLen-1].split("\\|", (mHTCIMEInfo.idxPastedCand+2))[mHTCIMEInfo.idxPastedCand]; 
							}
							replaceInlineString(inputConnection, mPasteCandString, mPasteCandString + " ", false);
							mPasteCandString = null;
							nativeClearAllSymb();
							clearWCL();
						}
						else if (doubleSpaceForPreiod(mInputConnection) == true) { 
							mInputConnection.deleteSurroundingText(1, 0);
							showInlineContent(mInputConnection, ". ", true);
						} else {
							replaceInlineString(inputConnection, "", " ", false);
						}
						// Stamped on every path of the space key.
						mLastSpaceTime = SystemClock.uptimeMillis();
						break;
						
					// enter
					case 105:
						// Enter commits the chosen candidate unchanged, without a newline. A
						// newline is sent only when no inline word exists.
						if(mPasteCandString != null)
						{
							if(mPasteCandString.length() >= 1 && mHTCIMEInfo.idxPastedCand != mHTCIMEInfo.idxWCLActived)
							{
								mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
								mPasteCandString = FakePD.STRING[activeString][mIMData.imEditWordLen-1].split("\\|", (mHTCIMEInfo.idxPastedCand+2))[mHTCIMEInfo.idxPastedCand]; 
							}
							
							replaceInlineString(inputConnection, mPasteCandString, mPasteCandString, false);
							mPasteCandString = null;
							nativeClearAllSymb();
							clearWCL();
						}
						else{
							doNormalKey(KeyEvent.KEYCODE_ENTER);
						}
						break;
		
					default:
						// -1 marks an invalid key
						if (-1 != real_handle_key) {
							if (!HTCIMMData.InternalTest_EnlargeKey) {
								// Only in-range lengths are tapped into the native engine, and the
								// list is rebuilt from the tables.
								if(mIMData.imEditWordLen < FakePD.STRING[activeString].length){
									nativeProcessTap(real_handle_key, pos.x, pos.y);
								
									candidate_count = buildWCL_QW_FakePD(inputConnection);
								}
							}
						}
						break;
					}
				} catch (AndroidException e) {
				}
			}
		}
		// In the tutorial path the result stays true even when an AndroidException is swallowed.
		return ret_val;
	}
}
