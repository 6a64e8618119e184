/*
 * Checked exception for a check that failed to parse, carrying the DOM element at fault.
 */
package com.belbeno.plugin.vulnck;

import org.w3c.dom.Element;

/**
 * A check element could not be parsed; keeps the offending element (may be null) for reporting.
 */
public class CheckParseException extends Exception
{
    public CheckParseException(String message, Element element)
    {
        super(message);
        m_element = element;
    }

    public Element getElement()
    {
        return m_element;
    }

    /**
     * Transient, so the element is left out of serialization and a deserialized exception returns
     * null from getElement.
     */
    private final transient Element m_element;
}
