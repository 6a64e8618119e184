/*
 * Records one NIST SP 800-53 control ID with the publication date of its revision, where the date
 * is required but the control ID may be null.
 */
package com.belbeno.assessment.policy.scap.cce;

import java.util.Date;

public class NIST80053ControlEntry
{
    public NIST80053ControlEntry(Date date, String control)
	{
		if (date == null) {
			throw new IllegalArgumentException("date cannot be null.");
		}

		m_publicationDate = date;
        m_controlID = control;
	}

    public String getControlID()
    {
        return m_controlID;
    }

	/**
	 * The published date of the NIST SP 800-53 revision.
	 */
	public Date getPublicationDate() {
		return m_publicationDate;
	}

    /**
     * Since equals is not overridden, sets hold these entries by identity.
     */
    private final String m_controlID;
	private final Date m_publicationDate;
}
