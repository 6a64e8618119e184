package com.belbeno.assessment.policy.scap.xccdf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract class for providing common proxy functionality for XCCDF profile proxies.
 */
public abstract class BaseXCCDFProfileProxy<T> extends BaseXCCDFProxy<T>
implements IXCCDFProfileProxy<T>
{
	/**
	 * Constructor.
	 *
	 * @param profile           Profile used with this Proxy class.
	 */
	public BaseXCCDFProfileProxy(final T profile)
	{
		// The maps below are LinkedHashMaps, so iteration follows insertion order. Putting an
		// existing ID again replaces its value but keeps its first position.
		super(profile);
	}

	/**
	 * Group or rule selectors of this profile, keyed by ID.
	 */
	protected final Map<String, XCCDFGroupOrRuleSelector> m_groupOrRuleSelectors = new LinkedHashMap<>();

	/**
	 * Override rules of this profile, keyed by ID.
	 */
	protected final Map<String, XCCDFRuleOverride> m_groupOrRuleOverrides = new LinkedHashMap<>();

	/**
	 * Value selectors of this profile, keyed by ID.
	 */
	protected final Map<String, XCCDFValueSelector> m_valueSelectors = new LinkedHashMap<>();

	/**
	 * Values of this profile, keyed by ID.
	 */
	protected final Map<String, XCCDFSimpleValue> m_values = new LinkedHashMap<>();
}
