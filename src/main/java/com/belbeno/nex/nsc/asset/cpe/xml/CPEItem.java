/*
 * Binds one cpe-item element of a CPE dictionary and compares CPE 2.2 URIs component by component.
 * Both isSuperSetOf and matchCPE go through matches, which splits both URIs with components and
 * treats an empty or absent pattern component as a wildcard. The two methods differ only in which
 * side is the pattern. Equality and hash use the name, the deprecation flag and the check list,
 * but not the CPE 2.3 extension.
 */
package com.belbeno.nex.nsc.asset.cpe.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An item of a CPE dictionary: its CPE 2.2 name, whether it is deprecated, its checks and its CPE
 * 2.3 extension. Value equality on name, deprecation and checks: it is a map key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CPEItem
{
    public CPEItem(String name, boolean deprecated, List<CPECheckRef> checkRefs)
    {
        m_name = name;
        m_deprecated = deprecated;
        // A null list becomes an empty one, so equals and hashCode always call methods on a real
        // list.
        m_checkRefs = (checkRefs == null) ? new ArrayList<>() : checkRefs;
    }

    // For JAXB.
    private CPEItem()
    {
        // The JAXB path also starts with an empty list, so an item without check elements has an
        // empty list rather than null.
        m_checkRefs = new ArrayList<>();
    }

    public String getCPEName()
    {
        return m_name;
    }

    /**
     * Returns the live list, not a copy, so changes to it change this item's equality and hash.
     */
    public List<CPECheckRef> getCPECheckRef()
    {
        return m_checkRefs;
    }

    public void setCPE23Item(CPE23Item cpe23Item)
    {
        m_cpe23Item = cpe23Item;
    }

    /**
     * @param cpeName a CPE 2.2 URI
     * @return true if this item's name matches every name that cpeName matches: each of its
     *         components is left out, empty or equal (ignoring case) to that of cpeName. False when
     *         cpeName is not a CPE URI at all, such as a platform specification reference.
     * @throws IllegalArgumentException if cpeName or this item's name is a malformed CPE URI
     */
    public boolean isSuperSetOf(String cpeName)
    {
        // This item's name is the pattern here: "cpe:/a:vendor" is a superset of
        // "cpe:/a:vendor:product:1.0", but not the reverse.
        return matches(m_name, cpeName);
    }

    /**
     * @param cpeName a CPE 2.2 URI, used as a pattern
     * @return true if cpeName matches this item's name: each component of cpeName is left out,
     *         empty or equal (ignoring case) to that of this name. False when cpeName is not a CPE
     *         URI at all.
     * @throws IllegalArgumentException if cpeName or this item's name is a malformed CPE URI
     */
    public boolean matchCPE(String cpeName)
    {
        return matches(cpeName, m_name);
    }

    /**
     * Example: pattern "cpe:/o:microsoft" against name "cpe:/o:microsoft:windows:10" gives
     * components [o, microsoft] and [o, microsoft, windows, 10], both compared components agree,
     * so the result is true. Pattern "cpe:/o::windows" against "cpe:/o:microsoft" skips the empty
     * second component and fails on the third, which is past the end of the name.
     */
    private static boolean matches(String pattern, String name)
    {
        String[] patternComponents = components(pattern);
        String[] nameComponents = components(name);
        if (patternComponents == null || nameComponents == null)
        {
            return false;
        }
        // Only the pattern's components drive the loop, so extra trailing name components are
        // accepted, while a non-empty pattern component past the end of the name fails.
        for (int i = 0; i < patternComponents.length; i++)
        {
            if (!patternComponents[i].isEmpty()
                    && (i >= nameComponents.length || !patternComponents[i].equalsIgnoreCase(nameComponents[i])))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits "cpe:/part:vendor:product:version:update:edition:language" into its (up to seven)
     * components; null if the text does not start with "cpe:/".
     */
    private static String[] components(String cpeName)
    {
        // The prefix test ignores case, so "CPE:/" also counts; anything else, including null, is
        // not a CPE URI and yields null instead of an exception.
        if (cpeName == null || !cpeName.regionMatches(true, 0, CPE_URI_PREFIX, 0, CPE_URI_PREFIX.length()))
        {
            return null;
        }
        // Once the prefix is present, the text must fit CPE_URI or an exception is thrown:
        // "cpe:/x:foo" is rejected because x is not h, o or a.
        if (!CPE_URI.matcher(cpeName).matches())
        {
            throw new IllegalArgumentException("Malformed CPE name: " + cpeName);
        }
        // Limit -1 keeps trailing empty components, so "cpe:/a:b::" gives [a, b, "", ""]. A
        // missing part, as in "cpe:/:vendor", gives ["", vendor], and "cpe:/" alone gives one
        // empty component.
        return cpeName.substring(CPE_URI_PREFIX.length()).split(":", -1);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof CPEItem))
        {
            return false;
        }
        CPEItem other = (CPEItem) obj;
        return m_deprecated == other.m_deprecated && Objects.equals(m_name, other.m_name)
                && m_checkRefs.equals(other.m_checkRefs);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_deprecated, m_checkRefs);
    }

    @Override
    public String toString()
    {
        return m_name;
    }

    private static final String CPE_URI_PREFIX = "cpe:/";
    // Part h, o or a, then up to six components of unreserved or percent-encoded characters.
    private static final Pattern CPE_URI = Pattern.compile("cpe:/[hoa]?(:[\\w.~%-]*){0,6}", Pattern.CASE_INSENSITIVE);

    @XmlAttribute(name = "name")
    private String m_name;
    /**
     * A primitive, so an absent deprecated attribute reads as false.
     */
    @XmlAttribute(name = "deprecated")
    private boolean m_deprecated;
    @XmlElement(name = "check")
    private List<CPECheckRef> m_checkRefs;
    /**
     * Not part of equals or hashCode, so items that differ only here are equal.
     */
    @XmlElement(name = "cpe23-item")
    private CPE23Item m_cpe23Item;
}
