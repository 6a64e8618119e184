/*
 * Group IDs are created without a version; equality, hashing and the text form all come from
 * BasePolicyItemID, keyed by class.
 */
package com.belbeno.nex.domain.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Identifies a group of a policy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyGroupID extends BasePolicyItemID
{
    public PolicyGroupID(PolicyID policyID, String id)
    {
        super(policyID, id, null);
    }

    public PolicyGroupID(PolicyGroupID groupID)
    {
        super(groupID);
    }

    /**
     * For JAXB.
     */
    private PolicyGroupID()
    {
    }
}
