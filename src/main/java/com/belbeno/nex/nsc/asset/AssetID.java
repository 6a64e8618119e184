/*
 * Gives an asset's Long ID its own type, apart from other long IDs.
 */
package com.belbeno.nex.nsc.asset;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Identifier of an asset (device).
 */
public class AssetID extends TypeSafeLongID
{
    public AssetID(Long assetID)
    {
        super(assetID);
    }
}
