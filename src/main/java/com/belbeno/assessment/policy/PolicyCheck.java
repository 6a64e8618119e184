package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class PolicyCheck implements Comparable<PolicyCheck> {
	private Set<PolicyValueID> m_valueIDs = new HashSet<PolicyValueID>();
	private PolicyCheckID m_policyCheckID;
	
	/**
	 * Constructs a <code>PolicyCheck</code> from the one specified. This method makes a
	 * deep copy of the specified parameter.
	 * 
	 * @param policyCheck
	 * 			The <code>PolicyCheck</code> to copy.
	 */
	public PolicyCheck(PolicyCheck policyCheck)
	{
		if (policyCheck == null)
			throw new IllegalArgumentException("The policy check parameter cannot be null");
		// We make a copy of the check ID
		m_policyCheckID = new PolicyCheckID(policyCheck.getID());
		// We make a copy of each value ID
		for(PolicyValueID valueID : policyCheck.getPolicyValueIDs()) {
			m_valueIDs.add(new PolicyValueID(valueID));
		}
		
	}
	
	/**
	 * Constructs a <code>PolicyCheck</code> object with the specified ID.
	 * 
	 * @param policyCheckID
	 * 			The ID of this check.
	 */
	public PolicyCheck(PolicyCheckID policyCheckID)
	{
		if (policyCheckID == null)
			throw new IllegalArgumentException("The policy check ID parameter cannot be null");
		// The ID is kept as given, so a later setPolicyID changes the silo on the caller's object
		// too.
		m_policyCheckID = policyCheckID;
	}

	/**
	 * Gets the <code>PolicyCheckID</code> of this check object.
	 * 
	 * @return The <code>PolicyCheckID</code>.
	 */
	public PolicyCheckID getID()
	{
		return m_policyCheckID;
	}

	/**
	 * Adds the specified set of <code>PolicyValueID</code> objects to this check. The silo IDs
	 * on each <code>PolicyValueID</code> &amp; <code>PolicyCheckID</code> must match, or an exception
	 * will be thrown.
	 * 
	 * @param valueIDs
	 * 			The <code>PolicyValueID</code> objects to add.
	 */
	public void addValueIDs(Collection<PolicyValueID> valueIDs)
	{
		if (valueIDs == null)
			throw new IllegalArgumentException("The valueIDs parameter cannot be null");
		
		for(PolicyValueID valueID : valueIDs)
		{
			// Silo-scoped values must be in the check's silo; values of any other scope are
			// accepted only by a global check.
			if (valueID.getScope().equals(MultiTenancyScope.SILO))
			{
				if (!valueID.getSiloID().equals(m_policyCheckID.getSiloID()))
					throw new IllegalArgumentException("The silo ID for the value " + valueID.getSiloID() + " does not match the current silo");
			}
			else
			{
				if(!m_policyCheckID.getScope().equals(MultiTenancyScope.GLOBAL))
					throw new IllegalArgumentException("The silo ID for the value " + valueID.getSiloID() + " does not match the current silo");
			}
		}
		
		// Every value is checked before any is added, so one bad value leaves the set unchanged.
		m_valueIDs.addAll(valueIDs);
	}
	
	/**
	 * Adds the specified <code>PolicyValueID</code> object to this check. The silo IDs
	 * on each <code>PolicyValueID</code> &amp; <code>PolicyCheckID</code> must match, or an exception
	 * will be thrown.
	 * 
	 * @param valueID
	 * 			The <code>PolicyValueID</code> objects to add.
	 */
	public void addValueID(PolicyValueID valueID)
	{
		if (valueID == null)
			throw new IllegalArgumentException("The valueID parameter cannot be null");
		// Unlike addValueIDs, this compares silo IDs directly and does not look at scope.
		if (!valueID.getSiloID().equals(m_policyCheckID.getSiloID()))
			throw new IllegalArgumentException("The silo ID for the value " + valueID.getSiloID() + " does not match the current silo");
		m_valueIDs.add(valueID);
	}
	
	/**
	 * Gets the <code>PolicyValueID</code> objects for this check.
	 * 
	 * @return The <code>PolicyValueID</code> objects for this check.
	 */
	public Collection<PolicyValueID> getPolicyValueIDs()
	{
		// Returns the live set; changes through it affect this check.
		return m_valueIDs;
	}
	
	/**
	 * Sets the <code>PolicyID</code> of this object. The silo ID of the check is taken from the
	 * policy ID, and the policy ID is set on each of the value IDs.
	 * 
	 * @param policyID
	 * 			The <code>PolicyID</code> we are setting. 
	 */
	public void setPolicyID(PolicyID policyID)
	{
		if (policyID == null)
			throw new IllegalArgumentException("The policy ID parameter cannot be null");
		// Value IDs are changed in place while they sit in the set.
		m_policyCheckID.setSiloID(policyID.getSiloID());
		for(PolicyValueID valueID : m_valueIDs)
			valueID.setPolicyID(policyID);
	}

	/**
	 * Equals checks the check IDs and the value IDs.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof PolicyCheck))
			return false;
		PolicyCheck policyCheck = (PolicyCheck)obj;
		return m_policyCheckID.equals(policyCheck.getID()) && m_valueIDs.equals(policyCheck.getPolicyValueIDs());
	}

	/**
	 * Generates a hash code for this object. 
	 */
	@Override
	public int hashCode() 
	{
		HashCodeBuilder hcb = new HashCodeBuilder();
		// Uses the same two fields as equals, so equal checks hash alike.
		hcb.append(m_policyCheckID);
		hcb.append(m_valueIDs);
		return hcb.hashCode();
	}
	
	@Override
	public int compareTo(PolicyCheck policyCheck)
	{
		// Ordering uses only the check ID, while equals also compares value IDs, so two unequal
		// checks can compare as 0.
		return m_policyCheckID.compareTo(policyCheck.getID());
	}
}
