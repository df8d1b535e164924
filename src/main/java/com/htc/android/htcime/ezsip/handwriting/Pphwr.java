/*
 * Process-wide wrapper around the native pphwr handwriting engine. The library is loaded once when
 * the class initializes, and getInstance hands out a single lazily created instance. Every public
 * instance method forwards to a static native function while holding that instance's lock, so
 * engine calls from different threads run one at a time.
 */
package com.htc.android.htcime.ezsip.handwriting;

public class Pphwr {

    static private Pphwr singleton = null;

    protected Pphwr() {
    }

    static {
        try {
            // On load failure only a warning is printed; the class still initializes, and each
            // later native call then throws UnsatisfiedLinkError.
            System.loadLibrary("pphwr");
        } catch (UnsatisfiedLinkError e) {

            System.err.println("WARNING: Could not load libpphwr.so");
        }
    }

    public synchronized static Pphwr getInstance() {
        // Static synchronization makes the null check and the creation atomic, so concurrent first
        // calls share one instance.
        if (singleton == null) {
            singleton = new Pphwr();
        }
        return singleton;
    }

    /**
     * Initializes the native handwriting engine.
     */
    public synchronized void init() {
        nativeInit();
    }

    public synchronized void finish() {
        nativeFinish();
    }

    public synchronized int[] recognize(int[] stroke_array, int bEnableContinuous) {
        // 0: continuous handwriting recognization
        // 1: single character handwriting recognization

        int[] resultArray;

        resultArray = nativeRecognize(stroke_array, bEnableContinuous);

        return resultArray;

    }

    public synchronized void setLocale(int nLocale) {
        nativeSetLocale(nLocale);

    }

    public synchronized void setResolution(int nWidth, int nHeight) {
        nativeSetResolution(nWidth, nHeight);

    }

    public synchronized int getLocale() {
        int nLocale;
        nLocale = nativeGetLocale();
        return nLocale;
    }

    public synchronized int[] findPhrase(int code) {
        int[] resultArray;
        // The caller gets a fixed 20-slot buffer that the native call fills in place; any slot it
        // leaves untouched stays 0, which PPRecognize reads as the end of the list.
        resultArray = new int[20];

        nativeFindPhrase(code, resultArray);

        return resultArray;
    }

    public synchronized void enhanceRecord(int nIndex) {
        nativeEnhanceRecord(nIndex);
    }

    public synchronized void setCapitalFirst(int nFlag) {
        nativeSetCapitalFirst(nFlag);
    }

    public synchronized void setFirstCandidateType(int nFlag) {
    	nativeSetFirstCandidateType(nFlag);
    }

    private static native int nativeInit();

    private static native void nativeSetLocale(int nLocale);

    private static native void nativeSetResolution(int nWidth, int nHeight);

    private static native int nativeGetLocale();

    private static native boolean nativeFindPhrase(int code, int[] resultArray);

    private static native int[] nativeRecognize(int[] strokeArray, int enableContinuous);

    private static native int nativeFinish();

    private static native void nativeEnhanceRecord(int nIndex);

    private static native void nativeSetCapitalFirst(int nFlag);

    private static native void nativeSetFirstCandidateType(int nFlag);
}
