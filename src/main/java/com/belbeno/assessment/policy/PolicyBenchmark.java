package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.license.IPolicyLicenseManager;
import com.belbeno.assessment.policy.platform.specification.PlatformSpecification;
import com.belbeno.assessment.policy.platforms.PlatformsArrayAdapter;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFNamingFactory;
import com.belbeno.crypt.KeyUtils;
import com.belbeno.license.LicenseException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.XCCDFValidatorFactory;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.util.ObjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Class representing an XCCDF Benchmark. A benchmark will generally consist of one or more Policies.
 */
@XmlRootElement( name = "PolicyBenchmark" )
public class PolicyBenchmark extends BasePolicyObject<PolicyBenchmarkID> implements Comparable<PolicyBenchmark>, IPolicyItemParent {

  /**
   * File name of the built-in benchmarks index.
   */
  public static final String BENCHMARKS_FILENAME = "benchmarks.builtin";

  /**
   * File name of the file containing a list of benchmarks and their
   * respective framework versions.
   */
  public static final String BENCHMARKS_FRAMEWORKS_FILENAME = BENCHMARKS_FILENAME.replace( ".", "_" )
      + ".versions";

  /**
   * File name of the signature file for the built-in benchmarks.
   */
  public static final String BENCHMARKS_SIGNATURE_FILENAME = BENCHMARKS_FILENAME.replace( ".", "_" ) + ".sig";

  /**
   * File name of the public key file for the built-in benchmarks.
   */
  public static final String BENCHMARKS_PUB_KEY_FILENAME = BENCHMARKS_FILENAME.replace( ".", "_" ) + "_pub.pkcs8";

  /**
   * Json file containing list of polices that have been replaced
   */
  public static final String BENCHMARKS_REPLACEMENT_FILENAME = BENCHMARKS_FILENAME.replace( ".", "_" ) + ".replacement";

  //
  // Signature algorithm for the built-in benchmarks.
  //
  public static final String ALGORITHM = "SHA512withRSA";

  public static final String FRAMEWORK_VERSION_PROPERTY = "FRAMEWORK_VERSION";

  
  /**
   * Initialize an instance from a {@code PolicyBenchmark}. <br>
   * <u>Note</u>: This is a copy constructor. The initialized object is not backed by the provided parameter.
   * @param policyBenchmark The policy benchmark to be copied.
   * @throws NullPointerException If the policy benchmark is {@code null}.
   */
  public PolicyBenchmark( PolicyBenchmark policyBenchmark ) {
    if( policyBenchmark == null ) {
      throw new NullPointerException( "The policy benchmark parameter cannot be null" );
    }

    // m_policies is still empty at this point, so setTypedID has no policies to update yet. The
    // copied policies get their parent directly below.
    setTypedID( policyBenchmark.getTypedID() );
    // Setting a category requires class initialization, so it is only copied when one resolves. It
    // may come from the built-in map rather than the source's own field.
    if( policyBenchmark.getPolicyCategoryID() != null ) {
      setPolicyCategoryID( policyBenchmark.getPolicyCategoryID() );
    }
    setCreationDate( policyBenchmark.getCreationDate() );
    setResolvedData( policyBenchmark.getResolvedData() );
    setDeleted( policyBenchmark.isDeleted() );
    setDeletedDate( policyBenchmark.getDeletedDate() );
    setDescription( policyBenchmark.getDescription() );
    setTitle( policyBenchmark.getTitle() );
    setHash( policyBenchmark.getHash() );
    setLoadedDate( policyBenchmark.getLoadedDate() );
    setVersion( policyBenchmark.getVersion() );
    // Assigned directly because the schema has no setter.
    m_schema = policyBenchmark.getSchema();
    setPlatforms( policyBenchmark.getPlatforms() );
    setPlatformSpecification( policyBenchmark.getPlatformSpecification() );
    // Each policy is copied and re-parented to this instance, so changes to these policies do not
    // affect the source benchmark. m_source is not copied and is recomputed lazily.
    for( Policy p : policyBenchmark.getPolicies() ) {
      Policy policy = new Policy( p );
      policy.setPolicyBenchmark( this );
      m_policies.add( policy );
    }
    setOVALSchemaVersion( policyBenchmark.getOVALSchemaVersion() );    

  }

  /**
   * Initialize the benchmark with the specified ID, version, and schema.
   * @param id The benchmark ID.
   * @param version The benchmark version.
   * @param schema The supported schema.
   * @param siloID Silo ID for the benchmark.
   */
  public PolicyBenchmark( String id, String version, SupportedSchema schema, SiloID siloID ) {
    this( new PolicyBenchmarkID( id, version, siloID ), schema );
  }

  /**
   * Initialize the benchmark with the specified typed ID and schema.
   * @param policyBenchmarkID The policy benchmark ID.
   * @param schema The supported schema.
   */
  public PolicyBenchmark( PolicyBenchmarkID policyBenchmarkID, SupportedSchema schema ) {
    super();
    setTypedID( policyBenchmarkID );
    m_schema = schema;
  }

  /**
   * Get the policy category ID for the benchmark.<br>
   * <u>Note</u>: This method should normally only be used internally by the policy manager.
   * @return May return {@code null} if the policy category ID is not set, and the benchmark is not
   *         built-in.
   * @throws IllegalStateException If a necessary class initialization method has not been called.
   */
  @XmlTransient
  public PolicyCategoryID getPolicyCategoryID() {
    // An explicitly set category takes precedence. Only the fallback to the built-in map requires
    // class initialization.
    if( m_categoryID != null ) {
      return m_categoryID;
    }
    if( ms_builtinBenchmarkCategories == null ) {
      throw new IllegalStateException( "PolicyBenchmark class must be initialized." );
    }
    return ms_builtinBenchmarkCategories.get( getTypedID() );
  }

