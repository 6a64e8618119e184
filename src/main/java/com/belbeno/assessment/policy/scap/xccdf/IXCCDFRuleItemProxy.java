package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.scap.cce.CCESystemType;

import java.util.List;
import java.util.Set;

/**
 * This interface is implemented extended by XCCDF rule proxies.
 */
public interface IXCCDFRuleItemProxy<T> extends IXCCDFSelectableItemProxy<T>
{
	/**
	 * Returns the CCE items for this item.
	 * <p/>
	 * @return CCE items for this item.
	 */
	Set<String> getCCEs();

	/**
	 * Returns the fix items for this item.
	 * <p/>
	 * @return Fix items for this item.
	 */
	<S> List<S> getFixes();

	/**
	 * Returns the ident items for this item.
	 * <p/>
	 * @return Ident items for this item.
	 */
	<S> List<S> getIdents();

	/**
	 * Returns the check elements for this item.
	 * <p/>
	 * @return Check elements for this item.
	 */
	<S> List<S> getChecks();

	/**
	 * Sets the complex check element.
	 * <p/>
	 * @param complexCheck Complex check element.
	 */
	<S> void setComplexCheck(S complexCheck);

	/**
	 * Returns the complex check element.
	 * <p/>
	 * @return Complex check element.
	 */
	<S> S getComplexCheck();

	/**
	 * Sets the severity.
	 * <p/>
	 * @param severity Severity.
	 */
	void setSeverity(String severity);

	/**
	 * Returns the severity.
	 * <p/>
	 * @return Severity.
	 */
	String getSeverity();

	/**
	 * Sets the role.
	 * <p/>
	 * @param role Role.
	 */
	void setRole(String role);

	/**
	 * Returns the role.
	 * <p/>
	 * @return role.
	 */
	String getRole();

	/**
	 * Returns the profile notes for this policy item proxy.
	 * <p/>
	 * @return Profile notes for this policy item proxy.
	 */
	<S> List<S> getProfileNotes();

	/**
	 * Returns the fixtext for this policy item proxy.
	 * <p/>
	 * @return Fixtexts for this policy item proxy.
	 */
	<S> List<S> getFixtexts();

	/**
	 * Returns the check proxies for this item proxy.
	 * <p/>
	 * @return Check proxies for this item proxy.
	 */
	List<IXCCDFCheckProxy> getCheckProxies();

	/**
	 * Returns check ident values that are CCE for this item.
	 * <p/>
	 * @param cceSystem CCE system type used for the values.
	 * @return          CCE check ident values for this item.
	 */
	Set<String> getIdentTypeValues(final CCESystemType cceSystem);

	/**
	 * Sets the platforms defined in the rule to the provided policy rule.
	 *
	 * @param policyRule Policy rule to set the platforms to.
	 */
	void setPlatforms(PolicyRule policyRule);
}
