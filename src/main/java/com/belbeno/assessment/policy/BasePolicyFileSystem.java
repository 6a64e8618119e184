package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.tenant.ISiloResourceGroup;
import com.belbeno.assessment.policy.tenant.LegacySiloResourceGroup;
import com.belbeno.assessment.policy.tenant.MultiTenantFileSystemException;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.assessment.policy.tenant.SiloResourceGroup;
import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.silo.SiloID;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * This class defines a Policy Directory Structure to be used with any BaseFileRepository
 * Directory layout:
 * <pre>
 * {@code
 * <base_dir>
 * 	|
 * 	 \ -- builtin
 * 	 |
 * 	 \ -- custom
 * 		 | 
 * 		 \ -- global
 * 		 | 
 * 		 \ -- silo
 * 			| 
 * 			 \ -- <siloID>
 * }
 * </pre>
 */
public abstract class BasePolicyFileSystem
{
    /**
     * Joins the silo ID and the extension-less resource path in legacy resource IDs, e.g. "abc"
     * and "cis/win.xml" give "abc#cis/win".
     */
    public static final String LEGACY_SILO_RESOURCE_SEPERATOR = "#";
    public static final String SUBDIR_BUILTIN = "builtin";
    public static final String SUBDIR_CUSTOM = "custom";
    /**
     * Built with the platform separator so that resolving it against the base directory yields two
     * nested elements, custom then global. The same holds for SUBDIR_SILO.
     */
    public static final String SUBDIR_GLOBAL = SUBDIR_CUSTOM + File.separator + "global";
    public static final String SUBDIR_SILO = SUBDIR_CUSTOM + File.separator + "silo";

    /**
     * Null until setBaseDirectory is called. Every path getter resolves against it at call time,
     * so a relocation affects all later lookups.
     */
    protected Path m_baseDir;

    /**
     * A name is accepted only when a pattern matches the whole name, not a substring.
     */
    protected abstract Pattern[] getFilePatterns();

    /**
     * @return the built-in resource group path
     */
    public Path getBuiltInPath()
    {
        return m_baseDir.resolve(SUBDIR_BUILTIN);
    }

    /**
     * @return the global resource group path
     */
    public Path getGlobalPath()
    {
        return m_baseDir.resolve(SUBDIR_GLOBAL);
    }

    /**
     * @return the silo resource group path
     */
    public Path getSiloPath()
    {
        return m_baseDir.resolve(SUBDIR_SILO);
    }

    /**
     * @return the base directory of this file repository
     */
    public Path getBaseDirectory()
    {
        return m_baseDir;
    }

    /**
     * Convert from a legacy silo resource group to a new silo resource group.
     *
     * @param legacyResourceGroup
     *            {@link LegacySiloResourceGroup}
     * @return corresponding {@link SiloResourceGroup} of passed-in {@link LegacySiloResourceGroup}
     */
    public SiloResourceGroup toResourceGroup(LegacySiloResourceGroup legacyResourceGroup)
    {
        return new SiloResourceGroup(legacyResourceGroup.getSiloID());
    }

    /**
     * Converts a given silo ID to the corresponding {@link LegacySiloResourceGroup}.
     *
     * @param siloID
     *            is the silo ID to convert.
     *
     * @return {@link LegacySiloResourceGroup}
     */
    public LegacySiloResourceGroup getLegacyResourceGroup(SiloID siloID)
    {
        return new LegacySiloResourceGroup(siloID);
    }

    /**
     * Converts a {@link ResourceGroup} to {@link LegacySiloResourceGroup}. Built-in and global resource groups are
     * returned unchanged.
     *
     * @param resourceGroup
     *            to convert
     * @return {@link LegacySiloResourceGroup} for a {@link SiloResourceGroup}, the given group if it is built-in or
     *         global, otherwise null
     */
    public ResourceGroup toLegacyResourceGroup(ResourceGroup resourceGroup)
    {
        // Built-in and global groups pass through unchanged. A group that is neither of these nor
        // a SiloResourceGroup yields null.
        if (ResourceGroup.BUILTIN.equals(resourceGroup) || ResourceGroup.GLOBAL.equals(resourceGroup))
        {
            return resourceGroup;
        }

        else if (resourceGroup instanceof SiloResourceGroup)
        {
            return new LegacySiloResourceGroup(((SiloResourceGroup) resourceGroup).getSiloID());
        }
        return null;
    }

    /**
     * Convenience method that returns whether or not a built-in resource path is within the built-in resource group.
     *
     * @param searchPath
     *            is the system filepath to check.
     *
     * @return true to indicate that {@code searchPath} is within the built-in resource group, otherwise false.
     */
    public boolean isBuiltInPathResource(String searchPath) throws IOException
    {

        final Path builtInPath = getBuiltInPath();
        // The anonymous visitor can only capture effectively final locals, so this list serves as
        // a mutable flag. A non-empty list means a match was found.
        final List<Boolean> found = new ArrayList<>();

        // Only regular files are visited, so a matching directory that holds no files yields
        // false. A missing built-in directory makes the walk throw an IOException.
        Files.walkFileTree(builtInPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
            {
                Path relative = builtInPath.relativize(path).normalize();
                // Path.startsWith compares whole name elements, so "cis" matches "cis/a.xml" but
                // not "cisco/a.xml". The walk stops at the first match.
                if (relative.startsWith(searchPath))
                {
                    found.add(true);
                    return FileVisitResult.TERMINATE;
                }

                return FileVisitResult.CONTINUE;
            }
        });

