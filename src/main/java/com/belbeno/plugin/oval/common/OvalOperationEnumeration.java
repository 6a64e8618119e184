/*
 * Lists the OVAL comparison operations, each paired with the exact attribute text that names it,
 * and parses that text from a DOM attribute node. When parsing fails, a TestParseException carries
 * the enclosing element, so the caller can report where the bad value was.
 */
package com.belbeno.plugin.oval.common;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL operation enumeration: how an item value is compared with a state or object value.
 */
public enum OvalOperationEnumeration {
    EQUALS("equals"),
    NOT_EQUAL("not equal"),
    CASE_INSENSITIVE_EQUALS("case insensitive equals"),
    CASE_INSENSITIVE_NOT_EQUAL("case insensitive not equal"),
    GREATER_THAN("greater than"),
    LESS_THAN("less than"),
    GREATER_THAN_OR_EQUAL("greater than or equal"),
    LESS_THAN_OR_EQUAL("less than or equal"),
    BITWISE_AND("bitwise and"),
    BITWISE_OR("bitwise or"),
    PATTERN_MATCH("pattern match"),
    SUBSET_OF("subset of"),
    SUPERSET_OF("superset of");

    /**
     * Get the OVAL operation enumeration value of an element attribute (exact, case-sensitive
     * match).
     *
     * @throws TestParseException if the attribute value is not recognized.
     */
    public static OvalOperationEnumeration parseNodeValue(final Node node, final Element element)
            throws TestParseException {
        final String nodeValue = node.getNodeValue();
        for (final OvalOperationEnumeration entity : values()) {
            // Compares the node value with the OVAL text, not with the constant name: "case
            // insensitive equals" parses, while "CASE_INSENSITIVE_EQUALS" or "Equals" throws. A
            // null node value matches nothing and also throws.
            if (entity.m_value.equals(nodeValue)) {
                return entity;
            }
        }
        throw new TestParseException("Invalid OVAL operation type: " + nodeValue, element);
    }

    /**
     * Get the OVAL string of this operation.
     */
    public String getValue() {
        return m_value;
    }

    OvalOperationEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
