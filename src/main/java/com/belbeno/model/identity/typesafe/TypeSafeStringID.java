/*
 * Base for String-valued IDs, such as PolicyRuleCheckID.
 */
package com.belbeno.model.identity.typesafe;

/**
 * Base of identifiers that wrap a string.
 */
public class TypeSafeStringID extends TypeSafeID<String>
{
    public TypeSafeStringID(String ID)
    {
        super(ID);
    }
}
