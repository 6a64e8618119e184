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
 * Represents a state integer value.
 */
public class OvalEntityStateInt extends OvalEntityStateSimpleBaseType<BigInteger> {

	/**
	 * Constructor for a state integer.
	 * @param name name.
	 * @param entityCheck entity check.
	 * @param dataType data type.
	 * @param operation operation.
	 * @param mask mask.
	 * @param variableReference variable reference.
	 * @param variableCheck variable check.
	 * @param nil entity nil.
	 * @param element element containing the integer as a value.
	 * @throws CheckParseException if the entity cannot be parsed.
	 */
	public OvalEntityStateInt(
        final String name,
        final OvalCheckEnumeration entityCheck,
        final OvalDataTypeEnumeration dataType,
        final OvalOperationEnumeration operation,
        final OvalBooleanEnumeration mask,
        final String variableReference,
        final OvalCheckEnumeration variableCheck,
        final boolean nil,
        final Element element)
        throws CheckParseException
    {
		super(
            name,
            entityCheck,
            dataType,
            operation,
            mask,
            variableReference,
            variableCheck,
            nil,
            element);
	}

	/**
	 * Parses an arbitrary-size decimal integer with an optional sign, so there is no overflow.
	 * Unparseable text becomes IllegalArgumentException.
	 */
	@Override
    public BigInteger cast(final String value) {
		try {
			return new BigInteger(value);
		}
		catch(final NumberFormatException exception) {
			throw new IllegalArgumentException("OVAL entity value not supported for int data type.");
		}
	}

	@Override
	protected boolean evaluate(
        final OvalCheckContext checkContext,
        final BigInteger value,
        final BigInteger input)
        throws TestException {
		switch(getOperation()) {
			case BITWISE_AND: {
				// True when every bit set in the state value is also set in the input, e.g. value
				// 6 with input 7.
				return input.and(value).equals(value);
			}
			case BITWISE_OR: {
				// True when the input has no bits outside the state value, e.g. value 6 matches
				// input 2 but not input 1.
				return input.or(value).equals(value);
			}
			case EQUALS: {
				return input.compareTo(value) == 0;
			}
			case GREATER_THAN: {
				return input.compareTo(value) > 0;
			}
			case GREATER_THAN_OR_EQUAL: {
				return input.compareTo(value) >= 0;
			}
			case LESS_THAN: {
				return input.compareTo(value) < 0;
			}
			case LESS_THAN_OR_EQUAL: {
				return input.compareTo(value) <= 0;
			}
			case NOT_EQUAL: {
				return input.compareTo(value) != 0;
			}
			default: {
				// Operations not listed here, such as pattern matching, are rejected for integers.
				throw getOperationNotSupportedException();
			}
		}
	}

	@Override
	public boolean equals(final Object anObject) {
		// Additionally requires the other object to be an OvalEntityStateInt, on top of the base
		// comparison.
		return super.equals(anObject) && anObject instanceof OvalEntityStateInt;
	}
}
