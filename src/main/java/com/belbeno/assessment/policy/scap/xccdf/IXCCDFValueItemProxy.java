package com.belbeno.assessment.policy.scap.xccdf;

import java.util.List;
import java.util.Map;

/**
 * This interface is implemented extended by XCCDF Value proxies.
 */
public interface IXCCDFValueItemProxy<T> extends IXCCDFItemProxy<T>
{
	/**
	 * Returns the ValueSelectors for this XCCDF item proxy.
	 * <p/>
	 * @return ValueSelectors for this XCCDF item proxy.
	 */
	Map<String, String> getSelectors();

	/**
	 * Sets the operator for this XCCDF item proxy.
	 *
	 * @param operator Operator for this XCCDF item proxy.
	 */
	void setOperator(String operator);

	/**
	 * Returns the operator for this XCCDF item proxy.
	 *
     * @return Operator for this XCCDF item proxy.
	 */
	String getOperator();

	/**
	 * Returns the Value type for this XCCDF item proxy.
	 *
     * @return Value type for this XCCDF item proxy.
	 */
	String getValueType();

	/**
	 * Returns the Value for this XCCDF item proxy based on the given selector.
	 *
	 * @param selector Selector of the value.
     * @return Value for this XCCDF item proxy.
	 */
	String getValue(final String selector);

	/**
	 * Returns the default Value for this XCCDF item proxy.
	 *
     * @return Default value for this XCCDF item proxy.
	 */
	String getDefaultValue();

	/**
	 * Returns the ValueChoices for this XCCDF item proxy.
	 * <p/>
	 * @return ValueChoices for this XCCDF item proxy or empty list if there isn't any.
	 */
	<S> List<S> getChoices();

	/**
	 * Returns the ValueSources for this XCCDF item proxy.
	 * <p/>
	 * @return ValueSources for this XCCDF item proxy or empty list if there isn't any.
	 */
	<S> List<S> getSources();

	/**
	 * Returns the ValueDefaults for this XCCDF item proxy.
	 * <p/>
	 * @return ValueDefaults for this XCCDF item proxy or empty list if there isn't any.
	 */
	<S> List<S> getDefaults();

	/**
	 * Returns the lower bound elements for this XCCDF item proxy.
	 * <p/>
	 * @return Lower bound elements for this XCCDF item proxy or empty list if there isn't any.
	 */
	<S> List<S> getLowerBounds();

	/**
	 * Returns the upper bound elements for this XCCDF item proxy.
	 * <p/>
	 * @return Upper bound elements for this XCCDF item proxy or empty list if there isn't any.
	 */
	<S> List<S> getUpperBounds();

	/**
	 * Returns the match elements for this XCCDF item proxy.
	 * <p/>
	 * @return Match elements for this XCCDF item proxy or empty list if there isn't any.
	 */
	<S> List<S> getMatches();

	/**
	 * Sets the valueInterfaceHint element for this XCCDF item proxy.
	 * <p/>
	 * @param valueInterfaceHint xccdf:InterfaceHintType value to set.
	 */
	void setInterfaceHint(String valueInterfaceHint);

	/**
	 * Returns the valueInterfaceHint element for this XCCDF item proxy or null.
	 * <p/>
	 * @return valueInterfaceHint element for this XCCDF item proxy or null.
	 */
	String getInterfaceHint();

	/**
	 * Sets the interactive property for this XCCDF item proxy.
	 *
	 * @param interactive Interactive property for this XCCDF item proxy.
	 */
	void setInteractive(boolean interactive);

	/**
	 * Gets the interactive property for this XCCDF item proxy.
	 *
	 * @return Interactive property for this XCCDF item proxy.
	 */
	boolean isInteractive();
}
