/*
 * Signals an unparsable metadata element and passes the element on, so the error can be located.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.plugin.vulnck.CheckParseException;

import org.w3c.dom.Element;

/**
 * A metadata element could not be parsed.
 */
public class MetaDataParseException extends CheckParseException
{
    public MetaDataParseException(String message, Element element)
    {
        super(message, element);
    }
}
