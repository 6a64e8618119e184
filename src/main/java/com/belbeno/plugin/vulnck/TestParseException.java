/*
 * Parse failure of a test element that callers can also catch as a CheckParseException.
 */
package com.belbeno.plugin.vulnck;

import org.w3c.dom.Element;

/**
 * A test element of a check could not be parsed.
 */
public class TestParseException extends CheckParseException
{
    public TestParseException(String message, Element element)
    {
        super(message, element);
    }
}
