package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.platforms.PlatformsArrayAdapter;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyGroupID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicyValueID;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A logical collection of policy items (group-value objects).  A policy group can contain an arbitrary number of policy items as
 * well as an arbitrary number of policy sub-groups.  When a group is removed from a {@link Policy}, all of its child items, groups,
 * etc are removed as well.
 *
 */
@XmlRootElement(name = "PolicyGroup")
public class PolicyGroup extends PolicyWeightedItem<PolicyGroupID> implements IPolicyItemParent
{
    /**
     * Construct a new instance, copying the input argument
     *
     * @param group the non-null group to copy
     * 
     * @exception IllegalArgumentException this exception is thrown if group is null
     */
    public PolicyGroup(PolicyGroup group)
    {
        // The null check has to come first, because every later line reads from the source group.
        if (group == null)
        {
            throw new IllegalArgumentException("The policy group parameter cannot be null");
        }

        // Builds a new PolicyGroupID instead of reusing the source's instance. setPolicyID changes
        // the typed ID in place, so a shared instance would tie the two groups' policy IDs
        // together.
        setTypedID(new PolicyGroupID(group.getTypedID()));

        // setPolicy reads policy.getTypedID(), so it is only called when the source has a policy.
        // At this point the copy has no children yet, so the cascade in setPolicy touches only
        // this group's own ID.
        if(group.getPolicy() != null)
        {
            setPolicy(group.getPolicy());
        }

        setVersion(group.getVersion());
        // The copy points to the same parent as the source, but that parent's item lists are not
        // changed here.
        setParentItem(group.getParentItem());
        setDescription(group.getDescription());
        setTitle(group.getTitle());
        setWeight(group.getWeight());
        setPlatforms(group.getPlatforms());

        // getPolicyItems returns a snapshot, so the loop walks a fixed list of the source's
        // children. The source's children still get their policy reassigned below.
        for (PolicyItem<? extends BasePolicyItemID> policyItem : group.getPolicyItems())
        {
            //Make sure there is policy linked to a PolicyItem
            if (group.getPolicy() != null)
            {
                policyItem.setPolicy(group.getPolicy());
            }

            // Each child is deep-copied through its own copy constructor, so subgroups recurse.
            // Every copy goes into both the ordered list and its type map.
            switch (policyItem.getItemType())
            {
                case RULE:
                    PolicyRule aRule = new PolicyRule((PolicyRule) policyItem);
                    // The copies must point at this new group, not at the source group they were
                    // copied from.
                    aRule.setParentItem(this);
                    m_policyItems.add(aRule);
                    m_policyRules.put(aRule.getTypedID(), aRule);
                    break;
                case GROUP:
                    PolicyGroup aGroup = new PolicyGroup((PolicyGroup) policyItem);
                    aGroup.setParentItem(this);
                    m_policyItems.add(aGroup);
                    m_policyGroups.put(aGroup.getTypedID(), aGroup);
                    break;
                case VALUE:
                    PolicyValue aValue = new PolicyValue((PolicyValue) policyItem);
                    aValue.setParentItem(this);
                    m_policyItems.add(aValue);
                    m_policyValues.put(aValue.getTypedID(), aValue);
                    break;
                default:
                    // Reached only if PolicyItemType gains a constant that this switch does not
                    // handle.
                    throw new IllegalArgumentException("The policy contains an illegal item");
            }
        }
    }

    /**
     * Construct an instance of PolicyGroup.
     *
     *
     * @param policy      The {@link Policy} that this group belongs to. Cannot be null.
     * @param ID          The group's ID.  This string combined with the policy's ID must be globally unique.
     * @param parentItem  The {@link IPolicyItemParent} of this instance. Cannot be null.
     */
    public PolicyGroup(Policy policy, String ID, IPolicyItemParent parentItem)
    {
        // Delegates with a null version.
        this(policy, ID, null, parentItem);
    }

