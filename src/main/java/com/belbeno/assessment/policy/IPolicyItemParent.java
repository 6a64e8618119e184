package com.belbeno.assessment.policy;

/**
 * The {@code IPolicyItemParent} interface indicates that this class is a member of algebra for a given type of policy object. It requires that
 * a logical constant be returned from {@link #getParentType()} which is associated with a specific type of policy object.
 */
public interface IPolicyItemParent
{
    /**
     * @return the policy object parent type of this object. This value cannot be null.
     */
    PolicyItemParentType getParentType();
}
