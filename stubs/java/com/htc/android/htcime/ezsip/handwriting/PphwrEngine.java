/*
 * Stand-in for the handwriting recogniser library "pphwr" (libpphwr.so), which is outside code.
 * stubs/native/pphwr.c forwards each native method of Pphwr to the static method of the same name
 * here. It is a plain recogniser, not a rebuild of the original: every stroke is reduced to the
 * sequence of directions the pen took, and the strokes are matched against the small table below
 * (Chinese characters, letters, digits and marks). Phrase lookup answers from the same table.
 */
package com.htc.android.htcime.ezsip.handwriting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PphwrEngine
{
    // Kinds of table entries and the recognition-type bits (PPRecognize) that enable them
    private static final int KIND_CHINESE = 0x100 | 0x200 | 0x400;
    private static final int KIND_LOWER = 0x1;
    private static final int KIND_UPPER = 0x2;
    private static final int KIND_DIGIT = 0x4;
    private static final int KIND_MARK = 0x78;

    private static final int MAX_CANDIDATES = 10;
    private static final int MAX_PHRASES = 20;

    /*
     * One entry per line: characters, kind (C Chinese, L letter in both cases, l lower only,
     * U upper only, D digit, M mark), strokes separated by spaces, follow-up characters.
     * A stroke is its pen directions in order: 0 right, 1 down-right, 2 down, 3 down-left, 4 left,
     * 5 up-left, 6 up, 7 up-right; '.' is a dot.
     */
    private static final String[] TABLE = {
        "\u4e00 C 0 \u4e2a\u4e9b\u6837\u8d77\u5929",          // one
        "\u4e8c C 0 0 \u5341\u6708",                          // two
        "\u4e09 C 0 0 0 \u4e2a\u5929\u6708",                  // three
        "\u5341 C 0 2 \u5206\u4e2a\u5929\u6708",              // ten
        "\u4eba C 3 1 \u4eec\u6c11\u53e3\u751f",              // person
        "\u5165 C 3 1 \u53e3",                                // enter
        "\u516b C 3 1 \u5341\u6708",                          // eight
        "\u5927 C 0 3 1 \u5bb6\u4eba\u5b66\u5c0f",            // big
        "\u592a C 0 3 1 . \u9633\u592a",                      // too
        "\u6728 C 0 2 3 1 \u5934\u6750",                      // wood
        "\u672c C 0 2 3 1 0 \u6765\u5b50",                    // root
        "\u53e3 C 2 02 0 \u5934\u6c14",                       // mouth
        "\u65e5 C 2 02 0 0 \u672c\u5b50\u671f",               // sun
        "\u4e2d C 2 02 0 2 \u56fd\u6587\u5fc3\u5348",         // middle
        "\u5c71 C 2 20 2 \u4e0a\u4e0b",                       // mountain
        "\u4e0a C 2 0 0 \u4e0b\u5348\u5929\u9762",            // up
        "\u4e0b C 0 2 1 \u5348\u9762\u53bb\u6765",            // down
        "\u5c0f C 2 3 1 \u65f6\u5b66\u5b69\u5fc3",            // small
        "\u571f C 0 2 0 \u5730",                              // earth
        "\u5de5 C 0 2 0 \u4eba\u4f5c",                        // work
        "\u738b C 0 0 2 0 \u5b50",                            // king
        "\u5e72 C 0 0 2 \u90e8",                              // do
        "\u5343 C 3 0 2 \u4e07",                              // thousand
        "\u5929 C 0 0 3 1 \u4e0b\u6c14\u4e0a",                // sky
        "\u592b C 0 0 3 1 \u4eba",                            // man
        "\u4e0d C 0 3 2 1 \u662f\u8981\u4f1a\u540c",          // not
        "\u4e2a C 3 1 2 \u4eba",                              // (measure word)
        "\u4e86 C 03 2 \u89e3",                               // (particle)
        "\u5b50 C 03 2 0 \u5973",                             // child
        "\u5973 C 31 3 0 \u5b50\u4eba",                       // woman
        "\u5fc3 C 1 10 1 1 \u91cc\u4e2d",                     // heart
        "\u6708 C 3 02 0 0 \u4eae\u5149",                     // moon
        "\u95e8 C 1 2 02 \u53e3",                             // door
        "\u65b9 C 1 0 03 3 \u6cd5\u5411\u4fbf",               // square
        "\u6587 C 1 0 3 1 \u5b57\u5316\u7ae0",                // writing
        "\u516d C 1 0 3 1 \u5341\u6708",                      // six
        "\u4e5d C 3 01 \u5341\u6708",                         // nine
        "\u4e03 C 0 21 \u5341\u6708",                         // seven
        "\u4e07 C 0 03 3 \u4e00",                             // ten thousand
        "\u5de6 C 0 3 0 2 0 \u53f3\u8fb9",                    // left
        "\u53f3 C 3 0 2 02 0 \u8fb9\u624b",                   // right
        "\u5200 C 03 3 \u5b50",                               // knife
        "\u529b C 03 3 \u6c14\u91cf",                         // strength
        "\u53c8 C 03 1 \u662f",                               // again
        "l l 2 ",
        "i l 2 . ",
        "j l 23 . ",
        "t l 2 0 ",
        "c L 43210 ",
        "o L 32107654 ",
        "u L 21076 ",
        "v L 17 ",
        "w L 1717 ",
        "x L 1 3 ",
        "z L 030 ",
        "s L 432101234 ",
        "n l 2 6712 ",
        "h l 2 6712 ",
        "r l 2 670 ",
        "e l 0543210 ",
        "a l 432107 21 ",
        "d l 3210765 2 ",
        "b l 2 7012345 ",
        "I U 2 ",
        "L U 20 ",
        "T U 0 2 ",
        "N U 616 ",
        "M U 6172 ",
        "A U 37 0 ",
        "H U 2 2 0 ",
        "E U 2 0 0 0 ",
        "F U 2 0 0 ",
        "K U 2 3 1 ",
        "Y U 1 3 2 ",
        "P U 2 0123 ",
        "D U 2 01234 ",
        "0 D 32107654 ",
        "1 D 2 ",
        "2 D 01230 ",
        "3 D 0123401234 ",
        "4 D 30 2 ",
        "5 D 2 0 0123 ",
        "6 D 321076543 ",
        "7 D 03 ",
        "8 D 43210123456765 ",
        "9 D 3210765 2 ",
        ". M . ",
        ", M 3 ",
        "- M 0 ",
        "/ M 3 ",
        "\\ M 1 ",
        "+ M 0 2 ",
        "= M 0 0 ",
        "\u3002 M 3210765 ",                                  // ideographic full stop
        "? M 01232 . ",
        "! M 2 . ",
    };

    private static final class Entry
    {
        char code;
        int kind;
        String[] strokes;
        String followUps;
    }

    private static List<Entry> sTable;

    private static boolean sInitialised;
    private static int sLocale = 0x678;
    private static int sWidth = 320;
    private static int sHeight = 240;
    private static int sFirstCandidateType = 1;
    private static int sCapitalFirst;
    // Last single-character recognition, for nativeEnhanceRecord
    private static String sLastShape;
    private static int[] sLastResult;
    // Shapes the user confirmed, and the character chosen for each
    private static final HashMap<String, Character> sLearned = new HashMap<String, Character>();

    public static int nativeInit()
    {
        if (sTable == null)
            sTable = loadTable();
        sInitialised = true;
        return 0;
    }

    public static int nativeFinish()
    {
        sInitialised = false;
        sLastShape = null;
        sLastResult = null;
        return 0;
    }

    public static void nativeSetLocale(int nLocale)
    {
        sLocale = nLocale;
    }

    public static int nativeGetLocale()
    {
        return sLocale;
    }

    public static void nativeSetResolution(int nWidth, int nHeight)
    {
        sWidth = nWidth;
        sHeight = nHeight;
    }

    public static void nativeSetCapitalFirst(int nFlag)
    {
        sCapitalFirst = nFlag;
    }

    public static void nativeSetFirstCandidateType(int nFlag)
    {
        sFirstCandidateType = nFlag;
    }

    public static void nativeEnhanceRecord(int nIndex)
    {
        if (sLastShape != null && sLastResult != null && nIndex >= 0 && nIndex < sLastResult.length
                && sLastResult[nIndex] != 0)
            sLearned.put(sLastShape, (char) sLastResult[nIndex]);
    }

    /**
     * Strokes as x,y pairs, each stroke closed by -1,-1 and the writing closed by -2,-2. With
     * enableContinuous 0 the answer is the 10 closest characters of the enabled kinds, best first
     * (a recogniser always offers its best guesses); with 1 it is the best character of each
     * written character, left to right. Zero-terminated, at least 11 slots.
     */
    public static int[] nativeRecognize(int[] strokeArray, int enableContinuous)
    {
        int[] result = new int[MAX_CANDIDATES + 1];
        if (!sInitialised || strokeArray == null)
            return result;
        List<int[]> strokes = splitStrokes(strokeArray);
        if (strokes.isEmpty())
            return result;

        if (enableContinuous == 0) {
            String[] shape = shapeOf(strokes);
            List<Character> cands = match(shape, MAX_CANDIDATES);
            for (int i = 0; i < cands.size(); i++)
                result[i] = cands.get(i);
            sLastShape = String.join(" ", shape);
            sLastResult = result;
        } else {
            int n = 0;
            for (List<int[]> group : splitCharacters(strokes)) {
                List<Character> cands = match(shapeOf(group), 1);
                if (!cands.isEmpty() && n < MAX_CANDIDATES)
                    result[n++] = cands.get(0);
            }
            sLastShape = null;
            sLastResult = null;
        }
        return result;
    }

    /**
     * Fills resultArray with the characters that follow code in the table's phrases, zero-padded.
     */
    public static boolean nativeFindPhrase(int code, int[] resultArray)
    {
        if (sTable == null)
            sTable = loadTable();
        int n = 0;
        for (Entry e : sTable) {
            if (e.code == code) {
                for (int i = 0; i < e.followUps.length() && n < resultArray.length && n < MAX_PHRASES; i++)
                    resultArray[n++] = e.followUps.charAt(i);
                break;
            }
        }
        for (int i = n; i < resultArray.length; i++)
            resultArray[i] = 0;
        return n > 0;
    }

    private static List<Entry> loadTable()
    {
        List<Entry> table = new ArrayList<Entry>();
        for (String line : TABLE) {
            String[] f = line.split(" ", -1);
            int kinds;
            switch (f[1].charAt(0)) {
                case 'C': kinds = KIND_CHINESE; break;
                case 'D': kinds = KIND_DIGIT; break;
                case 'M': kinds = KIND_MARK; break;
                default: kinds = 0; break;
            }
            String follow = f[f.length - 1];
            String[] strokes = new String[f.length - 3];
            System.arraycopy(f, 2, strokes, 0, strokes.length);
            String chars = f[0];
            for (int i = 0; i < chars.length(); i++) {
                char c = chars.charAt(i);
                int kind = kinds;
                if (f[1].equals("L")) {
                    addEntry(table, Character.toLowerCase(c), KIND_LOWER, strokes, follow);
                    kind = KIND_UPPER;
                    c = Character.toUpperCase(c);
                } else if (f[1].equals("l")) {
                    kind = KIND_LOWER;
                } else if (f[1].equals("U")) {
                    kind = KIND_UPPER;
                }
                addEntry(table, c, kind, strokes, follow);
            }
        }
        return table;
    }

    private static void addEntry(List<Entry> table, char c, int kind, String[] strokes, String follow)
    {
        Entry e = new Entry();
        e.code = c;
        e.kind = kind;
        e.strokes = strokes;
        e.followUps = follow;
        table.add(e);
    }

    private static List<int[]> splitStrokes(int[] a)
    {
        List<int[]> strokes = new ArrayList<int[]>();
        int start = 0;
        for (int i = 0; i + 1 < a.length; i += 2) {
            if (a[i] < 0 && a[i + 1] < 0) {
                if (i > start) {
                    int[] s = new int[i - start];
                    System.arraycopy(a, start, s, 0, s.length);
                    strokes.add(s);
                }
                start = i + 2;
            }
        }
        if (start < a.length - 1) {
            int[] s = new int[(a.length - start) & ~1];
            System.arraycopy(a, start, s, 0, s.length);
            strokes.add(s);
        }
        return strokes;
    }

    /**
     * Continuous writing: a stroke that starts right of everything in the current character
     * begins the next one.
     */
    private static List<List<int[]>> splitCharacters(List<int[]> strokes)
    {
        List<List<int[]>> groups = new ArrayList<List<int[]>>();
        List<int[]> group = null;
        int groupMaxX = 0;
        for (int[] s : strokes) {
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            for (int i = 0; i < s.length; i += 2) {
                minX = Math.min(minX, s[i]);
                maxX = Math.max(maxX, s[i]);
            }
            if (group == null || minX > groupMaxX) {
                group = new ArrayList<int[]>();
                groups.add(group);
                groupMaxX = maxX;
            } else {
                groupMaxX = Math.max(groupMaxX, maxX);
            }
            group.add(s);
        }
        return groups;
    }

    /**
     * The direction string of each stroke, sampled in steps of 1/8 of the character's size.
     */
    private static String[] shapeOf(List<int[]> strokes)
    {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] s : strokes) {
            for (int i = 0; i < s.length; i += 2) {
                minX = Math.min(minX, s[i]);
                maxX = Math.max(maxX, s[i]);
                minY = Math.min(minY, s[i + 1]);
                maxY = Math.max(maxY, s[i + 1]);
            }
        }
        double size = Math.max(maxX - minX, maxY - minY);
        // A lone dot is measured against the writing area instead
        size = Math.max(size, Math.min(sWidth, sHeight) / 6.0);
        double unit = Math.max(size / 8.0, 2.0);
        String[] shape = new String[strokes.size()];
        for (int i = 0; i < shape.length; i++)
            shape[i] = directions(strokes.get(i), unit);
        return shape;
    }

    private static String directions(int[] s, double unit)
    {
        List<Integer> dirs = new ArrayList<Integer>();
        double ax = s[0], ay = s[1];
        double length = 0;
        for (int i = 2; i < s.length; i += 2) {
            double dx = s[i] - ax, dy = s[i + 1] - ay;
            double d = Math.hypot(dx, dy);
            if (d >= unit) {
                // y grows downwards: angle 0 = right, 2 = down, 6 = up
                double angle = Math.atan2(dy, dx);
                int dir = (int) Math.round(angle / (Math.PI / 4));
                dirs.add((dir + 8) % 8);
                length += d;
                ax = s[i];
                ay = s[i + 1];
            }
        }
        if (dirs.isEmpty() || length < unit * 1.5)
            return ".";

        // Runs of equal directions, as (direction, count)
        List<int[]> runs = new ArrayList<int[]>();
        for (int d : dirs) {
            if (!runs.isEmpty() && runs.get(runs.size() - 1)[0] == d)
                runs.get(runs.size() - 1)[1]++;
            else
                runs.add(new int[] {d, 1});
        }
        // A single sample between two runs of one direction is a wobble
        for (int i = 1; i + 1 < runs.size(); i++) {
            if (runs.get(i)[1] == 1 && runs.get(i - 1)[0] == runs.get(i + 1)[0]) {
                runs.get(i - 1)[1] += 1 + runs.get(i + 1)[1];
                runs.remove(i + 1);
                runs.remove(i);
                i--;
            }
        }
        // A single sample at either end of a long run is a hook
        if (runs.size() > 1 && runs.get(runs.size() - 1)[1] == 1 && runs.get(runs.size() - 2)[1] >= 3)
            runs.remove(runs.size() - 1);
        if (runs.size() > 1 && runs.get(0)[1] == 1 && runs.get(1)[1] >= 3)
            runs.remove(0);

        StringBuilder sb = new StringBuilder();
        for (int[] r : runs)
            sb.append((char) ('0' + r[0]));
        return sb.toString();
    }

    private static List<Character> match(String[] shape, int max)
    {
        if (sTable == null)
            sTable = loadTable();
        String key = String.join(" ", shape);
        Character learned = sLearned.get(key);
        List<Entry> found = new ArrayList<Entry>();
        List<Double> costs = new ArrayList<Double>();
        for (Entry e : sTable) {
            if ((e.kind & sLocale) == 0)
                continue;
            double cost = shapeCost(shape, e.strokes);
            if (learned != null && learned == e.code)
                cost -= 1.0;
            // The kind of the last committed character is preferred
            if ((sFirstCandidateType == 3 && (e.kind & (KIND_LOWER | KIND_UPPER)) != 0)
                    || (sFirstCandidateType == 2 && e.kind == KIND_CHINESE))
                cost -= 0.01;
            if (sCapitalFirst != 0 && e.kind == KIND_UPPER)
                cost -= 0.005;
            int at = 0;
            while (at < costs.size() && costs.get(at) <= cost)
                at++;
            found.add(at, e);
            costs.add(at, cost);
        }
        List<Character> result = new ArrayList<Character>();
        for (Entry e : found) {
            if (result.size() >= max)
                break;
            if (!result.contains(e.code))
                result.add(e.code);
        }
        return result;
    }

    /**
     * Strokes aligned in writing order; a missing or extra stroke costs 1. The result is the
     * average cost per stroke.
     */
    private static double shapeCost(String[] a, String[] b)
    {
        int n = a.length, m = b.length;
        double[][] d = new double[n + 1][m + 1];
        for (int i = 0; i <= n; i++)
            d[i][0] = i;
        for (int j = 0; j <= m; j++)
            d[0][j] = j;
        for (int i = 1; i <= n; i++)
            for (int j = 1; j <= m; j++)
                d[i][j] = Math.min(d[i - 1][j - 1] + strokeCost(a[i - 1], b[j - 1]),
                        Math.min(d[i - 1][j], d[i][j - 1]) + 1.0);
        return d[n][m] / Math.max(n, m);
    }

    private static double strokeCost(String a, String b)
    {
        int n = a.length(), m = b.length();
        double[][] d = new double[n + 1][m + 1];
        for (int i = 0; i <= n; i++)
            d[i][0] = i * 0.5;
        for (int j = 0; j <= m; j++)
            d[0][j] = j * 0.5;
        for (int i = 1; i <= n; i++)
            for (int j = 1; j <= m; j++)
                d[i][j] = Math.min(d[i - 1][j - 1] + directionCost(a.charAt(i - 1), b.charAt(j - 1)),
                        Math.min(d[i - 1][j], d[i][j - 1]) + 0.5);
        return d[n][m] / Math.max(n, m);
    }

    private static double directionCost(char a, char b)
    {
        if (a == b)
            return 0;
        if (a == '.' || b == '.') {
            // a dot is a short down-right or down stroke
            char other = (a == '.') ? b : a;
            return (other == '1' || other == '2') ? 0.4 : 1.0;
        }
        int diff = Math.abs(a - b);
        diff = Math.min(diff, 8 - diff);
        switch (diff) {
            case 1: return 0.3;
            case 2: return 0.7;
            default: return 1.0;
        }
    }
}
