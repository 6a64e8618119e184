package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Holds one entry per benchmark ID. Benchmarks added through createPolicyBenchmark are stored as
 * copies, and getPolicyBenchmarks hands out copies. updatePolicy, createPolicy and removePolicy
 * change the stored benchmarks in place.
 */
@XmlRootElement(name = "PolicyBenchmarkIndex")
public class PolicyBenchmarkIndex
{
	@XmlElement(name = "included-benchmarks")
	@XmlJavaTypeAdapter(IncludedBenchmarksArrayAdapter.class)
    private Map<PolicyBenchmarkID, PolicyBenchmark> m_index = new HashMap<PolicyBenchmarkID, PolicyBenchmark>();

	/**
	 * Clears this index of all policy benchmarks.
	 */
	public void clearIndex()
	{
		m_index.clear();
	}
	
	/**
	 * Updates the specified policy with the new policy values and rules. If the values or rules differ
	 * from the stored policy, the items of the stored policy are replaced with the rules, values and
	 * groups of the specified policy.
	 * 
	 * @param policy
	 * 			The new policy object containing the new values and rules. The values and rules for the policy with this ID will be replaced with the
	 * 			values from this object.
	 * 
	 * @return <code>true</code> if the policy was updated, <code>false</code> otherwise.
	 */
	public boolean updatePolicy(Policy policy)
	{
		if (policy == null)
			throw new IllegalArgumentException("The policy parameter cannot be null");
		// A policy whose benchmark is not in the index is reported as not updated rather than
		// rejected.
		PolicyBenchmark policyBenchmark = m_index.get(policy.getPolicyBenchmarkID());
		if (policyBenchmark == null)
			return false;
		
		Policy storedPolicy = policyBenchmark.getPolicy(policy.getTypedID());
		if (storedPolicy == null)
			return false;
		List<PolicyValue> newPolicyValues = policy.getAllPolicyValues();
		List<PolicyValue> oldPolicyValues = storedPolicy.getAllPolicyValues();
		List<PolicyRule> newPolicyRules = policy.getAllPolicyRules();
		List<PolicyRule> oldPolicyRules = storedPolicy.getAllPolicyRules();
		
		// If the new list of values or rules contains a different amount of objects, its 
		// obvious that the values or rules were updated
		boolean update = false;
		// If the counts match, the policy can still have changed, so the entries are compared one
		// by one below.
		if (newPolicyValues.size() != oldPolicyValues.size() || newPolicyRules.size() != oldPolicyRules.size())
			update = true;
		else
		{
			// Gather all the values into a map so they can be compared
			Map<PolicyValueID, PolicyValue> oldPolicyValueMap = new HashMap<PolicyValueID, PolicyValue>();
			for(PolicyValue oldVal : oldPolicyValues)
				oldPolicyValueMap.put(oldVal.getTypedID(), oldVal);
			// Loop over all the new values and compare with their old versions, if they are different, then the policy has been updated
			for(PolicyValue newPolicyValue : newPolicyValues)
			{
				// Get the old version of the policy value, if it exists and the value is different
				// from the new version of the value, update just got detected
				PolicyValue oldValue = oldPolicyValueMap.get(newPolicyValue.getTypedID());
				// The counts are equal here, so a removed value shows up as a new value with no
				// old match; only new values need to be walked.
				if (oldValue == null || oldValue.isValueDifferent(newPolicyValue))
				{
					// The value was added, or exists and is different from the new version,
					// therefore the policy was updated
					update = true;
					break;
				}
			}
			if (!update)
			{
				// All the policy values are the same, we now need to check whether
				// any of the policy rules changed
				Map<PolicyRuleID, PolicyRule> oldPolicyRuleMap = new HashMap<PolicyRuleID, PolicyRule>();
				for(PolicyRule oldRule : oldPolicyRules)
					oldPolicyRuleMap.put(oldRule.getTypedID(), oldRule);
				// Loop over the new rules and compare the policy checks lists, if they are different
				// or a new rule was added, the policy was updated
				for(PolicyRule newPolicyRule : newPolicyRules)
				{
					// Get the old version of the policy rule, if it exists and the list of policy checks
					// for each are different, we know that the policy wanted to be updated
					PolicyRule oldRule = oldPolicyRuleMap.get(newPolicyRule.getTypedID());
					// Rules are compared only by their check ID lists; other rule fields never
					// trigger an update.
					if (oldRule == null || !oldRule.getPolicyCheckIDs().equals(newPolicyRule.getPolicyCheckIDs()))
					{
						update = true;
						break;
					}
				}
			}
		}
		if (update)
		{
			/*
			 * The policy needs to be updated, the rules, values and groups of the new policy
			 * replace the items of the stored policy.
			*/
			List<PolicyItem<? extends BasePolicyItemID>> policyItems = new ArrayList<PolicyItem<? extends BasePolicyItemID>>();
			policyItems.addAll(policy.getPolicyRules());
			policyItems.addAll(policy.getPolicyValues());
			policyItems.addAll(policy.getPolicyGroups());
			// All stored items are replaced together, and this method makes no copy of the
			// argument's rules, values or groups itself.
			storedPolicy.setPolicyItems(policyItems);
		}
		return update;
	}
	
