/*
 * Compares dot-separated revision strings from a state against item values for the six ordering
 * operations. compare splits both strings on dots and compares the parts pairwise with
 * compareSinglePart, stopping at the first difference. A positive result means the input is
 * greater than the state value, and evaluate maps each operation to the sign of that result.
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

public class OvalEntityStateFilesetRevision extends OvalEntityStateSimpleBaseType<String>
{
	public OvalEntityStateFilesetRevision(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask,
			String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException
	{
		super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
	}
	
	private static int compare(String value, String input) throws TestException
	{
		if (value.equals(input)) return 0;
		String[] valueParts = value.split(DELIMITER);
		String[] inputParts = input.split(DELIMITER);
		int inputPartsIndex = 0;
		// The loop runs to the longer length and pads the shorter side with "0", so "1.2" and
		// "1.2.0" compare equal, while "1.2" against input "1.2.1" gives 1 - 0 = 1.
		int ret = 0;
		// Compare the dot-separated parts pairwise until one differs.
		
		for (int valuePartsIndex = 0; ret == 0 && (valuePartsIndex < valueParts.length || inputPartsIndex < inputParts.length); valuePartsIndex++, inputPartsIndex++)
		{
			// A missing value part is treated as 0.
			if (valuePartsIndex >= valueParts.length)
			{
				ret = compareSinglePart("0", inputParts[inputPartsIndex]);
			}
			else if (inputPartsIndex >= inputParts.length)
			{
			// A missing input part is treated as 0.
				ret = compareSinglePart(valueParts[valuePartsIndex], "0");
			}
			else
			{
				ret = compareSinglePart(valueParts[valuePartsIndex], inputParts[inputPartsIndex]);
			}
		}
		return ret;
	}
	
	/**
	 * Parts that both parse as ints after trimming compare numerically, so "10" is greater than
	 * "9". If either part fails to parse, the untrimmed strings compare by String.compareTo, where
	 * "9" sorts after "10".
	 */
	private static int compareSinglePart(String value, String input) {
		try
		{
			int valueInteger = Integer.parseInt(value.trim());
			int inputInteger = Integer.parseInt(input.trim());
			return inputInteger - valueInteger;
		}
		catch (NumberFormatException e)
		{
			return input.compareTo(value);
		}
	}

	@Override
	public String cast(String value)
	{
		return value;
	}

	@Override
	protected boolean evaluate(OvalCheckContext checkContext, String value, String input) throws TestException
	{
		// Each operation tests the sign of compare; any other operation throws.
		switch (getOperation())
		{
			case EQUALS:
				return compare(value, input) == 0;
			case NOT_EQUAL:
				return compare(value, input) != 0;
			case GREATER_THAN:
				return compare(value, input) > 0;
			case GREATER_THAN_OR_EQUAL:
				return compare(value, input) >= 0;
			case LESS_THAN:
				return compare(value, input) < 0;
			case LESS_THAN_OR_EQUAL:
				return compare(value, input) <= 0;
			default:
				throw getOperationNotSupportedException();
		}
	}
	
	@Override
	public boolean equals(Object anObject)
	{
		return super.equals(anObject) && anObject instanceof OvalEntityStateFilesetRevision;
	}
	
	private static final String DELIMITER = "\\.";
}