        return !found.isEmpty();
    }

    /**
     * Convenience method that returns whether or not a silo resource path is within a silo resource group.
     *
     * @param siloID
     *            is the ID of the silo which has the resource group to check for resources.
     * @param searchPath
     *            is the filepath of the resource to check.
     *
     * @return true to indicate that {@code searchPath} is within the silo resource group with ID {@code siloID},
     *         otherwise false.
     */
    public boolean isSiloPathResource(SiloID siloID, String searchPath) throws IOException
    {

        // Same search as isBuiltInPathResource, rooted at this silo's own directory.
        final Path siloPath = getSiloPath(siloID);
        final List<Boolean> found = new ArrayList<>();

        Files.walkFileTree(siloPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
            {
                Path relative = siloPath.relativize(path).normalize();
                if (relative.startsWith(searchPath))
                {
                    found.add(true);
                    return FileVisitResult.TERMINATE;
                }

                return FileVisitResult.CONTINUE;
            }
        });

        return !found.isEmpty();
    }

    /**
     * Convenience method that returns whether or not a global resource path is within the global resource group.
     *
     * @param searchPath
     *            is the system filepath to check.
     *
     * @return true to indicate that {@code searchPath} is within the global resource group, otherwise false.
     */
    public boolean isGlobalPathResource(String searchPath) throws IOException
    {

        // Same search as isBuiltInPathResource, rooted at the global directory.
        final Path globalPath = getGlobalPath();
        final List<Boolean> found = new ArrayList<>();

        Files.walkFileTree(globalPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
            {
                Path relative = globalPath.relativize(path).normalize();
                if (relative.startsWith(searchPath))
                {
                    found.add(true);
                    return FileVisitResult.TERMINATE;
                }

                return FileVisitResult.CONTINUE;
            }
        });

        return !found.isEmpty();
    }

    /**
     * Is supported by the file system
     * 
     * @param name
     *            file name (not full path)
     * @return true if supported by the file system
     */
    public boolean isSupportedFile(String name)
    {
        // An empty pattern array means no file is supported.
        for (Pattern p : getFilePatterns())
        {
            Matcher matcher = p.matcher(name);
            if (matcher.matches())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Is supported by the file system
     * 
     * @param path
     *            full path
     * @return true if supported by the file system
     */
    public boolean isSupportedPath(Path path)
    {
        for (Pattern p : getFilePatterns())
        {
            // The path must have a file-name element, which a root path lacks. Only the last
            // element is matched, so directory names never affect the result.
            Matcher matcher = p.matcher(path.getFileName().toString());
            if (matcher.matches())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param siloID
     *            is the id of the silo who's path is going to be retrieved.
     *
     * @return the path to the resource group for the silo with ID {@code siloID}.
     */
    public Path getSiloPath(SiloID siloID)
    {
        // The cast requires the silo ID's value to be a String, otherwise it throws
        // ClassCastException.
        return m_baseDir.resolve(BaseFileRepository.SUBDIR_SILO).resolve((String) siloID.getID());
    }

    /**
     * @return a list of {@link SiloID} corresponding to all the existing silo directories.
     */
    public List<SiloID> getSiloIDs() throws IOException
    {

        List<SiloID> siloIDs = new ArrayList<>();
        // Try-with-resources closes the directory handle. A missing silo directory makes
        // newDirectoryStream throw. Entries come in file system order, not sorted.
        try (DirectoryStream<Path> siloDirs = Files.newDirectoryStream(getSiloPath()))
        {
            for (Path path : siloDirs)
            {
                // Plain files in the silo directory are skipped. Each subdirectory name becomes
                // one silo ID.
                if (Files.isDirectory(path))
                {
                    siloIDs.add(new SiloID(path.getFileName().toString()));
                }
            }
        }

        return siloIDs;
    }

    /**
     * Ensures the existence of a directory for silo level resources.
     *
     * @param directory
     *            is the file system path of a silo level resource directory that needs to be present.
     *
     * @throws com.belbeno.assessment.policy.tenant.MultiTenantFileSystemException
     *             when the directory cannot be created.
     */
    public void initializeCustomDirectory(Path directory) throws MultiTenantFileSystemException
    {
        // Nothing is done when the path already exists, even if it is a regular file.
        if (!Files.exists(directory))
        {
            try
            {
                Files.createDirectories(directory);
            }
            catch (IOException e)
            {
                // Any IOException from directory creation becomes a FILE_NOT_CREATED error naming
                // the directory.
                throw new MultiTenantFileSystemException(MultiTenantFileSystemException.ErrorCode.FILE_NOT_CREATED,
                        "Unable to create custom directory " + directory.toString());
            }
        }
    }

    /**
     * This will create a directory if it does not exist, for the following paths: <br>
     * -- for SiloResourceGroups, the root path is /base_dir/custom/silo/{SILO_UUID}<br>
     * -- for GlobalResourceGroups, the root path is /base_dir/custom/global<br>
     * -- for BuiltInResourceGroups, the root path is /base_dir/builtin<br>
     * 
     * @param resourceGroup
     *            the BuiltInResourceGroup, GlobalResourceGroup, or SiloResourceGroup
     * @throws IOException
     */
    public void createDirectory(ResourceGroup resourceGroup) throws IOException
    {
        Path path = resolvePath(resourceGroup);
        // Missing parents are created too, and no error is raised if the directory already exists.
        Files.createDirectories(path);
    }

    /**
     * Gets the paths of resources for a particular resource group.
     *
     * @param resourceGroup
     *            is the resource group to search in. It must not be null.
     *
     * @return the list of resource paths corresponding to the resources that were found in the given resource group.
     *
     * @throws IOException
     *             when an I/O erros occurs trying to read the resource path.
     *
     */
    protected List<Path> getResourcePaths(ResourceGroup resourceGroup) throws IOException
    {
        final ArrayList<Path> supportedPaths = new ArrayList<>();
        final Path path = resolvePath(resourceGroup);

        // The walk is recursive, so files in nested subdirectories are included, filtered by file
        // name only. A missing group directory throws.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
            {
                if (isSupportedPath(path))
                {
                    supportedPaths.add(path);
                }

                return FileVisitResult.CONTINUE;
            }
        });
        return supportedPaths;
    }

    /**
     * Converts a {@code resourceGroup} to the directory path corresponding to it.
     *
     * @param resourceGroup
     *            is the {@link ResourceGroup} to resolve to a directory path.
     *
     * @return {@link Path} that points to the directory for the {@code resourceGroup}.
     */
    protected Path resolvePath(ResourceGroup resourceGroup)
    {
        Contracts.nonNullValue(resourceGroup, "resource group");
        // Any group other than global or built-in, of whatever type, resolves under the silo
        // directory by its name.
        if (ResourceGroup.GLOBAL.equals(resourceGroup))
        {
            return m_baseDir.resolve(SUBDIR_GLOBAL);
        }
        else if (ResourceGroup.BUILTIN.equals(resourceGroup))
        {
            return m_baseDir.resolve(SUBDIR_BUILTIN);
        }

        return m_baseDir.resolve(SUBDIR_SILO).resolve(resourceGroup.getName());
    }

    /**
     * Generates a legacy resource ID for a given resource path.
     *
     * @param relativeResource
     *            is the path corresponding to the resource for which to generate a resource ID. It must not be null.
     * @param siloID
     *            is the silo ID corresponding to the silo which owns the resource. If no silo owns the resource (e.g.,
     *            because it is built-in or global) then this should be null.
     * @return the generated resource ID for the given {@code resourcePath}.
     */
    protected String toLegacyResourceID(Path relativeResource, SiloID siloID)
    {
        // Example: silo ID "abc" and "cis/a.b.xml" give "abc#cis/a.b", since only the last
        // extension is removed. Without a silo the result is just "cis/a.b".
        if (siloID != null)
        {
            return (String) siloID.getID() + LEGACY_SILO_RESOURCE_SEPERATOR
                    + FilenameUtils.removeExtension(relativeResource.toString());
        }
        return FilenameUtils.removeExtension(relativeResource.toString());
    }

    /**
     * Converts a given {@code resourceGroup} to the silo ID which corresponds to it.
     *
     * @param resourceGroup
     *            is the {@link ResourceGroup} which is being queried for its corresponding {@link SiloID}.
     *
     * @return the corresponding silo ID for {@code resourceGroup}, if one exists. Otherwise, it returns null (when
     *         {@code resourceGroup} is a global or built-in resource group).
     */
    protected SiloID resolveSiloID(ResourceGroup resourceGroup)
    {
        Contracts.nonNullValue(resourceGroup, "silo resource group");

        // Any group implementing ISiloResourceGroup yields its silo ID. Built-in and global groups
        // yield null.
        if (resourceGroup instanceof ISiloResourceGroup)
        {
            return ((ISiloResourceGroup) resourceGroup).getSiloID();
        }

        return null;
    }

    /**
     * Allows caller to relocate the base directory. Specifically, the base directoryis the parent directory of the
     * "custom" and "builtin" directories.
     */
    protected void setBaseDirectory(Path baseDir)
    {
        m_baseDir = baseDir;
    }


	protected SiloID getSiloID(LegacySiloResourceGroup legacyResourceGroup)
	{
		return legacyResourceGroup.getSiloID();
	}

	/**
	 * Checks if the given {@link ResourceGroup} is in the current (non-legacy) format.
	 * 
	 * @param resourceGroup
	 * @return true if the resource group is not of type {@link LegacySiloResourceGroup}
	 */
	protected boolean isResourceGroupCurrentFormat(ResourceGroup resourceGroup)
	{
		// A null group counts as current format, because instanceof is false for null.
		if (resourceGroup instanceof LegacySiloResourceGroup)
			return false;

		return true;
	}
}
