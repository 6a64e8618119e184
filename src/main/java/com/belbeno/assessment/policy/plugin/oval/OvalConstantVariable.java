/*
 * Parses an OVAL constant_variable element into a fixed list of strings, and returns that same
 * list every time it is resolved. The id and at least one value are required when it is parsed.
 * Resolution does not depend on the check context.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.variables.IOvalVariable;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An OVAL constant_variable: the values of its value elements.
 */
public class OvalConstantVariable implements IOvalVariable {

    /**
     * Only direct child elements whose node name is exactly "value" are read; a prefixed name such
     * as "oval:value" is skipped. Each value is the element's whole text content, so an empty
     * value element adds an empty string.
     */
    public OvalConstantVariable(ICheckParseContext parseContext, Element element) throws TestParseException {
        m_id = element.getAttribute(ID_ATTRIBUTE);
        if (m_id.isEmpty()) {
            throw new TestParseException("OVAL variable id not specified.", element);
        }
        List<String> values = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && VALUE_ELEMENT.equals(child.getNodeName())) {
                values.add(child.getTextContent());
            }
        }
        // Parsing fails only when no value element is found; empty values still count as values.
        if (values.isEmpty()) {
            throw new TestParseException("OVAL constant variable without a value.", element);
        }
        // The list is wrapped as unmodifiable once here, so resolve can hand out the same instance
        // without any caller changing it.
        m_values = Collections.unmodifiableList(values);
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public List<String> resolve(OvalCheckContext checkContext) {
        return m_values;
    }

    private static final String ID_ATTRIBUTE = "id";
    private static final String VALUE_ELEMENT = "value";

    private final String m_id;
    private final List<String> m_values;
}
