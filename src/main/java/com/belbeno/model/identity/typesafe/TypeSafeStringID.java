package com.belbeno.model.identity.typesafe;

import java.util.Objects;

/**
 * Base of identifiers that wrap a string. IDs are equal when they are of the same class and hold
 * equal strings.
 */
public class TypeSafeStringID
{
    public TypeSafeStringID(String ID)
    {
        m_id = ID;
    }

    public String getID()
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
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        return Objects.equals(m_id, ((TypeSafeStringID) obj).m_id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_id);
    }

    @Override
    public String toString()
    {
        return m_id;
    }

    private final String m_id;
}
