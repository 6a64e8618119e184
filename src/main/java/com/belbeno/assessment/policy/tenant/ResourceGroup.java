/*
 * Names a group of policy resources by a non-null string and predeclares two shared groups, one
 * for built-in and one for global resources; subclasses such as SiloResourceGroup add what
 * identifies their owner.
 */
package com.belbeno.assessment.policy.tenant;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * A named group of policy resources (built-in, global custom, or one silo's). Groups are equal when
 * of the same class with the same name.
 */
public class ResourceGroup extends TypeSafeStringID
{
    public static final ResourceGroup BUILTIN = new ResourceGroup("builtin");

    public static final ResourceGroup GLOBAL = new ResourceGroup("global");

    public ResourceGroup(String name)
    {
        super(name);
        // A constructor must call super first, so the null check can only come after it.
        if (name == null)
        {
            throw new IllegalArgumentException("The resource group name cannot be null.");
        }
    }

    public String getName()
    {
        return getID();
    }
}
