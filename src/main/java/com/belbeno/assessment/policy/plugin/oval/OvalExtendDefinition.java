/*
 * Links one definition to another: when it is evaluated, it looks up the check its definition_ref
 * names in the policy check context and returns that check's OVAL result, recording the outcome in
 * the proof. The reference is checked only for being present at parse time. Whether it resolves is
 * known only when it is evaluated.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckContext;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckEvaluator;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Text;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;

/**
 * The OvalExtendDefinition element of a translated OVAL definition: the OVAL result of the check
 * its definition_ref names (the extended definition's PCK check ID).
 */
public class OvalExtendDefinition extends OvalCriteriaElement {

    /**
     * DOM getAttribute returns an empty string for an absent attribute, so a missing
     * definition_ref and an empty one are both rejected here.
     */
    public OvalExtendDefinition(ICheckParseContext parseContext, Element element) throws TestParseException {
        super(element);
        m_definitionRef = element.getAttribute(DEFINITION_REF_ATTRIBUTE);
        if (m_definitionRef.isEmpty()) {
            throw new TestParseException("OVAL extend_definition without a definition_ref.", element);
        }
    }

    /**
     * An extended definition that is not among the checks is an error.
     */
    @Override
    protected OvalResultEnumeration evaluateElement(ICheckContext context, IDocElement proof) {
        // The cast requires the evaluation context to be a PolicyCheckContext; any other context
        // throws a ClassCastException.
        PolicyCheckContext policyContext = (PolicyCheckContext) context;
        PolicyCheck check = policyContext.getCheck(m_definitionRef);
        if (check == null) {
            proof.addChild(new Text("Extended definition " + m_definitionRef + " not found."));
            return OvalResultEnumeration.ERROR;
        }
        // The referenced check is evaluated with the same policy context. The proof records its
        // raw result, and the base class then applies this element's negate flag to the value
        // returned.
        OvalResultEnumeration result = PolicyCheckEvaluator.evaluateOval(check, policyContext);
        proof.addChild(new Text("Extended definition " + m_definitionRef + ": " + result.getValue()));
        return result;
    }

    private static final String DEFINITION_REF_ATTRIBUTE = "definition_ref";

    private final String m_definitionRef;
}