  /**
   * Iterates through all of the PolicyRules of all of the Policies of this PolicyBenchmark and
   * collects PolicyCheckIDs.
   * @return If no PolicyChecks are found returns an empty Set, never return {@code null}.
   */
  public Set<PolicyCheckID> getAllPolicyCheckIDs() {
    // The set removes check IDs that are shared across rules or policies.
    HashSet<PolicyCheckID> checks = new HashSet<>();
    for( Policy policy : getPolicies() ) {
      for( PolicyRule policyRule : policy.getAllPolicyRules() ) {
        checks.addAll( policyRule.getPolicyCheckIDs() );
      }
    }
    return checks;
  }

  /**
   * Set the policy category ID for this benchmark, and update the archive name of the policy sources
   * of its policy checks.
   * @param categoryID The policy category ID. Cannot be {@code null} for a built-in benchmark.
   * @throws IllegalStateException If the built-in benchmark maps are not initialized.
   */
  public void setPolicyCategoryID( PolicyCategoryID categoryID ) {
    // This is checked before assignment, so an uninitialized class leaves m_categoryID unchanged.
    if( ms_builtinBenchmarkCategories == null ) {
      throw new IllegalStateException( "PolicyBenchmark class must be initialized." );
    }

    m_categoryID = categoryID;
    // Built-in benchmarks take their archive name from the category, so categoryID must not be
    // null here. Other benchmarks use the ID's safe file name and ignore the category for naming.
    if( isBuiltInBenchmark() ) {
      setArchiveName( categoryID.getName() );
    } else {
      setArchiveName( getTypedID().getSafeFileName() );
    }
  }

  /**
   * Remove the specified policy from the policy benchmark.
   * @param policyID The policy ID to remove. Cannot be {@code null}.
   * @return Returns true if a policy was removed, false otherwise.
   * @throws NullPointerException If the policy ID is {@code null}.
   */
  public boolean removePolicy( PolicyID policyID ) {
    if( policyID == null ) {
      throw new NullPointerException( "The policy ID parameter cannot be null" );
    }
    Iterator<Policy> policyIter = m_policies.iterator();
    while( policyIter.hasNext() ) {
      Policy policy = policyIter.next();
      // Only the first policy with a matching ID is removed.
      if( policy.getTypedID().equals( policyID ) ) {
        policyIter.remove();
        return true;
      }
    }
    return false;
  }

  /**
   * Add a policy to the policy benchmark.
   * @param policy The policy to add.
   * @return Returns true if successfully added, false if already added.
   * @throws IllegalArgumentException If the policy is {@code null}.
   * @throws IllegalStateException If the policy references a benchmark other than this one.
   */
  public boolean addPolicy( Policy policy ) {
    // Duplicates are detected with Policy.equals and return false without checking their parent
    // benchmark.
    if( !m_policies.contains( policy ) ) {
      policySanityCheck( policy );
      return m_policies.add( policy );
    }
    return false;
  }

  /**
   * Set the policies. The current policies will be replaced by the provided list.
   * @param policies A list of policies. Cannot be {@code null} or contain {@code null} values.
   * @throws NullPointerException If the policies is {@code null}.
   * @throws IllegalArgumentException If any policy is {@code null}.
   * @throws IllegalStateException If any of the policies references a benchmark other than this one.
   */
  @XmlJavaTypeAdapter( PoliciesListAdapter.class )
  public void setPolicies( List<Policy> policies ) {
    // The list is replaced only after every policy passes the check. Policies checked before a
    // failing one may already have been parented to this benchmark.
    Objects.requireNonNull( policies, "Policies cannot be null." );
    for( Policy p : policies ) {
      policySanityCheck( p );
    }
    // Copying means later changes to the caller's list do not reach this benchmark.
    m_policies = new ArrayList<>( policies );
  }

  /**
   * Set the policy source.
   * @param policySource The policy source.
   */
  public void setPolicySource( PolicySource policySource ) {
    m_source = policySource;
  }

  /**
   * Returns the policy source for this benchmark.
   * @return The policy source, may be {@code null} if the benchmark has not been initialized with policies or policy checks.
   */
  @XmlTransient
  public PolicySource getPolicySource() {
    // The first check ID found fixes the source and caches it. Policies added later do not change
    // it. A null result is not cached, so the search repeats on each call.
    if( m_source != null ) {
      return m_source;
    }
    for( Policy p : m_policies ) {
      for( PolicyRule pr : p.getAllPolicyRules() ) {
        for( PolicyCheckID checkID : pr.getPolicyCheckIDs() ) {
          m_source = checkID.getPolicySource();
          return m_source;
        }
      }
    }
    return null;
  }

  /**
   * Get the archive name of the benchmark source. Will return {@code null} if there is no source.
   * @return The archive name.
   */
  @XmlTransient
  public String getArchiveName() {
    PolicySource source = getPolicySource();
    return source == null ? null : source.getArchiveName();
  }

  /**
   * Get a {@code List} of all the policies that are a part of this benchmark.
   * @return Will return an empty {@code List} if there are no policies contained in the benchmark.
   */
  public List<Policy> getPolicies() {
    // Returns the live list. Adding through it bypasses policySanityCheck.
    return m_policies;
  }

