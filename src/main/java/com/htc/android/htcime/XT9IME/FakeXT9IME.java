/*
 * Answers typed letters with a word candidate list read from fixed tables instead of from the
 * prediction engine, covering inputs of one to fifteen letters. A letter key normally sets
 * mFakePD_inputStrLen to the composed word's length plus one, capped at the table size.
 * buildWCL_QW_FakePD then shows that row of candidates, highlights the row's active index and
 * composes the row's first candidate. Space, enter, symbol and DPAD centre commit the composed or
 * highlighted candidate and clear the list; backspace steps the length down. The inline-string
 * overrides strip the auto-complete markers, underline the completion while composing, and reset
 * the fake length on commit when the fake-prediction test flag is set.
 */
package com.htc.android.htcime.XT9IME;

import android.os.DeadObjectException;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AndroidException;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMMData;

public class FakeXT9IME extends XT9IME {

	/**
	 * Three parallel tables indexed by input length minus one; row i always starts with a
	 * candidate of exactly i + 1 letters, from "i" up to "internationally".
	 */
	static class FakePD {
		// Candidate list for an input of each length:
		//
		//   |                                         : Separates candidates.
		//  <>                                         : Underlined auto-complete part.
		public static final String[] STRING = { "i",
			                                    "in|im|on|un|UN|um|In|ib|ob|Un|On|om|ub|Om",
			                                    "int|in|it|inn|inc|ing|int<o>|int<erest>|int<ernational>|int<ernet>|unt<il>|int<erested>|int<erests>|int<eresting>|int<ended>|int<ernal>|int<er>|Int<el>|int<uitive>|int<uition>|int<ention>|int<ending>|unt|ont|unr|obt|inr|Ont|uny|Int",
			                                    "inte|into|nite|ante|inte<rest>|inte<rnational>|inte<rnet>|inte<rested>|inte<rests>|inte<resting>|inte<nded>|inte<rnal>|inte<r>|Inte<l>|inte<ntion>|inte<nding>|inte<nsive>|inte<stine>|inte<stines>|inte<stinal>|intr|unte|unre|untr|Inte",
			                                    "inter|inter<est>|inter<national>|inter<net>|inter<ested>|inter<ests>|inter<esting>|inter<nal>|inter<acting>|inter<active>|inter<action>|inter<actions>|inter<nment>|inter<mingled>|inter<minable>|inter<rogated>|inter<related>|enter|inner|infer|Intel|winter|intre|untre|Inter",
			                                    "intern|intern<ational>|intern<et>|intern<al>|intern<ment>|intern<s>|intern<ally>|intern<ationally>|intern<ship>|intern<ships>|inter|interim|intent|intend|inferno|interb<ank>|interm<ingled>|interm<inable>|interj<ected>|interm<ittently>|interm<ittent>|interm<ission>|interb|interm|interj",
			                                    "interna|interna<tional>|interna<l>|interna<lly>|interna<tionally>|interns|intern|internet|interval|infernal|interba<nk>|interns<hip>|interns<hips>|inter|interba",
			                                    "internat|internat<ional>|internat<ionally>|internet|internal|interest|interact|interns",
			                                    "internati|internati<onal>|internati<onally>|internet|internal|internally|internship|interest",
			                                    "internatio|internatio<nal>|internatio<nally>|intention|integration|interaction|iteration|intonation",
			                                    "internation|internation<al>|internation<ally>|intention|integration|interaction|iteration|intonation",
			                                    "internationa|internationa<l>|internationa<lly>|intentional|intention|integration|interaction|interactions",
			                                    "international|international<ly>|intentional|informational",
			                                    "internationall|internationall<y>|international|intentionally|intentional",
			                                    "internationally|international|intentionally"
			};

		/**
		 * Candidate index to highlight for each input length; for length 3 the value 1 highlights
		 * "in" while "int", the row's first candidate, stays composed.
		 */
		public static final int[] ACTIVE_WORD_IDX = { 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 0 };

