/*
 * Evaluates a tree of complex checks against individual check results keyed by relative check ID,
 * and renders proof for the same tree. evaluate recurses into child complex checks and looks up
 * each selected check, applying that child's negation. It then folds the collected results with
 * the node's OR or AND table and applies the node's own negation. generateProof walks the same
 * children to build a paragraph holding an ordered list, nests each child's proof markup, and
 * exports the result as a string. Both paths skip checks with no entry in the map, which is
 * wrapped read-only at construction.
 */
package com.belbeno.assessment.policy;

import com.belbeno.doc.DocElementUtils;
import com.belbeno.doc.DocumentExportException;
import com.belbeno.doc.DocumentExporter;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.OrderedList;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xml.sax.SAXException;

public class PolicyComplexCheckEvaluator
{

	private final Map<String, PolicyCheckResult> m_policyCheckResultMap;

	public PolicyComplexCheckEvaluator(Map<String,PolicyCheckResult> policyCheckResultMap)
	{
		Objects.requireNonNull(policyCheckResultMap, "policyCheckResultMap cannot be null.");
		m_policyCheckResultMap = Collections.unmodifiableMap(policyCheckResultMap);
	}

	public PolicyCheckResultType evaluate(PolicySelectedComplexCheck complexCheck)
	{
		// check children's for results
		final List<PolicyCheckResultType> results = new ArrayList<>();

		// evaluate all of the child selected complex checks
		for (final PolicySelectedComplexCheck childComplexCheck : complexCheck.getSelectedPolicyComplexChecks())
		{
			// Each child complex check contributes one entry, already combined and negated by its
			// own evaluation.
			PolicyCheckResultType result = evaluate(childComplexCheck);

			results.add(result);
		}

		// find all selected checks and assemble their results
		for (final PolicySelectedCheck childCheck : complexCheck.getSelectedPolicyChecks())
		{
			final String checkIDString = childCheck.getPolicyCheckID();
			// Results are looked up by the relative form of the check ID, so the map must be keyed
			// the same way.
			final String relativeID = PolicyCheckID.convertPolicyCheckID(checkIDString, null).getRelativeID();

			final PolicyCheckResult checkResult = m_policyCheckResultMap.get(relativeID);

			//skip missing check results
			if (checkResult == null)
				continue;

			PolicyCheckResultType result = checkResult.getPolicyResultType();
			// Per-child negation happens before combining, so a stored FAIL on a negated child
			// enters the list as PASS.
			if (childCheck.getNegate())
				result = negateResult(result);

			results.add(result);
		}

		// determine result
		PolicyCheckResultType finalResult = PolicyCheckResultType.ERROR;

		if (!results.isEmpty())
		{
			// evaluate to get the final result
			switch (complexCheck.getOperator())
			{
				case OR:
					finalResult = evaluateOr(results);
					break;

				case AND:
					finalResult = evaluateAnd(results);
					break;

				default:
					break;
			}
		}

		// check if we should negate the result...
		if (complexCheck.getNegate())
			finalResult = negateResult(finalResult);

		return finalResult;
	}

