/*
 * Carries the state of one OVAL check run: variables are registered by ID, resolved lazily and
 * cached, and while an item is set, each matching variable value is recorded against that item.
 * Callers call setItem, evaluate, call forgetItem when the item does not match, then unsetItem;
 * getItemVariableHistory later reads what matched.
 */
package com.belbeno.framework.plugin.oval;

import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.variables.IOvalVariable;
import com.belbeno.framework.plugin.oval.variables.OvalVariableQuery;
import com.belbeno.plugin.vulnck.TestException;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-check context of OVAL objects and states: the variables of the check and their values,
 * the item being evaluated and, per item, the variable values that matched it.
 */
public class OvalCheckContext {

    /**
     * @param checkContext The context of the check being run.
     * @param patternFlags The java.util.regex.Pattern flags for "pattern match" operations.
     */
    public OvalCheckContext(final ICheckContext checkContext, final int patternFlags) {
        m_checkContext = checkContext;
        m_patternFlags = patternFlags;
    }

    public ICheckContext getCheckContext() {
        return m_checkContext;
    }

    public int getPatternFlags() {
        return m_patternFlags;
    }

    /**
     * Make a variable resolvable by its ID (a later variable with the same ID replaces it).
     */
    public void addVariable(final IOvalVariable variable) {
        m_variables.put(variable.getID(), variable);
        // Dropping the cached values makes the next resolveVariable call resolve the replacing
        // variable instead of returning the old variable's values.
        m_variableValues.remove(variable.getID());
    }

    /**
     * Get the values of the variable a query names; each variable is resolved once per context.
     *
     * @throws TestException if the variable is unknown or cannot be resolved.
     */
    public List<String> resolveVariable(final OvalVariableQuery query) throws TestException {
        final String variableID = query.getVariableID();
        List<String> values = m_variableValues.get(variableID);
        // A cached null counts as not cached, so a variable whose resolve returns null is resolved
        // again on every call.
        if (values == null) {
            final IOvalVariable variable = m_variables.get(variableID);
            if (variable == null) {
                throw new TestException("OVAL variable not defined: " + variableID);
            }
            // The variable receives this context, so its resolution can resolve other variables
            // through resolveVariable, each cached in turn.
            values = variable.resolve(this);
            m_variableValues.put(variableID, values);
        }
        // The cached list itself is returned to every caller, so a change to it changes what later
        // calls see.
        return values;
    }

    /**
     * Set the item being evaluated; variable values recorded from now on belong to it.
     */
    public void setItem(final OvalItem item) {
        m_item = item;
    }

    public void unsetItem() {
        m_item = null;
    }

    /**
     * Drop the variable history of the current item (it did not match).
     */
    public void forgetItem() {
        if (m_item != null) {
            // Only the history is removed; the item stays set until unsetItem.
            m_itemVariableHistory.remove(m_item);
        }
    }

    /**
     * Record that a value of a variable matched the current item; ignored when no item is set.
     */
    public void addItemVariableHistory(final String variableID, final String value) {
        if (m_item != null) {
            // The first value recorded for an item creates its multimap; LinkedHashMultimap keeps
            // insertion order and stores a repeated pair once, so recording ("v1", "x") twice
            // leaves one entry.
            m_itemVariableHistory.computeIfAbsent(m_item, item -> LinkedHashMultimap.create())
                    .put(variableID, value);
        }
    }

    /**
     * Get the variable values (by variable ID) that matched an item.
     */
    public SetMultimap<String, String> getItemVariableHistory(final OvalItem item) {
        final SetMultimap<String, String> history = m_itemVariableHistory.get(item);
        // An item with no history gets an immutable empty multimap; otherwise the live multimap is
        // returned, so later recording for that item shows up in it.
        return history == null ? ImmutableSetMultimap.of() : history;
    }

    private final ICheckContext m_checkContext;
    private final int m_patternFlags;
    private final Map<String, IOvalVariable> m_variables = new HashMap<>();
    private final Map<String, List<String>> m_variableValues = new HashMap<>();
    private OvalItem m_item;
    /**
     * Keyed by identity: two distinct OvalItem objects keep separate histories even when equals
     * says they are equal.
     */
    private final Map<OvalItem, SetMultimap<String, String>> m_itemVariableHistory = new IdentityHashMap<>();
}
