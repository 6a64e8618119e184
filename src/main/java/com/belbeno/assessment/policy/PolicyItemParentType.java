package com.belbeno.assessment.policy;

/**
 * Enumerate the concrete parent types of {@link IPolicyItemParent}
 *
 */
public enum PolicyItemParentType
{
    /**
     * These are the values returned by getParentType; PolicyGroup returns GROUP.
     */
    BENCHMARK,
    GROUP
}
