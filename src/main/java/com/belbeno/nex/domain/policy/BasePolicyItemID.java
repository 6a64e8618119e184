/*
 * Ties a rule, group or value ID to its owning PolicyID. The silo is read through that policy ID,
 * and so from its benchmark, and the text form puts the policy's own text in front. The policy ID
 * is required from construction onward; only the JAXB constructor leaves it null until
 * unmarshalling fills the field.
 */
package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the IDs of items (rules, groups, values) of a policy. Equal when of the same class with
 * equal IDs and policy IDs; the item version is not compared. Text form: "<policy>/id[:version]".
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BasePolicyItemID extends BasePolicyObjectID
{
    protected BasePolicyItemID(PolicyID policyID, String id, String version)
    {
        super(id, version);
        // Goes through the setter so that its null check also applies at construction.
        setPolicyID(policyID);
    }

    /**
     * Copy constructor; the policy ID is copied too.
     */
    protected BasePolicyItemID(BasePolicyItemID itemID)
    {
        // Sharing the PolicyID would let setPolicyBenchmarkID or setVersion on one item ID's
        // policy change the other.
        this(new PolicyID(itemID.m_policyID), itemID.getID(), itemID.getVersion());
    }

    /**
     * For JAXB.
     */
    protected BasePolicyItemID()
    {
    }

    public PolicyID getPolicyID()
    {
        return m_policyID;
    }

    /**
     * Changes this ID in place; the given policy ID is kept, not copied.
     */
    public void setPolicyID(PolicyID policyID)
    {
        if (policyID == null)
        {
            throw new IllegalArgumentException("The policy ID cannot be null.");
        }
        m_policyID = policyID;
    }

    @Override
    public SiloID getSiloID()
    {
        return m_policyID.getSiloID();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // An exact class match keeps a rule and a group that have the same ID and policy from
        // being equal.
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        BasePolicyItemID other = (BasePolicyItemID) obj;
        return getID().equals(other.getID()) && m_policyID.equals(other.m_policyID);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so the version stays out of the hash as well.
        return 31 * m_policyID.hashCode() + getID().hashCode();
    }

    @Override
    public String toString()
    {
        return m_policyID + "/" + toIDVersionString();
    }

    @XmlElement(name = "PolicyID")
    private PolicyID m_policyID;
}
