package com.belbeno.assessment.policy;

import com.belbeno.memory.ObjectTracker;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.util.ObjectUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents an index of all the <code>PolicyCheckID</code> objects that we know exist,
 * together with their dependent checks.
 *
 */
@XmlRootElement(name = "PolicyCheckIndex")
public class PolicyCheckIndex 
{
	/**
	 * Wrapper class for use with <code>MapAdapter</code>
	 *
	 */
	private static class MapElement
	{
		/**
		 * Needed by JAXB to create the element while unmarshalling.
		 */
		private MapElement(){}
		
		public MapElement(PolicyCheckID key, Set<PolicyCheckID> value)
		{
			m_key = ObjectTracker.getSharedReference(key);
			m_value = ObjectTracker.getSharedReference(value);
		}

		@XmlElement(name = "check")
		private PolicyCheckID m_key;
		
		@XmlElement(name = "dep-checks")
		@XmlJavaTypeAdapter(SetAdapter.class)
		private Set<PolicyCheckID> m_value;
	}
	
	/**
	 * Wrapper class for adapter
	 *
	 */
	private static class ChecksEntryArray
	{
		@XmlElement(name = "check-entry")
		private MapElement[] m_checkEntry;		
	}
	
	/**
	 * Wrapper class for adapter
	 *
	 */
	private static class DependenciesArray
	{
	    @XmlElement(name = "dependent-check")
		private PolicyCheckID[] m_depChecks;
	}
	
	/**
	 * Converts <code>Set</code> objects to an array and sorts the array, this is done
	 * to make the ordering of output data deterministic.
	 *
	 */
	private static class SetAdapter extends XmlAdapter<DependenciesArray, Set<PolicyCheckID>>
	{
        @Override
        public Set<PolicyCheckID> unmarshal(DependenciesArray v) throws Exception
        {
        	Set<PolicyCheckID> s;
        	// An absent dep-checks list leaves the array null; an empty set is returned so index
        	// values are never null.
        	if(v.m_depChecks != null){
	        	s = new HashSet<PolicyCheckID>(v.m_depChecks.length);
	            for(PolicyCheckID policyCheckID : v.m_depChecks)
	            	s.add(ObjectTracker.getSharedReference(policyCheckID));
        	}else
        		s = new HashSet<PolicyCheckID>(0);
        	return s;
        }
        
        @Override
        public DependenciesArray marshal(Set<PolicyCheckID> v) throws Exception 
        {
            DependenciesArray p = new DependenciesArray();
            p.m_depChecks = new PolicyCheckID[v.size()];
            // Arrays.sort needs PolicyCheckID to be Comparable. Sorting gives the same output
            // order whatever order the set iterates in.
            p.m_depChecks = v.toArray(p.m_depChecks);
            // Sort the array to make the ordering deterministic
            Arrays.sort(p.m_depChecks);
            return p;
        }
	}
	
	/**
	 * Converts <code>Map</code> objects to an array of map elements.
	 *
	 */
	private static class MapAdapter extends XmlAdapter<ChecksEntryArray, Map<PolicyCheckID, Set<PolicyCheckID>>>
	{
        @Override
        public Map<PolicyCheckID, Set<PolicyCheckID>> unmarshal(ChecksEntryArray v) throws Exception
        {
        	Map<PolicyCheckID, Set<PolicyCheckID>> index;
        	// An empty index element leaves the array null and is read back as an empty map.
        	if(v.m_checkEntry != null){
	        	index = new HashMap<PolicyCheckID, Set<PolicyCheckID>>(v.m_checkEntry.length);
	            for(MapElement me : v.m_checkEntry)
	            	index.put(me.m_key, me.m_value);
        	}else
        		index = new HashMap<PolicyCheckID, Set<PolicyCheckID>>(0);
        	
            return index;
        }
        
