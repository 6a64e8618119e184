package com.belbeno.assessment.policy.plugin.oval.common;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL definition boolean enumeration type contains the "true" and "false" values.
 * 
 * 
 */
public enum OvalBooleanEnumeration {
	FALSE("false"),
	TRUE("true");

	/**
	 * The OVAL definition boolean value.
	 */
	private final String m_value;

	/**
	 * Get the OVAL boolean enumeration value of an element node attribute.
	 * 
	 * @param node The OVAL element attribute node.
	 * @param element The OVAL element node.
	 * @return An OVAL boolean enumeration value.
	 * @throws TestParseException if the element node attribute value is not recognized.
	 */
	public static OvalBooleanEnumeration parseNodeValue(final Node node, final Element element)
			throws TestParseException {
		// Convert the node value to a boolean.
		final String nodeValue = node.getNodeValue();
		// Matching is exact and case-sensitive, so "TRUE" or "1" is rejected. A null node value
		// matches nothing and throws.
		for (final OvalBooleanEnumeration entity : values()) {
			final String entityValue = entity.m_value;
			if (entityValue.equals(nodeValue)) {
				return entity;
			}
		}
		throw new TestParseException("Invalid OVAL boolean type: " + nodeValue, element);
	}

	/**
	 * Get the OVAL boolean enumeration value.
	 * 
	 * @return An OVAL boolean enumeration value.
	 */
	public String getValue() {
		return m_value;
	}

	/**
	 * Enumeration constructor.
	 * 
	 * @param value The OVAL boolean enumeration value.
	 */
	OvalBooleanEnumeration(final String value) {
		m_value = value;
	}
}
