/*
 * Record-typed state entity: state XML becomes an OvalEntityStateRecordValue of named field
 * entities, while item text is wrapped in a root element and parsed into an
 * OvalEntityItemRecordValue. evaluate supports only EQUALS, which holds when the state value's
 * compareTo finds every state field matched by the item record, and addQueries forwards query
 * registration to each state field entity.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.vulnck.QueryCollection;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;
import com.belbeno.plugin.vulnck.TestParseException;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents a state record value.
 */
public class OvalEntityStateRecord extends OvalEntityStateComplexBaseType<OvalEntityRecordValue> {

	/**
	 * Constructor for a state record object.
	 * @param name name.
	 * @param entityCheck entity check.
	 * @param dataType data type.
	 * @param operation operator.
	 * @param mask mask.
	 * @param variableReference variable reference.
	 * @param variableCheck variable check.
	 * @param nil entity nil.
	 * @param element element containing the state record value.
	 * @throws CheckParseException if the entity cannot be parsed.
	 */
	public OvalEntityStateRecord(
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

	@Override
	public OvalEntityRecordValue castToStateEntity(final Element value) throws TestParseException {
		// The child field elements of the given element are parsed into named field entities by
		// the record value's constructor.
		return new OvalEntityStateRecordValue(value);
	}

	@Override
	public OvalEntityRecordValue castToItemEntity(final String value) throws TestException {
		final String toElement;
		final Element element;

		try {
			// Wrapping gives the fragment a single root, so text holding several sibling field
			// elements parses as one document.
			toElement = "<values>" + value + "</values>";

			element = StringUtils.getDocumentElement(toElement);

			return new OvalEntityItemRecordValue(element);
		}
		catch(final IOException | SAXException exception) {
			// Parse failures surface as TestException carrying the raw, unwrapped text.
			throw new TestException("XML parse error: " + value);
		}
	}

	@Override
    protected boolean evaluate(
        final OvalCheckContext checkContext,
        final OvalEntityRecordValue value,
        final OvalEntityRecordValue input)
        throws TestException {
		switch(getOperation()) {
	    	case EQUALS: {
	    		// value is the state record and input the item record; the state side's compareTo
	    		// only returns 0 or -1, and throws when input is not an item record.
	    		return value.compareTo(checkContext, input) == 0;
	    	}
	    	default: {
    			throw getOperationNotSupportedException();
	    	}
	    }
	}

	@Override
	public void addQueries(final QueryCollection queryCollection) {
		final OvalEntityStateRecordValue value;
		final Map<String, OvalEntityStateSimpleBaseType<?>> fieldMap;

		// Only a state record value carries field entities; when m_value holds anything else no
		// queries are added.
		if(m_value instanceof OvalEntityStateRecordValue) {
			value = (OvalEntityStateRecordValue) m_value;

			fieldMap = value.getEntityStateField();

			for(final OvalEntityBaseType fieldEntity : fieldMap.values()) {
				fieldEntity.addQueries(queryCollection);
			}
		}
	}

	@Override
	public boolean equals(final Object anObject) {
		// Besides the inherited checks, equality requires the other object to be a state record
		// entity as well.
		return super.equals(anObject) && anObject instanceof OvalEntityStateRecord;
	}
}