  /**
   * Get a {@code List} of all of the policy IDs that are a part of this benchmark.
   * @return Will return an empty {@code List} if there are no policies contained in the benchmark.
   */
  public List<PolicyID> getPolicyIDs() {
    // The IDs follow the order of the policy list.
    List<PolicyID> policyIDs = new ArrayList<>( m_policies.size() );
    for( Policy p : m_policies ) {
      policyIDs.add( p.getTypedID() );
    }
    return policyIDs;
  }

  /**
   * Get the policy based on the specified unique policy ID.
   * @param policyID The unique ID of the policy. Cannot be {@code null}.
   * @return Return the policy if found in the benchmark, or {@code null} if no policy is found.
   * @throws IllegalArgumentException If the specified policy ID is {@code null}.
   */
  public Policy getPolicy( PolicyID policyID ) {
    if( policyID == null ) {
      throw new IllegalArgumentException( "Policy ID parameter cannot be null." );
    }

    Policy policy = null;
    // Returns the first match in list order.
    for( Policy p : m_policies ) {
      if( p.getTypedID().equals( policyID ) ) {
        policy = p;
        break;
      }
    }
    return policy;
  }

  /**
   * Convenience method to marshall an instance of an XCCDFBenchmarkProxy.
   * @param <T> The type required by the proxy.
   * @param <S> The unmarshalled class type for this object.
   * @param proxy The XCCDF benchmark proxy. Cannot be {@code null}.
   * @throws ValidatorException If there is an issue marshalling the proxy.
   * @throws IllegalArgumentException If the provided proxy is {@code null}.
   */
  public <T, S> void setResolvedData( IXCCDFBenchmarkProxy<T, S> proxy ) throws ValidatorException {
    if( proxy == null ) {
      throw new IllegalArgumentException( "The proxy parameter cannot be null" );
    }
    StringWriter sw = new StringWriter();
    // The validator's type parameter cannot be checked at runtime.
    @SuppressWarnings( "unchecked" ) // Marshalling implicitly validates class content.
    IValidator<S> v = (IValidator<S>)getValidator();
    v.marshal(proxy.getProxiedItem(), sw );
    m_resolvedData = sw.toString();
  }

  /**
   * Set the resolved data for this benchmark. The resolved data should be the same data used to generate the
   * hash for benchmark at load time or if source benchmark is updated.<br>
   * <u>Note</u>: This is useful for serialization of the benchmark to persistent store, where the
   * resolved data can be directly set, instead of recalculating with {@link #setResolvedData(IXCCDFBenchmarkProxy)}.
   * @param resolvedData The resolved data.
   */
  public void setResolvedData( String resolvedData ) {
    m_resolvedData = resolvedData;
  }

  /**
   * Get the marshalled resolver.
   * This can also be referred to as the source data for this policy benchmark.
   * @return The resolver.
   */
  @XmlTransient
  public String getResolvedData() {
    return m_resolvedData;
  }

  /**
   * Set the date when this benchmark was created.
   * @param date The creation date. May be {@code null}.
   */
  public void setCreationDate( Date date ) {
    // Dates are copied on the way in and out so that callers cannot change this benchmark's state
    // through a Date they hold.
    m_creationDate = date == null ? null : new Date( date.getTime() );
  }

  /**
   * Get the date when this benchmark was created.
   * @return May return {@code null} if no date is set.
   */
  @XmlTransient
  public Date getCreationDate() {
    return m_creationDate == null ? null : new Date( m_creationDate.getTime() );
  }

  /**
   * Set the date when this benchmark was refreshed from the external media.
   * @param date The date the benchmark was refreshed. May be {@code null}.
   */
  public void setLoadedDate( Date date ) {
    m_loadedDate = date == null ? null : new Date( date.getTime() );
  }

  /**
   * Get the date when this benchmark was last loaded.
   * @return May return {@code null} if no date is set.
   */
  public Date getLoadedDate() {
    return m_loadedDate == null ? null : new Date( m_loadedDate.getTime() );
  }

  /**
   * Set the date when this benchmark was deleted.
   * @param date The date deleted. May be {@code null}.
   */
  public void setDeletedDate( Date date ) {
    m_deletedDate = date == null ? null : new Date( date.getTime() );
  }

  /**
   * Get the date when this benchmark was deleted.
   * @return May return {@code null} if the benchmark has not been marked as deleted.
   */
  public Date getDeletedDate() {
    return m_deletedDate == null ? null : new Date( m_deletedDate.getTime() );
  }

  /**
   * Set whether this benchmark is logically deleted.
   * @param deleted {@code true} indicates the benchmark is logically deleted.
   */
  @XmlTransient
  public void setDeleted( boolean deleted ) {
    m_deleted = deleted;
  }

  /**
   * Get whether this benchmark is logically deleted.
   * @return {@code true} indicates the benchmark is deleted, {@code false} otherwise.
   */
  public boolean isDeleted() {
    return m_deleted;
  }

  /**
   * Set the hash for this policy benchmark. This hash is based on the resolved data.<br>
   * <u>Note</u>: This is useful for serialization of the benchmark to persistent store, where the
   * hash can be directly set, instead of recalculating with {@link #setResolvedData(IXCCDFBenchmarkProxy)}.
   * @param hash The hash. May be {@code null}.
   */
  public void setHash( String hash ) {
    m_hash = hash;
  }

  /**
   * Get the hash for this policy benchmark.
   * @return The hash, may be {@code null} if not set.
   */
  @XmlTransient
  public String getHash() {
    return m_hash;
  }

  /**
   * Get the version of this benchmark. NOTE: The version is a part of the benchmark ID. 
   */
  @Override
  public String getVersion() {
    return getTypedID().getVersion();
  }

