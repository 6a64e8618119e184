package com.belbeno.assessment.policy.service;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.platform.specification.Platform;
import com.belbeno.assessment.policy.platform.specification.PlatformCheckReference;
import com.belbeno.assessment.policy.platform.specification.PlatformSpecification;
import com.belbeno.assessment.policy.plugin.CheckServiceUtils;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.assessment.policy.repo.PCKJarRepository;
import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.contracts.Contracts;
import com.belbeno.framework.plugin.AbstractCheck;
import com.belbeno.framework.plugin.ICheckHandler;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.IHandlerManager;
import com.belbeno.framework.plugin.vulnck.FrameworkVersionException;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.log.ILogSink;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.model.asset.assessment.policy.PolicyRuleCheckID;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.thread.ThreadPoolForNonBlockingOpsProvider;
import com.belbeno.xml.XmlDocumentBuilder;
import com.belbeno.xml.XmlTreeWalker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The service that retrieves policy check definitions.
 */
public class PolicyCheckService
{
	/**
	 * Builds a service that shares everything with an existing one, including its open repository
	 * instances, but uses its own remote repository. The maps are copied, so entries added later
	 * to either service are not seen by the other. Closing either service closes repositories the
	 * other also holds.
	 */
	public PolicyCheckService(PolicyCheckService policyCheckService, PCKJarRepository remotePCKJarRepo)
	{
		m_pckJarRepo = policyCheckService.m_pckJarRepo;
		m_parseCtx = policyCheckService.m_parseCtx;
		m_fmwkVersion = policyCheckService.m_fmwkVersion;
		m_handlerManager = policyCheckService.m_handlerManager;
		m_pckJarRepoMap.putAll(policyCheckService.m_pckJarRepoMap);
		m_benchmarkPCKJarMap.putAll(policyCheckService.m_benchmarkPCKJarMap);
		m_policyFileSystem = policyCheckService.m_policyFileSystem;
		m_remotePCKJarRepo = remotePCKJarRepo;
		m_standalone = policyCheckService.m_standalone;
	}

	/**
	 * Create a policy service.
	 * @param pckJarRepo - The policy checks repository.
	 * @param parseCtx - The check parse context.
	 * @param handlerManager - The system's ICheckHandler manager.
	 */
	public PolicyCheckService(PCKJarRepository pckJarRepo, ICheckParseContext parseCtx, IHandlerManager handlerManager, int frameworkVersion, boolean standalone)
	{
		// The remote repository stays absent here, and the policy file system stays unset until
		// setPolicyFileSystem is called.
		if(pckJarRepo == null)
			throw new IllegalArgumentException("PCK Jar repository cannot be null.");

		if(parseCtx == null)
			throw new IllegalArgumentException("Check parse context cannot be null.");

		if(handlerManager == null)
			throw new IllegalArgumentException("Handler manager cannot be null.");

		m_pckJarRepo = pckJarRepo;
		m_parseCtx = parseCtx;
		m_handlerManager = handlerManager;
		m_fmwkVersion = frameworkVersion;
		m_standalone = standalone;
	}

	/**
	 * @return The check parse context.
	 */
	public ICheckParseContext getCheckParseContext()
	{
	    return m_parseCtx;
	}

	/**
	 * Create a policy check from the PCK identified by the policy check ID.
	 * @param policyCheckID The policy check identifier
	 * @return A policy check object if it successfully parses or null if it cannot be loaded.
	 */
	public PolicyCheck getPolicyCheck(PolicyCheckID policyCheckID)
	{
		// Never throws for a missing or broken check. Every failure, including a framework version
		// that is too new, is logged and null is returned, so callers must skip null.
		if(policyCheckID == null)
			throw new IllegalArgumentException("The policy check ID parameter cannot be null.");

		PolicyCheck policyCheck = null;
		PolicySource source = policyCheckID.getPolicySource();

		try
		{
			String jarResourceID = BaseFileRepository.getSiloResourceID(policyCheckID.getSiloID(), source.getArchiveName());
			PCKFileRepository pckFileRepo = getPCKFileRepo(policyCheckID.getScope(), jarResourceID);
			PCK pck = pckFileRepo.getPCK(source.getRelativePath(), policyCheckID.getID());
			if(pck == null)
				throw new PolicyServiceException("PCK not found for resource: " + policyCheckID.getRelativeID());
			policyCheck = parsePolicyCheck(pck, policyCheckID);
		}
		catch(FrameworkVersionException e)
		{
			// These rejections are expected when content is newer than the framework, so they are
			// logged at debug only.
			LoggerConstants.DEFAULT_LOGGER.debug("Skipped policy check {} due to framework version restriction.", policyCheckID);
		}
		catch(PolicyServiceException e)
		{
			LoggerConstants.DEFAULT_LOGGER.debug(e.getLocalizedMessage());
		}
		catch(SAXException | IOException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Error processing the policy check {}.", policyCheckID, e);
		}
		catch(Throwable t)
		{
			LoggerConstants.DEFAULT_LOGGER.error("An unexpected error occured loading the checks for {}:\n{}", policyCheckID, t.getMessage());
		}

		return policyCheck;
	}

	/**
	 * Load all the policy checks from the PCK at the associated source path.
	 * @param siloID The silo ID. This may be null.
	 * @param source The policy source where the PCK is located.
	 * @return the policy checks that were loaded.
	 */
	public Set<PolicyCheck> getPolicyChecks(SiloID siloID, PolicySource source) throws IOException, JAXBException
	{
		if(source == null)
		{
			throw new IllegalArgumentException("The policy source parameter cannot be null.");
		}

		Set<PolicyCheck> checks = new HashSet<>();

		String jarResourceID = BaseFileRepository.getSiloResourceID(siloID, source.getArchiveName());
	    // A null silo means the global scope, and the resource ID is built with the same silo.
	    // Checks that fail to load are left out, so the set can be smaller than the source's check
	    // list, or empty.
	    MultiTenancyScope scope = (siloID == null) ? MultiTenancyScope.GLOBAL : MultiTenancyScope.SILO;
		PCKFileRepository pckFileRepo = getPCKFileRepo(scope, jarResourceID);
        // parse each policy check of the source
		for(PolicyCheckID policyCheckID : pckFileRepo.getPolicyCheckIDs(source))
		{
			PolicyCheck check = getPolicyCheck(policyCheckID);
			if(check != null)
			{
			    checks.add(check);
			}
		}

		return checks;
	}

	/**
	 * Get all of the policy checks for the specified benchmark ID.
	 * @param benchmarkID The policy benchmark identifier.
	 * @return The set of policy checks for the specified benchmark.
	 */
	public Set<PolicyCheck> getPolicyChecks(PolicyBenchmarkID benchmarkID)
	{
		Set<PolicyCheck> checks = new HashSet<>();

		// The benchmark must already be mapped by loadPCKJar, createPolicyBenchmark or
		// copyPolicyBenchmark, and its jar must have an entry in m_pckJarRepoMap.
		File pckFile = m_benchmarkPCKJarMap.get(benchmarkID);
		PCKFileRepository pckFileRepo = m_pckJarRepoMap.get(pckFile);

		// parse each policy check of the benchmark
		for(PolicyCheckID policyCheckID : pckFileRepo.getPolicyCheckIDs(benchmarkID))
		{
			PolicyCheck check = getPolicyCheck(policyCheckID);
			if(check != null)
			{
			    checks.add(check);
			}
		}

		return checks;
	}

	/**
	 * Get checks & dependent checks of the given benchmark's pck jar.
	 * @param policyBenchmark The policy benchmark.
	 * @return Map of check ids(with dependent checks) for the policy pck jar
	 */
	public Map<PolicyCheckID, Set<PolicyCheckID>> getDependentChecksMap(PolicyBenchmark policyBenchmark) throws IOException, JAXBException
	{
		if(policyBenchmark == null)
		{
			throw new IllegalArgumentException("The policy source parameter cannot be null");
		}

		String jarResourceID = BaseFileRepository.getSiloResourceID(policyBenchmark.getSiloID(), policyBenchmark.getArchiveName());
	    MultiTenancyScope scope = policyBenchmark.getScope();
		PCKFileRepository pckFileRepo = getPCKFileRepo(scope, jarResourceID);
		// The index maps each check ID to its dependent check IDs. Entries for check-all
		// references are added on top of it below.
		Map<PolicyCheckID, Set<PolicyCheckID>> dependentChecks = pckFileRepo.getCheckIDIndex();

		PolicyBenchmark pb = pckFileRepo.getPolicyBenchmarks().get(policyBenchmark.getTypedID());
		// The benchmark must be present in the jar resolved for it, otherwise this fails rather
		// than returning a partial map.
		if(pb == null)
		{
			throw new IllegalStateException("Cannot find the benchmark " + policyBenchmark.getTypedID() + " when trying to retrive dependent checks from the jar.");
		}

		for(PolicyCheckID checkID : pb.getAllPolicyCheckIDs())
		{
			// A check-all entry is expanded into the IDs of every check of its source that
			// actually loads, so checks that fail to parse are missing from the set.
			if(checkID.isCheckAll())
			{
				// Handle special case by all checks
				PolicySource policySource = checkID.getPolicySource();
				Set<PolicyCheck> depChecks = getPolicyChecks(checkID.getSiloID(), policySource);
				Set<PolicyCheckID> checkIDsDep = new HashSet<>();
				for(PolicyCheck check:depChecks)
				{
					checkIDsDep.add(check.getPolicyCheckID());
				}
				dependentChecks.put(checkID, checkIDsDep);
			}
		}
		return dependentChecks;
	}

