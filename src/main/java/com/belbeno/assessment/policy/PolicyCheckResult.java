/*
 * Holds the outcome of one policy check on top of the generic check result. The constructor hands
 * the result type's status, the check, the unique ID and the proof to the base class, then keeps
 * the result type and the rule result and assigns the node. setNode is overridden to reject null,
 * and because the constructor calls it, no instance can be built without a node. The nested ID
 * type equals only another instance of itself with an equal base value.
 */
package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.framework.plugin.AbstractCheckResult;
import com.belbeno.model.identity.typesafe.TypeSafeStringID;
import com.belbeno.net.INetworkNode;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

public class PolicyCheckResult extends AbstractCheckResult<PolicyCheck>
{
	// construction
	public PolicyCheckResult(PolicyCheckResultType resultType, PolicyCheck check, String uniqueID, String proof,
		INetworkNode node, PolicyRuleResult policyRuleResult)
	{
		// A null result type fails here with NullPointerException, before the rule result is
		// checked.
		super(resultType.getStatus(), check, uniqueID, proof);

		if (policyRuleResult == null)
			throw new IllegalArgumentException("Policy rule result cannot be null.");
		m_policyCheckResultID = getIdentifier();
		m_resultType = resultType;
		m_policyRuleResult = policyRuleResult;
		setNode(node);
	}

	// public methods
	public String getPolicyCheckResultID()
	{
		return m_policyCheckResultID;
	}

	public PolicyCheckResultType getPolicyResultType()
	{
		return m_resultType;
	}

	public PolicyRuleResult getPolicyRuleResult()
	{
		return m_policyRuleResult;
	}

	@Override
	public PolicyCheck getCheck()
	{
		return (PolicyCheck)super.getCheck();
	}

	@Override
	public void setNode(INetworkNode node)
	{
		if (node == null)
			throw new IllegalArgumentException("Node cannot be null.");
		super.setNode(node);
	}

	// fields
	private final String m_policyCheckResultID;
	private final PolicyCheckResultType m_resultType;
	private final PolicyRuleResult m_policyRuleResult;

	// inner class
	public static class PolicyCheckResultID extends TypeSafeStringID
	{
		public PolicyCheckResultID(String ID)
		{
			super(ID);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null) return false;
			if (obj == this) return true;

			if (!(obj instanceof PolicyCheckResultID))
				return false;

			PolicyCheckResultID pcrID = (PolicyCheckResultID)obj;
			return super.equals(pcrID);
		}
	}

}