  /**
   * Get the supported schema for this benchmark.
   * @return The supported schema.
   */
  public SupportedSchema getSchema() {
    return m_schema;
  }

  /**
   * Get a validator for the schema supported by this policy.
   * @return Returns the validator and cannot return {@code null}.
   * @throws ValidatorException If the schema is not supported.
   */
  @XmlTransient
  public IValidator getValidator() throws ValidatorException {
    // Only XCCDF114 and XCCDF120 have validators. Any other schema raises ValidatorException, and
    // a null schema throws NullPointerException.
    if( !m_schema.equals( SupportedSchema.XCCDF114 ) && !m_schema.equals( SupportedSchema.XCCDF120 ) ) {
      throw new ValidatorException( "The schema " + m_schema + " is not supported for validation" );
    }
    return XCCDFValidatorFactory.getInstance().getValidator( m_schema.getVersion() );
  }

  /**
   * Is this benchmark's content valid, ie: a built-in benchmark matches the internal hash
   * @param resourceGroup The resource group the benchmark is a part of. Cannot be {@code null}.
   * @param policyLicenseManager The license manager.
   * @return Return true if the benchmark is valid, false otherwise.
   */
  public boolean isValidBenchmarkContent( String resourceGroup, IPolicyLicenseManager policyLicenseManager ) {
    // A "builtin" group must appear in the signed index. Unlicensed custom content falls through
    // to the same hash check, so it is valid only if its ID and hash match a built-in entry.
    if( resourceGroup.contentEquals( "builtin" ) ) {
      if( !isBuiltInBenchmark( getTypedID() ) ) {
        return false;
      }
    } else {
      if( policyLicenseManager.isLicensedForCustomContent( getTypedID().getSiloID() ) ) {
        // Licensed custom content is always treated as valid.
        return true;
      }
    }

    // This needs initBuiltinBenchmarks to have created the hash map.
    String hash = ms_builtinBenchmarksHashes.get( getTypedID() );
    if( hash == null ) {
      return false;
    }
    // The comparison ignores case. A null m_hash never matches.
    return hash.equalsIgnoreCase( m_hash );
  }

   /**
    * Checks whether benchmark supports given build
    * @param resourceGroup Resource group the benchmark is a part of. Cannot be {@code null}.
    * @param frameworkVersion Framework version, used to check build compatibility.
    * @param policyLicenseManager The license manager.
    * @return returns true if benchmark is supported, false otherwise
    */
  public boolean isSupportedBenchmarkContent( String resourceGroup, int frameworkVersion, IPolicyLicenseManager policyLicenseManager ) {
    if( !resourceGroup.contentEquals( "builtin" ) ) {
      if( policyLicenseManager.isLicensedForCustomContent( getTypedID().getSiloID() ) ) {
        // Licensed custom content is always treated as supported.
        return true;
      }
    }
    // For example, a benchmark listed at 5 is unsupported on framework 4 and supported on 5 or
    // higher.
    return getBenchmarkFrameworkVersion() <= frameworkVersion;
  }

  /**
   * Get the framework version required by this benchmark.
   * @return The framework version, or 0 if none is listed for this benchmark.
   */
  public int getBenchmarkFrameworkVersion() {
    // Benchmarks with no listed version default to 0, so they pass isSupportedBenchmarkContent for
    // any non-negative framework version.
    Integer benchmarkFrameworkVersion = ms_builtinBenchmarksFrameworkVersions.get( getTypedID() );
    if( benchmarkFrameworkVersion == null ) {
      benchmarkFrameworkVersion = 0;
    }
    return benchmarkFrameworkVersion;
  }

  /**
   * Is this a built-in benchmark.
   * @return Return True if this benchmark matches a benchmark id in the internal built-in benchmark
   *         map. False otherwise.
   * @throws IllegalStateException If the static map of built-in benchmarks has not been initialized.
   */
  @XmlTransient
  public boolean isBuiltInBenchmark() {
    if( ms_builtinBenchmarksHashes == null ) {
      throw new IllegalStateException( "PolicyBenchmark class must be initialized." );
    }
    return ms_builtinBenchmarksHashes.containsKey( getTypedID() );
  }

  /**
   * Determine if the category is built-in.
   * @param policyCategoryID The policy category ID to search for. Cannot be {@code null}.
   * @return Returns true if the category is built-in.
   * @throws NullPointerException If the policy category ID is {@code null}.
   */
  public static boolean isBuiltInCategory( PolicyCategoryID policyCategoryID ) {
    Objects.requireNonNull( policyCategoryID, "The policy category ID cannot be null" );
    // This requires initBuiltinBenchmarks to have built the category map first. The search is
    // linear over all categories.
    return ms_builtinBenchmarkCategories.values().contains( policyCategoryID );
  }

  /**
   * Will return the built-in policy's category ID, if it is found in the built-in list, null
   * otherwise.
   * @param benchmarkID The benchmark ID to search for. Cannot be {@code null}.
   * @return Retuns the policy category ID, or {@code null} if the built-in benchmark cannot be
   *         matched.
   * @throws IllegalArgumentException If the benchmark ID is {@code null};
   */
  public static PolicyCategoryID getBuiltInCategoryID( PolicyBenchmarkID benchmarkID ) {
    if( benchmarkID == null ) {
      throw new IllegalArgumentException( "The benchmark ID parameter cannot be null" );
    }
    // This requires initBuiltinBenchmarks to have built the category map first.
    return ms_builtinBenchmarkCategories.get( benchmarkID );
  }

