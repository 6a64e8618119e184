/*
 * Maps element tag names to the handlers that parse them, with one lookup per element kind, so a
 * parse context can pick the handler for each element it meets.
 */
package com.belbeno.framework.plugin;

import com.belbeno.framework.plugin.oval.IOvalObjectType;
import com.belbeno.framework.plugin.oval.IOvalStateType;
import com.belbeno.framework.plugin.oval.variables.IOvalComponentGroupType;
import com.belbeno.framework.plugin.oval.variables.IOvalVariableType;
import com.belbeno.framework.plugin.vulnck.IValueCheckHandler;
import com.belbeno.framework.plugin.vulnck.IValueComparator;
import com.belbeno.framework.plugin.vulnck.IValueHandler;

/**
 * Finds the handler registered for an element's tag name (and, for OVAL objects and states, its
 * schema_namespace attribute).
 */
public interface IHandlerManager
{
    ICheckHandler getHandler(String tagName);

    IValueCheckHandler getValueCheckHandler(String tagName);

    IValueHandler getValueHandler(String tagName);

    /**
     * Comparators are looked up by their own name rather than by an element's tag name.
     */
    IValueComparator getValueComparator(String name);

    IOvalComponentGroupType getOvalComponentGroupHandler(String tagName);

    /**
     * Takes the schema namespace as a second key; getOvalStateHandler uses the same pair of keys.
     */
    IOvalObjectType getOvalObjectHandler(String tagName, String schemaNamespace);

    IOvalStateType getOvalStateHandler(String tagName, String schemaNamespace);

    IOvalVariableType getOvalVariableHandler(String tagName);
}
