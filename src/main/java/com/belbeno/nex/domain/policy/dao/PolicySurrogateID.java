/*
 * Gives a policy's Long storage key its own type, apart from other long IDs.
 */
package com.belbeno.nex.domain.policy.dao;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Opaque storage key of a policy.
 */
public class PolicySurrogateID extends TypeSafeLongID
{
    public PolicySurrogateID(Long ID)
    {
        super(ID);
    }
}
