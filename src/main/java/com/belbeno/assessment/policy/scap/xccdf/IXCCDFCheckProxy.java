package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.PolicyComplexCheckOperatorEnumeration;
import com.belbeno.lang.Pair;

import java.util.List;

/**
 * Read-only view of one check on a rule. Unlike the other proxies it is not generic and does not
 * extend ISCAPProxy. The export and content-reference lists may be null rather than empty, so
 * callers must test for null.
 */
public interface IXCCDFCheckProxy
{
	/**
	 * Returns the check system for this Check proxy.
	 *
	 * @return Check system for this Check proxy.
	 */
	String getCheckSystem();

	/**
	 * Returns a list of key/value pairs for the export names and their values.
	 *
	 * @return A list of key/value pairs for the export names and their values
	 * 		   or null if there aren't any.
	 */
	List<Pair<String, String>> getCheckExportValues();

	/**
	 * Returns a list of key/value pairs for the content module references and their values.
	 *
	 * @return A list of key/value pairs for the content module references and their values
	 *         or null if there aren't any.
	 */
	List<Pair<String, String>> getCheckContentReferences();

	/**
	 * Returns whether the check's result should be negated.
	 * <p/>
	 * @return Whether the check's result should be negated.
	 */
	boolean getNegate();

	/**
	 * Returns the operator of the check.
	 * <p/>
	 * @return Operator of the check.
	 */
	PolicyComplexCheckOperatorEnumeration getOperator();

	/**
	 * Returns whether the assignment by the check might occur multiple times.
	 * <p/>
	 * @return Whether the assignment by the check might occur multiple times.
	 */
	boolean getMultiCheck();

	/**
	 * Returns the select value of the check.
	 * <p/>
	 * @return Select value of the check.
	 */
	String getSelector();
}