  /**
   * Tests whether a policy benchmark is a built-in benchmark.
   * @param benchmarkID The ID of the benchmark.
   * @return Returns true if the benchmark ID is a built-in, false otherwise.
   * @throws IllegalStateException If the static map of built-in benchmarks has not been initialized.
   * @throws IllegalArgumentException If the policy benchmark ID is {@code null}.
   */
  public static boolean isBuiltInBenchmark( PolicyBenchmarkID benchmarkID ) {
    if( ms_builtinBenchmarksHashes == null ) {
      throw new IllegalStateException( "PolicyBenchmark class must be initialized." );
    }
    if( benchmarkID == null ) {
      throw new IllegalArgumentException( "The policy benchmark ID parameter cannot be null" );
    }
    return ms_builtinBenchmarksHashes.containsKey( benchmarkID );
  }

  /**
   * Initialize the built-in benchmarks map.
   * @param builtinBenchmarksFile The built-in benchmarks file. Cannot be {@code null}.
   * @param builtinBenchmarksSigFile The built-in benchmarks signature file. Cannot be {@code null}.
   */
  public synchronized static void initBuiltinBenchmarks( File builtinBenchmarksFile, File builtinBenchmarksSigFile ) {
    // Everything in this block runs only while the hash map is still null, so once it is set,
    // later calls skip reloading the hashes, categories and framework versions. The replacement
    // file below is handled separately and may still load on a later call.
    if( ms_builtinBenchmarksHashes == null ) {
      LoggerConstants.DEFAULT_LOGGER.debug( "Initializing builtin policy benchmarks from {}", builtinBenchmarksFile );
      // This runs before the signature check, so the naming factory is set up even when
      // verification later fails.
      XCCDFNamingFactory.init( builtinBenchmarksFile.getParentFile() );
      try( FileInputStream stream = new FileInputStream( builtinBenchmarksFile ) ) {
        // Resolves to "benchmarks_builtin_pub.pkcs8" in the same directory as the index file.
        File builtinBenchmarksPubKeyFile = new File( builtinBenchmarksFile.getParentFile(), BENCHMARKS_PUB_KEY_FILENAME );
        PublicKey pubKey = KeyUtils.loadPublicKey( builtinBenchmarksPubKeyFile, "RSA" );
        // The index is trusted only if its detached signature checks out against the RSA public
        // key stored beside it, using ALGORITHM. The hash and category maps are created only after
        // this passes.
        if( KeyUtils.verifySignature( pubKey, builtinBenchmarksSigFile, builtinBenchmarksFile, ALGORITHM ) ) {
          ms_builtinBenchmarksHashes = new HashMap<>();
          ms_builtinBenchmarkCategories = new HashMap<>();
          FileChannel fileChannel = stream.getChannel();
          final MappedByteBuffer byteBuffer = fileChannel.map( FileChannel.MapMode.READ_ONLY, 0, fileChannel.size() );
          // Decodes with the platform default charset, so non-ASCII content depends on the JVM's
          // locale settings.
          JSONObject outerMap = JSONObject.fromObject( Charset.defaultCharset().decode( byteBuffer ).toString() );
          for( Object outerEntry : outerMap.entrySet() ) {
            @SuppressWarnings( "unchecked" ) // JSONObject implementation is unchecked.
            Map.Entry<String, String[]> categoryBenchmarkEntry = (Map.Entry<String, String[]>) outerEntry;
            // The outer JSON keys are category names. Each value is itself an object that maps
            // benchmark ID strings to hash strings.
            PolicyCategoryID policyCategoryID = new PolicyCategoryID( categoryBenchmarkEntry.getKey(), null );
            JSONObject benchmarkMap = JSONObject.fromObject( categoryBenchmarkEntry.getValue() );
            for( Object jsonEntry : benchmarkMap.entrySet() ) {
              @SuppressWarnings( "unchecked" ) // JSONObject implementation is unchecked.
              Map.Entry<String, String> nestedEntry = (Map.Entry<String, String>) jsonEntry;
              try {
                PolicyBenchmarkID policyBenchmarkID = PolicyBenchmarkID.parsePolicyBenchmarkID( nestedEntry.getKey() );
                String value = nestedEntry.getValue();
                ms_builtinBenchmarksHashes.put( policyBenchmarkID, value );
                // Both maps are filled with the same key together, so every hashed benchmark also
                // has a category. If an ID appears under two categories, the entry iterated last
                // wins.
                ms_builtinBenchmarkCategories.put( policyBenchmarkID, policyCategoryID );

              } catch( IllegalArgumentException iae ) {
                // Skip entries whose ID cannot be parsed.
                LoggerConstants.DEFAULT_LOGGER.error( "Could not parse PolicyBenchmarkID from: " + nestedEntry.getKey(), iae );
              }
            }
          }
        } else {
          // On a bad signature both maps stay null. Any later call that requires initialization
          // then throws IllegalStateException.
          String errorString = "Builtin benchmarks file failed signature validation. The index of builtin benchmarks appears to have been tampered with. No benchmarks will load.";
          throw new LicenseException( errorString );
        }

      } catch( SignatureException | InvalidKeyException | IOException | InvalidKeySpecException | NoSuchAlgorithmException exception ) {
        // Read and crypto errors are only logged, and no built-in benchmarks load.
        LoggerConstants.DEFAULT_LOGGER.error( "Could not read/load builtin benchmarks file {}. Will not load any APE builtin policies: ", builtinBenchmarksFile.toPath(), exception );
        ms_builtinBenchmarksHashes = new HashMap<>();
        ms_builtinBenchmarkCategories = new HashMap<>();
      }

      // Counts benchmarks per category for the debug log only. For example, three benchmarks under
      // one category log as {category=3}.
      Map<PolicyCategoryID, Integer> categoryCount = new HashMap<>();
      ms_builtinBenchmarkCategories.entrySet().stream().forEach( ( entry ) -> {
        PolicyCategoryID categoryID = entry.getValue();
        if( categoryID != null ) {
          if( !categoryCount.containsKey( categoryID ) ) {
            categoryCount.put( categoryID, 0 );
          }

          categoryCount.put( categoryID, categoryCount.get( categoryID ).intValue() + 1 );
        }
      } );

      LoggerConstants.DEFAULT_LOGGER.debug( "Initialized benchmark category mapping: {}", categoryCount );
      LoggerConstants.DEFAULT_LOGGER.debug( "Initialized benchmark hashes mapping: {} entries", Integer.valueOf( ms_builtinBenchmarksHashes.size() ) );

      // Starts as an empty map, so if the version file cannot be opened,
      // getBenchmarkFrameworkVersion falls back to 0 instead of failing.
      ms_builtinBenchmarksFrameworkVersions = new HashMap<>();
      File builtinBenchmarksVersionFile = new File( builtinBenchmarksFile.getParentFile(), BENCHMARKS_FRAMEWORKS_FILENAME );
      try( FileInputStream stream = new FileInputStream( builtinBenchmarksVersionFile ) ) {
        ms_builtinBenchmarksFrameworkVersions = new HashMap<>();
        if( builtinBenchmarksVersionFile.isFile() ) {
          FileChannel fileChannel = stream.getChannel();
          final MappedByteBuffer byteBuffer = fileChannel.map( FileChannel.MapMode.READ_ONLY, 0, fileChannel.size() );
          JSONObject benchmarkMap = JSONObject.fromObject( Charset.defaultCharset().decode( byteBuffer ).toString() );
          for( Object jsonEntry : benchmarkMap.entrySet() ) {
            @SuppressWarnings( "unchecked" ) // JSONObject implementation is unchecked.
            Map.Entry<String, String> nestedEntry = (Map.Entry<String, String>) jsonEntry;
            try {
              PolicyBenchmarkID policyBenchmarkID = PolicyBenchmarkID.parsePolicyBenchmarkID( nestedEntry.getKey() );
              try {
                // Versions must be decimal integers. A bad value skips only that entry.
                Integer value = Integer.valueOf( nestedEntry.getValue() );
                ms_builtinBenchmarksFrameworkVersions.put( policyBenchmarkID, value );
              } catch( NumberFormatException formatException ) {
                LoggerConstants.DEFAULT_LOGGER.error( "Could not parse PolicyBenchmark version for {} from {}", policyBenchmarkID, nestedEntry.getValue() );
              }
            } catch( IllegalArgumentException iae ) {
              LoggerConstants.DEFAULT_LOGGER.error( "Could not parse PolicyBenchmarkID from: {}", nestedEntry.getKey(), iae );
            }
          }
        } else {
          LoggerConstants.DEFAULT_LOGGER.debug( "No benchmark version file found.  Will not load benchmark versions from: {}", builtinBenchmarksVersionFile.getAbsolutePath() );
          // Returning here also skips loading the replacement file below.
          return;
        }

      } catch( IOException exception ) {
        LoggerConstants.DEFAULT_LOGGER.error( "Could not read/load builtin benchmarks version file {}.", builtinBenchmarksVersionFile.toPath().toString(), exception );
      }
    }

    // The replacement map is created as soon as the file opens. If the file is missing, the map
    // stays null and loading is retried on the next call.
    if( ms_builtinReplacedPolicies == null ) {
      // Resolves to "benchmarks_builtin.replacement" beside the index. Both keys and values are
      // parsed as PolicyIDs.
      File replacedPoliciesFile = new File( builtinBenchmarksFile.getParentFile(), BENCHMARKS_REPLACEMENT_FILENAME );
      try( FileInputStream stream = new FileInputStream( replacedPoliciesFile ) ) {
        ms_builtinReplacedPolicies = new HashMap<>();
        if( replacedPoliciesFile.isFile() ) {
          FileChannel fileChannel = stream.getChannel();
          final MappedByteBuffer byteBuffer = fileChannel.map( FileChannel.MapMode.READ_ONLY, 0, fileChannel.size() );
          JSONObject replacementMap = JSONObject.fromObject( Charset.defaultCharset().decode( byteBuffer ).toString() );
          for( Object jsonEntry : replacementMap.entrySet() ) {
            @SuppressWarnings( "unchecked" ) // JSONObject implementation is safe
            Map.Entry<String, String> nestedEntry = (Map.Entry<String, String>) jsonEntry;
            try {
              PolicyID policyID = PolicyID.parsePolicyID( nestedEntry.getKey() );
              try {
                PolicyID replacementPolicyID = PolicyID.parsePolicyID( nestedEntry.getValue() );
                // If an ID is listed more than once, the later entry overwrites the earlier one.
                ms_builtinReplacedPolicies.put( policyID, replacementPolicyID );
                LoggerConstants.DEFAULT_LOGGER.info( "Policy {} replaces {}", replacementPolicyID, policyID );
              } catch( IllegalArgumentException parseException ) {
                LoggerConstants.DEFAULT_LOGGER.error( "Could not parse replacement policyID for {}.", policyID );
              }
            } catch( IllegalArgumentException iae ) {
              LoggerConstants.DEFAULT_LOGGER.error( "Could not parse PolicyBenchmarkID from: {}", nestedEntry.getKey(), iae );
            }
          }
        } else {
          LoggerConstants.DEFAULT_LOGGER.debug( "No policy replacements file found.  Will not load policy replacements from: {}", replacedPoliciesFile.getAbsolutePath() );
        }

      } catch( IOException exception ) {
        LoggerConstants.DEFAULT_LOGGER.error( "Could not read/load replaced policies file {}.", replacedPoliciesFile.toPath().toString(), exception );
      }
    }
  }

