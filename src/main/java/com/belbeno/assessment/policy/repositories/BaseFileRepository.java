package com.belbeno.assessment.policy.repositories;

import com.belbeno.io.IOTools;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.util.FileResourceManager;

import java.io.File;
import java.io.IOException;

/**
 * File-backed resource manager with three groups. Their directories are baseDir/builtin,
 * baseDir/custom/global and baseDir/custom/silo/<siloID>. Silo entries are indexed by
 * "<silo>#<local>" so equal local IDs in different silos stay apart.
 */
public abstract class BaseFileRepository<T> extends FileResourceManager<T> implements AutoCloseable {

	/**
	 * This is the resource group that contains the builtin (out-of-the-box)
	 * resources.
	 */
	public static final String RESGRP_BUILTIN = "builtin";

	/**
	 * This is the resource group that contains the modifiable global resources.
	 */
	public static final String RESGRP_GLOBAL = "global";

	/**
	 * Resource group that contains the silo-specific resources under the
	 * associated silo ID.
	 */
	public static final String RESGRP_SILO_PREFIX = "silo:";

	/**
	 * Name of the directory containing the built-in resources.
	 */
	public static final String SUBDIR_BUILTIN = "builtin";

	/**
	 * Name of the directory containing custom resources (either global or
	 * silo-specific).
	 */
	public static final String SUBDIR_CUSTOM = "custom";

	/**
	 * Directory under the custom directory that contains global custom
	 * resources.
	 */
	public static final String SUBDIR_GLOBAL = SUBDIR_CUSTOM + File.separator + RESGRP_GLOBAL;

	/**
	 * Directory under the custom directory that contains silo custom
	 * resources.
	 */
	public static final String SUBDIR_SILO = SUBDIR_CUSTOM + File.separator + "silo";

	/**
	 * When a resource name is silo-scoped, this constant is used to separate
	 * the silo and local ID of the resource.
	 */
	public static final String SILO_RESOURCE_SEPERATOR = "#";

	/**
	 * Directory that contains builtin resources.
	 */
	protected File m_builtinDir;

	private boolean m_loadBuiltInPCK;

	/**
	 * Directory that contains global custom resources.
	 */
	protected File m_globalDir;

	private boolean m_loadGlobalPCK;

	/**
	 * Directory that contains silo-specific custom resources. Each directory
	 * under it is named by a silo ID.
	 */
	protected File m_siloDir;

	private boolean m_loadSiloPCK;

	/**
	 * The base directory under which the builtin and custom directories reside.
	 */
	protected File m_baseDir;

	/**
	 * Only the directory references are cleared. Registered entries are left as they are.
	 */
	@Override
	public void close() {
		m_builtinDir = null;
		m_globalDir = null;
		m_siloDir = null;
		m_baseDir = null;
	} // close

	/**
	 * The top-level repository directory.
	 * 
	 * @return the value of m_baseDir
	 */
	public File getBaseDirectory() {
		return m_baseDir;
	} // getBaseDirectory

	/**
	 * Get the Silo ID associated with the given resource group.
	 * 
	 * @param resourceGroup
	 *            - the resource group to get the Silo ID from
	 * @return the Silo ID or null if this is not a silo-specific resource
	 *         group.
	 */
	public static SiloID getSiloIDFromResourceGroup(String resourceGroup) {

		if (resourceGroup == null) {
			throw new IllegalArgumentException("Resource group cannot be null.");
		} // if

		if (!resourceGroup.startsWith(RESGRP_SILO_PREFIX)) {
			return null;
		}
		// "silo:abc" gives SiloID "abc"; a group without the prefix gives null.
		return new SiloID(resourceGroup.substring(RESGRP_SILO_PREFIX.length()));
	} // getSiloIDFromResourceGroup

	/**
	 * Get the Silo ID associated with the given resource ID.
	 * 
	 * @param resourceID
	 *            - the resource ID to get the Silo ID from
	 * @return the Silo ID or null if this is not a silo-specific resource ID.
	 */
	public static SiloID getSiloIDFromResourceID(String resourceID) {

		if (resourceID == null) {
			throw new IllegalArgumentException("Resource group cannot be null.");
		} // if

		if (!resourceID.contains(SILO_RESOURCE_SEPERATOR)) {
			return null;
		}
		// Splits at the first "#" only: "a#b#c" gives silo "a".
		return new SiloID(resourceID.split(SILO_RESOURCE_SEPERATOR, 2)[0]);
	} // getSiloIDFromResourceID

