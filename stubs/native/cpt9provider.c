/*
 * Stand-in for the Chinese provider library libcpt9provider.so, which is outside code.
 * Each native method of com.htc.android.htcime.XT9IME.util.CPXT9ForProvider is forwarded to the
 * static Java method of the same name in the stand-in engine standin.cpt9.Cpt9Provider
 * (stubs/java), which does the work. FindClass inside a native call uses the calling class's
 * loader, so the engine is found in the same class loader as the caller.
 */
#include <jni.h>

static jclass engine(JNIEnv *e)
{
    return (*e)->FindClass(e, "standin/cpt9/Cpt9Provider");
}

static jmethodID method(JNIEnv *e, jclass k, const char *name, const char *sig)
{
    return k ? (*e)->GetStaticMethodID(e, k, name, sig) : NULL;
}

#define FWD(name) Java_com_htc_android_htcime_XT9IME_util_CPXT9ForProvider_##name

#define I_V(name) JNIEXPORT jint JNICALL FWD(name)(JNIEnv *e, jobject o) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "()I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m) : -1; }
#define I_I(name) JNIEXPORT jint JNICALL FWD(name)(JNIEnv *e, jobject o, jint a) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "(I)I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, a) : -1; }

/* nativeInitial reports failure with 0 */
JNIEXPORT jint JNICALL FWD(nativeInitial)(JNIEnv *e, jobject o)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeInitial", "()I");
    return m ? (*e)->CallStaticIntMethod(e, k, m) : 0;
}

JNIEXPORT jint JNICALL FWD(nativeLoadDictionary)(JNIEnv *e, jobject o, jobject fd, jlong off, jlong len, jint type)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeLoadDictionary", "(Ljava/io/FileDescriptor;JJI)I");
    return m ? (*e)->CallStaticIntMethod(e, k, m, fd, off, len, type) : -1;
}

JNIEXPORT jobject JNICALL FWD(nativeXT9CPGetCharSpellString)(JNIEnv *e, jobject o, jchar c, jboolean rhyme, jint index)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeXT9CPGetCharSpellString", "(CZI)Ljava/lang/String;");
    return m ? (*e)->CallStaticObjectMethod(e, k, m, c, rhyme, index) : NULL;
}

JNIEXPORT jint JNICALL FWD(nativeXT9CPSetContext)(JNIEnv *e, jobject o, jobject context)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeXT9CPSetContext", "(Ljava/lang/String;)I");
    return m ? (*e)->CallStaticIntMethod(e, k, m, context) : -1;
}

JNIEXPORT jobject JNICALL FWD(nativeXT9CPGetPhraseString)(JNIEnv *e, jobject o, jint index)
{
    jclass k = engine(e);
    jmethodID m = method(e, k, "nativeXT9CPGetPhraseString", "(I)Ljava/lang/String;");
    return m ? (*e)->CallStaticObjectMethod(e, k, m, index) : NULL;
}

I_V(nativeXT9ClearAllSymbs)
I_I(nativeXT9CPGetPhrase)
I_V(nativeXT9CPBuildSpellings)
I_I(nativeXT9CPSetInputMode)
I_I(nativeXT9CPLdbInit)