    /**
     * Construct an instance of PolicyGroup.
     * 
     *
     * @param policy      The {@link Policy} that this group belongs to. Cannot be null.
     * @param ID          The group's ID.  This string combined with the policy's ID must be globally unique.
     * @param version     The group's version, may be null.
     * @param parentItem  The {@link IPolicyItemParent} of this instance. Cannot be null.
     */
    public PolicyGroup(Policy policy, String ID, String version, IPolicyItemParent parentItem)
    {
        super(policy, ID, version, parentItem);

        setTypedID(new PolicyGroupID(policy.getTypedID(), ID));
        setVersion(version);
        // A group built this way starts with an empty platform list.
        setPlatforms(Collections.<String>emptyList());
    }

    /**
     * Construct an instance of PolicyGroup.
     *
     *
     * @param policy      The {@link Policy} that this group belongs to. Cannot be null.
     * @param ID          The group's ID.  This string combined with the policy's ID must be globally unique.
     * @param parentItem  The {@link IPolicyItemParent} of this instance. Cannot be null.
     * @param weight      The group's weight.
     */
    public PolicyGroup(Policy policy, String ID, IPolicyItemParent parentItem, BigDecimal weight)
    {
        this(policy, ID, null, parentItem, weight);
    }

    /**
     * Construct an instance of PolicyGroup.
     *
     *
     * @param policy      The {@link Policy} that this group belongs to. Cannot be null.
     * @param ID          The group's ID.  This string combined with the policy's ID must be globally unique.
     * @param version     The group's version, may be null.
     * @param parentItem  The {@link IPolicyItemParent} of this instance. Cannot be null.
     * @param weight      The group's weight.
     */
    public PolicyGroup(Policy policy, String ID, String version, IPolicyItemParent parentItem, BigDecimal weight)
    {
        super(policy, parentItem, weight);

        setTypedID(new PolicyGroupID(policy.getTypedID(), ID));
        setVersion(version);
    }

    /**
     * Add a new policy item (group, value, rule) to the collection of policy items.
     *
     * @param policyItem  The item to be added. Cannot be null.
     *
     * @throws IllegalStateException if the item being added is also itself. Cannot add self to policy items.
     * @throws IllegalArgumentException if the policyItem is null.
     */
    public void addPolicyItem(PolicyItem<? extends BasePolicyItemID> policyItem)
    {
        // This method does not set the item's parent or policy; the caller must do that.
        if (policyItem == null)
        {
            throw new IllegalArgumentException("The policy item parameter cannot be null");
        }

        // Only direct self-insertion is rejected. A deeper nesting of a group inside its own
        // subgroup is not detected here.
        if (policyItem == this)
        {
            throw new IllegalStateException("Policy item cannot be added to itself");
        }

        // The item is listed even if its type matches no case below. Adding two items with the
        // same ID lists both, but the map keeps only the later one.
        m_policyItems.add(policyItem);

        switch (policyItem.getItemType())
        {
            case RULE:
                PolicyRule rule = (PolicyRule)policyItem;
                m_policyRules.put(rule.getTypedID(), rule);
                break;
            case GROUP:
                PolicyGroup group = (PolicyGroup)policyItem;
                m_policyGroups.put(group.getTypedID(), group);
                break;
            case VALUE:
                PolicyValue value = (PolicyValue)policyItem;
                m_policyValues.put(value.getTypedID(), value);
                break;
        }
    }

    /**
     * A fast-way to obtain all policy items of this group (values, rules, groups).  Used when walking the policy.
     *
     * @return an ordered list of all items of this group.  Will not return null, but in rare cases
     *         a group may be empty.
     */
    public List<PolicyItem<? extends BasePolicyItemID>> getPolicyItems()
    {
        // Returns a copy, so callers cannot change the internal list. The order is insertion order
        // across all three types.
        return new ArrayList<>(m_policyItems);
    }

