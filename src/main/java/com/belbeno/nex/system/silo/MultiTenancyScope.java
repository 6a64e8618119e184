/*
 * Two-valued scope that marks an object as global or as owned by one silo.
 */
package com.belbeno.nex.system.silo;

/**
 * Whether an object is shared by all silos (GLOBAL) or owned by one silo (SILO).
 */
public enum MultiTenancyScope
{
    GLOBAL,
    SILO
}
