/*
 * Turns a version string into an array of VersionComponent objects that compare component by
 * component; the class has only static members and cannot be instantiated.
 */
package com.belbeno.fingerprint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version
{
    /**
     * Splits a version string at separators (any character that is neither letter nor digit) into
     * components, each holding its digit runs as numbers and letter runs as text: "12.2b-3" gives
     * {12}, {2, "b"}, {3}.
     */
    @SuppressWarnings("rawtypes")
    public static VersionComponent[] makeVersionParts(String version)
    {
        ArrayList<VersionComponent> components = new ArrayList<>();
        // \p{Alnum} is ASCII-only in Java regex by default, so non-ASCII letters also act as
        // separators; a leading separator yields an empty first piece, such as ".1" giving "" and
        // "1", which is skipped.
        for (String piece : version.split("[^\\p{Alnum}]+"))
        {
            if (piece.isEmpty())
                continue;
            ArrayList<Comparable> parts = new ArrayList<>();
            Matcher matcher = RUN.matcher(piece);
            while (matcher.find())
            {
                String run = matcher.group();
                // Runs of at most 9 digits always fit an int; longer ones become BigInteger, so
                // "12345678901" does not overflow. Leading zeros are lost: "007" becomes 7.
                parts.add(matcher.group(1) == null ? run : run.length() < 10 ? (Comparable)Integer.valueOf(run) : new BigInteger(run));
            }
            components.add(new VersionComponent(parts.toArray(new Comparable[0])));
        }
        return components.toArray(new VersionComponent[0]);
    }

    private Version()
    {
    }

    private static final Pattern RUN = Pattern.compile("(\\d+)|\\D+");
}
