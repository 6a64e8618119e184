package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.scap.xccdf.resolver.XCCDFBenchmarkResolver;

import java.util.List;

/**
 * This interface is implemented extended by XCCDF Group proxies.
 */
public interface IXCCDFGroupItemProxy<T> extends IXCCDFSelectableItemProxy<T>
{
	/**
	 * Returns the item proxies for this group.
	 * <p/>
	 * @return Item proxies for this group.
	 * @throws XCCDFParsingException thrown if there was a problem retrieving the item proxies
	 * (e.g. the retrieval of XCCDF item is currently not supported in the proxy).
	 */
	List<IXCCDFItemProxy<?>> getItemProxies()
	throws XCCDFParsingException;

	/**
	 * Prepend item proxies to the current children.
	 * <p/>
	 * @param ixccdfItemProxies The item proxies to prepend
	 */
	void prependItemProxies(final List<IXCCDFItemProxy<?>> ixccdfItemProxies);

	/**
	 * Update the names of all of this groups children to use the XCCDF id.
	 *
	 * @param resolver Benchmark resolver
	 * @throws XCCDFParsingException
	 */
	void renameGroupChildren(XCCDFBenchmarkResolver resolver) throws XCCDFParsingException;

	/**
	 * Returns whether the item was removed
	 *
	 * @param 	itemToRemove IXCCDFItemProxy to remove
	 * @return 	boolean
	 */
	boolean removeItem(final IXCCDFItemProxy<?> itemToRemove);

	/**
	 * Sets the platforms defined in the group to the provided policy group.
	 *
	 * @param policyGroup Policy group to set the platforms to.
	 */
	void setPlatforms(final PolicyGroup policyGroup);
}