	public String generateProof(PolicySelectedComplexCheck complexCheck)
	{
		// do not create proof for missing results

		final StringWriter stringWriter = new StringWriter(1024);
		final StringBuffer stringWriterBuffer = stringWriter.getBuffer();

		final Paragraph proof = new Paragraph();
		// For a negated node the heading reads "This is a negated complex check. Operator = "
		// followed by the operator's string form.
		proof.addChild(new Text("This is a" + (complexCheck.getNegate() ? " negated " : " ") + "complex check." + " Operator = " + complexCheck.getOperator().toString()));

		final OrderedList list = new OrderedList();
		// get selected checks
		for (final PolicySelectedCheck childCheck : complexCheck.getSelectedPolicyChecks())
		{
			final String checkIDString = childCheck.getPolicyCheckID();
			final String relativeID = PolicyCheckID.convertPolicyCheckID(checkIDString, null).getRelativeID();
			// The full ID is shown in the proof while the relative ID is used for the map lookup;
			// both come from parsing the same string.
			final String checkID = PolicyCheckID.convertPolicyCheckID(checkIDString, null).getID();
			final PolicyCheckResult checkResult = m_policyCheckResultMap.get(relativeID);

			//skip missing check results
			if (checkResult == null)
				continue;

			try
			{
				Paragraph paragraph = new Paragraph();

				PolicyCheckResultType result = checkResult.getPolicyResultType();
				if (childCheck.getNegate())
					result = negateResult(result);

				// The label shows the result after child negation, so a stored FAIL on a negated
				// child appears as "ID: PASS (negated)".
				paragraph.addChild(new Text(checkID + ": " + result + (childCheck.getNegate() ? " (negated)" : "")));
				// The child's proof string is parsed into a document element; a parse or I/O
				// failure abandons the whole proof and returns a plain error message instead of
				// markup.
				paragraph.addChild(DocElementUtils.createDocElement(checkResult.getProof()));

				ListItem item = new ListItem(paragraph);
				list.addChild(item);
			}
			catch (SAXException | IOException e)
			{
				return "Failed to generate proof:" + e.getMessage();
			}
		}
		// get selected complex checks
		for (final PolicySelectedComplexCheck childComplexCheck : complexCheck.getSelectedPolicyComplexChecks())
		{
			final String childProof = generateProof(childComplexCheck);
			try
			{
				ListItem item = new ListItem(DocElementUtils.createDocElement(childProof));
				list.addChild(item);
			}
			catch (SAXException | IOException e)
			{
				return "Failed to generate proof:" + e.getMessage();
			}
		}

		proof.addChild(list);

		// export the document
		try
		{
			stringWriterBuffer.setLength(0);
			DocumentExporter.export(proof, stringWriter, "", true, false);
			return stringWriter.toString();
		}
		catch (DocumentExportException | IOException exception)
		{
			return "Failed to generate proof:" + exception.getMessage();
		}

	}

	/**
	 * Swaps PASS and FAIL and returns every other result type as is, so UNKNOWN, ERROR and the
	 * rest survive negation.
	 */
	private PolicyCheckResultType negateResult(PolicyCheckResultType result)
	{
		switch (result)
		{
			case FAIL:
				return PolicyCheckResultType.PASS;
			case PASS:
				return PolicyCheckResultType.FAIL;
			default:
				return result;
		}
	}

	/**
	 * Left fold seeded with the first element; the caller only calls it with a non-empty list. For
	 * [FAIL, UNKNOWN, PASS]: FAIL OR UNKNOWN gives UNKNOWN, then UNKNOWN OR PASS gives PASS.
	 */
	private PolicyCheckResultType evaluateOr(List<PolicyCheckResultType> results)
	{
		PolicyCheckResultType finalResult = null;

		for (PolicyCheckResultType result : results)
		{
			if (finalResult == null)
			{
				finalResult = result;
				continue;
			}
			finalResult = evaluateOr(finalResult, result);
		}
		return finalResult;
	}

	/**
	 * Left fold like the OR version. For [PASS, NOT_APPLICABLE, FAIL]: PASS AND NOT_APPLICABLE
	 * gives PASS, then PASS AND FAIL gives FAIL.
	 */
	private PolicyCheckResultType evaluateAnd(List<PolicyCheckResultType> results)
	{
		PolicyCheckResultType finalResult = null;

		for (PolicyCheckResultType result : results)
		{
			if (finalResult == null)
			{
				finalResult = result;
				continue;
			}
			finalResult = evaluateAnd(finalResult, result);
		}
		return finalResult;
	}

