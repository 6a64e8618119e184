/*
 * Two operators for combining complex check results, each with a lowercase string form. fromString
 * trims and matches case-insensitively, so " AND " gives AND, and any other text throws
 * IllegalArgumentException. A null argument fails on trim with NullPointerException.
 */
package com.belbeno.assessment.policy;

public enum PolicyComplexCheckOperatorEnumeration
{

	OR("or"),
	AND("and");

	public String getOperatorString()
	{
		return m_operatorString;
	}

	public static PolicyComplexCheckOperatorEnumeration fromString(String operatorString)
	{
		if ("or".equalsIgnoreCase(operatorString.trim()))
			return PolicyComplexCheckOperatorEnumeration.OR;
		if ("and".equalsIgnoreCase(operatorString.trim()))
			return PolicyComplexCheckOperatorEnumeration.AND;
		throw new IllegalArgumentException("Unexpected policy complex check operator: " + operatorString);
	}

	private final String m_operatorString;

	PolicyComplexCheckOperatorEnumeration(String operatorString)
	{
		m_operatorString = operatorString;
	}
}