  /**
   * Return the platform specification associated with this benchmark.
   * @return The platform specification, may be {@code null} indicating the benchmark relies on the {@code Policy} for
   *           specific platform checks.
   */
  public PlatformSpecification getPlatformSpecification() {
    return m_platformSpecification;
  }

   /**
    * Return the map of replaced policies
    * @return the map of replaced policies, may be {@code null} if not initialized
    */
  public Map<PolicyID, PolicyID> getbuiltinReplacementPoliciesMap() {
    // Unlike getReplacementPolicies, this returns the modifiable map itself and may return null.
    return ms_builtinReplacedPolicies;
  }

  /**
   * Sets the platform specification associated with this benchmark.
   * @param platformSpecification The platform specification, may be {@code null}.
   */
  @XmlElement( name="Platform-Specification" )
  public void setPlatformSpecification( PlatformSpecification platformSpecification ) {
    m_platformSpecification = platformSpecification;
  }

  /**
   * Compares this benchmark with the specified benchmark for order, by their typed IDs.
   * @return a negative integer, zero, or a positive integer as this object is less than, equal to,
   *         or greater than the specified object.
   */
  @Override
  public int compareTo( PolicyBenchmark policyBenchmark ) {
    // Ordering uses only the typed ID, while equals also compares the hash, dates, data and
    // policies. A result of 0 therefore does not imply equals.
    return getTypedID().compareTo( policyBenchmark.getTypedID() );
  }

