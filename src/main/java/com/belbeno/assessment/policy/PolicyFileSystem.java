package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFBenchmarkProxy;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.CPEDictionaryValidatorFactory;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeItem;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeList;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.util.PropertyUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages the filesystem where policy content (XML file and its auxillary file, e.g. OVAL file) resides.
 *
 */
public class PolicyFileSystem extends BasePolicyFileSystem
{
	
	/**
	 * Separates title from description in the stored policy properties, so it may appear in
	 * neither.
	 */
	public static final String PROPERTY_POLICY_VALUE_DELIM = "::";

	/**
	 * Constructor
	 */
	public PolicyFileSystem()
	{
		m_policyBenchmarkFileSystem = new PolicyBenchmarkFileSystem();
		m_policyOvalFileSystem = new PolicyOvalFileSystem();
	}
	
	/**
	 * Full Constructor.
	 * 
	 * @param policyDirectory Base directory for policy files.
	 */
	public PolicyFileSystem(File policyDirectory)
	{
		m_policyBenchmarkFileSystem = new PolicyBenchmarkFileSystem();
		m_policyOvalFileSystem = new PolicyOvalFileSystem();
		setPolicyDirectory(policyDirectory);
	}
	
	public PolicyOvalFileSystem getPolicyOvalFilesystem()
	{
		return m_policyOvalFileSystem;
	}
	
	public PolicyBenchmarkFileSystem getPolicyBenchmarkFileSystem()
	{
		return m_policyBenchmarkFileSystem;
	}
	
	public void setLicenseManager(ILicenseManager licMgr)
	{
		m_policyBenchmarkFileSystem.setLicMgr(licMgr);
	}
	
