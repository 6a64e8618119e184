/*
 * Makes the resource group of one silo, keeping the SiloID alongside the name taken from it.
 */
package com.belbeno.assessment.policy.tenant;

import com.belbeno.multitenant.silo.SiloID;

/**
 * The resource group of one silo; its name is the silo ID, which names the silo's directory.
 */
public class SiloResourceGroup extends ResourceGroup implements ISiloResourceGroup
{
    public SiloResourceGroup(SiloID siloID)
    {
        // A null siloID fails here with NullPointerException, before the name check in
        // ResourceGroup can run.
        super(siloID.getID());
        m_siloID = siloID;
    }

    @Override
    public SiloID getSiloID()
    {
        return m_siloID;
    }

    private final SiloID m_siloID;
}
