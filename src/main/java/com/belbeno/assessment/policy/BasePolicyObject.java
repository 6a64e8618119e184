package com.belbeno.assessment.policy;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.util.ObjectUtils;
import com.belbeno.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base class for all policy items. All items in a policy should inherit from this.
 *
 * @param <T>
 *            is the typed of identifier this object uses
 */
public abstract class BasePolicyObject<T extends BasePolicyObjectID>
{

    @XmlTransient
    public String getID()
    {
        // Requires the typed ID to be set. getTitle falls back to this value.
        return getTypedID().getID();
    }

    @XmlTransient
    public String getVersion()
    {
        return getTypedID().getVersion();
    }

    /**
     * This method runs differencing between this object and the provided policy item.
     *
     * @param policyObect
     *            is the object to compare this object against.
     *
     * @return true if there are differences between this object and {@code policyObect}.
     */
    public boolean hasDifferences(BasePolicyObject<? extends BasePolicyObjectID> policyObect)
    {
        if (policyObect == null)
        {
            throw new IllegalArgumentException("The policy object parameter cannot be null");
        }

        // Whitespace runs are collapsed before comparing, so reflowed text does not count as a
        // change. A null description stays null.
        String internalDescription = getDescription();
        internalDescription = internalDescription == null ? null : StringUtils.collapseWhitespace(internalDescription);

        String comparedDescription = policyObect.getDescription();
        comparedDescription = comparedDescription == null ? null : StringUtils.collapseWhitespace(comparedDescription);

        // Only description, title and version are compared. The title falls back to the ID, so an
        // unset title equals a title identical to the ID.
        return !ObjectUtils.equalsOrNull(internalDescription, comparedDescription) ||
                !ObjectUtils.equalsOrNull(getTitle(), policyObect.getTitle()) ||
                !ObjectUtils.equalsOrNull(getVersion(), policyObect.getVersion());
    }

    /**
     * Walks the baseline map and new maps and identifies changes between the two maps. The
     * provided {@link IPolicyChangeWalker} implementation is notified of any changes that are detected between
     * the two maps before returning.
     *
     * @param baseLineMap
     *            is the reference map which is used to compare differences from.
     * @param newMap
     *            is the newly loaded map which will be compared against the baseline map.
     * @param walker
     *            is the implementation that will be notified of policy item changes between the baseline map and the
     *            new map. It cannot be null.
     *
     * @throws NullPointerException
     *             when {@code baseLineMap}, {@code newMap}, or {@code walker} are null.
     */
    protected void findDifferencesInMaps(Map<? extends BasePolicyObjectID, ? extends BasePolicyObject<? extends BasePolicyObjectID>> baseLineMap,
                                         Map<? extends BasePolicyObjectID, ? extends BasePolicyObject<? extends BasePolicyObjectID>> newMap,
                                         IPolicyChangeWalker walker)
    {

        // All three arguments are checked up front, before any walker call.
        Objects.requireNonNull(baseLineMap, "The baseline map parameter cannot be null");
        Objects.requireNonNull(newMap, "The new map parameter cannot be null");
        Objects.requireNonNull(walker, "The walker parameter cannot be null");

        Set<? extends BasePolicyObjectID> baseLineKeys = baseLineMap.keySet();
        Set<? extends BasePolicyObjectID> newKeys = newMap.keySet();

        // These sets follow key equality. Keys present in both maps are diffed, keys only in the
        // baseline are removed, and keys only in the new map are added.
        Collection intersectObjects = CollectionUtils.intersection(baseLineKeys, newKeys);
        Collection removedObjects = CollectionUtils.subtract(baseLineKeys, newKeys);
        Collection addedObjects = CollectionUtils.subtract(newKeys, baseLineKeys);

        // The walker sees every addition, then every removal, then the per-key diffs. Keys must be
        // BasePolicyItemID instances, otherwise the cast throws ClassCastException.
        for (Object o3 : addedObjects)
        {
            BasePolicyItemID addedID = (BasePolicyItemID) o3;
            BasePolicyObject<? extends BasePolicyObjectID> addedObject = newMap.get(addedID);
            walker.newPolicyObject(addedObject);
        }

        for (Object o3 : removedObjects)
        {
            BasePolicyItemID removedID = (BasePolicyItemID) o3;
            BasePolicyObject<? extends BasePolicyObjectID> removedObject = baseLineMap.get(removedID);
            walker.removePolicyObject(removedObject);
        }

        for (Object o3 : intersectObjects)
        {
            BasePolicyItemID intersectID = (BasePolicyItemID) o3;
            BasePolicyObject<? extends BasePolicyObjectID> baselineObject = baseLineMap.get(intersectID);
            BasePolicyObject<? extends BasePolicyObjectID> newObject = newMap.get(intersectID);
            // Change reporting for shared keys is left to each subclass's findDifferences.
            baselineObject.findDifferences(newObject, walker);
        }
    }

