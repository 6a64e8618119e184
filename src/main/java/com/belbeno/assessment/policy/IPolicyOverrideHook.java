/*
 * Callback interface that receives a silo ID together with the collection of policy overrides
 * updated for that silo.
 */
package com.belbeno.assessment.policy;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Collection;

public interface IPolicyOverrideHook
{
    void policyOverrideUpdated(SiloID siloID, Collection<BasePolicyOverride> policyOverride);
}
