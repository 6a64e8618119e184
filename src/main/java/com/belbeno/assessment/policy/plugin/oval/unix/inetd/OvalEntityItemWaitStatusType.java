/*
 * Maps the text of an inetd wait-status entity to WAIT, NOWAIT or EMPTY, where EMPTY matches an
 * empty string.
 */
package com.belbeno.assessment.policy.plugin.oval.unix.inetd;

import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public enum OvalEntityItemWaitStatusType
{
    WAIT("wait"),
    NOWAIT("nowait"),
    EMPTY("")
    ;

    /**
     * Scans the constants for an exact, case-sensitive match. Anything else, including a null node
     * value, raises TestParseException against the given test element.
     */
    public static OvalEntityItemWaitStatusType parseNodeValue(Node node, Element ovalTestElement) throws TestParseException
    {
        String value = node.getNodeValue();
        for (OvalEntityItemWaitStatusType w : values())
        {
            if(w.m_value.equals(value))
                return w;
        }
        throw new TestParseException("Invalid OVAL item endpoint type entity: " + value, ovalTestElement);
    }

    public String getValue()
    {
        return m_value;
    }

    private String m_value;

    private OvalEntityItemWaitStatusType(String waitStatus)
    {
        m_value = waitStatus;
    }
}
