/*
 * Stand-in for the device maker's framework class com.htc.util.backup.Version, which is not
 * available on this host: a dotted version number ("1.2.10") compared part by part as numbers;
 * missing parts count as 0 and non-digits separate parts.
 */
package com.htc.util.backup;

public class Version
{
    private final int[] mParts;

    private Version(int[] parts)
    {
        mParts = parts;
    }

    public static Version parse(String text)
    {
        String s = (text == null) ? "" : text.replaceAll("[^0-9]+", ".").replaceAll("^\\.+|\\.+$", "");
        if (s.length() == 0)
            return new Version(new int[] {0});
        String[] p = s.split("\\.");
        int[] parts = new int[p.length];
        for (int i = 0; i < p.length; i++)
            parts[i] = Integer.parseInt(p[i]);
        return new Version(parts);
    }

    public boolean lessEqualThan(Version other)
    {
        int n = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < n; i++)
        {
            int a = (i < mParts.length) ? mParts[i] : 0;
            int b = (i < other.mParts.length) ? other.mParts[i] : 0;
            if (a != b)
                return a < b;
        }
        return true;
    }
}
