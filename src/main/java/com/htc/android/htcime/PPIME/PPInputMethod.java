/*
 * Turns handwriting strokes, soft-keyboard key IDs and function codes into committed text and
 * candidate lists for the host input-method service. onKeyDown splits each key code into a
 * high-byte category and a low payload, then routes it to the symbol, function, handwriting,
 * unicode-char or system-key handler. Each handler keeps a tab-separated candidate string and its
 * split array for row 0, a next-word phrase row 1, an optional completions row, and a highlighted
 * composing span. These structures, the selected indexes and the button-focus mode are shared
 * across calls. Recognition results come from PPRecognize, and follow-up phrases come from the
 * native phrase engine declared at the end.
 */
package com.htc.android.htcime.PPIME;

import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;

import com.htc.android.htcime.HTCIMEService;
import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.Intf.HTCIMData;
import com.htc.android.htcime.Intf.IHTCIM;
import com.htc.android.htcime.R;
import com.htc.android.htcime.ezsip.handwriting.HandwriteBaseSIP;
import com.htc.android.htcime.ezsip.handwriting.PPRecognize;
import com.htc.android.htcime.util.SIPUtils;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Expects init() before any key or handwriting call, because nearly every path dereferences
 * mHTCIMM and mHTCIMMData.
 */
public class PPInputMethod implements IHTCIM {
	/**
	 * Sentinel low-16-bit payloads carried by handwriting-category key codes; handleHandwriteChar
	 * compares them against the char it receives.
	 */
	public static final int END_OF_CANDIDATE_LIST = 0xFFFF;
	public static final int END_OF_SYMBOL_CANDIDATE_LIST = 0xFFFC;
	public static final int END_OF_XT9_CANDIDATE_LIST = 0xFFFE;
	public static final int SET_RECOGNIZE_RESOLUTION = 0xFFFA;
	public static final int SET_RECOGNIZE_TYPE = 0xFFFB;
	public static final int FN_SET_XT9_WORD_COMPLETE = 0xFFFD;

	private static final boolean DUMP_LOG = false;
	private static final String DBG_TAG = "PPLOG";
	private static final String DBG_CLASS = "PPInputMethod ";
	/**
	 * Static identity of this input method, returned to the service; imEditWordLen mirrors the
	 * current composing length.
	 */
	HTCIMData mIMData = new HTCIMData();

	private static final String IM_LABEL = "";

	HTCIMEService mHTCIMM = null;
	HTCIMMData mHTCIMMData = null;
	private PPRecognize mRecognize = null;

	/**
	 * Number of row-0 candidates currently shown; many paths test it against 0 to decide whether a
	 * key acts on the list or passes through.
	 */
	private int m_nCandidateCount = 0;
	private int m_nNWPCandidateCount = 0;
	/**
	 * Selected row-0 index; -1 means nothing selected, and it indexes m_arrayStringWCL whenever it
	 * is 0 or more.
	 */
	private int m_nPredictIdx = 0;
	
	/**
	 * Count and selection for the completions row, used only while mIMData.isCompletionsMode is
	 * set.
	 */
	private int m_nAcCandidateCount = 0;
	private int m_nAcPredictIdx = 0;

	private boolean m_bIsAddingCandidate = false;
	private String m_strCandidate = null;
	private String m_strNWPCandidate = null;
	private String m_strAutoCompleteCandidate = null;
	/**
	 * Row-0 candidates split from m_strCandidate; null means there is nothing left to commit,
	 * which makes confirmCandidateInEditor a no-op.
	 */
	private String[] m_arrayStringWCL = null;
	private String[] m_arrayStringNWPWCL = null;
	private boolean m_bRecognizerHasBeenInitialized = false;

	private InputConnection mInputContext = null;

	private String mAppName = null;
	private IBinder mAppToken = null;

	/**
	 * Toggled between 0 and 1 by the 0xFF000000 system code; a nonzero value makes the next 0xFFFE
	 * handwriting payload only reset it.
	 */
	private int m_nBreakRecognize = 0;
	private boolean m_bEnterWhenWCLNotEmpty = false;
	/**
	 * Result of the last onKeyDown, which onKeyUp returns so the up event is reported the same way
	 * as its down event.
	 */
	private boolean m_bHandle = false;
	/**
	 * Set on every system key and cleared after a selection is confirmed; onFnSetWclIndex
	 * refreshes the composing text only while it is set.
	 */
	private boolean m_bUserAct = false;
	/**
	 * Value of config property 0; 0 and 1 select the native phrase engine path, and the initial 2
	 * selects the recognizer's own phrase list.
	 */
	private int m_CPLangType = 2;
	/**
	 * True after a recognition filled row 0, so confirmUserSelection asks the engine for phrases
	 * seeded by the chosen character.
	 */
	private boolean m_bIsRecognizeWCL = false;
	private String mLastSubmitPhrase = "";
	private boolean m_bIsRecognizeFullWidth = false;
	/**
	 * Set once a selection has been committed and its follow-up phrases are shown; space, function
	 * 0x0710 and Back then drop the list without committing.
	 */
	private boolean mAfterFindPhrase = false;
	protected WclBtnMode mWclBtnMode = WclBtnMode.NONE;

	/**
	 * Maps a portrait key ID (sipID 7) to a code: -5 deletes, 10 takes the Enter path, 32 takes
	 * the space path, and -1 falls through to onSymbolKeyDown.
	 */
	int[] mapPortPPSIPKeyIDToKeyCode = {
			-1, -1, -1, -1, -1,
			-1, -5, -1, 32, -1,
			10
	};

	/**
	 * Same mapping for portrait sipID 17; for example, key ID 6 maps to 32 and takes the space
	 * path.
	 */
	int[] mapPortPPHighSIPKeyIDToKeyCode = {
			-1, -1, -1, -1, -1,
			-1, 32, -5, -1, 10
	};

	/**
	 * Used when mOrientation is 1; for example, key ID 5 maps to -5 and deletes.
	 */
	int[] mapLandPPSIPKeyIDToKeyCode = {
			-1, -1, -1, 32, -1,
			-5, 10
	};

	/**
	 * Which list button has d-pad focus: none (the list itself), the dropdown button, or the close
	 * button of the full list.
	 */
	enum WclBtnMode {
		NONE,
		DROP,
		CLOSE
	}

	private static final int SHOW_AUTO_COMPLETE_DELAY_TIME = 100;
    private static final int MSG_SHOW_AUTO_COMPLETE = 1;	
	/**
	 * Offsets handed to procWclMove; -2 moves focus onto the close button while the full list (WCL
	 * mode 3) is shown.
	 */
	protected static final int WCL_BTN_OFFSET_NONE = -1;
	protected static final int WCL_BTN_OFFSET_CLOSE = -2;
	
	/**
	 * Delayed completions handler: once the handwriting panel is down, it selects the completions
	 * row if there are no candidates; until then, it posts itself again every 100 ms.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_AUTO_COMPLETE:
					if(mHTCIMMData.bIsHandwritingPanelDown){
						if(m_nCandidateCount <= 0)
							mHTCIMMData.mCurSelectedWCLIdx = 1;
						return;
					}
					mHandler.sendMessageDelayed(
						    mHandler.obtainMessage(MSG_SHOW_AUTO_COMPLETE),
							SHOW_AUTO_COMPLETE_DELAY_TIME);
				default:
			}
		}
	};

	public PPInputMethod() {
		mIMData.imName = "HandWriting";

		// Matches the value startInput writes into mCurrChIMID.
		mIMData.imID = 2;
	}

	public HTCIMData getInputMethodData() {
		return mIMData;
	}

	/**
	 * Reads the shared data before loading properties, because mHTCIMMData is null until
	 * getShareData returns. The recognizer is kept across calls, while the builders and strings
	 * are recreated.
	 */
	public void init(HTCIMEService htcIMM) {
		mHTCIMM = htcIMM;
		mHTCIMMData = mHTCIMM.getShareData();
		// Loads the config properties that later calls read through getProperty and cur_db.
		mHTCIMMData.mPPConfigProperty.loadPropertiesEx(mHTCIMM.getBaseContext());

		// initialize the following for handwriting
		if (mRecognize == null) {
			mRecognize = new PPRecognize();
			// A new recognizer is uninitialized, so the next recognition or resolution call runs
			// its init with the current database.
			m_bRecognizerHasBeenInitialized = false;
		}
		m_strCandidate = new String();
		m_bIsPhraseInWCL = false;
		m_bApplyWordComplete = false;
		m_strXT9UserInput = new String();
		mSpanSB = new SpannableStringBuilder();
	}

