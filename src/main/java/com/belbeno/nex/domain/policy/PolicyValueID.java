/*
 * Value IDs may carry a version for the text form, but equality and hashing come from
 * BasePolicyItemID and ignore it; the copy constructor also copies the policy ID.
 */
package com.belbeno.nex.domain.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Identifies a value of a policy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyValueID extends BasePolicyItemID
{
    public PolicyValueID(PolicyID policyID, String id)
    {
        this(policyID, id, null);
    }

    public PolicyValueID(PolicyID policyID, String id, String version)
    {
        super(policyID, id, version);
    }

    public PolicyValueID(PolicyValueID valueID)
    {
        super(valueID);
    }

    /**
     * For JAXB.
     */
    private PolicyValueID()
    {
    }
}
