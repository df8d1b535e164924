/*
 * Stand-in for the native prediction library t9 (libt9.so), which can't be had. stubs/native/t9.c
 * forwards every native method of XT9IME, XT9ForProvider, XT9UDBHandler and XT9ForHandWriting to
 * the static method of the same name here, so the four classes drive this one engine, as they
 * would the one native engine of the process.
 *
 * Data: the word lists stubs/data/t9/<language>.txt ("word<TAB>frequency" per line) and the
 * auto-substitution lists stubs/data/t9/<language>_asdb.txt ("typed<TAB>substitute"). The user
 * dictionary lives in the application's files dir (tudb.dat, "word<TAB>frequency" in UTF-8); the
 * MDB words are read from the application's db folder (mdb_contact_name, mdb_top_website: UTF-16LE
 * lines ending in CRLF, as util.ContactsDBGenerator and util.IMESCReceiver write them).
 */
package com.htc.android.htcime.XT9IME.engine;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class T9Engine
{
    private static final String TAG = "T9Engine";

    /** Where the word lists are, relative to the working directory unless -Dt9.data.dir says otherwise. */
    private static final String DATA_DIR = System.getProperty("t9.data.dir", "stubs/data/t9");
    private static final String UDB_FILE = "tudb.dat";
    private static final String MDB_DIR = "db";
    private static final String MDB_CONTACTS = "mdb_contact_name";
    private static final String MDB_SITES = "mdb_top_website";

    // Status codes (XT9IMEDef.ET9STATUS_*, XT9IME.HTC_ERR_STATUS)
    private static final int STATUS_NONE = 0;
    private static final int STATUS_FULL = 5;
    private static final int STATUS_OUT_OF_RANGE = 7;
    private static final int STATUS_WRITE_DB_FAIL = 11;
    private static final int STATUS_KDB_OUT_OF_RANGE = 18;
    private static final int STATUS_WORD_EXISTS = 20;
    private static final int STATUS_WORD_NOT_FOUND = 33;
    private static final int STATUS_INVALID_TEXT = 41;
    private static final int STATUS_WORD_TOO_LONG = 0x00010001;

    // Word sources (XT9IME.HTC_ET9AWORDSOURCE)
    private static final int SRC_UDB = 1;
    private static final int SRC_LDB = 2;
    private static final int SRC_MDB = 3;
    private static final int SRC_STEM = 6;
    private static final int SRC_CONSTRUCTED = 9;
    private static final int SRC_AE_SHORTCUT = 0x81;

    private static final int MAX_SYMBS = 64;
    private static final int MAX_WORD_LEN = 64;
    private static final int MAX_FULL_WORDS = 20;
    private static final int MAX_COMPLETIONS = 10;
    private static final int MAX_STEMS = 3;
    private static final int UDB_FREQ = 3000;
    private static final int MDB_FREQ = 2500;
    private static final int LEARN_STEP = 2000;
    private static final int SCAN_LIMIT = 1024;

    // Keyboard layouts: rows of letters in the order of the engine key indices.
    private static final String[] ROWS_EN = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final String[] ROWS_FR = {"azertyuiop", "qsdfghjkl", "wxcvbnm"};
    private static final String[] ROWS_DE = {"qwertzuiop", "asdfghjkl", "yxcvbnm"};
    private static final String[] ROWS_EL = {";\u03c2\u03b5\u03c1\u03c4\u03c5\u03b8\u03b9\u03bf\u03c0",
            "\u03b1\u03c3\u03b4\u03c6\u03b3\u03b7\u03be\u03ba\u03bb",
            "\u03b6\u03c7\u03c8\u03c9\u03b2\u03bd\u03bc"};
    /** Keys 0-28 are the three main rows, then 29 = ё, 30 = э, 31 = х, 32 = ъ (XT9IME.QW_KDBMAP_RUS). */
    private static final String KEYS_RU = "йцукенгшщзфывапролджячсмитьбюёэхъ";
    private static final String[] ROWS_RU = {"йцукенгшщзхъ", "фывапролджэ", "ячсмитьбю", "ё"};

    private static final String PHONE_PUNCT = ".,?!'\"-()@/:_1";
    private static final String[] PHONE_LATIN = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    private static final String[] PHONE_RU = {"абвг", "деёжз", "ийкл", "мноп", "рсту", "фхцч", "шщъы", "ьэюя"};
    private static final String[] PHONE_EL = {"αβγ", "δεζ", "ηθι", "κλμ", "νξο", "πρσς", "τυφ", "χψω"};

    /** Primary language id (low 10 bits of the LCID) to word-list name, and the letters each adds to the phone keys. */
    private static final Map<Integer, String> LANG_NAMES = new HashMap<Integer, String>();
    private static final Map<String, String> LANG_EXTRA_LETTERS = new HashMap<String, String>();
    static
    {
        String[][] langs = {
            {"9", "en", ""}, {"12", "fr", "àâæçéèêëîïôœùûüÿ"}, {"7", "de", "äöüß"},
            {"16", "it", "àèéìíòóù"}, {"10", "es", "áéíñóúü"}, {"22", "pt", "áâãàçéêíóôõú"},
            {"25", "ru", ""}, {"5", "cs", "áčďéěíňóřšťúůýž"}, {"6", "da", "æøå"}, {"29", "sv", "åäö"},
            {"20", "no", "æøå"}, {"19", "nl", ""}, {"11", "fi", "åäö"}, {"21", "pl", "ąćęłńóśźż"},
            {"1", "ar", ""}, {"31", "tr", "çğıöşü"}, {"24", "ro", "ăâîșț"}, {"8", "el", ""},
            {"14", "hu", "áéíóöőúüű"}
        };
        for (String[] l : langs)
        {
            LANG_NAMES.put(Integer.valueOf(l[0]), l[1]);
            LANG_EXTRA_LETTERS.put(l[1], l[2]);
        }
    }

    /** One typed symbol: the character it shows and the letters it may stand for. */
    private static final class Symb
    {
        char exact;          // the character as typed, in its case
        String letters;      // folded letters matching at no cost; null for an explicit symbol
        String neighbours;   // folded letters matching at regional cost
        String cycle;        // multitap letters, or null
        int cycleIndex;
        int key = -1;
        boolean upper;
        int x = -1, y = -1;
    }

    /** One entry of the candidate list. */
    private static final class Cand
    {
        String text;         // as shown, completions written word<rest>
        String word;         // the plain word
        int src;
        double score;
        int cost;
        String sub;
        boolean subDisabled;
    }

    /** A word list: words in file order with their frequencies. */
    private static final class WordList
    {
        final ArrayList<String> words = new ArrayList<String>();
        final HashMap<String, Integer> freq = new HashMap<String, Integer>();

        void add(String w, int f)
        {
            Integer old = freq.get(w);
            if (old == null)
                words.add(w);
            if (old == null || old.intValue() < f)
                freq.put(w, Integer.valueOf(f));
        }
    }

    // Configuration
    private static int sLanguage = 1033;
    private static int sKdb = 0x0D09;
    private static int sKdbPage = 0;
    private static int sShiftMode = 1;
    private static boolean sMultiTap = false;
    private static boolean sMultiTapDone = true;
    private static int sInputMode = 1;
    private static boolean sWordComplete = false;
    private static int sWordCompletePoint = 2;
    private static int sExactInList = 0;
    private static int sSelLstMode = 0;
    private static boolean sSpellCheck = false;
    private static boolean sWordStem = false;
    private static boolean sAutoDownshift = false;
    private static boolean sAutoAppend = false;
    private static boolean sWordPredict = false;
    private static boolean sAutoSubstitute = false;
    private static int sMdbType = 0;

    // Input and candidates
    private static final ArrayList<Symb> sSymbs = new ArrayList<Symb>();
    private static String sLockedPrefix = null;
    private static int sLockedCount = 0;
    private static final ArrayList<Cand> sCands = new ArrayList<Cand>();
    private static int sActive = 0;

    // Dictionaries
    private static final HashMap<String, WordList> sLdbs = new HashMap<String, WordList>();
    private static final HashMap<String, Map<String, String>> sAsdbs = new HashMap<String, Map<String, String>>();
    private static final Map<String, String> sUserAsdb = new HashMap<String, String>();
    private static final LinkedHashMap<String, Integer> sUdb = new LinkedHashMap<String, Integer>();
    private static final HashMap<String, Integer> sLearned = new HashMap<String, Integer>();
    private static WordList sMdb = new WordList();
    private static File sUdbFile = null;
    private static File sMdbDir = null;
    private static String sMdbStamp = null;

    private T9Engine()
    {
    }

    // ---------------------------------------------------------------------------------------------
    // Set-up

    /**
     * Finds the application's storage and reloads the user dictionary from it. Runs for every
     * XT9IME init and XT9UDBHandler; the typing state is kept unless the storage is another one
     * (another application: the engine starts afresh then, as in a new process).
     */
    public static synchronized int nativeInitial(AssetManager am)
    {
        Application app = ActivityThread.currentApplication();
        File udbFile = (app != null) ? new File(app.getFilesDir(), UDB_FILE) : null;
        if (udbFile == null ? sUdbFile != null : !udbFile.equals(sUdbFile))
        {
            reset();
            sUdbFile = udbFile;
            sMdbDir = (app != null) ? app.getDir(MDB_DIR, Context.MODE_PRIVATE) : null;
        }
        loadUdb();
        return STATUS_NONE;
    }

    private static void reset()
    {
        sLanguage = 1033;
        sKdb = 0x0D09;
        sKdbPage = 0;
        sShiftMode = 1;
        sMultiTap = false;
        sMultiTapDone = true;
        sInputMode = 1;
        sWordComplete = false;
        sWordCompletePoint = 2;
        sExactInList = 0;
        sSelLstMode = 0;
        sSpellCheck = false;
        sWordStem = false;
        sAutoDownshift = false;
        sAutoAppend = false;
        sWordPredict = false;
        sAutoSubstitute = false;
        sMdbType = 0;
        sMdb = new WordList();
        sMdbStamp = null;
        sLearned.clear();
        sUserAsdb.clear();
        clearInput();
    }

    public static synchronized void nativeSetLanguage(int lcid)
    {
        sLanguage = lcid;
    }

    public static synchronized void nativeSetLanguage(int lcid, int brand)
    {
        sLanguage = lcid;
    }

    public static synchronized void nativeSetKbdInfo(int kdbId, int layout)
    {
        sKdb = kdbId;
    }

    public static synchronized int nativeSetKdb(int kdbId, int lang)
    {
        sKdb = kdbId;
        return STATUS_NONE;
    }

    public static synchronized void nativeSetKbdPage(int page)
    {
        sKdbPage = page;
    }

    public static synchronized void nativeSetKdbPage(int page)
    {
        sKdbPage = page;
    }

    /** 1 = lower case, 2 = upper case, 3 = caps lock, for the symbols that follow. */
    public static synchronized void nativeSetShiftMode(int mode)
    {
        sShiftMode = mode;
    }

    public static synchronized void nativeSetAmbigiousMode()
    {
        sMultiTap = false;
    }

    public static synchronized void nativeSetMultiTapMode()
    {
        sMultiTap = true;
        sMultiTapDone = true;
    }

    /** Ends the multitap letter: the next press of the same key starts a new letter. */
    public static synchronized void nativeSetMultiTapDone()
    {
        sMultiTapDone = true;
    }

    public static synchronized void nativeSetInputMode(int mode)
    {
        sInputMode = mode;
    }

    public static synchronized void nativeSetWordComplete(int on)
    {
        sWordComplete = on != 0;
    }

    public static synchronized void nativeSetWordCompletePoint(int point)
    {
        sWordCompletePoint = point;
    }

    public static synchronized void nativeSetAutoAppend(int on)
    {
        sAutoAppend = on != 0;
    }

    public static synchronized void nativeSetWordPredict(int on)
    {
        sWordPredict = on != 0;
    }

    public static synchronized int nativeSetAutoSubstitute(int on, int scope)
    {
        sAutoSubstitute = on != 0;
        return STATUS_NONE;
    }

    public static synchronized void nativeEnableSpellCheck(boolean on)
    {
        sSpellCheck = on;
    }

    public static synchronized void nativeEnableWordStem(int on)
    {
        sWordStem = on != 0;
    }

    public static synchronized void nativeEnableAutoDownshift(int on)
    {
        sAutoDownshift = on != 0;
    }

    /** 0 off, 1 the exact typed word first, 2 last. */
    public static synchronized void nativeSetExactInList(int mode)
    {
        sExactInList = mode;
    }

    /** 0 classic, 1 completions promoted. */
    public static synchronized void nativeSetSelLstMode(int mode)
    {
        sSelLstMode = mode;
    }

    /** 0 none, 1 normal and 3 e-mail and 4 contact names: the contact names; 2 URL and 5 top websites: the sites. */
    public static synchronized void nativeSetMDB(int type)
    {
        sMdbType = type;
        loadMdb();
    }

    // ---------------------------------------------------------------------------------------------
    // Input

    public static synchronized int nativeProcessKey(int key)
    {
        int status = processKey(key, -1, -1);
        buildList();
        return status;
    }

    public static synchronized int nativeProcessKeyOnly(int key)
    {
        return processKey(key, -1, -1);
    }

    public static synchronized int nativeProcessTap(int key, int x, int y)
    {
        int status = processKey(key, x, y);
        buildList();
        return status;
    }

    public static synchronized int nativeProcessTapOnly(int key, int x, int y)
    {
        return processKey(key, x, y);
    }

    public static synchronized void nativeAddSymbol(int symbol)
    {
        addExplicit(symbol);
        buildList();
    }

    public static synchronized void nativeAddSymbolOnly(int symbol, int hint)
    {
        addExplicit(symbol);
    }

    public static synchronized void nativeClearOneSymb()
    {
        if (!sSymbs.isEmpty())
            sSymbs.remove(sSymbs.size() - 1);
        if (sSymbs.size() < sLockedCount)
        {
            sLockedPrefix = null;
            sLockedCount = 0;
        }
        sMultiTapDone = true;
        buildList();
    }

    public static synchronized void nativeClearAllSymb()
    {
        clearInput();
    }

    public static synchronized int nativeBuildCandList()
    {
        buildList();
        return sCands.size();
    }

    /** Freezes the typed part of candidate index as the start of the word. */
    public static synchronized int nativeLockWord(int index)
    {
        if (index < 0 || index >= sCands.size())
            return STATUS_OUT_OF_RANGE;
        String text = sCands.get(index).text;
        int open = text.indexOf('<');
        sLockedPrefix = (open >= 0) ? text.substring(0, open) : text;
        sLockedCount = sSymbs.size();
        return STATUS_NONE;
    }

    /** Takes a committed word back into the symbol buffer and builds its list again. */
    public static synchronized int nativeReselectWord(char[] word, int len)
    {
        clearInput();
        int n = (len > 0 && len <= word.length) ? len : word.length;
        for (int i = 0; i < n && sSymbs.size() < MAX_SYMBS; i++)
        {
            char c = word[i];
            int key = keyOf(c);
            Symb s;
            if (key >= 0)
            {
                s = keySymb(key, Character.isUpperCase(c));
                s.exact = c;
            }
            else
            {
                s = explicitSymb(c);
            }
            sSymbs.add(s);
        }
        buildList();
        return STATUS_NONE;
    }

    // ---------------------------------------------------------------------------------------------
    // Candidates

    public static synchronized int nativeGetCandCount()
    {
        return sCands.size();
    }

    public static synchronized String nativeGetCandString(int index)
    {
        return (index >= 0 && index < sCands.size()) ? sCands.get(index).text : null;
    }

    public static synchronized int nativeGetActiveWordIndex()
    {
        return sActive;
    }

    public static synchronized String nativeGetWCLString()
    {
        if (sCands.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sCands.size(); i++)
        {
            if (i > 0)
                sb.append('|');
            sb.append(sCands.get(i).text);
        }
        return sb.toString();
    }

    public static synchronized String nativeGetSubstituteString(int index)
    {
        if (index < 0 || index >= sCands.size() || !sAutoSubstitute)
            return null;
        Cand c = sCands.get(index);
        return c.subDisabled ? null : c.sub;
    }

    public static synchronized void nativeDisableSubstituteString(int index)
    {
        if (index >= 0 && index < sCands.size())
            sCands.get(index).subDisabled = true;
    }

    public static synchronized int nativeGetWordSrcType(int index)
    {
        return (index >= 0 && index < sCands.size()) ? sCands.get(index).src : 0;
    }

    /** The word is chosen: it is learned and the word ends. */
    public static synchronized void nativeSelWordDone(int index)
    {
        selectWord(index);
    }

    public static synchronized void nativeSelWordDonePure(int index)
    {
        selectWord(index);
    }

    /** 1 when the first len chars of word are a word of the language, user or MDB dictionary. */
    public static synchronized int nativeIsKnownWord(char[] word, int len)
    {
        int n = (len > 0 && len <= word.length) ? len : word.length;
        return isKnown(new String(word, 0, n)) ? 1 : 0;
    }

    public static synchronized int nativePreRegCorrect(int mode, int index)
    {
        return STATUS_NONE;
    }

    public static synchronized void nativePreRegCorrectDone()
    {
    }

    // ---------------------------------------------------------------------------------------------
    // User dictionary

    public static synchronized int nativeUDBAddWord(char[] buffer, int len)
    {
        int n = Math.min(Math.max(len, 0), buffer.length);
        return udbAdd(new String(buffer, 0, n));
    }

    public static synchronized void nativeUDBAddWordByIdx(int index)
    {
        if (index >= 0 && index < sCands.size())
            udbAdd(sCands.get(index).word);
    }

    public static synchronized int nativeUDBDelWord(char[] buffer)
    {
        int n = 0;
        while (n < buffer.length && buffer[n] != 0)
            n++;
        if (sUdb.remove(new String(buffer, 0, n)) == null)
            return STATUS_WORD_NOT_FOUND;
        return saveUdb();
    }

    public static synchronized int nativeUDBGetWordCount()
    {
        return sUdb.size();
    }

    /** Writes word1|word2|...|wordN into buffer and returns the number of chars written. */
    public static synchronized int nativeUDBGetWordAll(char[] buffer)
    {
        int pos = 0;
        for (String w : sUdb.keySet())
        {
            int need = w.length() + (pos > 0 ? 1 : 0);
            if (pos + need > buffer.length)
                break;
            if (pos > 0)
                buffer[pos++] = '|';
            w.getChars(0, w.length(), buffer, pos);
            pos += w.length();
        }
        return pos;
    }

    /** Adds the unknown words of an article (its first 1024 chars) to the user dictionary. */
    public static synchronized int nativeScanArticleForCustomWord(char[] text)
    {
        int added = 0;
        int n = Math.min(text.length, SCAN_LIMIT);
        int i = 0;
        while (i < n)
        {
            if (!Character.isLetter(text[i]))
            {
                i++;
                continue;
            }
            int j = i + 1;
            while (j < n && (Character.isLetter(text[j]) || (text[j] == '\'' && j + 1 < n && Character.isLetter(text[j + 1]))))
                j++;
            String w = new String(text, i, j - i);
            if (w.length() > 1 && !isKnown(w) && udbAdd(w) == STATUS_NONE)
                added++;
            i = j;
        }
        return added;
    }

    public static synchronized int nativeASDBAddWord(char[] word, char[] sub)
    {
        sUserAsdb.put(new String(word).toLowerCase(), new String(sub));
        return STATUS_NONE;
    }

    /** Writes the user dictionary to path (a file, or a folder to hold tudb.dat). */
    public static synchronized int nativeExportUDB(String path)
    {
        return writeUdb(udbPath(path));
    }

    /** Adds the words of an exported user dictionary. */
    public static synchronized int nativeImportUDB(String path)
    {
        File f = udbPath(path);
        if (!f.isFile())
            return STATUS_WORD_NOT_FOUND;
        readUdb(f);
        return saveUdb();
    }

    public static synchronized int nativeResetUDB()
    {
        sUdb.clear();
        return saveUdb();
    }

    public static synchronized int nativeDumpUDB()
    {
        Log.i(TAG, "UDB " + sUdb.size() + " words: " + sUdb.keySet());
        return sUdb.size();
    }

    // ---------------------------------------------------------------------------------------------
    // Symbols

    private static void clearInput()
    {
        sSymbs.clear();
        sCands.clear();
        sActive = 0;
        sLockedPrefix = null;
        sLockedCount = 0;
        sMultiTapDone = true;
    }

    private static int kdbType()
    {
        int t = (sKdb >> 8) & 0xff;
        if (t == 0x0A || t == 0x0B || t == 0xF0)
            return t;
        return 0x0D;
    }

    private static boolean isQwerty()
    {
        return kdbType() == 0x0D;
    }

    private static String langName()
    {
        String name = LANG_NAMES.get(Integer.valueOf(sLanguage & 0x3ff));
        return name != null ? name : "en";
    }

    /** The letters of each engine key of the current keyboard database, folded to lower case. */
    private static String[] keyLetters()
    {
        int type = kdbType();
        int layoutLang = sKdb & 0xff;
        if (type == 0xF0)
        {
            String[] keys = new String[26];
            for (int i = 0; i < 26; i++)
                keys[i] = String.valueOf((char) ('a' + i));
            return keys;
        }
        if (type == 0x0A)
        {
            String[] letters = layoutLang == 0x19 ? PHONE_RU : layoutLang == 0x08 ? PHONE_EL : PHONE_LATIN;
            String[] keys = new String[letters.length + 1];
            keys[0] = PHONE_PUNCT;
            for (int i = 0; i < letters.length; i++)
                keys[i + 1] = fold(letters[i]);
            return keys;
        }
        String order = qwertyOrder(layoutLang);
        if (type == 0x0B)
        {
            // The 20-key keyboard pairs the letters of each QWERTY row: qw er ty ui op as df gh jk l zx cv bn m.
            ArrayList<String> keys = new ArrayList<String>();
            for (String row : qwertyRows(layoutLang))
                for (int i = 0; i < row.length(); i += 2)
                    keys.add(fold(row.substring(i, Math.min(i + 2, row.length()))));
            return keys.toArray(new String[keys.size()]);
        }
        String[] keys = new String[order.length()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = fold(order.substring(i, i + 1));
        return keys;
    }

    private static String[] qwertyRows(int layoutLang)
    {
        switch (layoutLang)
        {
            case 0x0C:
                return ROWS_FR;
            case 0x07:
                return ROWS_DE;
            case 0x08:
                return ROWS_EL;
            case 0x19:
                return ROWS_RU;
            default:
                return ROWS_EN;
        }
    }

    private static String qwertyOrder(int layoutLang)
    {
        if (layoutLang == 0x19)
            return KEYS_RU;
        String[] rows = qwertyRows(layoutLang);
        return rows[0] + rows[1] + rows[2];
    }

    /** The letters around a QWERTY letter: beside it in its row and touching it in the rows above and below. */
    private static String neighbours(char letter)
    {
        String[] rows = qwertyRows(sKdb & 0xff);
        double[] offset = {0, 0.5, 1.0, 0};
        int row = -1, col = -1;
        for (int r = 0; r < rows.length && row < 0; r++)
        {
            col = rows[r].indexOf(letter);
            if (col >= 0)
                row = r;
        }
        StringBuilder sb = new StringBuilder();
        if (row < 0 || row > 2)
            return "";
        double x = col + offset[row];
        for (int r = Math.max(0, row - 1); r <= Math.min(2, row + 1); r++)
        {
            for (int c = 0; c < rows[r].length(); c++)
            {
                double d = Math.abs(c + offset[r] - x);
                if (r == row ? d == 1 : d <= 0.5)
                    sb.append(rows[r].charAt(c));
            }
        }
        return fold(sb.toString());
    }

    /** The engine key of the current keyboard database that carries c, or -1. */
    private static int keyOf(char c)
    {
        String f = fold(String.valueOf(c));
        String[] keys = keyLetters();
        for (int i = 0; i < keys.length; i++)
            if (keys[i].indexOf(f.charAt(0)) >= 0 && Character.isLetter(c))
                return i;
        return -1;
    }

    private static Symb keySymb(int key, boolean upper)
    {
        String[] keys = keyLetters();
        Symb s = new Symb();
        s.key = key;
        s.upper = upper;
        s.letters = keys[key];
        char first = s.letters.charAt(0);
        if (isQwerty())
        {
            first = qwertyOrder(sKdb & 0xff).charAt(key);
            s.neighbours = neighbours(first);
        }
        else if (kdbType() != 0xF0)
        {
            s.cycle = multitapCycle(key);
            first = s.cycle.charAt(0);
        }
        s.exact = upper ? Character.toUpperCase(first) : first;
        return s;
    }

    /** The letters a multitap key runs through: its letters, the language's own letters on it, its digit. */
    private static String multitapCycle(int key)
    {
        if (kdbType() == 0x0A && key == 0)
            return PHONE_PUNCT;
        int layoutLang = sKdb & 0xff;
        String base;
        if (kdbType() == 0x0A)
            base = (layoutLang == 0x19 ? PHONE_RU : layoutLang == 0x08 ? PHONE_EL : PHONE_LATIN)[key - 1];
        else
            base = keyLetters()[key];
        StringBuilder sb = new StringBuilder(base);
        String extra = LANG_EXTRA_LETTERS.get(langName());
        for (int i = 0; extra != null && i < extra.length(); i++)
        {
            char c = extra.charAt(i);
            if (base.indexOf(foldChar(c)) >= 0)
                sb.append(c);
        }
        if (kdbType() == 0x0A)
            sb.append((char) ('1' + key));
        return sb.toString();
    }

    private static Symb explicitSymb(int symbol)
    {
        Symb s = new Symb();
        s.exact = (char) symbol;
        s.upper = Character.isUpperCase(s.exact);
        return s;
    }

    private static int processKey(int key, int x, int y)
    {
        String[] keys = keyLetters();
        if (key < 0 || key >= keys.length)
            return STATUS_KDB_OUT_OF_RANGE;
        boolean upper = sShiftMode == 2 || sShiftMode == 3;
        boolean multitap = sMultiTap && !isQwerty() && kdbType() != 0xF0;
        if (multitap && !sMultiTapDone && !sSymbs.isEmpty() && sSymbs.get(sSymbs.size() - 1).key == key)
        {
            // Same key again: the last letter moves on in the key's cycle.
            Symb last = sSymbs.get(sSymbs.size() - 1);
            last.cycleIndex = (last.cycleIndex + 1) % last.cycle.length();
            char c = last.cycle.charAt(last.cycleIndex);
            last.exact = last.upper ? Character.toUpperCase(c) : c;
            return STATUS_NONE;
        }
        if (sSymbs.size() >= MAX_SYMBS)
            return STATUS_FULL;
        Symb s = keySymb(key, upper);
        s.x = x;
        s.y = y;
        if (multitap)
        {
            s.letters = null;   // a multitap letter is what it shows
            sMultiTapDone = false;
        }
        sSymbs.add(s);
        return STATUS_NONE;
    }

    private static void addExplicit(int symbol)
    {
        if (sSymbs.size() < MAX_SYMBS)
            sSymbs.add(explicitSymb(symbol));
        sMultiTapDone = true;
    }

    // ---------------------------------------------------------------------------------------------
    // Building the list

    /** The typed word: the locked part, then each symbol as shown. */
    private static String exactWord()
    {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        if (sLockedPrefix != null)
        {
            sb.append(sLockedPrefix);
            from = sLockedCount;
        }
        for (int i = from; i < sSymbs.size(); i++)
            sb.append(sSymbs.get(i).exact);
        return sb.toString();
    }

    /** Cost of word char c for symbol s: 0, 1 for a neighbouring key, -1 for no match. */
    private static int charCost(Symb s, char c)
    {
        char f = foldChar(c);
        if (s.letters == null)
        {
            char e = Character.toLowerCase(s.exact);
            if (Character.toLowerCase(c) == e)
                return 0;
            return (foldChar(e) == e && f == e) ? 0 : -1;
        }
        if (s.letters.indexOf(f) >= 0)
            return 0;
        if (s.neighbours != null && s.neighbours.indexOf(f) >= 0)
            return 1;
        return -1;
    }

    /**
     * Matches the symbols against word: returns the cost, or -1, and fills pos with the word index of
     * each symbol and pos[n] with the index after the last matched char. An apostrophe or hyphen of
     * the word may be passed over ("dont" finds "don't").
     */
    private static int match(String word, int[] pos)
    {
        int n = sSymbs.size();
        int i = 0;
        int j = 0;
        if (sLockedPrefix != null)
        {
            if (!word.regionMatches(true, 0, sLockedPrefix, 0, sLockedPrefix.length()))
                return -1;
            i = sLockedPrefix.length();
            j = sLockedCount;
            for (int k = 0; k < j; k++)
                pos[k] = -1;
        }
        int cost = 0;
        for (; j < n; j++)
        {
            Symb s = sSymbs.get(j);
            if (i >= word.length())
                return -1;
            char c = word.charAt(i);
            int cc = charCost(s, c);
            if (cc < 0 && (c == '\'' || c == '-') && i + 1 < word.length())
            {
                i++;
                c = word.charAt(i);
                cc = charCost(s, c);
            }
            if (cc < 0)
                return -1;
            cost += cc;
            pos[j] = i++;
        }
        pos[n] = i;
        return cost;
    }

    /** The word in the case the symbols were typed: shifted symbols upper-case their letter, all shifted the word. */
    private static String applyCase(String word, int[] pos, boolean allUpper)
    {
        if (allUpper)
            return word.toUpperCase();
        char[] out = word.toCharArray();
        if (sLockedPrefix != null)
            sLockedPrefix.getChars(0, sLockedPrefix.length(), out, 0);
        for (int j = 0; j < sSymbs.size(); j++)
            if (pos[j] >= 0 && sSymbs.get(j).upper && !sAutoDownshift)
                out[pos[j]] = Character.toUpperCase(out[pos[j]]);
        return new String(out);
    }

    /** One edit (a letter more, less, changed, or two swapped) between a and b, compared folded. */
    private static boolean oneEdit(String a, String b)
    {
        int la = a.length(), lb = b.length();
        if (Math.abs(la - lb) > 1 || a.equals(b))
            return false;
        int i = 0;
        while (i < Math.min(la, lb) && a.charAt(i) == b.charAt(i))
            i++;
        if (la == lb)
        {
            if (a.substring(i + 1).equals(b.substring(i + 1)))
                return true;
            return i + 1 < la && a.charAt(i) == b.charAt(i + 1) && a.charAt(i + 1) == b.charAt(i)
                    && a.substring(i + 2).equals(b.substring(i + 2));
        }
        return la > lb ? a.substring(i + 1).equals(b.substring(i)) : a.substring(i).equals(b.substring(i + 1));
    }

    private static void buildList()
    {
        loadMdb();
        sCands.clear();
        sActive = 0;
        int n = sSymbs.size();
        if (n == 0)
            return;
        String exact = exactWord();
        boolean allUpper = n > 1;
        boolean anyAmbiguous = false;
        for (int j = 0; j < n; j++)
        {
            Symb s = sSymbs.get(j);
            allUpper &= s.upper;
            anyAmbiguous |= s.letters != null && s.letters.length() > 1;
        }
        boolean multitap = sMultiTap && !isQwerty() && kdbType() != 0xF0;
        boolean completions = sWordComplete && n >= sWordCompletePoint;
        boolean spell = sSpellCheck && !anyAmbiguous && n > 2;
        int maxRegional = n <= 3 ? 1 : 2;

        HashMap<String, Cand> full = new HashMap<String, Cand>();
        HashMap<String, Cand> compl = new HashMap<String, Cand>();
        HashMap<String, Cand> stems = new HashMap<String, Cand>();
        int[] pos = new int[n + 1];
        String exactFolded = fold(exact);
        List<WordList> lists = new ArrayList<WordList>();
        List<Integer> srcs = new ArrayList<Integer>();
        lists.add(sMdb);
        srcs.add(Integer.valueOf(SRC_MDB));
        lists.add(udbList());
        srcs.add(Integer.valueOf(SRC_UDB));
        lists.add(ldb());
        srcs.add(Integer.valueOf(SRC_LDB));
        for (int l = 0; l < lists.size(); l++)
        {
            WordList wl = lists.get(l);
            int src = srcs.get(l).intValue();
            for (String w : wl.words)
            {
                double freq = wl.freq.get(w).intValue() + learned(w);
                if (multitap)
                {
                    // Multitap letters are what they show: the words they begin are completed.
                    if (completions && w.length() > exact.length() && w.regionMatches(true, 0, exact, 0, exact.length()))
                    {
                        String rest = w.substring(exact.length());
                        offer(compl, exact + "<" + (allUpper ? rest.toUpperCase() : rest) + ">", w, src, freq, 0);
                    }
                    continue;
                }
                int cost = match(w, pos);
                if (cost >= 0 && cost <= maxRegional)
                {
                    int end = pos[n];
                    String cased = applyCase(w, pos, allUpper);
                    if (end == w.length())
                    {
                        offer(full, cased, w, src, freq * Math.pow(0.05, cost), cost);
                    }
                    else if (end < w.length() && cost == 0)
                    {
                        if (completions)
                            offer(compl, cased.substring(0, end) + "<" + cased.substring(end) + ">", w, src, freq, 0);
                        if (sWordStem && anyAmbiguous)
                        {
                            Cand stem = stems.get(cased.substring(0, end));
                            if (stem == null)
                                offer(stems, cased.substring(0, end), cased.substring(0, end), SRC_STEM, freq, 0);
                            else
                                stem.score += freq;
                        }
                    }
                }
                else if (spell && cost < 0 && sLockedPrefix == null && oneEdit(exactFolded, fold(w).replace("'", "")))
                {
                    offer(full, allUpper ? w.toUpperCase() : (sSymbs.get(0).upper ? capitalize(w) : w), w, src, freq * 0.01, 3);
                }
            }
        }

        ArrayList<Cand> fullList = sorted(full, MAX_FULL_WORDS);
        ArrayList<Cand> complList = sorted(compl, MAX_COMPLETIONS);
        ArrayList<Cand> stemList = sorted(stems, MAX_STEMS);
        boolean exactFirst = sExactInList == 1 || multitap;
        Cand exactCand = null;
        if (exactFirst || sExactInList == 2)
        {
            exactCand = new Cand();
            exactCand.text = exact;
            exactCand.word = exact;
            exactCand.src = knownSource(exact);
            exactCand.cost = 0;
            if (sAutoSubstitute && !multitap)
            {
                String sub = substitute(exact);
                if (sub != null && !sub.equals(exact))
                {
                    exactCand.sub = sub;
                    exactCand.src = SRC_AE_SHORTCUT;
                }
            }
        }
        if (exactFirst)
            sCands.add(exactCand);
        if (exactFirst && exactCand.sub != null)
        {
            // The shortcut's word comes right after the exact word, and is the engine's choice.
            Cand subCand = null;
            for (Cand c : fullList)
                if (c.text.equals(exactCand.sub))
                    subCand = c;
            if (subCand != null)
                fullList.remove(subCand);
            else
            {
                subCand = new Cand();
                subCand.text = exactCand.sub;
                subCand.word = exactCand.sub;
                subCand.src = knownSource(exactCand.sub);
            }
            sCands.add(subCand);
        }
        if (sSelLstMode == 1 && !fullList.isEmpty())
        {
            // Completions promoted: they follow the best word when it is matched as typed, and come
            // before words corrected from neighbouring keys.
            if (fullList.get(0).cost == 0)
                addUnique(fullList.subList(0, 1));
            addUnique(complList);
            addUnique(fullList);
            addUnique(stemList);
        }
        else
        {
            addUnique(fullList);
            addUnique(stemList);
            addUnique(complList);
        }
        if (sExactInList == 2)
            addUnique(Collections.singletonList(exactCand));
        if (sCands.isEmpty())
        {
            // Nothing matches: the typed letters themselves make the word.
            Cand c = new Cand();
            c.text = exact;
            c.word = exact;
            c.src = SRC_CONSTRUCTED;
            sCands.add(c);
        }
        while (sCands.size() > MAX_FULL_WORDS + MAX_COMPLETIONS + MAX_STEMS)
            sCands.remove(sCands.size() - 1);
        sActive = activeIndex(exactCand, exactFirst, multitap);
    }

    /** The engine's choice: the typed word when it is a word, else the best corrected word. */
    private static int activeIndex(Cand exactCand, boolean exactFirst, boolean multitap)
    {
        if (multitap || !exactFirst)
            return 0;
        if (exactCand.sub != null)
            return 1;
        if (exactCand.src != SRC_CONSTRUCTED)
            return 0;
        int best = 0;
        for (int i = 1; i < sCands.size(); i++)
        {
            Cand c = sCands.get(i);
            if (c.text.indexOf('<') < 0 && c.src != SRC_STEM && (best == 0 || c.score > sCands.get(best).score))
                best = i;
        }
        return best;
    }

    private static void offer(HashMap<String, Cand> into, String text, String word, int src, double score, int cost)
    {
        Cand c = into.get(text);
        if (c == null)
        {
            c = new Cand();
            c.text = text;
            c.word = word;
            c.src = src;
            c.cost = cost;
            c.score = score;
            into.put(text, c);
        }
        else if (score > c.score)
        {
            c.score = score;
            c.cost = cost;
        }
    }

    private static ArrayList<Cand> sorted(HashMap<String, Cand> cands, int max)
    {
        ArrayList<Cand> list = new ArrayList<Cand>(cands.values());
        Collections.sort(list, new Comparator<Cand>()
        {
            @Override
            public int compare(Cand a, Cand b)
            {
                if (a.score != b.score)
                    return a.score > b.score ? -1 : 1;
                return a.text.compareTo(b.text);
            }
        });
        while (list.size() > max)
            list.remove(list.size() - 1);
        return list;
    }

    private static void addUnique(List<Cand> list)
    {
        for (Cand c : list)
        {
            boolean found = false;
            for (Cand d : sCands)
                found |= d.text.equals(c.text);
            if (!found)
                sCands.add(c);
        }
    }

    private static String capitalize(String w)
    {
        return w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1);
    }

    /** The substitute of a typed word from the user's and the language's shortcut lists, in the word's case. */
    private static String substitute(String typed)
    {
        String key = typed.toLowerCase();
        String sub = sUserAsdb.get(key);
        if (sub == null)
            sub = asdb().get(key);
        if (sub == null)
            return null;
        if (typed.length() > 1 && typed.equals(typed.toUpperCase()))
            return sub.toUpperCase();
        return Character.isUpperCase(typed.charAt(0)) ? capitalize(sub) : sub;
    }

    private static void selectWord(int index)
    {
        if (index >= 0 && index < sCands.size())
        {
            String w = sCands.get(index).word;
            Integer f = sUdb.get(w);
            if (f != null)
            {
                sUdb.put(w, Integer.valueOf(f.intValue() + LEARN_STEP));
                saveUdb();
            }
            else
            {
                Integer l = sLearned.get(w);
                sLearned.put(w, Integer.valueOf((l == null ? 0 : l.intValue()) + LEARN_STEP));
            }
        }
        clearInput();
    }

    private static int learned(String w)
    {
        Integer l = sLearned.get(w);
        return l == null ? 0 : l.intValue();
    }

    // ---------------------------------------------------------------------------------------------
    // Dictionaries

    private static boolean inList(Map<String, Integer> words, String w)
    {
        return words.containsKey(w) || words.containsKey(w.toLowerCase());
    }

    /** The source of a typed word that is a word as typed (or in the case of its first letters), else constructed. */
    private static int knownSource(String w)
    {
        if (inList(sMdb.freq, w))
            return SRC_MDB;
        if (inList(sUdb, w))
            return SRC_UDB;
        if (inList(ldb().freq, w))
            return SRC_LDB;
        return SRC_CONSTRUCTED;
    }

    private static boolean isKnown(String w)
    {
        return knownSource(w) != SRC_CONSTRUCTED;
    }

    private static WordList udbList()
    {
        WordList wl = new WordList();
        for (Map.Entry<String, Integer> e : sUdb.entrySet())
            wl.add(e.getKey(), e.getValue().intValue());
        return wl;
    }

    private static WordList ldb()
    {
        String name = langName();
        WordList wl = sLdbs.get(name);
        if (wl == null)
        {
            wl = new WordList();
            for (String line : readLines(new File(DATA_DIR, name + ".txt")))
            {
                String[] parts = line.split("\t");
                if (parts.length == 2 && !line.startsWith("#"))
                    wl.add(parts[0], Integer.parseInt(parts[1].trim()));
            }
            if (wl.words.isEmpty())
                Log.w(TAG, "no words for " + name + " in " + DATA_DIR);
            sLdbs.put(name, wl);
        }
        return wl;
    }

    private static Map<String, String> asdb()
    {
        String name = langName();
        Map<String, String> m = sAsdbs.get(name);
        if (m == null)
        {
            m = new HashMap<String, String>();
            for (String line : readLines(new File(DATA_DIR, name + "_asdb.txt")))
            {
                String[] parts = line.split("\t");
                if (parts.length == 2 && !line.startsWith("#"))
                    m.put(parts[0].toLowerCase(), parts[1]);
            }
            sAsdbs.put(name, m);
        }
        return m;
    }

    private static List<String> readLines(File f)
    {
        ArrayList<String> lines = new ArrayList<String>();
        if (!f.isFile())
            return lines;
        try
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            try
            {
                String line;
                while ((line = r.readLine()) != null)
                    if (line.length() > 0)
                        lines.add(line);
            }
            finally
            {
                r.close();
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "can't read " + f, e);
        }
        return lines;
    }

    /** Reads the MDB files of the current MDB type again when they changed. */
    private static void loadMdb()
    {
        String file = null;
        if (sMdbType == 1 || sMdbType == 3 || sMdbType == 4)
            file = MDB_CONTACTS;
        else if (sMdbType == 2 || sMdbType == 5)
            file = MDB_SITES;
        File f = (file != null && sMdbDir != null) ? new File(sMdbDir, file) : null;
        String stamp = (f != null && f.isFile()) ? f.getPath() + ":" + f.lastModified() + ":" + f.length() : null;
        if (stamp == null ? sMdbStamp == null : stamp.equals(sMdbStamp))
            return;
        sMdbStamp = stamp;
        sMdb = new WordList();
        if (stamp == null)
            return;
        try
        {
            FileInputStream in = new FileInputStream(f);
            byte[] data = new byte[(int) f.length()];
            int got = 0;
            try
            {
                while (got < data.length)
                {
                    int r = in.read(data, got, data.length - got);
                    if (r < 0)
                        break;
                    got += r;
                }
            }
            finally
            {
                in.close();
            }
            for (String w : new String(data, 0, got, StandardCharsets.UTF_16LE).split("\r\n"))
            {
                w = w.trim();
                if (w.isEmpty() || w.length() > MAX_WORD_LEN)
                    continue;
                sMdb.add(w, MDB_FREQ);
                if (file.equals(MDB_SITES) && w.startsWith("www."))
                    sMdb.add(w.substring(4), MDB_FREQ);
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "can't read " + f, e);
        }
    }

    private static int udbAdd(String w)
    {
        if (w.length() == 0 || w.indexOf('|') >= 0)
            return STATUS_INVALID_TEXT;
        if (w.length() > MAX_WORD_LEN)
            return STATUS_WORD_TOO_LONG;
        if (sUdb.containsKey(w))
            return STATUS_WORD_EXISTS;
        sUdb.put(w, Integer.valueOf(UDB_FREQ));
        return saveUdb();
    }

    private static File udbPath(String path)
    {
        File f = new File(path);
        return f.isDirectory() ? new File(f, UDB_FILE) : f;
    }

    private static void loadUdb()
    {
        sUdb.clear();
        if (sUdbFile != null && sUdbFile.isFile())
            readUdb(sUdbFile);
    }

    private static void readUdb(File f)
    {
        for (String line : readLines(f))
        {
            int tab = line.lastIndexOf('\t');
            String w = tab > 0 ? line.substring(0, tab) : line;
            int freq = UDB_FREQ;
            try
            {
                if (tab > 0)
                    freq = Integer.parseInt(line.substring(tab + 1).trim());
            }
            catch (NumberFormatException e)
            {
                w = line;
            }
            if (w.length() > 0 && w.length() <= MAX_WORD_LEN && w.indexOf('|') < 0)
                sUdb.put(w, Integer.valueOf(freq));
        }
    }

    private static int saveUdb()
    {
        return sUdbFile == null ? STATUS_NONE : writeUdb(sUdbFile);
    }

    private static int writeUdb(File f)
    {
        try
        {
            Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
            try
            {
                for (Map.Entry<String, Integer> e : sUdb.entrySet())
                    w.write(e.getKey() + "\t" + e.getValue() + "\n");
            }
            finally
            {
                w.close();
            }
            return STATUS_NONE;
        }
        catch (IOException e)
        {
            Log.w(TAG, "can't write " + f, e);
            return STATUS_WRITE_DB_FAIL;
        }
    }

    private static final HashMap<Character, Character> FOLDED = new HashMap<Character, Character>();

    /** One character folded as fold does it. */
    private static char foldChar(char c)
    {
        Character f = FOLDED.get(Character.valueOf(c));
        if (f == null)
        {
            String s = fold(String.valueOf(c));
            f = Character.valueOf(s.isEmpty() ? c : s.charAt(0));
            FOLDED.put(Character.valueOf(c), f);
        }
        return f.charValue();
    }

    /** Lower case without accents, so that e matches é and ё matches е. */
    private static String fold(String s)
    {
        String d = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(d.length());
        for (int i = 0; i < d.length(); i++)
        {
            char c = d.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK)
                continue;
            switch (c)
            {
                case 'æ': c = 'a'; break;
                case 'œ': c = 'o'; break;
                case 'ø': c = 'o'; break;
                case 'ł': c = 'l'; break;
                case 'ß': c = 's'; break;
                case 'ı': c = 'i'; break;
                case 'đ': c = 'd'; break;
                case 'ς': c = 'σ'; break;
                default: break;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
