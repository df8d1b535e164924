/*
 * Stand-in for the library "cpt9" (libcpt9.so), which is outside code: stubs/native/cpt9.c forwards
 * every native method of com.htc.android.htcime.XT9IME.CXT9IME and of
 * com.htc.android.htcime.PPIME.PPInputMethod (which loads no library of its own) to the static
 * method of the same name here. Both classes drive the one engine below.
 */
package standin.cpt9;

import android.content.res.AssetManager;

import java.io.FileDescriptor;
import java.io.IOException;

public class Cpt9
{
    private static final Cpt9Engine ENGINE = new Cpt9Engine();

    public static synchronized int nativeInitial()
    {
        return ENGINE.initial();
    }

    public static synchronized int nativeInitialAsset(AssetManager assets)
    {
        return ENGINE.initial();
    }

    public static synchronized int nativeLoadDictionary(FileDescriptor fd, long offset, long length, int type) throws IOException
    {
        return ENGINE.loadDictionary(fd, offset, length, type);
    }

    public static synchronized int nativeXT9KdbInit(int kdb)
    {
        return ENGINE.kdbInit(kdb);
    }

    public static synchronized int nativeXT9CPLdbInit(int ldb)
    {
        return ENGINE.ldbInit(ldb);
    }

    public static synchronized int nativeXT9CPUdbInit(int udb)
    {
        return ENGINE.udbInit(udb);
    }

    public static synchronized int nativeXT9CPInitInputModeAndKdb(int mode, int kdb)
    {
        return ENGINE.initInputModeAndKdb(mode, kdb);
    }

    public static synchronized int nativeXT9CPSetInputMode(int mode)
    {
        return ENGINE.setInputMode(mode);
    }

    public static synchronized int nativeXT9CPGetKdbNum()
    {
        return ENGINE.getKdbNum();
    }

    public static synchronized int nativeXT9CPGetLdbNum()
    {
        return ENGINE.getLdbNum();
    }

    public static synchronized int nativeXT9SetAmbigiousMode()
    {
        return ENGINE.setAmbiguousMode();
    }

    public static synchronized int nativeXT9SetMultiTapMode()
    {
        return ENGINE.setMultiTapMode();
    }

    public static synchronized void nativeXT9MultiTapWordDone()
    {
        ENGINE.multiTapWordDone();
    }

    public static synchronized int nativeXT9SetMohuPairs(int mask)
    {
        return ENGINE.setMohuPairs(mask);
    }

    public static synchronized int nativeXT9IsMohuPairEnabled(int mask)
    {
        return ENGINE.isMohuPairEnabled(mask);
    }

    public static synchronized int nativeXT9SetSpellType(int type)
    {
        return ENGINE.setSpellType(type);
    }

    public static synchronized int nativeXT9ClearSpellType(int type)
    {
        return ENGINE.clearSpellType(type);
    }

    public static synchronized int nativeXT9SetSmartPunct(boolean on)
    {
        return ENGINE.setSmartPunct(on);
    }

    public static synchronized int nativeXT9SetNameInput(boolean on)
    {
        return ENGINE.setNameInput(on);
    }

    public static synchronized int nativeXT9CPEnableComponent(boolean on)
    {
        return ENGINE.enableComponent(on);
    }

    public static synchronized int nativeXT9ProcessKey(int key)
    {
        return ENGINE.processKey(key);
    }

    public static synchronized int nativeXT9CPProcessSymb(int symbol, int index)
    {
        return ENGINE.processSymb(symbol, index);
    }

    public static synchronized int nativeXT9CPProcessBPMFTone(int tone)
    {
        return ENGINE.processBPMFTone(tone);
    }

    public static synchronized int nativeXT9ClearAllSymbs()
    {
        return ENGINE.clearAllSymbs();
    }

    public static synchronized int nativeXT9ClearOneSymb()
    {
        return ENGINE.clearOneSymb();
    }

    public static synchronized int nativeXT9ClearSpecSymb(char symbol)
    {
        return ENGINE.clearSpecSymb(symbol);
    }

    public static synchronized int nativeXT9GetInputSymbCount()
    {
        return ENGINE.getInputSymbCount();
    }

    public static synchronized String nativeXT9GetExactWord()
    {
        return ENGINE.getExactWord();
    }

    public static synchronized String nativeXT9CPGetSpellStringFromBuffer(char[] buffer, int type)
    {
        return ENGINE.getSpellStringFromBuffer(buffer, type);
    }

    public static synchronized int nativeXT9CPRebuildKeyInput()
    {
        return ENGINE.rebuildKeyInput();
    }

    public static synchronized int nativeXT9CPBuildSpellings()
    {
        return ENGINE.buildSpellings();
    }

