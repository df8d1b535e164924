/*
 * Buffers the touch points of one handwritten character and marks its structure inside the same
 * list. stopStroke appends a (-1,-1) point after each stroke, and isAllFinished appends a closing
 * (-1,-1) if needed plus a (-2,-2) point once the pen has been idle for m_nMaxInterval
 * milliseconds. Callers drive it as startStroke, repeated addPoint, stopStroke, then poll
 * isAllFinished, and call reset before the next character. In auto speed mode the pauses between
 * strokes are sampled, and after twenty of them they are turned into a saved stroke-speed level.
 */
package com.htc.android.htcime.ezsip.handwriting;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;

import com.htc.android.htcime.util.ConfigData;

import java.util.ArrayList;

public class PPStroke {
    private static final String LOG_CLASS = "[PPStroke] ";
    private static final String LOG_TITLE = "PPLOG";

    private static final boolean DUMP_LOG = false;

    /**
     * Marker values written as both x and y of a synthetic point: (-2,-2) closes the character and
     * (-1,-1) closes a stroke.
     */
    private final static int END_OF_CHARACTER = -2;
    private final static int END_OF_STROKE = -1;

    /**
     * Milliseconds per speed level, so level n gives an idle limit of n*100 ms.
     */
    private static final int INTERVAL_UNIT = 100;
    /**
     * Number of inter-stroke pauses sampled before auto speed picks a level.
     */
    private static final int AUTO_SPEED_COUNT = 20;

    private Context m_context;    
    private ArrayList<PointF> m_arrayStrokePoints;
    private ArrayList<Long> m_arrayAutoSpeed;

    private boolean m_bIsStroking;
    private long m_lLastStrokeStopTime;
    private int m_nPointCount;
    private int m_nMaxInterval;
    private boolean m_bHasStopSign;
    private boolean m_bAutoSpeed;
    private ConfigData m_configData;

    public PPStroke(Context context) {
        m_context = context;
        m_arrayStrokePoints = new ArrayList<PointF>();
        m_arrayAutoSpeed = new ArrayList<Long>();

        m_bIsStroking = false;
        m_lLastStrokeStopTime = 0;
        m_nPointCount = 0;
        m_nMaxInterval = INTERVAL_UNIT;
        m_bHasStopSign = false;
        m_bAutoSpeed = false;
        m_configData = new ConfigData();
    }

    public void addPoint(PointF ptStroke) {
        // Copies the point, so later changes to the caller's mutable PointF do not alter the
        // stored stroke.
        PointF pt = new PointF(ptStroke.x, ptStroke.y);
        m_arrayStrokePoints.add(pt);
        m_nPointCount++;
    }

    /**
     * Clears the points and the stop-sign flag for a new character; the auto speed samples and the
     * interval setting persist across resets.
     */
    public void reset() {
        m_arrayStrokePoints.clear();

        m_nPointCount = 0;
        m_bHasStopSign = false;
        m_lLastStrokeStopTime = 0;
    }

    public PointF getPoint(int nIndex) {
        return m_arrayStrokePoints.get(nIndex);
    }

    public ArrayList<PointF> getPointArray() {
        return m_arrayStrokePoints;
    }

    public void setSpeedLevel(int nLevel) {
        m_nMaxInterval = nLevel * INTERVAL_UNIT;
        m_bAutoSpeed = false;
    }

    /**
     * The level given here is an upper bound, because stopStroke only replaces the interval when
     * its computed value is smaller.
     */
    public void autoSetSpeedLevel(int nMaxLevel) {
        m_nMaxInterval = nMaxLevel * INTERVAL_UNIT;
        m_bAutoSpeed = true;
    }

    public void startStroke() {
        // Only a pause after an earlier stopStroke is sampled; the first stroke after construction
        // or reset has stop time 0 and is skipped.
        if (m_bAutoSpeed && m_lLastStrokeStopTime != 0) {
            if (m_arrayAutoSpeed.size() < AUTO_SPEED_COUNT) {
                m_arrayAutoSpeed.add(SystemClock.uptimeMillis() - m_lLastStrokeStopTime);
            }
        }

        m_bIsStroking = true;
    }

    public void stopStroke() {
        // Skips the marker only when the list holds no points at all.
        if (m_arrayStrokePoints.size() > 0) {
            PointF ptAppend = new PointF(END_OF_STROKE, END_OF_STROKE);
            m_arrayStrokePoints.add(ptAppend);
        }

        if (m_bAutoSpeed) {
            if (m_arrayAutoSpeed.size() == AUTO_SPEED_COUNT) {
                long lSum = 0;

                for (int i = 0; i < AUTO_SPEED_COUNT; i++) {
                    lSum += m_arrayAutoSpeed.get(i);
                }

                int nAverage = (int) (lSum / AUTO_SPEED_COUNT);

                // Example: samples summing to 6940 ms average 347, and 347 - 47 + 200 = 500 ms,
                // which is saved as level 5 unless the current limit is already lower.
                int nMaxInterval =
                    ((nAverage - nAverage % INTERVAL_UNIT) + INTERVAL_UNIT * 2);
                // two levels above the average time

                if (nMaxInterval < m_nMaxInterval) {
                    m_nMaxInterval = nMaxInterval;
                }

                m_configData.setStrokeSpeed(m_context, m_nMaxInterval / INTERVAL_UNIT);
                m_configData.setUserAdjustStrokeSpeed(m_context,
                    1);

                // Turns sampling off so the level is computed once; the collected samples stay in
                // the list.
                m_bAutoSpeed = false;
            }
        }

        m_bIsStroking = false;
        m_lLastStrokeStopTime = SystemClock.uptimeMillis();
    }

    public boolean isStroking() {
        return m_bIsStroking;
    }

    public int getStrokePointSize() {
        return m_arrayStrokePoints.size();
    }

    public boolean isAllFinished() {
        boolean bIsFinished = false;
        long lCurTime = SystemClock.uptimeMillis();

        // With m_lLastStrokeStopTime at 0, as after reset, the elapsed-time test passes at once,
        // so an idle empty buffer reports finished without adding markers.
        if (!m_bIsStroking &&
            ((lCurTime - m_lLastStrokeStopTime) >= m_nMaxInterval)) {
            // m_bHasStopSign stops the markers from being appended again on later polls.
            if (m_arrayStrokePoints.size() > 0 && !m_bHasStopSign) {

                PointF ptPrev = m_arrayStrokePoints.get(m_arrayStrokePoints.size() - 1);
                // stopStroke normally leaves a (-1,-1) last, so this adds one only when the list
                // ends on a real point.
                if (ptPrev.x != END_OF_STROKE) {
                    PointF ptAppend =
                            new PointF(END_OF_STROKE, END_OF_STROKE);
                    m_arrayStrokePoints.add(ptAppend);
                }

                PointF ptAppend =
                        new PointF(END_OF_CHARACTER, END_OF_CHARACTER);
                m_arrayStrokePoints.add(ptAppend);
                m_bHasStopSign = true;
            }

            bIsFinished = true;
        }

        return bIsFinished;
    }
}