    /**
     * Get all {@link BasePolicyItemID}s.  
     *
     * @return  A non-null list of all policy items.  May be empty but not null.
     */
    public List<? extends BasePolicyItemID> getPolicyItemIDs()
    {
        // IDs come back grouped as all groups, then values, then rules. This is not the mixed
        // order of getPolicyItems.
        List<BasePolicyItemID> policyItemIDs = new ArrayList<>();

        policyItemIDs.addAll(m_policyGroups.keySet());
        policyItemIDs.addAll(m_policyValues.keySet());
        policyItemIDs.addAll(m_policyRules.keySet());

        return policyItemIDs;
    }

    /**
     * Get a policy subgroup by its interface ID.
     *
     * @param policyGroupID   The ID of the policy group to obtain. Cannot be null.
     *
     * @return    The policy group object, may be null if there is no policy group for
     *            the input ID.
     *
     * @exception IllegalArgumentException  The input argument PolicyGroupID cannot be null.
     */
    public PolicyGroup getPolicyGroup(PolicyGroupID policyGroupID)
    {
        if (policyGroupID == null)
        {
            throw new IllegalArgumentException("Policy group ID cannot be null.");
        }

        return m_policyGroups.get(policyGroupID);
    }

    /**
     * Get all policy subgroups.
     *
     * @return    The non-null list of policy subgroups, may be empty.
     */
    @XmlElement(name = "policy-groups")
    @XmlJavaTypeAdapter(Policy.PolicyGroupListAdapter.class)
    public List<PolicyGroup> getPolicyGroups()
    {
        // Returns a copy in insertion order.
        return new ArrayList<>(m_policyGroups.values());
    }

    /**
     * Only the parent links and the ordered list are filled here; m_policyGroups is left
     * unchanged. setPolicyItems rebuilds the maps from the list, and it does this for each nested
     * group.
     */
    private void setPolicyGroups(List<PolicyGroup> policyGroups)
    {
        for (PolicyGroup pg : policyGroups)
        {
            pg.setParentItem(this);
        }

        m_policyItems.addAll(policyGroups);
    }

    /**
     * Remove the given policy sub-group from the current group's list
     * of policy sub-group items.  This operation may fail for a number
     * of reasons.  The remove may fail if the input ID doesn't match the ID
     * of a child sub-group.
     *
     * @param policyGroupID   The ID of the sub-group item to remove.  Cannot be null.
     *
     * @return    True if the sub-group item was successfully removed, false otherwise.
     *
     * @exception   IllegalArgumentException  The input object cannot be null.
     */
    public boolean removePolicyGroup(PolicyGroupID policyGroupID)
    {
        // Searches a snapshot of the subgroups by typed ID. The map entry is dropped only after
        // the ordered list actually lost the item.
        boolean result = removePolicyItem(policyGroupID, getPolicyGroups());

        if (result)
        {
            m_policyGroups.remove(policyGroupID);
        }

        return result;
    }

    /**
     * Given a policy rule ID, obtain the policy rule object contained by
     * the current group.  Will not traverse child sub-groups.
     *
     * @param policyRuleID    The ID of the policy rule to obtain.  Cannot be null.
     *
     * @return    The policy rule object.  May be null if the there is no
     *            policy rule for the input ID.  If successful, the returned object
     *            will be of type {@link PolicyRule}.
     */
    public PolicyRule getPolicyRule(PolicyRuleID policyRuleID)
    {
        if (policyRuleID == null)
        {
            throw new IllegalArgumentException("Policy rule ID parameter cannot be null.");
        }

        return m_policyRules.get(policyRuleID);
    }

    /**
     * Get all policy rules child to this policy group.  These are the rules
     * contained directly by this group instance, rules contained by child sub-groups
     * will not be included.
     *
     * @return    The non-null (may be empty) list of all policy rule items.
     */
    @XmlElement(name = "policy-rules")
    @XmlJavaTypeAdapter(Policy.PolicyRuleListAdapter.class)
    public List<PolicyRule> getPolicyRules()
    {
        return new ArrayList<>(m_policyRules.values());
    }

