package com.belbeno.assessment.policy.tenant;

import com.belbeno.multitenant.silo.SiloID;

/**
 * Provides access to the SILO ID that is mapped to the resource group.
 *
 */
public interface ISiloResourceGroup
{
	/**
	 * LegacySiloResourceGroup also builds its name from this ID.
	 */
	public SiloID getSiloID();
}