  @Override
  public PolicyItemParentType getParentType() {
    return PolicyItemParentType.BENCHMARK;
  }

  @Override
  public void findDifferences( BasePolicyObject<? extends BasePolicyObjectID> basePolicyObject, IPolicyChangeWalker walker ) {
    // This always throws.
    throw new UnsupportedOperationException( "This operation is not supported yet" );
  }

  /**
   * Overridden only to name the XML element.
   */
  @Override
  @XmlElement( name = "PolicyBenchmarkID" )
  public PolicyBenchmarkID getTypedID() {
    return super.getTypedID();
  }
  
  @Override
  public void setTypedID( PolicyBenchmarkID policyBenchmarkID ) {
    super.setTypedID( policyBenchmarkID );
    
    // Keeps each contained policy's stored benchmark ID in step with this benchmark's ID.
    for( Policy p : m_policies ) {
      p.setPolicyBenchmarkID( policyBenchmarkID );
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null ) {
      return false;
    }
    if( this == obj ) {
      return true;
    }
    if( !( obj instanceof PolicyBenchmark ) ) {
      return false;
    }

    PolicyBenchmark pb = (PolicyBenchmark)obj;
    // The fields compared here must stay the same as those used in hashCode.
    if( !ObjectUtils.equalsOrNull( getTypedID(), pb.getTypedID() ) ) {
      return false;
    }
    if( !ObjectUtils.equalsOrNull( getHash(), pb.getHash() ) ) {
      return false;
    }
    if( !ObjectUtils.equalsOrNull( getCreationDate(), pb.getCreationDate() ) ) {
      return false;
    }
    if( !ObjectUtils.contentEqualsOrNull( getResolvedData(), pb.getResolvedData() ) ) {
      return false;
    }
    if( !getPolicies().equals( pb.getPolicies() ) ) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, in the same order.
    HashCodeBuilder hcb = new HashCodeBuilder();
    hcb.append( getTypedID() );
    hcb.append( getHash() );
    hcb.append( getCreationDate() );
    hcb.append( getResolvedData() );
    hcb.append( getPolicies() );
    return hcb.toHashCode();
  }

  @Override
  public String toString() {
    return getTypedID().toString();
  }

  @Override
  public List<String> getPlatforms() {
    return super.getPlatforms();
  }

  /**
   * Overridden to attach the XML element name and array adapter.
   */
  @Override
  @XmlElement( name = "Platforms" )
  @XmlJavaTypeAdapter( PlatformsArrayAdapter.class )
  public void setPlatforms( List<String> platforms ) {
    super.setPlatforms( platforms );
  }

  /**
   * The name is pushed into every check's policy source. Checks without a source are skipped. A
   * blank name throws before anything changes.
   */
  private void setArchiveName( String archiveName ) {
    if( ( archiveName == null ) || archiveName.trim().isEmpty() ) {
      throw new IllegalArgumentException( "The archive name cannot be empty or null" );
    }
    for( Policy p : getPolicies() ) {
      for( PolicyRule pr : p.getAllPolicyRules() ) {
        for( PolicyCheckID checkID : pr.getPolicyCheckIDs() ) {
          PolicySource source = checkID.getPolicySource();
          if( source != null ) {
            source.setArchiveName( archiveName );
          }
        }
      }
    }
  }

  /**
   * A policy with no parent is adopted. A policy owned by a different instance is rejected; this
   * compares identity, not equals.
   */
  private void policySanityCheck( Policy p ) {
    if( p == null ) {
      throw new IllegalArgumentException( "The policy object cannot be null." );
    }
    if( p.getPolicyBenchmark() == null ) {
      p.setPolicyBenchmark( this ); // set the parent
    } else {
      if( p.getPolicyBenchmark() != this ) {
        throw new IllegalStateException("The policy (" + p.getID() + ") references a benchmark (" + p.getPolicyBenchmark().getID() + ") other than the benchmark it is being added to (" + getID() + ")." );
      }
    }
  }