    public static synchronized int nativeXT9CPGetSpellingsCount()
    {
        return ENGINE.getSpellingsCount();
    }

    public static synchronized int nativeXT9CPGetSpell(int index)
    {
        return ENGINE.getSpell(index);
    }

    public static synchronized int nativeXT9CPGetSpellType(int index)
    {
        return ENGINE.getSpellType(index);
    }

    public static synchronized String nativeXT9CPGetSpellString(int index)
    {
        return ENGINE.getSpellString(index);
    }

    public static synchronized String nativeXT9CPGetBPMFSpellString(int index)
    {
        return ENGINE.getBPMFSpellString(index);
    }

    public static synchronized int nativeXT9CPSetActiveSpell(int index)
    {
        return ENGINE.setActiveSpell(index);
    }

    public static synchronized int nativeXT9CPGetActiveSpellIndex()
    {
        return ENGINE.getActiveSpellIndex();
    }

    public static synchronized int nativeXT9CPGetPrefixCount()
    {
        return ENGINE.getPrefixCount();
    }

    public static synchronized int nativeXT9CPGetPrefix(int index)
    {
        return ENGINE.getPrefix(index);
    }

    public static synchronized String nativeXT9CPGetPrefixString(int index)
    {
        return ENGINE.getPrefixString(index);
    }

    public static synchronized int nativeXT9CPSetActivePhrasePrefix(int index)
    {
        return ENGINE.setActivePhrasePrefix(index);
    }

    public static synchronized int nativeXT9CPSetActivePrefix(int index)
    {
        return ENGINE.setActivePhrasePrefix(index);
    }

    public static synchronized int nativeXT9CPGetActivePrefixIndex()
    {
        return ENGINE.getActivePrefixIndex();
    }

    public static synchronized boolean nativeXT9CPIsPrefixBufActive()
    {
        return ENGINE.isPrefixBufActive();
    }

    public static synchronized int nativeXT9CPActivatePrefixBuf(boolean active)
    {
        return ENGINE.activatePrefixBuf(active);
    }

    public static synchronized int nativeXT9CPResetPrefix()
    {
        return ENGINE.resetPrefix();
    }

    public static synchronized int nativeXT9CPGetPhrase(int index)
    {
        return ENGINE.getPhrase(index);
    }

    public static synchronized String nativeXT9CPGetPhraseString(int index)
    {
        return ENGINE.getPhraseString(index);
    }

    public static synchronized String[] nativeXT9CPGetPhraseArrayByCount(int count)
    {
        return ENGINE.getPhraseArrayByCount(count);
    }

    public static synchronized String nativeXT9CPGetPhraseStringByCount(int count)
    {
        return ENGINE.getPhraseStringByCount(count);
    }

    public static synchronized int nativeXT9CPSelectPhrase(int index)
    {
        return ENGINE.selectPhrase(index);
    }

    public static synchronized int nativeXT9CPGetSelection()
    {
        return ENGINE.getSelection();
    }

    public static synchronized int nativeXT9CPUnselectPhrase()
    {
        return ENGINE.unselectPhrase();
    }

    public static synchronized int nativeXT9CPUnselectAll()
    {
        return ENGINE.unselectAll();
    }

    public static synchronized int nativeXT9CPCommitSelection()
    {
        return ENGINE.commitSelection();
    }

    public static synchronized int nativeXT9CPSetContext(String context)
    {
        return ENGINE.setContext(context);
    }

    public static synchronized int nativeXT9CPFlushContext()
    {
        return ENGINE.flushContext();
    }

    public static synchronized int nativeXT9CPCommitUDBBuffer()
    {
        return ENGINE.commitUDBBuffer();
    }

    public static synchronized int nativeXT9CPUdbReset()
    {
        return ENGINE.udbReset();
    }

    public static synchronized int nativeXT9CPUdbActive()
    {
        return ENGINE.udbActive();
    }

    public static synchronized int nativeXT9CPUdbAddPhrase(String phrase, String spell)
    {
        return ENGINE.udbAddPhrase(phrase, spell);
    }

    public static synchronized int nativeXT9CPUdbDeletePhrase(String phrase)
    {
        return ENGINE.udbDeletePhrase(phrase);
    }

    public static synchronized String[] nativeXT9CPUdbGetPhrase(int index)
    {
        return ENGINE.udbGetPhrase(index);
    }

    public static synchronized int[] nativeXT9CPUdbGetPhraseCount()
    {
        return ENGINE.udbGetPhraseCount();
    }

    public static synchronized String nativeXT9CPGetCharSpellString(char c, boolean flag, int index)
    {
        return ENGINE.getCharSpellString(c, flag, index);
    }

    public static synchronized void nativeXT9CPDumpWordSymbInfo()
    {
        ENGINE.dumpWordSymbInfo();
    }
}
