/*
 * Wraps a parsed OVAL variable as the test of that variable's own check, so the variable is
 * reachable through getVariable. Evaluating it does no work: it notes in the proof that the
 * variable is resolved where it is referenced, and reports NOT_EVALUATED.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Text;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.oval.variables.IOvalVariable;
import com.belbeno.framework.plugin.vulnck.ITest;

/**
 * The test of a translated OVAL variable's check: it holds the variable for the tests that refer
 * to it, and is not evaluated itself.
 */
public class OvalVariableTest implements ITest {

    /**
     * The variable is the one the context parsed in PolicyHandlerManager.parseVariableTest.
     */
    public OvalVariableTest(IOvalVariable variable) {
        m_variable = variable;
    }

    public IOvalVariable getVariable() {
        return m_variable;
    }

    @Override
    public OvalResultEnumeration evaluate(ICheckContext context, IDocElement proof) {
        proof.addChild(new Text("OVAL variable " + m_variable.getID() + " is resolved by the tests that refer to it."));
        // NOT_EVALUATED, rather than a truth value, is returned so that evaluating a variable's
        // check never reports a pass or a fail.
        return OvalResultEnumeration.NOT_EVALUATED;
    }

    private final IOvalVariable m_variable;
}
