/*
 * Splits and joins the '/'-separated paths of policy content. valueOf builds a source from a full
 * path or from its two parts, the static resolve joins paths while dropping empty parts, and the
 * getters rebuild the full, platform and silo-folder paths from the two fields. Both fields are
 * non-null after any non-JAXB construction, which equals and getFullPath rely on.
 */
package com.belbeno.nex.domain.policy;

import java.io.File;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Where policy content comes from: an archive name (the benchmark's content folder or PCK jar
 * name) and a '/'-separated path relative to it. The full path is "archive/relative path".
 * Equal when both parts are equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicySource
{
    /**
     * A source from a full path: the first path element is the archive, the rest the relative path
     * (empty when there is no '/').
     */
    public static PolicySource valueOf(String fullPath)
    {
        if (fullPath == null)
        {
            throw new IllegalArgumentException("The policy source path cannot be null.");
        }
        int slash = fullPath.indexOf('/');
        // For example, "cis/xccdf/v1" gives archive "cis" and relative path "xccdf/v1", while
        // "cis" gives archive "cis" and an empty relative path.
        return slash < 0 ? new PolicySource(fullPath, "") : new PolicySource(fullPath.substring(0, slash), fullPath.substring(slash + 1));
    }

    /**
     * A source from its archive name and relative path, kept as given.
     */
    public static PolicySource valueOf(String archiveName, String relativePath)
    {
        if (archiveName == null || relativePath == null)
        {
            throw new IllegalArgumentException("The archive name and relative path cannot be null.");
        }
        // Unlike the single-argument form, nothing is split here, so a '/' in the archive name
        // stays there.
        return new PolicySource(archiveName, relativePath);
    }

    /**
     * Joins two '/'-separated paths; an empty part is left out.
     */
    public static String resolve(String path, String child)
    {
        // A null or empty path returns child unchanged, and child may itself be null; resolve("",
        // "r1") is "r1" and resolve("a", null) is "a".
        if (path == null || path.isEmpty())
        {
            return child;
        }
        if (child == null || child.isEmpty())
        {
            return path;
        }
        return path + "/" + child;
    }

    /**
     * @return the path of the given check (or other entry) within this source.
     */
    public String resolve(String id)
    {
        return resolve(getFullPath(), id);
    }

    public String getArchiveName()
    {
        return m_archiveName;
    }

    /**
     * Changes this source in place.
     */
    public void setArchiveName(String archiveName)
    {
        if (archiveName == null)
        {
            throw new IllegalArgumentException("The archive name cannot be null.");
        }
        m_archiveName = archiveName;
    }

    public String getRelativePath()
    {
        return m_relativePath;
    }

    public String getFullPath()
    {
        // An empty relative path gives just the archive name, with no trailing '/'.
        return resolve(m_archiveName, m_relativePath);
    }

    /**
     * @return the full path with the platform's file separator.
     */
    public String getPlatformSpecificFullPath()
    {
        return getFullPath().replace('/', File.separatorChar);
    }

    /**
     * @return the platform-specific path of the content under a silo directory, where custom content
     *         is stored in the "custom-policy" folder.
     */
    public String getSiloPolicyPlatformSpecificFullPath()
    {
        // This folder name matches PolicyCategoryID's folder for silo categories, so both point
        // into the same custom-policy folder and must be kept in step.
        return SILO_POLICY_FOLDER + File.separator + getPlatformSpecificFullPath();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PolicySource))
        {
            return false;
        }
        PolicySource other = (PolicySource) obj;
        return m_archiveName.equals(other.m_archiveName) && m_relativePath.equals(other.m_relativePath);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_archiveName, m_relativePath);
    }

    @Override
    public String toString()
    {
        return getFullPath();
    }

    /**
     * Package-private copy used by PolicyCheckID, so that setArchiveName on one source does not
     * reach the other.
     */
    PolicySource(PolicySource source)
    {
        this(source.m_archiveName, source.m_relativePath);
    }

    /**
     * No null checks are done here; the public factories perform them before calling.
     */
    private PolicySource(String archiveName, String relativePath)
    {
        m_archiveName = archiveName;
        m_relativePath = relativePath;
    }

    /**
     * For JAXB.
     */
    private PolicySource()
    {
    }

    private static final String SILO_POLICY_FOLDER = "custom-policy";

    @XmlAttribute(name = "archive")
    private String m_archiveName;

    @XmlAttribute(name = "path")
    private String m_relativePath;
}
