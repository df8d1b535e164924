/*
 * Stand-in for the Chinese input engine inside the libraries "cpt9" and "cpt9provider" (libcpt9.so,
 * libcpt9provider.so), which are outside code. This is a plain engine of its own, not a rebuild of
 * the original: it reads the keyboard and language databases the app hands it (src/main/res/raw
 * kbd_* and ldb_*, plain text described at their top) and does the work its callers expect:
 * a symbol buffer of engine key indices (ambiguous or multitap), Zhuyin tones and syllable
 * delimiters; spellings with their types and '|' segment marks; phrase prefixes; phrases and
 * selection; commit with learning into a user database; follow-up phrases for the committed text;
 * Pinyin, Zhuyin, stroke, Cangjie and quick Cangjie input; fuzzy Pinyin pairs.
 * Cpt9 (libcpt9) and Cpt9Provider (libcpt9provider) each drive one instance.
 */
package standin.cpt9;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cpt9Engine
{
    // Status codes (the values the callers compare with, XT9IMEDef.ET9STATUS_*)
    public static final int OK = 0;
    public static final int ERROR = 1;
    public static final int NO_INIT = 2;
    public static final int EMPTY = 6;
    public static final int OUT_OF_RANGE = 7;
    public static final int NO_OPERATION = 24;
    public static final int BAD_PARAM = 27;
    public static final int NEED_SELLIST_BUILD = 34;
    public static final int INVALID_MODE = 47;
    public static final int INVALID_INPUT = 48;
    public static final int NO_LDB = 51;
    public static final int INVALID_KDB_NUM = 54;
    public static final int ALL_SYMB_SELECTED = 101;

    // Input modes
    public static final int MODE_PINYIN = 0;
    public static final int MODE_BPMF = 1;
    public static final int MODE_STROKE = 2;
    public static final int MODE_CANGJIE = 3;
    public static final int MODE_QUICK_CANGJIE = 4;

    // Spell types (ET9CPSpellType_*)
    public static final int SPELL_BPMF = 1;
    public static final int SPELL_PINYIN = 2;
    public static final int SPELL_JIANPIN = 3;
    public static final int SPELL_STROKE = 4;
    public static final int SPELL_LOYAL = 5;
    public static final int SPELL_CANGJIE = 11;
    public static final int SPELL_QUICK_CANGJIE = 12;

    // Fuzzy Pinyin pairs (mask bits)
    private static final int MOHU_Z_ZH = 0x1, MOHU_C_CH = 0x2, MOHU_S_SH = 0x4, MOHU_N_L = 0x8,
            MOHU_R_L = 0x10, MOHU_F_H = 0x20, MOHU_AN_ANG = 0x40, MOHU_EN_ENG = 0x80,
            MOHU_IN_ING = 0x100;

    private static final int MAX_SPELLINGS = 30;
    // The 12-key keyboards group spellings by their first segment; a group holds at most 10
    private static final int MAX_SPELLINGS_PER_GROUP = 10;
    private static final int MAX_PHRASES = 150;
    private static final int MAX_FOLLOW_UPS = 60;
    private static final int MAX_SYMBS = 32;
    private static final int MAX_RAW_SPELLINGS = 400;
    private static final int USER_BOOST = 10000;

    private static final char DELIMITER = 0x1a;
    private static final String TONE_MARKS = "ˉˊˇˋ˙";
    private static final String JIANPIN_LABEL = "簡拼";
    // Cangjie radicals of the letters a..z and the five stroke kinds of the stroke digits 1..5
    private static final String CANGJIE_RADICALS = "日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重";
    private static final String STROKE_SIGNS = "一丨丿丶乛";

    private static final int SYM_KEY = 0, SYM_TONE = 1, SYM_DELIM = 2;

    /** One reading of a character or phrase: Pinyin and Zhuyin syllables (no tone) and tones. */
    static class Reading
    {
        String[] py;
        String[] zy;
        int[] tone;

        String key()
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < py.length; i++) sb.append(py[i]).append(tone[i]).append(' ');
            return sb.toString();
        }

        static Reading join(Reading a, Reading b)
        {
            Reading r = new Reading();
            r.py = concat(a.py, b.py);
            r.zy = concat(a.zy, b.zy);
            r.tone = new int[a.tone.length + b.tone.length];
            System.arraycopy(a.tone, 0, r.tone, 0, a.tone.length);
            System.arraycopy(b.tone, 0, r.tone, a.tone.length, b.tone.length);
            return r;
        }

        private static String[] concat(String[] a, String[] b)
        {
            String[] r = new String[a.length + b.length];
            System.arraycopy(a, 0, r, 0, a.length);
            System.arraycopy(b, 0, r, a.length, b.length);
            return r;
        }
    }

    /** A character or phrase of a language database, or a phrase the user taught. */
    static class Entry
    {
        String text;
        int freq;
        List<Reading> readings = new ArrayList<Reading>();
        String cangjie;
        String quick;
        String strokes;
    }

    static class Ldb
    {
        int number;
        List<Entry> chars = new ArrayList<Entry>();
        List<Entry> phrases = new ArrayList<Entry>();
        Map<String, Entry> charMap = new HashMap<String, Entry>();
        List<String> defaults = new ArrayList<String>();
        Set<String> pyFull = new HashSet<String>(), zyFull = new HashSet<String>();
        Set<String> pyPrefix = new HashSet<String>(), zyPrefix = new HashSet<String>();
    }

    static class Kdb
    {
        int number;
        String system;
        Map<Integer, String[]> keys = new HashMap<Integer, String[]>();
    }

    /** A learned phrase; reading is null for phrases taught without spelling (follow-up pairs). */
    static class UserItem
    {
        String text;
        Reading reading;
        int count;
    }

    static class Udb
    {
        Map<String, UserItem> items = new LinkedHashMap<String, UserItem>();
        List<UserItem> pending = new ArrayList<UserItem>();
    }

    static class Symb
    {
        int kind;
        int key;
        int cycle;  // multitap: index of the chosen symbol; -1 in ambiguous mode
        int tone;
    }

    static class Seg
    {
        String text;       // syllable or code as typed (no tone)
        boolean complete;  // a whole syllable; otherwise the start of one
        int tone;          // 0 any
        boolean delim;     // closed by an explicit delimiter
        int end;           // buffer index after this segment and its closing symbol
    }

    static class Spelling
    {
        int type;
        List<Seg> segs = new ArrayList<Seg>();
        String[] initials;  // Jianpin: the letters each key may stand for
        String display;
        boolean fullCover;
        int best;
    }

    static class Cand
    {
        String text;
        int end;
        Reading reading;
        int score;
    }

    /** One selected phrase of the current composition, kept until the selection is committed. */
    static class Part
    {
        String text;
        Reading reading;
        List<Symb> symbs;
    }

    private final Map<Integer, Ldb> mLdbs = new HashMap<Integer, Ldb>();
    private final Map<Integer, Kdb> mKdbs = new HashMap<Integer, Kdb>();
    private final Map<Integer, Udb> mUdbs = new HashMap<Integer, Udb>();
    private Ldb mLdb;
    private Kdb mKdb;
    private Udb mUdb;
    private int mLastLoadedLdb = -1;
    private boolean mInitialized;

    private int mMode = MODE_PINYIN;
    private boolean mMultitap;
    private boolean mMultitapOpen;
    private int mMohu;
    private boolean mJianpin;

    private final List<Symb> mSymbs = new ArrayList<Symb>();
    private final List<Spelling> mSpellings = new ArrayList<Spelling>();
    private final List<String> mPrefixes = new ArrayList<String>();
    private boolean mSpellDirty;
    private int mActiveSpell;
    private int mActivePrefix = -1;
    private boolean mPrefixBufActive;
    private List<Cand> mPhrases = new ArrayList<Cand>();
    private boolean mPhrasesDirty = true;
    private final List<Part> mParts = new ArrayList<Part>();
    private String mContext = "";

    // ---------------------------------------------------------------- databases and set-up

    public int initial()
    {
        // The engine starts on the language database loaded last (CXT9IME.init loads 0xE0 and then
        // takes it as the active one), also when an earlier start left another one active.
        if (mLastLoadedLdb >= 0 && mLdbs.get(mLastLoadedLdb) != null)
        {
            mLdb = mLdbs.get(mLastLoadedLdb);
            mUdb = udb(mLdb.number);
        }
        if (mLdb == null) return 0;
        mInitialized = true;
        return 1;
    }

    /** Reads [offset, offset + length) of the file; type 1 keyboard DB, 2 Chinese language DB. */
    public int loadDictionary(FileDescriptor fd, long offset, long length, int type) throws IOException
    {
        if (fd == null || length <= 0 || length > Integer.MAX_VALUE) throw new IllegalArgumentException("bad database range");
        byte[] data = new byte[(int) length];
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long pos = offset;
        while (buffer.hasRemaining())
        {
            int n = channel.read(buffer, pos);
            if (n < 0) break;
            pos += n;
        }
        if (buffer.hasRemaining()) return -1;
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
        String header = null;
        int first = 0;
        for (; first < lines.length; first++)
        {
            String l = lines[first].trim();
            if (l.length() > 0 && l.charAt(0) != '#')
            {
                header = l;
                break;
            }
        }
        if (header == null) return -1;
        String[] h = header.split("\\s+");
        if (type == 1 && "KDB".equals(h[0]))
        {
            Kdb kdb = parseKdb(lines, first + 1);
            kdb.number = Integer.parseInt(h[1], 16);
            kdb.system = h[2];
            mKdbs.put(kdb.number, kdb);
            return 0;
        }
        if (type == 2 && "LDB".equals(h[0]))
        {
            Ldb ldb = parseLdb(lines, first + 1);
            ldb.number = Integer.parseInt(h[1], 16);
            mLdbs.put(ldb.number, ldb);
            mLastLoadedLdb = ldb.number;
            if (mLdb != null && mLdb.number == ldb.number) mLdb = ldb;
            return 0;
        }
        return -1;
    }

    private static Kdb parseKdb(String[] lines, int from)
    {
        Kdb kdb = new Kdb();
        for (int i = from; i < lines.length; i++)
        {
            String l = lines[i].trim();
            if (l.length() == 0 || l.charAt(0) == '#') continue;
            String[] f = l.split("\\s+");
            String[] syms = new String[f.length - 1];
            System.arraycopy(f, 1, syms, 0, syms.length);
            kdb.keys.put(Integer.parseInt(f[0]), syms);
        }
        return kdb;
    }

    private static Ldb parseLdb(String[] lines, int from)
    {
        Ldb ldb = new Ldb();
        for (int i = from; i < lines.length; i++)
        {
            String l = lines[i];
            if (l.length() == 0 || l.charAt(0) == '#') continue;
            String[] f = l.split("\t");
            if ("F".equals(f[0]))
            {
                ldb.defaults.add(f[1]);
                continue;
            }
            Entry e = new Entry();
            e.text = f[1];
            e.freq = Integer.parseInt(f[2]);
            if ("C".equals(f[0]))
            {
                String[] py = f[3].split(",");
                String[] zy = f[4].split(",");
                for (int r = 0; r < py.length; r++) e.readings.add(reading(new String[] { py[r] }, new String[] { zy[r] }));
                e.cangjie = "-".equals(f[5]) ? null : f[5];
                e.quick = (e.cangjie == null) ? null
                        : (e.cangjie.length() <= 1 ? e.cangjie : "" + e.cangjie.charAt(0) + e.cangjie.charAt(e.cangjie.length() - 1));
                e.strokes = f[6];
                ldb.chars.add(e);
                ldb.charMap.put(e.text, e);
                for (Reading r : e.readings)
                {
                    ldb.pyFull.add(r.py[0]);
                    ldb.zyFull.add(r.zy[0]);
                    addPrefixes(ldb.pyPrefix, r.py[0]);
                    addPrefixes(ldb.zyPrefix, r.zy[0]);
                }
            }
            else if ("P".equals(f[0]))
            {
                e.readings.add(reading(f[3].split(" "), f[4].split(" ")));
                ldb.phrases.add(e);
            }
        }
        return ldb;
    }

    /** Pinyin syllables carry a tone digit ("zhong1"), Zhuyin ones a tone mark (none for tone 1). */
    private static Reading reading(String[] py, String[] zy)
    {
        Reading r = new Reading();
        r.py = new String[py.length];
        r.zy = new String[py.length];
        r.tone = new int[py.length];
        for (int i = 0; i < py.length; i++)
        {
            char last = py[i].charAt(py[i].length() - 1);
            boolean digit = last >= '1' && last <= '5';
            r.py[i] = digit ? py[i].substring(0, py[i].length() - 1) : py[i];
            r.tone[i] = digit ? last - '0' : 1;
            String z = zy[i];
            int mark = TONE_MARKS.indexOf(z.charAt(z.length() - 1));
            r.zy[i] = (mark >= 0) ? z.substring(0, z.length() - 1) : z;
        }
        return r;
    }

    private static void addPrefixes(Set<String> set, String s)
    {
        for (int i = 1; i <= s.length(); i++) set.add(s.substring(0, i));
    }

    public int kdbInit(int number)
    {
        Kdb kdb = mKdbs.get(number);
        if (kdb == null) return INVALID_KDB_NUM;
        mKdb = kdb;
        clearAllSymbs();
        return OK;
    }

    public int ldbInit(int number)
    {
        Ldb ldb = mLdbs.get(number);
        if (ldb == null) return NO_LDB;
        mLdb = ldb;
        if (mUdb == null) mUdb = udb(number);
        mContext = "";
        clearAllSymbs();
        return OK;
    }

    public int udbInit(int number)
    {
        mUdb = udb(number);
        return OK;
    }

    private Udb udb(int number)
    {
        Udb u = mUdbs.get(number);
        if (u == null)
        {
            u = new Udb();
            mUdbs.put(number, u);
        }
        return u;
    }

    public int initInputModeAndKdb(int mode, int kdbNumber)
    {
        int status = kdbInit(kdbNumber);
        return (status != OK) ? status : setInputMode(mode);
    }

    public int setInputMode(int mode)
    {
        if (mode < MODE_PINYIN || mode > MODE_QUICK_CANGJIE) return INVALID_MODE;
        mMode = mode;
        mMultitap = false;
        clearAllSymbs();
        return OK;
    }

    public int getKdbNum()
    {
        return (mKdb == null) ? 0 : mKdb.number;
    }

    public int getLdbNum()
    {
        return (mLdb == null) ? 0 : mLdb.number;
    }

    public int setAmbiguousMode()
    {
        mMultitap = false;
        mMultitapOpen = false;
        return OK;
    }

    public int setMultiTapMode()
    {
        mMultitap = true;
        mMultitapOpen = false;
        return OK;
    }

    public void multiTapWordDone()
    {
        mMultitapOpen = false;
    }

    public int setMohuPairs(int mask)
    {
        mMohu = mask;
        mSpellDirty = true;
        return OK;
    }

    public int isMohuPairEnabled(int mask)
    {
        return ((mMohu & mask) != 0) ? 1 : 0;
    }

    public int setSpellType(int type)
    {
        if (type != SPELL_JIANPIN) return BAD_PARAM;
        mJianpin = true;
        return OK;
    }

    public int clearSpellType(int type)
    {
        if (type != SPELL_JIANPIN) return BAD_PARAM;
        mJianpin = false;
        return OK;
    }

    /** Accepted; this engine offers no character components (radicals) as candidates. */
    public int enableComponent(boolean enable)
    {
        return OK;
    }

    /** Accepted; this engine has no smart punctuation or name input to switch. */
    public int setSmartPunct(boolean on)
    {
        return OK;
    }

    public int setNameInput(boolean on)
    {
        return OK;
    }

    // ---------------------------------------------------------------- symbol buffer

    public int processKey(int key)
    {
        if (!mInitialized || mKdb == null || mLdb == null) return NO_INIT;
        String[] syms = mKdb.keys.get(key);
        if (syms == null) return BAD_PARAM;
        mContext = "";
        if (mMultitap && mMultitapOpen && !mSymbs.isEmpty())
        {
            Symb last = mSymbs.get(mSymbs.size() - 1);
            if (last.kind == SYM_KEY && last.key == key)
            {
                last.cycle = (last.cycle + 1) % syms.length;
                mSpellDirty = true;
                return OK;
            }
        }
        int max = (mMode == MODE_CANGJIE) ? 5 : (mMode == MODE_QUICK_CANGJIE) ? 2 : MAX_SYMBS;
        if (mSymbs.size() >= max) return INVALID_INPUT;
        Symb s = new Symb();
        s.kind = SYM_KEY;
        s.key = key;
        s.cycle = mMultitap ? 0 : -1;
        mSymbs.add(s);
        mMultitapOpen = mMultitap;
        mSpellDirty = true;
        return OK;
    }

    public int processSymb(int symbol, int index)
    {
        if (symbol != DELIMITER) return BAD_PARAM;
        if (mMode == MODE_CANGJIE || mMode == MODE_QUICK_CANGJIE) return INVALID_INPUT;
        if (mSymbs.isEmpty() || mSymbs.get(mSymbs.size() - 1).kind != SYM_KEY) return INVALID_INPUT;
        Symb s = new Symb();
        s.kind = SYM_DELIM;
        mSymbs.add(s);
        mMultitapOpen = false;
        mSpellDirty = true;
        return OK;
    }

    public int processBPMFTone(int tone)
    {
        if (mMode != MODE_BPMF || tone < 1 || tone > 5) return BAD_PARAM;
        if (mSymbs.isEmpty() || mSymbs.get(mSymbs.size() - 1).kind != SYM_KEY) return INVALID_INPUT;
        Symb s = new Symb();
        s.kind = SYM_TONE;
        s.tone = tone;
        mSymbs.add(s);
        mMultitapOpen = false;
        mSpellDirty = true;
        return OK;
    }

    public int clearAllSymbs()
    {
        mSymbs.clear();
        mSpellings.clear();
        mPrefixes.clear();
        mParts.clear();
        mActiveSpell = 0;
        mActivePrefix = -1;
        mPrefixBufActive = false;
        mMultitapOpen = false;
        mSpellDirty = false;
        mPhrasesDirty = true;
        return OK;
    }

    public int clearOneSymb()
    {
        mMultitapOpen = false;
        if (mSymbs.isEmpty()) return EMPTY;
        mSymbs.remove(mSymbs.size() - 1);
        mSpellDirty = true;
        return OK;
    }

    public int clearSpecSymb(char symbol)
    {
        if (symbol != DELIMITER) return BAD_PARAM;
        for (int i = mSymbs.size() - 1; i >= 0; i--)
            if (mSymbs.get(i).kind == SYM_DELIM) mSymbs.remove(i);
        mSpellDirty = true;
        return OK;
    }

    public int getInputSymbCount()
    {
        return mSymbs.size();
    }

    /** The typed symbols: each key's current symbol, tone marks and "'" for delimiters. */
    public String getExactWord()
    {
        StringBuilder sb = new StringBuilder();
        for (Symb s : mSymbs)
        {
            if (s.kind == SYM_DELIM) sb.append('\'');
            else if (s.kind == SYM_TONE) sb.append(TONE_MARKS.charAt(s.tone - 1));
            else sb.append(alternatives(s)[0]);
        }
        return sb.toString();
    }

    public String getSpellStringFromBuffer(char[] buffer, int spellType)
    {
        if (buffer == null) return null;
        return render(new String(buffer), spellType);
    }

    public int rebuildKeyInput()
    {
        clearSpecSymb(DELIMITER);
        return buildSpellings();
    }

    /** The symbols key s may stand for: the multitap choice, or all of them. */
    private String[] alternatives(Symb s)
    {
        String[] syms = mKdb.keys.get(s.key);
        if (s.cycle >= 0) return new String[] { syms[s.cycle % syms.length] };
        return syms;
    }

    private static boolean isToneSymbol(String sym)
    {
        return sym.length() == 1 && TONE_MARKS.indexOf(sym.charAt(0)) >= 0;
    }

    // ---------------------------------------------------------------- spellings

    public int buildSpellings()
    {
        mSpellings.clear();
        mPrefixes.clear();
        mActiveSpell = 0;
        mActivePrefix = -1;
        mPrefixBufActive = false;
        mSpellDirty = false;
        mPhrasesDirty = true;
        if (mSymbs.isEmpty()) return OK;
        if (mLdb == null || mKdb == null) return NO_INIT;
        if (isPhonetic()) buildPhoneticSpellings();
        else buildCodeSpellings();
        if (mSpellings.isEmpty())
        {
            // Nothing matches: the typed symbols are kept as the one "loyal" spelling
            Spelling loyal = new Spelling();
            loyal.type = SPELL_LOYAL;
            loyal.display = getExactWord();
            mSpellings.add(loyal);
            return INVALID_INPUT;
        }
        return OK;
    }

    private boolean isPhonetic()
    {
        return mMode == MODE_PINYIN || mMode == MODE_BPMF;
    }

    private void buildPhoneticSpellings()
    {
        List<Spelling> raw = new ArrayList<Spelling>();
        generate(0, new ArrayList<Seg>(), "", raw);
        Map<String, Spelling> unique = new LinkedHashMap<String, Spelling>();
        for (Spelling sp : raw)
        {
            if (unique.containsKey(sp.display)) continue;
            rate(sp);
            unique.put(sp.display, sp);
        }
        List<Spelling> list = new ArrayList<Spelling>(unique.values());
        Collections.sort(list, (a, b) -> {
            if (a.fullCover != b.fullCover) return a.fullCover ? -1 : 1;
            if (a.segs.size() != b.segs.size()) return a.segs.size() - b.segs.size();
            return b.best - a.best;
        });
        Spelling jianpin = (mMode == MODE_PINYIN && mJianpin) ? jianpinSpelling() : null;
        int room = MAX_SPELLINGS - ((jianpin != null) ? 1 : 0);
        Map<String, Integer> groups = new HashMap<String, Integer>();
        for (int i = 0; i < list.size() && mSpellings.size() < room; i++)
        {
            String group = list.get(i).display.split("\\|")[0];
            Integer n = groups.get(group);
            if (n != null && n >= MAX_SPELLINGS_PER_GROUP) continue;
            groups.put(group, (n == null) ? 1 : n + 1);
            mSpellings.add(list.get(i));
        }
        if (jianpin != null) mSpellings.add(jianpin);
        for (Spelling sp : mSpellings)
        {
            if (sp.segs.size() < 2) continue;
            String first = sp.segs.get(0).text;
            if (!mPrefixes.contains(first)) mPrefixes.add(first);
        }
    }

    /** Walks the buffer, splitting it into syllables that start at least one known character. */
    private void generate(int p, List<Seg> segs, String cur, List<Spelling> out)
    {
        if (out.size() >= MAX_RAW_SPELLINGS) return;
        if (p == mSymbs.size())
        {
            if (cur.length() > 0) segs.add(seg(cur, isFull(cur), 0, false, p));
            if (!segs.isEmpty()) out.add(spelling(segs));
            if (cur.length() > 0) segs.remove(segs.size() - 1);
            return;
        }
        Symb s = mSymbs.get(p);
        String[] alts = (s.kind == SYM_KEY) ? alternatives(s) : null;
        if (s.kind == SYM_DELIM)
        {
            if (cur.length() == 0) return;
            segs.add(seg(cur, isFull(cur), 0, true, p + 1));
            generate(p + 1, segs, "", out);
            segs.remove(segs.size() - 1);
            return;
        }
        if (s.kind == SYM_TONE || isToneSymbol(alts[0]))
        {
            if (mMode != MODE_BPMF || cur.length() == 0 || !isFull(cur)) return;
            if (s.kind == SYM_TONE)
            {
                segs.add(seg(cur, true, s.tone, false, p + 1));
                generate(p + 1, segs, "", out);
                segs.remove(segs.size() - 1);
                return;
            }
            for (String t : alts)
            {
                segs.add(seg(cur, true, TONE_MARKS.indexOf(t.charAt(0)) + 1, false, p + 1));
                generate(p + 1, segs, "", out);
                segs.remove(segs.size() - 1);
            }
            return;
        }
        for (String c : alts)
        {
            if (isPrefix(cur + c)) generate(p + 1, segs, cur + c, out);
            if (cur.length() > 0 && isFull(cur) && isPrefix(c))
            {
                segs.add(seg(cur, true, 0, false, p));
                generate(p + 1, segs, c, out);
                segs.remove(segs.size() - 1);
            }
        }
    }

    private static Seg seg(String text, boolean complete, int tone, boolean delim, int end)
    {
        Seg s = new Seg();
        s.text = text;
        s.complete = complete;
        s.tone = tone;
        s.delim = delim;
        s.end = end;
        return s;
    }

    private Spelling spelling(List<Seg> segs)
    {
        Spelling sp = new Spelling();
        sp.type = (mMode == MODE_BPMF) ? SPELL_BPMF : SPELL_PINYIN;
        sp.segs = new ArrayList<Seg>(segs);
        StringBuilder sb = new StringBuilder();
        for (Seg s : segs)
        {
            if (sb.length() > 0) sb.append('|');
            sb.append(s.text);
            if (s.tone > 0) sb.append(TONE_MARKS.charAt(s.tone - 1));
            if (s.delim) sb.append('\'');
        }
        sp.display = sb.toString();
        return sp;
    }

    /** Whether a phrase covers the whole spelling, and the best frequency it leads to. */
    private void rate(Spelling sp)
    {
        List<Cand> cands = phoneticCandidates(sp, sp.segs.size(), sp.segs.size());
        if (!cands.isEmpty())
        {
            sp.fullCover = true;
            sp.best = cands.get(0).score;
            return;
        }
        cands = phoneticCandidates(sp, 1, 1);
        sp.best = cands.isEmpty() ? 0 : cands.get(0).score;
    }

    private boolean isFull(String s)
    {
        if (mMode == MODE_BPMF) return mLdb.zyFull.contains(s);
        if (mLdb.pyFull.contains(s)) return true;
        if (mMohu == 0) return false;
        String c = canon(s);
        for (String f : mLdb.pyFull) if (canon(f).equals(c)) return true;
        return false;
    }

    private boolean isPrefix(String s)
    {
        if (mMode == MODE_BPMF) return mLdb.zyPrefix.contains(s);
        if (mLdb.pyPrefix.contains(s)) return true;
        if (mMohu == 0) return false;
        String c = canon(s);
        for (String f : mLdb.pyFull) if (canon(f).startsWith(c)) return true;
        return false;
    }

    /** Folds the enabled fuzzy pairs into one form: zh→z, h→f, r→l, l→n, ang→an, eng→en, ing→in. */
    private String canon(String s)
    {
        if (mMohu == 0) return s;
        if ((mMohu & MOHU_Z_ZH) != 0 && s.startsWith("zh")) s = "z" + s.substring(2);
        else if ((mMohu & MOHU_C_CH) != 0 && s.startsWith("ch")) s = "c" + s.substring(2);
        else if ((mMohu & MOHU_S_SH) != 0 && s.startsWith("sh")) s = "s" + s.substring(2);
        else if ((mMohu & MOHU_F_H) != 0 && s.startsWith("h")) s = "f" + s.substring(1);
        if ((mMohu & MOHU_R_L) != 0 && s.startsWith("r")) s = "l" + s.substring(1);
        if ((mMohu & MOHU_N_L) != 0 && s.startsWith("l")) s = "n" + s.substring(1);
        if ((mMohu & MOHU_AN_ANG) != 0 && s.endsWith("ang")) s = s.substring(0, s.length() - 1);
        if ((mMohu & MOHU_EN_ENG) != 0 && s.endsWith("eng")) s = s.substring(0, s.length() - 1);
        if ((mMohu & MOHU_IN_ING) != 0 && s.endsWith("ing")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private boolean matches(Seg seg, Reading r, int i)
    {
        if (mMode == MODE_BPMF)
        {
            if (seg.tone != 0 && seg.tone != r.tone[i]) return false;
            return seg.complete ? r.zy[i].equals(seg.text) : r.zy[i].startsWith(seg.text);
        }
        String d = r.py[i];
        if (seg.complete) return d.equals(seg.text) || (mMohu != 0 && canon(d).equals(canon(seg.text)));
        return d.startsWith(seg.text) || (mMohu != 0 && canon(d).startsWith(canon(seg.text)));
    }

    /** Phrases of kMax down to kMin syllables whose reading matches the spelling's first segments. */
    private List<Cand> phoneticCandidates(Spelling sp, int kMax, int kMin)
    {
        List<Cand> out = new ArrayList<Cand>();
        for (int k = kMax; k >= kMin; k--)
        {
            List<Cand> level = new ArrayList<Cand>();
            for (Entry e : entriesOfLength(k))
            {
                for (Reading r : e.readings)
                {
                    if (r.py.length != k) continue;
                    boolean ok = true;
                    for (int i = 0; i < k && ok; i++) ok = matches(sp.segs.get(i), r, i);
                    if (ok)
                    {
                        level.add(cand(e.text, sp.segs.get(k - 1).end, r, score(e.text, e.freq)));
                        break;
                    }
                }
            }
            sortByScore(level);
            out.addAll(level);
        }
        return out;
    }

    /** Characters (k = 1) or phrases of k syllables, the user's own phrases included. */
    private List<Entry> entriesOfLength(int k)
    {
        List<Entry> list = new ArrayList<Entry>();
        if (k == 1) list.addAll(mLdb.chars);
        else for (Entry e : mLdb.phrases) if (e.text.length() == k) list.add(e);
        for (UserItem u : userItems())
        {
            if (u.reading == null || u.text.length() != k || u.reading.py.length != k) continue;
            if (k == 1 ? mLdb.charMap.containsKey(u.text) : ldbHasPhrase(u.text)) continue;
            Entry e = new Entry();
            e.text = u.text;
            e.freq = 0;
            e.readings.add(u.reading);
            list.add(e);
        }
        return list;
    }

    private boolean ldbHasPhrase(String text)
    {
        for (Entry e : mLdb.phrases) if (e.text.equals(text)) return true;
        return false;
    }

    private Spelling jianpinSpelling()
    {
        if (mSymbs.size() < 2) return null;
        String[] initials = new String[mSymbs.size()];
        for (int i = 0; i < mSymbs.size(); i++)
        {
            Symb s = mSymbs.get(i);
            if (s.kind != SYM_KEY) return null;
            StringBuilder sb = new StringBuilder();
            for (String a : alternatives(s)) sb.append(a);
            initials[i] = sb.toString();
        }
        Spelling sp = new Spelling();
        sp.type = SPELL_JIANPIN;
        sp.initials = initials;
        sp.display = JIANPIN_LABEL;
        if (jianpinCandidates(sp).isEmpty()) return null;
        return sp;
    }

    private List<Cand> jianpinCandidates(Spelling sp)
    {
        int k = sp.initials.length;
        List<Cand> out = new ArrayList<Cand>();
        for (Entry e : entriesOfLength(k))
        {
            for (Reading r : e.readings)
            {
                if (r.py.length != k) continue;
                boolean ok = true;
                for (int i = 0; i < k && ok; i++) ok = sp.initials[i].indexOf(r.py[i].charAt(0)) >= 0;
                if (ok)
                {
                    out.add(cand(e.text, mSymbs.size(), r, score(e.text, e.freq)));
                    break;
                }
            }
        }
        sortByScore(out);
        return out;
    }

    /** Stroke and Cangjie: each segment (split by delimiters) is the start of a character's code. */
    private void buildCodeSpellings()
    {
        List<List<Symb>> groups = new ArrayList<List<Symb>>();
        List<Integer> ends = new ArrayList<Integer>();
        List<Symb> cur = new ArrayList<Symb>();
        for (int i = 0; i < mSymbs.size(); i++)
        {
            Symb s = mSymbs.get(i);
            if (s.kind == SYM_DELIM)
            {
                if (cur.isEmpty()) return;
                groups.add(cur);
                ends.add(i + 1);
                cur = new ArrayList<Symb>();
            }
            else if (s.kind == SYM_KEY) cur.add(s);
        }
        if (!cur.isEmpty())
        {
            groups.add(cur);
            ends.add(mSymbs.size());
        }
        // Every choice of the keys' symbols, segment by segment
        List<List<String>> combos = new ArrayList<List<String>>();
        combos.add(new ArrayList<String>());
        for (List<Symb> g : groups)
        {
            List<String> codes = new ArrayList<String>();
            codes.add("");
            for (Symb s : g)
            {
                List<String> next = new ArrayList<String>();
                for (String c : codes) for (String a : alternatives(s)) if (next.size() < 64) next.add(c + a);
                codes = next;
            }
            List<String> valid = new ArrayList<String>();
            for (String c : codes) if (!codeMatches(c, 1).isEmpty()) valid.add(c);
            List<List<String>> nextCombos = new ArrayList<List<String>>();
            for (List<String> combo : combos)
            {
                for (String c : valid)
                {
                    if (nextCombos.size() >= MAX_SPELLINGS) break;
                    List<String> n = new ArrayList<String>(combo);
                    n.add(c);
                    nextCombos.add(n);
                }
            }
            combos = nextCombos;
        }
        for (List<String> combo : combos)
        {
            Spelling sp = new Spelling();
            sp.type = (mMode == MODE_STROKE) ? SPELL_STROKE : (mMode == MODE_CANGJIE) ? SPELL_CANGJIE : SPELL_QUICK_CANGJIE;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < combo.size(); i++)
            {
                sp.segs.add(seg(combo.get(i), false, 0, i < combo.size() - 1, ends.get(i)));
                if (i > 0) sb.append('|');
                sb.append(render(combo.get(i), sp.type));
            }
            sp.display = sb.toString();
            sp.best = codeMatches(combo.get(0), 1).get(0).score;
            mSpellings.add(sp);
        }
        Collections.sort(mSpellings, (a, b) -> b.best - a.best);
    }

    private String code(Entry e)
    {
        return (mMode == MODE_STROKE) ? e.strokes : (mMode == MODE_CANGJIE) ? e.cangjie : e.quick;
    }

    /** 0 no match, 1 the code starts with the typed one, 2 equal; '*' stands for any stroke. */
    private static int codeMatch(String typed, String code)
    {
        if (code == null || typed.length() > code.length()) return 0;
        for (int i = 0; i < typed.length(); i++)
            if (typed.charAt(i) != '*' && typed.charAt(i) != code.charAt(i)) return 0;
        return (typed.length() == code.length()) ? 2 : 1;
    }

    /** Characters matching one typed code: whole codes first, then longer ones, each by frequency. */
    private List<Cand> codeMatches(String typed, int end)
    {
        List<Cand> exact = new ArrayList<Cand>(), longer = new ArrayList<Cand>();
        for (Entry e : mLdb.chars)
        {
            int m = codeMatch(typed, code(e));
            if (m == 2) exact.add(cand(e.text, end, e.readings.get(0), score(e.text, e.freq)));
            else if (m == 1) longer.add(cand(e.text, end, e.readings.get(0), score(e.text, e.freq)));
        }
        sortByScore(exact);
        sortByScore(longer);
        exact.addAll(longer);
        return exact;
    }

    private List<Cand> codeCandidates(Spelling sp)
    {
        List<Cand> out = new ArrayList<Cand>();
        for (int k = sp.segs.size(); k >= 2; k--)
        {
            List<Cand> level = new ArrayList<Cand>();
            for (Entry e : entriesOfLength(k))
            {
                boolean ok = true;
                for (int i = 0; i < k && ok; i++)
                {
                    Entry c = mLdb.charMap.get(e.text.substring(i, i + 1));
                    ok = c != null && codeMatch(sp.segs.get(i).text, code(c)) > 0;
                }
                if (ok) level.add(cand(e.text, sp.segs.get(k - 1).end, e.readings.get(0), score(e.text, e.freq)));
            }
            sortByScore(level);
            out.addAll(level);
        }
        out.addAll(codeMatches(sp.segs.get(0).text, sp.segs.get(0).end));
        return out;
    }

    /** Cangjie letters as radicals, stroke digits as stroke signs; other text as it is. */
    private static String render(String typed, int spellType)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < typed.length(); i++)
        {
            char c = typed.charAt(i);
            if ((spellType == SPELL_CANGJIE || spellType == SPELL_QUICK_CANGJIE) && c >= 'a' && c <= 'z')
                sb.append(CANGJIE_RADICALS.charAt(c - 'a'));
            else if (spellType == SPELL_STROKE && c >= '1' && c <= '5') sb.append(STROKE_SIGNS.charAt(c - '1'));
            else sb.append(c);
        }
        return sb.toString();
    }

    public int getSpellingsCount()
    {
        return mSpellings.size();
    }

    public int getSpell(int index)
    {
        if (mSpellDirty) return NEED_SELLIST_BUILD;
        return (index >= 0 && index < mSpellings.size()) ? OK : OUT_OF_RANGE;
    }

    public int getSpellType(int index)
    {
        return (index >= 0 && index < mSpellings.size()) ? mSpellings.get(index).type : 0;
    }

    public String getSpellString(int index)
    {
        return (index >= 0 && index < mSpellings.size()) ? mSpellings.get(index).display : null;
    }

    public String getBPMFSpellString(int index)
    {
        return (index >= 0 && index < mSpellings.size() && mSpellings.get(index).type == SPELL_BPMF)
                ? mSpellings.get(index).display : null;
    }

    public int setActiveSpell(int index)
    {
        if (mSpellDirty) return NEED_SELLIST_BUILD;
        if (index < 0 || index >= mSpellings.size() || mSpellings.get(index).type == SPELL_LOYAL) return OUT_OF_RANGE;
        mActiveSpell = index;
        mPhrasesDirty = true;
        return OK;
    }

    public int getActiveSpellIndex()
    {
        return mActiveSpell;
    }

    // ---------------------------------------------------------------- phrase prefixes

    public int getPrefixCount()
    {
        return mPrefixes.size();
    }

    public int getPrefix(int index)
    {
        return (index >= 0 && index < mPrefixes.size()) ? OK : OUT_OF_RANGE;
    }

    public String getPrefixString(int index)
    {
        return (index >= 0 && index < mPrefixes.size()) ? mPrefixes.get(index) : null;
    }

    /** Makes prefix i active: the phrases then follow the best spelling starting with it. */
    public int setActivePhrasePrefix(int index)
    {
        if (index < 0 || index >= mPrefixes.size()) return OUT_OF_RANGE;
        for (int i = 0; i < mSpellings.size(); i++)
        {
            Spelling sp = mSpellings.get(i);
            if (sp.segs.size() >= 2 && sp.segs.get(0).text.equals(mPrefixes.get(index)))
            {
                mActivePrefix = index;
                mActiveSpell = i;
                mPhrasesDirty = true;
                return OK;
            }
        }
        return OUT_OF_RANGE;
    }

    public int getActivePrefixIndex()
    {
        return mActivePrefix;
    }

    public boolean isPrefixBufActive()
    {
        return mPrefixBufActive;
    }

    public int activatePrefixBuf(boolean active)
    {
        if (mPrefixBufActive == active) return NO_OPERATION;
        mPrefixBufActive = active;
        if (!active) mActivePrefix = -1;
        mPhrasesDirty = true;
        return OK;
    }

    public int resetPrefix()
    {
        mActivePrefix = -1;
        mPrefixBufActive = false;
        mPhrasesDirty = true;
        return OK;
    }

    // ---------------------------------------------------------------- phrases and selection

    public int getPhrase(int index)
    {
        if (mSpellDirty) return NEED_SELLIST_BUILD;
        phrases();
        return (index >= 0 && index < mPhrases.size()) ? OK : OUT_OF_RANGE;
    }

    public String getPhraseString(int index)
    {
        if (mSpellDirty) return null;
        List<Cand> list = phrases();
        return (index >= 0 && index < list.size()) ? list.get(index).text : null;
    }

    public String[] getPhraseArrayByCount(int count)
    {
        List<Cand> list = phrases();
        int n = Math.max(0, Math.min(count, list.size()));
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = list.get(i).text;
        return out;
    }

    public String getPhraseStringByCount(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : getPhraseArrayByCount(count))
        {
            if (sb.length() > 0) sb.append('|');
            sb.append(s);
        }
        return sb.toString();
    }

    /** The phrases of the active spelling, or with an empty buffer the follow-ups of the context. */
    private List<Cand> phrases()
    {
        if (!mPhrasesDirty) return mPhrases;
        mPhrasesDirty = false;
        List<Cand> list;
        if (mSymbs.isEmpty()) list = followUps();
        else if (mSpellings.isEmpty() || mActiveSpell >= mSpellings.size()) list = new ArrayList<Cand>();
        else
        {
            Spelling sp = mSpellings.get(mActiveSpell);
            if (sp.type == SPELL_LOYAL) list = new ArrayList<Cand>();
            else if (sp.type == SPELL_JIANPIN) list = jianpinCandidates(sp);
            else if (isPhonetic()) list = phoneticCandidates(sp, sp.segs.size(), 1);
            else list = codeCandidates(sp);
        }
        mPhrases = new ArrayList<Cand>();
        Set<String> seen = new HashSet<String>();
        for (Cand c : list)
        {
            if (mPhrases.size() >= MAX_PHRASES) break;
            if (seen.add(c.text)) mPhrases.add(c);
        }
        return mPhrases;
    }

    /** Phrases that continue the committed text: longest matching tail first, then the defaults. */
    private List<Cand> followUps()
    {
        List<Cand> out = new ArrayList<Cand>();
        if (mLdb == null || mContext.length() == 0) return out;
        for (int k = Math.min(mContext.length(), 4); k >= 1; k--)
        {
            String tail = mContext.substring(mContext.length() - k);
            List<Cand> level = new ArrayList<Cand>();
            for (Entry e : mLdb.phrases)
                if (e.text.length() > k && e.text.startsWith(tail))
                    level.add(cand(e.text.substring(k), 0, null, score(e.text, e.freq)));
            for (UserItem u : userItems())
                if (u.text.length() > k && u.text.startsWith(tail))
                    level.add(cand(u.text.substring(k), 0, null, score(u.text, 0)));
            sortByScore(level);
            out.addAll(level);
        }
        for (String d : mLdb.defaults) out.add(cand(d, 0, null, 0));
        Set<String> seen = new HashSet<String>();
        List<Cand> unique = new ArrayList<Cand>();
        for (Cand c : out) if (unique.size() < MAX_FOLLOW_UPS && seen.add(c.text)) unique.add(c);
        return unique;
    }

    public int setContext(String context)
    {
        mContext = (context == null) ? "" : context;
        mPhrasesDirty = true;
        return OK;
    }

    public int flushContext()
    {
        mContext = "";
        mPhrasesDirty = true;
        return OK;
    }

    /** Takes phrase i: its symbols leave the buffer; 101 when nothing is left to select. */
    public int selectPhrase(int index)
    {
        if (mSpellDirty) return NEED_SELLIST_BUILD;
        List<Cand> list = phrases();
        if (index < 0 || index >= list.size()) return OUT_OF_RANGE;
        Cand c = list.get(index);
        Part part = new Part();
        part.text = c.text;
        part.reading = c.reading;
        part.symbs = new ArrayList<Symb>(mSymbs.subList(0, c.end));
        mSymbs.subList(0, c.end).clear();
        mParts.add(part);
        mMultitapOpen = false;
        mSpellDirty = !mSymbs.isEmpty();
        if (mSymbs.isEmpty())
        {
            mSpellings.clear();
            mPrefixes.clear();
        }
        mPhrasesDirty = true;
        return mSymbs.isEmpty() ? ALL_SYMB_SELECTED : OK;
    }

    public int getSelection()
    {
        return (!mParts.isEmpty() && mSymbs.isEmpty()) ? ALL_SYMB_SELECTED : OK;
    }

    /** Gives the last selected phrase's symbols back to the buffer. */
    public int unselectPhrase()
    {
        if (mParts.isEmpty()) return EMPTY;
        Part p = mParts.remove(mParts.size() - 1);
        mSymbs.addAll(0, p.symbs);
        mSpellDirty = true;
        return OK;
    }

    public int unselectAll()
    {
        if (mParts.isEmpty()) return EMPTY;
        while (!mParts.isEmpty()) unselectPhrase();
        return OK;
    }

    /** Learns the selected phrases as one phrase; it becomes the context for follow-ups. */
    public int commitSelection()
    {
        if (mParts.isEmpty()) return EMPTY;
        StringBuilder text = new StringBuilder();
        Reading reading = null;
        boolean withReading = true;
        boolean followUp = true;
        for (Part p : mParts)
        {
            text.append(p.text);
            if (!p.symbs.isEmpty()) followUp = false;
            if (p.reading == null) withReading = false;
            else reading = (reading == null) ? p.reading : Reading.join(reading, p.reading);
        }
        mParts.clear();
        String committed = text.toString();
        if (followUp && mContext.length() > 0)
            learn(mContext.substring(mContext.length() - 1) + committed, null);
        else if (withReading && reading != null && reading.py.length == committed.length()) learn(committed, reading);
        mContext = committed;
        mPhrasesDirty = true;
        return OK;
    }

    // ---------------------------------------------------------------- user database

    private List<UserItem> userItems()
    {
        List<UserItem> list = new ArrayList<UserItem>();
        if (mUdb != null)
        {
            list.addAll(mUdb.items.values());
            list.addAll(mUdb.pending);
        }
        return list;
    }

    private int score(String text, int freq)
    {
        int count = 0;
        for (UserItem u : userItems()) if (u.text.equals(text)) count += u.count;
        return freq + USER_BOOST * count;
    }

    /** Learned phrases wait in the write buffer until the next commitUDBBuffer. */
    private void learn(String text, Reading reading)
    {
        if (mUdb == null || text.length() == 0) return;
        UserItem u = new UserItem();
        u.text = text;
        u.reading = reading;
        u.count = 1;
        mUdb.pending.add(u);
    }

    public int commitUDBBuffer()
    {
        if (mUdb == null) return NO_INIT;
        for (UserItem p : mUdb.pending)
        {
            String key = p.text + "\t" + ((p.reading == null) ? "" : p.reading.key());
            UserItem u = mUdb.items.get(key);
            if (u == null) mUdb.items.put(key, p);
            else u.count += p.count;
        }
        mUdb.pending.clear();
        return OK;
    }

    public int udbReset()
    {
        if (mUdb == null) return NO_INIT;
        mUdb.items.clear();
        mUdb.pending.clear();
        return OK;
    }

    public int udbActive()
    {
        return (mUdb == null) ? NO_INIT : OK;
    }

    /** Adds a phrase; spell is its Pinyin ("zhong1 guo2"), or empty for a phrase without one. */
    public int udbAddPhrase(String phrase, String spell)
    {
        if (phrase == null || phrase.length() == 0) return BAD_PARAM;
        Reading r = null;
        if (spell != null && spell.trim().length() > 0)
        {
            String[] py = spell.trim().split("\\s+");
            if (py.length != phrase.length()) return BAD_PARAM;
            r = reading(py, zhuyinOf(phrase, py));
        }
        learn(phrase, r);
        return OK;
    }

    /** The Zhuyin of each syllable, taken from the characters' own readings where they agree. */
    private String[] zhuyinOf(String phrase, String[] py)
    {
        String[] zy = new String[py.length];
        for (int i = 0; i < py.length; i++)
        {
            zy[i] = "";
            Entry e = (mLdb == null) ? null : mLdb.charMap.get(phrase.substring(i, i + 1));
            if (e == null) continue;
            for (Reading r : e.readings)
            {
                String p = r.py[0] + r.tone[0];
                if (p.equals(py[i]) || r.py[0].equals(py[i])) zy[i] = r.zy[0] + toneMark(r.tone[0]);
            }
        }
        return zy;
    }

    public int udbDeletePhrase(String phrase)
    {
        if (mUdb == null) return NO_INIT;
        commitUDBBuffer();
        boolean removed = mUdb.items.values().removeIf(u -> u.text.equals(phrase));
        return removed ? OK : EMPTY;
    }

    public String[] udbGetPhrase(int index)
    {
        if (mUdb == null) return null;
        commitUDBBuffer();
        List<UserItem> list = new ArrayList<UserItem>(mUdb.items.values());
        if (index < 0 || index >= list.size()) return null;
        UserItem u = list.get(index);
        return new String[] { u.text, (u.reading == null) ? "" : pinyinOf(u.reading) };
    }

    public int[] udbGetPhraseCount()
    {
        if (mUdb == null) return new int[] { 0 };
        commitUDBBuffer();
        return new int[] { mUdb.items.size() };
    }

    // ---------------------------------------------------------------- readings of a character

    /** The reading of c in the current mode (Zhuyin with tone mark, or Pinyin with tone digit). */
    public String getCharSpellString(char c, boolean flag, int index)
    {
        if (mLdb == null) return null;
        Entry e = mLdb.charMap.get(String.valueOf(c));
        if (e == null) return null;
        Reading r = e.readings.get((index >= 0 && index < e.readings.size()) ? index : 0);
        if (mMode == MODE_BPMF) return r.zy[0] + toneMark(r.tone[0]);
        return r.py[0] + r.tone[0];
    }

    private static String toneMark(int tone)
    {
        return (tone <= 1) ? "" : String.valueOf(TONE_MARKS.charAt(tone - 1));
    }

    private static String pinyinOf(Reading r)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r.py.length; i++)
        {
            if (i > 0) sb.append(' ');
            sb.append(r.py[i]).append(r.tone[i]);
        }
        return sb.toString();
    }

    public void dumpWordSymbInfo()
    {
        System.out.println("[cpt9] mode=" + mMode + " kdb=" + Integer.toHexString(getKdbNum()) + " ldb="
                + Integer.toHexString(getLdbNum()) + " symbs=" + getExactWord() + " context=" + mContext);
        for (int i = 0; i < mSpellings.size(); i++)
            System.out.println("[cpt9] spelling " + i + " type=" + mSpellings.get(i).type + " " + mSpellings.get(i).display
                    + ((i == mActiveSpell) ? " (active)" : ""));
        List<Cand> list = phrases();
        for (int i = 0; i < list.size() && i < 10; i++) System.out.println("[cpt9] phrase " + i + " " + list.get(i).text);
    }

    // ---------------------------------------------------------------- helpers

    private static Cand cand(String text, int end, Reading reading, int score)
    {
        Cand c = new Cand();
        c.text = text;
        c.end = end;
        c.reading = reading;
        c.score = score;
        return c;
    }

    private static void sortByScore(List<Cand> list)
    {
        Collections.sort(list, (a, b) -> b.score - a.score);
    }
}
