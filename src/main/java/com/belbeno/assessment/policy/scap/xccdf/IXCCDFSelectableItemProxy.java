package com.belbeno.assessment.policy.scap.xccdf;

import java.math.BigDecimal;
import java.util.List;

/**
 * This interface is implemented extended by XCCDF item proxies that inherit from the ItemPropertiesType.
 */
public interface IXCCDFSelectableItemProxy<T> extends IXCCDFItemProxy<T>
{
	/**
	 * Returns the platforms defined on this item proxy.
	 *
     * @param X Type of platform object.
     * @return List of platforms.
	 */
	<X> List<X> getPlatforms();
	
	/**
	 * Returns the conflicts defined on this item proxy.
	 *
     * @param X Type of conflict object.
     * @return List of conflict.
	 */
	<X> List<X> getConflicts();

	/**
	 * Returns the rationales defined on this item proxy.
	 *
     * @param X Type of rationale object.
     * @return List of rationale.
	 */
	<X> List<X> getRationales();

	/**
	 * Returns the requires defined on this item proxy.
	 *
     * @param X Type of requires object.
     * @return List of requires.
	 */
	<X> List<X> getRequires();

	/**
	 * Sets the weight for this policy item proxy.
	 * <p/>
	 * @param weight Weight value.
	 */
	void setWeight(BigDecimal weight);

	/**
	 * Returns the weight for this policy item proxy.
	 * <p/>
	 * @return Weight value.
	 */
	BigDecimal getWeight();

	/**
	 * Sets whether this policy item proxy is selected.
	 * <p/>
	 * @param selected Whether this policy item proxy is selected.
	 */
	void setSelected(Boolean selected);

	/**
	 * Returns whether this policy item proxy is selected.
	 * <p/>
	 * @return Whether this policy item proxy is selected.
	 */
	boolean isSelected();

	/**
	 * Returns the conflicts found for this XCCDF item proxy.
	 *
     * @return List of conflict IDs.
	 */
	List<String> getConflictsAsStrings();

	/**
	 * Returns the requires found for this XCCDF item proxy.
	 *
     * @return List of requires IDs.
	 */
	List<String> getRequiresAsStrings();
}
