/*
 * Signals an unparsable value element and passes the element on, so the error can be located.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.plugin.vulnck.CheckParseException;

import org.w3c.dom.Element;

/**
 * A value element could not be parsed.
 */
public class ValueParseException extends CheckParseException
{
    public ValueParseException(String message, Element element)
    {
        super(message, element);
    }
}
