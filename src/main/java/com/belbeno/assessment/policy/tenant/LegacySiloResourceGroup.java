/*
 * Resource group tied to one silo and named with a silo: prefix; equality and hashing add the silo
 * ID to the base class's own checks.
 */
package com.belbeno.assessment.policy.tenant;

import com.google.common.base.MoreObjects;
import com.belbeno.multitenant.silo.SiloID;

public class LegacySiloResourceGroup extends ResourceGroup implements ISiloResourceGroup
{

	// Prefix of legacy silo resource group names
	private static final String LEGACY_RESGRP_SILO_PREFIX = "silo:";
	
	private SiloID m_siloID;
	
	public LegacySiloResourceGroup(SiloID siloID)
	{
		super(siloID.getID());
		m_siloID = siloID;
	}
	
	@Override
	public String getName()
	{
		// For a silo ID of 42 the name is silo:42.
		return LEGACY_RESGRP_SILO_PREFIX + m_siloID.getID();
	}

	@Override
	public SiloID getSiloID()
	{
		return m_siloID;
	}

	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((m_siloID == null) ? 0 : m_siloID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Checked after super.equals, so only objects of this exact class can be equal, never
		// subclasses or plain ResourceGroup instances.
		if (getClass() != obj.getClass())
			return false;
		LegacySiloResourceGroup other = (LegacySiloResourceGroup) obj;
		if (m_siloID == null)
		{
			if (other.m_siloID != null)
				return false;
		}
		else if (!m_siloID.equals(other.m_siloID))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this).add("Silo ID", m_siloID).add("Name", getName()).toString();
	}

	
}
