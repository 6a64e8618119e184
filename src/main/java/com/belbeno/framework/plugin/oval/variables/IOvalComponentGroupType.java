/*
 * Contract for parsers that turn one kind of local-variable component element into a component
 * object.
 */
package com.belbeno.framework.plugin.oval.variables;

import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.plugin.vulnck.CheckParseException;

import org.w3c.dom.Element;

/**
 * Handler parsing one kind of OVAL local variable component element.
 */
public interface IOvalComponentGroupType {

    IOvalComponentGroup parse(ICheckParseContext parseContext, Element element)
            throws CheckParseException;
}
