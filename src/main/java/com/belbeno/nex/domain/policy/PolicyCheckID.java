/*
 * Keys a policy check by its PolicySource, the check's name within it and an optional silo, or
 * leaves the name out to mean every check of the source. The constructors reduce the qualified
 * path to that name, convertPolicyCheckID reads back toString when given the silo separately, and
 * getRelativeID and getQualifiedID rebuild paths through PolicySource.resolve. setPolicySource and
 * setSiloID change equality and hashing in place, so an ID must not be changed while it is a key
 * in a hash collection.
 */
package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Identifies a policy check: the source (archive and relative path) holding it, the check's ID in
 * that source and the silo (null for global). The ID is the PCK's name: the last element of the
 * qualified ID "<archive>/<relative path>/<id>", with ':' replaced by '-'. A check without an ID
 * stands for every check of its source ("check all"). Equal when source, ID and silo are equal;
 * the check system is not compared. Text form (the silo is given separately to
 * convertPolicyCheckID): "<archive>:<relative path>/<id>", or ".../*" for check all; '%', ':'
 * and '/' in the archive and '%', '/' and '*' in the ID are escaped as %XX.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyCheckID implements Comparable<PolicyCheckID>
{
    public PolicyCheckID(PolicySource source, String qualifiedID, SiloID siloID)
    {
        this(source, qualifiedID, siloID, null);
    }

    /**
     * @param qualifiedID the check's path in the source ("<source full path>/<id>"); its last element
     *            is taken as the ID.
     */
    public PolicyCheckID(PolicySource source, String qualifiedID, SiloID siloID, String system)
    {
        if (source == null || qualifiedID == null)
        {
            throw new IllegalArgumentException("The policy source and check ID cannot be null.");
        }
        // For example, "cis/xccdf/rule:1" gives ID "rule-1"; a path ending in '/' leaves an empty
        // ID, which is rejected.
        String id = qualifiedID.substring(qualifiedID.lastIndexOf('/') + 1).replace(':', '-');
        if (id.isEmpty())
        {
            throw new IllegalArgumentException("Invalid policy check ID: " + qualifiedID);
        }
        m_source = source;
        m_id = id;
        m_siloID = siloID;
        m_system = system;
    }

    /**
     * A check-all ID: every check of the source.
     *
     * @throws IllegalArgumentException if the scope does not match the silo (SILO needs a silo ID,
     *             GLOBAL none).
     */
    public PolicyCheckID(MultiTenancyScope scope, PolicySource source, SiloID siloID, String system)
    {
        if (scope == null || source == null)
        {
            throw new IllegalArgumentException("The scope and policy source cannot be null.");
        }
        if ((scope == MultiTenancyScope.SILO) != (siloID != null))
        {
            throw new IllegalArgumentException("The silo ID " + siloID + " does not match the scope " + scope);
        }
        // m_id stays null here, which is exactly what isCheckAll tests.
        m_source = source;
        m_siloID = siloID;
        m_system = system;
    }

    /**
     * Copy constructor; the source is copied too.
     */
    public PolicyCheckID(PolicyCheckID policyCheckID)
    {
        // The source is copied so that setArchiveName on the original's source does not change the
        // copy.
        m_source = new PolicySource(policyCheckID.m_source);
        m_id = policyCheckID.m_id;
        m_siloID = policyCheckID.m_siloID;
        m_system = policyCheckID.m_system;
    }

    /**
     * Inverse of toString.
     *
     * @throws IllegalArgumentException if the text is not a policy check ID.
     */
    public static PolicyCheckID convertPolicyCheckID(String text, SiloID siloID)
    {
        // Uses the first ':' because the archive escapes ':', and the last '/' because the ID
        // escapes '/'. Text with no '/' after the colon is rejected.
        int colon = text == null ? -1 : text.indexOf(':');
        int slash = text == null ? -1 : text.lastIndexOf('/');
        if (colon < 0 || slash < colon)
        {
            throw new IllegalArgumentException("Invalid policy check ID: " + text);
        }
        // For example, "arc%3A1:rules/r1" gives archive "arc:1", relative path "rules" and ID
        // "r1". The relative path is taken as written, matching toString, which does not escape
        // it.
        String archive = BasePolicyObjectID.unescape(text.substring(0, colon));
        PolicySource source = PolicySource.valueOf(archive, text.substring(colon + 1, slash));
        String id = text.substring(slash + 1);
        // An escaped '*' reads as "%2A", so only a lone unescaped '*' means check all.
        if (CHECK_ALL.equals(id))
        {
            // The scope is derived from whether a silo was given, so the constructor's scope check
            // always passes.
            return new PolicyCheckID(siloID == null ? MultiTenancyScope.GLOBAL : MultiTenancyScope.SILO, source, siloID, null);
        }
        // The check system is not part of the text, so a parsed ID has a null system.
        return new PolicyCheckID(source, BasePolicyObjectID.unescape(id), siloID);
    }

    /**
     * @return the check's ID in its source, null for a check-all ID.
     */
    public String getID()
    {
        return m_id;
    }

    /**
     * @return "<relative path>/<id>", the check's path within its archive (the relative path for a
     *         check-all ID).
     */
    public String getRelativeID()
    {
        // For a check-all ID, resolve drops the null ID and returns the relative path alone; an
        // empty relative path gives just the ID.
        return PolicySource.resolve(m_source.getRelativePath(), m_id);
    }

    /**
     * @return "<archive>/<relative path>/<id>" (the source's full path for a check-all ID).
     */
    public String getQualifiedID()
    {
        return PolicySource.resolve(m_source.getFullPath(), m_id);
    }

    public String getSystem()
    {
        return m_system;
    }

    public boolean isCheckAll()
    {
        return m_id == null;
    }

    public PolicySource getPolicySource()
    {
        return m_source;
    }

    /**
     * Changes this ID in place.
     */
    public void setPolicySource(PolicySource source)
    {
        if (source == null)
        {
            throw new IllegalArgumentException("The policy source cannot be null.");
        }
        m_source = source;
    }

    public SiloID getSiloID()
    {
        return m_siloID;
    }

    /**
     * Changes this ID in place.
     */
    public void setSiloID(SiloID siloID)
    {
        m_siloID = siloID;
    }

    public MultiTenancyScope getScope()
    {
        return m_siloID == null ? MultiTenancyScope.GLOBAL : MultiTenancyScope.SILO;
    }

    @Override
    public int compareTo(PolicyCheckID other)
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
        if (!(obj instanceof PolicyCheckID))
        {
            return false;
        }
        PolicyCheckID other = (PolicyCheckID) obj;
        return m_source.equals(other.m_source) && Objects.equals(m_id, other.m_id) && Objects.equals(m_siloID, other.m_siloID);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_source, m_id, m_siloID);
    }

    @Override
    public String toString()
    {
        return BasePolicyObjectID.escape(m_source.getArchiveName(), ":/") + ":" + m_source.getRelativePath() + "/"
                + (m_id == null ? CHECK_ALL : BasePolicyObjectID.escape(m_id, "/*"));
    }

    /**
     * For JAXB.
     */
    private PolicyCheckID()
    {
    }

    private static final String CHECK_ALL = "*";

    private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * Orders by archive, relative path, ID with check-all first, then silo ID with global first;
     * like equals, it leaves out the system.
     */
    private static final Comparator<PolicyCheckID> ORDER = Comparator
            .comparing((PolicyCheckID id) -> id.m_source.getArchiveName())
            .thenComparing(id -> id.m_source.getRelativePath())
            .thenComparing(id -> id.m_id, NULLS_FIRST)
            .thenComparing(id -> id.m_siloID == null ? null : id.m_siloID.getID(), NULLS_FIRST);

    @XmlElement(name = "source")
    private PolicySource m_source;

    @XmlAttribute(name = "id")
    private String m_id;

    @XmlAttribute(name = "silo")
    private SiloID m_siloID;

    @XmlAttribute(name = "system")
    private String m_system;
}
