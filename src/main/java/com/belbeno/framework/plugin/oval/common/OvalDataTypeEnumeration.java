/*
 * Maps the text of an OVAL datatype attribute onto one of twelve constants. getValue returns that
 * same text, so a parsed type can be written out again unchanged. An unrecognized value ends
 * parsing with an exception that carries the element, so the error can be located.
 */
package com.belbeno.framework.plugin.oval.common;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL data type enumeration: how an entity value is interpreted.
 */
public enum OvalDataTypeEnumeration {
    BINARY("binary"),
    BOOLEAN("boolean"),
    EVR_STRING("evr_string"),
    FILESET_REVISION("fileset_revision"),
    FLOAT("float"),
    IOS_VERSION("ios_version"),
    INT("int"),
    IPV4_ADDRESS("ipv4_address"),
    IPV6_ADDRESS("ipv6_address"),
    STRING("string"),
    VERSION("version"),
    RECORD("record");

    /**
     * Get the OVAL data type enumeration value of an element attribute (exact, case-sensitive
     * match).
     *
     * @throws TestParseException if the attribute value is not recognized.
     */
    public static OvalDataTypeEnumeration parseNodeValue(final Node node, final Element element)
            throws TestParseException {
        final String nodeValue = node.getNodeValue();
        // Matching uses the underscored spellings above, so "evr_string" parses while "EVR_STRING"
        // or "evr-string" does not.
        for (final OvalDataTypeEnumeration entity : values()) {
            if (entity.m_value.equals(nodeValue)) {
                return entity;
            }
        }
        throw new TestParseException("Invalid OVAL data type: " + nodeValue, element);
    }

    /**
     * Get the OVAL string of this data type.
     */
    public String getValue() {
        return m_value;
    }

    OvalDataTypeEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