        @Override
        public ChecksEntryArray marshal(Map<PolicyCheckID, Set<PolicyCheckID>> v) throws Exception 
        {
            ChecksEntryArray me = new ChecksEntryArray();
            // Entries are not sorted here, unlike the dependency sets, so their order follows the
            // map's iteration order.
            me.m_checkEntry = new MapElement[v.size()];
            int i = 0;
            for(Map.Entry<PolicyCheckID, Set<PolicyCheckID>> e : v.entrySet())
                me.m_checkEntry[i++] = new MapElement(e.getKey(), e.getValue());
            
            return me;
        }
	}
	
	/**
	 * The index of policy checks we know about, and their dependencies.
	 */
	@XmlElement(name = "index")
	@XmlJavaTypeAdapter(MapAdapter.class)
	private final Map<PolicyCheckID, Set<PolicyCheckID>> m_index = new HashMap<PolicyCheckID, Set<PolicyCheckID>>();
	
	/**
	 * Returns all <code>PolicyCheckID</code> objects in the dependency hierarchy for this checkID.
	 * 
	 * @param checkID
	 * 			A <code>PolicyCheckID</code> for which we wish to retrieve all the dependent checks.
	 * 
	 * @return A <code>Set</code> of <code>PolicyCheckID</code> objects that represent the entire
	 * 			dependent check hierarchy for the specified checkID.
	 */
    public Set<PolicyCheckID> getAllDependentChecks(PolicyCheckID checkID)
    {
    	// Dependencies must not form a cycle, because this recursion keeps no visited set. For
    	// example, with A depending on {B} and B on {C}, A gives {B, C}; A itself is not included.
    	if (checkID == null)
			throw new IllegalArgumentException("The checkID parameter cannot be null");
    	HashSet<PolicyCheckID> checkIDs = new HashSet<PolicyCheckID>();
    	
        // A check missing from the index contributes nothing instead of failing.
        Set<PolicyCheckID> depChecks = getDependentPolicyCheckIDs(checkID);
        if (depChecks != null)
        {
            for(PolicyCheckID depCheck : depChecks)
            {
            	checkIDs.add(depCheck);
                checkIDs.addAll(getAllDependentChecks(depCheck));
            }
        }
        return checkIDs;
    }
	
	/**
	 * Removes the <code>PolicyCheckID</code> object from this policy check index.
	 * 
	 * @param policyCheckID
	 * 			The <code>PolicyCheckID</code> to remove.
	 */
	public void removePolicyCheckID(PolicyCheckID policyCheckID)
	{
		if (policyCheckID == null)
			throw new IllegalArgumentException("The policy check ID parameter cannot be null");
		// Remove the policy check ID from the index
		m_index.remove(policyCheckID);
		// Also remove the policy check ID from all the dependent check list
		for(Set<PolicyCheckID> dependentCheckIDs : m_index.values())
			dependentCheckIDs.remove(policyCheckID);
	}
	
	/**
	 * Adds a <code>Map</code> object to this index that can be used to get the dependent checks for
	 * any given check.
	 * 
	 * @param checkMap
	 * 			The <code>Map</code> object to add.
	 */
	public void addPolicyChecks(Map<PolicyCheckID, Set<PolicyCheckID>> checkMap)
	{
		if (checkMap == null)
			throw new IllegalArgumentException("The check map parameter cannot be null");
		for(Map.Entry<PolicyCheckID, Set<PolicyCheckID>> entry : checkMap.entrySet())
		{
			// An existing set is extended in place. A new key stores the caller's set itself, so
			// later merges also change that set.
			Set<PolicyCheckID> depChecks = m_index.get(entry.getKey());
			if (depChecks == null)
				m_index.put(entry.getKey(), entry.getValue());
			else
				depChecks.addAll(entry.getValue());
		}
	}
	
	/**
	 * Gets all the <code>PolicyCheckID</code> objects that belong to the specified policy source.
	 * 
	 * @param source
	 * 			The policy source object from which we wish to retrieve all the policy checks.
	 * 
	 * @return The <code>PolicyCheckID</code> objects for the specified policy source.
	 */
	public Set<PolicyCheckID> getPolicyCheckIDs(PolicySource source)
	{
		if (source == null)
			throw new IllegalArgumentException("The policy source object cannot be null");
		
		HashSet<PolicyCheckID> checkIDs = new HashSet<PolicyCheckID>();
		for(PolicyCheckID policyCheckID : m_index.keySet())
		{
			// Comparing from the source side means a check with a null source is simply skipped.
			if (source.equals(policyCheckID.getPolicySource()))
				checkIDs.add(policyCheckID);
		}
		return checkIDs;
	}

