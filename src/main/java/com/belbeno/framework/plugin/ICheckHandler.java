/*
 * A handler turns one test element into an ITest and may use the given parse context for elements
 * nested in it.
 */
package com.belbeno.framework.plugin;

import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;

/**
 * Parses the test elements of one tag name of a check.
 */
public interface ICheckHandler
{
    ITest parseTest(ICheckParseContext ctx, Element eTest) throws TestParseException;
}