		// The number of candidates in each target string
		public static final int[] CAND_COUNT = { 1, 14, 30, 25, 25, 25, 15, 8, 8, 8, 8, 8, 4, 5, 3 };
	}

	/**
	 * Length of the current fake input, used as index (minus one) into the
	 * FakePD tables; capped at FakePD.STRING.length.
	 */
	int mFakePD_inputStrLen = 0;

	/**
	 * Space and enter commit the composed candidate as it stands, space adding a trailing blank.
	 * Backspace shrinks the fake input by one and rebuilds, or removes the composition once the
	 * length reaches zero. Any other mapped key grows the input by one letter and rebuilds the
	 * list.
	 */
	@Override
	public boolean HandleXT9Key(InputConnection ic, int keycode, KeyEvent event, int sip_state) throws AndroidException {
		boolean bRet = true;

		// A key that maps to -1 is consumed here and true is returned.
		int real_handle_key = mapXT9KeyIndexToKeyCode(sip_state, keycode);
		if (real_handle_key == -1) {
			return bRet;
		}
		switch (real_handle_key) {
			case KeyEvent.KEYCODE_SPACE:
				if (mPasteCandString != null) {
					replaceInlineString(ic, mPasteCandString, mPasteCandString + " ", false);
					mPasteCandString = null;
					clearWCL();
				} else if (doubleSpaceForPreiod(mInputConnection)) {
					// Double space: the previous character is removed and ". " inserted in its
					// place.
					mInputConnection.deleteSurroundingText(1, 0);
					showInlineContent(mInputConnection, ". ", true);
				} else {
					showInlineContent(mInputConnection, " ", true);
				}
				mLastSpaceTime = SystemClock.uptimeMillis();
				break;
			case KeyEvent.KEYCODE_ENTER:
				if (mPasteCandString != null) {
					replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
					mPasteCandString = null;
					clearWCL();
				} else {
					doNormalKey(KeyEvent.KEYCODE_ENTER);
				}
				break;
			case KeyEvent.KEYCODE_DEL:
				if (mPasteCandString != null) {
					// buildWCL_QW_FakePD replaces mPasteCandString with the first candidate of the
					// shorter row, so going from length 4 to 3 composes "int".
					mFakePD_inputStrLen--;
					if (mFakePD_inputStrLen > 0) {
						candidate_count = buildWCL_QW_FakePD(ic);
					} else {
						clearWCL();
						replaceInlineString(ic, mPasteCandString, "", true);
						mPasteCandString = null;
					}
				} else {
					doNormalKey(KeyEvent.KEYCODE_DEL);
				}
				break;
			default:
				if (mWCLSelChange && mWCLDisplay) {
					mWCLSelChange = false;
				}
				if (mPasteCandString == null)
					mFakePD_inputStrLen = 1;
				else {
					// The length follows the composed word rather than a running counter: "inte"
					// (4 letters) gives 5 and composes "inter"; a 15-letter word stays at 15, the
					// last row.
					mFakePD_inputStrLen =
					                      (mPasteCandString.length() + 1) > FakePD.STRING.length ? FakePD.STRING.length
					                                                                             : (mPasteCandString.length() + 1);
				}
				candidate_count = buildWCL_QW_FakePD(ic);
				break;
		}
		return bRet;
	}

	/**
	 * In mode 1, or while completion, add-word or the candidate list is active, the key advances
	 * the fake input one letter as a letter key does in HandleXT9Key; otherwise the base class
	 * handles it. The method returns false in both cases.
	 */
	@Override
	public boolean handleCMPQWKeyPB(InputConnection ic, int keycode, Position pos, KeyEvent event) throws AndroidException {
		boolean bHandle = false;
		if ((1 == mMode) || mMultitapWordComplete || mAddWord || mWCLDisplay) {
			if (mWCLSelChange && mWCLDisplay) {
				mWCLSelChange = false;
			}

			if (mPasteCandString == null)
				mFakePD_inputStrLen = 1;
			else {
				mFakePD_inputStrLen =
				                      (mPasteCandString.length() + 1) > FakePD.STRING.length ? FakePD.STRING.length
				                                                                             : (mPasteCandString.length() + 1);
			}
			candidate_count = buildWCL_QW_FakePD(ic);
		} else
			super.handleCMPQWKeyPB(ic, keycode, pos, event);
		return bHandle;
	}

