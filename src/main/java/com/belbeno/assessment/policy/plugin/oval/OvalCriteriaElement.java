/*
 * Base of the criteria-tree elements of a translated OVAL definition. It reads the negate and
 * applicability_check flags once, at parse time. evaluate wraps the subclass's evaluateElement, so
 * every subclass result passes through negation before its parent sees it. OvalCriteria reads the
 * applicability flag of each of its children.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.doc.IDocElement;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * An element of a translated OVAL definition's criteria (OvalCriteria, OvalCriterion,
 * OvalExtendDefinition) with its negate and applicability_check flags.
 */
public abstract class OvalCriteriaElement implements ITest {

    /**
     * Subclass constructors call this first, so an invalid flag value fails the parse before the
     * rest of the element is read.
     */
    protected OvalCriteriaElement(Element element) throws TestParseException {
        m_negate = parseFlag(element, NEGATE_ATTRIBUTE);
        m_applicabilityCheck = parseFlag(element, APPLICABILITY_CHECK_ATTRIBUTE);
    }

    /**
     * true when the element decides whether the definition applies: if it is false, the criteria
     * holding it is not applicable.
     */
    public boolean isApplicabilityCheck() {
        return m_applicabilityCheck;
    }

    /**
     * The result of the element, negated when the element says so.
     */
    @Override
    public OvalResultEnumeration evaluate(ICheckContext context, IDocElement proof) {
        OvalResultEnumeration result = evaluateElement(context, proof);
        // Negation is applied to the subclass result here. A parent's applicability test therefore
        // sees the negated value: with negate="true", a raw TRUE from an applicability check
        // becomes FALSE and makes the parent not applicable.
        return m_negate ? result.negate() : result;
    }

    /**
     * The result of the element before negation.
     */
    protected abstract OvalResultEnumeration evaluateElement(ICheckContext context, IDocElement proof);

    private static boolean parseFlag(Element element, String name) throws TestParseException {
        Attr attribute = element.getAttributeNode(name);
        // An absent attribute gives false, and so does any parsed value other than TRUE. An
        // unparseable value throws from OvalBooleanEnumeration.
        return attribute != null && OvalBooleanEnumeration.parseNodeValue(attribute, element) == OvalBooleanEnumeration.TRUE;
    }

    private static final String NEGATE_ATTRIBUTE = "negate";
    private static final String APPLICABILITY_CHECK_ATTRIBUTE = "applicability_check";

    private final boolean m_negate;
    private final boolean m_applicabilityCheck;
}
