/*
 * Models a CCE item keyed by an ID and an optional platform, with a required date, an optional
 * description, a deprecated flag, and insertion-ordered sets of parameters, technical mechanisms,
 * references and NIST SP 800-53 control entries that callers fill through the add methods. The
 * hash code and string form come from the nested key alone. Equality also compares the date,
 * description, flag and three of the four sets.
 */
package com.belbeno.assessment.policy.scap.cce;

import com.belbeno.util.ObjectUtils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds information on a CCE item.
 */
public class CCEItem implements Comparable<CCEItem>
{
	/**
	 * A key pairing a CCE ID with an optional platform, where both equals and hashCode ignore case
	 * so they agree; for example ("CCE-1-2", "Windows") equals ("cce-1-2", "WINDOWS").
	 */
	public static class CCEItemID
	{
        /**
         * The ID is required, but the platform may be null, and a null platform matches only
         * another null platform.
         */
        public CCEItemID(String ID, String platform)
		{
			if (ID == null) {
				throw new IllegalArgumentException("The id parameter cannot be null.");
			}
			m_id = ID;
            m_platform = platform;
		}

		public String getID( )
		{
			return m_id;
		}

		public String getPlatform() {
            return this.m_platform;
		}

		public boolean equals(Object obj)
		{
			if (obj == null) {
				return false;
			}

			if (obj == this) {
				return true;
			}

			if (!(obj instanceof CCEItemID)) {
				return false;
			}

            CCEItemID cceItemID = (CCEItemID) obj;
            return m_id.equalsIgnoreCase(cceItemID.getID()) && ((m_platform == null) ? (cceItemID.getPlatform() == null) : m_platform.equalsIgnoreCase(cceItemID.getPlatform()));
		}

		public int hashCode()
		{
			// Lower-casing before hashing gives keys that differ only in case the same hash, and a
			// null platform is appended as null.
			return new HashCodeBuilder().append(m_id.toLowerCase()).append((m_platform == null) ? null : m_platform.toLowerCase()).hashCode();
		}

		public String toString( )
		{
			// A null platform prints as the text null.
			return m_id + " " + m_platform;
		}

		private final String m_id;
		private final String m_platform;
	}

    /**
     * The date is checked first, so a null date throws before the ID is checked, and a null ID
     * then throws from the key's constructor.
     */
    public CCEItem(String ID, String platform, Date date)
	{
		if (date == null) {
			throw new IllegalArgumentException("Date cannot be null.");
		}
        m_cceItemID = new CCEItemID(ID, platform);
		m_date = date;
	}

    public CCEItem.CCEItemID getCCEItemID() {
        return m_cceItemID;
	}

    public String getID() {
        return m_cceItemID.getID();
	}

	public Date getDate() {
		return m_date;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDeprecated(boolean deprecated) {
		m_deprecated = deprecated;
	}

	public boolean isDeprecated() {
		return m_deprecated;
	}

    public void addParameter(CCEParameter parameter) {
		if (parameter == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		// The set keeps insertion order and silently ignores a parameter equal to one already
		// held.
		m_parameters.add(parameter);
	}

	public Set<CCEParameter> getParameters() {
		// Callers get a read-only view, so additions must go through addParameter.
		return Collections.unmodifiableSet(m_parameters);
	}

    public void addTechnicalMechanism(CCETechnicalMechanism technicalMechanism) {
		if (technicalMechanism == null) {
			throw new IllegalArgumentException("Technical mechanism cannot be null.");
		}
		m_technicalMechanisms.add(technicalMechanism);
	}

	public Set<CCETechnicalMechanism> getTechnicalMechanisms() {
		return Collections.unmodifiableSet(m_technicalMechanisms);
	}

    public void addReference(CCEReference reference) {
		if (reference == null) {
			throw new IllegalArgumentException("Reference cannot be null.");
		}
		m_references.add(reference);
	}

	public Set<CCEReference> getReferences() {
		return Collections.unmodifiableSet(m_references);
	}

    public void addNIST80053ControlEntry(NIST80053ControlEntry complianceMapping) {
        if (complianceMapping == null) {
            throw new IllegalArgumentException("Compliance mapping cannot be null.");
        }
        m_nist80053ControlEntries.add(complianceMapping);
	}

    public Set<NIST80053ControlEntry> getNIST80053ControlEntries() {
        // Unlike the other getters, this returns the backing set itself rather than a read-only
        // view.
        return m_nist80053ControlEntries;
	}

	@Override
    public int compareTo(CCEItem o) {
		// Items are ordered by the case-sensitive ID string, then by date, and the platform takes
		// no part in the order.
		int result = getID().compareTo(o.getID());
		if (result == 0) {
			result = getDate().compareTo(o.getDate());
		}
		return result;
	}

	@Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof CCEItem)) {
            return false;
        }

        CCEItem cceItem = (CCEItem)obj;
        // All fields except the NIST control entries must match, and the description may be null
        // on both sides.
        return m_cceItemID.equals(cceItem.m_cceItemID) &&
        	   m_date.equals(cceItem.m_date) &&
        	   ObjectUtils.equalsOrNull(m_description, cceItem.m_description) &&
        	   m_deprecated == cceItem.m_deprecated &&
        	   m_parameters.equals(cceItem.m_parameters) &&
        	   m_technicalMechanisms.equals(cceItem.m_technicalMechanisms) &&
        	   m_references.equals(cceItem.m_references);
    }

    @Override
    public int hashCode()
    {
        // Hashing only the key agrees with equals, because equal items always have equal keys.
        return m_cceItemID.hashCode();
    }

    @Override
    public String toString()
    {
        return m_cceItemID.toString();
    }

    private CCEItemID m_cceItemID;
    private Date m_date;
    private String m_description;
	private boolean m_deprecated = false;
	private Set<CCEParameter> m_parameters = new LinkedHashSet<CCEParameter>();
	private Set<CCETechnicalMechanism> m_technicalMechanisms = new LinkedHashSet<CCETechnicalMechanism>();
	private Set<CCEReference> m_references = new LinkedHashSet<CCEReference>();
    private Set<NIST80053ControlEntry> m_nist80053ControlEntries = new LinkedHashSet<NIST80053ControlEntry>();
}
