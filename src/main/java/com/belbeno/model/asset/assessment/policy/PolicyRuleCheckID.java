/*
 * String ID of a policy check. As a TypeSafeID it equals only another PolicyRuleCheckID holding
 * the same string.
 */
package com.belbeno.model.asset.assessment.policy;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * ID of a parsed policy check: the PCK's id attribute ("<check path>/<check>").
 */
public class PolicyRuleCheckID extends TypeSafeStringID
{
    public PolicyRuleCheckID(String ID)
    {
        super(ID);
    }
}
