/*
 * Names a benchmark category and picks the folder its benchmarks live in;
 * PolicyBenchmarkID.getResourceName uses a category's silo to choose between built-in and custom
 * resource names.
 */
package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;

/**
 * Category of benchmarks: a name, global (built-in categories) or owned by a silo (custom content).
 * Text form: the name, prefixed "<silo>#" for a silo category.
 */
public class PolicyCategoryID
{
    public PolicyCategoryID(String name, SiloID siloID)
    {
        if (name == null || name.isEmpty())
        {
            throw new IllegalArgumentException("The category name cannot be null or empty.");
        }
        m_name = name;
        m_siloID = siloID;
    }

    public String getName()
    {
        return m_name;
    }

    public SiloID getSiloID()
    {
        return m_siloID;
    }

    /**
     * Folder holding the category's benchmarks under a silo directory. Silo (custom) content is
     * stored in "custom-policy" (see PolicyFileSystem.store); a global category uses its name with
     * characters unsafe in file names replaced by '_'.
     */
    public String getFolderName()
    {
        // Every silo category maps to the same folder, so the custom benchmarks of all silo
        // categories share it; a global "CIS Linux" becomes "CIS_Linux".
        return m_siloID != null ? CUSTOM_FOLDER : m_name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public boolean equals(Object obj)
    {
        // No identity check is needed, and instanceof also returns false for null.
        if (!(obj instanceof PolicyCategoryID))
        {
            return false;
        }
        PolicyCategoryID other = (PolicyCategoryID) obj;
        return m_name.equals(other.m_name) && Objects.equals(m_siloID, other.m_siloID);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_siloID);
    }

    @Override
    public String toString()
    {
        // The silo and name are joined here without escaping.
        return m_siloID == null ? m_name : m_siloID + "#" + m_name;
    }

    private static final String CUSTOM_FOLDER = "custom-policy";

    private final String m_name;
    private final SiloID m_siloID;
}
