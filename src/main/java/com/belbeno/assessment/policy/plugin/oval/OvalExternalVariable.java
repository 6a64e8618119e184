/*
 * Parses an OVAL external_variable down to its id. Its value is resolved at evaluation time from
 * the policy check context held by the OVAL check context. The same parsed variable can therefore
 * take a different value in each evaluation context.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.assessment.policy.plugin.policy.PolicyCheckContext;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.variables.IOvalVariable;
import com.belbeno.plugin.vulnck.TestException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An OVAL external_variable: its value is the one the policy check context holds for it (the
 * value of the policy value bound to it).
 */
public class OvalExternalVariable implements IOvalVariable {

    /**
     * Only the id is read; nothing else about the element is checked when it is parsed.
     */
    public OvalExternalVariable(ICheckParseContext parseContext, Element element) throws TestParseException {
        m_id = element.getAttribute(ID_ATTRIBUTE);
        if (m_id.isEmpty()) {
            throw new TestParseException("OVAL variable id not specified.", element);
        }
    }

    @Override
    public String getID() {
        return m_id;
    }

    /**
     * @throws TestException if the context has no value for the variable.
     */
    @Override
    public List<String> resolve(OvalCheckContext checkContext) throws TestException {
        // The inner check context must be a PolicyCheckContext, or the cast throws.
        String value = ((PolicyCheckContext) checkContext.getCheckContext()).getExternalVariableValue(m_id);
        if (value == null) {
            throw new TestException("No value for the OVAL external variable " + m_id);
        }
        // A found value always resolves to a list of exactly one string.
        return Collections.singletonList(value);
    }

    private static final String ID_ATTRIBUTE = "id";

    private final String m_id;
}
