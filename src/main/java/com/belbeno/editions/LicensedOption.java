/*
 * Wraps a licence option's name in its own string-ID type, so option names are not confused with
 * other string IDs.
 */
package com.belbeno.editions;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * A licence option by name, as listed by the licence manager. It only names an option; whether it
 * is granted is for the licence manager to say.
 */
public final class LicensedOption extends TypeSafeStringID
{
    public LicensedOption(String name)
    {
        super(name);
    }
}