	/**
	 * Adds the specified policy check ID to the index. 
	 * 
	 * @param policyCheckID
	 * 			The <code>PolicyCheckID</code> to add.
	 */
	public void createPolicyCheckID(PolicyCheckID policyCheckID)
	{
		createPolicyCheckID(policyCheckID, new HashSet<PolicyCheckID>());
	}
	
	/**
	 * Adds the specified policy check ID to the index. 
	 * 
	 * @param policyCheckID
	 * 			The <code>PolicyCheckID</code> to add.
	 * 
	 * @param dependentCheckIDs
	 * 			A <code>Set</code> of dependent <code>PolicyCheckID</code> objects that are needed by the
	 * 			parent check specified by <code>policyCheckID</code>.
	 */
	public void createPolicyCheckID(PolicyCheckID policyCheckID, Set<PolicyCheckID> dependentCheckIDs)
	{
		if (policyCheckID == null || dependentCheckIDs == null)
			throw new IllegalArgumentException("The policy check ID and dependent check IDs parameters cannot be null");
		// This replaces any existing entry outright, unlike addPolicyChecks, which merges. The set
		// is stored by reference.
		m_index.put(policyCheckID, dependentCheckIDs);
	}
	
	/**
	 * Checks whether we have the specified check within the index or not.
	 * 
	 * @param policyCheckID
	 * 			The <code>PolicyCheckID</code> for the check we want to query.
	 * 
	 * @return <code>true</code> if the check exists within the index, <code>false</code> otherwise.
	 */
	public boolean hasPolicyCheckID(PolicyCheckID policyCheckID)
	{
		if (policyCheckID == null)
			throw new IllegalArgumentException("The policy chekc ID parameter cannot be null");
		return m_index.containsKey(policyCheckID);
	}

	/**
	 * Gets the list of <code>PolicyCheckID</code> objects and their dependent checks.
	 * 
	 * @return A <code>Map</code> object where the keys of the <code>Map</code> contain
	 * 			a <code>PolicyCheckID</code> and the value is a set of dependent policy
	 * 			checks.
	 */
    public Map<PolicyCheckID, Set<PolicyCheckID>> getIndex()
    {
    	// Only the map is copied; the dependency sets are the live ones held by the index.
    	return new HashMap<PolicyCheckID, Set<PolicyCheckID>>(m_index);
    }
	
	/**
	 * The number of checks within this index.
	 * 
	 * @return The number of checks within this index.
	 */
	public int size()
	{
		return m_index.size();
	}
	
    /**
     * Get the set of policy check IDs that the specified check depends on.
     * 
     * @param policyCheckID
     * 			A <code>PolicyCheckID</code> for which we wish to retrieve the dependent checks for.
     * 
     * @return A <code>Set</code> of <code>PolicyCheckID</code> objects that the <code>PolicyCheckID</code>
     * 			specified depends on. Null will be returned if the check does not exist within the index.
     */
    public Set<PolicyCheckID> getDependentPolicyCheckIDs(PolicyCheckID policyCheckID)
    {
        // Returns null for an unknown check, which getAllDependentChecks treats as having no
        // dependencies.
        return m_index.get(policyCheckID);
    }
    
    @Override
    public boolean equals(Object o)
    {
    	if (o == null)
    		return false;
    	if (o == this)
    		return true;
    	if (!(o instanceof PolicyCheckIndex))
    		return false;
    	// Check each member
    	if (!ObjectUtils.equalsOrNull(m_index, ((PolicyCheckIndex)o).m_index))
    		return false;
    	
    	return true;
    }
    
    @Override
    public int hashCode()
    {
    	return m_index.hashCode();
    }
}
