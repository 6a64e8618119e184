package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyObjectID;

/**
 * Implemented by any class which will be crawling individual policy items.
 */
public interface IPolicyChangeWalker
{

    /**
     * Notifies this class that the passed-in {@code policyObject} is a new policy object that has been loaded.
     *
     * @param policyObject
     *            is the newly loaded policy object to report.
     *
     * @param <S>
     *            is the type of policy object class being reported.
     */
    <S extends BasePolicyObjectID> void newPolicyObject(BasePolicyObject<S> policyObject);

    /**
     * Notifies this class that a policy object has been removed.
     *
     * @param policyObject
     *            is the policy object that has been removed This value cannot be null.
     *
     * @param <S>
     *            identifier class type. it must be a sub-class of {@link BasePolicyObjectID}.
     */
    <S extends BasePolicyObjectID> void removePolicyObject(BasePolicyObject<S> policyObject);

    /**
     * Notifies this class that the given {@code newObject} policy object has changed from its corresponding
     * {@code oldObject} policy object.
     *
     * @param oldObject
     *            is the corresponding object from the old policy object being updated. This value cannot be null.
     * @param newObject
     *            is the new object from the most recently loaded policy object. This value cannot be null.
     *
     * @param <S>
     *            identifier class type. it must be a sub-class of {@link BasePolicyObjectID}.
     */
    <S extends BasePolicyObjectID> void changedPolicyObject(BasePolicyObject<?> oldObject, BasePolicyObject<S> newObject);

    /**
     * Notifies this class that the reference policy object maps requires updating. This is performed
     * after the walker has inspected each of the policy objects in a given policy and has recorded changes
     * using the {@link #newPolicyObject(BasePolicyObject)} ,  {@link #changedPolicyObject(BasePolicyObject, BasePolicyObject)},
     * and {@link #removePolicyObject(BasePolicyObject)} methods.
     */
    void updatePolicyObjects();
}