	/**
	 * Stores the policy content and its auxillary files, together with a properties file
	 * holding the title and description of each policy.
	 * 
	 * @param content The archive containing the policy content, e.g. XML and its auxiliary files.
	 * @param policyBenchmark Associated policy benchmark.
	 * @throws IOException Failed to store policy XML content.
	 * @throws NullPointerException If the policy benchmark or content parameter is null.
	 * @throws IllegalArgumentException If the policy benchmark is not silo scoped.
	 */
	public void store(Path content, PolicyBenchmark policyBenchmark) throws IOException
	{
		Objects.requireNonNull(policyBenchmark, "The policy benchmark parameter cannot be null");
		// The scope is checked before content is null-checked, so a global benchmark with null
		// content gets IllegalArgumentException.
		if (policyBenchmark.isGlobal()) {
			throw new IllegalArgumentException("Only silo scope benchmarks can be stored.");		
		}
		Objects.requireNonNull(content, "The content parameter cannot be null");
		
		SiloID siloID = policyBenchmark.getSiloID();
		// store always writes under "custom-policy". getPolicyBenchmarkPath instead looks in the
		// category folder when the benchmark has a category ID.
		Path targetDir = m_baseDir.resolve(BasePolicyFileSystem.SUBDIR_SILO)
				.resolve(siloID.getID()).resolve("custom-policy").
				resolve(policyBenchmark.getTypedID().getSafeFileName());
		Files.createDirectories(targetDir);
		try {
			// Both size limits get the configured maximum. Any failure removes the whole target
			// directory, including content already there, and then rethrows.
			IOTools.extractArchive(content, targetDir, m_maxPolicyUploadSize, m_maxPolicyUploadSize, new String[0]);
		} catch (IOException ioe) {
			// Clean up
			IOTools.removeDirectory(targetDir);
			throw ioe;
		}
		
		Properties prop = new Properties();
		for(Policy policy: policyBenchmark.getPolicies()){
			// The stored value is title + "::" + description, so the delimiter is removed from
			// both parts first. This changes the benchmark's own Policy objects. Example: title
			// "A::B" is stored and kept as "AB".
			if(policy.getTitle().contains(PROPERTY_POLICY_VALUE_DELIM)){
				LoggerConstants.DEFAULT_LOGGER.warn("The policy {} contains the special characters {} in title. Removing these characters from title.", policy.getTypedID(), PROPERTY_POLICY_VALUE_DELIM);
				policy.setTitle(policy.getTitle().replace(PROPERTY_POLICY_VALUE_DELIM, ""));
			}
			if(policy.getDescription() != null && policy.getDescription().contains(PROPERTY_POLICY_VALUE_DELIM)){
				LoggerConstants.DEFAULT_LOGGER.warn("The policy {} contains the special characters {} in description. Removing these characters from description.", policy.getTypedID(), PROPERTY_POLICY_VALUE_DELIM);
				policy.setDescription(policy.getDescription().replace(PROPERTY_POLICY_VALUE_DELIM, ""));
			}
			
			// Entries are keyed by policy ID, so a repeated ID keeps only the last policy's value.
			prop.setProperty(policy.getID(), policy.getTitle()+ PROPERTY_POLICY_VALUE_DELIM + Objects.toString(policy.getDescription(), ""));
		}
		
		Path targetPath = targetDir.resolve(policyBenchmark.getTypedID().getSafeFileName()	+ "-properties"	+ ".xml" );
			
		// Properties.store writes the key=value text format despite the ".xml" suffix, so readers
		// must use Properties.load.
		try(FileWriter fw = new FileWriter(targetPath.toFile())){
			prop.store(fw, null);
		}
	}

	
	/**
	 * Returns the path of the custom policy directory relative to the silo directory,
	 * to be used with targetDir.resolve()
	 * @param policyBenchmarkID policyBenchmarkId used to build the path.
	 */
	public String getRelativeTargetPath(PolicyBenchmarkID policyBenchmarkID) {
		
		// A null ID gives IllegalArgumentException here, where store gives NullPointerException.
		if (policyBenchmarkID == null) {
			throw new IllegalArgumentException("The policy benchmark parameter cannot be null");
		}
		if (policyBenchmarkID.isGlobal()) {
			throw new IllegalArgumentException("Only silo scope benchmarks can be stored.");		
		}
		SiloID siloID = policyBenchmarkID.getSiloID();
		Path siloDir = m_baseDir.resolve(BasePolicyFileSystem.SUBDIR_SILO).resolve(siloID.getID());
		Path targetDir =siloDir.resolve("custom-policy").resolve(policyBenchmarkID.getSafeFileName());
		
		// Example: silo ID "s1" and safe name "b" give "custom-policy/b", using the platform
		// separator.
		return siloDir.relativize(targetDir).normalize().toString();
	}
	
