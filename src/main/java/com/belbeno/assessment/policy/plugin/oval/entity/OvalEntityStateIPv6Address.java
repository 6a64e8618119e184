/*
 * Evaluates an OVAL state entity of ipv6_address type in the same way as the IPv4 entity: cast
 * wraps each string in an OvalEntityStateIPv6AddressValue, and evaluate maps the entity's
 * operation onto that value's equals, compareTo, subSetOf and superSetOf, with the collected input
 * on the left and the state's value on the right.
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

public class OvalEntityStateIPv6Address extends
		OvalEntityStateSimpleBaseType<OvalEntityStateIPv6AddressValue>
	{
	
	public OvalEntityStateIPv6Address(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask, String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException
		{
		
		super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
		}
	
	
	
	
	@Override
	public OvalEntityStateIPv6AddressValue cast(String value)	
		{
		
		// Only NumberFormatException is rewrapped; any other exception from the value constructor
		// reaches the caller unchanged.
		try
			{
			return new OvalEntityStateIPv6AddressValue(value);
			}
		catch (NumberFormatException exception)
			{
			throw new IllegalArgumentException("OVAL entity value not supported for ipv6_address data type.");
			}
		}
	
	
	@Override
	protected boolean evaluate(OvalCheckContext checkContext, OvalEntityStateIPv6AddressValue value, OvalEntityStateIPv6AddressValue input) throws TestException	
		{
		// Any operation outside these eight cases ends in the base type's unsupported-operation
		// exception instead of a result.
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
	 * The instanceof test keeps an entity of another class from comparing equal when the base
	 * fields match.
	 */
	@Override
	public boolean equals(Object anObject)	
		{
		return (super.equals(anObject) && (anObject instanceof OvalEntityStateIPv6Address));
		}

	}