    /**
     * Like setPolicyGroups, this fills the ordered list and parent links but not m_policyRules.
     */
    private void setPolicyRules(List<PolicyRule> policyRules)
    {
        for (PolicyRule rule : policyRules)
        {
            rule.setParentItem(this);
        }

        m_policyItems.addAll(policyRules);
    }

    /**
     * Utility method to test if this group has any policy rules or policy values, checking
     * recursively through child subgroups.  This is a utility method to aide in finding groups
     * with logical relevance.
     *
     * @return  True if this group or any subgroup contains any policy value or rule objects,
     *          false if all objects in this group and any subgroup are empty.
     */
    public boolean hasPolicyRulesOrValues()
    {
        // A group that holds only subgroups is relevant only if some descendant holds a rule or
        // value. For example, a group whose only child is an empty group returns false. A group
        // whose grandchild holds one rule returns true.
        if (getPolicyRules().isEmpty() && getPolicyValues().isEmpty())
        {
            for (PolicyGroup childGroup : getPolicyGroups())
            {
                if(childGroup.hasPolicyRulesOrValues())
                    return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Get a policy value item given its policy value ID.  Will not
     * traverse subgroups.
     *
     * @param policyValueID   The ID of the policy value item to obtain.  May
     *                        not be null.
     *
     * @return    The policy value object, may be null if there is no policy
     *            value for the input ID.  The value returned is of type {@link PolicyValue}.
     */
    public PolicyValue getPolicyValue(PolicyValueID policyValueID)
    {
        if (policyValueID == null)
        {
            throw new IllegalArgumentException("Policy value ID parameter cannot be null.");
        }

        return m_policyValues.get(policyValueID);
    }

    /**
     * Get all policy values from the current group.  The list may be empty
     * if the policy group does not have any policy values, but cannot be null.
     * Will not traverse sub-groups.
     *
     * @return    The non-null list of policy values.
     */
    public List<PolicyValue> getPolicyValues()
    {
        return new ArrayList<>(m_policyValues.values());
    }

    /**
     * Get any policy group, rule, or value item based on its typed ID.
     *
     * @param policyItemID    The ID of the item to find, cannot be null.
     *
     * @return    The policy item instance, can be of type
     *            {@link PolicyGroup}, {@link PolicyValue}, or {@link PolicyRule}.
     *            May be null, if there is no policy item matching the input ID.
     */
    public PolicyItem<? extends BasePolicyItemID> getPolicyItem(BasePolicyObjectID policyItemID)
    {
        if (policyItemID == null)
        {
            throw new IllegalArgumentException("Policy item ID cannot be null.");
        }

        // Dispatches on the runtime class of the ID. Any other BasePolicyObjectID subtype returns
        // null rather than throwing.
        if (policyItemID instanceof PolicyValueID)
        {
            return m_policyValues.get(policyItemID);
        }
        else if (policyItemID instanceof PolicyRuleID)
        {
            return m_policyRules.get(policyItemID);
        }
        else if (policyItemID instanceof PolicyGroupID)
        {
            return m_policyGroups.get(policyItemID);
        }

        return null;
    }

    /**
     * Find any differences between this instance and the input argument.  Each time a difference
     * is found, call the walker, processing the objects.
     *
     * This method will recurse down through all types of objects contained by the policy, hence the term
     * "deep compare".
     *
     *
     * @param basePolicyObject the base policy object to compare against this object.  Cannot be null.
     * @param walker  the walker to be used as a callback to process any found differences
     *
     * @throws IllegalArgumentException when the basePolicyObject parameter is null or the walker parameter is null
     */
    @Override
    public void findDifferences(BasePolicyObject<? extends BasePolicyObjectID> basePolicyObject, IPolicyChangeWalker walker)
    {
        if (basePolicyObject == null)
        {
            throw new IllegalArgumentException("The base policy object parameter cannot be null");
        }

        if (walker == null)
        {
            throw new IllegalArgumentException("The walker parameter cannot be null");
        }

        // Throws ClassCastException if the argument is not a PolicyGroup.
        PolicyGroup policyGroup = (PolicyGroup)basePolicyObject;

        // The walker sees this group's own field change before any difference found in its
        // children.
        if (this.hasDifferences(policyGroup))
        {
            walker.changedPolicyObject(this, policyGroup);
        }

        // Children are compared per type, in the order values, then rules, then subgroups.
        findDifferencesInMaps(m_policyValues, policyGroup.m_policyValues,walker);
        findDifferencesInMaps(m_policyRules, policyGroup.m_policyRules, walker);
        findDifferencesInMaps(m_policyGroups, policyGroup.m_policyGroups, walker);
    }

    @XmlTransient
    public void setPolicyItems(List<PolicyItem<? extends BasePolicyItemID>> policyItems)
    {
        // Checked before the maps are cleared, so a null argument leaves the current state intact.
        if (policyItems == null)
        {
            throw new IllegalArgumentException("The items parameter cannot be null");
        }

        // The maps are rebuilt from scratch so that they mirror the new list exactly.
        m_policyValues.clear();
        m_policyGroups.clear();
        m_policyRules.clear();

        for (PolicyItem<? extends BasePolicyItemID> item : policyItems)
        {
            switch (item.getItemType())
            {
                case RULE:
                    PolicyRule rule = (PolicyRule)item;
                    m_policyRules.put(rule.getTypedID(), rule);
                    break;
                case GROUP:
                    PolicyGroup group = (PolicyGroup)item;
                    // Rebuilds the subgroup's maps from its own ordered list, recursively. The
                    // private list setters leave those maps unfilled.
                    group.setPolicyItems(group.getPolicyItems());
                    m_policyGroups.put(group.getTypedID(), group);
                    break;
                case VALUE:
                    PolicyValue value = (PolicyValue)item;
                    m_policyValues.put(value.getTypedID(), value);
                    break;
            }
        }

        // Assigned after the maps are built. The copy means later changes to the caller's list do
        // not reach this group. Items keep whatever parent and policy they already had.
        m_policyItems = new ArrayList<>(policyItems);
    }

    /**
     * Associate this instance to a different policy by setting both the policy ID and the policy instance.
     *
     * @param policy the policy to associate
     */
    @Override
    void setPolicy(Policy policy)
    {
        super.setPolicy(policy);

        // Cascades to every listed item; subgroups recurse through this same override.
        for (PolicyItem<? extends BasePolicyItemID> policyItem : this.m_policyItems)
        {
            policyItem.setPolicy(policy);
        }
    }

    /**
     * Get the type of this instance which is {@link com.belbeno.assessment.policy.PolicyItem.PolicyItemType#GROUP}
     *
     * @return the item type
     *
     */
    @Override
    public PolicyItem.PolicyItemType getItemType()
    {
        return PolicyItem.PolicyItemType.GROUP;
    }

    /**
     * Get the typed ID
     *
     * @return the typed ID
     *
     * @see com.belbeno.nex.domain.policy.BasePolicyObjectID
     */
    @Override
    @XmlElement(name = "PolicyGroupID")
    public PolicyGroupID getTypedID()
    {
        return super.getTypedID();
    }

    /**
     * Set the typed ID
     *
     * @param id the typed ID
     *
     * @see com.belbeno.nex.domain.policy.BasePolicyObjectID
     */
    @Override
    public void setTypedID(PolicyGroupID id)
    {
        super.setTypedID(id);
    }

    /**
     * Override the {@code equals} method
     *
     * @param obj the object to compare to this policy group
     *
     * @return {@code true} if the objects match, {@code false} otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof PolicyGroup))
        {
            return false;
        }

        PolicyGroup pg = (PolicyGroup)obj;

        // Compares the three maps but not m_policyItems. LinkedHashMap equality ignores order, so
        // two groups holding the same children in a different order are equal. Children are
        // compared recursively through their own equals.
        return super.equals(obj) &&
            (this.getWeight()).equals(pg.getWeight()) &&
            this.m_policyGroups.equals(pg.m_policyGroups) &&
            this.m_policyValues.equals(pg.m_policyValues) &&
            this.m_policyRules.equals(pg.m_policyRules);
    }

    /**
     * Get the hash code
     *
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal groups always hash alike.
        return new HashCodeBuilder()
            .appendSuper(super.hashCode())
            .append(getWeight())
            .append(m_policyGroups)
            .append(m_policyValues)
            .append(m_policyRules).toHashCode();
    }

    /**
     * Get the type of the parent item
     *
     * @return the parent item type which is {@link com.belbeno.assessment.policy.PolicyItemParentType#GROUP}
     */
    @Override
    public PolicyItemParentType getParentType()
    {
        return PolicyItemParentType.GROUP;
    }

    /**
     * Get the platforms which this instance support
     *
     * @return the platforms that this instance supports or an empty list of platforms
     */
    @Override
    public List<String> getPlatforms()
    {
        return super.getPlatforms();
    }

    /**
     * Set the platforms supported by this instance
     *
     * @param platforms the list of platforms that this instance supports.
     */
    @Override
    @XmlJavaTypeAdapter(PlatformsArrayAdapter.class)
    @XmlElement(name = "Platforms")
    public void setPlatforms(List<String> platforms)
    {
        super.setPlatforms(platforms);
    }

    /**
     * This no-arg constructor is meant for XML binding only.
     */
    private PolicyGroup()
    {

    }

    /**
     * Ensure immutable policy ID is set.
     *
     * All policy items must have the same policy ID, fix data model state if needed.
     *
     * Cascade down policy ID recursively.
     *
     * @param policyID the immutable policy ID
     */
    @Override
    void setPolicyID(PolicyID policyID)
    {
        super.setPolicyID(policyID);

        // PolicyItem.setPolicyID rejects an ID that differs from a held policy reference. Items
        // that hold a reference are therefore moved with setPolicy, which replaces the reference
        // first; the others only get the ID.
        for (PolicyItem<? extends BasePolicyItemID> policyItem : this.m_policyItems)
        {
            if(policyItem.getPolicy() != null)
            {
                policyItem.setPolicy(this.getPolicy());
            }
            else
            {
                policyItem.setPolicyID(policyID);
            }
        }
    }

    /**
     * Remove the given policy item from the collection.
     *
     * @param itemID  The item ID to remove.  Cannot be null.
     * @param items   The list of items to remove from
     *
     * @return  True if the item was removed, false otherwise.
     *
     */
    private boolean removePolicyItem(BasePolicyItemID itemID, List<? extends PolicyItem<? extends BasePolicyItemID>> items)
    {
        if (itemID == null)
        {
            throw new IllegalArgumentException("Policy item ID cannot be null.");
        }

        boolean result = false;
        PolicyItem<? extends BasePolicyItemID> policyItem = null;

        // Takes the first item whose typed ID matches.
        for (PolicyItem<? extends BasePolicyItemID> pi : items)
        {
            if (pi.getTypedID().equals(itemID))
            {
                policyItem = pi;
                break;
            }
        }

        if (policyItem != null)
        {
            // List.remove matches by equals, so it removes the first element equal to the found
            // item.
            result = m_policyItems.remove(policyItem);
        }

        return result;
    }

    // Define data structures to hold policy rule/group/value objects.
    private Map<PolicyRuleID, PolicyRule> m_policyRules = new LinkedHashMap<>();
    /**
     * The three maps are LinkedHashMaps, so the per-type getters return items in the order they
     * were added.
     */
    private Map<PolicyGroupID, PolicyGroup> m_policyGroups = new LinkedHashMap<>();
    private Map<PolicyValueID, PolicyValue> m_policyValues = new LinkedHashMap<>();
    /**
     * This is the single ordered list across all types, while the maps are ID lookups over the
     * same items. Code that changes one must keep the others in step, as setPolicyItems does.
     */
    private List<PolicyItem<? extends BasePolicyItemID>> m_policyItems = new ArrayList<>();
}
