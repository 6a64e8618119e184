/*
 * Maps the text of an OVAL check attribute onto one of five constants, and rejects anything else
 * with a parse error that carries the owning element.
 */
package com.belbeno.framework.plugin.oval.common;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL check enumeration: how many of a set of items or values must satisfy a condition.
 */
public enum OvalCheckEnumeration {
    ALL("all"),
    AT_LEAST_ONE("at least one"),
    NONE_EXIST("none exist"),
    NONE_SATISFY("none satisfy"),
    ONLY_ONE("only one");

    /**
     * Get the OVAL check enumeration value of an element attribute (exact, case-sensitive match).
     *
     * @throws TestParseException if the attribute value is not recognized.
     */
    public static OvalCheckEnumeration parseNodeValue(final Node node, final Element element)
            throws TestParseException {
        final String nodeValue = node.getNodeValue();
        // The search is linear over all constants and case-sensitive. A value that differs only in
        // case, such as "All", matches nothing and falls through to the exception.
        for (final OvalCheckEnumeration entity : values()) {
            if (entity.m_value.equals(nodeValue)) {
                return entity;
            }
        }
        throw new TestParseException("Invalid OVAL check type: " + nodeValue, element);
    }

    OvalCheckEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
