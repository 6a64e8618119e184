/*
 * Holds two values, either possibly null, and compares them with Objects.equals. Pairs with equal
 * parts are therefore equal and hash alike, which makes them usable as map keys, and toString
 * prints them as "(a, b)".
 */
package com.belbeno.lang;

import java.util.Objects;

/**
 * An immutable pair of values with value equality, usable as a map key.
 */
public class Pair<A, B> {

    private final A m_a;
    private final B m_b;

    public Pair(A a, B b) {
        m_a = a;
        m_b = b;
    }

    public A getA() {
        return m_a;
    }

    public B getB() {
        return m_b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the test is instanceof, a Pair also equals an instance of a Pair subclass that
        // holds equal values.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(m_a, p.m_a) && Objects.equals(m_b, p.m_b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_a, m_b);
    }

    @Override
    public String toString() {
        return "(" + m_a + ", " + m_b + ")";
    }
}
