/*
 * Gives a CCE item's setting value its own string-ID type, so the compiler keeps it apart from
 * other string IDs.
 */
package com.belbeno.assessment.policy.scap.cce;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * A parameter (setting value) of a CCE item. Equal when the text is equal.
 */
public final class CCEParameter extends TypeSafeStringID
{
    public CCEParameter(String value)
    {
        super(value);
    }
}
