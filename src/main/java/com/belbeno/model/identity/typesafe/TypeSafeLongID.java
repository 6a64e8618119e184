/*
 * Base for Long-valued IDs; equality and hashing come from TypeSafeID, applied to the boxed value.
 */
package com.belbeno.model.identity.typesafe;

/**
 * Base of identifiers that wrap a Long. The value is kept boxed (never unboxed here).
 */
public class TypeSafeLongID extends TypeSafeID<Long>
{
    public TypeSafeLongID(Long ID)
    {
        super(ID);
    }
}
