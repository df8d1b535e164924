/*
 * Stand-in for the Chinese input library libcpt9.so, which is outside code.
 * Each native method of com.htc.android.htcime.XT9IME.CXT9IME, and of
 * com.htc.android.htcime.PPIME.PPInputMethod (which loads no library and finds its natives here),
 * is forwarded to the static Java method of the same name in the stand-in engine
 * standin.cpt9.Cpt9 (stubs/java), which does the work; both classes drive that one engine.
 * FindClass inside a native call uses the calling class's loader, so the engine is found in the
 * same class loader as the caller.
 */
#include <jni.h>

static jclass engine(JNIEnv *e)
{
    return (*e)->FindClass(e, "standin/cpt9/Cpt9");
}

static jmethodID method(JNIEnv *e, jclass k, const char *name, const char *sig)
{
    return k ? (*e)->GetStaticMethodID(e, k, name, sig) : NULL;
}

#define CX com_htc_android_htcime_XT9IME_CXT9IME
#define PP com_htc_android_htcime_PPIME_PPInputMethod
#define JNAME2(cls, name) Java_##cls##_##name
#define JNAME(cls, name) JNAME2(cls, name)

/* One macro per Java signature; the second JNI argument is the class (static) or the object. */
#define I_V(cls, name) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "()I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m) : -1; }
#define I_I(cls, name) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jint a) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "(I)I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, a) : -1; }
#define I_II(cls, name) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jint a, jint b) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "(II)I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, a, b) : -1; }
#define I_Z(cls, name) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jboolean a) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "(Z)I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, a) : -1; }
#define I_C(cls, name) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jchar a) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "(C)I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, a) : -1; }
#define I_O(cls, name, sig) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jobject a) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, sig); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, a) : -1; }
#define I_OO(cls, name, sig) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jobject a, jobject b) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, sig); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, a, b) : -1; }
#define I_FD(cls, name) JNIEXPORT jint JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jobject fd, jlong off, jlong len, jint type) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "(Ljava/io/FileDescriptor;JJI)I"); \
      return m ? (*e)->CallStaticIntMethod(e, k, m, fd, off, len, type) : -1; }
#define Z_V(cls, name) JNIEXPORT jboolean JNICALL JNAME(cls, name)(JNIEnv *e, jobject o) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "()Z"); \
      return m ? (*e)->CallStaticBooleanMethod(e, k, m) : JNI_FALSE; }
#define V_V(cls, name) JNIEXPORT void JNICALL JNAME(cls, name)(JNIEnv *e, jobject o) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "()V"); \
      if (m) (*e)->CallStaticVoidMethod(e, k, m); }
#define O_V(cls, name, sig) JNIEXPORT jobject JNICALL JNAME(cls, name)(JNIEnv *e, jobject o) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, sig); \
      return m ? (*e)->CallStaticObjectMethod(e, k, m) : NULL; }
#define O_I(cls, name, sig) JNIEXPORT jobject JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jint a) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, sig); \
      return m ? (*e)->CallStaticObjectMethod(e, k, m, a) : NULL; }
#define O_OI(cls, name, sig) JNIEXPORT jobject JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jobject a, jint b) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, sig); \
      return m ? (*e)->CallStaticObjectMethod(e, k, m, a, b) : NULL; }
