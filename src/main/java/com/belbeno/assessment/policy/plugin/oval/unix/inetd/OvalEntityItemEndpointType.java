/*
 * Maps the text of an inetd endpoint-type entity to one of a fixed set of constants, with EMPTY
 * standing for an empty string.
 */
package com.belbeno.assessment.policy.plugin.oval.unix.inetd;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public enum OvalEntityItemEndpointType
{
    STREAM("stream"),
    DGRAM("dgram"),
    RAW("raw"),
    SEQPACKET("seqpacket"),
    TLI("tli"),
    EMPTY("")
    ;

    /**
     * Compares the node value case-sensitively against each constant in declaration order. A value
     * like "Stream", or a null node value, matches none and raises TestParseException tied to the
     * test element.
     */
    public static OvalEntityItemEndpointType parseNodeValue(Node node, Element ovalTestElement) throws TestParseException
    {
        String value = node.getNodeValue();
        for (OvalEntityItemEndpointType e : values())
        {
            if(e.m_value.equals(value))
                return e;
        }
        throw new TestParseException("Invalid OVAL item endpoint type entity: " + value, ovalTestElement);
    }

    public String getValue()
    {
        return m_value;
    }

    private String m_value;

    private OvalEntityItemEndpointType(String value)
    {
        m_value = value;
    }
}
