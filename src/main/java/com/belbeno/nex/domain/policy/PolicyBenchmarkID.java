/*
 * Keys a benchmark by ID, version and silo, and turns it into the text, file and resource names
 * used for it. parsePolicyBenchmarkID reads back what toString writes, and ORDER gives the sort
 * order that compareTo exposes.
 */
package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Identifies a benchmark by ID, version and silo (null for global). Unlike the other policy IDs the
 * version is part of the identity: each benchmark version is separate content. Text form:
 * "[silo#]id[:version]".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyBenchmarkID extends BasePolicyObjectID implements Comparable<PolicyBenchmarkID>
{
    public PolicyBenchmarkID(String id, String version, SiloID siloID)
    {
        super(id, version);
        m_siloID = siloID;
    }

    /**
     * Inverse of toString.
     *
     * @throws IllegalArgumentException if the text is not a benchmark ID.
     */
    public static PolicyBenchmarkID parsePolicyBenchmarkID(String text)
    {
        // '/' is escaped in every part, so a raw '/' means the text is a PolicyID or item ID, and
        // it is rejected.
        if (text == null || text.indexOf('/') >= 0)
        {
            throw new IllegalArgumentException("Invalid policy benchmark ID: " + text);
        }
        SiloID siloID = null;
        // The first '#' ends the silo part, since '#' is escaped inside both silo and ID; for
        // example, "s1#cis:2" gives silo s1, ID "cis" and version "2".
        int hash = text.indexOf('#');
        if (hash >= 0)
        {
            siloID = new SiloID(unescape(text.substring(0, hash)));
            text = text.substring(hash + 1);
        }
        String[] idVersion = parseIDVersion(text);
        return new PolicyBenchmarkID(idVersion[0], idVersion[1], siloID);
    }

    @Override
    public SiloID getSiloID()
    {
        return m_siloID;
    }

    /**
     * Name usable as a file or directory name (content folder, PCK jar, archive name): "id-version"
     * with every character other than letters, digits, '.', '_' and '-' replaced by '_'.
     */
    public String getSafeFileName()
    {
        String name = getVersion() == null ? getID() : getID() + "-" + getVersion();
        // For example, ID "CIS Win" with version "1.0" gives "CIS_Win-1.0".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Name of the benchmark's PCK jar resource. Under a global category (built-in content) it is
     * "<category>-<version without letters>"; without a category or under a silo category (custom
     * content) it is the safe file name, prefixed "<silo>#" for a silo benchmark.
     */
    public String getResourceName(PolicyCategoryID categoryID)
    {
        if (categoryID != null && categoryID.getSiloID() == null)
        {
            // Letters are stripped from the version: category "Win" with version "v2.1" gives
            // "Win-2.1", and a null version leaves a trailing '-'.
            String version = getVersion() == null ? "" : getVersion().replaceAll("[a-zA-Z]", "");
            return categoryID + "-" + version;
        }
        // The silo prefix keeps same-named custom benchmarks of different silos apart.
        return m_siloID == null ? getSafeFileName() : m_siloID + "#" + getSafeFileName();
    }

    @Override
    public int compareTo(PolicyBenchmarkID other)
    {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof PolicyBenchmarkID))
        {
            return false;
        }
        PolicyBenchmarkID other = (PolicyBenchmarkID) obj;
        return getID().equals(other.getID()) && Objects.equals(getVersion(), other.getVersion())
                && Objects.equals(m_siloID, other.m_siloID);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getID(), getVersion(), m_siloID);
    }

    @Override
    public String toString()
    {
        // The silo ID is escaped like the other parts so that parsePolicyBenchmarkID can rely on
        // the first raw '#'.
        return (m_siloID == null ? "" : escape(m_siloID.getID(), SPECIAL) + "#") + toIDVersionString();
    }

    /**
     * For JAXB.
     */
    private PolicyBenchmarkID()
    {
    }

    /**
     * Orders by ID, then version, then silo ID, with a null version or silo first, so a global
     * benchmark sorts before silo copies with the same ID and version.
     */
    private static final Comparator<PolicyBenchmarkID> ORDER = Comparator
            .comparing(PolicyBenchmarkID::getID)
            .thenComparing(PolicyBenchmarkID::getVersion, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(id -> id.m_siloID == null ? null : id.m_siloID.getID(), Comparator.nullsFirst(Comparator.naturalOrder()));

    @XmlAttribute(name = "silo")
    private SiloID m_siloID;
}
