/*
 * Parses the operator attribute that tells how several OVAL results are folded together; the
 * constants are then handed to OvalResultEnumeration.combine.
 */
package com.belbeno.framework.plugin.oval.common;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL operator enumeration: the logical function combining several results.
 */
public enum OvalOperatorEnumeration {
    AND,
    ONE,
    OR,
    XOR;

    /**
     * Get the OVAL operator enumeration value of an element attribute (exact, case-sensitive match).
     *
     * @throws TestParseException if the attribute value is not recognized.
     */
    public static OvalOperatorEnumeration parseNodeValue(final Node node, final Element element)
            throws TestParseException {
        final String nodeValue = node.getNodeValue();
        for (final OvalOperatorEnumeration entity : values()) {
            // The match is on the constant name itself, so only the upper-case spellings "AND",
            // "ONE", "OR" and "XOR" are accepted.
            if (entity.name().equals(nodeValue)) {
                return entity;
            }
        }
        throw new TestParseException("Invalid OVAL operator type: " + nodeValue, element);
    }
}
