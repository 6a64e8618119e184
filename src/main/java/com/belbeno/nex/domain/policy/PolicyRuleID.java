/*
 * Rule IDs may carry a version for the text form, but BasePolicyItemID compares only class, ID and
 * policy, so two versions of one rule are equal.
 */
package com.belbeno.nex.domain.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Identifies a rule of a policy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyRuleID extends BasePolicyItemID
{
    public PolicyRuleID(PolicyID policyID, String id)
    {
        this(policyID, id, null);
    }

    public PolicyRuleID(PolicyID policyID, String id, String version)
    {
        super(policyID, id, version);
    }

    public PolicyRuleID(PolicyRuleID ruleID)
    {
        super(ruleID);
    }

    /**
     * For JAXB.
     */
    private PolicyRuleID()
    {
    }
}
