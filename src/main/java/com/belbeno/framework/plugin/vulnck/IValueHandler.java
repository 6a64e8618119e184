/*
 * Contract for parsing one value tag into an IValue, reporting bad input as ValueParseException.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.framework.plugin.ICheckParseContext;

import org.w3c.dom.Element;

/**
 * Parses the value elements of one tag name.
 */
public interface IValueHandler
{
    IValue parseValue(ICheckParseContext ctx, Element eValue) throws ValueParseException;
}