	/**
	 *	Return a set of definition tests that the current map of OVAL definitions can handle.   
	 */
	public Set<String> getOvalTests() throws IOException {
		final Set<String> ovalTests = new HashSet<>();
		// The walk is recursive. A missing XSLT directory makes walkFileTree throw an IOException.
		Files.walkFileTree(m_ovalXsltDir, new SimpleFileVisitor<Path>() {
		    @Override
		    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		    	if (file.getFileName().toString().endsWith("_test-pck.xslt")) {
		    		String fileName = file.getFileName().toString();
		            // Example: "cis_file_test-pck.xslt" adds "cis_file_test". The suffix check
		            // guarantees "-pck" is present.
		            ovalTests.add(fileName.substring(0, fileName.indexOf("-pck")));
		        }
		        return FileVisitResult.CONTINUE;
		    }
		});
		return ovalTests;		
	}
	
        /**
         * Gets all CPEDictionaries under given corresponding policy benchmark
         * directory.
         *
         * @param policyBenchmark Scoped policy benchmark.
         * @param cpeSources The set of cpe-dictionary original file names (not
         * including base path).
         * @return The set of cpe-dictionary instances for this policy benchmark;
         * empty set if none found.
         * @throws IOException Failed to read the policy benchmark directory.
         * @throws ValidatorException validation error.
         */
        public Set<CPEList> getCPEDictionaries(PolicyBenchmark policyBenchmark, Set<String> cpeSources) throws IOException, ValidatorException {
            // Null is rejected with IllegalArgumentException, unlike the NullPointerException
            // thrown by other methods here.
            if (policyBenchmark == null) {
                throw new IllegalArgumentException(String.format("%s: Policy benchmark cannot be null.", PolicyFileSystem.class));
            }
            final Path targetDir = getPolicyBenchmarkPath(policyBenchmark);
            // The directory is passed as both target and base, so hrefs in files at the top level
            // keep their values.
            Set<CPEList> cpeDictionaries = getCPEDictionaries(targetDir, cpeSources, targetDir);
            return cpeDictionaries;
        }
	
	/**
	 * Gets all CPEDictionaries including any subdirectory under given
	 * policy benchmark directory.
	 * 
	 * @param targetDir
	 *            The directory to search.
	 * @param cpeSources
	 *            The set of cpe-dictionary original file names (not including base path) for this policy benchmark.
	 * @param basePath
	 * 			  The policy benchmark directory that check references are made relative to.
	 * @return The set of cpe-dictionary instances for this policy benchmark; empty set if none found.

	 * @throws IOException Failed to read the directory.
	 * @throws ValidatorException validation error.
	 */
	public Set<CPEList> getCPEDictionaries(final Path targetDir,
				Set<String> cpeSources,Path basePath) throws ValidatorException, IOException {
		Set<CPEList>  cpeDictionaries = new HashSet<>(); 
		// This only logs. Files.newDirectoryStream below still throws an IOException for a missing
		// path or a non-directory.
		if(!Files.isDirectory(targetDir)){
				LoggerConstants.DEFAULT_LOGGER.error(
						"{}: Target directory is not a directory {}.", PolicyFileSystem.class,
						targetDir.toString());
		}
		
		try(DirectoryStream<Path> targetDirStream = Files.newDirectoryStream(targetDir)){
			
			Iterator<Path> targetDirIterator = targetDirStream.iterator();		
            // A validator is fetched again for each directory level of the recursion.
            IValidator cpeDictionaryValidator = CPEDictionaryValidatorFactory.getInstance().getCPEDictionaryValidator(SupportedSchema.CPE23DICTIONARY.getVersion());
			// Empty at the top level, where targetDir equals basePath.
			final Path relativePath = basePath.relativize(targetDir);

			while (targetDirIterator.hasNext()) {
				Path path = targetDirIterator.next();
				if (Files.isRegularFile(path)) {
					try (BufferedReader bufferedReader = Files.newBufferedReader(
							path, StandardCharsets.UTF_8)) {
						
							Object dictionary = null;						
							// Files ending in "cpe-dictionary.xml" go through the one-argument
							// unmarshal, and its ValidatorException ends the whole scan. Every
							// other regular file, whatever its type, is tried with the false flag
							// and skipped if that fails.
							if (path.getFileName().toString().endsWith("cpe-dictionary.xml")) {
								dictionary = cpeDictionaryValidator.unmarshal(bufferedReader);
							} else {
								try {
									dictionary = cpeDictionaryValidator.unmarshal(bufferedReader,
											false);

								} catch (ValidatorException validatorException) {
									// NOTE: If this file failed to be validated silently ignore
									continue;
								}
							}		

						try {
							if (dictionary instanceof CpeList) {
								CpeList unMarshalledList = (CpeList) dictionary;
								CPEList cpeList = newCPEList(path.getFileName().toString(),
										unMarshalledList.getCpeItems(), cpeDictionaryValidator);
								for (CPECheckRef cpeCheckRef : cpeList.getAllCheckReferences()) {
									// Hrefs found below the top directory get its relative path
									// prepended with "/" separators, so they resolve against
									// basePath. Example: basePath /p, targetDir /p/sub/a, href
									// "oval.xml" becomes "sub/a/oval.xml".
									if (!targetDir.equals(basePath)) {
										String href = cpeCheckRef.getHRef();
										String relativePathString = relativePath.toString().replace(File.separator, "/");
										String relativeHref = relativePathString + "/" + href;
										cpeCheckRef.setHRef(relativeHref);
									}
									// cpeSources is filled in place, so callers must pass a
									// mutable set. Repeated hrefs collapse into one entry.
									cpeSources.add(cpeCheckRef.getHRef());
								}
								cpeDictionaries.add(cpeList);
							} else {
								LoggerConstants.DEFAULT_LOGGER.warn(
										"{}: Unsupported CPE dictionary type {}.", PolicyFileSystem.class,
			                            path.getFileName());
							}
						} catch (IllegalArgumentException parseException) {
							LoggerConstants.DEFAULT_LOGGER.warn("{}: Cannot parse CPE dictionary {}.",
									PolicyFileSystem.class, path.getFileName());
							
						}
					}			           
				} else if (Files.isDirectory(path)) {
					// basePath is passed on unchanged, so hrefs at any depth are made relative to
					// the top directory, not to the parent.
					Set<CPEList> cpeList = getCPEDictionaries(path, cpeSources, basePath);					
					cpeDictionaries.addAll(cpeList);
					
				}
			}		
		}
			
		return cpeDictionaries;
	}
	
	/**
	 * Sets the the base directory for policy related contents.
	 * 
	 * @param policyDirectory Base directory for policy files.
	 * @throws NullPointerException if the policy directory parameter is null.
	 */
	public void setPolicyDirectory(File policyDirectory)
	{
		Objects.requireNonNull(policyDirectory, "The policy directory cannot be null");
		// The sub file systems and the XSLT directory read m_baseDir after setBaseDirectory, so
		// this order must be kept. With the no-argument constructor, m_baseDir is unset until this
		// is called.
		setBaseDirectory(policyDirectory.toPath());
		m_policyBenchmarkFileSystem.setBaseDirectory(m_baseDir);
		m_policyOvalFileSystem.setBaseDirectory(m_baseDir);
		m_ovalXsltDir = m_baseDir.resolve("oval-pck-xslt");
	}
	
	/**
	 * @return the max policy upload size
	 */
	public long getMaxPolicyUploadSize() {
		return m_maxPolicyUploadSize;
	}
	
	/**
	 * Sets the supported file types and builds the matching file patterns.
	 * 
	 * @param supportedFileTypes File name endings that are accepted.
	 */
	public void setSupportedFileTypes(String[] supportedFileTypes)
	{
		// The caller's array is kept as is, so later changes to it show in getSupportedFileTypes
		// but not in the patterns.
		m_supportedFileTypes = supportedFileTypes;
		List<Pattern> patterns = new ArrayList<>();
		for (String fileType: supportedFileTypes)
		{
			// File types are used unescaped as regular expressions, so a "." in them matches any
			// character. ".+" requires at least one character before the ending: ".xml" matches
			// "a.xml" but not ".xml".
			patterns.add(Pattern.compile(".+"+fileType));
		}
		m_supportedFilePatterns = patterns.toArray(new Pattern[supportedFileTypes.length]);
	}
	
	/**
	 * @return the supported file types
	 */
	public String[] getSupportedFileTypes()
	{
		return m_supportedFileTypes;
	}
	
	/**
	 * Get the relative path (relative to builtin policy folder) for the built-in XCCDF file.
	 * It does not require that the path pointed to by the input benchmark to exist on the file system.
	 * 
	 * @param policyBenchmark Policy benchmark
	 * @return Directory part of the XCCDF path, ending with "/", or an empty string.
	 * @throws NullPointerException If the policy benchmark parameter is null.
	 * @throws IllegalArgumentException If the policy benchmark parameter is not global scoped.
	 */
	public String getRelativePathForBuiltinPolicy(PolicyBenchmark policyBenchmark)
	{
		Objects.requireNonNull(policyBenchmark, "The policy benchmark parameter cannot be null.");
		if (!policyBenchmark.isGlobal())
		{
			throw new IllegalArgumentException("Only global scope benchmarks is supported.");
		}
		return getRelativePathForPolicy(policyBenchmark);
	}
	
	/**
	 * Get the relative path (relative to builtin or custom policy folder) for the XCCDF file.
	 * It does not require that the path pointed to by the input benchmark to exist on the file system.
	 * 
	 * @param policyBenchmark Policy benchmark
	 * @return Directory part of the XCCDF path, ending with "/", or an empty string.
	 * @throws NullPointerException If the policy benchmark parameter is null.
	 */
	public String getRelativePathForPolicy(PolicyBenchmark policyBenchmark)
	{
		Objects.requireNonNull(policyBenchmark, "The policy benchmark parameter cannot be null.");
		String policySouceRelativePath = policyBenchmark.getPolicySource().getRelativePath();
		int indexOfPathSeparator = policySouceRelativePath.lastIndexOf("/");
		
		// Only "/" counts as a separator. Example: "dir/sub/bench.xml" gives "dir/sub/", and
		// "bench.xml" gives "".
		final String relativePath = (indexOfPathSeparator == -1) ?  "" : policySouceRelativePath.substring(0, indexOfPathSeparator+1);
			
		return relativePath;
	}
	
	/**
	 * Get a list of OVAL definitions files associated with a policy benchmark
	 * 
	 * @param policyBenchmarkID Policy benchmark
	 */
	public List<File> getPolicyBenchmarkOVALDefinitionsFiles(PolicyBenchmarkID policyBenchmarkID)
	{
		return m_policyBenchmarkFileSystem.getPolicyBenchmarkOVALDefinitionsFiles(policyBenchmarkID);
	}
	
	/**
	 * Get the OVAL schema version from the OVAL definitions of a benchmark.
	 * Falls back to the latest supported OVAL schema version.
	 * 
	 * @param benchmark Policy benchmarks
	 */
	public SupportedSchema getOVALSchemaVersionForBenchmark(PolicyBenchmark benchmark)
	{
		Path ovalFile = getOVALFileForBenchmark(benchmark);
		SupportedSchema ovalSchemaVersion = null;
		// A null or absent OVAL file falls back to the latest supported OVAL schema.
		if(ovalFile != null && ovalFile.toFile().exists())
		{
			ovalSchemaVersion = getOVALSchemaVersionForOVALFile(ovalFile);
		}
		if (ovalSchemaVersion != null)
		{
			return ovalSchemaVersion;
		}
		
		// We can't get the OVAL schema version directly from the OVal definitions, return latest supported schema
		LoggerConstants.DEFAULT_LOGGER.debug("Unable to find OVAL schema file for policy benchmark {}, using latest OVAL schema version as default: {}", benchmark.getTypedID(), ovalFile);
		
		return SupportedSchema.getLatestOVALSchema();
	}
	
	@Override
	protected Pattern[] getFilePatterns() 
	{
		// Patterns built from the configured supported file types
		return m_supportedFilePatterns;
	}
	
	public Path getPolicyBenchmarkPath(PolicyBenchmark policyBenchmark) {
		Objects.requireNonNull(policyBenchmark, "The policy benchmark parameter cannot be null");
		Path path = null;
		if(policyBenchmark.isBuiltInBenchmark()){
			PolicyCategoryID category = PolicyBenchmark.getBuiltInCategoryID(policyBenchmark.getTypedID());
			path = m_baseDir.resolve("builtin")
					.resolve(policyBenchmark.getTypedID().getResourceName(category));
		}else{
			MultiTenancyScope scope = policyBenchmark.getScope();
			if (scope.equals(MultiTenancyScope.GLOBAL)) {
				throw new UnsupportedOperationException("Only silo scope benchmarks is supported.");	
			} else if (scope.equals(MultiTenancyScope.SILO)) {
				path = m_baseDir.resolve(BasePolicyFileSystem.SUBDIR_SILO);
				SiloID siloID = policyBenchmark.getSiloID();
				if (siloID == null){
					throw new UnsupportedOperationException(
							"The policy benchmark's silo id cannot be null");
				}
				// Layout: builtin/<resource name>; otherwise <silo subdir>/<silo ID>/ followed by
				// the category folder name if a category ID is set, else "custom-policy", then the
				// safe file name.
				if(policyBenchmark.getPolicyCategoryID()!=null){
				return path.resolve(siloID.getID()).resolve(policyBenchmark.getPolicyCategoryID().getFolderName())
						.resolve(policyBenchmark.getTypedID().getSafeFileName());
				}
				path = path.resolve(siloID.getID()).resolve("custom-policy")
						.resolve(policyBenchmark.getTypedID().getSafeFileName());
			} else {
				throw new UnsupportedOperationException(String.format("Unsupported scope :%s.",
						scope));
			}
		}
		return path;
	}
	
	private CPEList newCPEList(String cpeListID, List<CpeItem> cpeItems, IValidator cpeDictionaryValidator) throws ValidatorException{
		
		List<CPEItem> cpes = new ArrayList<CPEItem>();
		// Null or empty item lists produce a list with no items.
		if (cpeItems != null && !cpeItems.isEmpty()) {
			for (CpeItem item : cpeItems) {
				cpes.add(BaseXCCDFBenchmarkProxy.newCPEItem(item, cpeDictionaryValidator));
			}
		}
		CPEList cpeList = new CPEList();
		cpeList.setID(cpeListID);
		cpeList.setCPEItems(cpes);
		return cpeList;
	}
	
	/**
	 * Gets the OVAL schema version from the generator section of the specified OVAL file.
	 * If the OVAL schema version cannot be determined for some reason, the latest OVAL schema version will be returned.
	 * 
	 * @param ovalFile OVAL definitions file.
	 * @return OVAL schema version for this OVAL file. Never null.
     */
    private SupportedSchema getOVALSchemaVersionForOVALFile(Path ovalFile) {
        String schema = null;
        // The whole file is read into memory before parsing.
        try (InputStream contentInputStream = new ByteArrayInputStream(
    	            Files.readAllBytes(ovalFile))) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the OVAL content
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(contentInputStream);
	        NodeList list = doc.getChildNodes();
	        // If no child matches, the index ends at getLength(), item() returns null, and the
	        // NullPointerException that follows is caught below, which selects the latest schema.
	        // "contains" also matches namespace-prefixed node names.
	        int ovalDefIndex = 0;
	        for(ovalDefIndex=0; ovalDefIndex< list.getLength(); ovalDefIndex++)
	        {
	        	Node node = list.item(ovalDefIndex);
	        	if(node.getNodeName().contains("oval_definitions"))
	        	{
	        		break;
	        	}
	        }
	        Node ovalDefNode = list.item(ovalDefIndex); 
	        NodeList ovalDefNodeChildren = ovalDefNode.getChildNodes();
	        int generatorIndex = 0;
	        for(generatorIndex = 0; generatorIndex< ovalDefNodeChildren.getLength(); generatorIndex++)
	        {
	        	Node node = ovalDefNodeChildren.item(generatorIndex);
	        	if(node.getNodeName().contains("generator"))
	        	{
	        		break;
	        	}
	        }
	        NodeList generatorNodes = ovalDefNodeChildren.item(generatorIndex).getChildNodes();
	        for(int i=0; i< generatorNodes.getLength(); i++)
	        {
	        	Node node = generatorNodes.item(i);
	        	if(node.getNodeName().contains("schema_version"))
	        	{
	        		schema = node.getTextContent();
	        		break;
	        	}
	        }
        } catch (Exception exception) {
            // Cannot get the OVAL schema version from this file, falling through to the end of this method
            LoggerConstants.DEFAULT_LOGGER.warn("There is an issue when determining the OVAL schema verison for {}", ovalFile, exception);
        }
    	// If we can't get the OVAL Schema version, assume using the latest supported OVAL schema version
        if (schema != null) {
            // schema is set only when a schema_version element under generator was found.
            return SupportedSchema.getOvalSchema(schema);
        }
        return SupportedSchema.getLatestOVALSchema();
	}
	
	/**
	 * Gets the OVAL file (only if it is a supported OVAL filetype) associated with a given benchmark.
	 * 
	 * @param benchmark Policy benchmark
	 * @return OVAL file in the benchmark package. Null if the policy path cannot be located or it's not a supported OVAL definition file.
     */
	Path getOVALFileForBenchmark(PolicyBenchmark benchmark)
	{
		if (benchmark.getPolicySource() == null)
			return null;

		Path policyPath = null;
		
		try
		{
			// Any failure to build the path, such as a global non-builtin benchmark, is treated as
			// "no OVAL file".
			policyPath = getPolicyBenchmarkPath(benchmark);
		} catch (Exception e)
		{
			LoggerConstants.DEFAULT_LOGGER.debug("Unable to locate policy path for {}.", benchmark.getID());
			return null;
		}
		if(policyPath == null)
		{
			return null;
		}
		Path policySourcePath = null;
		if (benchmark.isBuiltInBenchmark()) 
		{
			/**
			 * USGCB-RHEL-5 1.2.5.0 requires an additional subfolder (aka. underline path) of OVAL files to be used.
			 */
			if(benchmark.getTypedID().getID().equals("USGCB-RHEL-5-Desktop") && benchmark.getTypedID().getVersion().equals("1.2.5.0") )
			{
				policySourcePath = policyPath.resolve("RHEL5").resolve(benchmark.getPolicySource().getRelativePath());
			}
			else
			{
				policySourcePath = policyPath.resolve(benchmark.getPolicySource().getRelativePath());
			}
		}
		else
		{
			// Custom benchmarks keep only the file name of the source path, so the OVAL file is
			// expected directly in the benchmark directory.
			Path source = Paths.get(benchmark.getPolicySource().getRelativePath());
			policySourcePath= policyPath.resolve(source.getFileName());
		}
		PolicyOvalFileSystem ovalFileSystem = new PolicyOvalFileSystem();
		// Only a path that the OVAL file system accepts is returned; anything else gives null.
		if (ovalFileSystem.isSupportedPath(policySourcePath))
		{
			return policySourcePath;
		}
		return null;
	}
	
	private PolicyOvalFileSystem m_policyOvalFileSystem;
	private PolicyBenchmarkFileSystem m_policyBenchmarkFileSystem;
	
	private Pattern[] m_supportedFilePatterns;
	private static final String MAX_POLICY_UPLOAD_SIZE_PROPERTY_NAME = "com.belbeno.nexpose.policy.maxpolicyuploadsize";
	/**
	 * 25 MiB is 26,214,400 bytes and 50 MiB is 52,428,800 bytes. Both fit in int arithmetic before
	 * widening to long.
	 */
	private static final long MIN_POLICY_UPLOAD_SIZE = 25 * 1024 * 1024;
	private static final long DEFAULT_POLICY_UPLOAD_SIZE = 50 * 1024 * 1024;
	/**
	 * Read from the property when the instance is created. The minimum, Long.MAX_VALUE and the
	 * default are passed as bounds and fallback.
	 */
	private long m_maxPolicyUploadSize = PropertyUtils.getLong(MAX_POLICY_UPLOAD_SIZE_PROPERTY_NAME,
					MIN_POLICY_UPLOAD_SIZE, Long.MAX_VALUE, DEFAULT_POLICY_UPLOAD_SIZE,
					null);
	
	private String[] m_supportedFileTypes;
	private Path m_ovalXsltDir;
	
}
