/*
 * Stand-in for the library "cpt9provider" (libcpt9provider.so), which is outside code:
 * stubs/native/cpt9provider.c forwards every native method of
 * com.htc.android.htcime.XT9IME.util.CPXT9ForProvider to the static method of the same name here.
 * The provider has an engine of its own, separate from the input method's (Cpt9).
 */
package standin.cpt9;

import java.io.FileDescriptor;
import java.io.IOException;

public class Cpt9Provider
{
    private static final Cpt9Engine ENGINE = new Cpt9Engine();

    public static synchronized int nativeInitial()
    {
        return ENGINE.initial();
    }

    public static synchronized int nativeLoadDictionary(FileDescriptor fd, long offset, long length, int type) throws IOException
    {
        return ENGINE.loadDictionary(fd, offset, length, type);
    }

    public static synchronized int nativeXT9CPLdbInit(int ldb)
    {
        return ENGINE.ldbInit(ldb);
    }

    public static synchronized int nativeXT9CPSetInputMode(int mode)
    {
        return ENGINE.setInputMode(mode);
    }

    public static synchronized String nativeXT9CPGetCharSpellString(char c, boolean rhyme, int index)
    {
        return ENGINE.getCharSpellString(c, rhyme, index);
    }

    public static synchronized int nativeXT9ClearAllSymbs()
    {
        return ENGINE.clearAllSymbs();
    }

    public static synchronized int nativeXT9CPSetContext(String context)
    {
        return ENGINE.setContext(context);
    }

    public static synchronized int nativeXT9CPGetPhrase(int index)
    {
        return ENGINE.getPhrase(index);
    }

    public static synchronized String nativeXT9CPGetPhraseString(int index)
    {
        return ENGINE.getPhraseString(index);
    }

    public static synchronized int nativeXT9CPBuildSpellings()
    {
        return ENGINE.buildSpellings();
    }
}
