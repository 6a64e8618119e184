/*
 * Callback interface that is handed a policy's ID whenever that policy is deleted or updated.
 */
package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyID;

public interface IPolicyEventHook
{
    void policyDeleted(PolicyID id);

    void policyUpdated(PolicyID id);
}
