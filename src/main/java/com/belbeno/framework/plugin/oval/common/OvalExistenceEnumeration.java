/*
 * Parses the existence attribute of an OVAL test and later judges a count of existing items
 * against it. parseNodeValue runs at parse time. evaluate is called afterwards with a count and
 * reduces it to a plain TRUE or FALSE, never ERROR or UNKNOWN.
 */
package com.belbeno.framework.plugin.oval.common;

import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL existence enumeration: how many of the items an object collects must exist.
 */
public enum OvalExistenceEnumeration {
    ALL_EXIST("all_exist"),
    ANY_EXIST("any_exist"),
    AT_LEAST_ONE_EXISTS("at_least_one_exists"),
    NONE_EXIST("none_exist"),
    ONLY_ONE_EXISTS("only_one_exists");

    /**
     * Get the OVAL existence enumeration value of an element attribute (exact, case-sensitive
     * match).
     *
     * @throws TestParseException if the attribute value is not recognized.
     */
    public static OvalExistenceEnumeration parseNodeValue(final Node node, final Element element)
            throws TestParseException {
        final String nodeValue = node.getNodeValue();
        for (final OvalExistenceEnumeration entity : values()) {
            if (entity.m_value.equals(nodeValue)) {
                return entity;
            }
        }
        throw new TestParseException("Invalid OVAL existence type: " + nodeValue, element);
    }

    /**
     * The result of this existence check (the OVAL existence table) for the number of collected
     * items, all of which exist.
     */
    public OvalResultEnumeration evaluate(final int existCount) {
        final boolean result;
        // Every counted item exists, so ALL_EXIST passes for any positive count, the same as
        // AT_LEAST_ONE_EXISTS: 3 items give TRUE and 0 give FALSE.
        switch (this) {
        case ALL_EXIST:
        case AT_LEAST_ONE_EXISTS:
            result = existCount > 0;
            break;
        case ANY_EXIST:
            // ANY_EXIST holds for every count, zero included.
            result = true;
            break;
        case NONE_EXIST:
            result = existCount == 0;
            break;
        // Only ONLY_ONE_EXISTS reaches this branch: a count of 1 gives TRUE, while 0 or 2 give
        // FALSE.
        default:
            result = existCount == 1;
            break;
        }
        return result ? OvalResultEnumeration.TRUE : OvalResultEnumeration.FALSE;
    }

    OvalExistenceEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