	/**
	 * Get the checks to load and the dependent checks mapping
	 * @return Map of check ids(with dependent checks) for all the policy pck jar
	 */
	public Map<PolicyCheckID, Set<PolicyCheckID>> getDependentChecksMap()
	{
	    long startTimestamp = System.currentTimeMillis();
		Map<PolicyCheckID, Set<PolicyCheckID>> checksMap = new HashMap<>();
		// The local repository is walked first, so for a duplicate check ID the remote
		// repository's entry wins in putAll.
		List<PCKJarRepository> pckJarRepos = new ArrayList<>(2);
		pckJarRepos.add(m_pckJarRepo);
		if(m_remotePCKJarRepo != null)
            pckJarRepos.add(m_remotePCKJarRepo);
		for(PCKJarRepository pckJarRepo: pckJarRepos)
		{
			Iterator<String> jarRepoIter = pckJarRepo.getPCKJARIterator();
			while(jarRepoIter.hasNext())
			{
				String jarRepo = jarRepoIter.next();
				PCKFileRepository pckFileRepo = null;
				try
				{
					pckFileRepo = getPCKFileRepo(pckJarRepo.getMultiTenancyScope(jarRepo), jarRepo);
					Map<PolicyCheckID, Set<PolicyCheckID>> dependentChecks = pckFileRepo.getCheckIDIndex();

					for(PolicyBenchmark pb : pckFileRepo.getPolicyBenchmarks().values())
					{
						for(PolicyCheckID checkID : pb.getAllPolicyCheckIDs())
						{
							if(checkID.isCheckAll())
							{
								// Handle special case by all checks
								PolicySource policySource = checkID.getPolicySource();
								Set<PolicyCheck> depChecks = getPolicyChecks(checkID.getSiloID(), policySource);
								Set<PolicyCheckID> checkIDsDep = new HashSet<>();
								for(PolicyCheck check:depChecks)
								{
									checkIDsDep.add(check.getPolicyCheckID());
								}
								dependentChecks.put(checkID, checkIDsDep);
							}
						}
					}
					checksMap.putAll(dependentChecks);
				}
				catch(IOException | JAXBException  e)
				{
					// A jar that cannot be opened is logged and skipped, and the map still holds
					// the other jars.
					LoggerConstants.DEFAULT_LOGGER.error("Failed to retrieve pck file repository {}.", jarRepo, e);
				}
			}
		}
		LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Finished constructing dependent checks map.").withDuration(startTimestamp).toString());
		return checksMap;
	}

	/**
	 * Populate all the indices required to run assessments.
     *
	 * @param policies A map for the policies.  This map will be loaded with the policies.
	 * @param benchmarks This map will be loaded with the benchmarks.
	 * @param values A map from the policy ID to another map that is a map from the policy variable identifier to
	 *               the policy value which has that variable.
	 * @param checkIDs A map from the policy ID to a set of the policy check IDs that are associated with that policy.
	 */
	public void populatePolicyIndices(Map<PolicyID, Policy> policies,
									  Map<PolicyBenchmarkID,PolicyBenchmark> benchmarks,
									  Map<PolicyID, Map<String, PolicyValue>> values,
									  Map<PolicyID,Set<PolicyCheckID>> checkIDs)
	{
		//Fail if any of the parameters is null
		Contracts.nonNullValue(policies, "policies");
		Contracts.nonNullValue(benchmarks, "benchmarks");
		Contracts.nonNullValue(values, "policy values");
		Contracts.nonNullValue(checkIDs, "policy check map");
		List<PCKJarRepository> repos = new ArrayList<>();

		// The remote repository is loaded before the local one.
		if(m_remotePCKJarRepo != null)
		    repos.add(m_remotePCKJarRepo);
		if(m_pckJarRepo != null)
		    repos.add(m_pckJarRepo);

		for(PCKJarRepository pckJarRepo: repos)
		{
			Set<String> listOfJars = new HashSet<>();
			Iterator<String> i = pckJarRepo.getPCKJARIterator();
			while(i.hasNext())
            {
                listOfJars.add(i.next());
            }

			// benchmarks also serves as the lock object for its own updates.
			loadPCKJar(benchmarks, listOfJars, pckJarRepo, benchmarks, values, policies, checkIDs, null);
		}
	}

	/**
	 * Load the checks for the policies specified in policyIDs
	 * @param policies This map will be loaded with the policies.
	 * @param benchmarks This map will be loaded with the benchmarks.
	 * @param values This map will be loaded with the policy values by variable identifier for each policy.
	 * @param policyCheckMap This map will be loaded with the policy check IDs of each policy.
	 * @param policyIDs The policies whose checks are loaded.
	 * @param logSink An optional log sink, may be null.
	 */
	public void populatePolicyIndicesForPolicies(Map<PolicyID, Policy> policies, Map<PolicyBenchmarkID, PolicyBenchmark> benchmarks, Map<PolicyID, Map<String, PolicyValue>> values, Map<PolicyID, Set<PolicyCheckID>> policyCheckMap, List<PolicyID> policyIDs, ILogSink logSink)
	{
		//Fail if any of the parameters is null
		Contracts.nonNullValue(policies, "policies");
		Contracts.nonNullValue(benchmarks, "benchmarks");
		Contracts.nonNullValue(values, "policy values");
		Contracts.nonNullValue(policyCheckMap, "policy check map");
		Contracts.nonNullValue(policyIDs, "policy ID list");

		List<PCKJarRepository> repos = new ArrayList<>();

		if(m_remotePCKJarRepo != null)
		    repos.add(m_remotePCKJarRepo);
		if(m_pckJarRepo != null)
		    repos.add(m_pckJarRepo);

		for(PCKJarRepository pckJarRepo: repos)
		{
            // Built afresh for each repository, so each pass loads only its own matches.
            Set<String> listOfJars = new HashSet<>();

		    //Get PCK names for each policy id whose repository is pckJarRepo
            for(PolicyID policyID: policyIDs)
            {
                String policyJarName = null;
                // Built-in benchmark jars are named "<category>-<version with letters removed>",
                // so version "v2.1" gives "<category>-2.1". Custom ones use the benchmark's
                // resource name under a "Custom Policies" category in the policy's silo.
                if(PolicyBenchmark.isBuiltInBenchmark(policyID.getPolicyBenchmarkID()) && m_pckJarRepo.isloadBuiltInPCK())
                {
                    PolicyCategoryID categoryID = PolicyBenchmark.getBuiltInCategoryID(policyID.getPolicyBenchmarkID());
                    policyJarName = categoryID.toString() + "-" + policyID.getPolicyBenchmarkID().getVersion().replaceAll( "[a-zA-Z]", "" );
                }
                else
                {
                    PolicyCategoryID categoryID = new PolicyCategoryID( "Custom Policies", policyID.getSiloID() );
                    policyJarName = policyID.getPolicyBenchmarkID().getResourceName( categoryID );
                }

                if(policyJarName != null)
                    listOfJars.add(policyJarName);
            }

            // Only names also present in this repository are loaded. A policy whose jar lives in
            // the other repository is skipped here and picked up on that repository's pass.
            Set<String> listOfJarsToLoad = new HashSet<>();
            Iterator<String> i = pckJarRepo.getPCKJARIterator();
            while(i.hasNext())
            {
                String jarName = i.next();
                if(listOfJars.contains(jarName))
                    listOfJarsToLoad.add(jarName);
            }

            loadPCKJar(benchmarks, listOfJarsToLoad, pckJarRepo, benchmarks, values, policies, policyCheckMap, logSink);
		}
	}

