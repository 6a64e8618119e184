/*
 * Orders version components part by part; each part is turned into text and walked run by run, so
 * the Integer, BigInteger and String parts that Version produces compare under one scheme.
 */
package com.belbeno.fingerprint;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One component of a version, made of ordered parts such as {15, 1, "2a"}. Parts of any type are
 * compared by their text, digit runs as numbers and other runs case-insensitively, so
 * 9 < "10" and 4 < "4a"; a run of digits sorts before a run of letters.
 */
@SuppressWarnings("rawtypes")
public class VersionComponent implements Comparable<VersionComponent>
{
    public VersionComponent(Comparable[] parts)
    {
        // The array is copied, so later changes to the caller's array do not alter this component;
        // the part objects themselves are shared.
        m_parts = parts.clone();
    }

    /**
     * Compares part by part; when one component is a prefix of the other, the shorter sorts first.
     */
    @Override
    public int compareTo(VersionComponent other)
    {
        int count = Math.min(m_parts.length, other.m_parts.length);
        for (int i = 0; i < count; i++)
        {
            // String.valueOf turns each part to text, so an Integer 10 and a String "10" compare
            // equal.
            int ret = comparePart(String.valueOf(m_parts[i]), String.valueOf(other.m_parts[i]));
            if (ret != 0)
                return ret;
        }
        // The length difference is returned as is, so callers must read only its sign: {1, 2}
        // against {1, 2, 0, 0} gives -2.
        return m_parts.length - other.m_parts.length;
    }

    private static int comparePart(String a, String b)
    {
        Matcher ma = RUN.matcher(a);
        Matcher mb = RUN.matcher(b);
        while (true)
        {
            boolean foundA = ma.find();
            boolean foundB = mb.find();
            // When one text runs out of runs first it sorts lower: "rc" against "rc1" gives
            // Boolean.compare(false, true), which is -1.
            if (!foundA || !foundB)
                return Boolean.compare(foundA, foundB);
            // Two digit runs compare as BigInteger, so "02" equals "2" and no length can overflow;
            // any other pair compares as text ignoring case, so "RC" equals "rc".
            int ret = ma.group(1) != null && mb.group(1) != null
                    ? new BigInteger(ma.group(1)).compareTo(new BigInteger(mb.group(1)))
                    : ma.group().compareToIgnoreCase(mb.group());
            if (ret != 0)
                return ret;
        }
    }

    @Override
    public String toString()
    {
        return java.util.Arrays.toString(m_parts);
    }

    private static final Pattern RUN = Pattern.compile("(\\d+)|\\D+");
    private final Comparable[] m_parts;
}