    /**
     * See {@link #hasDifferences(BasePolicyObject)} before using this method if you just want to know if there are
     * differences between this object and the provided policy object.
     *
     * Finds differences between this object and {@code otherObject}. The other object is typically found in
     * another policy. This method runs differencing between the two objects and {@code walker} is notified of any
     * differences found.
     * 
     * @param otherObject
     *            is the policy object to compare this object against.
     * @param walker
     *            is the walker that will be given the differences between this object and {@code otherObject}.
     */
    public abstract void findDifferences(BasePolicyObject<? extends BasePolicyObjectID> otherObject,
                                         IPolicyChangeWalker walker);

    /**
     * Sets the version identifier for the policy object. This is intended as internal use only method.
     * 
     * @param version
     *            is the version identifier for the policy object.
     */
    public void setVersion(String version)
    {
        getTypedID().setVersion(version);
    }

    /**
     * Sets the title for this policy object.
     *
     * @param title
     *            can be null. If it is null, then the policy object identifier should be used as the title.
     */
    public void setTitle(String title)
    {
        m_title = title;
    }

    /**
     * @return true if this policy object is a global or built-in object and false for a silo policy object.
     */
    @XmlTransient
    public boolean isGlobal()
    {
        return m_typedID.isGlobal();
    }

    /**
     * @return the SiloID when applicable, otherwise null.
     */
    @XmlTransient
    public SiloID getSiloID()
    {
        return m_typedID.getSiloID();
    }

    /**
     * @return the title of this object and if no title is available, the identifier of the object.
     */
    @XmlTransient
    public String getTitle()
    {
        if (m_title == null)
        {
            return getID();
        }
        return m_title;
    }

    /**
     * Sets the description for this policy object. The {@code description} parameter is trimmed to remove
     * leading and trailing whitespaces.
     *
     * @param description
     *            is the description of this policy object, or null if no description has been set. The
     *            {@code description} parameter is trimmed to remove leading and trailing whitespaces.
     */
    public void setDescription(String description)
    {
        // A null argument is ignored and the current description is kept, so this method cannot
        // clear a description once it is set.
        if (description != null)
        {
            m_description = description.trim();
        }
    }

    /**
     * @return an optional description for this object, or null if no description has been set.
     */
    @XmlTransient
    public String getDescription()
    {
        return m_description;
    }

    /**
     * @return the multi-tenancy scope of this object's identifier.
     */
    @XmlTransient
    public MultiTenancyScope getScope()
    {
        return getTypedID().getScope();
    }

    /**
     * @return the typed identifier for this policy object.
     */
    public T getTypedID()
    {
        return m_typedID;
    }

    /**
     * Sets the platform types for this policy object
     *
     * @param platforms
     *            is the list of platform types for which this policy object is valid
     */
    public void setPlatforms(List<String> platforms)
    {
        m_platforms = platforms;
    }

    /**
     * @return the list of platform compatible with this policy object.
     *         If this value is set then only platforms that match the list should allow this policy object to run for.
     */
    @XmlTransient
    public List<String> getPlatforms()
    {
        return m_platforms;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (this == obj)
        {
            return true;
        }

        // Erased generics let any BasePolicyObject through regardless of its ID type, so the
        // unchecked cast below cannot fail.
        if (!(obj instanceof BasePolicyObject))
        {
            return false;
        }

        @SuppressWarnings("unchecked")
        BasePolicyObject<? extends BasePolicyObjectID> object = (BasePolicyObject<? extends BasePolicyObjectID>) obj;

        String thisPolcyDescription = m_description == null ? null : StringUtils.collapseWhitespace(m_description);
        String comparingDescription = object.getDescription();
        comparingDescription = comparingDescription == null ? null : StringUtils.collapseWhitespace(comparingDescription);

        // Equality uses the typed ID, the collapsed description and the effective title. Platforms
        // are ignored.
        return m_typedID.equals(object.getTypedID()) &&
                ObjectUtils.equalsOrNull(thisPolcyDescription, comparingDescription) &&
                ObjectUtils.equalsOrNull(getTitle(), object.getTitle());
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();

        // Platforms are left out here as well, matching equals.
        hashCodeBuilder.append(m_typedID);
        hashCodeBuilder.append(m_description == null ? null : StringUtils.collapseWhitespace(m_description));
        hashCodeBuilder.append(m_typedID == null ? m_title : getTitle());

        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString()
    {
        return getTypedID().toString();
    }

    @XmlTransient
    public void setTypedID(T typedID)
    {
        // Once set, the typed ID can never be reset to null.
        if (typedID == null)
        {
            throw new IllegalArgumentException("The typed ID cannot be null.");
        }

        m_typedID = typedID;
    }

    /**
     * Must be set through setTypedID before ID, version, title fallback, scope or silo lookups are
     * used.
     */
    private T m_typedID;
    private String m_title;
    private String m_description;
    private List<String> m_platforms;
}