    /**
     * Load the PCK files into the benchmark, policy and checks indices
     * @param benchmarks The benchmark index to fill.
     * @param listOfJars The names of the jars to load.
     * @param pckJarRepo The repository holding the jars.
     * @param benchmarkSetOperationLock The lock guarding updates of the benchmark index.
     * @param values The policy value index to fill.
     * @param policies The policy index to fill.
     * @param checkIDs The policy check ID index to fill.
     * @param logSink An optional log sink, may be null.
     */
    private void loadPCKJar(Map<PolicyBenchmarkID, PolicyBenchmark> benchmarks, Set<String> listOfJars, PCKJarRepository pckJarRepo, Object benchmarkSetOperationLock, Map<PolicyID, Map<String, PolicyValue>> values, Map<PolicyID, Policy> policies, Map<PolicyID, Set<PolicyCheckID>> checkIDs, ILogSink logSink)
    {
        ForkJoinPool pool = ThreadPoolForNonBlockingOpsProvider.INSTANCE.getPool();
        // The parallel stream runs inside a task submitted to this pool, so its workers come from
        // that pool and not from the common pool. Each jar is handled on its own: a failure in one
        // jar is logged and the other jars still load.
        Future<?> future = pool.submit( () -> {
            listOfJars.parallelStream().forEach( jarRepo ->
            {
                //Load the benchmarks of each jar
                try
                {
                    long startTimestamp = System.currentTimeMillis();

                    PCKFileRepository pckFileRepo = getPCKFileRepo( pckJarRepo.getMultiTenancyScope(jarRepo), jarRepo );
                    File jarFile = pckFileRepo.getJarFile();
                    // A repository with no backing jar adds nothing and is skipped without a log
                    // entry.
                    if( jarFile == null )
                    {
                        return;
                    }
                    Map<PolicyBenchmarkID, PolicyBenchmark> policyBenchmarks = pckFileRepo.getPolicyBenchmarks();
                    //synchronize on the map
                    synchronized( benchmarkSetOperationLock )
                    {
                        benchmarks.putAll( policyBenchmarks );
                    }
                    //Update the jar mapping
                    for(PolicyBenchmarkID benchmarkID: policyBenchmarks.keySet())
                        m_benchmarkPCKJarMap.put( benchmarkID, jarFile );
                    LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Loaded benchmarks from {}.").withDuration( startTimestamp ).toString() , jarFile.getCanonicalPath() );
                    if(logSink != null)
                    {
                        logSink.log( 524288L, String.format(LogMessageBuilder.log("Loaded benchmarks from %s.").withDuration( startTimestamp ).toString(), jarFile.getCanonicalPath()) );
                    }

                }
                catch( Exception e1 )
                {
                    LoggerConstants.DEFAULT_LOGGER.error( "Failed to initialize the pck file repository for resource {}.", jarRepo, e1 );
                    if( logSink != null )
                    {
                        logSink.log( 131072L, null, String.format( "Failed to initialize the pck file repository for resource %s.", jarRepo ), e1 );
                    }
                }
            } );
        });
        //Wait for all tasks to finish
        try
        {
            // Blocks until every jar has been processed, because the index population below needs
            // the complete benchmark map. An interruption or a task failure is rethrown unchecked
            // and leaves the indices partly filled.
            future.get();
        }
        catch( InterruptedException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error("Interrupted when parsing PCK jar files.", e);
            throw new RuntimeException("Interrupted when parsing PCK jar files.");
        }
        catch( ExecutionException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to execute task to parse PCK jar files.", e);
            throw new RuntimeException("Failed to execute task to parse PCK jar files.");
        }

        // populate the policies index
        for(Map.Entry<PolicyBenchmarkID,PolicyBenchmark> benchmarkEntry : benchmarks.entrySet())
        {
            PolicyBenchmark benchmark = benchmarkEntry.getValue();

            SupportedSchema ovalSchemaVersion = m_policyFileSystem.getOVALSchemaVersionForBenchmark(benchmark);
            benchmark.setOVALSchemaVersion( ovalSchemaVersion );

            // Putting a value for a key that is already present does not change the map's
            // structure, so the iteration over entrySet stays valid.
            benchmarks.put( benchmarkEntry.getKey(), benchmark ); //re-put the benchmark which has been updated with the OVAL schema version

            for(Policy policy : benchmark.getPolicies())
            {
                policies.put( policy.getTypedID(), policy );

                //Create map of unique policy variables
                Map<String, PolicyValue> policyValueMap = new HashMap<>();
                for(PolicyValue policyValue : policy.getAllPolicyValues())
                {
                    for(String variableID : policyValue.getVariableIDs())
                    {
                        // When two values of one policy share a variable ID, the value listed
                        // later wins.
                        policyValueMap.put(variableID, policyValue);
                    }
                }

                // add the policy check IDs to the policy control check IDs map
                Set<PolicyCheckID> addCheckIDs = new HashSet<>();

                for(PolicyRule policyRule:policy.getAllPolicyRules())
                {
                    addCheckIDs.addAll( policyRule.getPolicyCheckIDs() );
                }
                // Both indices are replaced per policy rather than merged, so reloading a jar
                // overwrites the earlier entries of its policies.
                checkIDs.put( policy.getTypedID(), addCheckIDs );
                values.put( policy.getTypedID(), policyValueMap );
            }
        }
    }

	/**
	 * Close each of the opened PCK file repositories.
	 * This should be called when the service is no longer needed.
	 */
	public void close()
	{
		// A repository that fails to close is logged at debug and the rest are still closed.
		// Entries stay in the map, and getPCKFileRepo reopens closed ones on next use.
		for(PCKFileRepository pckFileRepo : m_pckJarRepoMap.values())
		{
			try
			{
				pckFileRepo.close();
			}
			catch(IOException | JAXBException e)
			{
				// We're just going to log the error here.
				LoggerConstants.DEFAULT_LOGGER.debug("Failed to close repository for {}.", pckFileRepo.getJarFile().getAbsolutePath(), e);
			}
		}
	}

	/**
	 * @return The system's check handler manager.
	 */
	public IHandlerManager getHandlerManager()
	{
		return m_handlerManager;
	}

	/**
	 * This method maps the input benchmark to its PCK jar and opens
	 * a repository for that jar. The policy benchmark is not persisted.
	 *
	 * @param policyBenchmark - The policy benchmark to add.
	 *
	 * @throws JAXBException if an exception happens.
	 */
	public void createPolicyBenchmark(PolicyBenchmark policyBenchmark) throws IOException, JAXBException
	{
		// Update the policy path maps
		PolicyBenchmarkID policyBenchmarkID = policyBenchmark.getTypedID();
        PCKJarRepository pckJarRepo = getPCKJarRepo(policyBenchmarkID.getScope());
        // The jar must already be loaded in the repository for the benchmark's scope. The mapping
        // is recorded and a repository opened for it, replacing any earlier entry. The benchmark
        // itself is not written.
        File jar = pckJarRepo.getLoadedPCKJar(policyBenchmarkID.getScope(), policyBenchmarkID.getResourceName(PolicyBenchmark.getBuiltInCategoryID(policyBenchmark.getTypedID())));
		m_benchmarkPCKJarMap.put(policyBenchmarkID, jar);

		// Create an entry for this jar
        PCKFileRepository fileRepo = getPCKFileRepo(jar, policyBenchmark.getSiloID());
        m_pckJarRepoMap.put(jar, fileRepo);
	}

	/**
	 * Creates a policy within the jar of its benchmark.
	 * This method doesn't update the indices.
	 *
	 * @param sourcePolicyID The source policy to copy
	 * @param targetPolicy The target policy to create
	 *
	 * @throws JAXBException if an exception happens
	 * @throws IOException
	 */
	public void copyPolicy(PolicyID sourcePolicyID, Policy targetPolicy) throws IOException, JAXBException
	{
		if(targetPolicy == null)
		{
			throw new IllegalArgumentException("The policy parameter cannot be null");
		}

		if(sourcePolicyID == null)
		{
			throw new IllegalArgumentException("The source policy parameter cannot be null");
		}

		PolicyBenchmarkID targetPolicyBenchmarkID = targetPolicy.getTypedID().getPolicyBenchmarkID();
		//Copying policies to existing benchmarks is not currently supported
		if(!targetPolicyBenchmarkID.equals(sourcePolicyID.getPolicyBenchmarkID()))
		{
			throw new UnsupportedOperationException("Copying a policy from one existing benchmark to another another existing benchmark is not supported.");
		}

		File jarFile = m_benchmarkPCKJarMap.get(targetPolicyBenchmarkID);
		PCKFileRepository pckFileRepo = getPCKFileRepo(jarFile, targetPolicy.getSiloID());
		try
		{
			pckFileRepo.writeLock();
			// The jar is flushed only when the repository reports that it created the policy.
			if(pckFileRepo.createPolicy(targetPolicy))
			{
				pckFileRepo.flush();
			}
		}
		finally
		{
			pckFileRepo.writeUnlock();
		}
	}