	/**
	 * Android exceptions from the editor calls are caught and swallowed, and the key is always
	 * reported as handled.
	 */
	@Override
	public boolean handleQWERTYKey_Regn(InputConnection ic, int keycode, Position pos, KeyEvent event, boolean landScape) {
		try {
			int real_handle_key = mapQWERTYKdbIndex(keycode, landScape);
			switch (real_handle_key) {
				case 104: // space
					if (mPasteCandString != null) {
						// The composition is the row's first candidate while the highlight may sit
						// elsewhere, so a differing highlight is fetched first. Splitting with
						// limit idx + 2 leaves element idx whole: for "in|im|on|…" and index 1 the
						// split yields "in", "im" and the rest, so "im" is committed.
						if (mPasteCandString.length() >= 1 && mHTCIMEInfo.idxPastedCand != mHTCIMEInfo.idxWCLActived) {
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
							mPasteCandString = FakePD.STRING[mFakePD_inputStrLen - 1].split("\\|", mHTCIMEInfo.idxPastedCand + 2)[mHTCIMEInfo.idxPastedCand];
						}

						replaceInlineString(ic, mPasteCandString, mPasteCandString + " ", false);
						mPasteCandString = null;
						clearWCL();
					} else if (doubleSpaceForPreiod(mInputConnection)) {
						mInputConnection.deleteSurroundingText(1, 0);
						showInlineContent(mInputConnection, ". ", true);
					} else {
						replaceInlineString(ic, "", " ", false);
					}
					mLastSpaceTime = SystemClock.uptimeMillis();
					break;
				case 105: // enter
					if (mPasteCandString != null) {
						if (mPasteCandString.length() >= 1 && mHTCIMEInfo.idxPastedCand != mHTCIMEInfo.idxWCLActived) {
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
							mPasteCandString = FakePD.STRING[mFakePD_inputStrLen - 1].split("\\|", mHTCIMEInfo.idxPastedCand + 2)[mHTCIMEInfo.idxPastedCand];
						}
						replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
						mPasteCandString = null;
						clearWCL();
					} else {
						doNormalKey(KeyEvent.KEYCODE_ENTER);
					}
					break;
				case 103: // backspace
					if (mPasteCandString != null) {
						// Unlike HandleXT9Key, the shorter row's first candidate is composed
						// directly and the list is cleared instead of rebuilt, so going from 3 to
						// 2 composes "in" and shows no candidates.
						mFakePD_inputStrLen--;
						if (mFakePD_inputStrLen > 0) {
							candidate_count = FakePD.CAND_COUNT[mFakePD_inputStrLen - 1];
							mPasteCandString = FakePD.STRING[mFakePD_inputStrLen - 1].split("\\|", 2)[0];
							replaceInlineString(ic, mPasteCandString, mPasteCandString, true);
							clearWCL();
						} else {
							clearWCL();
							replaceInlineString(ic, mPasteCandString, "", true);
							mPasteCandString = null;
						}
					} else {
						doNormalKey(KeyEvent.KEYCODE_DEL);
					}
					break;
				case 102: // symbol
					CharSequence symb;
					if (landScape) {
						// The symbol text comes from the lower-case key table for the current
						// orientation.
						symb = L_QWERTY_Text_Lower[keycode];
					} else {
						symb = QWERTY_Text_Lower[keycode];
					}

					if (mPasteCandString != null) {
						if (mPasteCandString.length() >= 1 && mHTCIMEInfo.idxPastedCand != mHTCIMEInfo.idxIMEAdvised) {
							mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
							mPasteCandString = FakePD.STRING[mFakePD_inputStrLen - 1].split("\\|", mHTCIMEInfo.idxPastedCand + 2)[mHTCIMEInfo.idxPastedCand];
						}
						// The symbol is appended after the candidate, so a candidate such as
						// "int<o>" followed by "," commits "into,".
						replaceInlineString(ic, mPasteCandString, mPasteCandString + symb, false);
						mPasteCandString = null;
						clearWCL();
					} else {
						replaceInlineString(ic, "", symb.toString(), false);
					}
					break;
				default:
					// Nothing happens for unmapped keys or while the enlarge-key test flag is set.
					if (-1 != real_handle_key && !HTCIMMData.InternalTest_EnlargeKey) {
						// With the post-prediction test flag the letter bypasses the tables: the
						// key is sent to the engine as a tap and the character appended to the
						// composition, or committed alone when prediction is off for this word.
						if (HTCIMMData.InternalTest_PostPrediction) {
							char ch;
							// Shift state 1 picks the lower-case table; every other state picks
							// the upper-case one.
							if (mShiftState == 1) {
								if (landScape) {
									ch = L_QWERTY_Text_Lower[keycode].charAt(0);
								} else {
									ch = QWERTY_Text_Lower[keycode].charAt(0);
								}
							} else {
								if (landScape) {
									ch = L_QWERTY_Text_Upper[keycode].charAt(0);
								} else {
									ch = QWERTY_Text_Upper[keycode].charAt(0);
								}
							}

							if (!mQW_DsblPd_Word) {
								nativeProcessTapOnly(real_handle_key, pos.x, pos.y);

								if (mPasteCandString == null) {
									mPasteCandString = Character.toString(ch);
								} else {
									mPasteCandString = mPasteCandString + Character.toString(ch);
								}
								replaceInlineString(ic, mPasteCandString, mPasteCandString, true);
							} else {
								replaceInlineString(ic, "", String.valueOf(ch), false);
							}
						} else {
							if (mPasteCandString == null)
								mFakePD_inputStrLen = 1;
							else {
								mFakePD_inputStrLen =
								                      (mPasteCandString.length() + 1) > FakePD.STRING.length ? FakePD.STRING.length
								                                                                             : (mPasteCandString.length() + 1);
							}
							candidate_count = buildWCL_QW_FakePD(ic);
						}
					}
			}
		} catch (DeadObjectException e) {
		} catch (AndroidException e) {
		}
		return true;
	}

