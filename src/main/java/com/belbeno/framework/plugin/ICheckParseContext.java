/*
 * Gives check handlers one entry point per element kind (tests, value tests, values, metadata, and
 * OVAL component groups, objects, states and variables), each returning the parsed model object or
 * throwing that kind's parse exception. Handlers receive this context, so nested elements are
 * parsed through the same context, which also tracks the enumeration contexts the current element
 * sits in.
 */
package com.belbeno.framework.plugin;

import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.oval.variables.IOvalComponentGroup;
import com.belbeno.framework.plugin.oval.variables.IOvalVariable;
import com.belbeno.framework.plugin.vulnck.IMetaData;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.framework.plugin.vulnck.IValue;
import com.belbeno.framework.plugin.vulnck.IValueComparator;
import com.belbeno.framework.plugin.vulnck.IValueTest;
import com.belbeno.framework.plugin.vulnck.MetaDataParseException;
import com.belbeno.framework.plugin.vulnck.ValueParseException;
import com.belbeno.framework.plugin.vulnck.ValueTestParseException;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * Parses the elements of a check through the handlers registered for their tag names, and keeps
 * the stack of enclosing enumeration contexts.
 */
public interface ICheckParseContext
{
    /**
     * Parses any test element of a check, whatever its tag name; failures surface as
     * TestParseException.
     */
    ITest parseTest(Element eCheck) throws TestParseException;

    IValueTest parseValueTest(Element eValueTest) throws ValueTestParseException;

    IValue parseValue(Element eValue) throws ValueParseException;

    /** Null when the context has no metadata parser. */
    Set<IMetaData> parseMetaData(Element eElem) throws MetaDataParseException;

    /**
     * Comparators are found by name rather than by element, unlike the parse methods.
     */
    IValueComparator getValueComparator(String name);

    IOvalComponentGroup parseOvalComponentGroup(Element element) throws CheckParseException;

    IOvalObject parseOvalObject(Element element) throws CheckParseException;

    IOvalState parseOvalState(Element element) throws CheckParseException;

    IOvalVariable parseOvalVariable(Element element) throws CheckParseException;

    /**
     * Each push must be matched by a pop once the nested elements are parsed, or later siblings
     * see the wrong enclosing context.
     */
    void pushEnumerationContext(String enumCxt);

    void popEnumerationContext();

    /**
     * Reads the innermost context without removing it; isEnumerationContext tells whether one is
     * open.
     */
    String peekEnumerationContext();

    boolean isEnumerationContext();
}
