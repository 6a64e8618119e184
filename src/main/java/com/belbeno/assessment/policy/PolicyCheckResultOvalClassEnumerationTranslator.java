/*
 * Decodes a status byte into a result type and, for the OVAL patch and vulnerability classes,
 * swaps PASS and FAIL, since there a true outcome means vulnerable. Other classes and other result
 * types pass through unchanged, and a null type or class returns the decoded value as is.
 */
package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.plugin.oval.OvalClassEnumeration;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

public class PolicyCheckResultOvalClassEnumerationTranslator
{

	public static PolicyCheckResultType fromPolicyCheckResultStatus(byte status, OvalClassEnumeration policyClass)
	{
		PolicyCheckResultType resultType = PolicyCheckResultType.fromPolicyCheckResultStatus(status);
		if (null == resultType || null == policyClass)
			return resultType;

		// OVAL: true (vulnerable - Fail)
		// false (not vulnerable - Pass)
		switch(policyClass)
		{
			case PATCH:
			case VULNERABILITY:
				if (resultType == PolicyCheckResultType.FAIL)
				{
					resultType = PolicyCheckResultType.PASS;
				}
				else if (resultType == PolicyCheckResultType.PASS)
				{
					resultType = PolicyCheckResultType.FAIL;
				}
				break;
			default:
				break;
		}
		return resultType;
	}
}
