/*
 * Reports a policy service failure that can carry an error code, whose category classifies the
 * failure, plus string arguments and the ID of the policy concerned. Each constructor fills only
 * the parts it is given, such as message, code, arguments, policy ID or cause, and leaves the rest
 * null or empty. hasErrorCode tells callers whether a code was set.
 */
package com.belbeno.assessment.policy.service;

import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

import java.util.ArrayList;
import java.util.List;

public class PolicyServiceException extends Exception
{

	public static enum ErrorCode implements IErrorCode
	{
		POLICY_REFERENCED_BY_SCAN_TEMPLATES(ErrorCategory.INVALID_DATA),
		POLICY_REFERENCED_BY_OTHER_SILO_SCAN_TEMPLATES(ErrorCategory.INVALID_DATA),
		POLICY_REFERENCED_BY_REPORTS(ErrorCategory.INVALID_DATA),
		POLICY_REFERENCED_BY_OTHER_SILO_REPORTS(ErrorCategory.AUTHORIZATION),
		NOT_AN_ADMIN_USER(ErrorCategory.AUTHORIZATION),
		POLICY_AND_BENCHMARK_NOT_COMPATIBLE(ErrorCategory.INVALID_DATA),		
		POLICY_ACTIVELY_SCANNED(ErrorCategory.UNAVAILABLE);


		private ErrorCategory m_category;

		private ErrorCode(ErrorCategory category)
		{
			m_category = category;
		}
		
		public ErrorCategory getCategory() { return m_category; }

		public String getErrorName()
		{
		      // getClass() on these body-less constants is the enum class itself, so
		      // NOT_AN_ADMIN_USER gives policy-service.errorcode.not_an_admin_user.
		      return "policy-service." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
		}
	}
	
	private PolicyID m_policyID;

	public PolicyServiceException()
	{
	}

	public PolicyServiceException(String message)
	{
		super(message);
	}

	public PolicyServiceException(ErrorCode errorCode)
	{
		m_errorCode = errorCode;
	}

	public PolicyServiceException(String message, ErrorCode errorCode, PolicyID policyID, String... args)
	{
		super(message);
		m_errorCode = errorCode;
		// Arguments keep their given order, and m_arguments is already a list here because field
		// initializers run before the constructor body.
		for (String arg : args)
		{
			m_arguments.add(arg);
		}
		m_policyID = policyID;
	}
	
	public PolicyServiceException(ErrorCode errorCode, PolicyID policyID, String... args)
	{
		m_errorCode = errorCode;
		for (String arg : args)
		{
			m_arguments.add(arg);
		}
		m_policyID = policyID;
	}
	
	public PolicyServiceException(ErrorCode errorCode, String... args)
	{
		m_errorCode = errorCode;
		for (String arg : args)
		{
			m_arguments.add(arg);
		}
	}

	public PolicyServiceException(Throwable cause)
	{
		super(cause);
	}

	public boolean hasErrorCode()
	{
		return m_errorCode != null;
	}

	public ErrorCode getErrorCode()
	{
		return m_errorCode;
	}

	public Object[] getArguments()
	{
		// Returns a new array on each call, so changing it does not alter the stored arguments.
		return m_arguments.toArray();
	}
	
	public PolicyID getPolicyID()
	{
		return m_policyID;
	}

	private List<String> m_arguments = new ArrayList<String>();
	private ErrorCode m_errorCode = null;
}