	public void setInputConnection(IBinder appToken, InputConnection inputContext) {
		mInputContext = inputContext;
		mAppToken = appToken;
	}

	public void unsetInputConnection() {
		mInputContext = null;
	}

	/**
	 * Drops composing state and candidate arrays, then flushes the native user-dictionary buffer
	 * so phrases learned this session are committed.
	 */
	public void finishInput() {
		clearWCL();
		mSpanSB.clear();
		m_arrayStringWCL = null;
		m_arrayStringNWPWCL = null;
		mIMData.imEditWordLen = 0;

		m_bHandle = false;
		mLastSubmitPhrase = "";
		nativeXT9CPCommitUDBBuffer();
	}

	public void restartInput() {
		mIMData.imEditWordLen = 0;
		m_arrayStringWCL = null;
	}

	public void startInput() {
		mIMData.imEditWordLen = 0;
		mHTCIMMData.mCurrChIMID = 2;
		m_arrayStringWCL = null;
		m_bIsRecognizeFullWidth = false;
	}

	/*****************************************************************************************
	 * Callback Function Section
	 *****************************************************************************************/
	public void preProcess() {
	}

	public void onInterrupt() {
	}

	/**
	 * Key-state step on press: NORMAL becomes PRESSED, RELEASED becomes LOCKED, LOCKED becomes
	 * NORMAL, and PRESSED and USED stay as they are.
	 */
	private int press(int state) {
		if (state == PRESSED) {
			return state;
		} else if (state == RELEASED) {
			return LOCKED;
		} else if (state == USED) {
			return state;
		} else if (state == LOCKED) {
			return NORMAL;
		} else {
			return PRESSED;
		}
	}

	/**
	 * Key-state step on release: PRESSED becomes RELEASED and USED becomes NORMAL. For example,
	 * press, release, press gives PRESSED, RELEASED, LOCKED.
	 */
	private int release(int current) {
		if (current == USED) {
			return NORMAL;
		} else if (current == PRESSED) {
			return RELEASED;
		} else {
			return current;
		}
	}

	public boolean onKeyUp(KeyEvent event, int pos_x, int pos_y) {
		return false;
	}

	/**
	 * Only codes with an empty high byte count as plain keys here; Back clears m_bHandle, so its
	 * key-up is reported as unhandled.
	 */
	public boolean onKeyUp(KeyEvent event) {
		int eventKeyCode = event.getKeyCode();
		int HiKeyCode = eventKeyCode & 0xFF000000;
		if (HiKeyCode == 0) {
			switch (eventKeyCode) {
				case KeyEvent.KEYCODE_BACK:
					m_bHandle = false;
					break;
			}
		}

		switch (eventKeyCode) {
			// While the dropdown button has focus, the view gets the key-up; otherwise
			// procTouchWclBtn(1) ends any button press.
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (mWclBtnMode == WclBtnMode.DROP) {
					mHTCIMM.mHTCIMMView.onDpadKeyEventUp(eventKeyCode);
				} else {
					procTouchWclBtn(1);
				}
				break;

			default:
				break;
		}

		return m_bHandle;
	}

	public boolean onKeyDown(KeyEvent event, int pos_x, int pos_y) {
		return onKeyDown(event);
	}

	/**
	 * The high byte picks a category and the low 24 bits carry the payload. For example,
	 * 0x0A00FFFF reaches handleHandwriteChar with 0xFFFF, and 0x07120003 reaches handleFNKeyDown.
	 */
	public boolean onKeyDown(KeyEvent event) {
		int oriKeyCode = event.getKeyCode();
		int HiKeyCode = oriKeyCode & 0xFF000000;
		int eventKeyCode = oriKeyCode & 0xFFFFFF;

		Log.i(DBG_TAG, "PPInputMethod onKeyDown() -> HiKeyCode = 0x" + Integer.toHexString(HiKeyCode) + ", LoKeyCode = " + eventKeyCode);

		boolean bKeyResult = false;

		switch (HiKeyCode) {
			// High byte 0xFF is ignored and reported as unhandled.
			case 0xFF000000:
				break;

			case 0x01000000:
			case 0x04000000:
			case 0x08000000:
			case 0x09000000:
			{
				Log.i(DBG_TAG, "PPInputMethod symbol" + ": code = " + Integer.toHexString(oriKeyCode));
				// Redirect following symbols to handleUnicodeChar
				int RealKeyCode = eventKeyCode;
				switch (RealKeyCode) {
					
					// These punctuation payloads are committed directly as characters, which first
					// commits any pending candidate.
					case 0x21:		//'!' half-width
					case 0x27:		//''' half-width
					case 0x2D:		//'-' half-width
					case 0x2F:		//'/' half-width
					case 0x3A:		//':' half-width
					case 0x3F:		//'?' half-width
					case 0x40:		//'@' half-width
					case 0x5F:		//'_' half-width
					case 0x3002: 	// '。'
					case 0xFF01:	// '！'
					case 0xFF0C: 	// '，'
					case 0xFF1F:	// '？'
						handleUnicodeChar(mHTCIMMData.mInputConnection, (char) RealKeyCode, event);
						m_bHandle = true;
						return true;
				}
				// Map the touched key ID of the SIP to a key code
				int RealKeycodeOfTouch = RealKeyCode;
				// Payload 0x54 skips key-ID mapping. An ID past the end of the chosen table is
				// rejected with false. On a portrait layout other than sipID 7 or 17, the raw ID
				// is used unchanged.
				if (RealKeycodeOfTouch != 0x54) {
					if (1 == mHTCIMMData.mOrientation) {
						if (RealKeycodeOfTouch >= mapLandPPSIPKeyIDToKeyCode.length)
							return false;
						RealKeycodeOfTouch = mapLandPPSIPKeyIDToKeyCode[RealKeycodeOfTouch];
					} else {
						switch (mHTCIMMData.mCurrSIP.getSIPData().sipID) {
							case 7:
								{
									if (RealKeycodeOfTouch >= mapPortPPSIPKeyIDToKeyCode.length)
										return false;
									RealKeycodeOfTouch = mapPortPPSIPKeyIDToKeyCode[RealKeycodeOfTouch];
								}
								break;
	
							case 17:
								if (RealKeycodeOfTouch >= mapPortPPHighSIPKeyIDToKeyCode.length)
									return false;
								RealKeycodeOfTouch = mapPortPPHighSIPKeyIDToKeyCode[RealKeycodeOfTouch];
								break;
						}
					}
				}
				// Mapped codes -5, 10 and 32, and the raw 0x54, go through the system-key handler.
				// Anything else, including -1 entries, commits the char formed by the low 16 bits
				// of the original code.
				if (RealKeycodeOfTouch == -5 ||
					RealKeycodeOfTouch == 10 ||
					RealKeycodeOfTouch == 32 ||
					RealKeycodeOfTouch == 0x54) {
					bKeyResult = handleSystemKeyDown(mHTCIMMData.mInputConnection, RealKeycodeOfTouch, event);
					m_bHandle = bKeyResult;
					return bKeyResult;
				} else {
					// Handle labeled symbols
					onSymbolKeyDown((char) oriKeyCode);
					m_bHandle = true;
					return true;
				}
			}

			case 0x07000000:
				bKeyResult = handleFNKeyDown(mHTCIMMData.mInputConnection, eventKeyCode, event);
				break;
			
			case 0x0A000000:
				handleHandwriteChar(mHTCIMMData.mInputConnection, (char) eventKeyCode, event);
				bKeyResult = true;
				// Keep SIP panel for continue display
				mHTCIMM.mHTCIMMView.setSIPVisibility(0);
				break;

			case 0x0F000000:
				handleUnicodeChar(mHTCIMMData.mInputConnection,(char) eventKeyCode, event);
				bKeyResult = true;
				break;
				
			default:
				bKeyResult = handleSystemKeyDown(mHTCIMMData.mInputConnection, eventKeyCode, event);
				break;
		}
		m_bHandle = bKeyResult;
		
		return bKeyResult;
	}

	void doNormalKey(InputConnection inputContext, int oriKeyCode, KeyEvent event) {
		mHTCIMM.sendSimKeyEvent(oriKeyCode);
	}

