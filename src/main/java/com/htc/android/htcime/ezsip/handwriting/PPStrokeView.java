/*
 * A handwriting overlay that records finger strokes into an offscreen bitmap and draws them on
 * screen, while passing touches to an underlying input panel when no stroke is in progress. Touch
 * samples are appended to a PPStroke and rendered by one of three pen styles into m_bmpBack
 * through m_canvasBack, and onDraw copies that bitmap to the view. A Handler runs three timed
 * tasks: polling for the stroke to finish so recognition can run, stepping a spin-and-shrink clear
 * animation, and holding ACTION_UP for 30 ms so a quick lift and touch joins into one line.
 * setPPStroke and setSIP must be called before touches arrive, because onTouchEvent uses m_stroke
 * and m_SIP without null checks.
 */
package com.htc.android.htcime.ezsip.handwriting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.htc.android.htcime.HTCIMMData;
import com.htc.android.htcime.R;
import com.htc.android.htcime.util.SIPUtils;

import java.util.Random;

public class PPStrokeView extends View {
	private static final String LOG_TITLE = "PPLOG";
	private static final String LOG_CLASS = "[PPStrokeView] ";
	private static final boolean DUMP_LOG = false;
	/**
	 * Values for setResolution; HVGA picks the larger move threshold in onTouchEvent, and QVGA
	 * picks the smaller tap tolerance and arrow hit padding.
	 */
	public static final int HVGA = 1;
	public static final int QVGA = 2;
	public static final int WVGA = 3;
	/**
	 * Delay in milliseconds between polls of the stroke's finished state.
	 */
	private static final int INTERVAL_CHECK_STROKE_FINISH = 50;
	private static final int INTERVAL_UPDATE_ANIMATION = 20;
	private static final int MSG_CHECK_HAND_WRITE_STATE = 1;
	private static final int MSG_UPDATE_ANIMATION = 2;
	/**
	 * Posted 30 ms after ACTION_UP; while it is pending, a new ACTION_DOWN is handled as
	 * ACTION_MOVE and the stroke continues.
	 */
	private static final int MSG_DELAY_MOTION_UP = 3;
	/**
	 * With 36 frames each frame turns the bitmap by 10 degrees and shrinks it by 1/36.
	 */
	private static final int TOTAL_ANIMATE_FRAMES = 36;
	/**
	 * Sentinel for "no previous point"; while m_nPreX and m_nPreY hold it, drawBrush and
	 * drawMarker draw a dot instead of a segment.
	 */
	private static final int UNKNOWN_POS = -100;
	/**
	 * Per-axis pixel tolerance that isTouchingOnePos uses to treat a lift as a tap on one spot.
	 */
	private static final int MIN_DIFF_FOR_FIRST_STROKE = 10;
	private static final int MIN_DIFF_FOR_FIRST_STROKE_QVGA = 6;
	private static final int MAX_ROTATE_ANGLE_Y = 360;
	
	/**
	 * Defaults only; initVariable overwrites them from integer resources, and because they are
	 * static every instance shares the last values loaded.
	 */
	private static int sARROW_DRAW_OFFSET_X = 13;
	private static int sARROW_DRAW_OFFSET_Y = 10;
	private static int sARROW_DRAW_UP_OFFSET_Y = 17;
	private static int sSTATUS_BAR_HEIGHT = 26;
	private static int sARROW_DRAW_SMART_DIAL_OFFSET_Y = 22;
	private static int sARROW_DRAW_SMART_DIAL_UP_OFFSET_Y = 8;
	
	private int m_nPenColor;
	private int m_nPenWidth;
	private int m_nPenType;
	private Context m_context;
	private Canvas m_canvasBack;
	private Bitmap m_bmpBack;
	public PPStroke m_stroke;
	private Paint m_paintBack;
	private Paint m_paintStroke;
	private Paint m_paintBound;
	private int m_nPreX;
	private int m_nPreY;
	
	private boolean m_bNeedToCleanCanvas;
	private Rect m_rectSIP;
	private HandwriteBaseSIP m_SIP;
	private boolean m_bEnableAnimation;
	/**
	 * Camera rotations for X, Y and Z; only the Z entry is changed by animateClear, so the others
	 * stay 0.
	 */
	private int[] m_nAnimateDegree;
	/**
	 * Camera translation for X, Y and Z, set to 0 by clear and never changed elsewhere in this
	 * class.
	 */
	private int[] m_nAnimateTranslate;
	/**
	 * Horizontal and vertical canvas scale, set to 1 by clear and lowered each frame by
	 * animateClear.
	 */
	private float[] m_nAnimateScale;
	private boolean m_bFinishAnimation;
	/**
	 * Stays null until setSwitchButton; attachedButton fills its bounds on each onDraw, so a hit
	 * test before the first draw sees an empty rectangle.
	 */
	private RectF m_rectSwitchButton = null;
	private boolean m_bIsUpSwitch = false;
	private boolean m_bIsSmartDial = false;
	private Random m_randomGenerator;
	private Camera m_camera;
	private int m_nCurrentAnimationFrame;
	private int m_nResolution;
	/**
	 * Minimum movement in pixels on either axis before connectPoints extends the curve; smaller
	 * moves only draw a dot.
	 */
	private final float STROKE_TOLERANCE = 3f;
	/**
	 * Replaced in initVariable by the display size; the width right-aligns the switch arrow.
	 */
	private int mResWidth = 320;
	private int mResHeight = 480;

