/*
 * Parses a textfilecontent54 test whose object and states are inline children, and evaluates it
 * against the target of a PolicyCheckContext. evaluate loads the variables that the object and
 * states refer to into a new OvalCheckContext. It then has the object collect items through the
 * context's file-system service and passes them to evaluateItems. evaluateItems applies
 * check_existence and, when that passes, the states, state_operator and check. Every outcome,
 * failures included, becomes a line of proof text plus a table of the object and its items.
 */
package com.belbeno.assessment.policy.plugin.oval.independent;

import com.belbeno.assessment.policy.plugin.oval.OvalState;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckContext;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Table;
import com.belbeno.doc.Text;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalExistenceEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalFlagEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.oval.variables.OvalVariableQuery;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.framework.plugin.vulnck.QueryCollection;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OVAL textfilecontent54_test, as its stylesheet writes it: the test element holding its
 * object and states in place of their references. Its result follows OVAL: check_existence over
 * the items collected, then, when items exist and the test has states, check over the items'
 * state results (the states of an item combined by state_operator).
 */
public class TextFileContent54Test implements ITest {

    /**
     * Missing attributes take the OVAL defaults: check all, check_existence at_least_one_exists
     * and state_operator AND. A missing id or comment reads as an empty string.
     */
    public TextFileContent54Test(ICheckParseContext parseContext, Element element) throws TestParseException {
        m_id = element.getAttribute("id");
        m_comment = element.getAttribute("comment");
        Attr check = element.getAttributeNode("check");
        m_check = check == null ? OvalCheckEnumeration.ALL : OvalCheckEnumeration.parseNodeValue(check, element);
        Attr checkExistence = element.getAttributeNode("check_existence");
        m_checkExistence = checkExistence == null ? OvalExistenceEnumeration.AT_LEAST_ONE_EXISTS
                : OvalExistenceEnumeration.parseNodeValue(checkExistence, element);
        Attr stateOperator = element.getAttributeNode("state_operator");
        m_stateOperator = stateOperator == null ? OvalOperatorEnumeration.AND
                : OvalOperatorEnumeration.parseNodeValue(stateOperator, element);

        TextFileContent54Object object = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            try {
                // Only the first object child is parsed. A second one fails the object == null
                // test, does not end in _state, and so reaches the unsupported-child throw. A
                // parsed object or state of another class falls through to the same throw.
                if (child.getNodeName().endsWith("_object") && object == null) {
                    IOvalObject parsed = parseContext.parseOvalObject((Element) child);
                    if (parsed instanceof TextFileContent54Object) {
                        object = (TextFileContent54Object) parsed;
                        continue;
                    }
                } else if (child.getNodeName().endsWith("_state")) {
                    IOvalState parsed = parseContext.parseOvalState((Element) child);
                    if (parsed instanceof OvalState) {
                        m_states.add((OvalState) parsed);
                        continue;
                    }
                }
            } catch (CheckParseException e) {
                throw e instanceof TestParseException ? (TestParseException) e
                        : new TestParseException(e.getMessage(), e.getElement());
            }
            throw new TestParseException("OVAL textfilecontent54 test child not supported: " + child.getNodeName(), element);
        }
        // An object is required. States are optional, and without them existence alone decides the
        // result.
        if (object == null) {
            throw new TestParseException("OVAL test without an object.", element);
        }
        m_object = object;
    }

    /**
     * Collection and evaluation errors make the result ERROR; the proof names the test, its result
     * and the items found.
     */
    @Override
    public OvalResultEnumeration evaluate(ICheckContext context, IDocElement proof) {
        // The cast requires a PolicyCheckContext. A new OvalCheckContext is built on every call,
        // so variables loaded here do not carry over to another evaluation.
        PolicyCheckContext policyContext = (PolicyCheckContext) context;
        OvalCheckContext checkContext = new OvalCheckContext(context, 0);
        Table table = new Table();
        OvalResultEnumeration result;
        String reason = "";
        try {
            // Variables must be loaded before collect because the entities resolve their
            // references from this context. A variable that getVariable cannot find throws
            // TestException, which makes the result ERROR.
            QueryCollection queries = new QueryCollection();
            m_object.addQueries(queries);
            for (OvalState state : m_states) {
                state.addQueries(queries);
            }
            for (Object query : queries) {
                checkContext.addVariable(policyContext.getVariable(((OvalVariableQuery) query).getVariableID()));
            }
            List<OvalItem> items = m_object.collect(checkContext, policyContext.getFileSystemAccessService());
            result = evaluateItems(checkContext, items, table);
        } catch (Exception e) {
            m_object.appendTextToProof(table, context, OvalFlagEnumeration.ERROR);
            result = OvalResultEnumeration.ERROR;
            reason = " (" + e.getMessage() + ")";
        }
        // The comment is quoted only when non-empty. For example, id t1 with no comment and a
        // failure gives Test t1: followed by the ERROR value and the message in parentheses.
        proof.addChild(new Text("Test " + m_id + (m_comment.isEmpty() ? "" : " \"" + m_comment + "\"") + ": "
                + result.getValue() + reason));
        // The table is left out of the proof when nothing was appended to it.
        if (!table.getChildren().isEmpty()) {
            proof.addChild(table);
        }
        return result;
    }

    /**
     * Returns the existence result alone when it is not TRUE, when the test has no states, or when
     * no items were found, and every item is then listed as exists. A check_existence that zero
     * items satisfy therefore returns its result without running any state.
     */
    private OvalResultEnumeration evaluateItems(OvalCheckContext checkContext, List<OvalItem> items, Table table) {
        // With no items, the object itself is recorded as not existing, so the proof still shows
        // what was searched.
        if (items.isEmpty()) {
            m_object.appendTextToProof(table, checkContext.getCheckContext(), OvalFlagEnumeration.DOES_NOT_EXIST);
        }
        OvalResultEnumeration existence = m_checkExistence.evaluate(items.size());
        if (existence != OvalResultEnumeration.TRUE || m_states.isEmpty() || items.isEmpty()) {
            for (OvalItem item : items) {
                m_object.appendItemResultToProof(table, item, "exists");
            }
            return existence;
        }
        List<OvalResultEnumeration> itemResults = new ArrayList<>(items.size());
        for (OvalItem item : items) {
            List<OvalResultEnumeration> stateResults = new ArrayList<>(m_states.size());
            for (OvalState state : m_states) {
                OvalResultEnumeration stateResult;
                try {
                    // A state that throws counts as ERROR for this item only. The other states and
                    // items still run, and the combining rules decide how much the error weighs.
                    stateResult = state.evaluate(checkContext, item) ? OvalResultEnumeration.TRUE : OvalResultEnumeration.FALSE;
                } catch (Exception e) {
                    stateResult = OvalResultEnumeration.ERROR;
                }
                stateResults.add(stateResult);
            }
            OvalResultEnumeration itemResult = OvalResultEnumeration.combine(m_stateOperator, stateResults);
            m_object.appendItemResultToProof(table, item, itemResult.getValue());
            itemResults.add(itemResult);
        }
        // The results of one item's states are merged by state_operator above; here the item
        // results are merged across all items by check.
        return OvalResultEnumeration.check(m_check, itemResults);
    }

    private final String m_id;
    private final String m_comment;
    private final OvalCheckEnumeration m_check;
    private final OvalExistenceEnumeration m_checkExistence;
    private final OvalOperatorEnumeration m_stateOperator;
    private final TextFileContent54Object m_object;
    private final List<OvalState> m_states = new ArrayList<>();
}
