/*
 * Validated silo identifier with value equality. toString returns the raw ID so it can be joined
 * into keys, and JAXB binds the ID as the element's text.
 */
package com.belbeno.multitenant.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Identifier of a silo (tenant). The ID names the silo's directory and is joined to resource
 * names as "<silo>#name", so it may not be blank nor contain '#', ':', '/' or '\'.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class SiloID
{
    public SiloID(String id)
    {
        // Blank means empty or only whitespace, so "  " is rejected. " a " passes and is stored
        // untrimmed.
        if (id == null || id.trim().isEmpty())
        {
            throw new IllegalArgumentException("The silo ID cannot be null or empty.");
        }
        // Any one of the four characters fails the check, as in "a:b" or "x/y".
        if (id.chars().anyMatch(c -> "#:/\\".indexOf(c) >= 0))
        {
            throw new IllegalArgumentException("Invalid silo ID: " + id);
        }
        m_id = id;
    }

    public String getID()
    {
        return m_id;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SiloID && m_id.equals(((SiloID) obj).m_id);
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }

    /**
     * The ID itself, so "<silo>#name" keys come out the same whether built from the SiloID or its ID.
     */
    @Override
    public String toString()
    {
        return m_id;
    }

    /**
     * For JAXB.
     */
    private SiloID()
    {
    }

    /**
     * JAXB creates the object through the private constructor and fills this field directly, so
     * the checks in the public constructor do not run for unmarshalled IDs.
     */
    @XmlValue
    private String m_id;
}
