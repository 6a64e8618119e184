/*
 * Names a variable whose values must be fetched. Requests compare by ID only, so equal requests
 * collapse in a set such as QueryCollection.
 */
package com.belbeno.framework.plugin.oval.variables;

import java.util.Objects;

/**
 * A request for the values of an OVAL variable, by variable ID. Value equality.
 */
public class OvalVariableQuery {

    public OvalVariableQuery(final String variableID) {
        m_variableID = variableID;
    }

    public String getVariableID() {
        return m_variableID;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_variableID);
    }

    @Override
    public boolean equals(final Object anObject) {
        // A null ID is accepted: two queries with null IDs are equal and both hash to 0. Objects
        // of any other type are never equal.
        return anObject instanceof OvalVariableQuery
                && Objects.equals(m_variableID, ((OvalVariableQuery) anObject).m_variableID);
    }

    @Override
    public String toString() {
        return m_variableID;
    }

    private final String m_variableID;
}
