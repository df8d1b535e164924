/*
 * Stand-in for the handwriting recogniser library libpphwr.so, which is outside code.
 * Each native method of com.htc.android.htcime.ezsip.handwriting.Pphwr is forwarded to the static
 * Java method of the same name in the stand-in engine
 * com.htc.android.htcime.ezsip.handwriting.PphwrEngine (stubs/java), which does the recognising.
 * FindClass inside a native call uses the calling class's loader, so the engine is found in the
 * same class loader as Pphwr.
 */
#include <jni.h>

static jclass engine(JNIEnv *e)
{
    return (*e)->FindClass(e, "com/htc/android/htcime/ezsip/handwriting/PphwrEngine");
}

static jmethodID method(JNIEnv *e, jclass k, const char *name, const char *sig)
{
    return k ? (*e)->GetStaticMethodID(e, k, name, sig) : NULL;
}

JNIEXPORT jint JNICALL Java_com_htc_android_htcime_ezsip_handwriting_Pphwr_nativeInit(JNIEnv *e, jclass c)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeInit", "()I");
    return m ? (*e)->CallStaticIntMethod(e, k, m) : -1;
}

JNIEXPORT jint JNICALL Java_com_htc_android_htcime_ezsip_handwriting_Pphwr_nativeFinish(JNIEnv *e, jclass c)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeFinish", "()I");
    return m ? (*e)->CallStaticIntMethod(e, k, m) : -1;
}

JNIEXPORT jint JNICALL Java_com_htc_android_htcime_ezsip_handwriting_Pphwr_nativeGetLocale(JNIEnv *e, jclass c)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeGetLocale", "()I");
    return m ? (*e)->CallStaticIntMethod(e, k, m) : 0;
}

#define FWD_V_I(name) \
JNIEXPORT void JNICALL Java_com_htc_android_htcime_ezsip_handwriting_Pphwr_##name(JNIEnv *e, jclass c, jint a) \
{ \
    jclass k = engine(e); \
    jmethodID m = method(e, k, #name, "(I)V"); \
    if (m) (*e)->CallStaticVoidMethod(e, k, m, a); \
}

FWD_V_I(nativeSetLocale)
FWD_V_I(nativeEnhanceRecord)
FWD_V_I(nativeSetCapitalFirst)
FWD_V_I(nativeSetFirstCandidateType)

JNIEXPORT void JNICALL Java_com_htc_android_htcime_ezsip_handwriting_Pphwr_nativeSetResolution(JNIEnv *e, jclass c, jint w, jint h)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeSetResolution", "(II)V");
    if (m) (*e)->CallStaticVoidMethod(e, k, m, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_htc_android_htcime_ezsip_handwriting_Pphwr_nativeFindPhrase(JNIEnv *e, jclass c, jint code, jintArray result)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeFindPhrase", "(I[I)Z");
    return m ? (*e)->CallStaticBooleanMethod(e, k, m, code, result) : JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_com_htc_android_htcime_ezsip_handwriting_Pphwr_nativeRecognize(JNIEnv *e, jclass c, jintArray strokes, jint enableContinuous)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeRecognize", "([II)[I");
    return m ? (jintArray) (*e)->CallStaticObjectMethod(e, k, m, strokes, enableContinuous) : NULL;
}