	/**
	 * The first matching rule wins, which gives the ranking FAIL, UNKNOWN, ERROR, PASS,
	 * NOT_APPLICABLE, NOT_SELECTED, INFORMATIONAL. When both inputs are among these, the
	 * higher-ranked one is returned, so the fold's result does not depend on child order.
	 */
	private PolicyCheckResultType evaluateAnd(PolicyCheckResultType result1, PolicyCheckResultType result2)
	{
		// FAIL AND X = FAIL
		if (result1.equals(PolicyCheckResultType.FAIL) || result2.equals(PolicyCheckResultType.FAIL))
			return PolicyCheckResultType.FAIL;
		// UNKNOWN AND X = UNKNOWN
		if (result1.equals(PolicyCheckResultType.UNKNOWN) || result2.equals(PolicyCheckResultType.UNKNOWN))
			return PolicyCheckResultType.UNKNOWN;
		// ERROR AND X = ERROR
		if (result1.equals(PolicyCheckResultType.ERROR) || result2.equals(PolicyCheckResultType.ERROR))
			return PolicyCheckResultType.ERROR;
		// PASS AND X = PASS
		if (result1.equals(PolicyCheckResultType.PASS) || result2.equals(PolicyCheckResultType.PASS))
			return PolicyCheckResultType.PASS;
		// NOT_APPLICABLE AND X = N/A
		if (result1.equals(PolicyCheckResultType.NOT_APPLICABLE) || result2.equals(PolicyCheckResultType.NOT_APPLICABLE))
			return PolicyCheckResultType.NOT_APPLICABLE;
		// NOT_SELECTED AND X = N/S
		if (result1.equals(PolicyCheckResultType.NOT_SELECTED) || result2.equals(PolicyCheckResultType.NOT_SELECTED))
			return PolicyCheckResultType.NOT_SELECTED;
		// INFORMATIONAL AND X = INFORMATIONAL
		if (result1.equals(PolicyCheckResultType.INFORMATIONAL) || result2.equals(PolicyCheckResultType.INFORMATIONAL))
			return PolicyCheckResultType.INFORMATIONAL;

		return PolicyCheckResultType.ERROR;
	}

	/**
	 * Same scheme with the ranking PASS, UNKNOWN, ERROR, FAIL, NOT_APPLICABLE, NOT_SELECTED,
	 * INFORMATIONAL, so one passing child makes the OR pass even next to ERROR.
	 */
	private PolicyCheckResultType evaluateOr(PolicyCheckResultType result1, PolicyCheckResultType result2)
	{
		// PASS OR X = PASS
		if (result1.equals(PolicyCheckResultType.PASS) || result2.equals(PolicyCheckResultType.PASS))
			return PolicyCheckResultType.PASS;
		// UNKNOWN OR X = UNKNOWN
		if (result1.equals(PolicyCheckResultType.UNKNOWN) || result2.equals(PolicyCheckResultType.UNKNOWN))
			return PolicyCheckResultType.UNKNOWN;
		// ERROR OR X = ERROR
		if (result1.equals(PolicyCheckResultType.ERROR) || result2.equals(PolicyCheckResultType.ERROR))
			return PolicyCheckResultType.ERROR;
		// FAIL OR X = FAIL
		if (result1.equals(PolicyCheckResultType.FAIL) || result2.equals(PolicyCheckResultType.FAIL))
			return PolicyCheckResultType.FAIL;
		// NOT_APPLICABLE OR X = N/A
		if (result1.equals(PolicyCheckResultType.NOT_APPLICABLE) || result2.equals(PolicyCheckResultType.NOT_APPLICABLE))
			return PolicyCheckResultType.NOT_APPLICABLE;
		// NOT_SELECTED OR X = N/S
		if (result1.equals(PolicyCheckResultType.NOT_SELECTED) || result2.equals(PolicyCheckResultType.NOT_SELECTED))
			return PolicyCheckResultType.NOT_SELECTED;
		// INFORMATIONAL OR X = INFORMATIONAL
		if (result1.equals(PolicyCheckResultType.INFORMATIONAL) || result2.equals(PolicyCheckResultType.INFORMATIONAL))
			return PolicyCheckResultType.INFORMATIONAL;

		return PolicyCheckResultType.ERROR;
	}
}
