/*
 * Signals an unparsable value-test element and passes the element on, so the error can be located.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.plugin.vulnck.CheckParseException;

import org.w3c.dom.Element;

/**
 * A value-test element could not be parsed.
 */
public class ValueTestParseException extends CheckParseException
{
    public ValueTestParseException(String message, Element element)
    {
        super(message, element);
    }
}
