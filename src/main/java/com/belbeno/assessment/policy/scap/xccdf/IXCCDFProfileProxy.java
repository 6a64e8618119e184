package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.Policy;

import java.util.List;
import java.util.Map;

/**
 * This interface is implemented extended by XCCDF Profile proxies.
 */
public interface IXCCDFProfileProxy<T> extends IXCCDFProxy<T>
{
	/**
	 * Returns the platforms that this profile applies to.
	 * <p/>
	 * @return Platforms that this profile applies to.
	 */
	<X> List<X> getPlatforms();

	/**
	 * Returns list of selects and setValues and refineValues that this profile applies to.
	 * <p/>
	 * @return List of selects and setValues and refineValues that this profile applies to.
	 */
	List<Object> getSelectsAndSetValuesAndRefineValues();

	/**
	 * Returns the selector objects from this profile.
	 * <p/>
	 * @return Selector objects from this profile.
	 */
	Map<String, XCCDFGroupOrRuleSelector> getGroupOrRuleSelectors();

	/**
	 * Returns the rule overrides from this profile.
	 * <p/>
	 * @return Map of IDs and overrides.
	 */
	Map<String, XCCDFRuleOverride> getGroupOrRuleOverrides();

	/**
	 * Returns the value selectors from this profile.
	 * <p/>
	 * @return Map of IDs and value selectors.
	 */
	Map<String, XCCDFValueSelector> getValueSelectors();

	/**
	 * Returns any value information from this profile.
	 * <p/>
	 * @return Value information from this profile.
	 */
	Map<String, XCCDFSimpleValue> getValues();

	/**
	 * Sets the platforms defined in the profile to the provided policy.
	 *
	 * @param policy Policy to set the platforms to.
	 */
	void setPlatforms(Policy policy);
}