	private void handleHandwriteChar(InputConnection inputContext, char uni_char, KeyEvent event) {
		// 0xFFFE adds the selected character to the typed prefix and rebuilds word-complete
		// candidates. Each one is recased by AnalyzeXT9Candidate and joined with tabs.
		if (uni_char == 0xFFFE) {
			if (m_nBreakRecognize > 0)
				m_nBreakRecognize = 0;
			else {
				// select candidate
				m_bApplyWordComplete = true;
				m_bIsAddingCandidate = false;
				// Rebuilt first so m_arrayStringWCL holds the current strings before its selected
				// entry is read.
				createWCL();
				m_strXT9UserInput += m_arrayStringWCL[m_nPredictIdx].charAt(0);
				insertCandidateToEditor(inputContext, m_strXT9UserInput, true);

				XT9InputChar(m_arrayStringWCL[m_nPredictIdx].charAt(0));
				m_nCandidateCount = XT9GetCandCount();
				m_strCandidate = "";
				for (int i = 0; i < m_nCandidateCount; i++) {
					String strXT9Analyzed = AnalyzeXT9Candidate(m_strXT9UserInput, XT9GetCandString(i));
					m_strCandidate += strXT9Analyzed;

					if (i + 1 < m_nCandidateCount)
						m_strCandidate += "\t";
				}
				m_bIsPhraseInWCL = false;
				createWCL();
			}
		} else if (uni_char == 0xFFFF) {
			m_bIsPhraseInWCL = false;
			m_bApplyWordComplete = false;
			recognizeCandidate(inputContext);
			if (HandwriteBaseSIP.mContinuousInputMode != 1)
				confirmCandidateInEditor(null, m_strCandidate);
			else {
				createWCL();
				insertCandidateToEditor(inputContext, m_arrayStringWCL[m_nPredictIdx], false);
				// Next-word predictions are built only for sipID 7 or 3, seeded by candidate 0.
				if(mHTCIMMData.mCurrSIP.getSIPData().sipID == 7 || mHTCIMMData.mCurrSIP.getSIPData().sipID == 3)
					createNWPWCL(0);	
			}
		} else if (uni_char == SET_RECOGNIZE_RESOLUTION) {
			setPanelResolution();
		} else if (uni_char == END_OF_SYMBOL_CANDIDATE_LIST) {
			m_bIsPhraseInWCL = false;
			m_bApplyWordComplete = false;
			recognizeSymbolCandidate(inputContext);
			createWCL();
			if(mHTCIMMData.mCurrSIP.getSIPData().sipID == 7 || mHTCIMMData.mCurrSIP.getSIPData().sipID == 3)
				createNWPWCL(0);	
			// Symbol results always arrive tab-separated, so the list is built first and its first
			// entry is composed.
			insertCandidateToEditor(inputContext, m_arrayStringWCL[m_nPredictIdx], false);
		} else if (uni_char == SET_RECOGNIZE_TYPE) {
			// PP set recognize type
			mRecognize.setRecognizeType(mHTCIMMData.mPPConfigProperty.cur_db);

			// Reloads the dictionary only when the language type asks for a different database
			// number than the one loaded. The engine is initialized only if that load succeeded.
			m_CPLangType = mHTCIMMData.mPPConfigProperty.getProperty(0);
			// Load dictionaries
			if (0 == m_CPLangType) {
				if (224 != mHTCIMMData.mCPLDBNum) {
					mHTCIMMData.mCPLDBNum = 224;
					mHTCIMMData.mCPLDBResID = R.raw.ldb_00e0;

					boolean bRet = LoadDictionary(mHTCIMMData.mCPLDBResID, 2);
					if (bRet) {
						nativeXT9CPLdbInit(mHTCIMMData.mCPLDBNum);
					}
				}
				nativeXT9CPUdbInit(228);
				nativeXT9CPSetInputMode(0);
			}
			if (1 == m_CPLangType) {
				if (225 != mHTCIMMData.mCPLDBNum) {
					mHTCIMMData.mCPLDBNum = 225;
					mHTCIMMData.mCPLDBResID = R.raw.ldb_00e1;

					boolean bRet = LoadDictionary(mHTCIMMData.mCPLDBResID, 2);
					if (bRet) {
						nativeXT9CPLdbInit(mHTCIMMData.mCPLDBNum);
					}
				}
				nativeXT9CPUdbInit(229);
				nativeXT9CPSetInputMode(0);
			}
		}
	}

	/**
	 * Commits the pending candidate, clears the lists, then commits the char. The last submitted
	 * phrase is reset, so the next ideograph is not paired with earlier text for the user
	 * dictionary.
	 */
	public void handleUnicodeChar(InputConnection inputContext, char uni_char, KeyEvent event) {
		confirmCandidateInEditor(inputContext);

		clearWCL();
		confirmCandidateInEditor(null, Character.toString(uni_char));
		mLastSubmitPhrase = "";
	}

	/**
	 * The function ID is the top 16 bits of the event code and the value is the low 16 bits. For
	 * example, 0x070B0004 confirms candidate 4. Every branch reports the key as handled.
	 */
	public boolean handleFNKeyDown(InputConnection inputContext, int fnInfo, KeyEvent event) {
		int fn_id = (event.getKeyCode() & 0xFFFF0000);
		int fn_val = (fnInfo & 0xFFFF);
		switch (fn_id) {
			case 0x070B0000:	// Confirm user's selection
				// After a recognition, the chosen index is also reported to the recognizer through
				// setEnhanceRecord.
				if (m_bIsRecognizeWCL) {
					mRecognize.setEnhanceRecord(fn_val);
				}
				confirmUserSelection(inputContext, fn_val);
				// Reset XT9 dictionary
				if (m_bApplyWordComplete) {
					XT9DeleteAllChars();
				}
				break;

			case 0x07120000:	// Set Wcl Index
				onFnSetWclIndex(inputContext, fn_val);
				break;

			// Finishes the composing text in the editor and resets every list and counter.
			case 0x071D0000:	// Destroy current context
				mHTCIMM.finishComposingText();
				mIMData.imEditWordLen = 0;
				m_arrayStringWCL = null;
				m_arrayStringNWPWCL = null;
				clearWCL();
				break;

			// If follow-up phrases are showing, the selection is already committed, so the array
			// is only dropped; otherwise the pending candidate is committed.
			case 0x07100000:
				if (mAfterFindPhrase) {
					mAfterFindPhrase = false;
					m_arrayStringWCL = null;
				} else {
					confirmCandidateInEditor(inputContext);
				}
				clearWCL();
				if (m_bApplyWordComplete)
					XT9DeleteAllChars();			
				m_nBreakRecognize = 0;
				break;
				
			case 0x07210000:  //FN_WCL_TOUCH_DOWN
				onFnSetWclIndex(inputContext, -1);
				break;
				
			// On touch release in completions mode with row 0 active, the row-0 highlight is
			// restored to m_nPredictIdx.
			case 0x07200000:  //FN_WCL_TOUCH_UP
				mWclBtnMode = WclBtnMode.NONE;
				if(mIMData.isCompletionsMode && (mHTCIMMData.mCurSelectedWCLIdx == 0) && m_nPredictIdx >= 0 ) {
					mHTCIMM.setWCLSelByIndex(
							mHTCIMMData.mCurSelectedWCLIdx, m_nPredictIdx);
				}				
				break;
				
			case 0x07230000:  //FN_WCL_DROPDOWN_TOUCH_DOWN
				mWclBtnMode = WclBtnMode.DROP;
				break;
				
			case 0x07220000:  //FN_WCL_DROPDOWN_TOUCH_UP
				mWclBtnMode = WclBtnMode.NONE;
			    break;
			    
			// Confirms the currently predicted entry, records it for the recognizer, then confirms
			// the index passed in fn_val.
			case 0x07490000: // confirm with first candidate
				confirmUserSelection(inputContext, m_nPredictIdx);
				mRecognize.setEnhanceRecord(m_nPredictIdx);
				confirmUserSelection(inputContext, fn_val);
				// Reset XT9 dictionary
				if (m_bApplyWordComplete) {
					XT9DeleteAllChars();
				}
				break;
		}

		return true;
	}

