package com.belbeno.assessment.policy;

import java.util.Collection;

/**
 * Both callbacks take whole batches of overrides and may throw any Exception, which passes
 * straight back to the code that fires the event.
 */
public interface IPolicyRuleOverrideListener 
{
    /**
     * Handles the approved policy rule override event. It is the responsibility of the listening system
     * to ensure that a mapping between the policy rule override and the violations that are submitted by the
     * policy engine can be recorded or disregarded (based on business logic of the listening system).
     *
     * @param policyOverrideExceptions
     *              is the list of policy rule overrides that were just approved.

     * @throws Exception
     */
    void approvedPolicyRuleOverride(Collection<BasePolicyOverride> policyOverrideExceptions) throws Exception;

    /**
     * Handles the removal of a policy override exception. This indicates a policy override has been removed by an administrator.
     *
     * @param policyOverrideExceptions
     *              is the list of policy rule overrides that are to be removed.
     * @throws Exception
     */
    void removedPolicyRuleOverride(Collection<BasePolicyOverride> policyOverrideExceptions) throws Exception;
}
