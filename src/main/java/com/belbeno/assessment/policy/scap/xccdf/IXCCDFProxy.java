package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.scap.ISCAPProxy;

import java.util.List;

/**
 * This interface is implemented extended by XCCDF Proxies except Check.
 */
public interface IXCCDFProxy<T> extends ISCAPProxy<T>
{
	/**
	 * Sets the ID for this XCCDF item proxy.
	 *
	 * @param id ID for this XCCDF item proxy.
	 */
	void setItemID(String id);

	/**
	 * Returns the ID for this XCCDF item proxy.
	 *
     * @return ID for this XCCDF item proxy.
	 */
	String getItemID();

	/**
	 * Sets the version for this XCCDF item proxy.
	 *
	 * @param version Version for this XCCDF item proxy.
	 */
	void setVersion(String version);

	/**
	 * returns the version for this XCCDF item proxy.
	 *
     * @return version for this XCCDF item proxy.
	 */
	String getVersion();

	/**
	 * Sets the abstract flag for this XCCDF item proxy.
	 *
	 * @param isAbstract Whether this XCCDF item proxy is abstract.
	 */
	void setAbstract(boolean isAbstract);

	/**
	 * Returns whether this XCCDF item is abstract.
	 *
     * @return Whether this XCCDF item is abstract.
	 */
	boolean isAbstract();

	/**
	 * Sets the ID this XCCDF item extends.
	 *
	 * @param ovalID ID this XCCDF item extends.
	 */
	void setExtends(String ovalID);

	/**
	 * Returns the ID this XCCDF item extends.
	 *
     * @return ID this XCCDF item extends, might be null if not applicable.
	 */
	String getExtends();

	/**
	 * Returns the descriptions for this XCCDF item proxy.
	 * <p/>
	 * @return Descriptions for this XCCDF item proxy.
	 */
	<S> List<S> getDescriptions();

	/**
	 * Returns a list of references associated with this XCCDF item proxy.
	 *
     * @return List of references associated with this XCCDF item proxy.
	 */
	public <S> List<S> getReferences();

	/**
	 * Returns the titles for this XCCDF item proxy.
	 * <p/>
	 * @return Titles for this XCCDF item proxy.
	 */
	<S> List<S> getTitles();

	/**
	 * Returns the title for this XCCDF item proxy.
	 *
     * @return Title for this XCCDF item proxy.
	 */
	String getTitle();

	/**
	 * Returns the description for this XCCDF item proxy.
	 *
     * @return Description for this XCCDF item proxy.
	 */
	String getDescription();
}
