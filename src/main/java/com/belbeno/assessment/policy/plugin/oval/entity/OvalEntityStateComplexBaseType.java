/*
 * Holds a typed state value read from a DOM element and compares it against collected item values.
 * The constructor decodes the element through the subclass hook castToStateEntity only when the
 * entity has neither a variable reference nor nil set, so m_value is null in those cases.
 * Evaluation resolves the value into a one-element list, converts the item's string through
 * castToItemEntity, and applies the subclass's three-argument evaluate to each pair. Equality and
 * hashing add m_value to whatever the superclass compares.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;

public abstract class OvalEntityStateComplexBaseType<T> extends OvalEntityBaseType
{
	/**
	 * The first placeholder takes the text that failed to convert, the second the data type's
	 * value string.
	 */
	private static final String TRANSLATION_ERROR = "OVAL entity value (%s) could not be translated into %s data type.";

	protected final T m_value;

	public OvalEntityStateComplexBaseType(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask,
			String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException
	{
		super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil);

		// Decoding is skipped when a variable reference or nil is set, because the element then
		// carries no literal value to read.
		if (!isVariableReferenceSet() && !isNil())
		{
			m_value = castToStateEntity(element);
		}
		else
		{
			m_value = null;
		}
	}

	public T resolve() throws TestException
	{
		if (isNil())
		{
			throw new TestException("OVAL entity with nil value cannot be resolved.");
		}
		else if (isVariableReferenceSet())
		{
			throw new TestException("OVAL entity variable reference connot be resolved in the OVAL EntityComplexBaseType.");
		}

		return m_value;
	}

	/**
	 * Wraps the single stored value in a read-only one-element list; the check context is not
	 * used. Unlike resolve(), a null m_value is rejected here, so callers of this overload never
	 * receive a null element.
	 */
	public List<T> resolve(OvalCheckContext checkContext) throws TestException
	{
		if (isNil())
		{
			throw new TestException("OVAL entity with nil value cannot be resolved.");
		}
		else if (isVariableReferenceSet())
		{
			throw new TestException("OVAL entity with variable reference cannot be resolved.");
		}
		else if (m_value == null)
		{
			throw new TestException("OVAL entity with null value cannot be resolved.");
		}

		List<T> values = Arrays.asList(m_value);
		
		return Collections.unmodifiableList(values);
	}

	/**
	 * Returned rather than thrown, so a subclass conversion can write "throw
	 * getTranslationError(text)".
	 */
	protected IllegalArgumentException getTranslationError(String value)
	{
		return new IllegalArgumentException(String.format(TRANSLATION_ERROR, value, getDataType().getValue()));
	}

	protected abstract T castToStateEntity(Element element) throws TestParseException;
	
	protected abstract T castToItemEntity(String value) throws TestException;
	
	protected abstract boolean evaluate(OvalCheckContext checkContext, T value, T input) throws TestException;
	
	@Override
	protected boolean evaluate(OvalCheckContext checkContext, OvalItemEntity itemEntity) throws TestException
	{
		List<T> values = resolve(checkContext);
		
		String itemValue = itemEntity.getValue();
		T input = castToItemEntity(itemValue);
		
		// Counting matches means every resolved value must satisfy the operation; with the
		// one-element list from resolve this reduces to the result of the single comparison.
		int matches = 0;
		
		for (T value : values)
		{
			if (evaluate(checkContext, value, input))
			{
				matches++;
			}
		}
		
		// The isEmpty guard keeps an empty list from passing, since 0 matches would otherwise
		// equal a size of 0.
		return !values.isEmpty() && matches == values.size();
	}
	
	@Override
	public int hashCode()
	{
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(m_value);
		hashCodeBuilder.appendSuper(super.hashCode());
		
		return hashCodeBuilder.toHashCode();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object anObject)
	{
		// The peer must also be this base type; its value is then compared null-safely. The
		// unchecked cast only affects the static type, since Objects.equals takes Object.
		if(super.equals(anObject) && anObject instanceof OvalEntityStateComplexBaseType<?>)
		{
			OvalEntityStateComplexBaseType<T> peer = (OvalEntityStateComplexBaseType<T>)anObject;
			return Objects.equals(m_value, peer.m_value);
		}
		
		return false;
	}
}