	/**
	 * Adds the <code>PolicyBenchmark</code> object to this index. If the <code>PolicyBenchmark</code> object
	 * already exists within the index an IllegalStateException will be thrown.
	 * 
	 * @param policyBenchmark
	 * 			The <code>PolicyBenchmark</code> object to add to this index.
	 * 
	 * @return <code>true</code> once the <code>PolicyBenchmark</code> object was added to the index.
	 */
	public boolean createPolicyBenchmark(PolicyBenchmark policyBenchmark)
	{
		Objects.requireNonNull(policyBenchmark, "The policy benchmark parameter cannot be null");
		// An existing benchmark is never replaced; callers must remove or clear first.
		if (m_index.containsKey(policyBenchmark.getTypedID()))
			throw new IllegalStateException("The policy benchmark " + policyBenchmark.getTypedID() + " already exists.");
		
		// We make a deep copy of the benchmark
		PolicyBenchmark copyBenchmark = new PolicyBenchmark(policyBenchmark);
		// The key is taken from the copy, so the map key and the stored benchmark's ID always
		// match.
		m_index.put(copyBenchmark.getTypedID(), copyBenchmark);
		return true;
	}
	
	/**
	 * Adds the specified policy to this index. A deep copy of this policy will be made and then stored within
	 * this index. If the policy already exists, then an <code>IllegalStateException</code> will be thrown.
	 * 
	 * @param policy
	 * 			The policy to add to this index.
	 * 
	 * @return <code>true</code> if the policy was added, <code>false</code> otherwise. 
	 */
	public boolean createPolicy(Policy policy)
	{
		if (policy == null)
			throw new IllegalArgumentException("The policy parameter cannot be null");
		// The benchmark named by the policy ID must already be in the index before a policy can be
		// added to it.
		PolicyBenchmark policyBenchmark = m_index.get(policy.getTypedID().getPolicyBenchmarkID());
		if (policyBenchmark.getPolicy(policy.getTypedID()) != null)
			throw new IllegalStateException("The policy " + policy.getTypedID() + " already exists within the index.");
		// We make a deep copy of the policy object
		Policy policyCopy = new Policy(policy);
		policyCopy.setPolicyBenchmark(policyBenchmark);
		return policyBenchmark.addPolicy(policyCopy);
	}
	
	/**
	 * Removes the <code>Policy</code> object from a specific policy benchmark.
	 * 
	 * @param policyID
	 * 			The <code>Policy</code> ID we wish to remove from the policy benchmark specified by the PolicyBenchmarkID
	 * 			of the PolicyID.
	 * 
	 * @return <code>true</code> if the <code>Policy</code> object was removed, <code>false</code> otherwise.
	 */
	public boolean removePolicy(PolicyID policyID)
	{
		if (policyID == null)
			throw new IllegalArgumentException("The policy ID parameter cannot be null");
		// As in createPolicy, the policy's benchmark must already be in the index.
		PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
		PolicyBenchmark benchmark = m_index.get(benchmarkID);
		return benchmark.removePolicy(policyID);
	}
	
	/**
	 * Gets the number of PolicyBenchmark objects within this index.
	 * 
	 * @return The number of PolicyBenchmark objects within this index.
	 */
	public int size()
	{
		return m_index.size();
	}
	
    /**
     * Gets all the <code>PolicyCheckID</code> objects for the specified policy benchmark.
     * 
     * @param policyBenchmarkID	
     * 			The <code>PolicyBenchmarkID</code> of the policy benchmark to get the checks for.
     * 
     * @return The <code>PolicyCheckID</code> objects for the specified policy benchmark, an empty set
     * 			if the policy benchmark was not found.
     * 
     * @throws IllegalArgumentException
     * 			If the policyBenchmarkID is null.
     */
	public Set<PolicyCheckID> getPolicyCheckIDs(PolicyBenchmarkID policyBenchmarkID)
	{
    	if (policyBenchmarkID == null)
    		throw new IllegalArgumentException("The policy benchmark ID parameter cannot be null");
    	PolicyBenchmark policyBenchmark = m_index.get(policyBenchmarkID);
    	// An unknown benchmark yields a new empty set on each call, never null.
    	return policyBenchmark != null ? policyBenchmark.getAllPolicyCheckIDs() : new HashSet<PolicyCheckID>();
    }

