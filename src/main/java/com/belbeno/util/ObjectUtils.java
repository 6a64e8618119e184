/*
 * Static helpers that compare values that may be null, without throwing.
 */
package com.belbeno.util;

import java.util.Objects;

/**
 * Null-tolerant comparisons.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or they are equal.
     */
    public static boolean equalsOrNull(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * True when both are null or they hold the same characters.
     */
    public static boolean contentEqualsOrNull(CharSequence a, CharSequence b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        // Compares characters across CharSequence types: a String and a StringBuilder that both
        // hold "ab" are equal here, unlike with equals.
        return a.toString().contentEquals(b);
    }
}
