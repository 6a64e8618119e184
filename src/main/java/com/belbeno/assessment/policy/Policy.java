package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.platforms.PlatformsArrayAdapter;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFNamingFactory;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyGroupID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicyValueID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The <code>Policy</code> class is a definition of a number of checks
 * to run for a particular platform.  It maps the checks into a set of
 * rules, then maps the rules into a set of groups.
 */
@XmlRootElement(name = "Policy")
public class Policy
	extends BasePolicyObject<PolicyID>
	implements Comparable<Policy>
{
	/**
	 * Top-level items must have this exact instance as their parent. The add methods compare by
	 * identity, not equals.
	 */
	private PolicyBenchmark m_policyBenchmark;

	/**
	 * Create a new instance of <code>Policy</code> from an existing
	 * policy definition.
	 *
	 * @param policy The source object.
	 * @throws IllegalArgumentException on an invalid item in the
	 * policy, null parameter, etc.
	 */
	public Policy(Policy policy)
	{
		if (policy == null)
		{
			throw new IllegalArgumentException("The policy parameter cannot be null");
		}

		setTypedID(new PolicyID(policy.getTypedID()));

        setVersion(policy.getVersion());
        // The benchmark must be set before the item loop. Each copied item takes
        // getPolicyBenchmark() as its parent, and the add methods reject any other parent. m_items
        // is still empty here, so no re-parenting happens yet.
        setPolicyBenchmark(policy.getPolicyBenchmark());
        setDescription(policy.getDescription());
        setTitle(policy.getTitle());

        setPlatforms(policy.getPlatforms());

        // addPolicyRule also requires the rule's policy to be this instance, so the policy link of
        // each copy is set before it is added. The source policy's items keep their policy.
        for (PolicyItem<? extends BasePolicyItemID> policyItem : policy.getPolicyItems())
        {
        	switch (policyItem.getItemType())
        	{
	        	case RULE:
	        	{
	        		PolicyRule rule = new PolicyRule((PolicyRule)policyItem);
	        		// Make sure the copy has this policy as its policy
	        		rule.setPolicy(this);

	        		// Set the parent of this rule to be the benchmark
	        		rule.setParentItem(getPolicyBenchmark());

	                addPolicyRule(rule);
	                break;
	        	}
	        	case GROUP:
	        	{
	        		PolicyGroup group = new PolicyGroup((PolicyGroup)policyItem);
	        		// Make sure the copy has this policy as its policy
	        		group.setPolicy(this);

	        		// Set the parent of this group to be the benchmark
	        		group.setParentItem(getPolicyBenchmark());

	                addPolicyGroup(group);
	                break;
	        	}
	        	case VALUE:
	        	{
	        		PolicyValue value = new PolicyValue((PolicyValue)policyItem);
	        		// Make sure the copy has this policy as its policy
	        		value.setPolicy(this);

	        		// Set the parent of this value to be the benchmark
	        		value.setParentItem(getPolicyBenchmark());

	                addPolicyValue(value);
	                break;
	        	}
	        	// Any item type other than RULE, GROUP or VALUE stops the copy part way. Items
	        	// already added remain.
	        	default:
	        	{
	        		throw new IllegalArgumentException("The policy contains an illegal item");
	        	}
        	}
        }
	}

	/**
	 * Returns true if this is a built-in benchmark.
	 *
	 * @return Returns true if this is a built-in benchmark.
	 */
	public boolean isBuiltIn()
	{
		return PolicyBenchmark.isBuiltInBenchmark(getPolicyBenchmarkID());
	}

	/**
	 * Create an instance of <code>Policy</code> using the given
	 * benchmark.
	 *
	 * @param benchmark The benchmark type and ID for this policy.
	 * @param policyID The ID of this policy.
	 * @param version The policy version.
	 */
	public Policy(PolicyBenchmark benchmark,
				  String policyID,
				  String version)
	{
        setPolicyBenchmark(benchmark);

        // The ID is built from the benchmark's own ID. That keeps setPolicyBenchmarkID's match
        // check satisfied.
        setTypedID(new PolicyID(benchmark.getTypedID(), policyID, version));
	}

	/**
	 * Returns the policy benchmark ID.
	 *
	 * @return The policy benchmark ID.
	 */
	@XmlTransient
	public PolicyBenchmarkID getPolicyBenchmarkID()
	{
		return (getTypedID().getPolicyBenchmarkID());
	}

	/**
	 * Returns the policy category ID.
	 *
	 * @return The policy category ID.
	 */
	@XmlTransient
	public PolicyCategoryID getPolicyCategoryID()
	{
		// After the no-argument constructor this is null until setPolicyBenchmark is called, and
		// the call then throws NullPointerException.
		return (m_policyBenchmark.getPolicyCategoryID());
	}

	@XmlTransient
	public void setPolicyItems(List<PolicyItem<? extends BasePolicyItemID>> items)
	{
		// Replaces all top-level items. Unlike the add methods, this does not check each item's
		// policy or parent.
		if (items == null)
		{
			throw new IllegalArgumentException("The items parameter cannot be null");
		}

		m_policyValues.clear();
		m_policyGroups.clear();
		m_policyRules.clear();

		for (PolicyItem<? extends BasePolicyItemID> item : items)
		{
			switch (item.getItemType())
			{
				case RULE:
				{
					PolicyRule rule = (PolicyRule)item;

					m_policyRules.put(rule.getTypedID(), rule);
					break;
				}
				case GROUP:
				{
					PolicyGroup group = (PolicyGroup)item;

					group.setPolicyItems(group.getPolicyItems());

					m_policyGroups.put(group.getTypedID(), group);
					break;
				}
				case VALUE:
				{
					PolicyValue value = (PolicyValue)item;

					m_policyValues.put(value.getTypedID(), value);
					break;
				}
				default:
				{
					// The maps are already cleared and partly refilled at this point, but m_items
					// still holds the old list, so the two views disagree.
					throw new IllegalArgumentException("The policy item type " +
													   item.getClass().getName() +
													   " is not a supported type.");
				}
			}
		}

		// The list is copied, so later changes to the caller's list do not reach this policy.
		m_items = new ArrayList<PolicyItem<? extends BasePolicyItemID>>(items);
	}

	/**
	 * Return the benchmark for this policy.
	 *
	 * @return The reference benchmark for this policy.
	 */
	@XmlTransient
	public PolicyBenchmark getPolicyBenchmark()
	{
		return (m_policyBenchmark);
	}

	/**
	 * Returns a list of all policy check IDs in this policy.
	 *
	 * @return A list of all policy check IDs in this policy.
	 */
	@XmlTransient
	public List<PolicyCheckID> getAllPolicyCheckIDs()
	{
		ArrayList<PolicyCheckID> checkIDs = new ArrayList<PolicyCheckID>();

		for (PolicyRule rule: getAllPolicyRules())
		{
			checkIDs.addAll(rule.getPolicyCheckIDs());
		}

		return (checkIDs);
	}

	public void setPolicyBenchmarkID(PolicyBenchmarkID policyBenchmarkID)
	{
		if (policyBenchmarkID == null)
        {
            throw new IllegalArgumentException("The policy benchmark ID parameter cannot be null");
        }

        // The ID may only change to match the current benchmark. Use setPolicyBenchmark to switch
        // to a different benchmark.
        if ((m_policyBenchmark != null) && !m_policyBenchmark.getTypedID().equals(policyBenchmarkID))
        {
            throw new IllegalArgumentException("Cannot set a benchmarkID to an ID that does not match the " +
            								   "benchmark reference, call setPolicyBenchmark");
        }

        PolicyID policyID = getTypedID();

        // This changes the existing PolicyID in place. setTypedID is then called so the items
        // receive the updated ID.
        policyID.setPolicyBenchmarkID(policyBenchmarkID);

        setTypedID(policyID);
	}

	/**
	 * Add a PolicyRule to this policy.
	 *
	 * @param policyRule The PolicyRule object.
	 */
	public void addPolicyRule(PolicyRule policyRule)
	{
		if (policyRule == null)
		{
			throw new IllegalArgumentException("Policy rule cannot be null.");
		}

		Policy policy = policyRule.getPolicy();

		// Compared by identity. A rule belonging to an equal but separate Policy is rejected.
		if (policy != this)
		{
			throw new IllegalStateException("The rule (" + policyRule.getName() + ") references a policy (" +
											policy.getID() + "), which does not match " +
											getID() + ".");
		}

		PolicyBenchmark policyBenchmark = policyRule.getPolicy().getPolicyBenchmark();

		if (policyRule.getParentItem() != policyBenchmark)
		{
			throw new IllegalStateException("The rule (" + policyRule.getName() + ") is not a child of the benchmark (" +
											policyBenchmark.getID() + ").");
		}

		m_policyRules.put(policyRule.getTypedID(), policyRule);

		m_items.add(policyRule);
	}


	/**
	 * Returns the list of top-level policy rules.
	 *
	 * @return The list of top-level policy rules.
	 */
	@XmlElement(name = "policy-rules")
	@XmlJavaTypeAdapter(PolicyRuleListAdapter.class)
	public List<PolicyRule> getPolicyRules()
	{
		// Returns top-level rules only. Use getAllPolicyRules for rules nested in groups.
		return (new ArrayList<PolicyRule>(m_policyRules.values()));
	}

	/**
	 * Returns the PolicyRule with the given ID.
	 *
	 * @param policyRuleID The policy rule ID.
	 * @return The PolicyRule with the given ID, null if it is not found.
	 */
	public PolicyRule getPolicyRule(PolicyRuleID policyRuleID)
	{
		if (policyRuleID == null)
		{
			throw new IllegalArgumentException("Policy rule ID parameter cannot be null.");
		}

		// Searches nested rules too, by a linear walk. getPolicyItem looks only at top-level
		// rules.
		for (PolicyRule policyRule : getAllPolicyRules())
		{
			if (policyRule.getTypedID().equals(policyRuleID))
			{
				return (policyRule);
			}
		}

		return (null);
	}

	/**
	 * Returns all the policy rules these are part of this policy,
	 * including rules that are part of internal groups.
	 *
	 * @return All the policy rules these are part of this policy,
	 * including rules that are part of internal groups.
	 */
	public List<PolicyRule> getAllPolicyRules()
	{
		List<PolicyRule> policyRules = new ArrayList<PolicyRule>();

		populatePolicyRules(m_items, policyRules);

		return (policyRules);
	}

	/**
	 * These private setters append to m_items and never clear it. The ID maps are not updated.
	 */
	private void setPolicyGroups(List<PolicyGroup> policyGroups)
	{
		m_items.addAll(policyGroups);
	}

	private void setAllPolicyGroups(List<PolicyGroup> policyGroups)
	{
		m_items.addAll(policyGroups);
	}

	private void setPolicyRules(List<PolicyRule> policyRules)
	{
		m_items.addAll(policyRules);
	}

	private void setAllPolicyRules(List<PolicyRule> policyRules)
	{
		m_items.addAll(policyRules);
	}

	private void setAllPolicyValues(List<PolicyValue> policyValues)
	{
		m_items.addAll(policyValues);
	}


	/**
	 * Add a PolicyGroup to this policy.
	 *
	 * @param policyGroup The PolicyGroup object.
	 */
	public void addPolicyGroup(PolicyGroup policyGroup)
	{
		if (policyGroup == null)
		{
			throw new IllegalArgumentException("Policy group cannot be null.");
		}

		// Unlike addPolicyRule, only the parent is checked. The group's policy is not compared
		// with this instance.
		PolicyBenchmark policyBenchmark = policyGroup.getPolicy().getPolicyBenchmark();

		if (policyGroup.getParentItem() != policyBenchmark)
		{
			throw new IllegalStateException("The group (" + policyGroup.getID() + ") is not a " +
											"child of the benchmark (" + policyBenchmark.getID() + ").");
		}

		m_policyGroups.put(policyGroup.getTypedID(), policyGroup);

		m_items.add(policyGroup);
	}

	/**
	 * Returns the list of top-level policy groups.
	 *
	 * @return The list of top-level policy groups.
	 */
	@XmlElement(name = "policy-groups")
	@XmlJavaTypeAdapter(PolicyGroupListAdapter.class)
	public List<PolicyGroup> getPolicyGroups()
	{
		return (new ArrayList<PolicyGroup>(m_policyGroups.values()));
	}

	/**
	 * Returns the PolicyGroup with the given ID.
	 *
	 * @param policyGroupID The policy group ID.
	 * @return The PolicyGroup with the given ID, null if it is not found.
	 */
	public PolicyGroup getPolicyGroup(PolicyGroupID policyGroupID)
	{
		if (policyGroupID == null)
		{
			throw new IllegalArgumentException("Policy group ID cannot be null.");
		}

		for (PolicyGroup pg : getAllPolicyGroups())
		{
			if (pg.getTypedID().equals(policyGroupID))
			{
				return (pg);
			}
		}

		return (null);
	}

	/**
	 * Return all the policy groups that are part of this policy.
	 * This call will recursively walk down the group tree looking
	 * for sub-groups below the top level.
	 *
	 * @return All the policy groups that are part of this policy.
	 */
	public List<PolicyGroup> getAllPolicyGroups()
	{
		List<PolicyGroup> policyGroups = new ArrayList<PolicyGroup>();

		populatePolicyGroups(m_items, policyGroups);

		return (policyGroups);
	}

	public void removePolicyGroup(PolicyGroupID policyGroupID)
	{
		if (policyGroupID == null)
		{
			throw new IllegalArgumentException("Policy group ID cannot be null.");
		}

		PolicyGroup policyGroup = null;

		// Nested groups are found as well. An unknown ID is ignored.
		for (PolicyGroup pg : getAllPolicyGroups())
		{
			if (policyGroupID.equals(pg.getTypedID()))
			{
				policyGroup = pg;
				break;
			}
		}

		if (policyGroup != null)
		{
			IPolicyItemParent parent = policyGroup.getParentItem();

			// A top-level group is removed from the map. A nested group is removed from its parent
			// group. In both cases the rules and values under the group stop appearing in the
			// getAll results.
			if (parent.getParentType().equals(PolicyItemParentType.BENCHMARK))
			{
				m_policyGroups.remove(policyGroupID);
			}
			else if (parent.getParentType().equals(PolicyItemParentType.GROUP))
			{
				((PolicyGroup)parent).removePolicyGroup(policyGroupID);
			}
			else
			{
				throw new IllegalStateException("Unknown parent type for policy group: " + policyGroupID);
			}

			m_items.remove(policyGroup);
		}
	}

	/**
	 * Add a PolicyValue to this policy.
	 *
	 * @param policyValue The PolicyValue object.
	 * @throws IllegalArgumentException The policy value is null.
	 * @throws IllegalStateException The policy value's parent is not the
	 * benchmark of its policy.
	 */
	public void addPolicyValue(PolicyValue policyValue)
	{
		if (policyValue == null)
		{
			throw new IllegalArgumentException("Policy value cannot be null.");
		}

		PolicyBenchmark policyBenchmark = policyValue.getPolicy().getPolicyBenchmark();

		if (policyValue.getParentItem() != policyBenchmark)
		{
			throw new IllegalStateException("The value (" + policyValue.getID() + ") is not a " +
											"child of the benchmark (" + policyBenchmark.getID() + ").");
		}

		m_policyValues.put(policyValue.getTypedID(), policyValue);

		m_items.add(policyValue);
	}

	/**
	 * Returns the collection of policy values.
	 *
	 * @return The collection of policy values.
	 */
	public Collection<PolicyValue> getPolicyValues()
	{
		// Top-level values only. getAllPolicyValues, which is the one written to XML, includes
		// nested values.
		return (new ArrayList<PolicyValue>(m_policyValues.values()));
	}

	/**
	 * Returns the PolicyValue with the given ID.
	 *
	 * @param policyValueID The policy value ID.
	 * @return The PolicyValue with the given ID, null if it is not found.
	 */
	public PolicyValue getPolicyValue(PolicyValueID policyValueID)
	{
		if (policyValueID == null)
		{
			throw new IllegalArgumentException("Policy value ID cannot be null.");
		}

		for (PolicyValue policyValue : getAllPolicyValues())
		{
			if (policyValue.getTypedID().equals(policyValueID))
			{
				return (policyValue);
			}
		}

		return (null);
	}

	/**
	 * Returns the list of all policy values, including values that are
	 * part of nested policy groups.
	 *
	 * @return The list of all policy values, including nested ones.
	 */
	@XmlElement(name = "policy-values")
	@XmlJavaTypeAdapter(PolicyValueListAdapter.class)
	public List<PolicyValue> getAllPolicyValues()
	{
		List<PolicyValue> policyValues = new ArrayList<PolicyValue>();

		populatePolicyValues(m_items, policyValues);

		return (policyValues);
	}

	public List<PolicyItem<? extends BasePolicyItemID>> getPolicyItems()
	{
		return (new ArrayList<PolicyItem<? extends BasePolicyItemID>>(m_items));
	}

	public void setPolicyBenchmark(PolicyBenchmark policyBenchmark)
	{
		if (policyBenchmark == null)
		{
			throw new IllegalArgumentException("The policy benchmark cannot be null.");
		}

		m_policyBenchmark = policyBenchmark;

		// Re-parents every top-level item to the new benchmark. The add methods require this link.
		for (PolicyItem<? extends BasePolicyItemID> item : m_items)
		{
			item.setParentItem(policyBenchmark);
		}
	}

	/**
	 * Returns all IDs of the policy items that are part of this
	 * policy.
	 *
	 * @return All IDs of the policy items that are part of this
	 * policy.
	 */
	public List<BasePolicyItemID> getPolicyItemIDs()
	{
		List<BasePolicyItemID> policyItemIDs = new ArrayList<BasePolicyItemID>(m_items.size());

		for (PolicyItem<? extends BasePolicyItemID> policyItem : m_items)
		{
			policyItemIDs.add(policyItem.getTypedID());
		}

		return (policyItemIDs);
	}

	/**
	 * Add a PolicyItem to this policy.
	 *
	 * @param policyItem The PolicyItem object.
	 */
	public <T extends BasePolicyItemID> void addPolicyItem(PolicyItem<T> policyItem)
	{
		if (policyItem == null)
		{
			throw new IllegalArgumentException("Policy item cannot be null.");
		}

		// An item of any other type is silently ignored.
		if (policyItem.getItemType().equals(PolicyItem.PolicyItemType.GROUP))
		{
			addPolicyGroup((PolicyGroup)policyItem);
		}
		else if (policyItem.getItemType().equals(PolicyItem.PolicyItemType.RULE))
		{
			addPolicyRule((PolicyRule)policyItem);
		}
		else if (policyItem.getItemType().equals(PolicyItem.PolicyItemType.VALUE))
		{
			addPolicyValue((PolicyValue)policyItem);
		}
	}

	public PolicyItem<? extends BasePolicyItemID> getPolicyItem(BasePolicyItemID policyItemID)
	{
		if (policyItemID == null)
		{
			throw new IllegalArgumentException("Policy item ID parameter cannot be null.");
		}

		PolicyItem<? extends BasePolicyItemID> item = null;

		// Looks only in the top-level maps, so a nested item's ID returns null. So does an ID of
		// any other type.
		if (policyItemID instanceof PolicyGroupID)
		{
			item = m_policyGroups.get(policyItemID);
		}
		else if (policyItemID instanceof PolicyValueID)
		{
			item = m_policyValues.get(policyItemID);
		}
		else if (policyItemID instanceof PolicyRuleID)
		{
			item = m_policyRules.get(policyItemID);
		}

		return (item);
	}

	@Override
	public List<String> getPlatforms()
	{
		return (super.getPlatforms());
	}

	@Override
	@XmlElement(name = "Platforms")
	@XmlJavaTypeAdapter(PlatformsArrayAdapter.class)
	public void setPlatforms(List<String> platforms)
	{
		super.setPlatforms(platforms);
	}

	// Comparable Interface

	@Override
	public int compareTo(Policy policy)
	{
		// Sorts by the XCCDF title when one is known, otherwise by the ID's string form. A policy
		// with a title and one without can therefore be compared on different kinds of text.
		return (getComparableTitle(this).compareTo(getComparableTitle(policy)));
	}

	// BasePolicyObject Interface

	@Override
	public void findDifferences(BasePolicyObject<? extends BasePolicyObjectID> basePolicyObj,
								IPolicyChangeWalker walker)
	{
		Objects.requireNonNull(basePolicyObj, "The base policy object parameter cannot be null");
		Objects.requireNonNull(walker, "The policy change walker parameter cannot be null");

		if (basePolicyObj instanceof Policy)
		{
			Policy policy = (Policy)basePolicyObj;

			if (hasDifferences(policy))
			{
				walker.changedPolicyObject(this, policy);
			}

			// Only top-level items are compared here. Nested items are left to the groups' own
			// comparison, if any.
			findDifferencesInMaps(m_policyValues, policy.m_policyValues, walker);

			findDifferencesInMaps(m_policyRules, policy.m_policyRules, walker);

			findDifferencesInMaps(m_policyGroups, policy.m_policyGroups, walker);
		}
		else
		{
			throw new IllegalArgumentException("Can only find differences against object of type Policy");
		}
	}

	@XmlElement(name = "PolicyID")
	@Override
	public PolicyID getTypedID()
	{
		return (super.getTypedID());
	}

	@Override
	public void setTypedID(PolicyID policyID)
	{
		super.setTypedID(policyID);

		// Make sure all the items have this policy as their parent
		for (PolicyItem<? extends BasePolicyItemID> policyItem : m_items)
        {
			// Items linked to a policy object are re-pointed at this one. Items that are not
			// linked only receive the new ID.
			if (policyItem.getPolicy() != null)
			{
				policyItem.setPolicy(this);
			}
			else
			{
				policyItem.setPolicyID(policyID);
			}
        }
	}

	@Override
	public String getVersion()
	{
		return (getTypedID().getVersion());
	}

	// Object Interface

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return (false);
		}

		if (obj == this)
		{
			return (true);
		}

		if (!(obj instanceof Policy))
		{
			return (false);
		}

		Policy policy = (Policy)obj;

		// Compares only the top-level maps, not the order of m_items. hashCode uses the same
		// fields, so the two stay consistent.
		return (super.equals(obj) &&
				m_policyGroups.equals(policy.m_policyGroups) &&
				m_policyValues.equals(policy.m_policyValues) &&
				m_policyRules.equals(policy.m_policyRules));
	}

	@Override
	public int hashCode()
	{
		return (new HashCodeBuilder()
					.appendSuper(super.hashCode())
					.append(m_policyGroups)
					.append(m_policyValues)
					.append(m_policyRules)
					.toHashCode());
	}

	@Override
	public String toString()
	{
		return (getTypedID().toString());
	}

	// Static Internal Interface

	private static String getComparableTitle(Policy policy)
	{
		String otherTitle = XCCDFNamingFactory.getPolicyTitle(policy.getTypedID());

		// A policy with no XCCDF title falls back to its ID text.
		return (otherTitle == null ? policy.getTypedID().toString() : otherTitle);
	}

	// Internal Interface

	private void populatePolicyRules(Collection<PolicyItem<? extends BasePolicyItemID>> items, List<PolicyRule> policyRules)
	{
		for (PolicyItem<? extends BasePolicyItemID> policyItem : items)
		{
			if (PolicyItem.PolicyItemType.RULE.equals(policyItem.getItemType()))
			{
				PolicyRule policyRule = (PolicyRule)policyItem;

				policyRules.add(policyRule);
			}
			else if (PolicyItem.PolicyItemType.GROUP.equals(policyItem.getItemType()))
			{
				PolicyGroup policyGroup = (PolicyGroup)policyItem;

				// Recurses into groups, so rules at any depth are collected in depth-first order.
				populatePolicyRules(policyGroup.getPolicyItems(), policyRules);
			}
		}
	}

	private void populatePolicyGroups(Collection<PolicyItem<? extends BasePolicyItemID>> items, List<PolicyGroup> policyGroups)
	{
		for (PolicyItem<? extends BasePolicyItemID> policyItem : items)
		{
			if (PolicyItem.PolicyItemType.GROUP.equals(policyItem.getItemType()))
			{
				PolicyGroup policyGroup = (PolicyGroup)policyItem ;

				policyGroups.add(policyGroup);

				// Each group is added before its sub-groups, giving pre-order.
				populatePolicyGroups(policyGroup.getPolicyItems(), policyGroups);
			}
		}
	}

	private void populatePolicyValues(Collection<PolicyItem<? extends BasePolicyItemID>> items, List<PolicyValue> policyValues)
	{
		for (PolicyItem<? extends BasePolicyItemID> policyItem : items)
		{
			if (PolicyItem.PolicyItemType.VALUE.equals(policyItem.getItemType()))
			{
				PolicyValue policyValue = (PolicyValue)policyItem;

				policyValues.add(policyValue);
			}
			else if (PolicyItem.PolicyItemType.GROUP.equals(policyItem.getItemType()))
			{
				PolicyGroup policyGroup = (PolicyGroup)policyItem;

				populatePolicyValues(policyGroup.getPolicyItems(), policyValues);
			}
		}
	}

	private Policy()
	{
	}

	/**
     * Base XML wrapper for a list of policy items; carries the
     * policy ID taken from the first item.
     */
    private static class PolicyPropertyArray
    {
    	protected PolicyPropertyArray(List<PolicyItem<? extends BasePolicyItemID>> items)
        {
			if (items.size() > 0)
			{
				// The policy ID is taken from the first item only. An empty list leaves it null
				// and writes no PolicyID element.
				m_policyID = items.get(0).getTypedID().getPolicyID();
			}
        }

		private PolicyPropertyArray()
		{
		}

    	@XmlElement(name = "PolicyID")
        protected PolicyID m_policyID = null;
    }

    /**
     * XML wrapper for an array of policy groups.
     */
    private static class PolicyGroupArray
    	extends PolicyPropertyArray
    {
        @XmlElement(name = "PolicyGroup")
        private PolicyGroup[] m_policyGroups;


    	public PolicyGroupArray(List<PolicyItem<? extends BasePolicyItemID>> policies)
    	{
    		super(policies);

    		// The array is sized exactly, so toArray fills it in place. Every element must be a
    		// PolicyGroup, or toArray throws ArrayStoreException.
    		m_policyGroups = new PolicyGroup[policies.size()];

    		policies.toArray(m_policyGroups);
    	}

    	public PolicyGroupArray()
        {
    		super();
        }
    }

    public static class PolicyGroupListAdapter
        extends XmlAdapter<PolicyGroupArray, List<PolicyItem<? extends BasePolicyItemID>>>
    {
        @Override
        public List<PolicyItem<? extends BasePolicyItemID>> unmarshal(PolicyGroupArray v) throws Exception
        {
        	if (v.m_policyGroups == null)
        		return new ArrayList<PolicyItem<? extends BasePolicyItemID>>();
        	List<PolicyItem<? extends BasePolicyItemID>> policyGroups =
        		new ArrayList<PolicyItem<? extends BasePolicyItemID>>(v.m_policyGroups.length);

            for (int i = 0; i < v.m_policyGroups.length; ++i)
            {
            	// Each item's ID gets the wrapper's policy ID, the one marshal took from the first
            	// item. After a round trip, all items therefore share one policy ID.
            	v.m_policyGroups[i].getTypedID().setPolicyID(v.m_policyID);

            	policyGroups.add(v.m_policyGroups[i]);
            }

            return (policyGroups);
        }

        @Override
        public PolicyGroupArray marshal(List<PolicyItem<? extends BasePolicyItemID>> v) throws Exception
        {
        	return (new PolicyGroupArray(v));
        }
    }


    /**
     * XML wrapper for an array of policy rules.
     */
    private static class PolicyRuleArray
    	extends PolicyPropertyArray
    {
    	@XmlElement(name = "PolicyRule")
        private PolicyRule[] m_policyRules;


    	public PolicyRuleArray(List<PolicyItem<? extends BasePolicyItemID>> policies)
    	{
    		super(policies);

    		// Every element must be a PolicyRule, or toArray throws ArrayStoreException.
    		m_policyRules = new PolicyRule[policies.size()];

    		policies.toArray(m_policyRules);
    	}

    	public PolicyRuleArray()
        {
    		super();
        }
    }

    public static class PolicyRuleListAdapter
        extends XmlAdapter<PolicyRuleArray, List<PolicyItem<? extends BasePolicyItemID>>>
    {
        @Override
        public List<PolicyItem<? extends BasePolicyItemID>> unmarshal(PolicyRuleArray v) throws Exception
        {
        	if (v.m_policyRules == null)
        		return new ArrayList<PolicyItem<? extends BasePolicyItemID>>();
        	List<PolicyItem<? extends BasePolicyItemID>> policyRules =
                new ArrayList<PolicyItem<? extends BasePolicyItemID>>(v.m_policyRules.length);

            for (int i = 0; i < v.m_policyRules.length; ++i)
            {
            	// Each rule's ID gets the wrapper's policy ID, as with groups.
            	v.m_policyRules[i].getTypedID().setPolicyID(v.m_policyID);

            	policyRules.add(v.m_policyRules[i]);
            }

            return (policyRules);
        }

        @Override
        public PolicyRuleArray marshal(List<PolicyItem<? extends BasePolicyItemID>> v) throws Exception
        {
        	return (new PolicyRuleArray(v));
        }
    }

    /**
     * XML wrapper for an array of policy values.
     */
    private static class PolicyValueArray
    	extends PolicyPropertyArray
    {
        @XmlElement(name = "PolicyValue")
        private PolicyValue[] m_policyValues;


    	public PolicyValueArray(List<PolicyItem<? extends BasePolicyItemID>> policies)
    	{
    		super(policies);

    		// Every element must be a PolicyValue, or toArray throws ArrayStoreException.
    		m_policyValues = new PolicyValue[policies.size()];

    		policies.toArray(m_policyValues);
    	}

    	public PolicyValueArray()
        {
    		super();
        }
    }

    private static class PolicyValueListAdapter
        extends XmlAdapter<PolicyValueArray, List<PolicyItem<? extends BasePolicyItemID>>>
    {
        @Override
        public List<PolicyItem<? extends BasePolicyItemID>> unmarshal(PolicyValueArray v) throws Exception
        {
        	if (v.m_policyValues == null)
        		return new ArrayList<PolicyItem<? extends BasePolicyItemID>>();
        	List<PolicyItem<? extends BasePolicyItemID>> policyValues =
                new ArrayList<PolicyItem<? extends BasePolicyItemID>>(v.m_policyValues.length);

            for (int i = 0; i < v.m_policyValues.length; ++i)
            {
            	// Each value's ID gets the wrapper's policy ID, as with groups.
            	v.m_policyValues[i].getTypedID().setPolicyID(v.m_policyID);

            	policyValues.add(v.m_policyValues[i]);
            }

            return (policyValues);
        }

        @Override
        public PolicyValueArray marshal(List<PolicyItem<? extends BasePolicyItemID>> v) throws Exception
        {
        	return (new PolicyValueArray(v));
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so getPolicyRules and getPolicyGroups return items in
     * the order they were added. A second item with an equal ID replaces the first here but stays
     * in m_items. Adding rule R twice leaves one map entry but two list entries, and
     * getAllPolicyRules returns 2.
     */
    private final Map<PolicyRuleID, PolicyRule> m_policyRules = new LinkedHashMap<PolicyRuleID, PolicyRule>();
	private final Map<PolicyGroupID, PolicyGroup> m_policyGroups =
		    	new LinkedHashMap<PolicyGroupID, PolicyGroup>();
	private final Map<PolicyValueID, PolicyValue> m_policyValues =
		    		new LinkedHashMap<PolicyValueID, PolicyValue>();

	/**
	 * Holds the top-level rules, groups and values of all three kinds in the order they were
	 * added. The three maps index the same top-level items by ID. The getAll walks start from this
	 * list, so nested items are reached only through the groups in it.
	 */
	private List<PolicyItem<? extends BasePolicyItemID>> m_items =
			new ArrayList<PolicyItem<? extends BasePolicyItemID>>();
}