	/**
	 * A <code>java.util.Map</code> with all <code>PolicyBenchmarkID</code> objects as the keys, and deep copies
	 * of the <code>PolicyBenchmark</code> objects as the values.
	 */
	@XmlTransient
	public Map<PolicyBenchmarkID, PolicyBenchmark> getPolicyBenchmarks()
	{
		// Make the deep copy of the index
		HashMap<PolicyBenchmarkID, PolicyBenchmark> index = new HashMap<PolicyBenchmarkID, PolicyBenchmark>();
		// Each benchmark is copied so callers cannot change the index through the returned map.
		for(Map.Entry<PolicyBenchmarkID, PolicyBenchmark> entry : m_index.entrySet())
		{
			PolicyBenchmark benchmark = new PolicyBenchmark(entry.getValue());
			index.put(benchmark.getTypedID(), benchmark);
		}
		return index;
	}
    
    @Override
    public boolean equals(Object o)
    {
    	if (o == null)
    		return false;
    	if (o == this)
    		return true;
    	if (!(o instanceof PolicyBenchmarkIndex))
    		return false;
    	// Check each member
    	if (!ObjectUtils.equalsOrNull(m_index, ((PolicyBenchmarkIndex)o).m_index))
    		return false;
    	
    	return true;
    }
    
    @Override
    public int hashCode()
    {
    	return m_index.hashCode();
    }
    
    /**
     * JAXB wrapper that writes the map's values as repeated PolicyBenchmark elements.
     */
    private static class IncludedBenchmarksArray
    {
    	@XmlElement(name = "PolicyBenchmark")
        private PolicyBenchmark[] m_benchmarks;
        
        /**
         * Needed by JAXB to create the wrapper while unmarshalling.
         */
        private IncludedBenchmarksArray(){}
        
        public IncludedBenchmarksArray(Collection<PolicyBenchmark> included)
        {
            m_benchmarks = new PolicyBenchmark[included.size()];
            included.toArray(m_benchmarks);
        }
    } 
    
    /**
     * The map keys are not written out; on reading they are rebuilt from each benchmark's typed
     * ID. If two benchmarks share an ID, the later one wins.
     */
    private static class IncludedBenchmarksArrayAdapter extends XmlAdapter<IncludedBenchmarksArray, Map<PolicyBenchmarkID, PolicyBenchmark>>
    {
        @Override
        public Map<PolicyBenchmarkID, PolicyBenchmark> unmarshal(IncludedBenchmarksArray v) throws Exception
        {
            if (v.m_benchmarks == null)
                return new HashMap<PolicyBenchmarkID, PolicyBenchmark>();
            Map<PolicyBenchmarkID, PolicyBenchmark> index = new HashMap<PolicyBenchmarkID, PolicyBenchmark>(v.m_benchmarks.length);
            for(int i = 0; i < v.m_benchmarks.length; i++)
                index.put(v.m_benchmarks[i].getTypedID(), v.m_benchmarks[i]);
            return index;
        }

        @Override
        public IncludedBenchmarksArray marshal(Map<PolicyBenchmarkID, PolicyBenchmark> v) throws Exception
        {
            // Output order follows the map's iteration order and is not sorted.
            return new IncludedBenchmarksArray(v.values());
        }
    }
    
    /**
     * Used to fix up policies in a policy benchmark after unmarshalling by
     * re-applying the policy items of each policy.
     */
    private static Unmarshaller.Listener ms_unmarshalListener = new Unmarshaller.Listener() {
    	@Override
		public void afterUnmarshal(Object target, Object parent) {
    		// afterUnmarshal fires for every unmarshalled object; only benchmarks are handled, and
    		// at that point their policies have been filled in by JAXB.
    		if(target instanceof PolicyBenchmark){
	    		PolicyBenchmark bench = (PolicyBenchmark)target;
	    		for(Policy policy : bench.getPolicies())
	    			policy.setPolicyItems(policy.getPolicyItems());
    		}
    	}
    };
    
    /**
     * The listener keeps no state, so one shared instance serves every Unmarshaller it is set on.
     */
    public static Unmarshaller.Listener getUnmarshallerListener(){
    	return ms_unmarshalListener;
    }
}
