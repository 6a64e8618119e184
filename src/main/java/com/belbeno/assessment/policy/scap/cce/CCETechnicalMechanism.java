/*
 * Gives the text naming a CCE item's technical mechanism its own string-ID type, distinct from
 * other string IDs.
 */
package com.belbeno.assessment.policy.scap.cce;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * A technical mechanism by which a CCE item's setting is made. Equal when the text is equal.
 */
public final class CCETechnicalMechanism extends TypeSafeStringID
{
    public CCETechnicalMechanism(String value)
    {
        super(value);
    }
}
