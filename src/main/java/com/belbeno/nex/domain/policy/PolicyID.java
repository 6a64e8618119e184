/*
 * Links a policy to its PolicyBenchmarkID, taking its silo from the benchmark and putting the
 * benchmark's text in front of its own. parsePolicyID splits that text at the single raw '/' and
 * hands each side to the matching parser.
 */
package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Identifies a policy (an XCCDF profile) within its benchmark. Equal when the benchmark IDs and the
 * policy IDs are equal; the policy version is not compared. Text form: "<benchmark>/id[:version]".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyID extends BasePolicyObjectID
{
    public PolicyID(PolicyBenchmarkID policyBenchmarkID, String id, String version)
    {
        super(id, version);
        // super runs first, so a null or empty ID is reported before a null benchmark.
        if (policyBenchmarkID == null)
        {
            throw new IllegalArgumentException("The policy benchmark ID cannot be null.");
        }
        m_policyBenchmarkID = policyBenchmarkID;
    }

    /**
     * Copy constructor; the benchmark ID is copied too.
     */
    public PolicyID(PolicyID policyID)
    {
        // A new benchmark ID is built rather than shared, so setVersion on one copy's benchmark
        // does not change the other's identity.
        this(new PolicyBenchmarkID(policyID.m_policyBenchmarkID.getID(), policyID.m_policyBenchmarkID.getVersion(),
                policyID.m_policyBenchmarkID.getSiloID()), policyID.getID(), policyID.getVersion());
    }

    /**
     * Inverse of toString.
     *
     * @throws IllegalArgumentException if the text is not a policy ID.
     */
    public static PolicyID parsePolicyID(String text)
    {
        int slash = text == null ? -1 : text.indexOf('/');
        // Exactly one raw '/' is allowed because every part escapes '/'. For example,
        // "s1#cis:2/prof:1" gives benchmark "s1#cis:2" and policy "prof" with version "1".
        if (slash < 0 || text.indexOf('/', slash + 1) >= 0)
        {
            throw new IllegalArgumentException("Invalid policy ID: " + text);
        }
        String[] idVersion = parseIDVersion(text.substring(slash + 1));
        return new PolicyID(PolicyBenchmarkID.parsePolicyBenchmarkID(text.substring(0, slash)), idVersion[0], idVersion[1]);
    }

    public PolicyBenchmarkID getPolicyBenchmarkID()
    {
        return m_policyBenchmarkID;
    }

    /**
     * Changes this ID in place.
     */
    public void setPolicyBenchmarkID(PolicyBenchmarkID policyBenchmarkID)
    {
        if (policyBenchmarkID == null)
        {
            throw new IllegalArgumentException("The policy benchmark ID cannot be null.");
        }
        m_policyBenchmarkID = policyBenchmarkID;
    }

    @Override
    public SiloID getSiloID()
    {
        return m_policyBenchmarkID.getSiloID();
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
        PolicyID other = (PolicyID) obj;
        // The benchmark comparison includes the benchmark version, so the same profile in two
        // benchmark versions gives unequal IDs.
        return getID().equals(other.getID()) && m_policyBenchmarkID.equals(other.m_policyBenchmarkID);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals; the policy's own version is left out of both.
        return 31 * m_policyBenchmarkID.hashCode() + getID().hashCode();
    }

    @Override
    public String toString()
    {
        return m_policyBenchmarkID + "/" + toIDVersionString();
    }

    /**
     * For JAXB.
     */
    private PolicyID()
    {
    }

    @XmlElement(name = "PolicyBenchmarkID")
    private PolicyBenchmarkID m_policyBenchmarkID;
}
