package com.belbeno.assessment.policy.repo;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyBenchmarkIndex;
import com.belbeno.assessment.policy.PolicyCheckIndex;
import com.belbeno.assessment.policy.PolicySelectedCheck;
import com.belbeno.assessment.policy.PolicySelectedComplexCheck;
import com.belbeno.assessment.policy.cpe.CPEDictionaryIndex;
import com.belbeno.assessment.policy.scap.IPersistenceHandler;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.memory.ObjectTracker;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;
import com.belbeno.util.FileResourceManager;
import com.belbeno.util.JarBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Class to handle working with a repository of policy check and content files.
 *
 */
public class PCKFileRepository extends FileResourceManager<PCK> implements IPersistenceHandler<PCK>, AutoCloseable
{

	/**
	 * Policy check index.
	 */
	private PolicyCheckIndex m_checkDependencyIndex = new PolicyCheckIndex();
	
	/**
	 * The PolicyBenchmark index.
	 */
	private PolicyBenchmarkIndex m_includedBenchmarks = new PolicyBenchmarkIndex();
	
	/**
	 * The CPE Dictionary index.
	 */
	private CPEDictionaryIndex m_includedCPEDictionaries = new CPEDictionaryIndex();
	
	/**
	 * The PCK jar file.
	 */
	private File m_jarFile;
	
	/**
	 * Name of this PCKFileRepository object.
	 */
	private String m_name;
	
	/**
	 * The jar file and its parent dir need to have the same names (excepting trailing file suffix), so we refer
	 * to this parent folder a lot.
	 */
	private File m_parentDir;
	
	/**
	 * The name of the benchmark index file, stored within the JAR.
	 */
	protected static final String BENCHMARK_INDEX_FILENAME = "benchmark_index.xml";
	
	/**
	 * The name of the policy check dependency index file, stored within the JAR.
	 */
	protected static final String DEPENDENTS_INDEX_FILENAME = "policy_check_dependencies.xml";
	
	/**
	 * The name of the CPE Dictionary file.
	 */
	protected static final String CPE_DICTIONARY_INDEX_FILENAME = "cpe_dictionary_index.xml";
	
	/**
	 * Set to true when some information internal to this PCKFileRepository has changed.  This will be used
	 * by the close() method to determine if the jar file needs to be rewritten.
	 */
	private boolean m_isChanged = false;
	
	/**
	 * The context cache object used for marshalling and unmarshalling JAX-B files.
	 */
	private static JAXBContext ms_contextCache;
	
