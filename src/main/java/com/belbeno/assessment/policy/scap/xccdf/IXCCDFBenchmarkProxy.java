package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.scap.ISCAPProxy;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeList;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This interface is implemented extended by XCCDF benchmark proxies.
 */
public interface IXCCDFBenchmarkProxy<T, S> extends ISCAPProxy<T>
{
	/**
	 * Returns the ID of the benchmark.
	 *
     * @return ID of the benchmark.
	 */
	String getBenchmarkID();

	/**
	 * Returns the version of the benchmark.
	 *
     * @return Version of the benchmark.
	 */
	String getBenchmarkVersion();

	/**
	 * Returns the date of the benchmark.
	 *
     * @return Date of the benchmark.
	 */
	Date getBenchmarkDate();

	/**
	 * Sets the titles on the provided policy benchmark using the internal benchmark.
	 *
	 * @param policyBenchmark Policy benchmark.
	 */
	void setTitles(PolicyBenchmark policyBenchmark);

	/**
	 * Sets the descriptions on the provided policy benchmark using the internal benchmark.
	 *
	 * @param policyBenchmark Policy benchmark.
	 */
	void setDescriptions(PolicyBenchmark policyBenchmark);

	/**
	 * Sets the platforms defined in the benchmark to the provided policy benchmark.
	 *
	 * @param policyBenchmark Policy benchmark to set the platforms to.
	 */
	void setPlatforms(PolicyBenchmark policyBenchmark);

	/**
	 * Sets the platform specifications defined in the benchmark to the provided policy benchmark.
	 *
	 * @param policyBenchmark Policy benchmark to set the platform specifications to.
	 */
	void setPlatformSpecifications(PolicyBenchmark policyBenchmark);

	/**
	 * Returns the profiles defined within this benchmark.
	 *
     * @return List of profiles.
	 */
	List<IXCCDFProfileProxy<S>> getProfiles();

	/**
	 * Returns the profiles defined within this benchmark or null if it was not found.
	 *
	 * @param  profileID ID of the profile to return.
     * @return Profile.
	 */
	IXCCDFProfileProxy<S> getProfile(final String profileID);

	/**
	 * Adds a profile to this benchmark.
	 * <p/>
	 * @param profileProxy                 Profile to add.
	 */
	void addProfile(IXCCDFProfileProxy<S> profileProxy);

	/**
	 * Creates a profile proxy instance.
	 * <p/>
	 * @return Profile proxy instance.
	 */
	IXCCDFProfileProxy<S> createProfileProxy();

	/**
	 * Returns the platforms defined on the benchmark.
	 *
     * @return List of platforms.
	 */
	<X> List<X> getPlatforms();

	/**
	 * Returns whether the specified scoring model is enabled.
	 * <p/>
	 * @param scoreSystem The scoring system.
	 * @return            Whether the specified scoring system is enabled.
	 */
	boolean isScoringModelEnabled(final String scoreSystem);

	/**
	 * Returns the CPE items and lists referenced by the rules to the provided containers for later
	 * validation.
	 * <p/>
	 * @param cpeItems                     Set of items to add CPE items to for later validation.
	 * @param cpeLists                     Set of items to add CPE Lists to for later validation.
	 */
	void validatePlatforms(final Set<CPEItem> cpeItems, final List<CpeList> cpeLists)
	throws XCCDFParsingException;

	/**
	 * Returns the Language value from the benchmark for this Proxy.
	 *
	 * @return Language value for this Proxy.
	 */
	String getLang();

	/**
	 * Returns the item proxies for this benchmark proxy.
	 * <p/>
	 * @return Proxies for this benchmark proxy.
	 * @throws XCCDFParsingException thrown if there was a problem retrieving the item proxies
	 * (e.g. the retrieval of XCCDF item is currently not supported in the proxy).
	 */
	List<IXCCDFItemProxy<?>> getItemProxies()
	throws XCCDFParsingException;

	/**
	 * Indicates whether this benchmark needs to be resolved.
	 *
	 * @param resolved Whether this benchmark needs to be resolved.
	 */
	void setResolved(boolean resolved);

	/**
	 * Returns the schema version for this benchmark proxy.
	 * <p/>
	 * @return Schema version for this benchmark proxy.
	 */
	SupportedSchema getSchema();

	/**
	 * Returns whether the item was removed
	 *
	 * @param 	itemToRemove IXCCDFItemProxy to remove
	 * @return 	boolean
	 */
	boolean removeItem(final IXCCDFItemProxy<?> itemToRemove);

	/**
	 * Returns the item by the item ID
	 * <p/>
	 * @param  itemID                    ID of the item to return
	 * @return                           IXCCDFItemProxy
	 * @throws XCCDFParsingException     Thrown if the item is not currently supported.
	 */
	IXCCDFItemProxy<?> getItemProxy(final String itemID)
	throws XCCDFParsingException;

	/**
	 * Add a test result to the benchmark
	 *
	 * @param testResultProxy         Test result proxy to add
	 */
	void addTestResultProxy(final IXCCDFTestResultProxy<?> testResultProxy);

	/**
	 * Set the profile selection
	 *
	 * @param profileID				  Profile ID to select
	 */
	void setProfile(String profileID);

	/**
	 * Remove a specific profile by ID
	 *
	 * @param profileID				  Profile ID to remove
	 */
	void removeProfile(String profileID);
}