  // Prevent invocation.
  @SuppressWarnings( "unused" )
  private PolicyBenchmark() {
    // The no-argument constructor exists for JAXB unmarshalling.
    super();
  }

  /**
   * Get an immutable {@code Map} of the policy benchmark IDs and corresponding hashes of all built-in benchmarks.
   * @return A {@code Map} of all built-in benchmarks.
   */
  public static Map<PolicyBenchmarkID, String> getBuiltinBenchmarks() {
    // Returns a read-only view of the live map. It needs initBuiltinBenchmarks to have run first.
    return Collections.unmodifiableMap( ms_builtinBenchmarksHashes );
  }

  /**
   * Get an immutable {@code Map} of the policy benchmark IDs and corresponding categories of all built-in benchmarks.
   * @return A {@code Map} of all benchmark categories.
   */
  protected static Map<PolicyBenchmarkID, PolicyCategoryID> getBenchmarkCategories() {
    return Collections.unmodifiableMap( ms_builtinBenchmarkCategories );
  }

  /**
   * Get an immutable {@code Map} of the policy IDs and corresponding replacement policy IDs.
   * @return A {@code Map} of the polices, or an empty {@code Map} if no replacement policies are found.
   */
  public static Map<PolicyID, PolicyID> getReplacementPolicies() {
    // Returns an empty map if the replacement file was never loaded.
    if( ms_builtinReplacedPolicies == null ) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap( ms_builtinReplacedPolicies );
  }

  /**
   * Get the supported schema for the OVAL content.
   * @return The OVAL schema, may be {@code null}.
   */
  public SupportedSchema getOVALSchemaVersion() {
    return m_ovalSchema;
  }

  /**
   * Set the supported schema for the OVAL content.
   * @param ovalSchema The OVAL schema.
   */
  public void setOVALSchemaVersion( SupportedSchema ovalSchema ) {
    m_ovalSchema = ovalSchema;
  }

  /**
   * Inner class for marshalling.
   */
  private static class PoliciesArray {
    @XmlElement( name = "Policy" )
    private Policy[]  m_policies;

    /**
     * @param policies The policies to marshal.
     */
    public PoliciesArray( List<Policy> policies ) {
      // The array is sized exactly, so toArray fills it in place.
      m_policies = new Policy[policies.size()];
      policies.toArray( m_policies );
      if( m_policies.length > 0 ) {
        // The benchmark ID is taken once from the first policy's parent, which assumes all
        // policies share one benchmark. For an empty list it stays null.
        m_policyBenchmarkID = m_policies[0].getPolicyBenchmark().getTypedID();
      }
    }

    /**
     * No-argument constructor for unmarshalling.
     */
    public PoliciesArray() {
    }

    @XmlElement( name = "PolicyBenchmarkID" )
    private PolicyBenchmarkID m_policyBenchmarkID = null;
  }

  /**
   * Adapter for handling the policies list
   */
  private static class PoliciesListAdapter extends XmlAdapter<PoliciesArray, List<Policy>> {
    @Override
    public List<Policy> unmarshal( PoliciesArray v ) throws Exception {
      // The benchmark ID is stored once per array and copied back into each policy's ID on read.
      if( v.m_policies == null ) {
        return new ArrayList<>();
      }
      List<Policy> policies = new ArrayList<>( v.m_policies.length );
      for( int i = 0; i < v.m_policies.length; i++ ) {
        v.m_policies[i].getTypedID().setPolicyBenchmarkID(
          v.m_policyBenchmarkID );
        policies.add( v.m_policies[i] );
      }
      return policies;
    }

    @Override
    public PoliciesArray marshal( List<Policy> v ) throws Exception {
      return new PoliciesArray( v );
    }
  }

  // List of policies.
  private List<Policy>                    m_policies            = new ArrayList<>();

  // The marshalled content.
  private String                          m_resolvedData;

  // The date of the benchmark
  private Date                            m_creationDate;

  // The date of the last build benchmark load.
  private Date                            m_loadedDate;

  // The date the benchmark was deleted.
  private Date                            m_deletedDate;

  // Deleted flag.
  private boolean                         m_deleted             = false;

  // The hash for the content.
  private String                          m_hash;

  // The supported schema for the benchmark.
  @XmlElement( name = "Schema" )
  private SupportedSchema                 m_schema;

  // The policy source.
  private PolicySource                    m_source;

  // Map of built-in benchmarks and their content hashes to be used to verify content.
  private static Map<PolicyBenchmarkID, String>          ms_builtinBenchmarksHashes            = null;

  // Map of built-in benchmarks and their framework versions to be used to verify content.
  private static Map<PolicyBenchmarkID, Integer>         ms_builtinBenchmarksFrameworkVersions = null;

  // Map of built-in policies that have been replaced.
  private static Map<PolicyID, PolicyID>                 ms_builtinReplacedPolicies            = null;
  // Map of built-in benchmarks to categories.
  private static Map<PolicyBenchmarkID, PolicyCategoryID> ms_builtinBenchmarkCategories         = null;

  // The policy category ID.
  private PolicyCategoryID                 m_categoryID          = null;
  
  // The platform specification for the benchmark.
  private PlatformSpecification  m_platformSpecification;

  // The supported schema for the OVAL content.
  private SupportedSchema  m_ovalSchema;  
}
