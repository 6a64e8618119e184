/*
 * Parses a criteria element into its ordered child criteria elements and an operator, and
 * evaluates it by running the children in order. The parse context turns each child element into a
 * test through the handler manager. Only criteria, criterion and extend_definition results, which
 * are all OvalCriteriaElement, may be children. Negation of this criteria's own result is left to
 * the base class.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.doc.IDocElement;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OvalCriteria element of a translated OVAL definition: its children's results combined by
 * its operator (AND when it has none).
 */
public class OvalCriteria extends OvalCriteriaElement {

    /**
     * Text and comment nodes between the children are skipped. Every element child must parse to
     * an OvalCriteriaElement, because evaluation reads isApplicabilityCheck from each child. A
     * criteria with no element child is rejected.
     */
    public OvalCriteria(ICheckParseContext parseContext, Element element) throws TestParseException {
        super(element);
        Attr operator = element.getAttributeNode(OPERATOR_ATTRIBUTE);
        // A missing operator attribute means AND; a value that OvalOperatorEnumeration cannot
        // parse makes the parse fail.
        m_operator = operator == null ? OvalOperatorEnumeration.AND : OvalOperatorEnumeration.parseNodeValue(operator, element);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                ITest test = parseContext.parseTest((Element) child);
                if (!(test instanceof OvalCriteriaElement)) {
                    throw new TestParseException("OVAL criteria child not supported: " + child.getNodeName(), element);
                }
                m_children.add((OvalCriteriaElement) test);
            }
        }
        if (m_children.isEmpty()) {
            throw new TestParseException("OVAL criteria without children.", element);
        }
    }

    /**
     * An applicability check child that is false makes this criteria not applicable; the children
     * after it are not run.
     */
    @Override
    protected OvalResultEnumeration evaluateElement(ICheckContext context, IDocElement proof) {
        List<OvalResultEnumeration> results = new ArrayList<>(m_children.size());
        // Children run in document order, and child.evaluate has already applied the child's own
        // negate flag. For example, an AND over children TRUE, then an applicability check that
        // returns FALSE, then a third child gives NOT_APPLICABLE, and the third child is never
        // evaluated.
        for (OvalCriteriaElement child : m_children) {
            OvalResultEnumeration result = child.evaluate(context, proof);
            if (child.isApplicabilityCheck() && result == OvalResultEnumeration.FALSE) {
                return OvalResultEnumeration.NOT_APPLICABLE;
            }
            results.add(result);
        }
        // Only reached when no applicability check child was FALSE; the results are passed in
        // child order.
        return OvalResultEnumeration.combine(m_operator, results);
    }

    private static final String OPERATOR_ATTRIBUTE = "operator";

    private final OvalOperatorEnumeration m_operator;
    private final List<OvalCriteriaElement> m_children = new ArrayList<>();
}
