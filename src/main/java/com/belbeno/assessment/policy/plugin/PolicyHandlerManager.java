/*
 * Maps the tag names of a translated OVAL PCK to the handlers that parse them. The framework calls
 * the getters during parsing. OVAL objects and states are looked up by tag name together with
 * their schema namespace, and everything else by tag name alone. A name with no registered handler
 * still gets a handler, but that handler throws when it is run. The two variable tags are
 * registered twice: as checks, whose test wraps the variable, and as variables, for the parse
 * context to build the variable itself.
 */
package com.belbeno.assessment.policy.plugin;

import com.belbeno.assessment.policy.plugin.oval.OvalConstantVariable;
import com.belbeno.assessment.policy.plugin.oval.OvalCriteria;
import com.belbeno.assessment.policy.plugin.oval.OvalCriterion;
import com.belbeno.assessment.policy.plugin.oval.OvalExtendDefinition;
import com.belbeno.assessment.policy.plugin.oval.OvalExternalVariable;
import com.belbeno.assessment.policy.plugin.oval.OvalVariableTest;
import com.belbeno.assessment.policy.plugin.oval.independent.TextFileContent54Object;
import com.belbeno.assessment.policy.plugin.oval.independent.TextFileContent54State;
import com.belbeno.assessment.policy.plugin.oval.independent.TextFileContent54Test;
import com.belbeno.framework.plugin.ICheckHandler;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.IHandlerManager;
import com.belbeno.framework.plugin.oval.IOvalObjectType;
import com.belbeno.framework.plugin.oval.IOvalStateType;
import com.belbeno.framework.plugin.oval.variables.IOvalComponentGroupType;
import com.belbeno.framework.plugin.oval.variables.IOvalVariableType;
import com.belbeno.framework.plugin.vulnck.IValueCheckHandler;
import com.belbeno.framework.plugin.vulnck.IValueComparator;
import com.belbeno.framework.plugin.vulnck.IValueHandler;
import com.belbeno.lang.Pair;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The handlers of the elements a translated OVAL PCK holds: the definition criteria, the
 * textfilecontent54 test with its object and state, and the constant and external variables
 * (whose checks hold the variable as their test). Elements without a handler fail to parse with
 * a message naming them; there are no value tests, values, comparators or local variable
 * components.
 */
public class PolicyHandlerManager implements IHandlerManager
{
    /**
     * All four maps are filled here and never changed afterwards, so a handler manager's lookups
     * are fixed once it is constructed.
     */
    public PolicyHandlerManager()
    {
        m_checkHandlers.put("OvalCriteria", OvalCriteria::new);
        m_checkHandlers.put("OvalCriterion", OvalCriterion::new);
        m_checkHandlers.put("OvalExtendDefinition", OvalExtendDefinition::new);
        m_checkHandlers.put("textfilecontent54_test", TextFileContent54Test::new);
        // parseVariableTest has the context parse the same element again as a variable, which
        // reaches m_variableHandlers below, so both registrations of each variable tag must stay
        // in step.
        m_checkHandlers.put("constant_variable", PolicyHandlerManager::parseVariableTest);
        m_checkHandlers.put("external_variable", PolicyHandlerManager::parseVariableTest);
        // The key pairs the tag with the independent schema namespace, so a
        // textfilecontent54_object declared under any other namespace finds no handler.
        m_objectHandlers.put(new Pair<>("textfilecontent54_object", INDEPENDENT_NAMESPACE), TextFileContent54Object::new);
        m_stateHandlers.put(new Pair<>("textfilecontent54_state", INDEPENDENT_NAMESPACE), TextFileContent54State::new);
        m_variableHandlers.put("constant_variable", OvalConstantVariable::new);
        m_variableHandlers.put("external_variable", OvalExternalVariable::new);
    }

    @Override
    public ICheckHandler getHandler(String tagName)
    {
        // The fallback handler fails only when it is run, and the TestParseException it throws
        // carries the element, so the message can point at where the unknown tag appears.
        return m_checkHandlers.getOrDefault(tagName, (ctx, element) -> {
            throw new TestParseException("No handler for the check element " + tagName, element);
        });
    }

    @Override
    public IValueCheckHandler getValueCheckHandler(String tagName)
    {
        return null;
    }

    @Override
    public IValueHandler getValueHandler(String tagName)
    {
        return null;
    }

    @Override
    public IValueComparator getValueComparator(String name)
    {
        return null;
    }

    @Override
    public IOvalComponentGroupType getOvalComponentGroupHandler(String tagName)
    {
        return null;
    }

    @Override
    public IOvalObjectType getOvalObjectHandler(String tagName, String schemaNamespace)
    {
        // The lookup key is a new pair of the two strings, compared against the pairs registered
        // in the constructor; the failure message names both the tag and the namespace.
        return m_objectHandlers.getOrDefault(new Pair<>(tagName, schemaNamespace), (ctx, element) -> {
            throw new TestParseException("No handler for the OVAL object " + tagName + " of " + schemaNamespace, element);
        });
    }

    @Override
    public IOvalStateType getOvalStateHandler(String tagName, String schemaNamespace)
    {
        return m_stateHandlers.getOrDefault(new Pair<>(tagName, schemaNamespace), (ctx, element) -> {
            throw new TestParseException("No handler for the OVAL state " + tagName + " of " + schemaNamespace, element);
        });
    }

    @Override
    public IOvalVariableType getOvalVariableHandler(String tagName)
    {
        return m_variableHandlers.getOrDefault(tagName, (ctx, element) -> {
            throw new TestParseException("No handler for the OVAL variable " + tagName, element);
        });
    }

    /**
     * The variable itself is built by ctx.parseOvalVariable, which uses getOvalVariableHandler,
     * and is then wrapped in an OvalVariableTest so the variable's check holds it as its test.
     */
    private static OvalVariableTest parseVariableTest(ICheckParseContext ctx, Element element) throws TestParseException
    {
        try
        {
            return new OvalVariableTest(ctx.parseOvalVariable(element));
        }
        catch (CheckParseException e)
        {
            // A CheckParseException is rethrown as the TestParseException this method declares,
            // keeping its message and element.
            throw new TestParseException(e.getMessage(), e.getElement());
        }
    }

    /** The schema_namespace of the OVAL independent objects and states. */
    private static final String INDEPENDENT_NAMESPACE = "http://oval.mitre.org/XMLSchema/oval-definitions-5#independent";

    /**
     * Maps a check tag name to its handler; the unknown-tag fallback is not stored here.
     */
    private final Map<String, ICheckHandler> m_checkHandlers = new HashMap<>();
    private final Map<Pair<String, String>, IOvalObjectType> m_objectHandlers = new HashMap<>();
    private final Map<Pair<String, String>, IOvalStateType> m_stateHandlers = new HashMap<>();
    private final Map<String, IOvalVariableType> m_variableHandlers = new HashMap<>();
}
