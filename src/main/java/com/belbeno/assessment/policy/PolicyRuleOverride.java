/*
 * Records an override of one policy rule's result: the rule ID, the submitting user, the old and
 * new result types and a remark. Its scope is derived from whether an asset ID is set.
 */
package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.system.user.User;

public class PolicyRuleOverride extends BasePolicyOverride
{
    public PolicyRuleOverride()
    {
    }

    /**
     * A null rule ID throws. The user, result types and remark are handed to init.
     */
    public PolicyRuleOverride(PolicyRuleID policyRuleID, User submittedUser, PolicyCheckResultType oldResultType,
                              PolicyCheckResultType newResultType, String remark)
    {
        if(policyRuleID == null)
            throw new IllegalArgumentException("Policy rule ID cannot be null.");

        m_policyRuleID = policyRuleID;

        init(submittedUser, oldResultType, newResultType, remark);
    }

    @Override
    public VulnerabilityExceptionScope getScope()
    {
        // No asset ID means the override covers every device; any asset ID limits it to that one
        // device.
        return getAssetID() == null ? VulnerabilityExceptionScope.ALL_DEVICE : VulnerabilityExceptionScope.SINGLE_DEVICE;
    }
}
