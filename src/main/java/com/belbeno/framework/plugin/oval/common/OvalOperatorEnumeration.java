package com.belbeno.framework.plugin.oval.common;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL operator enumeration: the logical function combining several results.
 */
public enum OvalOperatorEnumeration {
    AND("AND"),
    ONE("ONE"),
    OR("OR"),
    XOR("XOR");

    /**
     * Get the OVAL operator enumeration value of an element attribute (exact, case-sensitive match).
     *
     * @throws TestParseException if the attribute value is not recognized.
     */
    public static OvalOperatorEnumeration parseNodeValue(final Node node, final Element element)
            throws TestParseException {
        final String nodeValue = node.getNodeValue();
        for (final OvalOperatorEnumeration entity : values()) {
            if (entity.m_value.equals(nodeValue)) {
                return entity;
            }
        }
        throw new TestParseException("Invalid OVAL operator type: " + nodeValue, element);
    }

    /**
     * Get the OVAL string of this operator.
     */
    public String getValue() {
        return m_value;
    }

    OvalOperatorEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
