/*
 * Evaluates a PolicyCheck against a PolicyCheckContext and caches the outcome there. evaluate runs
 * the check's tests through runTests, which makes the check current for their duration so
 * getVariable can find its variables. The test results are combined with AND, mapped to a result
 * type and adjusted by the check's class. Both the OVAL result and the PolicyCheckResult are then
 * stored under the check ID. evaluateOval reuses that cache to return the OVAL result.
 */
package com.belbeno.assessment.policy.plugin.policy;

import com.belbeno.assessment.policy.PolicyCheckResult;
import com.belbeno.assessment.policy.PolicyCheckResultOvalClassEnumerationTranslator;
import com.belbeno.assessment.policy.PolicyRuleResult;
import com.belbeno.doc.DocumentExportException;
import com.belbeno.doc.DocumentExporter;
import com.belbeno.doc.Paragraph;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs policy checks on the target of a context: the tests of a check must all be true (OVAL AND),
 * and the check's class turns the OVAL result into a result status.
 */
public final class PolicyCheckEvaluator
{
    /**
     * Run a check, or return its result from an earlier run in the same context. The proof is the
     * exported document of what each test found. The result's rule result holds this result
     * alone (it names no rule).
     */
    public static PolicyCheckResult evaluate(PolicyCheck check, PolicyCheckContext context)
    {
        String checkID = (String) check.getID().getID();
        // A cached result is returned at once, so repeated references to a check in one context
        // run its tests only once.
        PolicyCheckResult result = context.getResult(checkID);
        if (result == null)
        {
            Paragraph proof = new Paragraph();
            OvalResultEnumeration ovalResult = runTests(check, context, proof);
            PolicyCheckResultType resultType = PolicyCheckResultOvalClassEnumerationTranslator
                .fromPolicyCheckResultStatus(toResultType(ovalResult).getStatus(), check.getPolicyClass());
            // The rule result and the check result refer to each other: the result is built with
            // ruleResult and then added to it.
            PolicyRuleResult ruleResult = new PolicyRuleResult(null);
            result = new PolicyCheckResult(resultType, check, check.getPolicyCheckID().toString(),
                exportProof(proof), context.getNode(), ruleResult);
            ruleResult.addCheckResult(result);
            // The cache is written only after all the tests have finished.
            context.putResult(checkID, ovalResult, result);
        }
        return result;
    }

    /**
     * The OVAL result of a check (before its class is applied), as extend_definition uses it.
     */
    public static OvalResultEnumeration evaluateOval(PolicyCheck check, PolicyCheckContext context)
    {
        // Called to fill the cache. The OVAL result is then read back, whether the check ran now
        // or earlier.
        evaluate(check, context);
        return context.getOvalResult((String) check.getID().getID());
    }

    private static OvalResultEnumeration runTests(PolicyCheck check, PolicyCheckContext context, Paragraph proof)
    {
        // The finally block restores the previous check even when a test throws, so nested runs
        // leave the outer check current.
        PolicyCheck previous = context.setCurrentCheck(check);
        try
        {
            List<OvalResultEnumeration> results = new ArrayList<>();
            for (ITest test : check.getTests())
            {
                // Every test runs, even after one is false, so the proof holds what each test
                // found.
                results.add(test.evaluate(context, proof));
            }
            return OvalResultEnumeration.combine(OvalOperatorEnumeration.AND, results);
        }
        finally
        {
            context.setCurrentCheck(previous);
        }
    }

    /**
     * OVAL true is PASS and false is FAIL (the translator swaps them for the vulnerability and
     * patch classes); not evaluated is UNKNOWN.
     */
    private static PolicyCheckResultType toResultType(OvalResultEnumeration ovalResult)
    {
        switch (ovalResult)
        {
            case TRUE:
                return PolicyCheckResultType.PASS;
            case FALSE:
                return PolicyCheckResultType.FAIL;
            case ERROR:
                return PolicyCheckResultType.ERROR;
            case NOT_APPLICABLE:
                return PolicyCheckResultType.NOT_APPLICABLE;
            // Every OVAL result not listed above lands here.
            default:
                return PolicyCheckResultType.UNKNOWN;
        }
    }

    private static String exportProof(Paragraph proof)
    {
        StringWriter writer = new StringWriter();
        try
        {
            DocumentExporter.export(proof, writer, "xml", true, false);
        }
        catch (DocumentExportException | IOException e)
        {
            // A failed export does not fail the check; the message becomes the proof text instead.
            return "The proof could not be written: " + e.getMessage();
        }
        return writer.toString();
    }

    private PolicyCheckEvaluator()
    {
    }
}
