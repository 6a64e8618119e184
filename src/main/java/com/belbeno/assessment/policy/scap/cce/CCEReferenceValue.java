/*
 * Gives the text of a CCE reference its own string-ID type, so it cannot be passed where another
 * string ID is expected.
 */
package com.belbeno.assessment.policy.scap.cce;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * The value of a CCE reference (such as a section of the referenced document). Equal when the text is equal.
 */
public final class CCEReferenceValue extends TypeSafeStringID
{
    public CCEReferenceValue(String value)
    {
        super(value);
    }
}
