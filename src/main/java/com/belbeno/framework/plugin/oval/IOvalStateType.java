/*
 * Found through IHandlerManager by tag name and schema namespace, the handler gets the parse
 * context so it can parse nested elements through it.
 */
package com.belbeno.framework.plugin.oval;

import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.plugin.vulnck.CheckParseException;

import org.w3c.dom.Element;

/**
 * Handler parsing one kind of OVAL state element.
 */
public interface IOvalStateType {

    IOvalState parse(ICheckParseContext parseContext, Element element) throws CheckParseException;
}