	/**
	 * This method adds the new PolicyBenchmark and its associated PCK files within the target jar.
	 * This method doesn't update the indices.
	 * @param sourcePolicyBenchmarkID - The benchmark to use as source.
	 * @param targetPolicyBenchmark - The benchmark to copy to.
	 */
	public void copyPolicyBenchmark(PolicyBenchmarkID sourcePolicyBenchmarkID, PolicyBenchmark targetPolicyBenchmark) throws IOException, JAXBException
	{
		if(sourcePolicyBenchmarkID == null)
		{
			throw new IllegalArgumentException("The source policy benchmark parameter cannot be null");
		}

		if(targetPolicyBenchmark == null)
		{
			throw new IllegalArgumentException("The target policy benchmark parameter cannot be null");
		}

		PolicyBenchmarkID targetPolicyBenchmarkID = targetPolicyBenchmark.getTypedID();

        // The target jar comes from the repository for the target's scope and must already be
        // loaded there. The source jar must already be mapped, by loadPCKJar or by an earlier
        // create or copy.
        PCKJarRepository pckJarRepo = getPCKJarRepo(targetPolicyBenchmarkID.getScope());
        File targetJar = pckJarRepo.getLoadedPCKJar(targetPolicyBenchmarkID.getScope(), targetPolicyBenchmarkID.getResourceName(PolicyBenchmark.getBuiltInCategoryID(targetPolicyBenchmarkID)));
		File sourceJar = m_benchmarkPCKJarMap.get(sourcePolicyBenchmarkID);

		PCKFileRepository targetFileRepo = getPCKFileRepo(targetJar, targetPolicyBenchmark.getSiloID());
		PCKFileRepository sourceFileRepo;
		try{
	        // All writes to the target jar happen under its write lock, which the finally block
	        // releases even on failure.
	        targetFileRepo.writeLock();
            sourceFileRepo = getPCKFileRepo(sourceJar, sourcePolicyBenchmarkID.getSiloID());
			Set<PolicyCheckID> checksToCopy = sourceFileRepo.getPolicyCheckIDs(sourcePolicyBenchmarkID);

			// Copy dependent checks also
			Map<PolicyCheckID, Set<PolicyCheckID>> dependentCheckMap = sourceFileRepo.getCheckIDIndex();
			PolicyBenchmark sourcePolicyBenchmark = sourceFileRepo.getPolicyBenchmark(sourcePolicyBenchmarkID);
			Map<PolicyBenchmarkID, PolicyBenchmark> sourceBenchmarkMap = sourceFileRepo.getPolicyBenchmarks();
			// The target takes over the source's platforms and platform specification before it is
			// written.
			targetPolicyBenchmark.setPlatforms(sourceBenchmarkMap.get(sourcePolicyBenchmarkID).getPlatforms());
			targetPolicyBenchmark.setPlatformSpecification(sourceBenchmarkMap.get(sourcePolicyBenchmarkID).getPlatformSpecification());

			Set<PCK> copiedPCKs = new HashSet<>();
			Set<PolicySource> allChecksSources = new HashSet<>();

			DocumentBuilder docBuilder = XmlDocumentBuilder.createDocumentBuilder(false);

			// Copy CPE checks
			List<CPEList> cpeLists = sourceFileRepo.getCPEDictionaries();
			// CPE dictionaries are set on the target before the CPE checks and their dependents
			// are copied.
			targetFileRepo.setCPEDictionaries(cpeLists);
			processCPECheck(docBuilder, sourceFileRepo, sourceJar.getName(), sourcePolicyBenchmark, targetPolicyBenchmark, copiedPCKs, cpeLists);

			for(PolicyCheckID checkToCopy: checksToCopy)
			{
				// A check-all entry stands for every check of its source. allChecksSources makes
				// each source expand only once, even when several entries name it.
				if(checkToCopy.isCheckAll())
				{
					// Copy every check of the source only once
					if(!allChecksSources.contains(checkToCopy.getPolicySource()))
					{
						allChecksSources.add(checkToCopy.getPolicySource());
						Set<PolicyCheckID> policyCheckIDs = sourceFileRepo.getPolicyCheckIDs(checkToCopy.getPolicySource());
						for(PolicyCheckID policyCheckID: policyCheckIDs)
						{
							processPolicyCheck(docBuilder, policyCheckID, dependentCheckMap.get(policyCheckID), sourceFileRepo, targetPolicyBenchmark, copiedPCKs);
						}
					}
				}
				else
				{
					processPolicyCheck(docBuilder, checkToCopy, dependentCheckMap.get(checkToCopy), sourceFileRepo, targetPolicyBenchmark, copiedPCKs);
				}
			}
			// PCKs are saved before the benchmark is created, and one flush writes both.
			for(PCK pck : copiedPCKs)
				targetFileRepo.save(pck);
			targetFileRepo.createPolicyBenchmark(targetPolicyBenchmark);
			targetFileRepo.flush();

			// The mapping is updated only after the flush succeeds, so a failed copy leaves no
			// mapping to a half-written benchmark.
			m_benchmarkPCKJarMap.put(targetPolicyBenchmark.getTypedID(), targetJar);

		}
		finally
		{
			targetFileRepo.writeUnlock();
		}
	}