	/**
	 * Space bar (type 101) rebuilds the list for the word already composed, using its own length
	 * rather than length plus one, so the same row is shown again. Every key returns true.
	 */
	@Override
	public boolean handleQWERTYKey_RegnPD(InputConnection ic, int keycode, Position pos, KeyEvent event, boolean landScape)
	                                                                                                                       throws AndroidException {
		if (!mQW_DsblPd_Word) {
			int key_type = QW_KEYMAP[keycode];
			switch (key_type) {
				case 101: // space bar
					mFakePD_inputStrLen =
					                      mPasteCandString.length() > FakePD.STRING.length ? FakePD.STRING.length
					                                                                      : mPasteCandString.length();
					candidate_count = buildWCL_QW_FakePD(ic);
					break;
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * In mode 1 the key advances the fake input one letter; otherwise the key code itself is
	 * committed as a single character. Returns false either way.
	 */
	@Override
	public boolean handleQWERTYKeyAC(InputConnection ic, int keycode, Position pos, KeyEvent event, boolean landScape)
	                                                                                                                  throws AndroidException {
		boolean bHandle = false;
		if (1 == mMode) {
			if (mPasteCandString == null) {
				mFakePD_inputStrLen = 1;
			} else {
				mFakePD_inputStrLen =
				                      (mPasteCandString.length() + 1) > FakePD.STRING.length ? FakePD.STRING.length
				                                                                             : (mPasteCandString.length() + 1);
			}
			candidate_count = buildWCL_QW_FakePD(ic);
		} else {
			replaceInlineString(ic, "", String.valueOf((char) keycode), false);
		}
		return bHandle;
	}

	/**
	 * Returns false for keys left to the caller: anything other than DPAD centre and enter, and
	 * those two when nothing is composed.
	 */
	@Override
	public boolean handleSystemKeyUp(InputConnection ic, int keycode, KeyEvent event) {
		boolean bRet = true;
		try {
			switch (keycode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
					if (mPasteCandString != null) {
						if (mWCLSELECTION == WCLSELECTION.WORDS) {
							// Only for orientation 0 with SIP id 2, or orientation 1 with SIP id
							// 0, is a differing highlight fetched from the engine, using the
							// substitute string first and the plain candidate string when that is
							// null.
							if ((0 == mHTCIMMData.mOrientation) && (2 == mHTCIMMData.mCurrSIP.getSIPData().sipID) ||
							    (1 == mHTCIMMData.mOrientation) && (0 == mHTCIMMData.mCurrSIP.getSIPData().sipID)) {
								if (mHTCIMEInfo.idxPastedCand != mHTCIMEInfo.idxWCLActived) {
									mHTCIMEInfo.idxPastedCand = mHTCIMEInfo.idxWCLActived;
									mPasteCandString = nativeGetSubstituteString(mHTCIMEInfo.idxPastedCand);
									if (null == mPasteCandString)
										mPasteCandString = nativeGetCandString(mHTCIMEInfo.idxPastedCand);
								}
							}
							replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
							mPasteCandString = null;
							nativeSelWordDonePure(mHTCIMEInfo.idxPastedCand);
							clearWCL();
							mWCLSelChange = false;
						} else {
							// When the selection is not on the word row, the press is passed to
							// the view as a trackball event.
							mHTCIMM.mHTCIMMView.dispatchTrackballevent(mWCLSELECTION, 1);
						}
					} else {
						bRet = false;
					}
					break;
				case KeyEvent.KEYCODE_ENTER:
					if (mPasteCandString != null) {
						replaceInlineString(ic, mPasteCandString, mPasteCandString, false);
						mPasteCandString = null;

						nativeClearAllSymb();// FakeXT9 doesn't call nativeClearAllSymb in replaceInlineString()
						clearWCL();
						mWCLSelChange = false;
					} else {
						bRet = false;
					}
					break;
				default:
					bRet = false;
					break;
			}
		} catch (AndroidException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Removes only the first '<' and '>' pair, keeping the text between them, so "int<erest>"
	 * becomes "interest". Composing text gets an underline over the completion and a background
	 * span over the whole word, with imEditWordLen set to its length; committing sets
	 * imEditWordLen to 0.
	 */
	@Override
	void insertInlineString(InputConnection ic, String str, boolean bComposing) throws AndroidException {
		if (null != str) {
			int autoCmp_Start = str.indexOf('<');
			int autoCmp_End = str.indexOf('>');
			if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {// The string has auto-complete marker
				str = str.substring(0, autoCmp_Start) + str.substring(autoCmp_Start + 1, autoCmp_End);
			}
			if (bComposing) {
				mSpanSB.clear();
				mSpanSB.append(str);
				if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {// The string has auto-complete marker
					// After '<' is removed the completion starts at the marker's old index and
					// ends one before the '>' index: for "int<o>", start 3 and end 5 underline [3,
					// 4), the "o" of "into".
					mSpanSB.setSpan(new UnderlineSpan(), autoCmp_Start, autoCmp_End - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mSpanSB.setSpan(new BackgroundColorSpan(0xE6B0B0B0), 0, mSpanSB.length(),
				                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
				mIMData.imEditWordLen = mSpanSB.length();
			} else {
				mIMData.imEditWordLen = 0;
				if(HTCIMMData.InternalTest_FakePrediction) {
					// Committing ends the fake input, so the next letter starts again at the first
					// row.
					mFakePD_inputStrLen = 0;
				}
				mHTCIMM.commitText(str, str.length());
			}
		}
	}

	/**
	 * Uses the same marker handling as insertInlineString, but keeps any text after '>', which
	 * space and symbol keys append to a candidate. On commit the span builder is cleared as well.
	 */
	@Override
	void replaceInlineString(InputConnection ic, String str, String new_str, boolean bComposing) throws AndroidException {
		if (null != new_str) {
			int autoCmp_Start = new_str.indexOf('<');
			int autoCmp_End = new_str.indexOf('>');
			if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {// The string has auto-complete marker
				if (new_str.length() == (autoCmp_End + 1)) {// no following string
					new_str = new_str.substring(0, autoCmp_Start) + new_str.substring(autoCmp_Start + 1, autoCmp_End);
				} else {
					// For "int<o> ", '>' sits at 5 and the length is 7, so this branch builds
					// "int" + "o" + " " = "into ".
					new_str = new_str.substring(0, autoCmp_Start) + new_str.substring(autoCmp_Start + 1, autoCmp_End) + new_str.substring(autoCmp_End + 1);
				}
			}
			if (bComposing) {
				mSpanSB.clear();
				mSpanSB.append(new_str);
				if (-1 != autoCmp_Start && -1 != autoCmp_End && autoCmp_Start < autoCmp_End) {// The string has auto-complete marker
					mSpanSB.setSpan(new UnderlineSpan(), autoCmp_Start, autoCmp_End - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mSpanSB.setSpan(new BackgroundColorSpan(0xE6B0B0B0), 0, mSpanSB.length(),
				                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
				mIMData.imEditWordLen = mSpanSB.length();
			} else {
				mIMData.imEditWordLen = 0;
				if(HTCIMMData.InternalTest_FakePrediction) {
					mFakePD_inputStrLen = 0;
				}
				mHTCIMM.commitText(new_str, new_str.length());
				mSpanSB.clear();
			}
		}
	}

	// Fills the word candidate list from the FakePD tables for the current input length
	int buildWCL_QW_FakePD(InputConnection ic) throws AndroidException {
		// mFakePD_inputStrLen must be 1 to 15 here; any other value makes the table lookup throw
		// ArrayIndexOutOfBoundsException.
		final int ret = FakePD.CAND_COUNT[mFakePD_inputStrLen - 1];
		if (ret > 0) {
			final String selLstStr = FakePD.STRING[mFakePD_inputStrLen - 1];

			mHTCIMEInfo.idxEngAdvised = FakePD.ACTIVE_WORD_IDX[mFakePD_inputStrLen - 1];
			// The whole pipe-separated row is handed to the view as one string.
			mHTCIMM.setWCLTextByID(selLstStr, -1, 0);
			mWCLDisplay = true;

			// Both branches end with the table's active index highlighted, since the second runs
			// only when exactWordPos already equals it.
			if (mHTCIMEInfo.idxEngAdvised != mNativeInfo.exactWordPos) {
				mHTCIMEInfo.idxIMEAdvised = mHTCIMEInfo.idxEngAdvised;
				mHTCIMEInfo.idxWCLActived = mHTCIMEInfo.idxIMEAdvised;
			} else {
				mHTCIMEInfo.idxIMEAdvised = mNativeInfo.exactWordPos;
				mHTCIMEInfo.idxWCLActived = mNativeInfo.exactWordPos;
			}
			mHTCIMM.setWCLSelByIndex(mHTCIMEInfo.idxWCLActived);

			// The composed word is always the first candidate, so idxPastedCand becomes 0 even
			// when the highlight is elsewhere; the space, enter and symbol cases of
			// handleQWERTYKey_Regn reconcile the two.
			final String newStr = selLstStr.split("\\|", 2)[0];
			replaceInlineString(ic, mPasteCandString, newStr, true);
			mHTCIMEInfo.idxPastedCand = 0;
			mPasteCandString = newStr;
		} else {
			// A zero count removes any composition and hides the list.
			if (mPasteCandString != null) {
				replaceInlineString(ic, mPasteCandString, "", true);
				mPasteCandString = null;
			}
			mPasteCandString = null;
			clearWCL();
		}

		// Leaves the selection on the word row, which DPAD centre in handleSystemKeyUp needs
		// before it will commit.
		mWCLSELECTION = WCLSELECTION.WORDS;

		return ret;
	}
}
