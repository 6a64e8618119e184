/*
 * Represents a CCE reference as a key made of a non-null resource ID and a non-null
 * CCEReferenceValue. The outer class wraps exactly one such key and hands equality, hashing and
 * its string form to it, so two references are equal whenever their keys are.
 */
package com.belbeno.assessment.policy.scap.cce;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class CCEReference
{
	public static class CCEReferenceID
	{

        public CCEReferenceID(String ID, CCEReferenceValue value)
		{
			if (ID == null) {
				throw new IllegalArgumentException("CCE reference ID cannot be null.");
			}

			if (value == null) {
				throw new IllegalArgumentException("CCE reference value cannot be null.");
			}

			m_ID = ID;
			m_value = value;
		}

		public String getID( )
		{
			return m_ID;
		}

		public CCEReferenceValue getValue( )
		{
			return m_value;
		}

		public boolean equals(Object obj)
		{
			if (obj == null) {
				return false;
			}

			if (obj == this) {
				return true;
			}

			if (!(obj instanceof CCEReferenceID)) {
				return false;
			}

            CCEReferenceID cceReferenceID = (CCEReferenceID)obj;
            // The ID is compared without regard to case, while the value uses its own equals.
            return getID().equalsIgnoreCase(cceReferenceID.getID()) && getValue().equals(cceReferenceID.getValue());
		}

		public int hashCode()
		{
			// The ID is lower-cased before hashing so that keys equal under equalsIgnoreCase get
			// the same hash.
			return new HashCodeBuilder().append(getID().toLowerCase()).append(getValue()).hashCode();
		}

		public String toString( )
		{
			// The key prints as the ID, then " = ", then the value's string form.
			return getID() + " = " + getValue();
		}

		private final String m_ID;
		private final CCEReferenceValue m_value;
	}

	/**
	 * Null arguments are rejected by the nested key's constructor.
	 */
	public CCEReference(String resourceID, CCEReferenceValue value)
	{
        m_cceReferenceID = new CCEReferenceID(resourceID, value);
	}

    public CCEReference.CCEReferenceID getID() {
        return m_cceReferenceID;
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

		if (!(obj instanceof CCEReference)) {
			return false;
		}

        CCEReference cceReference = (CCEReference)obj;
		return getID().equals(cceReference.getID());
	}

    @Override
	public int hashCode() {
		return getID().hashCode();
	}

	@Override
	public String toString( )
	{
		return getID().toString();
	}

    private final CCEReferenceID m_cceReferenceID;
}
