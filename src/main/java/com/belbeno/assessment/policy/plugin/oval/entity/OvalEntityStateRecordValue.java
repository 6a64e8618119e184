/*
 * Builds a state record from the 'field' child elements of an XML element, keyed by lower-cased
 * name attribute, each parsed into a simple state entity. compareTo matches every state field
 * against the same-named item field entities of an item record, and toItemString renders the
 * fields in item format after resolving their values. equals and hashCode depend solely on the
 * field map.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.framework.plugin.oval.result.OvalItemEntityIterator;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a state record value.
 */
public class OvalEntityStateRecordValue extends OvalEntityRecordValue {

	/**
	 * Constructor for a state record value.
	 * @param element non-null element containing the state record value.
	 * @throws TestParseException if the record or one of its fields cannot be parsed.
	 */
	public OvalEntityStateRecordValue(final Element element) throws TestParseException {
		NodeList nodeList;
		Node childNode;
		String childNodeName;
		Node nameAttribute;
		String name;
		OvalEntityStateSimpleBaseType<?> stateFieldEntity;

		nodeList = element.getChildNodes();

		for(int i = 0; i < nodeList.getLength(); i++) {
			childNode = nodeList.item(i);

			// Text, comment and whitespace nodes between fields are skipped; only element children
			// are examined.
			if(childNode.getNodeType() == Node.ELEMENT_NODE) {

				childNodeName = childNode.getNodeName();

				switch(childNodeName) {
					case "field": {
						nameAttribute = childNode.getAttributes().getNamedItem("name");

						if(nameAttribute == null) {
							throw new TestParseException("The EntityStateRecord contains field that without a name attribute.", element);
						}

						// Names are lower-cased, so 'Foo' and 'foo' count as duplicates, and
						// compareTo looks up item fields by this lower-cased key.
						name = nameAttribute.getNodeValue().toLowerCase();

						if(m_entityStateField.get(name) != null) {
							throw new TestParseException("The EntityStateRecord contains fields with the same name.", element);
						}

						try {
							// A field that fails to parse aborts the whole record, with the record
							// element given as context.
							stateFieldEntity = OvalEntityFieldFactory.parseEntity((Element) childNode);
						}
						catch(final CheckParseException exception) {
							throw new TestParseException("OVAL entity value is not successfully parsed: " + exception.getLocalizedMessage(), element);
						}

						m_entityStateField.put(name, stateFieldEntity);

						break;
					}
					// Any element other than 'field' aborts parsing.
					default: {
						throw new TestParseException("The record entity value contains element which is not a field entity.", element);
					}
				}
			}
		}
	}

	@Override
	public int compareTo(final OvalCheckContext checkContext, final OvalEntityRecordValue otherRecord) throws TestException {
		final OvalEntityItemRecordValue itemRecord;
		OvalEntityStateSimpleBaseType<?> stateFieldEntity;
		List<OvalItemEntity> ovalItemEntities;
		OvalItemEntityIterator ovalItemEntityIterator;

		if(otherRecord != null && otherRecord instanceof OvalEntityItemRecordValue) {
			itemRecord = (OvalEntityItemRecordValue) otherRecord;

			// Returns -1 at the first state field whose item entities are missing, empty or do not
			// match, and 0 only after all match; an empty record therefore yields 0.
			for(final Map.Entry<String, OvalEntityStateSimpleBaseType<?>> entry : m_entityStateField.entrySet()) {
				final String name = entry.getKey();
				stateFieldEntity = entry.getValue();

				if((ovalItemEntities = itemRecord.getEntityItemField().get(name)) == null || ovalItemEntities.isEmpty()) {
					return -1;
				}

				// The item entities found under this name are wrapped with the state field's own
				// name and passed to matches.
				ovalItemEntityIterator = new OvalItemEntityIterator(ovalItemEntities, stateFieldEntity.getName());

				if(!stateFieldEntity.matches(checkContext, ovalItemEntityIterator)) {
					return -1;
				}
			}

			return 0;
		}
		else {
			throw new TestException("The compared object is not a entity item record.");
		}
	}

	/**
	 * Returns the entity state field.
	 * @return the entity state field.
	 */
	public Map<String, OvalEntityStateSimpleBaseType<?>> getEntityStateField() {
		// The internal map itself is returned, so changes made through it alter this record.
		return m_entityStateField;
	}

	@Override
	public int hashCode() {
		final HashCodeBuilder hashCodeBuilder;

		hashCodeBuilder = new HashCodeBuilder();
		// Hashing the field map keeps hashCode consistent with equals, which compares the same
		// map.
		hashCodeBuilder.append(m_entityStateField);

		return hashCodeBuilder.toHashCode();
	}

	@Override
	public boolean equals(final Object anObject) {
		final OvalEntityStateRecordValue otherRecord;
		final Map<String, OvalEntityStateSimpleBaseType<?>> otherStateField;

		if(anObject != null && anObject instanceof OvalEntityStateRecordValue) {
			otherRecord = (OvalEntityStateRecordValue) anObject;

			otherStateField = otherRecord.getEntityStateField();


			// Map equality relies on each field entity's own equals.
			return m_entityStateField.equals(otherStateField);
		}
		else {
			return false;
		}
	}

	@Override
	public String toItemString(final OvalCheckContext checkContext) throws TestException {
		final StringBuilder sb;
		String name;
		OvalEntityStateSimpleBaseType<?> valueEntity;
		List<?> valueList;
		String value;
		StringBuilder valueBuilder;

		// A record without fields renders as an empty string.
		if(m_entityStateField.isEmpty()) {
			return new String();
		}

		sb = new StringBuilder();


		for(final Map.Entry<String, OvalEntityStateSimpleBaseType<?>> entry : m_entityStateField.entrySet()) {
			name = entry.getKey();
			valueEntity = entry.getValue();
			// Each field is resolved against the check context, and its values are joined with
			// commas, so [1, 2, 3] becomes "1,2,3".
			valueList = valueEntity.resolve(checkContext);
			valueBuilder = new StringBuilder();

			if(valueList.size() == 0) {
				throw new TestException("The field entity does not contain any value");
			}

			valueBuilder.append(String.valueOf(valueList.get(0)));

			for(int i = 1; i < valueList.size(); i++) {
				valueBuilder.append("," + String.valueOf(valueList.get(i)));
			}

			value = valueBuilder.toString();

			// Rendered fields are concatenated in the map's iteration order, which a HashMap does
			// not fix.
			sb.append(OvalEntityItemRecordValue.constructFieldEntity(name, value));
		}

		return sb.toString();
	}

	/**
	 * HashMap from lower-cased field name to its parsed state entity, filled once by the
	 * constructor.
	 */
	private final Map<String, OvalEntityStateSimpleBaseType<?>> m_entityStateField = new HashMap<>();
}
