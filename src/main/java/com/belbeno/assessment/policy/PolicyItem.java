package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyID;

import javax.xml.bind.annotation.XmlTransient;

/**
 *
 * Policy items are typically logical containers for other policy information.
 * Policy groups and policy rules are good examples. Values more closely represent
 * what the data model thinks of as ultimate atoms of the information.
 *
 * PolicyItems allow, by default, for grouping values (i.e., hiding the details of the values)
 * versus directly exposing a value against it's input optional parameter.
 *
 *
 */
public abstract class PolicyItem<T extends BasePolicyItemID> extends BasePolicyObject<T>
{
    /**
     * Enumeration of the three different types of policy items.
     */
    public enum PolicyItemType
    {
        /**
         * PolicyGroup switches over these three constants. An added constant makes the copy
         * constructor throw, and it is left out of the type maps elsewhere.
         */
        RULE,
        GROUP,
        VALUE,
    }

    /**
     * Construct an instance of PolicyItem
     *
     * @param policy      The policy this item belongs to. This item cannot
     *                    be null.
     * @param parentItem  The current item's parent item.
     *                    This item cannot be null.
     *
     */
    public PolicyItem(Policy policy, IPolicyItemParent parentItem)
    {
        if (policy == null)
        {
            throw new IllegalArgumentException("Policy cannot be null.");
        }

        // Assigned directly rather than through setPolicy, which would also write the policy ID
        // into the typed ID via getTypedID().
        m_policy = policy;

        setParentItem(parentItem);
    }

    /**
     * Get the policy instance that the current item belongs to.
     *
     * @return  The policy instance that owns the current item.
     *
     * @see   #setPolicyID(com.belbeno.nex.domain.policy.PolicyID)
     */
    @XmlTransient
    public Policy getPolicy()
    {
        return m_policy;
    }

    /**
     * Set the parent item of this policy item.
     *
     * @param parentItem the new parent of this policy item, cannot be null
     *
     * @exception IllegalArgumentException this exception is thrown if the input argument is null
     * @exception IllegalStateException this exception is thrown if a parent is set to itself
     */
    public void setParentItem(IPolicyItemParent parentItem)
    {
        if (parentItem == null)
        {
            throw new IllegalArgumentException("Parent item cannot be null.");
        }

        // Only a direct self-reference is rejected.
        if (parentItem == this)
        {
            throw new IllegalStateException("Parent item cannot be a parent of itself (" + getID() + ").");
        }

        m_parentItem = parentItem;
    }

    /**
     * Get the parent item of this instance.
     *
     * @return    The parent item.
     *
     * @see   #setParentItem(IPolicyItemParent)
     */
    @XmlTransient
    public IPolicyItemParent getParentItem()
    {
        return m_parentItem;
    }

    /**
     * Set the hidden information to indicate if this policy or subset of a policy is hidden
     *
     * @param hidden whether to mark this group, rule, or value collection hidden - true or false
     */
    public void setHidden(boolean hidden)
    {
        m_hidden = hidden;
    }

    /**
     * Get the hidden information to indicate if this policy or subset of a policy is hidden
     *
     * @return  true if the current item or subset of the policy is hidden, false otherwise
     */
    @XmlTransient
    public boolean isHidden()
    {
        return m_hidden;
    }

    /**
     * Get the item type specific implementation method.
     *
     * @return  The policy enumeration corresponding to the item.  Never returns null.
     */
    public abstract PolicyItemType getItemType();

    /**
     * Find any differences between this instance and the input argument.  Will only
     * compare the high-level fields of this class ignoring any of its children.
     *
     * @param basePolicyObj   A sub-class implementation of a {@link BasePolicyObject}
     *                        instance to compare.
     *
     * @return    True if there are one or more differences between this instance and the
     *            input argument, false otherwise.
     */
    @Override
    public boolean hasDifferences(BasePolicyObject<? extends BasePolicyObjectID> basePolicyObj)
    {
        if (basePolicyObj == null)
        {
            throw new IllegalArgumentException("The base policy object parameter cannot be null");
        }

        // Compares only the base fields and the hidden flag; the parent and the children are not
        // compared. An argument that is not a PolicyItem throws instead of counting as a
        // difference.
        if (basePolicyObj instanceof PolicyItem<?>)
        {
            PolicyItem<? extends BasePolicyItemID>  policyItem = (PolicyItem<? extends BasePolicyItemID>)basePolicyObj;

            //if high level fields in BasePolicyObject differ, return true (there are differences)
            return (super.hasDifferences(basePolicyObj)
                || (m_hidden != policyItem.isHidden()));
        }
        else
        {
            throw new IllegalArgumentException("Can only compare for differences of type PolicyItem");
        }
    }

    /**
     * Get the ID of this object.
     *
     * @return  The identifier is specific for this instance.
     *          The object cannot be null.
     */
    @Override
    public T getTypedID()
    {
        // This is an unchecked cast. It holds only if the subclass stored an ID of type T.
        return (T)super.getTypedID();
    }

    /**
     * Associate this instance to a different policy by setting both the policy ID and the policy instance.
     *
     * @param policy the policy to associate
     */
    void setPolicy(Policy policy)
    {
        // The reference must be set before setPolicyID, because setPolicyID rejects an ID that
        // differs from the held policy.
        this.m_policy = policy;
        setPolicyID(policy.getTypedID());
    }

    /**
     * Set the policy ID.
     *
     * All policy items must have the same policy ID, fix data model state if needed
     *
     * @param policyID The identifier for the policy instance this object is
     *                 associated with.
     *
     * @throws IllegalArgumentException when the policyID parameter is null
     *
     * @see com.belbeno.nex.domain.policy.BasePolicyItemID
     */
    void setPolicyID(PolicyID policyID)
    {
        if (policyID == null)
        {
            throw new IllegalArgumentException("The policy ID parameter cannot be null");
        }

        // An item with no policy reference accepts any non-null ID.
        if(m_policy != null && !m_policy.getTypedID().equals(policyID))
        {
            throw new IllegalArgumentException("Cannot set the policy ID to an ID different from internal policy reference, call setPolicy");
        }

        // This changes the typed ID object in place.
        getTypedID().setPolicyID(policyID);
    }


    /**
     * Needs a policy reference. Items built with the no-arg constructor have none until setPolicy
     * is called.
     */
    public PolicyBenchmark getBenchmark() { return m_policy.getPolicyBenchmark(); }

    /**
     * This constructor is meant to be used by the concrete sub-class implementations
     */
    protected PolicyItem()
    {

    }

    // This field links this policy item to a Policy instance.
    private Policy m_policy;

    // This field references the immediate parent of this item object.
    private IPolicyItemParent m_parentItem;

    private boolean m_hidden = false;
}