#define O_CZI(cls, name) JNIEXPORT jobject JNICALL JNAME(cls, name)(JNIEnv *e, jobject o, jchar a, jboolean b, jint c) \
    { jclass k = engine(e); jmethodID m = method(e, k, #name, "(CZI)Ljava/lang/String;"); \
      return m ? (*e)->CallStaticObjectMethod(e, k, m, a, b, c) : NULL; }

#define STR "Ljava/lang/String;"

/* CXT9IME */
I_V(CX, nativeInitial)
I_O(CX, nativeInitialAsset, "(Landroid/content/res/AssetManager;)I")
I_I(CX, nativeXT9CPProcessBPMFTone)
I_FD(CX, nativeLoadDictionary)
I_V(CX, nativeXT9SetAmbigiousMode)
I_V(CX, nativeXT9SetMultiTapMode)
I_I(CX, nativeXT9SetMohuPairs)
I_I(CX, nativeXT9IsMohuPairEnabled)
I_I(CX, nativeXT9SetSpellType)
I_I(CX, nativeXT9ClearSpellType)
I_Z(CX, nativeXT9SetSmartPunct)
I_Z(CX, nativeXT9SetNameInput)
I_V(CX, nativeXT9ClearAllSymbs)
I_V(CX, nativeXT9ClearOneSymb)
I_C(CX, nativeXT9ClearSpecSymb)
I_I(CX, nativeXT9ProcessKey)
I_I(CX, nativeXT9KdbInit)
I_V(CX, nativeXT9GetInputSymbCount)
I_Z(CX, nativeXT9CPEnableComponent)
I_V(CX, nativeXT9CPRebuildKeyInput)
I_II(CX, nativeXT9CPInitInputModeAndKdb)
I_I(CX, nativeXT9CPSetInputMode)
I_V(CX, nativeXT9CPBuildSpellings)
I_V(CX, nativeXT9CPGetSpellingsCount)
I_I(CX, nativeXT9CPGetSpell)
I_I(CX, nativeXT9CPGetSpellType)
O_I(CX, nativeXT9CPGetSpellString, "(I)" STR)
I_V(CX, nativeXT9CPGetPrefixCount)
I_I(CX, nativeXT9CPGetPrefix)
O_OI(CX, nativeXT9CPGetSpellStringFromBuffer, "([CI)" STR)
O_V(CX, nativeXT9GetExactWord, "()" STR)
I_I(CX, nativeXT9CPSetActiveSpell)
I_I(CX, nativeXT9CPSetActivePhrasePrefix)
I_V(CX, nativeXT9CPGetActiveSpellIndex)
I_I(CX, nativeXT9CPSetActivePrefix)
I_V(CX, nativeXT9CPGetActivePrefixIndex)
Z_V(CX, nativeXT9CPIsPrefixBufActive)
I_Z(CX, nativeXT9CPActivatePrefixBuf)
I_V(CX, nativeXT9CPResetPrefix)
I_O(CX, nativeXT9CPSetContext, "(" STR ")I")
V_V(CX, nativeXT9MultiTapWordDone)
I_I(CX, nativeXT9CPLdbInit)
I_I(CX, nativeXT9CPUdbInit)
I_V(CX, nativeXT9CPUdbReset)
I_V(CX, nativeXT9CPUdbActive)
I_V(CX, nativeXT9CPFlushContext)
I_V(CX, nativeXT9CPCommitSelection)
I_V(CX, nativeXT9CPGetSelection)
I_I(CX, nativeXT9CPSelectPhrase)
O_I(CX, nativeXT9CPUdbGetPhrase, "(I)[" STR)
O_V(CX, nativeXT9CPUdbGetPhraseCount, "()[I")
I_OO(CX, nativeXT9CPUdbAddPhrase, "(" STR STR ")I")
I_O(CX, nativeXT9CPUdbDeletePhrase, "(" STR ")I")
I_V(CX, nativeXT9CPCommitUDBBuffer)
V_V(CX, nativeXT9CPDumpWordSymbInfo)
I_V(CX, nativeXT9CPGetKdbNum)
I_V(CX, nativeXT9CPGetLdbNum)
O_CZI(CX, nativeXT9CPGetCharSpellString)
O_I(CX, nativeXT9CPGetBPMFSpellString, "(I)" STR)
I_V(CX, nativeXT9CPUnselectPhrase)
I_V(CX, nativeXT9CPUnselectAll)
I_I(CX, nativeXT9CPGetPhrase)
O_I(CX, nativeXT9CPGetPhraseArrayByCount, "(I)[" STR)
O_I(CX, nativeXT9CPGetPhraseStringByCount, "(I)" STR)
O_I(CX, nativeXT9CPGetPhraseString, "(I)" STR)
O_I(CX, nativeXT9CPGetPrefixString, "(I)" STR)
I_II(CX, nativeXT9CPProcessSymb)

/* PPInputMethod */
I_FD(PP, nativeLoadDictionary)
I_I(PP, nativeXT9CPLdbInit)
I_I(PP, nativeXT9CPUdbInit)
I_I(PP, nativeXT9CPSetInputMode)
I_OO(PP, nativeXT9CPUdbAddPhrase, "(" STR STR ")I")
I_O(PP, nativeXT9CPSetContext, "(" STR ")I")
I_I(PP, nativeXT9CPGetPhrase)
O_I(PP, nativeXT9CPGetPhraseString, "(I)" STR)
I_V(PP, nativeXT9CPBuildSpellings)
I_V(PP, nativeXT9CPGetSelection)
I_I(PP, nativeXT9CPSelectPhrase)
I_V(PP, nativeXT9CPCommitSelection)
I_V(PP, nativeXT9CPCommitUDBBuffer)
I_V(PP, nativeXT9ClearAllSymbs)
