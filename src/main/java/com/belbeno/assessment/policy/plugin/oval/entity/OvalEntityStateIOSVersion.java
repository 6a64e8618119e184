/*
 * Models an OVAL state entity whose values are IOS version strings. cast wraps each text value in
 * an OvalEntityStateIOSVersionValue, and evaluate compares the item's value with the state's
 * through that class's compareTo, choosing the test from the entity's operation. The entity's
 * attributes are parsed by the base type.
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
 * A state entity of the OVAL ios_version data type, compared as Cisco IOS versions.
 */
public class OvalEntityStateIOSVersion extends
		OvalEntityStateSimpleBaseType<OvalEntityStateIOSVersionValue>
	{
	
	public OvalEntityStateIOSVersion(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask, String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException
		{
		super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
		}
	
	
	@Override
	public OvalEntityStateIOSVersionValue cast(String value)
		{
		return new OvalEntityStateIOSVersionValue(value);
		}
	
	
	/**
	 * The sign of input.compareTo(value) decides every case. Here input is the collected item's
	 * value and value is the state's value, so GREATER_THAN holds when the item orders after the
	 * state. Any other operation throws the base type's not-supported exception.
	 */
	@Override
	protected boolean evaluate(OvalCheckContext checkContext, OvalEntityStateIOSVersionValue value, OvalEntityStateIOSVersionValue input) throws TestException
		{
		switch (getOperation())
			{
			case EQUALS:
				return input.compareTo(value) == 0;
			case NOT_EQUAL:
				return input.compareTo(value) != 0;
			case GREATER_THAN:
				return input.compareTo(value) > 0;
			case GREATER_THAN_OR_EQUAL:
				return input.compareTo(value) >= 0;
			case LESS_THAN:
				return input.compareTo(value) < 0;
			case LESS_THAN_OR_EQUAL:
				return input.compareTo(value) <= 0;
			default:
				throw getOperationNotSupportedException();
			}
		}
	
	
	/**
	 * The extra type test stops a state of another simple type, with equal base fields, from
	 * counting as equal.
	 */
	@Override
	public boolean equals(Object anObject)
		{
		return (super.equals(anObject) && (anObject instanceof OvalEntityStateIOSVersion));
		}
	}
