/*
 * Evaluates an OVAL state entity of ipv4_address type: cast turns each string into an
 * OvalEntityStateIPv4AddressValue, and evaluate applies the entity's operation with the collected
 * input on the left and the state's value on the right. Each comparison works on the masked range
 * from head to tail address, so a plain address is a one-address range.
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

public class OvalEntityStateIPv4Address extends
		OvalEntityStateSimpleBaseType<OvalEntityStateIPv4AddressValue>
	{
	
	public OvalEntityStateIPv4Address(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask, String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException
		{
		
		super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
		}
	
	
	/**
	 * Invalid addresses already raise IllegalArgumentException from the value constructor and pass
	 * through unchanged; only NumberFormatException is rewrapped here.
	 */
	@Override
	public OvalEntityStateIPv4AddressValue cast(String value)	
		{
		
		try
			{
			return new OvalEntityStateIPv4AddressValue(value);
			}
		catch (NumberFormatException exception)
			{
			throw new IllegalArgumentException("OVAL entity value not supported for ipv4_address data type.");
			}
		}
	
	
	@Override
	protected boolean evaluate(OvalCheckContext checkContext, OvalEntityStateIPv4AddressValue value, OvalEntityStateIPv4AddressValue input) throws TestException	
		{
		switch (getOperation())
			{
			case EQUALS:
				return input.equals(value);
				
			case GREATER_THAN:
				return input.compareTo(value) > 0;
				
			case GREATER_THAN_OR_EQUAL:
				return input.compareTo(value) >= 0;
				
			case LESS_THAN:
				return input.compareTo(value) < 0;
				
			case LESS_THAN_OR_EQUAL:
				return input.compareTo(value) <= 0;
				
			case NOT_EQUAL:
				return !input.equals(value);
				
			case SUBSET_OF:
				return input.subSetOf(value);
				
			case SUPERSET_OF:
				return input.superSetOf(value);
				
			default:
				throw getOperationNotSupportedException();
			}
		}
	
	
	/**
	 * An object that is not an OvalEntityStateIPv4Address is never equal, even when the base
	 * fields match.
	 */
	@Override
	public boolean equals(Object anObject)	
		{
		return (super.equals(anObject) && (anObject instanceof OvalEntityStateIPv4Address));
		}


	}
