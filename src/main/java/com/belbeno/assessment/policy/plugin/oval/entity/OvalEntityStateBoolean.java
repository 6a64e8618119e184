/*
 * Compares boolean entity values. cast maps the accepted spellings to a Boolean, and evaluate
 * supports only equals and not equal, throwing for any other operation.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;

import org.w3c.dom.Element;

/**
 * OvalEntityStateBoolean represents a boolean object entity in state elements, which tests the value for equality or
 * inequality.
 */
public class OvalEntityStateBoolean extends OvalEntityStateSimpleBaseType<Boolean>
{
    public OvalEntityStateBoolean(
        String name,
        OvalCheckEnumeration entityCheck,
        OvalDataTypeEnumeration dataType,
        OvalOperationEnumeration operation,
        OvalBooleanEnumeration mask,
        String variableReference,
        OvalCheckEnumeration variableCheck,
        boolean nil,
        Element element) throws CheckParseException
    {
        super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
    }

    @Override
    public Boolean cast(String value)
    {
        // Accepts exactly '0', '1', 'false' and 'true'. Matching is case-sensitive, so 'True' or '
        // true' reaches the default case and throws the translation error.
        switch (value)
        {
            case "0":
            case "false":
                return Boolean.FALSE;
            case "1":
            case "true":
                return Boolean.TRUE;
            default:
                throw getTranslationError(value);
        }
    }

    @Override
    protected boolean evaluate(
        OvalCheckContext checkContext,
        Boolean value,
        Boolean input) throws TestException
    {
        switch (getOperation())
        {
            case EQUALS:
                // Comparison uses the cast Boolean values, so '1' against 'true' counts as equal,
                // as does '0' against 'false'.
                return value.equals(input);
            case NOT_EQUAL:
                return !value.equals(input);
            default:
                throw getOperationNotSupportedException();
        }
    }

    @Override
    public boolean equals(Object anObject)
    {
        // Requires the other object to also be a boolean state, on top of the inherited equality.
        return super.equals(anObject) && anObject instanceof OvalEntityStateBoolean;
    }
}