	/**
	 * Fill the CPE Item to Policy Check ID maps.
	 * @param policyBenchmark The policy benchmark looking up checks for
	 * @param policyCheckIDsMap Filled with the policy check IDs of each CPE item.
	 * @param cpeCheckRefToPolicyCheckIDsMaps Filled with the policy check ID of each CPE check reference.
	 */
	public void getAllCPECheckPolicyIDMap(PolicyBenchmark policyBenchmark,
			Map<CPEItem, Set<PolicyCheckID>> policyCheckIDsMap, Map<CPECheckRef, PolicyCheckID> cpeCheckRefToPolicyCheckIDsMaps)
	{
		PolicyBenchmarkID policyBenchmarkID = policyBenchmark.getTypedID();
		File sourceJar = m_benchmarkPCKJarMap.get(policyBenchmarkID);
		try
		{
			PCKFileRepository sourceFileRepo = getPCKFileRepo(sourceJar, policyBenchmarkID.getSiloID());
			List<CPEList> cpeLists = sourceFileRepo.getCPEDictionaries();
			// A jar without CPE dictionaries leaves the maps untouched. A jar that cannot be
			// opened is logged and the maps stay unfilled.
			if(cpeLists == null)
				return;
			getAllCPECheckPolicyIDMap(policyBenchmark, policyCheckIDsMap, cpeCheckRefToPolicyCheckIDsMaps, sourceFileRepo, cpeLists);
		}
		catch(IOException | JAXBException exception)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Could not load PCK file for {}", sourceJar.getAbsolutePath() );
		}
	}

	/**
	 * Fill the Platform to Policy Check ID maps.
	 * @param policyBenchmark The policy benchmark looking up checks for
	 * @param policyCheckIDsMap Filled with the policy check IDs of each platform.
	 * @param platformCheckRefToPolicyCheckIDsMaps Filled with the policy check ID of each platform check reference.
	 */
	public void getAllPlatformCheckPolicyIDMap(PolicyBenchmark policyBenchmark,
			Map<Platform, Set<PolicyCheckID>> policyCheckIDsMap, Map<PlatformCheckReference, PolicyCheckID> platformCheckRefToPolicyCheckIDsMaps)
	{
		PolicyBenchmarkID policyBenchmarkID = policyBenchmark.getTypedID();
		File sourceJar = m_benchmarkPCKJarMap.get(policyBenchmarkID);
		try
		{
			PCKFileRepository sourceFileRepo = getPCKFileRepo(sourceJar, policyBenchmarkID.getSiloID());
			getAllPlatformCheckPolicyIDMap(policyBenchmark, policyCheckIDsMap, platformCheckRefToPolicyCheckIDsMaps, sourceFileRepo);
		}
		catch(IOException | JAXBException exception)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Could not load PCK file for {}", sourceJar.getAbsolutePath() );
		}
	}

	/**
	 * Update the policy within the jar of its benchmark.
	 * Use copyPolicy(PolicyID, Policy) if you need to copy PCK's.
	 *
	 * @param policy - The policy with the updated information already set in.
	 *
	 * @return true if the policy was updated, false otherwise.
	 *
	 * @throws JAXBException An exception occurred.
	 */
	public boolean updatePolicy(Policy policy) throws IOException, JAXBException
	{
		if(policy == null)
		{
			throw new IllegalArgumentException("The policy parameter cannot be null");
		}

		File jarFile = m_benchmarkPCKJarMap.get(policy.getPolicyBenchmarkID());
		PCKFileRepository pckFileRepo = getPCKFileRepo(jarFile, policy.getSiloID());
		try
		{
			pckFileRepo.writeLock();
			// false means nothing changed and nothing is flushed.
			boolean result = pckFileRepo.updatePolicy(policy);
			if(result)
			{
				pckFileRepo.flush();
			}
			return result;
		}
		finally
		{
			pckFileRepo.writeUnlock();
		}
	}

	/**
	 * Remove the policy from the jar of its benchmark.
	 * This method doesn't remove the policy and all the supporting policy information from the
	 * policy indices.
	 *
	 * @param policyID - The ID of the policy to remove.
	 *
	 * @throws JAXBException An exception occurred.
	 */
	public void removePolicy(PolicyID policyID) throws IOException, JAXBException
	{
		if(policyID == null)
		{
			throw new IllegalArgumentException("The policy ID parameter cannot be null");
		}

		File jarFile = m_benchmarkPCKJarMap.get(policyID.getPolicyBenchmarkID());
		PCKFileRepository pckFileRepo = getPCKFileRepo(jarFile, policyID.getSiloID());
		try
		{
			pckFileRepo.writeLock();
			// The jar is flushed only when the repository reports that it removed the policy.
			if(pckFileRepo.removePolicy(policyID))
			{
				pckFileRepo.flush();
			}

		}
		finally
		{
			pckFileRepo.writeUnlock();
		}
	}

	/**
	 * Remove the policy benchmark from its jar, deleting the jar when it holds
	 * no other benchmark, and remove it from the jar mapping.
	 *
	 * @param policyBenchmarkID The ID of the policy benchmark to remove.
	 *
	 * @throws JAXBException An exception occurred.
	 */
	public void removePolicyBenchmark(PolicyBenchmarkID policyBenchmarkID) throws JAXBException, IOException
	{
		if(policyBenchmarkID == null)
		{
			throw new IllegalArgumentException("The poicy ID parameter cannot be null");
		}

		File jarFile = m_benchmarkPCKJarMap.get(policyBenchmarkID);

		// A benchmark with no mapped jar is a no-op.
		if(jarFile != null)
		{
			PCKFileRepository pckFileRepo = getPCKFileRepo(jarFile, policyBenchmarkID.getSiloID());
			if(pckFileRepo == null)
			{
				return;
			}

			try
			{
				pckFileRepo.writeLock();
				boolean success = false;
				// When this is the jar's only benchmark, the whole jar is closed, deleted and
				// dropped from the open-repository map instead of being rewritten empty.
				if(pckFileRepo.getNumBenchmarks() == 1)
				{
					pckFileRepo.close();
					Files.delete(jarFile.toPath());
					m_pckJarRepoMap.remove(jarFile);
					success = true;
				}
				else
				{
					if(pckFileRepo.removePolicyBenchmark(policyBenchmarkID))
					{
						pckFileRepo.flush();
						success = true;
					}
				}

				// If nothing was removed, the mapping is kept and the benchmark still resolves to
				// its jar.
				if(success)
				{
					//remove from the jar mapping
					m_benchmarkPCKJarMap.remove(policyBenchmarkID);
				}
			}
			finally
			{
				pckFileRepo.writeUnlock();
			}
		}
	}

	/**
	 * Get the list of recorded CVEs found within the policy check
	 * @param checkID The ID of the policy check.
	 * @return list of CVEs found in the check.
	 */
	public List<String> getCVEs(PolicyCheckID checkID) throws IOException, SAXException, JAXBException
	{
		if(checkID == null)
		{
			throw new IllegalArgumentException("The policy check ID parameter cannot be null.");
		}

		List<String> foundCVEs = new ArrayList<>();
		PolicySource policySource = checkID.getPolicySource();
		String jarResourceID = BaseFileRepository.getSiloResourceID(checkID.getSiloID(), policySource.getArchiveName());
		PCKFileRepository pckFileRepo = getPCKFileRepo(checkID.getScope(), jarResourceID);
		PCK pck = pckFileRepo.getPCK(policySource.getRelativePath(), checkID.getID());
		// Unlike getPolicyCheck, a missing PCK is an error here.
		if(pck == null)
			throw new RuntimeException("PCK not found for resource: " + checkID.getRelativeID());
		Document pckDocument = XmlDocumentBuilder.createXmlDocument(XmlDocumentBuilder.createDocumentBuilder(false), new InputSource(new ByteArrayInputStream(pck.getPCKBody().getBytes("UTF-8"))), false);
		XmlTreeWalker pckXMLTreeWalker = new XmlTreeWalker(pckDocument.getDocumentElement());
		// Each Metadata element with source="CVE" contributes its id attribute, in the order the
		// elements are walked.
		for(Element metadataElem = pckXMLTreeWalker.getNextElement(METADATA_TAG_NAME, true);
				metadataElem != null;
				metadataElem = pckXMLTreeWalker.getNextElement(METADATA_TAG_NAME, true))
		{
			String referenceSource = XmlTreeWalker.getAttributeValue(metadataElem, "source");
			if("CVE".equals(referenceSource))
				foundCVEs.add(XmlTreeWalker.getAttributeValue(metadataElem, "id"));
		}

		return foundCVEs;
	}

	/**
	 * Get the list of resources required for the set of specified policy IDs.
	 * @param policyIDs The list of policy IDs to return resources.
	 * @return list of jars that contain the resources required.
	 */
	public Set<Path> getResources(Collection<PolicyID> policyIDs)
	{
		if(policyIDs == null)
		{
			throw new IllegalArgumentException("The policy ID set parameter cannot be null");
		}

		Set<Path> pathResources = new HashSet<>();
		for(PolicyID policyID: policyIDs)
		{
			File jar = m_benchmarkPCKJarMap.get(policyID.getPolicyBenchmarkID());
			if(jar != null)
			{
				// A mapped jar that is missing on disk is logged and left out, so the result can
				// hold fewer paths than there are policy IDs.
				if(jar.exists())
				{
					pathResources.add(jar.toPath());
				}
				else
				{
					LoggerConstants.DEFAULT_LOGGER.warn("Unable to find the PCK jar file at location: {}", jar.toPath());
				}
			}
			else
			{
				// An unmapped benchmark is looked for by the jar name "<silo>#<safe file name>",
				// and only in the local repository. A jar that cannot be found there is left out.
				// A null silo ID yields the prefix "null#".
				String expectedJarName = policyID.getSiloID() + "#" + policyID.getPolicyBenchmarkID().getSafeFileName();
				try
				{
					//Try to find the PCK jar in the PCK jar repository
					jar = m_pckJarRepo.getLoadedPCKJar(policyID.getScope(), expectedJarName);
					if(jar != null && jar.exists())
					{
						pathResources.add(jar.toPath());
					}
				}
				catch(IOException e)
				{
					LoggerConstants.DEFAULT_LOGGER.warn("Unable to find the PCK jar file for policy: {}", expectedJarName);
				}
			}
		}

		return pathResources;
	}

	/**
	 * Get the list of resources for the specified policy benchmarks.
	 * @param policyBenchmarkIDs The list of policyBenchmarkIDs to return resources.
	 * @return set of jars that contain the resources required.
	 */
	public Set<Path> getResources(Set<PolicyBenchmarkID> policyBenchmarkIDs)
	{
		if(policyBenchmarkIDs == null)
		{
			throw new IllegalArgumentException("The set of benchmark ids cannot be null");
		}

		HashSet<Path> pathResources = new HashSet<>();

		for(PolicyBenchmarkID policyBenchmarkID: policyBenchmarkIDs)
		{
			// Every benchmark passed in must already be mapped to a jar.
			pathResources.add(m_benchmarkPCKJarMap.get(policyBenchmarkID).toPath());
		}

		return pathResources;
	}

	public PolicyFileSystem getPolicyFileSystem()
	{
		return m_policyFileSystem;
	}

	public void setPolicyFileSystem(PolicyFileSystem policyFileSystem)
	{
		m_policyFileSystem = policyFileSystem;
	}

	/**
	 * Returns the single open repository registered for a jar, opening one when none is registered
	 * or the registered one is closed. Several threads can get here at once, since loadPCKJar
	 * calls it from a parallel stream. The map is therefore only changed with putIfAbsent or
	 * replace against the value read here, and a thread that loses the race closes the repository
	 * it just opened rather than leaving a second open handle on the same jar.
	 */
	protected PCKFileRepository getPCKFileRepo(File pckJarFile, SiloID siloID) throws IOException, JAXBException
	{
		if(pckJarFile == null)
			throw new IllegalArgumentException("The pck jar file parameter cannot be null");

		PCKFileRepository pckFileRepo = m_pckJarRepoMap.get(pckJarFile);
		if(pckFileRepo == null || !pckFileRepo.isOpen())
		{
			PCKFileRepository tmpPckFileRepo = new PCKFileRepository(pckJarFile, siloID);
			if(pckFileRepo == null)
			{
				// putIfAbsent returns the repository another thread stored first. That one is kept
				// and the repository opened here is closed.
				pckFileRepo = m_pckJarRepoMap.putIfAbsent(pckJarFile, tmpPckFileRepo);
				if(pckFileRepo != null)
				{
					tmpPckFileRepo.close();
				}
				else
				{
					pckFileRepo = tmpPckFileRepo;
				}
			}
			else
			{
				// replace succeeds only if the entry still holds the closed repository read above,
				// so a repository another thread reopened in the meantime is not overwritten.
				boolean replaced = m_pckJarRepoMap.replace( pckJarFile, pckFileRepo, tmpPckFileRepo );
				if(!replaced)
				{
					//The entry was changed in the mean time. Discard the temporary repository.
					tmpPckFileRepo.close();
					pckFileRepo = m_pckJarRepoMap.get(pckJarFile);
				}
				else
				{
					pckFileRepo = tmpPckFileRepo;
				}
			}
		}
		return pckFileRepo;
	}

	/**
	 * Without a remote repository every scope resolves to the local one. With a remote repository,
	 * GLOBAL goes to the local repository and SILO to the remote one, and any other scope,
	 * including null, throws.
	 */
	private PCKJarRepository getPCKJarRepo(MultiTenancyScope scope)
	{
		if(m_remotePCKJarRepo == null)
		{
			return m_pckJarRepo;
		}

		if(scope == MultiTenancyScope.GLOBAL)
		{
			return m_pckJarRepo;
		}

		if(scope == MultiTenancyScope.SILO)
		{
			return m_remotePCKJarRepo;
		}

		throw new IllegalArgumentException("Unexpected scope: " + scope);
	}

    private PCKFileRepository getPCKFileRepo(MultiTenancyScope scope, String jarResourceID) throws IOException, JAXBException
    {
        if(scope == null)
        {
            throw new IllegalArgumentException("The scope parameter cannot be null");
        }

        if(jarResourceID == null)
        {
            throw new IllegalArgumentException("The jar resource ID cannot be null");
        }

        PCKJarRepository pckJarRepo = getPCKJarRepo(scope);
        File loadedPckJar = pckJarRepo.getLoadedPCKJar(scope, jarResourceID);

        // The silo ID is taken back from the resource ID, so a repository opened here belongs to
        // the silo that built the ID.
        return getPCKFileRepo(loadedPckJar, BaseFileRepository.getSiloIDFromResourceID(jarResourceID));
    }


	/**
	 * Parse the policy check from the given PCK.
	 * @param pck The PCK to parse.
	 * @param policyCheckID The ID of the policy check. This is
	 *  used primarily for reporting.
	 * @return The parsed policy check.
	 * @throws SAXException If the PCK is formatted improperly.
	 * @throws IOException If an IO error occurs reading the PCK.
	 * @throws FrameworkVersionException If the check has an invalid or unsupported check framework version.
	 */
	private PolicyCheck parsePolicyCheck(PCK pck, PolicyCheckID policyCheckID) throws FrameworkVersionException, IOException, SAXException
	{
		// A PCK keeps its parsed check, so each PCK is parsed at most once and later calls return
		// the cached object.
		if(pck.isPolicyCheckBodyParsed())
			return pck.getPolicyCheck();

		String checkName = policyCheckID.getQualifiedID();
		PolicySource source = policyCheckID.getPolicySource();
		SiloID siloID = policyCheckID.getSiloID();

		Document doc = XmlDocumentBuilder.createXmlDocument(XmlDocumentBuilder.createDocumentBuilder(false), new InputSource(new ByteArrayInputStream(pck.getPCKBody().getBytes("UTF-8"))), false);
		XmlTreeWalker xmlWalker = new XmlTreeWalker(doc.getDocumentElement());
		String policyCheckIDStr = xmlWalker.getElementData("@id", true);
		String sScope = xmlWalker.getElementData("@scope", true);
		String policyCheckVersion = xmlWalker.getElementData("@version", true);
		byte checkScope = AbstractCheck.toScope(sScope);

		// Verify check framework version
		String fmwkVersionString = xmlWalker.getElementData("@framework", true);
		// A check with no framework attribute is always accepted. A check that needs a newer
		// framework is rejected: with m_fmwkVersion 5, framework="6" throws, while "5" or "4"
		// pass. A non-numeric value throws NumberFormatException, which getPolicyCheck logs as
		// unexpected.
		if(fmwkVersionString != null)
		{
			int checkFmwkVersion = Integer.parseInt(fmwkVersionString);
			if(m_fmwkVersion < checkFmwkVersion)
			{
				throw new FrameworkVersionException(checkName, checkFmwkVersion, m_fmwkVersion);
			}
		}

		String classString = xmlWalker.getElementData("@class", true);
		List<ITest> policyTests = new ArrayList<ITest>();
		try
		{
			// walk the child elements of the check, each one other than the metadata is a test
			for(Element eCk = xmlWalker.getNextElement(null, 8);
					eCk != null;
					eCk = xmlWalker.getNextElement(null, 4))
			{
				// Metadata elements carry references such as CVE IDs (see getCVEs), not tests, so
				// no handler is looked up for them.
				if(METADATA_TAG_NAME.equals(eCk.getTagName()))
					continue;
				// Every other child element name must map to a handler. The test it parses is
				// collected, and a null test is only logged.
				ICheckHandler handler = m_handlerManager.getHandler(eCk.getTagName());
				ITest iTest = handler.parseTest(m_parseCtx, eCk);
				if (iTest != null)
				{
					policyTests.add(iTest);
				}
				else
				{
					LoggerConstants.DEFAULT_LOGGER.debug("No tests were returned by {}", eCk.getTagName());
				}
			}
		}
		catch(CheckParseException e)
		{
			StringBuilder buf = new StringBuilder(1024);
			buf.append("An error occurred while attempting to parse \"");
			buf.append(checkName);
			buf.append("\"");

			Element element = e.getElement();
			if (element != null)
			{
				String domString = "";
				try
				{
					buf.append(":\n");
					domString = CheckServiceUtils.getDomString(element);
				}
				catch (TransformerException e1)
				{
					// ignore
				}
				buf.append(domString);
			}

			RuntimeException re = new RuntimeException(buf.toString());
			re.initCause(e);
			throw re;
		}

		// A check must yield at least one test, so a body holding only Metadata fails here.
		if(policyTests.isEmpty())
		{
			throw new RuntimeException("No tests were found");
		}

		ITest[] policyTestsArray = new ITest[policyTests.size()];
		policyTests.toArray(policyTestsArray);

		try
		{
			PolicyCheck policyCheck = new PolicyCheck(new PolicyRuleCheckID(policyCheckIDStr),source, checkScope, policyTestsArray, siloID, policyCheckVersion, classString);
			pck.setPolicyCheck(policyCheck);
			// In standalone mode the XML body is dropped once the parsed check is cached on the
			// PCK, so only the cached check remains for later reads of this PCK.
			if(m_standalone)
				pck.clearPolicyCheckBody();
			return policyCheck;
		}
		catch(IllegalArgumentException e)
		{
			RuntimeException re = new RuntimeException("Could not compile policy check: \"" + checkName + "\"");
			re.initCause(e);
			throw re;
		}
	}

	private void processPolicyCheck(DocumentBuilder docBuilder, PolicyCheckID policyCheckID, Set<PolicyCheckID> dependentChecks, PCKFileRepository sourceFileRepo, PolicyBenchmark policyBenchmark, Set<PCK> pcks)
	{
	    Set<PolicyCheckID> copiedDependentChecks = new HashSet<>();
	    Set<String> dependentCheckIDs = new HashSet<>();
	    PolicySource policySource = policyBenchmark.getPolicySource();

	    if (dependentChecks != null)
	    {
	        for(PolicyCheckID dependentCheck: dependentChecks)
	    	{
                PolicyCheckID copiedDependentCheck = new PolicyCheckID(dependentCheck);
				copiedDependentCheck.setSiloID(policyBenchmark.getSiloID());
                copiedDependentCheck.setPolicySource(policySource);
				copiedDependentChecks.add(copiedDependentCheck);
                dependentCheckIDs.add(dependentCheck.getID());
	    	}
	    }

	    PolicyCheckID copiedCheck = new PolicyCheckID(policyCheckID);
	    copiedCheck.setSiloID(policyBenchmark.getSiloID());
	    copiedCheck.setPolicySource(policySource);

        PolicySource depPolicySource = policyCheckID.getPolicySource();
        // The copy keeps its relative path inside the archive and only moves to the target
        // benchmark's archive.
        PolicySource targetPolicySource = PolicySource.valueOf(policySource.getArchiveName(), depPolicySource.getRelativePath());
        PCK pck = sourceFileRepo.getPCK(policyCheckID.getPolicySource().getRelativePath(),
                                        policyCheckID.getID());
        if( pck != null )
        {
            PCK copiedPCK = copyPCK(docBuilder, pck, targetPolicySource);
            // Dependents found in the rewritten body are merged with those from the source check
            // index, so the copy keeps both.
            Set<String> currentDependents = copiedPCK.getDependentChecks();
            currentDependents.addAll(dependentCheckIDs);
            copiedPCK.setDependentChecks(currentDependents);
            pcks.add(copiedPCK);
        }
        else
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Could not find PCK file for {}", policyCheckID.getQualifiedID());
        }
	}

	private void processCPECheck(DocumentBuilder docBuilder, PCKFileRepository sourceFileRepo, String sourceJarName, PolicyBenchmark sourcePolicyBenchmark, PolicyBenchmark targetPolicyBenchmark, Set<PCK> pcks, List<CPEList> cpeLists)
    {
		// A benchmark without CPE dictionaries has no CPE checks to copy.
		if(cpeLists == null)
			return;
		// Collect all cpeCheckReferences from all CPELists
		Set<CPECheckRef> cpeCheckReferences = new HashSet<>();
		// References are collected into a set, so a check referenced from several dictionaries or
		// items is processed once.
		for(CPEList cpeList : cpeLists)
		{
			cpeCheckReferences.addAll(cpeList.getAllCheckReferences());
		}

		for(CPECheckRef cpeCheckRef : cpeCheckReferences)
		{
			PolicySource sourcePolicySource = PolicySource.valueOf( sourcePolicyBenchmark.getTypedID().getSafeFileName(), cpeCheckRef.getHRef() );
			PolicySource sourcePolicyCheckSource = sourcePolicyBenchmark.getPolicySource();
			// A custom benchmark whose policy source does not start with its safe file name keeps
			// its checks under another archive, and the first segment of that path is used as the
			// archive. For "other/bench.xml" the archive becomes "other". A single-segment path
			// keeps the default.
			if(!sourcePolicyBenchmark.isBuiltInBenchmark() && !sourcePolicyCheckSource.getRelativePath().startsWith(sourcePolicyBenchmark.getTypedID().getSafeFileName()))
			{
				String[] path = sourcePolicyCheckSource.getRelativePath().split("/");
				if(path.length > 1)
				{
					sourcePolicySource = PolicySource.valueOf(path[0], cpeCheckRef.getHRef());
				}
			}
			String resolvedCheckID = PolicySource.resolve(sourcePolicySource.getFullPath(), cpeCheckRef.getCheck());

			PCK sourcePck = null;
			String realPath = null;
	        PolicyCheckID policyCheckID = null;
            PolicySource targetPolicySource = null;

            List<String> paths = new ArrayList<>(2);
            paths.add(sourcePolicySource.getRelativePath());
            paths.add(sourcePolicySource.getFullPath());
            // A check reference may be stored under the relative path or the full path of its
            // source. The relative path is tried first and the loop stops at the first hit. If
            // neither matches, realPath and targetPolicySource keep the full-path attempt, and
            // those values are still used for the dependent checks below.
            for(String path: paths) // Look in two place the policy source can be
            {
                realPath = path;
    			targetPolicySource = PolicySource.valueOf(targetPolicyBenchmark.getTypedID().getSafeFileName(),
					    realPath);

    			policyCheckID = new PolicyCheckID(sourcePolicySource, resolvedCheckID, sourcePolicyBenchmark.getSiloID());
    			sourcePck = sourceFileRepo.getPCK(realPath,
    											  policyCheckID.getID());
                if(sourcePck != null)
                    break;
            }

			if(sourcePck != null)
			{
				pcks.add(copyPCK(docBuilder, sourcePck, targetPolicySource));
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.debug("Could not find PCK file for {}", policyCheckID.getQualifiedID());
			}

			// Copy the check depending on this check
			PolicySource depCheckRefSource;
			// The check index is keyed by IDs resolved against the archive name the benchmark was
			// stored under. That is the built-in category resource name for built-in benchmarks
			// and the safe file name otherwise.
			if(sourcePolicyBenchmark.isBuiltInBenchmark())
			{
				depCheckRefSource = PolicySource.valueOf(PolicySource.resolve(sourcePolicyBenchmark.getTypedID().getResourceName(PolicyBenchmark.getBuiltInCategoryID(sourcePolicyBenchmark.getTypedID())), realPath));
			}
			else
			{
				depCheckRefSource = PolicySource.valueOf(PolicySource.resolve( sourcePolicyBenchmark.getTypedID().getSafeFileName(), realPath ));
			}
			String resolvedDepCheckID = PolicySource.resolve(depCheckRefSource.getFullPath(), cpeCheckRef.getCheck());
			PolicyCheckID depCheckRefID = new PolicyCheckID(depCheckRefSource, resolvedDepCheckID, sourcePolicyBenchmark.getSiloID());
			Set<PolicyCheckID> dependentCheckIDs = sourceFileRepo.getCheckIDIndex().get( depCheckRefID );
			if( dependentCheckIDs == null )
				continue;

			// Dependent PCKs are looked up in the same path as the check that referenced them and
			// are copied into the same target source.
			for( PolicyCheckID dependentPolicyCheckID : dependentCheckIDs )
			{
			    PCK dependentPCK = sourceFileRepo.getPCK( realPath, dependentPolicyCheckID.getID());
			    if( dependentPCK != null )
			    {
			        pcks.add(copyPCK(docBuilder, dependentPCK, targetPolicySource));
			    }
                else
                {
                    LoggerConstants.DEFAULT_LOGGER.debug("Could not find PCK file for {}", dependentPolicyCheckID.getQualifiedID());
                }
			}

		}
    }

	private PCK copyPCK(DocumentBuilder docBuilder, PCK sourcePCK, PolicySource targetPolicySource)
    {
        try
		{
			HashSet<String> dependentCheckIDs = new HashSet<>();
            // References inside the body start with a quote followed by the archive name, so every
            // "<source archive>/ becomes "<target archive>/. With source archive "a" and target
            // "b", id="a/x.xml/c1" turns into id="b/x.xml/c1". replaceAll treats idSearch as a
            // regular expression.
            String idSearch = String.format("\"%s/", sourcePCK.getPolicySource().getArchiveName());
            String idReplace = String.format("\"%s/", targetPolicySource.getArchiveName());
            String idStart = String.format("%s/", targetPolicySource.getFullPath());
            String body = sourcePCK.getPCKBody().replaceAll(idSearch, idReplace);
			Document doc = XmlDocumentBuilder.createXmlDocument(docBuilder, new InputSource(new ByteArrayInputStream(body.getBytes("UTF-8"))), false);
			XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(doc.getDocumentElement());
			// Result elements that point into the target source are recorded as dependent checks
			// with that prefix removed. With target full path "b/x.xml", the id "b/x.xml/c1" is
			// recorded as "c1". IDs from other sources are ignored.
			for(Element nextElement = xmlTreeWalker.getNextElement("result"); nextElement != null; nextElement = xmlTreeWalker.getNextElement("result"))
	    	{
	            String id = nextElement.getAttribute("id");
	            if (id == null || !id.startsWith(idStart))
	            {
	    			continue;
	            }
	            dependentCheckIDs.add(id.replaceFirst(idStart, ""));
	    	}
    		// The copy keeps the source PCK ID but lives in the target source. Its dependent-check
    		// set comes only from the rewritten body, and callers may add more.
    		PCK pck = new PCK(targetPolicySource, sourcePCK.getID(), body);
    		pck.setDependentChecks(dependentCheckIDs);
    		return pck;
		}
		catch(IOException | SAXException e)
		{
			throw new RuntimeException("Unable to copy the pck " + sourcePCK.getFullPath() + " to " + targetPolicySource.getArchiveName());
		}
    }

	/**
	 * A built-in ID resolves "ref/id" against the given archive name. A custom ID uses the
	 * benchmark's safe file name as archive and resolves id against that source's full path.
	 * archiveName is ignored for custom benchmarks.
	 */
	public PolicyCheckID generatePolicyCheckID(PolicyBenchmark policyBenchmark, String ref, String id, boolean isBuiltIn, String archiveName)
	{
		if(isBuiltIn)
		{
			String resolvedCheckID = PolicySource.resolve(archiveName, ref + "/" + id);
			PolicySource sourcePolicySource = PolicySource.valueOf(archiveName, ref);
			return new PolicyCheckID(sourcePolicySource, resolvedCheckID, policyBenchmark.getSiloID());
		}
		else
		{
			PolicySource sourcePolicySource = PolicySource.valueOf( policyBenchmark.getTypedID().getSafeFileName(), ref);
			String resolvedCheckID = PolicySource.resolve(sourcePolicySource.getFullPath(), id);
			return new PolicyCheckID(sourcePolicySource, resolvedCheckID, policyBenchmark.getSiloID());
		}
	}

	/**
	 * Custom checks are stored under the full path of their source, and built-in ones under the
	 * plain reference.
	 */
	protected PCK getPCKFromSource(PolicyCheckID policyCheckID, PCKFileRepository pckFileRepository, String ref, boolean isBuiltIn)
	{
		if(!isBuiltIn)
		{
			return pckFileRepository.getPCK(policyCheckID.getPolicySource().getFullPath(),
											policyCheckID.getID());
		}

		return pckFileRepository.getPCK(ref, policyCheckID.getID());
	}

    /**
     * Each platform reference is tried in up to three forms: as a custom check, as a built-in
     * check, and as a built-in check under the benchmark's relative path from m_policyFileSystem.
     * The first form that finds a PCK is recorded. The custom form is skipped for built-in
     * benchmarks.
     */
    protected void getAllPlatformCheckPolicyIDMap(PolicyBenchmark policyBenchmark, Map<Platform, Set<PolicyCheckID>> policyCheckIDsMap, Map<PlatformCheckReference, PolicyCheckID> platformCheckRefToPolicyCheckIDsMaps, PCKFileRepository sourceFileRepo)
    {
		PlatformSpecification platformSpecification = policyBenchmark.getPlatformSpecification();
		// A benchmark without a platform specification leaves both maps untouched.
		if(platformSpecification == null)
			return;
		Map<Platform, List<PlatformCheckReference>> platformCheckReferenceMap = platformSpecification.getPlatformToPlatformCheckReferenceMap();
		String archiveName = policyBenchmark.getPolicySource().getArchiveName();
		for(Platform platform : platformCheckReferenceMap.keySet())
		{
			List<PlatformCheckReference> platformCheckReferences = platformCheckReferenceMap.get(platform);
			Set<PolicyCheckID> policyCheckIDs = new HashSet<>();
			for(PlatformCheckReference platformCheckRef : platformCheckReferences)
			{
				PCK sourcePCK = null;
				PolicyCheckID policyCheckID = null;
				if(!policyBenchmark.isBuiltInBenchmark())
				{
					policyCheckID = generatePolicyCheckID(policyBenchmark, platformCheckRef.getHRef(), platformCheckRef.getIdRef(), false, archiveName);
					sourcePCK = getPCKFromSource(policyCheckID, sourceFileRepo, platformCheckRef.getHRef(), false);
				}

				if(sourcePCK == null)
				{
					policyCheckID = generatePolicyCheckID(policyBenchmark, platformCheckRef.getHRef(), platformCheckRef.getIdRef(), true, archiveName);
					sourcePCK = getPCKFromSource(policyCheckID, sourceFileRepo, platformCheckRef.getHRef(), true);
				}

				if(sourcePCK == null)
				{
					String relativePath = m_policyFileSystem.getRelativePathForPolicy(policyBenchmark);
					policyCheckID = generatePolicyCheckID(policyBenchmark, relativePath + platformCheckRef.getHRef(), platformCheckRef.getIdRef(), true, archiveName);
					sourcePCK = getPCKFromSource(policyCheckID, sourceFileRepo, relativePath + platformCheckRef.getHRef(), true);
				}
				if(sourcePCK != null)
				{
					policyCheckIDs.add(policyCheckID);
					platformCheckRefToPolicyCheckIDsMaps.put(platformCheckRef, policyCheckID);
				}
				else
				{
					// policyCheckID here is the last form tried.
					LoggerConstants.DEFAULT_LOGGER.debug("Could not find PCK file for {}", policyCheckID.getQualifiedID());
				}
				if(!policyCheckIDs.isEmpty())
				{
					policyCheckIDsMap.put(platform, policyCheckIDs);
				}
			}
		}
    }

    /**
     * Uses the same three-form lookup as getAllPlatformCheckPolicyIDMap, applied to CPE check
     * references.
     */
    protected void getAllCPECheckPolicyIDMap(PolicyBenchmark policyBenchmark, Map<CPEItem, Set<PolicyCheckID>> policyCheckIDsMap, Map<CPECheckRef, PolicyCheckID> cpeCheckRefToPolicyCheckIDsMaps, PCKFileRepository sourceFileRepo, List<CPEList> cpeLists)
    {
    	String archiveName = policyBenchmark.getPolicySource().getArchiveName();
		for(CPEList cpeList : cpeLists)
		{
		    Map<CPEItem, Set<CPECheckRef>> cpeCheckReferenceMap = cpeList.getCheckReferencesMap();

			for(CPEItem cpeItem : cpeCheckReferenceMap.keySet())
    		{
				Set<CPECheckRef> cpeCheckReves = cpeCheckReferenceMap.get(cpeItem);
				Set<PolicyCheckID> policyCheckIDs = new HashSet<>();
				for(CPECheckRef cpeCheckRef : cpeCheckReves)
				{
					PolicyCheckID policyCheckID = null;
					PCK sourcePCK = null;
					if(!policyBenchmark.isBuiltInBenchmark())
					{
						policyCheckID = generatePolicyCheckID(policyBenchmark, cpeCheckRef.getHRef(), cpeCheckRef.getCheck(), false, archiveName);
						sourcePCK = getPCKFromSource(policyCheckID, sourceFileRepo, cpeCheckRef.getHRef(), false);
					}
					if(sourcePCK == null)
					{
						policyCheckID = generatePolicyCheckID(policyBenchmark, cpeCheckRef.getHRef(), cpeCheckRef.getCheck(), true, archiveName);
						sourcePCK = getPCKFromSource(policyCheckID, sourceFileRepo, cpeCheckRef.getHRef(), true);
					}
					if(sourcePCK == null)
					{
						String relativePath = m_policyFileSystem.getRelativePathForPolicy(policyBenchmark);
						policyCheckID = generatePolicyCheckID(policyBenchmark, relativePath + cpeCheckRef.getHRef(), cpeCheckRef.getCheck(), true, archiveName);
						sourcePCK = getPCKFromSource(policyCheckID, sourceFileRepo, relativePath + cpeCheckRef.getHRef(), true);
					}
					if(sourcePCK != null)
					{
						policyCheckIDs.add(policyCheckID);
						cpeCheckRefToPolicyCheckIDsMaps.put(cpeCheckRef, policyCheckID);
					}
					else
					{
						LoggerConstants.DEFAULT_LOGGER.debug("Could not find PCK file for {}", policyCheckID.getQualifiedID());
					}
				}
				// A CPE item whose references all fail to resolve gets no entry.
				if(!policyCheckIDs.isEmpty())
				{
					policyCheckIDsMap.put(cpeItem, policyCheckIDs);
				}
    		}
		}
    }

	private static final String METADATA_TAG_NAME = "Metadata";

	/**
	 * The opened PCK file repositories.
	 */
	private ConcurrentHashMap<File, PCKFileRepository> m_pckJarRepoMap = new ConcurrentHashMap<>();

	/**
	 * Map of Policy Benchmark to PCK jar.
	 */
	private Map<PolicyBenchmarkID, File> m_benchmarkPCKJarMap = new ConcurrentHashMap<>();

	/**
	 * The user supplied set of jars containing policy checks.
	 */
	private PCKJarRepository m_pckJarRepo;

    /**
	 * The user supplied set of jars containing remote policy checks.
	 */
	private PCKJarRepository m_remotePCKJarRepo;

	/**
	 * The policy check file system is used to get details used to construct the policy full path.
	 */
	private PolicyFileSystem m_policyFileSystem;

	/**
	 * The check parse context.
	 */
	private ICheckParseContext m_parseCtx;

	/**
	 * The check framework version.
	 */
	private int m_fmwkVersion;

	/**
	 * The check handler manager.
	 */
	private IHandlerManager m_handlerManager;

	/**
	 * running standalone?
	 */
	private final boolean m_standalone;
}
