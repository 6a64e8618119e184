/*
 * Contract for parsing one value-test tag into an IValueTest, reporting bad input as
 * ValueTestParseException.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.framework.plugin.ICheckParseContext;

import org.w3c.dom.Element;

/**
 * Parses the value-test elements of one tag name.
 */
public interface IValueCheckHandler
{
    IValueTest parseValueTest(ICheckParseContext ctx, Element eValueTest) throws ValueTestParseException;
}
