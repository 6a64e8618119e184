/*
 * Compares binary entity values as numbers. cast reads hexadecimal text into a BigInteger, and
 * evaluate supports only equality and inequality, throwing for any other operation.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;

import java.math.BigInteger;

import org.w3c.dom.Element;

/**
 * OvalEntityStateBinary represents a binary object entity in state elements, which tests the value for equality or
 * inequality.
 */
public class OvalEntityStateBinary extends OvalEntityStateSimpleBaseType<BigInteger>
{
    public OvalEntityStateBinary(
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
    public BigInteger cast(String value)
    {
        try
        {
            // Parsed in base 16, so case and leading zeros do not matter: 'ff', 'FF' and '00ff'
            // all become 255 and compare equal. Text that is not hexadecimal, including an empty
            // string, ends in an IllegalArgumentException.
            return new BigInteger(value, 16);
        }
        catch (NumberFormatException exception)
        {
            throw new IllegalArgumentException("OVAL entity value not supported for binary data type.");
        }
    }

    @Override
    protected boolean evaluate(
        OvalCheckContext checkContext,
        BigInteger value,
        BigInteger input) throws TestException
    {
        switch (getOperation())
        {
            case EQUALS:
                // compareTo tests numeric equality, so the order of the two arguments does not
                // change the result.
                return input.compareTo(value) == 0;
            case NOT_EQUAL:
                return input.compareTo(value) != 0;
            default:
                throw getOperationNotSupportedException();
        }
    }

    @Override
    public boolean equals(Object anObject)
    {
        // Adds the requirement that the other object is also a binary state, so a state of another
        // class never equals this one, even with identical attributes.
        return super.equals(anObject) && anObject instanceof OvalEntityStateBinary;
    }
}
