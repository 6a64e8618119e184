/*
 * Binds one check element of a CPE dictionary item: href and system come from attributes, and the
 * check ID comes from the element text. Equality and hash cover all three fields and accept nulls,
 * so references to the same check in the same file and language collapse into one set entry or map
 * key.
 */
package com.belbeno.nex.nsc.asset.cpe.xml;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A check of a CPE dictionary item: the check ID (e.g. an OVAL definition ID) in the file at href,
 * written in the language named by system. Value equality: it is a map key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CPECheckRef
{
    public CPECheckRef(String href, String system, String check)
    {
        m_href = href;
        m_system = system;
        m_check = check;
    }

    // For JAXB.
    private CPECheckRef()
    {
    }

    public String getHRef()
    {
        return m_href;
    }

    /**
     * Changing href changes the hash, so set it before the object goes into a hash set or map.
     */
    public void setHRef(String href)
    {
        m_href = href;
    }

    public String getCheck()
    {
        return m_check;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof CPECheckRef))
        {
            return false;
        }
        CPECheckRef other = (CPECheckRef) obj;
        return Objects.equals(m_href, other.m_href) && Objects.equals(m_system, other.m_system)
                && Objects.equals(m_check, other.m_check);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_href, m_system, m_check);
    }

    @Override
    public String toString()
    {
        // Prints only check and href, so two references that differ only in system print alike.
        return m_check + "@" + m_href;
    }

    @XmlAttribute(name = "href")
    private String m_href;
    @XmlAttribute(name = "system")
    private String m_system;
    @XmlValue
    private String m_check;
}
