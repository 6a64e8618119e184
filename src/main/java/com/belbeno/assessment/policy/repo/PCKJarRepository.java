package com.belbeno.assessment.policy.repo;

import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.util.FileResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

/**
 * Repository whose resources are the "-pck.jar" files themselves. The File is both the stored
 * object and its file on disk, so nothing is parsed or written.
 */
public class PCKJarRepository extends BaseFileRepository<File> {

	public static final String PCK_EXTENSION = "-pck.jar";

	/**
	 * Loading a PCK jar from a stream is not supported; always returns null.
	 * 
	 * @param is
	 *            - the input stream
	 * @param resourceGroup
	 *            - the resource group to which the resource name to import
	 *            belongs
	 * @param resourceName
	 *            - the name of the resource under the resource group
	 */
	@Override
	protected File loadResource(InputStream is, String resourceGroup, String resourceName) throws IOException {
		return null;
	} // loadResource

	@Override
	protected File loadResource(File f, String resourceGroup) throws IOException {
		// The file found on disk is returned as the loaded resource without being read.
		return f;
	} // loadResource

	/**
	 * This method uses the resource group of the ID to determine which
	 * sub-directory under the repository base directory holds the resource.
	 * 
	 * @param resourceID
	 *            the resource ID
	 * @return the file associated with the resource
	 */
	@Override
	protected synchronized File getResource(String resourceID) {
		// Synchronized on the instance, the same lock updateCustomResource holds while it removes
		// and reloads an entry.
		return getResourceFile(getResourceGroup(resourceID), resourceID);
	} // getResource

	@Override
	protected File getResourceDirectory(String resourceGroup) {

		return super.getResourceDirectory(resourceGroup);

	} // getResourceDirectory

	@Override
	protected String toResourceID(String resourceName) {
		// Removes every occurrence of the extension, not only a trailing one: "abc-pck.jar"
		// becomes "abc".
		return resourceName.replace(PCK_EXTENSION, "");
	}

	@Override
	protected String[] getFilePatterns() {
		return new String[] { "*" + PCK_EXTENSION };
	} // getFilePatterns

	@Override
	protected void persistResource(String resourceName, File resource, File resourceFile) throws IOException {

		// Nothing to persist
	} // persistResource

	@Override
	protected String getResourceFileName(String resourceID) {
		// Inverse of toResourceID: "abc" becomes "abc-pck.jar".
		return resourceID + PCK_EXTENSION;
	}

	public MultiTenancyScope getMultiTenancyScope(String resourceID) {

		// Builtin and custom global resources both count as GLOBAL. Any other ID, including one
		// not registered at all, is treated as SILO.
		if (super.isBuiltinResource(resourceID) || super.isGlobalResource(resourceID)) {
			return MultiTenancyScope.GLOBAL;
		} else {
			return MultiTenancyScope.SILO;
		} // if-else

	} // getMultiTenancyScope

	public File getLoadedPCKJar(MultiTenancyScope multiTenancyScope, String resourceID) throws IOException {

		// When the scope is SILO or global loading is off, the ID must be silo-scoped as
		// "<silo>#<local>". Any other form makes splitSiloResourceID throw
		// IllegalArgumentException.
		if ((multiTenancyScope == MultiTenancyScope.GLOBAL) && isloadGlobalPCK()) {
			String resourceGroup = getResourceGroup(resourceID);
			// An unregistered global ID yields null here and is not created.
			if (resourceGroup == null) {
				return null;
			} // if resource does not exist

			return loadPCKJar(resourceGroup, resourceID);
		} else {
			return loadPCKJar(splitSiloResourceID(resourceID));
		}
	}

	public File loadPCKJar(String resourceGroup, String resourceID) throws IOException {

		Objects.requireNonNull(resourceID, "Resource ID cannot be null.");

		String scopedID = getSiloResourceID(getSiloIDFromResourceGroup(resourceGroup), getRelativePathFromResourceID(resourceID));
		String tmpGroup = getResourceGroup(scopedID);
		if ((tmpGroup != null) && !resourceGroup.contentEquals(tmpGroup)) {
			throw new IllegalArgumentException("Could not load resource because resource " + resourceID
					+ " does not reside under the group " + resourceGroup + ". Rather it resides under " + tmpGroup + ".");
		} // if

		File f = null;
		// A registered ID returns its existing file. An unregistered one is registered under the
		// path it would have; the jar file itself is not created.
		if (tmpGroup != null) {
			f = getResource(scopedID);
			if (f == null) {
				throw new RuntimeException("Failed to load resource: " + resourceGroup + " " + resourceID);
			} // if
		} else {
			File dir = getResourceDirectory(resourceGroup);
			// mkdir creates only the last level, so the parent directory must already exist.
			if (!dir.isDirectory() && !dir.mkdir()) {
				throw new IOException("Failed to create the directory: " + dir.getCanonicalPath());
			} // if failed to create directory

			String fileName = getResourceFileName(resourceID);
			f = new File(dir, fileName);

			FileResourceManager.ResourceInfo ri = new FileResourceManager.LoadedFileResourceInfo(this, resourceGroup, f,
					new Date().getTime());
			// For a "silo:" group, the base addResource stores the entry under the scoped key
			// "<silo>#<id>".
			super.addResource(resourceGroup, resourceID, ri);
		} // if-else resource not yet registered

		return f;
	} // loadPCKJar

	public Iterator<String> getPCKJARIterator() {
		return super.getResourceNames();
	}

	public PCKJarRepository(File baseDir, boolean loadBuiltInPCK, boolean loadGlobalPCK, boolean loadSiloPCK)
			throws IOException {
		super(baseDir, loadBuiltInPCK, loadGlobalPCK, loadSiloPCK);
	} // PCKJarRepository

	public PCKJarRepository(File baseDir) throws IOException {
		super(baseDir);
	}

	/**
	 * The silo half of the pair becomes the group "silo:<id>", and the local half is the ID.
	 */
	private File loadPCKJar(Pair<SiloID, String> pair) throws IOException {
		if (pair == null) {
			throw new IllegalArgumentException("The pair parameter cannot be null.");
		} // if

		return loadPCKJar(getSiloResourceGroup(pair.getA()), pair.getB());
	} // loadPCKJar(Pair<SiloID, String>)

	/**
	 * Only for IDs already registered. An unknown ID is rejected instead of being registered.
	 */
	protected File loadPCKJar(String resourceID) throws IOException {
		String tmpGroup = getResourceGroup(resourceID);
		if (tmpGroup == null) {
			throw new IllegalArgumentException(
					"The resource " + resourceID + " does not reside under any resource group");
		} // if
		return loadPCKJar(tmpGroup, resourceID);
	} // loadPCKJar

} // PCKJarRepository