	private boolean handleSystemKeyDown(InputConnection inputContext, int eventKeyCode, KeyEvent event) {
		boolean bRet = true;
		boolean bIsFullWCL;

		// WCL mode 3 is the expanded full list; moves inside it do not rewrite the composing text.
		bIsFullWCL = (mHTCIMM.mHTCIMMView.getWCLMode() == 3);

		m_bUserAct = true;

		switch (eventKeyCode) {
			// Space first commits a pending candidate. A second space within DOUBLE_SPACE_INTERVAL
			// after an ASCII letter and space replaces that space with ". ". For example, typing
			// "ok " and then space within 0.5 s leaves "ok. ".
			case 32:
				if (mHTCIMMData.mCurSelectedWCLIdx == 1) {
					confirmUserSelection(inputContext, m_nAcPredictIdx);
					break;
				}	
				boolean bHasCandidate = false;
				if (m_nCandidateCount > 0) {
					bHasCandidate = true;
					confirmCandidateInEditor(inputContext);
					if (mAfterFindPhrase) {
						mAfterFindPhrase = false;
						m_arrayStringWCL = null;
					} 
				}	
				clearWCL();
				if(m_bApplyWordComplete){
					XT9DeleteAllChars();
				}
				if (SystemClock.uptimeMillis() - mLastSpaceTime < DOUBLE_SPACE_INTERVAL) {
					CharSequence str = mHTCIMM.getTextBeforeCursor(2);
					if (str != null && str.length() == 2 && Character.isLetter(str.charAt(0)) &&
							str.charAt(1) == ' ') {
						int nCode = (int) str.charAt(0);
						if ((nCode >= 65 && nCode <= 90) || (nCode >= 97 && nCode <= 122)) {
							mHTCIMM.deleteSurroundingText(1, 0);
							mHTCIMM.commitText(". ", 2);
							mLastSubmitPhrase = "";
						} else {
							mHTCIMM.commitText(" ", 1);
							mLastSubmitPhrase = "";
						}
					} else {
						mHTCIMM.commitText(" ", 1);
						mLastSubmitPhrase = "";
					}
				} else {
					CharSequence str = mHTCIMM.getTextBeforeCursor(1);
					if (str != null && str.length() == 1) {
						int nCode = (int) str.charAt(0);
						// After a committed ideograph candidate, no space is added: committing ""
						// leaves the text as is.
						if (nCode >= 0x4e00 && nCode <= 0x9fff) {
							if (bHasCandidate) {
								mHTCIMM.commitText("", 0);
							} else {
								mHTCIMM.commitText(" ", 1);
								mLastSubmitPhrase = "";
							}							
						} else {
							mHTCIMM.commitText(" ", 1);
							mLastSubmitPhrase = "";
						}
					} else {
						mHTCIMM.commitText(" ", 1);
						mLastSubmitPhrase = "";
					}
				}
				// Stored in a static field, so the double-space timing is shared by every
				// instance.
				mLastSpaceTime = SystemClock.uptimeMillis();
				break;

			// Enter commits a pending candidate; with none, it sends key code 66 to the editor.
			case 10:
				if (mHTCIMMData.mCurSelectedWCLIdx == 1) {
					confirmUserSelection(inputContext, m_nAcPredictIdx);
					break;
				}				
				if (m_nCandidateCount > 0) {
					confirmCandidateInEditor(inputContext);
					clearWCL();
					if (m_bApplyWordComplete)
						XT9DeleteAllChars();
				} else
					mHTCIMM.sendSimKeyEvent(66);
				break;

			case 0xFF000000:
				m_nBreakRecognize++;
				if (m_nBreakRecognize > 1)
					m_nBreakRecognize = 0;
				bRet = true;
				break;

			// Delete: in word-complete mode it trims the typed prefix and rebuilds the list. With
			// other candidates it clears the composing text. With none, it forwards a DEL key.
			case -5:
				if (m_bApplyWordComplete && m_nCandidateCount > 0) {
					String strTmp = new String(m_strXT9UserInput.substring(0, m_strXT9UserInput.length() - 1));
					m_strXT9UserInput = strTmp;
					XT9DeleteLastChar();
					// Update wcl
					m_nCandidateCount = XT9GetCandCount();
					m_strCandidate = "";
					for (int i = 0; i < m_nCandidateCount; i++) {
						String strXT9Analyzed = AnalyzeXT9Candidate(m_strXT9UserInput, XT9GetCandString(i));
						m_strCandidate += strXT9Analyzed;

						if (i + 1 < m_nCandidateCount)
							m_strCandidate += "\t";
					}
					createWCL();
					if (m_nPredictIdx >= 0) {
						insertCandidateToEditor(inputContext, m_arrayStringWCL[m_nPredictIdx], false);
					}
				} else if (m_nCandidateCount > 0) {
					insertCandidateToEditor(inputContext, "", false);
					m_arrayStringWCL = null;
					m_arrayStringNWPWCL = null;
					clearWCL();
					bRet = true;
				} else {
					m_arrayStringWCL = null;
					m_arrayStringNWPWCL = null;
					clearWCL();
					bRet = true;
					mHTCIMM.sendSimKeyEvent(KeyEvent.KEYCODE_DEL);
				}

				break;

			// Back commits or drops any pending text but returns false, so the system still
			// handles Back.
			case KeyEvent.KEYCODE_BACK:
				if (mAfterFindPhrase) {
					mAfterFindPhrase = false;
					m_arrayStringWCL = null;
				} else if (m_bApplyWordComplete && m_nCandidateCount > 0) {
					confirmCandidateInEditor(inputContext);
					clearWCL();
					if (m_bApplyWordComplete)
						XT9DeleteAllChars();
				} else if (m_nCandidateCount > 0) {
					confirmCandidateInEditor(inputContext);
					clearWCL();
				} else {
					m_arrayStringWCL = null;
					clearWCL();
				}
				bRet = false;
				break;

			// The view gets the arrow first. Only if it does not consume the key does the
			// selection move by one. When it does, next-word predictions are rebuilt for the
			// current index on sipID 7 or 3.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (mHTCIMMData.mCurSelectedWCLIdx == 1 && m_nAcCandidateCount > 0) {
					if (!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(eventKeyCode))
						procWclMove(inputContext, m_nAcPredictIdx - 1, !bIsFullWCL);
					break;
				}			
				if (m_nCandidateCount > 0) {
					if (!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(eventKeyCode)) {
						procWclMove(inputContext, m_nPredictIdx - 1, !bIsFullWCL);
					}else if( (m_nNWPCandidateCount >0 ) && (m_nPredictIdx < mIMData.imSelectIdxLimit )
						&&( (mHTCIMMData.mCurrSIP.getSIPData().sipID == 7) || (mHTCIMMData.mCurrSIP.getSIPData().sipID == 3) ) ){
						createNWPWCL(m_nPredictIdx);
					}
					break;
				}
				// With no candidates, the arrow is left for the editor.
				bRet = false;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (mHTCIMMData.mCurSelectedWCLIdx == 1 && m_nAcCandidateCount > 0) {
					if (!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(eventKeyCode))
						procWclMove(inputContext, m_nAcPredictIdx + 1, !bIsFullWCL);
					break;
				}			
				if (m_nCandidateCount > 0) {
					if (!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(eventKeyCode)) {
						procWclMove(inputContext, m_nPredictIdx + 1, !bIsFullWCL);
					}else if( (m_nNWPCandidateCount >0 ) && (m_nPredictIdx < mIMData.imSelectIdxLimit )
						&&( (mHTCIMMData.mCurrSIP.getSIPData().sipID == 7) || (mHTCIMMData.mCurrSIP.getSIPData().sipID == 3) ) ){
						createNWPWCL(m_nPredictIdx);
					}
					break;
				}
				bRet = false;
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				// Up and Down first try to switch focus between the candidate and completions
				// rows, then jump to the index on the adjacent line of the list.
				if (!moveWclBarFocus(inputContext)) {
					if ((m_nCandidateCount > 0)||(m_nAcCandidateCount>0)) {
						procWclMove(inputContext, mHTCIMM.getUpperLineIndex(), !bIsFullWCL);
					} else
						bRet = false;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (!moveWclBarFocus(inputContext)) {
					if ((m_nCandidateCount > 0)||(m_nAcCandidateCount>0)) {
						procWclMove(inputContext, mHTCIMM.getLowerLineIndex(), !bIsFullWCL);
					} else
						bRet = false;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
				// With a button focused, the view gets the center key, and procTouchWclBtn(0) runs
				// only if the view declines it.
				if (mWclBtnMode != WclBtnMode.NONE) {
					if (!mHTCIMM.mHTCIMMView.onDpadKeyEventDown(eventKeyCode)) {
						bRet = procTouchWclBtn(0);
					}
				} else {
					if (mHTCIMMData.mCurSelectedWCLIdx == 1) {
						confirmUserSelection(inputContext, m_nAcPredictIdx);
						break;
					}					
					if (m_nCandidateCount > 0) {
						confirmUserSelection(inputContext, m_nPredictIdx);
						if (m_bApplyWordComplete)
							XT9DeleteAllChars();
					} else
						bRet = false;
				}
				break;
				
			// Any other key commits the pending composition and is passed on unhandled.
			default:
				if (mSpanSB.length() > 0) {
					confirmCandidateInEditor(null);
					m_bIsPhraseInWCL = false;
					clearWCL();
				}
				bRet = false;
				break;
		}

		return bRet;
	}
	
	/**
	 * Sends the tab string to row 0, preselecting index 0 unless it is a phrase list (-1), then
	 * splits it. split drops trailing empty strings, so "a\tb\t" gives two entries.
	 */
	private void createWCL() {
		m_nPredictIdx = 0;
		mHTCIMM.setWCLText(0, m_strCandidate, (m_bIsPhraseInWCL)?-1:m_nPredictIdx);
		m_arrayStringWCL = m_strCandidate.split("\t");
		//make FullWidth word for recognize
		if ((mHTCIMMData.mPPConfigProperty.getProperty(5) != 0) || m_bIsRecognizeFullWidth ){
			StringBuffer fullstr =new StringBuffer();
			if (m_strCandidate != ""){
				if (m_arrayStringWCL != null) {
					int nLength = m_arrayStringWCL.length;
					for(int i = 0; i < nLength; i++) {
						if(Character.isLetterOrDigit(m_arrayStringWCL[i].charAt(0)))
							fullstr.append(m_arrayStringWCL[i].charAt(0));
						else
							fullstr.append((char)SIPUtils.halfToFullWidthChar(m_arrayStringWCL[i].charAt(0)));
						m_arrayStringWCL[i] = fullstr.toString();
						// Empty the buffer for the next candidate
						fullstr.delete(0, 1);
					}
				}
			}
		}		
	}

	/**
	 * Seeds both the recognizer and the engine context with the first character of the chosen
	 * candidate. It then fills row 1 with up to 20 phrases, shown with no selection.
	 */
	private void createNWPWCL(int nCandIndex) {
		mRecognize.recognizePhrase(m_arrayStringWCL[nCandIndex].charAt(0));
		nativeXT9CPSetContext(m_arrayStringWCL[nCandIndex]);
		buildPhraseList(20, 1, nCandIndex);
		m_arrayStringNWPWCL = m_strNWPCandidate.split("\t");			
		// NextWordPredictionWCL
		mHTCIMM.setWCLText(1, m_strNWPCandidate, -1);		
	}

	/**
	 * Clears one row and its count, and always leaves completions mode.
	 */
	void clearWCL(int idWCL) {
		mHTCIMM.setWCLText(idWCL, "", m_nPredictIdx);
		m_nPredictIdx = 0;
		if (idWCL == 0)
			m_nCandidateCount = 0;
		else if (idWCL == 1)
			m_nNWPCandidateCount = 0;

		mWclBtnMode = WclBtnMode.NONE;
		// Leaving completions mode returns focus to row 0 and forgets the completion array.
		if (mIMData.isCompletionsMode) {
			m_nAcPredictIdx = 0;
			m_nAcCandidateCount = 0;
			mCompletions = null;
			mIMData.isCompletionsMode = false;
			mHTCIMMData.mCurSelectedWCLIdx = 0;
		}
	}

	void clearWCL() {
		mHTCIMM.setWCLText(0, "", m_nPredictIdx);
		mHTCIMM.setWCLText(1, "", -1);
		m_nPredictIdx = 0;
		m_nCandidateCount = 0;
		m_nNWPCandidateCount = 0;
		mWclBtnMode = WclBtnMode.NONE;
		if (mIMData.isCompletionsMode) {
			m_nAcPredictIdx = 0;
			m_nAcCandidateCount = 0;
			mCompletions = null;
			mIMData.isCompletionsMode = false;
			mHTCIMMData.mCurSelectedWCLIdx = 0;
		}
	}
	
    /**
     * Joins completion texts with "|" ("ab", "cd" gives "ab|cd"), skipping null entries. It enters
     * completions mode with nothing selected, then schedules the handler 100 ms later.
     */
    public void buildWCL_AutoCompleteText(CompletionInfo[] completions)
    {
		if(m_strAutoCompleteCandidate == null)
			m_strAutoCompleteCandidate = new String("");
		else
			m_strAutoCompleteCandidate = "";
			
		StringBuilder candidatesBuilder = new StringBuilder();
		// An empty or null array leaves completions mode if it was active and returns before any
		// message is scheduled.
		if ((completions == null) || (completions.length == 0)) {
			if (mIMData.isCompletionsMode) {
				mCompletions = null;
				mIMData.isCompletionsMode = false;
				m_nAcCandidateCount = 0;
				m_nAcPredictIdx = -1;
			}
			return;
		}
		int length = (completions != null ? completions.length : 0);
        for(int i = 0; i < length; i++)
		{
            if(completions[i] == null)
                continue;
            CharSequence word = completions[i].getText();
            if(word != null)
                candidatesBuilder.append("|" + word);
        }

        if(candidatesBuilder.length() > 0)
            m_strAutoCompleteCandidate = candidatesBuilder.substring(1);

        mCompletions = completions;
		mIMData.isCompletionsMode = true;
		// The count includes null entries, so it can exceed the number of joined texts.
		m_nAcCandidateCount = completions.length;
		m_nAcPredictIdx = -1;
        // Removes any pending message first so only one delayed check is queued.
        mHandler.removeMessages(MSG_SHOW_AUTO_COMPLETE);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_AUTO_COMPLETE),
				SHOW_AUTO_COMPLETE_DELAY_TIME);
    }
    
	/**
	 * Steps the selection one place, clamped to 0 and imSelectIdxLimit - 1. For example, index 4
	 * with limit 5 stays at 4 when stepping forward.
	 */
	void moveWCLWord(InputConnection inputContext, boolean bMovePrevWord) {
		if (m_nCandidateCount > 0) {
			if (bMovePrevWord)
				m_nPredictIdx = (m_nPredictIdx > 0) ? m_nPredictIdx - 1 : m_nPredictIdx;
			else {
				m_nPredictIdx++;
				m_nPredictIdx = (m_nPredictIdx >= mIMData.imSelectIdxLimit) ? m_nPredictIdx - 1 : m_nPredictIdx;
			}
			mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, m_nPredictIdx);
			
			replaceCandidateToEditor(inputContext, m_arrayStringWCL[m_nPredictIdx]);
		}
	}

	/**
	 * Replaces the whole composing text with strInsert, highlighted over its full length with the
	 * cursor at its end; bAppend does not change this.
	 */
	private void insertCandidateToEditor(InputConnection inputContext, String strInsert, boolean bAppend) {
		setFullWidthByRecognizeChar(strInsert);
		mSpanSB.clear();
		mSpanSB.append(strInsert);
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the highlight from growing over text inserted at either
		// edge.
		mSpanSB.setSpan(new BackgroundColorSpan(HILITE_COLOR), 0, mSpanSB.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mIMData.imEditWordLen = mSpanSB.length();
		mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
	}
	

	private void replaceCandidateToEditor(InputConnection inputContext, String strReplace) {
		setFullWidthByRecognizeChar(strReplace);
		mSpanSB.clear();
		mSpanSB.append(strReplace);

		mSpanSB.setSpan(new BackgroundColorSpan(HILITE_COLOR), 0, mSpanSB.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mIMData.imEditWordLen = mSpanSB.length();
		mHTCIMM.setComposingText(mSpanSB, mSpanSB.length());
	}

	/**
	 * Commits the selected entry only when a list exists, an index is selected and composing text
	 * is present. Clearing the array afterwards makes a second call do nothing.
	 */
	private void confirmCandidateInEditor(InputConnection inputContext) {
		if (m_arrayStringWCL != null && m_nCandidateCount >= 0 && m_nPredictIdx >= 0 && mSpanSB.length()>0) {
			mHTCIMM.commitText(m_arrayStringWCL[m_nPredictIdx], m_arrayStringWCL[m_nPredictIdx].length());
			appendNewPhraseToUDB(m_arrayStringWCL[m_nPredictIdx]);
			mSpanSB.clear();
			mIMData.imEditWordLen = 0;
			char charSel = m_arrayStringWCL[m_nPredictIdx].charAt(0);
			// Tells the recognizer whether the committed choice began with an ASCII letter (type
			// 3) or anything else (type 2).
			if ((charSel >= 'a' && charSel <= 'z') || (charSel >= 'A' && charSel <= 'Z'))
				mRecognize.setFirstCandidateType(3);
			else
				mRecognize.setFirstCandidateType(2);
			m_arrayStringWCL = null;
		}
	}

	/**
	 * Commits a raw string after XT9CandidateRemoveUL; the cursor offset is the length before any
	 * '<' and '>' are removed.
	 */
	private void confirmCandidateInEditor(InputConnection inputContext, String configmStr) {
		mHTCIMM.commitText(XT9CandidateRemoveUL(configmStr), configmStr.length());
		m_arrayStringWCL = null;
	}
	
	//Set Fullwidth for Recognize candidate.
	private void setFullWidthByRecognizeChar(String str) {
		// Only a leading letter or digit changes the flag: ASCII letters and digits clear it, and
		// other letters, such as ideographs, set it.
		if (str != "" && Character.isLetterOrDigit(str.charAt(0))){
			int nCode = (int) (str.charAt(0));
			if ((nCode >= 65 && nCode <= 90) || (nCode >= 97 && nCode <= 122) || Character.isDigit(str.charAt(0)))
				m_bIsRecognizeFullWidth = false;
			else
				m_bIsRecognizeFullWidth = true;			
		}
	}

	/**
	 * Rebuilds row idWCL from the engine's phrases, each followed by a tab. It returns the last
	 * status, and fails early only if spell building after status 34 is nonzero.
	 */
	int buildPhraseList(int count, int idWCL, int nCandIndex)
	{
		if (idWCL == 0){
		 	m_strCandidate = "";
		 	m_nCandidateCount = 0;
		}
		else if (idWCL == 1){
			m_strNWPCandidate = "";
		 	m_nNWPCandidateCount = 0;
		}
		int status = nativeXT9CPGetPhrase(0);
		if (34 == status) {
			status = nativeXT9CPBuildSpellings();
			if (status != 0)
				return status;
		}
		int index = 0;
		for(index = 0; index < count; index++) {
			String strPhrase = nativeXT9CPGetPhraseString(index);
			// remove non match candidate
			if (mHTCIMMData.mCPNoXT9DeftPredict && strPhrase != null
					&& (('\uff0c' == strPhrase.charAt(0))
						|| ('\u6211' == strPhrase.charAt(0)
							&& nativeXT9CPGetPhraseString(index + 1) != null
							&& '\u4f60' == nativeXT9CPGetPhraseString(index + 1).charAt(0)))
			)
				break;
			
			// Null phrases are skipped, so the count can be lower than count even without the
			// early stop.
			if (strPhrase != null) {
				if (idWCL == 0) {
					m_strCandidate += strPhrase;
					m_strCandidate += "\t";
					m_nCandidateCount++;
				}
				else if (idWCL == 1) {
					m_strNWPCandidate += strPhrase;
					m_strNWPCandidate += "\t";
					m_nNWPCandidateCount++;
				}
			}
		}

		return status;
	}

	private void confirmUserSelection(InputConnection inputContext, int nIndex) {
		StringBuffer buf = new StringBuffer();		
		mWclBtnMode = WclBtnMode.NONE;

		// On the completions row, the chosen completion is committed through the input connection,
		// and both lists are cleared.
		if (mHTCIMMData.mCurSelectedWCLIdx == 1) {
			m_nAcPredictIdx = nIndex;
        	if (m_nAcPredictIdx >= 0) {
				mHTCIMM.getCurrentInputConnection().commitCompletion(mCompletions[m_nAcPredictIdx]);
			}
			replaceCandidateToEditor(inputContext, "");
			clearWCL();
			m_bUserAct = false;
			mIMData.imEditWordLen = 0;
			return;
		}

		m_nPredictIdx = nIndex;

		// Change recognize type first
		if (!m_bRecognizerHasBeenInitialized) {
			m_bRecognizerHasBeenInitialized = mRecognize.init(mHTCIMMData.mPPConfigProperty.cur_db);
		} else {
			if (mRecognize.getRecognizeType() != mHTCIMMData.mPPConfigProperty.cur_db) {
				mRecognize.setRecognizeType(mHTCIMMData.mPPConfigProperty.cur_db);
			}
		}

		// Out-of-range or missing lists return here, leaving the composing text unchanged.
		if (m_arrayStringWCL == null || nIndex >= m_arrayStringWCL.length)
			return;

		// Get user selection to check if there's further phrase recognitions
		String strSelect = m_arrayStringWCL[nIndex];
		replaceCandidateToEditor(inputContext, m_arrayStringWCL[nIndex]);

		if (m_bRecognizerHasBeenInitialized) {
			mRecognize.recognizePhrase(strSelect.charAt(0));
			mAfterFindPhrase = true;
			m_nCandidateCount = 0;
			
			// Language types 0 and 1 use the native engine: after a recognition it is seeded with
			// the selection. Otherwise, with continuous prediction enabled, a successful
			// SelectPhrase is committed when GetSelection returns 101, and phrases are rebuilt.
			if (m_CPLangType >= 0 && m_CPLangType < 2) {
				if (m_bIsRecognizeWCL) {
					nativeXT9CPSetContext(strSelect);
					buildPhraseList(20, 0, 0);
					m_bIsRecognizeWCL = false;
				} else if (mHTCIMMData.mCPEnableContNxtPredict && 0 == nativeXT9CPSelectPhrase(nIndex)) {
					int ret = nativeXT9CPGetSelection();
					if (101 == ret) {
						nativeXT9CPCommitSelection();
						nativeXT9ClearAllSymbs();
					}
					if (0 == nativeXT9CPBuildSpellings()) {
						buildPhraseList(20, 0, 0);
					}
				}
			} else {
				// Other language types read up to 20 follow-up phrases from the recognizer and
				// stop at the first null or empty one.
				for (int i = 0; i < 20; i++) {
					String strPhrase = mRecognize.getPhraseString(i);
					if (strPhrase == null || strPhrase.equals(""))
						break;
					buf.append(strPhrase);
					buf.append("\t");
					m_nCandidateCount++;
				}
			}
			
			// The selection is committed before createWCL, because createWCL replaces the array
			// and resets the index that confirmCandidateInEditor reads.
			if (m_nCandidateCount > 0) {
				m_bIsPhraseInWCL = true;
				confirmCandidateInEditor(inputContext);
				if(m_bIsRecognizeWCL)
					m_strCandidate = buf.toString();
				clearWCL(1);
				createWCL();
				if (mHTCIMM.mHTCIMMView.getWCLMode() == 3)
					mHTCIMM.mHTCIMMView.handleFullWCLClose();
			} else {
				confirmCandidateInEditor(inputContext);
				m_bIsPhraseInWCL = false;
				clearWCL();
			}
		} else {
			confirmCandidateInEditor(inputContext);
			m_bIsPhraseInWCL = false;
			clearWCL();
		}

		m_bUserAct = false;
		mIMData.imEditWordLen = 0;
	}

	/**
	 * Releases the recognizer; init creates a new one when the field is null.
	 */
	public void onDestroy() {
		if (mRecognize != null) {
			mRecognize.finish();
			mRecognize = null;
			m_bRecognizerHasBeenInitialized = false;
		}
	}

	public int keyRegionCorrect(int key_id, int pos_x, int pos_y) {
		return 0;
	}

	public void addUserWord(String addUserWord) {
		return;
	}

	/**
	 * Returns true when it consumed Up or Down. The dropdown button gets a left move, and in
	 * completions mode with both rows filled, focus toggles between them, and the old row's
	 * highlight is cleared with -1.
	 */
	private boolean moveWclBarFocus(InputConnection inputContext){
		if (mWclBtnMode == WclBtnMode.DROP) {
			mHTCIMM.mHTCIMMView.onDpadKeyEventDown(KeyEvent.KEYCODE_DPAD_LEFT);
			return true;
		}
		
		// In completions mode, the key counts as consumed even when one row is empty, so Up and
		// Down do not reach line navigation.
		if(!mIMData.isCompletionsMode || mHTCIMM.mHTCIMMView.getWCLMode() == 3)
			return false;
			
		if(m_nCandidateCount > 0 && m_nAcCandidateCount > 0) {
			if(mHTCIMMData.mCurSelectedWCLIdx == 0) {
				mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, -1);
				mHTCIMMData.mCurSelectedWCLIdx = 1;
				if(m_nAcPredictIdx < 0)
					m_nAcPredictIdx = 0;
				mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, m_nAcPredictIdx);
			}else{
				mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, -1);
				mHTCIMMData.mCurSelectedWCLIdx = 0;
				// Coming back to row 0 with no selection selects entry 0 and composes it.
				if(m_nPredictIdx < 0){
					m_nPredictIdx = 0;
					replaceCandidateToEditor(inputContext, m_arrayStringWCL[m_nPredictIdx]);
				}
				mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, m_nPredictIdx);
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Moves the selection of the active row. Moving one past the visible limit focuses the
	 * dropdown button, but only when more candidates exist. For example, with limit 5 and 8
	 * candidates, Right on index 4 gives DROP; with exactly 5 candidates it does nothing.
	 */
	public void procWclMove(InputConnection inputContext, int newOffset, boolean bUpdateInlineText) {
		int nSelectIdxLimit = (mHTCIMMData.mCurSelectedWCLIdx == 0)?mIMData.imSelectIdxLimit:mIMData.imACSelectIdxLimit;
		int predictIdx = (mHTCIMMData.mCurSelectedWCLIdx == 0)?m_nPredictIdx:m_nAcPredictIdx;

		switch (mWclBtnMode) {
			case NONE:
				if (mHTCIMM.mHTCIMMView.getWCLMode() == 3) {
					if (newOffset >= 0 && newOffset < nSelectIdxLimit) {
						predictIdx = newOffset;
						mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, predictIdx);
					} else if (newOffset == WCL_BTN_OFFSET_CLOSE) {
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(false, false, true, false);
						mWclBtnMode = WclBtnMode.CLOSE;
					}
				} else {
					if (newOffset >= 0 && newOffset < nSelectIdxLimit) {
						predictIdx = newOffset;
						mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, predictIdx);
					} else if (newOffset == nSelectIdxLimit && newOffset != m_nCandidateCount) {
						mHTCIMM.mHTCIMMView.setWCLButtonFocus(true, false, false, false);
						mWclBtnMode = WclBtnMode.DROP;
					}
				}
				break;

			case DROP:
				// Any offset below the limit returns focus from a button to the list and keeps the
				// previous index.
				if (newOffset < nSelectIdxLimit) {
					mHTCIMM.mHTCIMMView.setWCLButtonFocus(false, false, false, false);
					mWclBtnMode = WclBtnMode.NONE;
				}
				break;

			case CLOSE:
				if (newOffset < nSelectIdxLimit && newOffset != WCL_BTN_OFFSET_CLOSE) {
					mHTCIMM.mHTCIMMView.setWCLButtonFocus(false, false, false, false);
					mWclBtnMode = WclBtnMode.NONE;
				}
				break;
		}
		// Writes the possibly changed index back to the active row's field, and recomposes only
		// for row 0 when asked.
		if(mHTCIMMData.mCurSelectedWCLIdx == 0) {
			m_nPredictIdx = predictIdx;
			if(bUpdateInlineText && m_arrayStringWCL != null && m_nPredictIdx >= 0)
				replaceCandidateToEditor(inputContext, m_arrayStringWCL[m_nPredictIdx]);
		} else
			m_nAcPredictIdx = predictIdx;
	}

	/**
	 * Called with 0 on key-down and 1 on key-up. A focused button returns to NONE on key-up; with
	 * no button focused, it reports handled only when candidates exist.
	 */
	public boolean procTouchWclBtn(int event) {
		boolean bRet = true;
		switch (mWclBtnMode) {
			case NONE:
				if (m_nCandidateCount > 0)
					bRet = true;
				else
					bRet = false;
				break;
			case DROP:
				if (event == 1)
					mWclBtnMode = WclBtnMode.NONE;
				break;

			case CLOSE:
				if (event == 1)
					mWclBtnMode = WclBtnMode.NONE;
				break;
		}				

		return bRet;
	}

	/**
	 * An index of -1, sent on touch-down, clears the highlight. Selecting on the completions row
	 * clears the row-0 highlight unless the full list is open.
	 */
	private void onFnSetWclIndex(InputConnection inputContext, int index) {
		mWclBtnMode = WclBtnMode.NONE;
		if (mIMData.isCompletionsMode) {
			if (mHTCIMMData.mCurSelectedWCLIdx == 1) {
				m_nAcPredictIdx = index;
				mHTCIMM.setWCLSelByIndex(1, m_nAcPredictIdx);
				if(mHTCIMM.mHTCIMMView.getWCLMode() != 3){
					mHTCIMM.setWCLSelByIndex(0, -1);
				}
				return;
			} else if (m_nAcPredictIdx >= 0) {
				m_nAcPredictIdx = -1;
				mHTCIMM.setWCLSelByIndex(1, m_nAcPredictIdx);
			}
		}

		m_nPredictIdx = index;
		mHTCIMM.setWCLSelByIndex(mHTCIMMData.mCurSelectedWCLIdx, m_nPredictIdx);
		// The composing text is only rewritten after a system key has set m_bUserAct.
		if (m_bUserAct && m_arrayStringWCL != null && m_nPredictIdx >= 0) {
			replaceCandidateToEditor(inputContext, m_arrayStringWCL[m_nPredictIdx]);
		}
	}

	private void onSymbolKeyDown(char element) {
		if (mSpanSB.length() > 0) {
			confirmCandidateInEditor(null);
			m_bIsPhraseInWCL = false;
			clearWCL();
		}

		confirmCandidateInEditor(null, Character.toString(element));		
	}

	/**
	 * Collects up to 10 recognized code points and stops at the first 0. Continuous mode 1
	 * separates them with tabs; other modes concatenate them into one committed string.
	 */
	private void recognizeCandidate(InputConnection inputContext) {
		m_nCandidateCount = 0;
		m_strCandidate = "";
		if (!m_bRecognizerHasBeenInitialized)
			m_bRecognizerHasBeenInitialized = mRecognize.init(mHTCIMMData.mPPConfigProperty.cur_db);

		// Modes 2 and 3 force recognize types 3 and 4. Any other mode keeps the type already set.
		switch (HandwriteBaseSIP.mContinuousInputMode) {
			case 1:
				mRecognize.setRecognizeType(mHTCIMMData.mPPConfigProperty.cur_db);
				break;
			case 2:
				mRecognize.setRecognizeType(3);
				break;
			case 3:
				mRecognize.setRecognizeType(4);
				break;
		}

		if (m_bRecognizerHasBeenInitialized) {
			mRecognize.recognizeCandidate(mHTCIMMData.m_stroke.getPointArray());

			if (hasGestureBeenRecognized())
				return;
			for (int i = 0; i < 10; i++) {
				int nCode = mRecognize.getCandidateUnicode(i);
				if (nCode == 0)
					break;

				// utf8 code format, applied to the format of xml
				StringBuffer buf = new StringBuffer(m_strCandidate);

				if (HandwriteBaseSIP.mContinuousInputMode == 1)
					buf.append((char) nCode + "\t");
				else			
					buf.append((char) nCode);
				m_strCandidate = buf.toString();
				m_nCandidateCount++;
			}
			// Marks the list as recognition output for confirmUserSelection.
			m_bIsRecognizeWCL = true;
		}
	}

	/**
	 * Sends the stroke panel size to the recognizer, initializing it first if needed.
	 */
	private void setPanelResolution() {
		if (!m_bRecognizerHasBeenInitialized)
			m_bRecognizerHasBeenInitialized = mRecognize.init(mHTCIMMData.mPPConfigProperty.cur_db);
		if (m_bRecognizerHasBeenInitialized)
			mRecognize.setResolution(mHTCIMMData.m_nStrokePanelW, mHTCIMMData.m_nStrokePanelH);
	}

	private void recognizeSymbolCandidate(InputConnection inputContext) {
		m_nCandidateCount = 0;
		m_strCandidate = "";
		if (!m_bRecognizerHasBeenInitialized)
			m_bRecognizerHasBeenInitialized = mRecognize.init(mHTCIMMData.mPPConfigProperty.cur_db);
		if (m_bRecognizerHasBeenInitialized) {
			mRecognize.recognizeSymbol(m_bIsRecognizeFullWidth);

			if (hasGestureBeenRecognized())
				return;
			for (int i = 0; i < 10; i++) {
				int nCode = mRecognize.getCandidateUnicode(i);
				if (nCode == 0)
					break;

				// utf8 code format, applied to the format of xml
				StringBuffer buf = new StringBuffer(m_strCandidate);

				buf.append((char) nCode + "\t");
				m_strCandidate = buf.toString();
				m_nCandidateCount++;
			}
		}
	}

	/**
	 * Returns false in every case; reading candidate 0 does not affect the result.
	 */
	private boolean hasGestureBeenRecognized() {
		if (mRecognize != null) {
			switch (mRecognize.getCandidateUnicode(0)) {
				default:
					break;
			}
		}
		return false;
	}

	private String m_strXT9UserInput;
	/**
	 * Recases the candidate to match the last pattern character, then overwrites its start with
	 * the pattern. For example, "Ab" and "about" give "Abous"... no: they give "Abut" replaced as
	 * "Ab" + "out" = "About". A non-letter last character returns null.
	 */
	private String AnalyzeXT9Candidate(String strPattern, String strCandidate) {
		StringBuffer strBufAnalyzed = null;
		String strResult = null;
		int nPatternLength = strPattern.length();

		// determine the pattern with capitalized form or not
		if (strPattern.charAt(nPatternLength - 1) >= 'A'
			&& strPattern.charAt(nPatternLength - 1) <= 'Z')
			strBufAnalyzed = new StringBuffer(strCandidate.toUpperCase());
		else if (strPattern.charAt(nPatternLength - 1) >= 'a'
			&& strPattern.charAt(nPatternLength - 1) <= 'z')
			strBufAnalyzed = new StringBuffer(strCandidate.toLowerCase());

		if (strBufAnalyzed != null) {
			strBufAnalyzed.replace(0, nPatternLength, strPattern);
			strResult = strBufAnalyzed.toString();
		}
		return strResult;
	}
	
	/**
	 * Keeps the text before the first '<' and the text between '<' and '>'. Anything after '>' is
	 * dropped: "ab<cd>ef" gives "abcd". Without a valid pair, the string is returned unchanged.
	 */
	private String XT9CandidateRemoveUL(String str) {
		String rstr = new String();
		int autoCmp_Start = str.indexOf((int)'<');
		int autoCmp_End = str.indexOf((int)'>');
		if((-1 != autoCmp_Start) && (-1 != autoCmp_End) && (autoCmp_Start < autoCmp_End)){
			rstr = str.substring(0, autoCmp_Start) + str.substring(autoCmp_Start + 1, autoCmp_End);
		} else{
			rstr = str;
		}
		return rstr;
	}

    // XT9 Candidate APIs JNI wrapper
    public void XT9InputChar(char ch)
    {
    }

    /**
     * These word-complete calls return fixed zero or empty results, so loops over XT9GetCandCount
     * run no iterations.
     */
    public int XT9GetCandCount()
    {
        return 0;
    }

    public String XT9GetCandString(int index)
    {
        String strRet = new String();
        strRet = "";
        return strRet;
    }

    public void XT9DeleteLastChar()
    {
    }

    public void XT9DeleteAllChars()
    {
        // Resets the typed word-complete prefix that the delete and 0xFFFE paths append to and
        // trim.
        m_strXT9UserInput = "";
    }

    public int getIMEStatus()
    {
        return 0;
    }

    public int expandFullWCL()
    {
        return 0;
    }

    public int getSpellCount()
    {
        return 0;
    }

    public int getSpellType(int index)
    {
        return 0;
    }

    public String getSpellString(int index)
    {
        return "";
    }

    // idWCL 0: normal WCL, the others: additional WCL
    public String getWCLCand(int i, int idWCL) {
        String strWCLCand=null;
        switch (idWCL){
            case 0:
                strWCLCand =  m_arrayStringWCL[i];
    			break;
            case 1:
                strWCLCand =  m_arrayStringNWPWCL[i];
    	    default:
    	        break;
    	}
        return strWCLCand;
    }
    // idWCL 0: normal WCL, the others: additional WCL
    public int getWCLCount(int idWCL) {
        int Count=0;	 
        switch (idWCL){
            case 0:
                Count =  m_nCandidateCount;
    			break;
            case 1:
                Count =  m_nNWPCandidateCount;
            default:
                break;
    	}
    	return Count;	
    }
      
    private SpannableStringBuilder mSpanSB;
    private boolean m_bApplyWordComplete;
    private boolean m_bIsPhraseInWCL;
	/**
	 * Background color of the composing highlight span.
	 */
	private static final int HILITE_COLOR = 0xE680D040;
	/**
	 * Milliseconds within which a second space counts as a double space.
	 */
	private static final long DOUBLE_SPACE_INTERVAL = 1000;
	private static long mLastSpaceTime = 0;
	protected CompletionInfo[] mCompletions;

    /**
     * When an ideograph phrase follows an earlier one, it stores the last character of the earlier
     * phrase plus the first character of the new one as a two-character user phrase. For example,
     * "AB" then "CD" stores "BC". A non-ideograph resets the chain.
     */
    private void appendNewPhraseToUDB(String newPhrase) {
    	int last_submit_strlen = mLastSubmitPhrase.length();
    	Log.i("[OVDEBUG]", "[addNewPhraseToUDB](mLastSubmitPhrase,newPhrase)=("
    			+ mLastSubmitPhrase + "," + newPhrase + ")" );
    	int nCode = (int) (newPhrase.charAt(0));
    	if (nCode >= 0x4e00 && nCode <= 0x9fff) {
	    	if ( mLastSubmitPhrase.length() > 0 ) {
	    		String udb_string = mLastSubmitPhrase.substring(last_submit_strlen-1)+newPhrase.substring(0,1);
	    		Log.i("[OVDEBUG]", "[addNewPhraseToUDB]" + "SUBMIT UDB_STRING=" + udb_string);
	    		nativeXT9CPUdbAddPhrase(udb_string, "");
	    		nativeXT9CPCommitUDBBuffer();
	    	}
	    	mLastSubmitPhrase = newPhrase;
    	} else {
	    	mLastSubmitPhrase = "";
    	}
    }

	/**
	 * Loads dictionary bytes from a region of a file descriptor; the offset and length let a raw
	 * resource be read where it sits inside the package file.
	 */
	public static native int nativeLoadDictionary(FileDescriptor fd, long offset,
	        long length, int imeLangDb);	
	protected static native int nativeXT9CPLdbInit(int dbResourceId);
	protected static native int nativeXT9CPUdbInit(int langType);
	protected static native int nativeXT9CPSetInputMode(int mode);
	protected static native int nativeXT9CPUdbAddPhrase(String word, String spell);
	protected static native int nativeXT9CPSetContext(String context);
	protected static native int nativeXT9CPGetPhrase(int nPhraseIndex);
	protected static final int MULTITAP_EXPIRE_TIMEOUT = 1200;

    /**
     * States used by press and release.
     */
    private static final int NORMAL = 0;
    private static final int PRESSED = 1;
    private static final int RELEASED = 2;
    private static final int USED = 3;
    private static final int LOCKED = 4;

    protected native String nativeXT9CPGetPhraseString(int index);
    protected static native int nativeXT9CPBuildSpellings();
    protected static native int nativeXT9CPGetSelection();
    protected static native int nativeXT9CPSelectPhrase(int nPhraseIndex);
    protected static native int nativeXT9CPCommitSelection();
    protected static native int nativeXT9CPCommitUDBBuffer();
    protected static native int nativeXT9ClearAllSymbs();
    
    /**
     * Returns true only when the descriptor opened, the native load ran without an IOException,
     * and the result was not negative.
     */
    private boolean LoadDictionary(int res_id, int db_type) {
        // A negative native result or an IOException counts as "not loaded".
        AssetFileDescriptor afd = mHTCIMM.getBaseContext().getResources().openRawResourceFd(res_id);
        if (afd == null) {
            return false;
        }
	    try {
            int ret = nativeLoadDictionary(afd.getFileDescriptor(), afd.getStartOffset(),
	                afd.getLength(), db_type);

            afd.close();
            if (ret < 0) {

                // dictionary does not exist or is bad, interpret as "do not load".
	            return false;
            }
	    } catch (IOException e) {
	        return false;
	    }
	    return true;
    }
}
