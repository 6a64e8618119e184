/*
 * Wraps an ID value so that IDs of different kinds cannot be mixed. equals requires the exact same
 * class, so a PolicyRuleCheckID "x" and a TypeSafeStringID "x" are not equal even though they hash
 * alike.
 */
package com.belbeno.model.identity.typesafe;

import java.util.Objects;

/**
 * Base of identifiers that wrap a value; IDs are equal when they are of the same class and hold
 * equal values.
 */
public class TypeSafeID<T>
{
    public TypeSafeID(T ID)
    {
        m_id = ID;
    }

    public T getID()
    {
        return m_id;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps equals symmetric between a class
        // and its subclasses. A null ID equals another null ID of the same class.
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        return Objects.equals(m_id, ((TypeSafeID<?>) obj).m_id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_id);
    }

    @Override
    public String toString()
    {
        return String.valueOf(m_id);
    }

    private final T m_id;
}