	private int m_nCurX;
	private int m_nCurY;
	private boolean m_bCurDown;
	private float m_fCurSize;
	private float m_fCurPressure;
	private int m_nCurWidth;
	/**
	 * Path of the current stroke for pen types 0 and unknown, rewound on each ACTION_DOWN and
	 * redrawn whole on every new segment.
	 */
	private final Path m_StrokePaintPath = new Path();
	private final Rect m_rcInvalidPaint = new Rect();
	private float m_fPreX;
	private float m_fPreY;
	/**
	 * End of the last quadratic segment, which is the midpoint between two raw samples rather than
	 * a sample itself.
	 */
	private float m_fStrokeCurveEndX;
	private float m_fStrokeCurveEndY;
	/**
	 * Padding in pixels added around each point when the dirty rectangle is built.
	 */
	private int m_InvalidateExtraBorder = 10;

    public PPStrokeView(Context context) {
        this(context,null); 
    }
	public PPStrokeView(Context context, AttributeSet attrs) {
		super(context,attrs);

		m_context = context;
		m_canvasBack = new Canvas();
		m_nPenColor = Color.BLACK;
		m_nPenWidth = 1;
		m_nPenType = 0;
		m_paintBack = new Paint();
		m_paintBack.setAntiAlias(true);
		m_paintBack.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		m_paintBack.setStyle(Paint.Style.STROKE);

		m_paintStroke = new Paint();
		m_paintStroke.setAntiAlias(true);
		m_paintStroke.setStyle(Paint.Style.STROKE);
		m_paintStroke.setColor(m_nPenColor);
		m_paintStroke.setStrokeWidth(m_nPenWidth);
		
		m_paintBound = new Paint();
		m_paintBound.setAntiAlias(true);
		m_paintBound.setStyle(Paint.Style.STROKE);
		m_paintBound.setColor(Color.BLUE);
		m_paintBound.setStrokeWidth(5);
		
		m_stroke = null;
		m_nPreX = UNKNOWN_POS;
		m_nPreY = UNKNOWN_POS;
		m_bNeedToCleanCanvas = false;
		m_rectSIP = new Rect(0, 0, 0, 0);
		m_SIP = null;
		m_bEnableAnimation = false;
		m_nAnimateDegree = new int[] { 0, 0, 0 };
		m_nAnimateTranslate = new int[] { 0, 0, 0 };
		m_nAnimateScale = new float[] { 0f, 0f };
		m_bFinishAnimation = true;
		// Seeded with uptime so the rainbow colours differ from run to run.
		m_randomGenerator = new Random(SystemClock.uptimeMillis());
		m_camera = new Camera();
		m_nCurrentAnimationFrame = 0;
		m_nResolution = HVGA;

		// Must run after m_context is assigned, since it reads resources and the window service
		// through it.
		initVariable();
	}
	
	private void initVariable() {
		final Resources res = m_context.getResources();
		sARROW_DRAW_OFFSET_X = res.getInteger(R.integer.SV_PANEL_ARROW_X);
		sARROW_DRAW_OFFSET_Y = res.getInteger(R.integer.SV_PANEL_ARROWDOWN_Y);
		sARROW_DRAW_UP_OFFSET_Y = res.getInteger(R.integer.SV_PANEL_ARROWUP_Y);
		sSTATUS_BAR_HEIGHT = res.getInteger(R.integer.IV_STATUS_BAR_HEIGHT);
		sARROW_DRAW_SMART_DIAL_OFFSET_Y = res.getInteger(R.integer.SV_PANEL_SMART_DIAL_ARROWDOWN_Y);
		sARROW_DRAW_SMART_DIAL_UP_OFFSET_Y = res.getInteger(R.integer.SV_PANEL_SMART_DIAL_ARROWUP_Y);
		
		WindowManager winMgr = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
    	final Display display = winMgr.getDefaultDisplay();
    	mResWidth = display.getWidth();
    	mResHeight = display.getHeight();
	}
	
	public void setSIP(HandwriteBaseSIP sip) {
		m_SIP = sip;
	}
	
	public void setSIPRectangle(Rect rect) {
		m_rectSIP = rect;
	}

	public void setPPStroke(PPStroke stroke) {
		m_stroke = stroke;
	}
	
	/**
	 * Creating the rectangle turns on drawing of the arrow in onDraw and the arrow hit tests in
	 * onTouchEvent.
	 */
	public void setSwitchButton(boolean bUp) {
		m_rectSwitchButton = new RectF();
		m_bIsUpSwitch = bUp;
	}
	
	public void setSmartDialMode(boolean bSmartDialMode) {
		m_bIsSmartDial = bSmartDialMode;
	}
	
	public void setResolution(int nResolution) {
		m_nResolution = nResolution;
	}
	
	public void setPenColor(int nColor) {
		m_nPenColor = nColor;
		m_paintStroke.setColor(m_nPenColor);
	}

	public void setPenWidth(int nWidth) {
		// Stores the level plus one, so level 0 gives width 1, then converts to pixels by
		// DENSITY_DEVICE/160; for example level 2 at 240 dpi gives 3 * 240 / 160 = 4.5 px.
		// drawMarker uses the unscaled m_nPenWidth.
		m_nPenWidth = nWidth + 1;
		m_paintStroke.setStrokeWidth(m_nPenWidth * DisplayMetrics.DENSITY_DEVICE / 160f);
		
	}

