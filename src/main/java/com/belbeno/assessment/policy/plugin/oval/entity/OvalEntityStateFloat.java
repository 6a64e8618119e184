/*
 * Holds float state values and compares them with item values through Float.compareTo. cast turns
 * the text forms "NaN", "INF" and "-INF" into the matching Float constants and passes any other
 * text to Float.valueOf.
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

public class OvalEntityStateFloat extends OvalEntityStateSimpleBaseType<Float>
{
	public OvalEntityStateFloat(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask,
			String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException
	{
		super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
	}

	@Override
	public Float cast(String value)
	{
		try
		{
			// The special spellings are matched first because Float.valueOf does not read "INF" or
			// "-INF"; e.g. "-INF" yields Float.NEGATIVE_INFINITY while "1.5e3" parses to 1500.0.
			switch (value)
			{
				case NaN:
					return Float.NaN;
				case POSITIVE_INFINITY:
					return Float.POSITIVE_INFINITY;
				case NEGATIVE_INFINITY:
					return Float.NEGATIVE_INFINITY;
				default:
					return Float.valueOf(value);
			}
		}
		catch (NumberFormatException exception)
		{
			// Parse failures surface as IllegalArgumentException rather than
			// NumberFormatException.
			throw new IllegalArgumentException("OVAL entity value not supported for float data type.");
		}
	}

	@Override
	protected boolean evaluate(OvalCheckContext checkContext, Float value, Float input) throws TestException
	{
		// Float.compareTo gives a total order: NaN equals NaN and sorts above positive infinity,
		// and -0.0 sorts below 0.0. So EQUALS with a NaN state value matches a NaN item, unlike
		// the == operator.
		switch (getOperation())
		{
			case EQUALS:
				return input.compareTo(value) == 0;
			case GREATER_THAN:
				return input.compareTo(value) > 0;
			case GREATER_THAN_OR_EQUAL:
				return input.compareTo(value) >= 0;
			case LESS_THAN:
				return input.compareTo(value) < 0;
			case LESS_THAN_OR_EQUAL:
				return input.compareTo(value) <= 0;
			case NOT_EQUAL:
				return input.compareTo(value) != 0;
			default:
				throw getOperationNotSupportedException();
		}
	}
	
	@Override
	public boolean equals(Object anObject)
	{
		return super.equals(anObject) && anObject instanceof OvalEntityStateFloat;
	}

	/**
	 * These text forms are recognised by cast in addition to what Float.valueOf reads.
	 */
	private static final String NaN = "NaN";
	private static final String NEGATIVE_INFINITY = "-INF";
	private static final String POSITIVE_INFINITY = "INF";
}