	/**
	 * Get the path (relative from Silo ID information) associated with the
	 * given resource ID.
	 * 
	 * @param resourceID
	 *            - the resource ID to get the relative path from
	 * @return the relative path
	 */
	public static String getRelativePathFromResourceID(String resourceID) {

		if (resourceID == null) {
			throw new IllegalArgumentException("Resource group cannot be null.");
		} // if

		if (!resourceID.contains(SILO_RESOURCE_SEPERATOR)) {
			return resourceID;
		}
		// Same split as above: "a#b#c" gives "b#c". An ID without "#" is returned unchanged.
		return resourceID.split(SILO_RESOURCE_SEPERATOR, 2)[1];
	} // getRelativePathFromResourceID

	/**
	 * Get the resource group associated with the given silo.
	 * 
	 * @param siloID
	 *            - the Silo ID
	 * @return the resource group string associated with the silo-scoped
	 *         resource
	 */
	public static String getSiloResourceGroup(SiloID siloID) {

		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		} // if

		return RESGRP_SILO_PREFIX + siloID.getID();
	} // getSiloResourceGroup

	/**
	 * Get the relative resource path for the given silo resource group (if it
	 * is indeed a silo resource group).
	 * 
	 * @param siloResourceGroup
	 *            - the resource group
	 * @return the relative path, or the group unchanged if it is not a silo
	 *         resource group
	 */
	public static String getSiloResourcePath(String siloResourceGroup) {

		if (siloResourceGroup == null) {
			throw new IllegalArgumentException("Silo resource group cannot be null.");
		} // if

		if (!siloResourceGroup.startsWith(RESGRP_SILO_PREFIX)) {
			return siloResourceGroup;
		} // if

		// Every colon becomes a separator: "silo:abc" becomes "silo/abc" on Unix.
		return siloResourceGroup.replace(":", File.separator);

	} // getSiloResourcePath

	/**
	 * Converts a given resource ID into a silo-scoped resource ID (if a Silo ID
	 * was specified).
	 * 
	 * @param siloID
	 *            - the Silo ID (can be null for silo-less instances)
	 * @param resourceID
	 *            - the local (non-silo-scoped) resource ID
	 * @return the silo-scoped resource ID
	 */
	public static String getSiloResourceID(SiloID siloID, String resourceID) {
		if (resourceID == null) {
			throw new IllegalArgumentException("The resource ID parameter cannot be null.");
		} // if

		if (siloID == null) {
			return resourceID;
		}
		// Silo "abc" and ID "p1" give "abc#p1".
		return siloID.toString() + SILO_RESOURCE_SEPERATOR + resourceID;
	} // getSiloResourceID

	/**
	 * Tests a resource group to determine whether or not it's a silo-specific
	 * resource group for the given silo.
	 * 
	 * @param siloID
	 *            - the silo ID to test for
	 * @param resourceGroup
	 *            - the resource group to test
	 * @return true if this silo ID matches the silo-specific resource group
	 */
	public static boolean isSiloResourceGroup(SiloID siloID, String resourceGroup) {

		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		} // if

		if (resourceGroup == null) {
			throw new IllegalArgumentException("Resource group cannot be null.");
		} // if

		// Exact match only: "silo:ab" does not match silo "abc".
		return resourceGroup.contentEquals(RESGRP_SILO_PREFIX + siloID.getID());

	} // isSiloResourceGroup

	public boolean isloadBuiltInPCK() {
		return m_loadBuiltInPCK;
	}

	public boolean isloadGlobalPCK() {
		return m_loadGlobalPCK;
	}

	public boolean isloadSiloPCK() {
		return m_loadSiloPCK;
	}

	protected BaseFileRepository(File baseDir) throws IOException {
		// Loads all three groups, without searching sub-directories.
		this(baseDir, false, true, true, true);
	} // BaseFileRepository(..)

	protected BaseFileRepository(File baseDir, boolean loadBuiltInPCK, boolean loadGlobalPCK, boolean loadSiloPCK)
			throws IOException {
		this(baseDir, false, loadBuiltInPCK, loadGlobalPCK, loadSiloPCK);
	} // BaseFileRepository(..)

	protected BaseFileRepository(File baseDir, boolean traverseSubDirectories, boolean loadBuiltInPCK,
			boolean loadGlobalPCK, boolean loadSiloPCK) throws IOException {
		super(100, true);

		m_loadBuiltInPCK = loadBuiltInPCK;
		m_loadGlobalPCK = loadGlobalPCK;
		m_loadSiloPCK = loadSiloPCK;

		// The base directory must already exist. The group directories below it are created when
		// missing.
		if ((baseDir == null) || !baseDir.isDirectory()) {
			throw new IllegalArgumentException("Base directory must be an existing directory on the system");
		} // if

		m_baseDir = baseDir;

		// Initialize the resource directories
		// (and load all resources under those directories)

		String[] filePatterns = getFilePatterns();
		// A group whose flag is false keeps a null directory field, and none of its files are
		// loaded.
		if (m_loadBuiltInPCK) {
			m_builtinDir = new File(baseDir, SUBDIR_BUILTIN);
			initializeResourceDirectory(RESGRP_BUILTIN, m_builtinDir, filePatterns, traverseSubDirectories);
		}

		if (m_loadGlobalPCK) {
			m_globalDir = new File(baseDir, SUBDIR_GLOBAL);
			initializeResourceDirectory(RESGRP_GLOBAL, m_globalDir, filePatterns, traverseSubDirectories);
		}

		if (m_loadSiloPCK) {
			m_siloDir = new File(baseDir, SUBDIR_SILO);
			initializeSiloDirectory(RESGRP_SILO_PREFIX, m_siloDir, filePatterns, traverseSubDirectories);
		}

	} // BaseFileRepository(..)

	/**
	 * Creates the resource directory if it does not exist, otherwise loads all
	 * existing resources under it.
	 * 
	 * @param resGroup
	 *            - the resource group name
	 * @param resDir
	 *            - the resource directory
	 * @param filePatterns
	 *            - the file patterns of the resources
	 * @param traverseSubDirectories
	 *            - boolean setting to specify whether all sub-directories under
	 *            the resource group directory will be searched for resources
	 * @throws IOException
	 *             if the resources cannot be loaded
	 */
	protected void initializeResourceDirectory(String resGroup, File resDir, String[] filePatterns,
			boolean traverseSubDirectories) throws IOException {
		// A freshly created directory holds nothing, so loading is skipped.
		if (!resDir.exists()) {
			resDir.mkdirs(); // if the directory does not exist
		} else { // if the file path already exists
			loadResourceFiles(resGroup, resDir, filePatterns, traverseSubDirectories);
		} // if-else
	} // initializeResourceDirectory

	/**
	 * Get the directory within which the resources of a given group reside.
	 * 
	 * @param resourceGroup
	 *            - the resource group
	 * @return the directory of the resource group
	 */
	protected File getResourceDirectory(String resourceGroup) {

		File resDir = null;
		if (resourceGroup.contentEquals(RESGRP_BUILTIN)) {
			resDir = m_builtinDir;
		} else if (resourceGroup.contentEquals(RESGRP_GLOBAL)) {
			resDir = m_globalDir;
		} else if (resourceGroup.startsWith(RESGRP_SILO_PREFIX)) {
			// "silo:abc" maps to <siloDir>/abc.
			resDir = new File(m_siloDir, resourceGroup.replaceFirst(RESGRP_SILO_PREFIX, ""));
		} else {
			throw new IllegalArgumentException("Invalid resource directory request: " + resourceGroup);
		} // if-else
		return resDir;
	} // getResourceDirectory

	@Override
	protected void addResource(String resourceGroup, String resourceID, ResourceInfo ri) {
		// Only silo groups rescope the ID. Group "silo:abc" with ID "p1" is stored as "abc#p1".
		// Builtin and global IDs are stored unchanged.
		if (resourceGroup.startsWith(RESGRP_SILO_PREFIX)) {
			SiloID siloID = new SiloID(resourceGroup.substring(RESGRP_SILO_PREFIX.length()));
			resourceID = getSiloResourceID(siloID, resourceID);
		} // if
		super.addResource(resourceGroup, resourceID, ri);
	} // addResource

	/**
	 * Tests whether the given resource is a builtin resource.
	 * 
	 * @param resourceID
	 *            - the resource ID to test for
	 * @return true if it's a builtin resource
	 */
	protected boolean isBuiltinResource(String resourceID) {

		String resourceGroup = getResourceGroup(resourceID);
		// The file must also exist on disk, so a registered entry whose file is gone does not
		// count as builtin.
		if ((resourceGroup != null) && RESGRP_BUILTIN.equals(resourceGroup)) {
			File f = getResourceFile(RESGRP_BUILTIN, resourceID);
			return f.exists();
		} // if part of builtin resource group

		return false;

	} // isBuiltinResource

	/**
	 * Tests whether the given resource is a custom global resource.
	 * 
	 * @param resourceID
	 *            - the resource ID to test for
	 * @return true if it's a custom global resource
	 */
	protected boolean isGlobalResource(String resourceID) {

		String resourceGroup = getResourceGroup(resourceID);
		if ((resourceGroup != null) && RESGRP_GLOBAL.equals(resourceGroup)) {
			File f = getResourceFile(RESGRP_GLOBAL, resourceID);
			return f.exists();
		} // if part of global resource group

		return false;
	} // isGlobalResource

	/**
	 * Tests whether the given resource is a custom silo-specific resource.
	 * 
	 * @param siloID
	 *            - the silo ID
	 * @param resourceID
	 *            - the resource ID to test for
	 * @return true if it's a custom silo-specific resource
	 */
	protected boolean isSiloResource(SiloID siloID, String resourceID) {
		// siloID must not be null, since getID is called on it before any check.
		String scopedResourceGroup = RESGRP_SILO_PREFIX + siloID.getID();
		String scopedResourceID = getSiloResourceID(siloID, resourceID);
		String resourceGroup = getResourceGroup(scopedResourceID);
		if ((resourceGroup != null) && scopedResourceGroup.equals(resourceGroup)) {
			File f = getResourceFile(resourceGroup, scopedResourceID);
			return f.exists();
		} // if part of silo-specific resource group

		return false;
	} // isSiloResource

	/**
	 * Creates a custom global resource.
	 * 
	 * @param resourceID
	 *            - the resource ID
	 * @param resource
	 *            - the contents of the resource
	 * @throws ExistingResourceException
	 *             if the resource already exists
	 * @throws IOException
	 *             if any I/O error occurs
	 */
	protected void createCustomResource(String resourceID, T resource)
			throws ExistingResourceException, IOException {
		createCustomResource(RESGRP_GLOBAL, resourceID, resource, resourceID);
	} // createCustomResource

	/**
	 * Creates a custom silo-specific resource.
	 * 
	 * @param siloID
	 *            - the silo ID
	 * @param resourceID
	 *            - the resource ID
	 * @param resource
	 *            - the contents of the resource
	 * @throws ExistingResourceException
	 *             if the resource already exists
	 * @throws IOException
	 *             if any I/O error occurs
	 */
	protected void createCustomResource(SiloID siloID, String resourceID, T resource)
			throws ExistingResourceException, IOException {

		// Create the silo directory (if it does not already exist)

		File siloDir = new File(m_siloDir, siloID.getID());
		// A new silo may have no directory yet, so it is created before the resource file path is
		// resolved.
		if (!siloDir.exists()) {
			siloDir.mkdirs();
		} // if

		// A silo-scoped resource ID is used for indexing.

		String resourceGroup = RESGRP_SILO_PREFIX + siloID.getID();
		createCustomResource(resourceGroup, resourceID, resource, getSiloResourceID(siloID, resourceID));

	} // createCustomResource

	/**
	 * Persist an updated custom global resource.
	 * 
	 * @param resourceID
	 *            - the resource ID
	 * @param resource
	 *            - the contents of the resource
	 * @throws IOException
	 *             if any I/O error occurs
	 * @throws ImmutableResourceException
	 *             if the resource being updated has no resource file
	 * @throws MissingResourceException
	 *             if the resource being updated does not exist
	 */
	protected void updateCustomResource(String resourceID, T resource)
			throws IOException, ImmutableResourceException, MissingResourceException {

		updateCustomResource(RESGRP_GLOBAL, resourceID, resource, resourceID);

	} // updateCustomResource

	/**
	 * Persist an updated custom silo-specific resource.
	 * 
	 * @param siloID
	 *            - the silo ID
	 * @param resourceID
	 *            - the resource ID
	 * @param resource
	 *            - the contents of the resource
	 * @throws IOException
	 *             if any I/O error occurs
	 * @throws ImmutableResourceException
	 *             if the resource being updated has no resource file
	 * @throws MissingResourceException
	 *             if the resource being updated does not exist
	 */
	protected void updateCustomResource(SiloID siloID, String resourceID, T resource)
			throws IOException, ImmutableResourceException, MissingResourceException {

		File siloDir = new File(m_siloDir, siloID.getID());
		if (!siloDir.exists()) {
			siloDir.mkdirs();
		} // if

		String resourceGroup = RESGRP_SILO_PREFIX + siloID.getID();
		updateCustomResource(resourceGroup, resourceID, resource, getSiloResourceID(siloID, resourceID));

	} // updateCustomResource

	/**
	 * Removes a custom global resource.
	 * 
	 * @param resourceID
	 *            - the resource ID
	 * @throws IOException
	 *             if any I/O error occurs
	 * @throws ImmutableResourceException
	 *             if the resource could not be removed
	 */
	protected void removeCustomResource(String resourceID) throws IOException, ImmutableResourceException {

		removeCustomResource(RESGRP_GLOBAL, resourceID, resourceID);

	} // removeCustomResource

	/**
	 * Remove a custom silo-specific resource.
	 * 
	 * @param siloID
	 *            - the silo ID
	 * @param resourceID
	 *            - the resource ID
	 * @throws IOException
	 *             if any I/O error occurs
	 * @throws ImmutableResourceException
	 *             if the resource could not be removed
	 */
	protected void removeCustomResource(SiloID siloID, String resourceID) throws IOException, ImmutableResourceException {

		String resourceGroup = RESGRP_SILO_PREFIX + siloID.getID();
		removeCustomResource(resourceGroup, resourceID, getSiloResourceID(siloID, resourceID));

	} // removeCustomResource

	/**
	 * Get the file associated with the given resource group and resource ID.
	 * 
	 * @param resourceGroup
	 *            - the resource group
	 * @param resourceID
	 *            - the resource ID
	 * @return the resource file
	 */
	protected File getResourceFile(String resourceGroup, String resourceID) {

		String unscopedResourceID = resourceID;
		File resourceDir;
		// Builtin and global IDs are used as they are. Silo IDs must be "<silo>#<local>", the silo
		// part must equal the group's silo, and only the local part names the file.
		if (RESGRP_BUILTIN.equals(resourceGroup)) {
			resourceDir = m_builtinDir;
		} else if (RESGRP_GLOBAL.equals(resourceGroup)) {
			resourceDir = m_globalDir;
		} else if (resourceGroup.startsWith(RESGRP_SILO_PREFIX)) {

			String groupSiloID = resourceGroup.substring(RESGRP_SILO_PREFIX.length());

			Pair<SiloID, String> splitID = splitSiloResourceID(resourceID);
			if ((splitID == null) || !splitID.getA().getID().equals(groupSiloID)) {
				throw new IllegalArgumentException(
						"Resource [" + resourceID + "] does not match silo group: " + groupSiloID);
			} // if

			SiloID siloID = new SiloID(groupSiloID);
			unscopedResourceID = splitID.getB();
			resourceDir = new File(m_siloDir, siloID.getID());

		} else {
			throw new IllegalArgumentException("Invalid resource group: " + resourceGroup);
		} // if-else

		// Create file object that corresponds to the specified resource

		File f = new File(resourceDir, getResourceFileName(unscopedResourceID));

		// Perform some very basic filename validation to avoid various
		// attacks such as directory traversal...

		try {
			if (IOTools.under(resourceDir, f) != 1) {
				throw new IllegalArgumentException("Requested resource is outside appropriate resource location.");
			} // if
		} catch (IOException e) {
			throw new RuntimeException("Unable to load resource file.", e);
		} // try-catch

		return f;

	} // getResourceFile

	/**
	 * Split a silo-specific resource ID into silo ID and resource ID parts.
	 * 
	 * @param resourceID
	 *            - the silo-specific resource ID
	 * @return the silo-specific resource ID split into the silo ID and local
	 *         resource ID
	 */
	protected Pair<SiloID, String> splitSiloResourceID(String resourceID) {

		// Splitting without a limit: "a#b#c" gives three parts and is rejected here, although
		// getSiloIDFromResourceID accepts it. "a#" loses its trailing empty part, so it fails the
		// length check, and "#b" fails the empty-part check.
		String[] split = resourceID.split(SILO_RESOURCE_SEPERATOR);
		if ((split == null) || (split.length != 2) || (split[0].length() < 1) || (split[1].length() < 1)) {
			throw new IllegalArgumentException("Invalid silo-scoped resource: " + resourceID);
		} // if

		return new Pair<>(new SiloID(split[0]), split[1]);

	} // splitSiloResourceID

	/**
	 * Get the file name patterns associated with files of this type.
	 * 
	 * @return the file patterns
	 */
	protected abstract String[] getFilePatterns();

	protected String getResourceFileName(String resourceID) {

		// Default file name for the base class; subclasses with other formats override it.
		return resourceID + ".xml";

	} // getResourceFileName

	/**
	 * Persist the given resource to the specified resource file.
	 * 
	 * @param resourceName
	 *            - the name associated with the resource
	 * @param resource
	 *            - the resource to persist
	 * @param resourceFile
	 *            - the file to which the resource should be persisted
	 * @throws IOException
	 *             if any I/O error occurs
	 */
	protected abstract void persistResource(String resourceName, T resource, File resourceFile) throws IOException;

	/**
	 * resourceID is the local ID and resourceScopeID is the registry key; both are the same for
	 * global resources. The resource must be absent under both keys and on disk.
	 */
	private void createCustomResource(String resourceGroup, String resourceID, T resource, String resourceScopeID)
			throws ExistingResourceException, IOException {

		File resourceFile = getResourceFile(resourceGroup, resourceScopeID);

		Object o = getResource(resourceScopeID);
		if (o == null) {
			o = getResource(resourceID);
		} // if

		if ((o != null) || resourceFile.exists()) {
			throw new ExistingResourceException(
					"The " + "resource " + resourceID + " already exists " + "as a " + resourceGroup + " resource.",
					resourceGroup, resourceID);
		} // if

		safePersistResource(resourceID, resource, resourceFile);

		// Register the new resource

		if (o == null) {
			LoadedFileResourceInfo ri = new LoadedFileResourceInfo(this, resourceGroup, resourceFile, 0);
			// Takes the local ID, because addResource adds the silo prefix itself. Passing the
			// scoped ID would give "abc#abc#p1".
			addResource(resourceGroup, resourceID, ri);
		} // if

	} // createCustomResource

	private void updateCustomResource(String resourceGroup, String resourceID, T resource, String resourceScopeID)
			throws IOException, ImmutableResourceException, MissingResourceException {

		File resourceFile = getResourceFile(resourceGroup, resourceScopeID);

		Object o = getResource(resourceScopeID);
		if (o == null) {
			o = getResource(resourceID);
		} // if

		// An unregistered ID is missing. A registered entry without a file on disk cannot be
		// rewritten.
		if (o == null) {
			throw new MissingResourceException("No resource under " + resourceGroup + " with the " + "id of " + resourceID
					+ " exists.", resourceGroup, resourceID);
		} else if (!resourceFile.exists()) {
			throw new ImmutableResourceException("The resource " + "under " + resourceGroup + " with the " + "id of "
					+ resourceID + " cannot be " + "modified.", resourceGroup, resourceID);
		} // else if

		safePersistResource(resourceID, resource, resourceFile);

		// Reload the resource

		synchronized (this) {
			removeResource(resourceScopeID);
			this.loadResourceFile(resourceGroup, resourceFile, "");
		} // synchronized

	} // updateCustomResource

	protected void safePersistResource(String resourceID, T resource, File resourceFile) throws IOException {

		// An existing file is first copied to a backup with a ".orig"
		// extension; if the write fails, the partly written file is deleted
		// and the backup is restored. The backup is removed afterwards.

		String path = resourceFile.getParent();
		String fileName = resourceFile.getName();

		File origFile = new File(path, fileName + ".orig");
		try {

			if (resourceFile.exists()) {
				IOTools.copyFile(resourceFile, origFile, true);
			} // if exists

			boolean success = false;
			try {
				persistResource(resourceID, resource, resourceFile);
				success = true;
			} finally {
				// A flag is used instead of a catch, so any Throwable, including runtime errors,
				// rolls back the file and still propagates. If the backup copy itself fails,
				// persistResource is never called.
				if (!success) {
					resourceFile.delete();
					if (origFile.exists()) {
						origFile.renameTo(resourceFile);
					} // if exists
				} // if failed
			} // try-finally

		} finally {
			if (origFile.exists()) {
				origFile.delete();
			} // if exists
		} // try-finally

	} // safePersistResource

	/**
	 * Removing an unregistered ID does nothing.
	 */
	private void removeCustomResource(String resourceGroup, String resourceID, String resourceScopeID)
			throws IOException, ImmutableResourceException {

		File resourceFile = getResourceFile(resourceGroup, resourceScopeID);

		Object o = getResource(resourceScopeID);
		if (o == null) {
			o = getResource(resourceID);
		} // if

		if (o != null) {
			if (!resourceFile.exists()) {
				throw new ImmutableResourceException("The resource " + resourceID + " under the resource group "
						+ resourceGroup + " cannot be removed.", resourceGroup, resourceID);
			} // if

			// A file that cannot be deleted now is scheduled for deletion at JVM exit, and the
			// entry is dropped from the registry either way.
			if (!resourceFile.delete()) {
				resourceFile.deleteOnExit();
			} // if not deleted

			removeResource(resourceScopeID);
		} // if

	} // removeCustomResource

	/**
	 * Loads the resources below the silo directory so that the silo ID is
	 * included in their resource group.
	 * 
	 * @param resGroup
	 *            - the resource group name
	 * @param resDir
	 *            - the resource directory
	 * @param filePatterns
	 *            - the file patterns of the resources
	 * @param traverseSubDirectories
	 *            - boolean setting to specify whether all sub-directories under
	 *            the resource group directory will be searched for resources
	 */
	protected void initializeSiloDirectory(String resGroup, File resDir, String[] filePatterns,
			boolean traverseSubDirectories) {

		if (!resDir.exists()) {
			resDir.mkdirs(); // if the directory does not exist
		} // if

		// For each directory under the silo directory, parse the name to see if
		// it's a valid silo ID. If it is, then the initializeResourceDirectory
		// will be called on that directory with a resource group that contains
		// the silo ID information.

		final StringBuilder buf = new StringBuilder();

		// The buffer keeps the "silo:" prefix, and each directory resets it to that length before
		// appending: "silo:" + "abc" gives "silo:abc".
		buf.append(resGroup);
		final int bufStart = buf.length();

		// listFiles is used only for its callback, which always returns false, so the returned
		// array is never used. A missing or unreadable directory yields no callbacks.
		resDir.listFiles(f -> {

			if (f.isDirectory()) {

				try {

					// A directory name that is not a valid Silo ID ends up in
					// the catch block below.

					SiloID siloID = new SiloID(f.getName());
					// A name that parses but differs from SiloID.getID() is skipped. This keeps
					// directory names equal to the IDs used in groups and in getResourceFile
					// paths.
					if (!f.getName().equals(siloID.getID())) {
						LoggerConstants.DEFAULT_LOGGER.warn(
								"Invalid silo directory name \"{}\" (the valid one should be \"{}\"). No policies under it will be imported.",
								f.getName(), siloID.getID());
					} else {
						buf.setLength(bufStart);
						buf.append(siloID.getID());
						initializeResourceDirectory(buf.toString(), f, filePatterns, traverseSubDirectories);
					} // if-else

				} catch (Exception e) {
					LoggerConstants.DEFAULT_LOGGER.error("Invalid silo directory: " + f.getName());
				} // try-catch

			} // if

			return false;
		});
	} // initializeSiloDirectory

} // BaseFileRepository