	/**
	 * Type 0 and unknown types give a plain round pen, type 1 a round pen with a 2 px normal blur,
	 * and type 2 butt caps with fill-and-stroke. The shader is cleared first so a gradient left
	 * from rainbow colour does not carry over.
	 */
	public void setPenType(int nType) {
		m_nPenType = nType;
		m_paintStroke.setShader(null);
		if (m_nPenType == 0) {
			m_paintStroke.setMaskFilter(null);
			m_paintStroke.setStrokeCap(Paint.Cap.ROUND);
			m_paintStroke.setStyle(Paint.Style.STROKE);
		} else if (m_nPenType == 1) {
			BlurMaskFilter mask = new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL);
			m_paintStroke.setMaskFilter(mask);
			m_paintStroke.setStrokeCap(Paint.Cap.ROUND);
			m_paintStroke.setStyle(Paint.Style.STROKE);
		} else if (m_nPenType == 2) {
			m_paintStroke.setMaskFilter(null);
			m_paintStroke.setStrokeCap(Paint.Cap.BUTT);
			m_paintStroke.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			m_paintStroke.setMaskFilter(null);
			m_paintStroke.setStrokeCap(Paint.Cap.ROUND);
			m_paintStroke.setStyle(Paint.Style.STROKE);
		}
	}

	/**
	 * Forwards to the stroke; ignored when no stroke has been set.
	 */
	public void setPenSpeed(int nSpeed) {
		if (m_stroke != null) {
			m_stroke.setSpeedLevel(nSpeed);
		}
	}
	
	public void autoSetPenSpeed(int nMaxSpeed) {
		if (m_stroke != null) {
			m_stroke.autoSetSpeedLevel(nMaxSpeed);
		}
	}
	
	public void setAnimation(boolean bEnable) {
		m_bEnableAnimation = bEnable;
	}

	/**
	 * With animation on, this rewinds the frame counter, resets the transforms to identity (scale
	 * 1) and schedules the first frame, and animateClear does the rest. Without animation it
	 * paints the whole bitmap with a transparent colour and sets the clean flag, so the next
	 * onDraw swaps in a fresh bitmap.
	 */
	public void clear() {
		int curW = 0;
		int curH = 0;

		if (m_bmpBack != null) {
			curW = m_bmpBack.getWidth();
		}
		if (m_bmpBack != null) {
			curH = m_bmpBack.getHeight();
		}

		if (m_canvasBack != null) {
			if (m_bEnableAnimation) {
				m_nCurrentAnimationFrame = 0;
				for (int i = 0; i < 3; ++i) {
					m_nAnimateDegree[i] = 0;
					m_nAnimateTranslate[i] = 0;
					if (i < 2) {
						m_nAnimateScale[i] = 1f;
					}
				}

				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_ANIMATION),
						INTERVAL_UPDATE_ANIMATION);
			} else {
				// Leaves m_paintBack set to transparent; animateClear relies on the same setting.
				m_paintBack.setARGB(0, 0, 0, 0);
				m_canvasBack.drawPaint(m_paintBack);

				m_bNeedToCleanCanvas = true;
				this.invalidate();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int curW = 0;
		int curH = 0;

		if (m_bmpBack != null) {
			curW = m_bmpBack.getWidth();
		}
		if (m_bmpBack != null) {
			curH = m_bmpBack.getHeight();
		}

		if (curW < w || curH < h) {
			int newW = 0;
			int newH = 0;
			if (curW < w) {
				newW = w;
			} else {
				newW = curW;
			}
			if (curH < h) {
				newH = h;
			} else {
				newH = curH;
			}
			Bitmap newBitmap = Bitmap.createBitmap(newW, newH,
					Bitmap.Config.ARGB_8888);
			m_canvasBack.setBitmap(newBitmap);
			if (m_bmpBack != null) {
				m_canvasBack.drawBitmap(m_bmpBack, 0, 0, null);
			}
			m_bmpBack = newBitmap;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean bWantToDrawStroke = false;
		int curW = 0;
		int curH = 0;

		if (m_bmpBack != null) {
			curW = m_bmpBack.getWidth();
		}
		if (m_bmpBack != null) {
			curH = m_bmpBack.getHeight();
		}

		if (m_bmpBack != null) {
			if (m_bNeedToCleanCanvas) {
				if (!m_bEnableAnimation || m_bFinishAnimation) {
					Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
							Bitmap.Config.ARGB_8888);
					m_canvasBack.setBitmap(newBitmap);
					m_bmpBack = newBitmap;
				} else {
					drawAnimation(canvas);
				}

				bWantToDrawStroke = false;
				m_bNeedToCleanCanvas = false;
			} else {
				bWantToDrawStroke = true;
			}
		}

		if (bWantToDrawStroke) {
			canvas.drawBitmap(m_bmpBack, 0, 0, m_paintStroke);
		}
		
		// The arrow is drawn last so it stays on top of the ink.
		if (m_rectSwitchButton != null) {
			attachedButton(canvas, false);
		}
	}

	/**
	 * Scales about the bitmap centre, then applies the camera translation and rotations to the
	 * canvas. The camera save and restore stop one frame's rotation adding to the next, and the
	 * canvas save and restore keep the transform to this one bitmap.
	 */
	private void drawAnimation(Canvas canvas) {
		int curW = 0;
		int curH = 0;

		if (m_bmpBack != null) {
			curW = m_bmpBack.getWidth();
		}
		if (m_bmpBack != null) {
			curH = m_bmpBack.getHeight();
		}
		
		Rect SrcRect = new Rect(0, 0, curW, curH);

		canvas.save();
		m_camera.save();
		canvas.scale(m_nAnimateScale[0], m_nAnimateScale[1], curW / 2, curH / 2);
		m_camera.translate(m_nAnimateTranslate[0], m_nAnimateTranslate[1], m_nAnimateTranslate[2]);
		m_camera.rotateX(m_nAnimateDegree[0]);
		m_camera.rotateY(m_nAnimateDegree[1]);
		m_camera.rotateZ(m_nAnimateDegree[2]);
		m_camera.applyToCanvas(canvas);
		m_camera.restore();
		canvas.drawBitmap(m_bmpBack, SrcRect, SrcRect, m_paintStroke);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float fXPos = event.getX();
		float fYPos = event.getY();
		float fPressure = event.getPressure();
		float fSize = event.getSize();

		if (!m_bEnableAnimation || m_bFinishAnimation) {
			// A touch that comes within 30 ms of a lift continues the same stroke, which joins
			// lines broken by a short lift.
			if (mHandler.hasMessages(MSG_DELAY_MOTION_UP) && action == MotionEvent.ACTION_DOWN) {
				action = MotionEvent.ACTION_MOVE;
				Log.i("HZLOG", "[PPStrokeView][onTouchEvent] auto connect broken line!!");
			}
			if (action == MotionEvent.ACTION_MOVE) {
				mHandler.removeMessages(MSG_DELAY_MOTION_UP);

				// MOVE samples too close to the last stored point are dropped by comparing the
				// squared distance with 64 (8 px) on HVGA or 25 (5 px) otherwise; a move of (3, 4)
				// gives 25, which is dropped on HVGA but kept elsewhere because 25 < 25 is false.
				int nCount = m_stroke.getStrokePointSize();
				if (nCount > 0) {
					PointF ptPrevious = m_stroke.getPoint(nCount - 1);
					int i = (m_nResolution == HVGA) ? 64 : 25;
					int nDistanceDiff = (int)((ptPrevious.x-fXPos)*(ptPrevious.x-fXPos)+(ptPrevious.y-fYPos)*(ptPrevious.y-fYPos));				
					if (nDistanceDiff < i)
						return true;
				}
			}
			// Once the stroke reports all finished, touches inside the panel rectangle (edges
			// included) go to the panel instead of the pen.
			if (m_stroke.isAllFinished() && (int) fXPos >= m_rectSIP.left
					&& (int) fXPos <= m_rectSIP.right
					&& (int) fYPos >= m_rectSIP.top
					&& (int) fYPos <= m_rectSIP.bottom) {
				sendToSIP(event);
			} else {
				// drawPoint paints only while this is true, that is during DOWN and MOVE.
				m_bCurDown = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
				if (action == MotionEvent.ACTION_DOWN) {
					mHandler.removeMessages(MSG_DELAY_MOTION_UP);
					// Under this feature flag the touch driver threshold is written as "0" while
					// the finger is down and as "30" on lift.
					if (HTCIMMData.sFeature_Fake_MultiTouch_Enable) {
						SIPUtils.writeTouchThreshold("0", HTCIMMData.mTouchDriverDev);			
					}
					// On the first stroke of a character: give click feedback if the touch is on
					// the arrow, send the panel a CANCEL copy (sendToSIP delivers CANCEL even
					// outside the panel) so it drops any press it is tracking, and start polling
					// for the end of writing.
					if (m_stroke.getStrokePointSize() == 0) {
						if (m_rectSwitchButton != null && checkIfTouchSwitchButton((int) fXPos, (int) fYPos)) {
							m_SIP.clickFeedback(true, true);
						}
						MotionEvent me = MotionEvent.obtain(event);
						me.setAction(MotionEvent.ACTION_CANCEL);
						sendToSIP(me);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK_HAND_WRITE_STATE), INTERVAL_CHECK_STROKE_FINISH);
					}
					m_stroke.startStroke();
					m_SIP.setSIPVisibility(View.INVISIBLE);
					
					// Starts a new path at the touch point and seeds the dirty rectangle and both
					// curve points there; the integer previous point is reset to the sentinel so
					// brush and marker begin with a dot.
					m_StrokePaintPath.rewind();
					m_StrokePaintPath.moveTo(fXPos, fYPos);
					final int border = m_InvalidateExtraBorder;
					m_rcInvalidPaint.set(
							(int) fXPos - border, (int) fYPos - border,
							(int) fXPos + border, (int) fYPos + border);
					
					m_fStrokeCurveEndX = fXPos;
					m_fPreX = fXPos;
					m_fStrokeCurveEndY = fYPos;
					m_fPreY = fYPos;
					m_nPreX = UNKNOWN_POS;
					m_nPreY = UNKNOWN_POS;
				}

				// UP only schedules a delayed stopStroke; DOWN and MOVE both add the point and
				// draw, so the down point itself is stored.
				if (m_stroke.isStroking()) {
					if (action == MotionEvent.ACTION_UP) {
				        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DELAY_MOTION_UP), 30);
						if (HTCIMMData.sFeature_Fake_MultiTouch_Enable) {
							SIPUtils.writeTouchThreshold("30", HTCIMMData.mTouchDriverDev);
						}
						// A lift close to the mean of all stored points counts as a tap
						// (isTouchingOnePos also appends that mean); if the mean lies on the
						// arrow, polling is cancelled, the ink cleared and the writing mode
						// switched.
						Point ptOnePos = isTouchingOnePos((int) fXPos, (int) fYPos);
						if (ptOnePos.x != UNKNOWN_POS
								&& ptOnePos.y != UNKNOWN_POS) {
							if (m_rectSwitchButton != null) {
								if (checkIfTouchSwitchButton(ptOnePos.x, ptOnePos.y)) {
									mHandler.removeMessages(MSG_CHECK_HAND_WRITE_STATE);
									clear();
									m_stroke.reset();
									m_SIP.switchHandwritingMode();
								}
							}
						}
					} else {
						PointF ptNew = new PointF(fXPos, fYPos);
						m_stroke.addPoint(ptNew);

						// The pen type picks the renderer; unknown types fall back to
						// connectPoints, as in setPenType.
						if (m_nPenType == 0)
							connectPoints(fXPos, fYPos, fPressure, fSize);
						else if (m_nPenType == 1)
							drawBrush(fXPos, fYPos, fPressure, fSize);
						else if (m_nPenType == 2)				
							drawMarker(fXPos, fYPos, fPressure, fSize);
						else
							connectPoints(fXPos, fYPos, fPressure, fSize);
					}
				}
			}
		}

		return true;
	}

	/**
	 * The width is touch size times a third of the view width, at least 1, and is used only to
	 * size the dirty rectangle; the dot itself uses the paint's stroke width. For example size 0.1
	 * on a 480 px view gives 16, so the rectangle spans 18 px each way.
	 */
	private void drawPoint(float fX, float fY, float fPressure, float fSize) {
		Rect rcInvalidate = new Rect();

		m_nCurX = (int) (fX);
		m_nCurY = (int) (fY);
		m_fCurPressure = fPressure;
		m_fCurSize = fSize;
		m_nCurWidth = (int) (m_fCurSize * (getWidth() / 3));
		if (m_nCurWidth < 1)
			m_nCurWidth = 1;

		if (m_bCurDown && m_bmpBack != null) {
			int nAlpha = (int) (m_fCurPressure * 255);
			m_paintStroke.setColor(m_nPenColor);
			m_canvasBack.drawPoint(m_nCurX, m_nCurY, m_paintStroke);				
			rcInvalidate.set(m_nCurX - m_nCurWidth - 2, m_nCurY
					- m_nCurWidth - 2, m_nCurX + m_nCurWidth + 2, m_nCurY
					+ m_nCurWidth + 2);
			invalidate(rcInvalidate);				
		}
	}
	
	/**
	 * Smooths the line with quadratic curves: the previous raw sample is the control point and the
	 * midpoint to the new sample is the end. For example previous (10,10) and new (20,14) end the
	 * curve at (15,12). The dirty rectangle covers the old end, the control point and the new end,
	 * each padded by 10.
	 */
	private void connectPoints(float fX, float fY, float fPressure, float fSize) {
		m_nCurX = (int) (fX);
		m_nCurY = (int) (fY);
		m_fCurPressure = fPressure;
		m_fCurSize = fSize;
		m_nCurWidth = (int) (m_fCurSize * (getWidth() / 3));
		if (m_nCurWidth < 1)
			m_nCurWidth = 1;
		
		float dx = Math.abs(fX - m_fPreX);
        float dy = Math.abs(fY - m_fPreY);
        if( dx >= STROKE_TOLERANCE || dy >= STROKE_TOLERANCE)
        {	
			// m_rcInvalidPaint doubles as the dirty rectangle
			final Rect rcInvalidate = m_rcInvalidPaint;
			final int border = m_InvalidateExtraBorder;
			rcInvalidate.set((int) m_fStrokeCurveEndX - border, (int) m_fStrokeCurveEndY - border,
					(int) m_fStrokeCurveEndX + border, (int) m_fStrokeCurveEndY + border);

			float cX = (m_fPreX + fX) / 2F;
			m_fStrokeCurveEndX = cX;
			float cY = (m_fPreY + fY) / 2F;
			m_fStrokeCurveEndY = cY;
			m_StrokePaintPath.quadTo(m_fPreX, m_fPreY, cX, cY);

			rcInvalidate.union((int) m_fPreX - border, (int) m_fPreY - border,
					(int) m_fPreX + border, (int) m_fPreY + border);
			rcInvalidate.union((int) cX - border, (int) cY - border,
					(int) cX + border, (int) cY + border);
			m_fPreX = fX;
			m_fPreY = fY;

			// Pen colour 0 selects rainbow ink: each segment gets a new random colour, with a
			// gradient from the previous colour running between the previous and current integer
			// points.
			if (m_nPenColor == 0) {
				int nPreColor = m_paintStroke.getColor();
				int nCurColor = generateRandomColor();
				m_paintStroke.setColor(nCurColor);
				final LinearGradient shader = new LinearGradient(m_nPreX, m_nPreY, m_nCurX, m_nCurY, nPreColor, nCurColor, Shader.TileMode.CLAMP);
				m_paintStroke.setShader(shader);
			}
			
			// The whole path is painted again on each segment, so earlier parts of the stroke are
			// drawn over again.
			m_canvasBack.drawPath(m_StrokePaintPath, m_paintStroke);		
		
			invalidate(rcInvalidate);
        }
		else
		{
		   drawPoint(fX, fY, fPressure, fSize);
		}
		
	    // Updated even when only a dot was drawn, so the next gradient starts from this sample.
	    m_nPreX = m_nCurX;
		m_nPreY = m_nCurY;
	}

	/**
	 * Draws a straight line from the previous integer point; the dirty rectangle is the segment's
	 * bounds grown by width + 2 on each side. For example previous (10,10), current (30,5) and
	 * width 4 give x 4 to 36 and y -1 to 16.
	 */
	private void drawBrush(float fX, float fY, float fPressure, float fSize) {
		final Rect rcInvalidate = new Rect();

		m_nCurX = (int) (fX);
		m_nCurY = (int) (fY);
		m_fCurPressure = fPressure;
		m_fCurSize = fSize;
		m_nCurWidth = (int) (m_fCurSize * (getWidth() / 3));
		if (m_nCurWidth < 1)
			m_nCurWidth = 1;

		if (m_nPreX == UNKNOWN_POS && m_nPreY == UNKNOWN_POS) {
			drawPoint(fX, fY, fPressure, fSize);
		} else {
			int nX, nY;
			int nW, nH;

			if (m_nPenColor == 0) {
				int nPreColor = m_paintStroke.getColor();
				int nCurColor = generateRandomColor();
				m_paintStroke.setColor(nCurColor);
				final LinearGradient shader = new LinearGradient(m_nPreX, m_nPreY, m_nCurX, m_nCurY, nPreColor, nCurColor, Shader.TileMode.CLAMP);
				m_paintStroke.setShader(shader);
			}

			m_canvasBack.drawLine(m_nPreX, m_nPreY, m_nCurX, m_nCurY, m_paintStroke);

			if (m_nCurX > m_nPreX) {
				nX = m_nPreX - m_nCurWidth - 2;
				nW = m_nCurX - m_nPreX + m_nCurWidth * 2 + 4;
			} else {
				nX = m_nCurX - m_nCurWidth - 2;
				nW = m_nPreX - m_nCurX + m_nCurWidth * 2 + 4;
			}
			if (m_nCurY > m_nPreY) {
				nY = m_nPreY - m_nCurWidth - 2;
				nH = m_nCurY - m_nPreY + m_nCurWidth * 2 + 4;
			} else {
				nY = m_nCurY - m_nCurWidth - 2;
				nH = m_nPreY - m_nCurY + m_nCurWidth * 2 + 4;
			}
			rcInvalidate.set(nX, nY, nX + nW, nY + nH);
			invalidate(rcInvalidate);
		}
		m_nPreX = m_nCurX;
		m_nPreY = m_nCurY;
	}

	/**
	 * Builds a closed four-point outline between the two points, ordered left to right and offset
	 * by half the unscaled pen width (integer division, so width 5 gives 2). The first branch is
	 * taken when the x span is at least the signed y change, so any rightward segment that rises
	 * on screen takes it. The whole view is invalidated.
	 */
	private void drawMarker(float fX, float fY, float fPressure, float fSize) {
		final Rect rcInvalidate = new Rect();

		m_nCurX = (int) (fX);
		m_nCurY = (int) (fY);
		m_fCurPressure = fPressure;
		m_fCurSize = fSize;
		m_nCurWidth = (int) (m_fCurSize * (getWidth() / 3));
		final Path path = new Path();
		if (m_nCurWidth < 1)
			m_nCurWidth = 1;

		if (m_nPreX == UNKNOWN_POS && m_nPreY == UNKNOWN_POS) {
			drawPoint(fX, fY, fPressure, fSize);
		} else {
			int nX1, nY1;
			int nX2, nY2;
			
		

			if (m_nPenColor == 0) {
				int nPreColor = m_paintStroke.getColor();
				int nCurColor = generateRandomColor();
				m_paintStroke.setColor(nCurColor);
				final LinearGradient shader = new LinearGradient(m_nPreX, m_nPreY, m_nCurX, m_nCurY, nPreColor, nCurColor, Shader.TileMode.CLAMP);
				m_paintStroke.setShader(shader);
			}

			if (m_nPreX < m_nCurX) {
				nX1 = m_nPreX;
				nY1 = m_nPreY;
				nX2 = m_nCurX;
				nY2 = m_nCurY;
			} else {
				nX1 = m_nCurX;
				nY1 = m_nCurY;
				nX2 = m_nPreX;
				nY2 = m_nPreY;
			}

			if (nX2 - nX1 >= nY2 - nY1) {
				path.moveTo(nX1 - m_nPenWidth / 2, nY1 - m_nPenWidth / 2);
				path.lineTo(nX2 , nY2 - m_nPenWidth / 2);
				path.lineTo(nX2 + m_nPenWidth / 2, nY2 + m_nPenWidth / 2);
				path.lineTo(nX1, nY1 + m_nPenWidth / 2);
				path.lineTo(nX1 - m_nPenWidth / 2, nY1 - m_nPenWidth / 2);
			} else {
				path.moveTo(nX1 - m_nPenWidth / 2, nY1 - m_nPenWidth / 2);
				path.lineTo(nX2 - m_nPenWidth / 2, nY2 - m_nPenWidth / 2);
				path.lineTo(nX2, nY2 + m_nPenWidth / 2);
				path.lineTo(nX1, nY1 + m_nPenWidth / 2);
				path.lineTo(nX1 - m_nPenWidth / 2, nY1 - m_nPenWidth / 2);
			}


			m_canvasBack.drawPath(path, m_paintStroke);

			invalidate();
		}
		m_nPreX = m_nCurX;
		m_nPreY = m_nCurY;
	}

	/**
	 * Tells whether the lift lies near the mean of the stored points. A stroke with no points, or
	 * any point with x of -1 left after trimming, is not a tap. On success the mean is appended to
	 * the stroke and returned, and otherwise both coordinates are the sentinel. For example points
	 * (100,200) and (104,206) average (102,203), so a lift at (108,210) is a tap under tolerance
	 * 10, but not under 6 on QVGA.
	 */
	private Point isTouchingOnePos(int nX, int nY) {
		int nLatestCheckIndex = m_stroke.getStrokePointSize();
		int nTotalX = 0;
		int nTotalY = 0;
		int nCount = 0;
		int nMinDiffForFirstStroke;

		if(m_nResolution == QVGA) {
			nMinDiffForFirstStroke = MIN_DIFF_FOR_FIRST_STROKE_QVGA;
		} else {
		    nMinDiffForFirstStroke = MIN_DIFF_FOR_FIRST_STROKE;
		}
		
		boolean bComplete = true;
		boolean bRet = false;

		// skip trailing marker points (negative x) before averaging
		if (nLatestCheckIndex >= 2) {
			PointF pt = m_stroke.getPoint(nLatestCheckIndex - 1);
			if (pt.x == -2.0F)
				nLatestCheckIndex--;
			pt = m_stroke.getPoint(nLatestCheckIndex - 1);
			if (pt.x == -1.0F)
				nLatestCheckIndex--;
		} else if (nLatestCheckIndex == 0) {
			bComplete = false;
		}

		for (int i = 0; i < nLatestCheckIndex; i++) {
			PointF pt = m_stroke.getPoint(i);
			if (pt.x == -1.0F) {
				bComplete = false;
				break;
			}
			
			nTotalX += (int) pt.x;
			nTotalY += (int) pt.y;
			nCount++;
		}

		if (bComplete) {
			// Integer division, so the mean is truncated.
			nTotalX /= nCount;
			nTotalY /= nCount;
			if (Math.abs(nTotalX - nX) < nMinDiffForFirstStroke && Math.abs(nTotalY - nY) < nMinDiffForFirstStroke) bRet = true;
		}
		
		Point ptRet;
		if (bRet) {
			ptRet = new Point(nTotalX, nTotalY);
			PointF pt = new PointF(nTotalX, nTotalY);
			m_stroke.addPoint(pt);
		} else {
			ptRet = new Point(UNKNOWN_POS, UNKNOWN_POS);
		}
		
		return ptRet;
	}
	
	/**
	 * Copies the event and shifts y by the panel's top so the panel gets its own coordinates;
	 * outside the rectangle only CANCEL is sent, with coordinates unchanged.
	 */
	private void sendToSIP(MotionEvent event) {
		MotionEvent me = MotionEvent.obtain(event);
		final float fXPos = event.getX();
		final float fYPos = event.getY();
		final MotionEvent meOrig = MotionEvent.obtain(event);
		
		if ((int) fXPos >= m_rectSIP.left
				&& (int) fXPos <= m_rectSIP.right
				&& (int) fYPos >= m_rectSIP.top
				&& (int) fYPos <= m_rectSIP.bottom) {
			me.setLocation(fXPos, fYPos - m_rectSIP.top);
			if (m_SIP != null)
				m_SIP.dispatchTouchEvent(me);
		} else {
			if (me.getAction() == MotionEvent.ACTION_CANCEL && m_SIP != null) {
				m_SIP.dispatchTouchEvent(me);
			}
		}
	}

	/**
	 * Each call up to 36 frames sets the Z rotation to frame * 10 degrees and the scale to 1 -
	 * frame/36, so frame 18 gives 180 degrees at half size, then schedules the next frame. The
	 * call after frame 35 marks the animation finished, so onDraw replaces the bitmap. The clean
	 * flag is set on every call so onDraw takes its cleanup branch.
	 */
	private void animateClear() {
		int curW = 0;
		int curH = 0;

		if (m_bmpBack != null) {
			curW = m_bmpBack.getWidth();
		}
		if (m_bmpBack != null) {
			curH = m_bmpBack.getHeight();
		}

		if (m_nCurrentAnimationFrame < TOTAL_ANIMATE_FRAMES) {
			m_paintBack.setARGB(0, 0, 0, 0);
			m_canvasBack.drawPaint(m_paintBack);

			m_bFinishAnimation = false;
			m_nAnimateDegree[2] = m_nCurrentAnimationFrame * 360 / TOTAL_ANIMATE_FRAMES;
			m_nAnimateScale[0] =  1f-(float)m_nCurrentAnimationFrame / (float)TOTAL_ANIMATE_FRAMES;
			m_nAnimateScale[1] =  m_nAnimateScale[0];
			invalidate();

			m_nCurrentAnimationFrame++;
			mHandler.sendMessageDelayed(mHandler
					.obtainMessage(MSG_UPDATE_ANIMATION),
					INTERVAL_UPDATE_ANIMATION);
		} else {
			mHandler.removeMessages(MSG_UPDATE_ANIMATION);
			m_bFinishAnimation = true;
			invalidate();
		}

		m_bNeedToCleanCanvas = true;
	}

	/**
	 * Alpha is forced to 0xFF and three random bytes fill blue, green and red, so the result is
	 * opaque and never equals the colour 0 that turns rainbow ink on.
	 */
	private int generateRandomColor() {
		int nColor = 0xFF000000;

		for (int i = 0; i < 3; ++i) {
			nColor |= (m_randomGenerator.nextInt(256)) << (i * 8);
		}
		return nColor;
	}

	/**
	 * Made with no looper argument, so its messages run on the thread that built the view.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Polls until the stroke is all finished, then clears the ink and asks the panel to
			// recognize when there are more than 5 points, or for symbol candidates otherwise (a
			// 3-point dot takes that path), and resets the stroke. If the stroke is not finished,
			// it polls again in 50 ms.
			case MSG_CHECK_HAND_WRITE_STATE:
				if (m_stroke.isAllFinished()) {
					mHandler.removeMessages(MSG_CHECK_HAND_WRITE_STATE);
					clear();
					if (m_stroke.getStrokePointSize() > 5) {
						if (m_SIP != null)
						    m_SIP.recognize();
					} else {
						if (m_SIP != null)
						    m_SIP.getSymbolCandidate();
					}
					m_stroke.reset();
				} else {
					mHandler.sendMessageDelayed(mHandler
							.obtainMessage(MSG_CHECK_HAND_WRITE_STATE),
							INTERVAL_CHECK_STROKE_FINISH);
				}

				break;
			case MSG_UPDATE_ANIMATION:
				m_bFinishAnimation = false;
				animateClear();
				break;
			// No DOWN came within 30 ms of the lift, so the stroke is ended.
			case MSG_DELAY_MOTION_UP:
				mHandler.removeMessages(MSG_DELAY_MOTION_UP);
                m_stroke.stopStroke();
				break;	
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
    /**
     * Decodes the arrow on every draw and right-aligns it with a resource offset. The up arrow
     * takes its y from the ARROWDOWN resources and the down arrow from the ARROWUP ones plus the
     * status bar height. The hit box is padded by 7 (4 on QVGA) at left and top but twice that at
     * right and bottom: a 40x30 arrow at (267,10) gives (260,3) to (321,54).
     */
    void attachedButton(Canvas canvas, boolean bTouch)
    {
        Paint paint = new Paint();
        int nOffset;
        if(m_nResolution == HVGA) {
            nOffset = 7;
        } else if(m_nResolution == QVGA) {
        	nOffset = 4;
        } else {
        	nOffset = 7;
        }
        
        final Resources res = m_context.getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res ,m_bIsUpSwitch ? R.drawable.arrow_up : R.drawable.arrow_down);
		Bitmap adapt = Bitmap.createBitmap(bmp);
		int nW = adapt.getWidth();
		int nH = adapt.getHeight();
		int nX = mResWidth - nW - sARROW_DRAW_OFFSET_X;
		int nY;
        if (m_bIsUpSwitch) {
        	if(m_bIsSmartDial){
        		nY = sARROW_DRAW_SMART_DIAL_OFFSET_Y;
        	}
        	else{
        	    nY = sARROW_DRAW_OFFSET_Y;
        	}
        }
        else {
        	if(m_bIsSmartDial){
        		nY = sARROW_DRAW_SMART_DIAL_UP_OFFSET_Y + sSTATUS_BAR_HEIGHT;
        	}
        	else{
        	    nY = sARROW_DRAW_UP_OFFSET_Y + sSTATUS_BAR_HEIGHT;
        	}
        }
	    canvas.drawBitmap(adapt, nX, nY, null);
	    
	    m_rectSwitchButton.set(nX - nOffset, nY - nOffset, nX + nW + nOffset * 2, nY + nH + nOffset * 2);
    }
    
    /**
     * Strict comparisons, so a touch exactly on the edge of the hit box is a miss.
     */
    boolean checkIfTouchSwitchButton(int nX, int nY) {
    	boolean bRet = false;

    	if (nX > m_rectSwitchButton.left &&
    		nX < m_rectSwitchButton.right &&
    		nY > m_rectSwitchButton.top &&
    		nY < m_rectSwitchButton.bottom) {
    		bRet = true;
    	}
    	
    	return bRet;
    }
    
    /**
     * Cancels the finish polling, clears the ink (starting the animation if it is on), then resets
     * and stops the stroke if one is set.
     */
    public void reset() {
    	if (mHandler.hasMessages(MSG_CHECK_HAND_WRITE_STATE)) {
	    	mHandler.removeMessages(MSG_CHECK_HAND_WRITE_STATE);
	    }
	    clear();
        if (m_stroke != null) {
        	m_stroke.reset();
        	m_stroke.stopStroke();
        }
    }
}
