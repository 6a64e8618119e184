package com.belbeno.assessment.policy.scap.xccdf;

import java.util.List;
import java.util.Set;

/**
 * This interface is implemented extended by XCCDF item proxies.
 */
public interface IXCCDFItemProxy<T> extends IXCCDFProxy<T>
{
	/**
	 * Returns a clone of this item proxy.
	 *
	 * @return Clone of this item proxy.
	 */
	IXCCDFItemProxy<T> cloneProxy()
	throws XCCDFParsingException;

	/**
	 * Returns a clone of the proxied item.
	 *
	 * @return Clone of the proxied item.
	 */
	T cloneProxiedItem();

	/**
	 * Returns the parent of this item proxy.
	 *
     * @return Parent of this item proxy.
	 */
	<S> IXCCDFGroupItemProxy<S> getParent();

	/**
	 * Returns the type of this group/rule.
	 *
     * @return Type of this group/rule.
	 */
	String getType();

	/**
	 * Adds a parent to this item.
	 * <p/>
	 * @param groupProxy				   Parent to set to this item.
	 */
	<S> void addParent(final IXCCDFGroupItemProxy<S> groupProxy);

	/**
	 * Returns the parents of this item proxy.
	 * <p/>
	 * @return Parents of this item proxy.
	 */
	public <S> Set<IXCCDFGroupItemProxy<S>> getParents();

	/**
	 * Returns a list of questions associated with this XCCDF item proxy.
	 *
     * @return List of questions .
	 */
	public <S> List<S> getQuestions();

	/**
	 * Returns a list of warnings associated with this XCCDF item proxy.
	 *
     * @return List of warnings.
	 */
	public <S> List<S> getWarnings();

	/**
	 * Set whether users are prohibited to change this item from the default. Should be set to true when hidden=true.
	 * <p/>
	 * @param prohibitChanges Whether users are prohibited to change this item from the default.
	 */
	void setProhibitChanges(boolean prohibitChanges);

	/**
	 * Returns whether users are prohibited to change this item from the default. I.e. whether the value is set in the
	 * XCCDF XML or not.
	 * <p/>
	 * @return Whether users are prohibited to change this item from the default.
	 */
	boolean isProhibitChanges();

	/**
	 * Set whether the item should be hidden or not. Normally set to true when prohibitChanges = true.
	 * <p/>
	 * @param hidden Whether the item should be hidden or not.
	 */
	void setHidden(boolean hidden);

	/**
	 * Returns whether the item should be hidden or not. I.e. whether the value is set in the
	 * XCCDF XML or not.
	 * <p/>
	 * @return Whether the item should be hidden or not.
	 */
	boolean isHidden();

	/**
	 * Group item string.
	 */
	public static final String GROUPNAME = "Group";

	/**
	 * Rule item string.
	 */
	public static final String RULENAME = "Rule";

	/**
	 * Value item string.
	 */
	public static final String VALUENAME = "Value";
}
