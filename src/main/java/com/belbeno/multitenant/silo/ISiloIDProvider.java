/*
 * Source of the current silo's SiloID, queried through getID.
 */
package com.belbeno.multitenant.silo;

/**
 * Supplies the silo that the current work belongs to.
 */
public interface ISiloIDProvider
{
    SiloID getID();
}