	/**
	 * Create the jaxb context cache containing the common JAX-B classes used by this
	 * class.
	 */
	static
	{
		try
		{
			// If this fails, ms_contextCache stays null and every later index load or close() that
			// writes fails.
			ms_contextCache = JAXBContext.newInstance(PolicyCheckIndex.class, PolicyBenchmarkIndex.class,
														CPEDictionaryIndex.class, PolicySelectedCheck.class,
														PolicySelectedComplexCheck.class);
		}
		catch (JAXBException jaxbe)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unable to create jaxb contexts for pck file repository, will not be able to update pck jars\n", jaxbe);
		}
	}
	
	/**
	 * Create a PCK file repository.
	 * 
	 * @param jarFile
	 *            the jar file for this pck repository
	 * @param siloID
	 *            the siloID that all checks and checkIDs within the repository will use
	 * @throws IOException
	 *             if there is a failure to create the repository
	 */
	public PCKFileRepository(File jarFile, SiloID siloID) throws IOException
	{
		super(100, true);
		setEncoding("UTF-8");
		if (jarFile == null)
		{
			throw new IllegalArgumentException("JAR file parameter cannot be null");
		}
		m_jarFile = jarFile;

		// String.replace removes every occurrence, for example "cis-pck.jar" becomes "cis". The
		// name also names the sibling directory m_parentDir.
		m_name = m_jarFile.getName().replace("-pck.jar", "");

		// A jar that does not exist yet is not an error. The repository then starts with empty
		// indexes and no PCKs.
		if (m_jarFile.isFile())
		{
			loadResourceFilesFromJar(m_jarFile.getName(), m_jarFile, new String[] { "*.pck" });
		}
		else if (m_jarFile.exists())
		{
			// File reference exists, but isn't a file
			// Probably a directory
			throw new IllegalArgumentException("File reference already exists but is not a jar file: " + m_jarFile.getAbsolutePath());			
		}

		// The temporary jar sits beside the real one, for example "x-pck.jar.tmp". If that name is
		// already taken, "2" is appended, giving "x-pck.jar.tmp2".
		m_tmpJarFile = new File(jarFile.getCanonicalPath() + ".tmp");
		if (m_tmpJarFile.exists())
		{
			m_tmpJarFile = new File(m_tmpJarFile.getAbsolutePath() + "2");
		}
		
		m_parentDir = new File(m_jarFile.getParentFile(), getName());
		m_siloID = siloID;
	}

	/**
	 * Get a list of the CPE Dictionaries used for this PCK jar file.
	 * 
	 * @return The list CPE Dictionaries.
	 */
	public List<CPEList> getCPEDictionaries()
	{
		try
		{
			m_readWriteLock.readLock().lock();
			return m_includedCPEDictionaries.getCPELists();
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Set the CPE dictionaries on this PCKFileRepository.
	 * 
	 * @param cpeLists
	 *            the list of CPE dictionaries to use for this PCK repository
	 */
	public void setCPEDictionaries(List<CPEList> cpeLists)
	{
		try
		{
			m_readWriteLock.readLock().lock();
			m_includedCPEDictionaries.setCPELists(cpeLists);
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	public void flush() throws IOException, JAXBException
	{
		try
		{
			// close() writes the jar, if anything changed, and releases a write lock held by this
			// thread. Reloading then re-reads the indexes and PCKs from the file on disk.
			m_readWriteLock.readLock().lock();
			
			// Close will write the new jar.
			close();
			
			// Load in the updated file.
			loadResourceFilesFromJar(m_jarFile.getName(), m_jarFile, new String[] { "*.pck" });
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}

	/**
	 * Save a PCK into the PCK file repository.
	 * Note: <code>close()</code> must be called after all saves are complete.
	 * Caller must hold the write lock through the repo for this operation.
	 * 
	 * @param pck
	 *            the PCK to save into the repository.
	 * @throws IOException
	 *             if a problem is encountered while saving
	 */
	@Override
	public void save(PCK pck) throws IOException
	{
		if (pck == null)
		{
			throw new IllegalArgumentException("PCK parameter cannot be null.");
		}

		// The write lock is required because the shared JarBuilder and the dependency index are
		// both changed here.
		if (!m_readWriteLock.isWriteLockedByCurrentThread())
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless it contains the write lock");
		}
		
		// The source's directory sits under m_parentDir, so the relative name from m_parentDir is
		// the directory the entry takes inside the jar.
		File tmpDir = new File(m_parentDir, pck.getPolicySource().getRelativePath());
		String jarDir = IOTools.getRelativeFileName(tmpDir, m_parentDir);

		// Store the PCK body in the jar under its source directory
		byte[] pckBody = pck.getPCKBody().getBytes();
		// The body is encoded with the platform default charset, the same one loadResource uses to
		// decode it.
		getJarBuilder().storeDataInJar(new ByteArrayInputStream(pckBody), pckBody.length,
										PolicySource.resolve(jarDir, pck.getFileName()));

		// Update the dependencies for the policy check contained in the PCK as well.
		PolicyCheckID policyCheckID = pck.toPolicyCheckID(m_siloID);
		Set<PolicyCheckID> deps = getDependentCheckIDs(pck);
		Set<PolicyCheckID> existingDeps = m_checkDependencyIndex.getDependentPolicyCheckIDs(policyCheckID);
		// Replace the recorded dependents when they are missing or differ
		if ((existingDeps == null) || (!existingDeps.equals(deps)))
		{
			m_checkDependencyIndex.createPolicyCheckID(policyCheckID, deps);
			// A change was made - set the flag to rewrite the JAR in close().
			m_isChanged = true;
		}
	}

	/**
	 * Aquire the write lock for the PCK file repository.
	 */
	@Override
	public void writeLock()
	{
		m_readWriteLock.writeLock().lock();
	}
	
	/**
	 * Release the write lock for the PCK file repository.
	 */
	@Override
	public void writeUnlock()
	{
		// Unlocking without holding the lock would throw IllegalMonitorStateException, so this is
		// a no-op for other threads. One call releases only one hold of a reentrant lock.
		if (m_readWriteLock.isWriteLockedByCurrentThread())
		{
			m_readWriteLock.writeLock().unlock();
		}
	}
	
	/**
	 * Load the resource files stored within a JAR.
	 * 
	 * @param resourceGroupName
	 *            the name used in the <code>ResourceGroup</code> indicating where the resources are stored in the
	 *            JAR
	 * @param jarFile
	 *            the JAR file containing the PCK's to load
	 * @param patterns
	 *            the patterns used to match which resources to load
	 */
	@Override
	protected void loadResourceFilesFromJar(String resourceGroupName, File jarFile, String[] patterns) throws IOException
	{
		try (JarFile jf = new JarFile(jarFile))
		{
			// The dependency and benchmark index entries must both be present.
			// JarFile.getInputStream returns null for a missing entry, and InputStreamReader then
			// throws a NullPointerException.
			try(InputStreamReader depInputReader = new InputStreamReader(jf.getInputStream(new JarEntry(DEPENDENTS_INDEX_FILENAME)), "UTF-8");
					InputStreamReader benchInputReader = new InputStreamReader(jf.getInputStream(new JarEntry(BENCHMARK_INDEX_FILENAME)), "UTF-8"))
			{
				// The unmarshaller gets the benchmark index listener before reading the index files.
				Unmarshaller u = ms_contextCache.createUnmarshaller();
				// One unmarshaller, with the benchmark index listener set, reads all three index
				// documents in turn.
				u.setListener(PolicyBenchmarkIndex.getUnmarshallerListener());
				m_checkDependencyIndex = (PolicyCheckIndex) u.unmarshal(depInputReader);
				LoggerConstants.DEFAULT_LOGGER.debug("Loaded check index of containing: {} checks.", m_checkDependencyIndex.size());
				m_includedBenchmarks = (PolicyBenchmarkIndex) u.unmarshal(benchInputReader);
				LoggerConstants.DEFAULT_LOGGER.debug("Loaded benchmark index containing: {} benchmarks.", m_includedBenchmarks.size());
				
				// The CPE dictionary index is optional. When it is absent, the null stream is
				// skipped and the dictionaries stay as they were.
				try (InputStream is = jf.getInputStream(new JarEntry(CPE_DICTIONARY_INDEX_FILENAME)))
				{
					if (is != null)
					{
						try (InputStreamReader cpeDictionaryInputReader = new InputStreamReader(is, "UTF-8"))
						{
							m_includedCPEDictionaries = (CPEDictionaryIndex) u.unmarshal(cpeDictionaryInputReader);
							LoggerConstants.DEFAULT_LOGGER.debug("Loaded cpe dictionary index containing: {} dictionaries.", m_includedCPEDictionaries.size());
						}
					}
				}
			}			
		}
		catch (JAXBException jaxbe)
		{
			// JAXB failures are wrapped so this method can keep the IOException signature of the
			// overridden method.
			throw new IOException(jaxbe);
		}

		// The indexes are read before the PCK entries because loadResource adds a bare entry to
		// m_checkDependencyIndex for any check it lacks; loading the PCKs first would let the
		// unmarshalled index overwrite those entries.
		super.loadResourceFilesFromJar(resourceGroupName, jarFile, patterns);
	}

	/**
	 * The policyCheckID for the pck is created when this loadResource method is called.
	 * 
	 * @param is the stream to load the resource contents from
	 */
	@Override
	protected PCK loadResource(InputStream is, String configDir, String resourceName) throws IOException
	{
		// There are 3 params here, but configDir is irrelevant.
		
		// The resourceID (to this jar file) is made up of two different things: the directory structure inside the jar,
		// and the name of the entry corresponding to the policy check.
		resourceName = toResourceID(resourceName);
		// The resource ID must contain a '/'. If it does not, lastIndexOf returns -1 and substring
		// throws. For example, "a/b/c.pck" gives source key "a/b" and entry "c.pck".
		String sourceKey = resourceName.substring(0, resourceName.lastIndexOf("/"));
		PolicySource source = PolicySource.valueOf(getName(), sourceKey);

		// Just the PCK entry we're after
		resourceName = resourceName.substring(resourceName.lastIndexOf("/") + 1);
		
		// use the shared reference since this is a policy module name
		// these are repeated frequently so they can be heavily recycled
		resourceName = ObjectTracker.getSharedReference(resourceName);
		
		// The body is decoded with the platform default charset, matching the encoding used in
		// save().
		PCK pck = new PCK(source, resourceName, new String(IOTools.toByteArray(is)));
		PolicyCheckID pckID = pck.toPolicyCheckID(m_siloID);
		
		// A check that is already indexed keeps the dependents read from the jar. Only checks the
		// index lacks get an entry with no dependents.
		if (!m_checkDependencyIndex.hasPolicyCheckID(pckID))
		{
			m_checkDependencyIndex.createPolicyCheckID(pckID);
		}
		
		return pck;
	}

	/**
	 * Returns the resource relative identifier. The input is either a resource ID or the best guess at a resource ID
	 * reference (ie. a relative path or complete URI/IRI).
	 * 
	 * @param resourceName
	 *            the name of the resource
	 * @return the name of the resource converted into a resource ID
	 */
	@Override
	protected String toResourceID(String resourceName)
	{
		return super.toResourceID(resourceName);
	}

	/**
	 * Retrieve the number of PolicyBenchmark entries contained inside the index.
	 * 
	 * @return the number of PolicyBenchmark entries contained inside the index.
	 */
	public int getNumBenchmarks()
	{
		try
		{
			m_readWriteLock.readLock().lock();
			return m_includedBenchmarks.size();
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Retrieves the name of this PCKFileRepository.
	 * 
	 * @return the name of this PCKFileRepository.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Retrieves the File used by this PCKFileRepository.
	 * 
	 * @return the File used by this PCKFileRepository.
	 */
	public File getJarFile()
	{
		return m_jarFile;
	}

	/**
	 * Get the index of check ids.
	 * 
	 * @return the check id index
	 */
	public Map<PolicyCheckID, Set<PolicyCheckID>> getCheckIDIndex()
	{
		try
		{
			m_readWriteLock.readLock().lock();
			return m_checkDependencyIndex.getIndex();
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Get a mapping containing all of the PolicyBenchmarks contained in the repository
	 * keyed on the PolicyBenchmarkID for the corresponding PolicyBenchmark.
	 * 
	 * @return a mapping containing all of the PolicyBenchmarks contained in the repository.
	 */
	public Map<PolicyBenchmarkID, PolicyBenchmark> getPolicyBenchmarks()
	{
		try
		{
			m_readWriteLock.readLock().lock();
			return m_includedBenchmarks.getPolicyBenchmarks();
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Search for the policy benchmark with the specified ID in this PCK repository.
	 * 
	 * @return If found, a matching PolicyBenchmark is returned.  If there is no policy benchmark that matches
	 * 			the PolicyBenchmarkID specified, null is returned.
	 */
	public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID policyBenchmarkID)
	{
		try
		{
			m_readWriteLock.readLock().lock();
			return m_includedBenchmarks.getPolicyBenchmarks().get(policyBenchmarkID);
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Retrieve the PCK for the given source and source ID.
	 * 
	 * @param sourceFile
	 *            the source file for the PCK
	 * @param sourceID
	 *            the source id for the PCK
	 * @return the PCK to return
	 */
	public PCK getPCK(String sourceFile, String sourceID)
	{
		try
		{
			m_readWriteLock.readLock().lock();
			// The source file and ID are combined the same way save() builds entry names, so
			// lookups match stored PCKs.
			String resolvedResourceID = PolicySource.resolve(sourceFile, sourceID);
			PCK resource = getResource(resolvedResourceID);
			return resource;
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Implementation of the closeable interface. A new JAR will be written with all pck
	 * files and index files.
	 * 
	 * @throws IOException
	 *             if there was a problem writing any part of the PCK jar during the close
	 */
	@Override
	public void close() throws IOException, JAXBException
	{
		// The write lock is needed only when something changed. An unchanged repository can be
		// closed by a thread that holds just the read lock or no lock.
		boolean writeLock = m_readWriteLock.isWriteLockedByCurrentThread();
		
		if (!writeLock && m_isChanged)
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless the current thread has the write lock");
		}
		// A thread holding the write lock may also take the read lock, so this does not block the
		// writer.
		m_readWriteLock.readLock().lock();
		try
		{
			if (m_isChanged)
			{
				JarBuilder jarBuilder = getJarBuilder();

				StringWriter dependentsIndex = new StringWriter();
				StringWriter benchmarkIndex = new StringWriter();
				StringWriter cpeDictionaryIndex = new StringWriter();
				
				Marshaller marshaller = ms_contextCache.createMarshaller();
				// With "jaxb.fragment" set, no XML declaration is written at the top of each index
				// entry.
				marshaller.setProperty("jaxb.fragment", true);
				marshaller.setProperty("jaxb.formatted.output", true);
				// Resave the PCK files and rebuild the benchmark index before marshalling the indexes.
				setPolicyBenchmarks(m_includedBenchmarks.getPolicyBenchmarks().values());
				
				marshaller.marshal(m_checkDependencyIndex, dependentsIndex);
				marshaller.marshal(m_includedBenchmarks, benchmarkIndex);
				marshaller.marshal(m_includedCPEDictionaries, cpeDictionaryIndex);
				
				byte[] dependentIndexBytes = dependentsIndex.toString().getBytes(StandardCharsets.UTF_8);
				byte[] benchmarkIndexBytes = benchmarkIndex.toString().getBytes(StandardCharsets.UTF_8);
				byte[] cpeDictionaryIndexBytes = cpeDictionaryIndex.toString().getBytes(StandardCharsets.UTF_8);
				
				// The three index entries go into the temporary jar after the resaved PCK
				// entries.
				jarBuilder.storeDataInJar(new ByteArrayInputStream(dependentIndexBytes),
												dependentIndexBytes.length, DEPENDENTS_INDEX_FILENAME);
				jarBuilder.storeDataInJar(new ByteArrayInputStream(benchmarkIndexBytes),
												benchmarkIndexBytes.length, BENCHMARK_INDEX_FILENAME);
				jarBuilder.storeDataInJar(new ByteArrayInputStream(cpeDictionaryIndexBytes),
												cpeDictionaryIndexBytes.length, CPE_DICTIONARY_INDEX_FILENAME);

				// The builder is closed so the temporary jar is complete before it replaces the
				// real one.
				jarBuilder.close();
				// closeResources runs before the move, so the repository stops reading from the
				// jar that is about to be replaced.
				closeResources();
				// REPLACE_EXISTING overwrites the old jar. If no jar existed yet, this move
				// creates it.
				Files.move(m_tmpJarFile.toPath(), m_jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The flag is cleared only once the new jar is in place.
				m_isChanged = false;
			}
			else
			{
				closeResources();
			}
		}
		catch (JAXBException jaxbe)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Failed to marshal index files for jar {} cannot be saved.", m_jarFile.getCanonicalPath(), jaxbe);
			throw jaxbe;
		}
		finally
		{
			// The read lock is released before the write lock. The write lock is released only if
			// this thread held it on entry, so any close() or flush() ends the caller's write
			// lock.
			m_readWriteLock.readLock().unlock();
			if (writeLock)
				m_readWriteLock.writeLock().unlock();
		}
	}
	
	/**
	 * Determine if this PCK file repository is open
	 * 
	 * @return true if the PCK file repository is opened, otherwise false
	 */
	public boolean isOpen()
	{
		try
		{
			m_readWriteLock.readLock().lock();
			// && binds tighter than ||, so the repository is open if any jar is still held or the
			// builder is open.
			return !m_jarsToClose.isEmpty() || m_jarBuilder != null && m_jarBuilder.isOpen();
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Add a policy benchmark to this PCK repository.
	 * 
	 * @param policyBenchmark
	 *            the benchmark to be added to the repository
	 * @return true if the PolicyBenchmark was added to the index.
	 */
	public boolean  createPolicyBenchmark(PolicyBenchmark policyBenchmark)
	{
		if (policyBenchmark == null)
		{
			throw new IllegalArgumentException("The policy benchmark paraemeter cannot be null");
		}

		if (!m_readWriteLock.writeLock().isHeldByCurrentThread())
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless it contains the write lock");
		}
		
		boolean result = m_includedBenchmarks.createPolicyBenchmark(policyBenchmark);
		// |= keeps an earlier change recorded when this call changes nothing.
		m_isChanged |= result;
		return result;
	}
	
	public boolean createPolicy(Policy policy)
	{
		if (policy == null)
		{
			throw new IllegalArgumentException("The policy parameter cannot be null");
		}
		
		if (!m_readWriteLock.writeLock().isHeldByCurrentThread())
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless it contains the write lock");
		}
		
		boolean result = m_includedBenchmarks.createPolicy(policy);
		m_isChanged |= result;
		return result;
	}
	
	public boolean updatePolicy(Policy policy)
	{
		if (policy == null)
		{
			throw new IllegalArgumentException("The policy parameter cannot be null");
		}
		
		if (!m_readWriteLock.writeLock().isHeldByCurrentThread())
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless it contains the write lock");
		}
		
		boolean result = m_includedBenchmarks.updatePolicy(policy);
		m_isChanged |= result;
		return result;
	}
	
	/**
	 * Remove the PolicyBenchmark from the PCKFileRepository.
	 * 
	 * @param policyBenchmarkID
	 *            the ID of the policy benchmark to remove
	 * @throws IOException
	 *             if there is a problem removing specific files in the jar
	 */
	public boolean removePolicyBenchmark(PolicyBenchmarkID policyBenchmarkID) throws IOException
	{
		if (!m_readWriteLock.isWriteLockedByCurrentThread())
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless it contains the write lock");
		}
		if (policyBenchmarkID == null)
		{
			throw new IllegalArgumentException("The policy benchmark ID parameter cannot be null");
		}

		Map<PolicyBenchmarkID, PolicyBenchmark> benchmarksToKeep = m_includedBenchmarks.getPolicyBenchmarks();
		boolean result = benchmarksToKeep.remove(policyBenchmarkID) != null; // remove PolicyBenchmark from index
		if (result)
		{
			m_includedBenchmarks.clearIndex();
			benchmarksToKeep.values().forEach(m_includedBenchmarks::createPolicyBenchmark);
			m_isChanged |= result;
		}
		return result;
	}
	
	/**
	 * Add the CPE Dictionary to this PCK repository.  If the CPE Dictionary has an ID that is
	 * currently being used in the repository, the new CPE Dictionary will replace the one
	 * currently in the PCK repository.
	 * 
	 * @param cpeDictionary
	 *            the CPE Dictionary to be added to the repository
	 * @return true if the CPE Dictionary was added to the index.
	 */
	public boolean addCPEDictionary(CPEList cpeDictionary)
	{
		if (cpeDictionary == null)
		{
			throw new IllegalArgumentException("The CPE Dictionary paraemeter cannot be null");
		}

		if (!m_readWriteLock.writeLock().isHeldByCurrentThread())
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless it contains the write lock");
		}
		
		boolean result = m_includedCPEDictionaries.addCPEDictionary(cpeDictionary);
		m_isChanged |= result;
		return result;
	}
	
	/**
	 * Remove the PolicyID from the PCKFileRepository.
	 * 
	 * @param policyID
	 *            the policy ID of the policy to remove
	 */
	public boolean removePolicy(PolicyID policyID)
	{
		if (policyID == null)
		{
			throw new IllegalArgumentException("The policy ID to remove cannot be null");
		}

		if (!m_readWriteLock.writeLock().isHeldByCurrentThread())
		{
			throw new IllegalStateException("Cannot write to PCK file repository unless it contains the write lock");
		}

		boolean result = m_includedBenchmarks.removePolicy(policyID);
		if (result)
		{
			m_isChanged |= result;
		}
		return result;
	}
	
	/**
	 * Get all of the policy check ids for the specified policy benchmark.
	 * 
	 * @param policyBenchmarkID
	 *            the policy benchmark id for which to search
	 * @return the policy check ids for the specified policy benchmark
	 */
	public Set<PolicyCheckID> getPolicyCheckIDs(PolicyBenchmarkID policyBenchmarkID)
	{
		if (policyBenchmarkID == null)
		{
			throw new IllegalArgumentException("The source parameter cannot be null");
		}
		try
		{
			m_readWriteLock.readLock().lock();
			// The result is the benchmark's own checks plus every dependent check the dependency
			// index reaches from them.
			Set<PolicyCheckID> checkIDs = m_includedBenchmarks.getPolicyCheckIDs(policyBenchmarkID);

			// Dependents are collected in a separate set and added after the loop. Adding them to
			// checkIDs while iterating over it would throw ConcurrentModificationException.
			HashSet<PolicyCheckID> dependents = new HashSet<>();
			for (PolicyCheckID checkID : checkIDs)
			{
				dependents.addAll(m_checkDependencyIndex.getAllDependentChecks(checkID));
			}
			checkIDs.addAll(dependents);
			return checkIDs;
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Get all of the PolicyCheckIDs that include any of the policy checks on the specified policy
	 * source.  This includes the PolicyCheckID for the specified PolicySource, as well as
	 * any dependent PolicyCheckIDs.
	 * 
	 * @param source
	 *            the source for which to search
	 * @return all of the PolicyCheckIDs that include the specified policy source in their
	 * 			dependencies
	 */
	public Set<PolicyCheckID> getPolicyCheckIDs(PolicySource source)
	{
		if (source == null)
		{
			throw new IllegalArgumentException("Source parameter cannot be null");
		}
		try
		{
			m_readWriteLock.readLock().lock();
			return m_checkDependencyIndex.getPolicyCheckIDs(source);
		}
		finally
		{
			m_readWriteLock.readLock().unlock();
		}
	}

	/**
	 * Get the PCKS for each dependent check of the passed in pck.
	 * 
	 * @param pck
	 *            the PCK to find the dependent checks information
	 * @return the set of dependent checks
	 */
	private Set<PolicyCheckID> getDependentCheckIDs(PCK pck)
	{
		Set<PolicyCheckID> policyChecks = new HashSet<>();
		for (String dependentCheck : pck.getDependentChecks())
		{
			PolicySource policySource = pck.getPolicySource();
			// Dependent check names are resolved against the source of the PCK that names them.
			PolicyCheckID pckID = new PolicyCheckID(policySource, policySource.resolve(dependentCheck), m_siloID);
			policyChecks.add(pckID);
		}
		return policyChecks;
	}

	private JarBuilder m_jarBuilder;
	
	private JarBuilder getJarBuilder() throws IOException
	{
		// One builder is reused by every save() until close() closes it. After that, the next call
		// starts a fresh temporary jar.
		if ((m_jarBuilder == null) || (!m_jarBuilder.isOpen()))
		{
			Path tmpJarPath = m_tmpJarFile.toPath();
			// If the tmpjar exists from a previous failed run, delete it
			if (Files.exists(tmpJarPath))
			{
				// A temporary jar left by an earlier failed run is deleted so the new jar starts
				// empty.
				Files.delete(tmpJarPath);
			}
			Files.createFile(tmpJarPath);
			m_jarBuilder = new JarBuilder(m_tmpJarFile);
		}
		
		return m_jarBuilder;
	}
	
	private File m_tmpJarFile;
	private SiloID m_siloID;
	
	private ReentrantReadWriteLock m_readWriteLock = new ReentrantReadWriteLock();
	
	/**
	 * Resaves every PCK in the repository and rebuilds the benchmark index from the given benchmarks.
	 *
	 * @param policyBenchmarks A collection of policy benchmarks that exist within this PCK file repository.
	 * @throws IOException if there is a problem writing the contents to the PCK file repository jar file
	 */
	private void setPolicyBenchmarks(Collection<PolicyBenchmark> policyBenchmarks) throws IOException
	{
		if (policyBenchmarks == null)
		{
			throw new IllegalArgumentException("The policy benchmarks parameter cannot be null");
		}

		// Collect the checks referenced by each benchmark, along with their dependents.
		HashSet<String> allChecksPathToKeep = new HashSet<>();
		Map<String, PolicyCheckID> checksToKeep = new HashMap<>();
		for (PolicyBenchmark policyBenchmark : policyBenchmarks)
		{
			for (PolicyCheckID checkID : policyBenchmark.getAllPolicyCheckIDs())
			{
				// A relative ID already collected is skipped, so each check and its dependents are
				// walked once.
				if (!checksToKeep.containsKey(checkID.getRelativeID()))
				{
					// A check-all reference covers everything in the referenced folder.
					if (checkID.isCheckAll())
					{
						allChecksPathToKeep.add(checkID.getPolicySource().getRelativePath().toLowerCase());
					}
					// Dependent checks of this policy check.
					for (PolicyCheckID depCheck : m_checkDependencyIndex.getAllDependentChecks(checkID))
					{
						checksToKeep.put(depCheck.getRelativeID(), depCheck);
					}
					// This is the main policy check that we want to keep.
					checksToKeep.put(checkID.getRelativeID(), checkID);
				}
			}
		}

		Set<String> cpeChecks = new HashSet<>();
		List<CPEList> cpeLists = getCPEDictionaries();
		
		if (cpeLists != null)
		{
			Set<CPECheckRef> cpeCheckReferences = new HashSet<>();
			for (CPEList cpeList : cpeLists)
			{
				cpeCheckReferences.addAll(cpeList.getAllCheckReferences());
			}
			for (CPECheckRef cpeCheckRef : cpeCheckReferences)
			{
				cpeChecks.add(cpeCheckRef.getCheck().replace(":", "-"));
			}
		}
		
		// Resave every PCK so that all the current dependencies are recorded.
		Iterator<String> names = getResourceNames();
		// Every PCK is saved again so its body and current dependents go into the new jar. This
		// relies on the write lock, which close() already requires whenever m_isChanged is set.
		while(names.hasNext())
		{
			PCK pck = getResource(names.next());
			// For each PCK, save the information, adding directory information back into it.
			if (pck != null)
			{
				save(pck);
			}
		}
		
		// The index is cleared and refilled so it holds exactly the given benchmarks.
		m_includedBenchmarks.clearIndex(); // clear out the benchmark index
		// Add the benchmarks we know about back into the index.
		for (PolicyBenchmark policyBenchmark : policyBenchmarks)
		{
			m_includedBenchmarks.createPolicyBenchmark(policyBenchmark);
		}
		
		// Set the changed flag to ensure that the jar file will be rewritten.
		m_isChanged = true;
	}
}
