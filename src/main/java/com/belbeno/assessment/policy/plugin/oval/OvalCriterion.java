/*
 * Parses a criterion element into the single test it wraps, and evaluates it by delegating to that
 * test. The base class applies the criterion's negate flag to the result.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.doc.IDocElement;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OvalCriterion element of a translated OVAL definition: the OVAL test it holds (the test
 * element the stylesheet of its type wrote).
 */
public class OvalCriterion extends OvalCriteriaElement {

    /**
     * Exactly one element child is allowed. A second one fails as soon as it is met, before it is
     * parsed, and none fails after the loop. The child may parse to any ITest, unlike the children
     * of OvalCriteria.
     */
    public OvalCriterion(ICheckParseContext parseContext, Element element) throws TestParseException {
        super(element);
        ITest test = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                if (test != null) {
                    throw new TestParseException("OVAL criterion with more than one test.", element);
                }
                test = parseContext.parseTest((Element) child);
            }
        }
        if (test == null) {
            throw new TestParseException("OVAL criterion without a test.", element);
        }
        m_test = test;
    }

    @Override
    protected OvalResultEnumeration evaluateElement(ICheckContext context, IDocElement proof) {
        // The wrapped test writes its own proof; this element adds nothing to it.
        return m_test.evaluate(context, proof);
    }

    private final ITest m_test;
}
