/*
 * Holds the ID and optional version shared by every policy identifier, plus the escaping used to
 * build and parse their text forms. Subclasses supply getSiloID, from which isGlobal and getScope
 * follow. They build their text around toIDVersionString, and their parse methods split off their
 * own prefixes and hand the rest to parseIDVersion. escape and unescape are inverses, so a
 * separator inside an ID never reaches the text raw, and the first raw separator found while
 * parsing is always a real one.
 */
package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the policy object identifiers: an ID plus an optional version. The version is an
 * attribute of the object, not part of its identity, except for benchmarks (see PolicyBenchmarkID).
 * The silo comes from the enclosing benchmark; no silo means a global object. toString is the
 * canonical text form; parts in it are escaped with %XX so separators stay unambiguous.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BasePolicyObjectID
{
    protected BasePolicyObjectID(String id, String version)
    {
        // An ID is required; the version may be null, in which case toIDVersionString leaves off
        // the ':' part.
        if (id == null || id.isEmpty())
        {
            throw new IllegalArgumentException("The ID cannot be null or empty.");
        }
        m_id = id;
        m_version = version;
    }

    /**
     * For JAXB.
     */
    protected BasePolicyObjectID()
    {
    }

    public String getID()
    {
        return m_id;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    /**
     * @return the silo owning the object, null for a global (or built-in) object.
     */
    public abstract SiloID getSiloID();

    public boolean isGlobal()
    {
        return getSiloID() == null;
    }

    public MultiTenancyScope getScope()
    {
        return isGlobal() ? MultiTenancyScope.GLOBAL : MultiTenancyScope.SILO;
    }

    /**
     * The text "id" or "id:version", escaped.
     */
    protected String toIDVersionString()
    {
        // For example, ID "a:b" with version "1" yields "a%3Ab:1".
        return escape(m_id, SPECIAL) + (m_version == null ? "" : ":" + escape(m_version, SPECIAL));
    }

    /**
     * Writes '%' and each character of special as %XX.
     */
    static String escape(String text, String special)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            // '%' is always escaped so that unescape can read every '%' as the start of an escape.
            // All these characters are ASCII, so %02X always gives exactly two hex digits.
            if (c == '%' || special.indexOf(c) >= 0)
            {
                sb.append(String.format("%%%02X", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Inverse of escape.
     *
     * @throws IllegalArgumentException on a malformed escape.
     */
    static String unescape(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '%')
            {
                // Two characters must follow the '%'. A non-hex pair makes Integer.parseInt throw
                // NumberFormatException, which is also an IllegalArgumentException.
                if (i + 2 >= text.length())
                {
                    throw new IllegalArgumentException("Malformed escape in: " + text);
                }
                sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits "id[:version]" (escaped) into the unescaped ID and version (null when absent).
     */
    static String[] parseIDVersion(String text)
    {
        // The first ':' is the separator because escaped IDs contain none; "id:" gives an empty
        // version, not null.
        int colon = text.indexOf(':');
        if (colon < 0)
        {
            return new String[] { unescape(text), null };
        }
        return new String[] { unescape(text.substring(0, colon)), unescape(text.substring(colon + 1)) };
    }

    /**
     * Characters that separate the parts of an ID's text form.
     */
    static final String SPECIAL = "#/:";

    @XmlAttribute(name = "id")
    private String m_id;

    @XmlAttribute(name = "version")
    private String m_version;
}
