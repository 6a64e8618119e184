/*
 * Holds the per-target state shared by every check run against one target. This covers the target,
 * a lazily created file-system service, the external variable values, a lookup of checks by ID,
 * the check now running and a cache of results. PolicyCheckEvaluator sets the running check around
 * each check's tests and stores each result here, so a check referred to again in the same context
 * is not run twice. getVariable depends on the running check to find the variable's own check.
 */
package com.belbeno.assessment.policy.plugin.policy;

import com.belbeno.assessment.policy.PolicyCheckResult;
import com.belbeno.assessment.policy.plugin.oval.OvalVariableTest;
import com.belbeno.assessment.policy.plugin.oval.common.OVALUnixFileSystemAccessService;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.oval.variables.IOvalVariable;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.plugin.oval.common.IOvalFileSystemAccessService;
import com.belbeno.plugin.vulnck.TestException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The context of policy checks run on one target: the target, the values of the OVAL external
 * variables, the checks that extend_definition and var_ref name, and the results of the checks
 * already run (each check runs once per context). Not thread-safe.
 */
public class PolicyCheckContext implements ICheckContext
{
    /**
     * @param target The target the checks run on.
     * @param logSink The log sink, or null for no logging.
     * @param externalVariableValues The value of each OVAL external variable, by variable ID.
     * @param checkLookup The parsed check of a PCK check ID ("<check path>/<sanitized OVAL ID>"),
     *            or null when there is none.
     */
    public PolicyCheckContext(IRemoteExecutionService target, ILogSink logSink,
        Map<String, String> externalVariableValues, Function<String, PolicyCheck> checkLookup)
    {
        // Only the target is checked. logSink may be null, and the map and the lookup are used as
        // given.
        if (target == null)
            throw new IllegalArgumentException("The target cannot be null.");
        m_target = target;
        m_logSink = logSink;
        m_externalVariableValues = externalVariableValues;
        m_checkLookup = checkLookup;
    }

    /**
     * The node the results of this context belong to; it names the target.
     */
    public INetworkNode getNode()
    {
        // The same node instance is returned on every call, so all results of this context share
        // it.
        return m_node;
    }

    public IOvalFileSystemAccessService getFileSystemAccessService()
    {
        // Created on first use and then reused, so every test of every check in this context goes
        // through one service for the target.
        if (m_fileSystemAccessService == null)
            m_fileSystemAccessService = new OVALUnixFileSystemAccessService(m_target, m_logSink);
        return m_fileSystemAccessService;
    }

    /**
     * @return The check with a PCK check ID, or null when there is none.
     */
    public PolicyCheck getCheck(String checkID)
    {
        return m_checkLookup.apply(checkID);
    }

    /**
     * @return The value of an OVAL external variable, or null when it has none.
     */
    public String getExternalVariableValue(String variableID)
    {
        return m_externalVariableValues.get(variableID);
    }

    /**
     * Get an OVAL variable of the running check's OVAL source: the translator writes each variable
     * as a check of its own beside the definitions.
     *
     * @throws TestException if the source has no such variable.
     */
    public IOvalVariable getVariable(String variableID) throws TestException
    {
        // Must be called while a check is running, since the current check's ID gives the prefix.
        // For example, a current ID of p/q/d1 keeps p/q/ and appends the sanitized variable ID. An
        // ID with no slash keeps nothing, because lastIndexOf gives -1 and the prefix ends at
        // index 0.
        String checkID = (String) m_currentCheck.getID().getID();
        PolicyCheck variableCheck = getCheck(checkID.substring(0, checkID.lastIndexOf('/') + 1) + PCK.getSanitizedID(variableID));
        if (variableCheck != null)
        {
            // The first OvalVariableTest of that check is returned. A check with none, or no check
            // at all, ends in the exception below.
            for (ITest test : variableCheck.getTests())
            {
                if (test instanceof OvalVariableTest)
                    return ((OvalVariableTest) test).getVariable();
            }
        }
        throw new TestException("OVAL variable not found: " + variableID);
    }

    /**
     * Make a check the running one, returning the one it replaces.
     */
    PolicyCheck setCurrentCheck(PolicyCheck check)
    {
        // Returning the previous check lets the caller restore it, so a check run from inside
        // another leaves the outer one current afterwards.
        PolicyCheck previous = m_currentCheck;
        m_currentCheck = check;
        return previous;
    }

    PolicyCheckResult getResult(String checkID)
    {
        return m_results.get(checkID);
    }

    OvalResultEnumeration getOvalResult(String checkID)
    {
        return m_ovalResults.get(checkID);
    }

    void putResult(String checkID, OvalResultEnumeration ovalResult, PolicyCheckResult result)
    {
        // Both maps are written together under the same ID, so a check with a cached
        // PolicyCheckResult always has its OVAL result too.
        m_ovalResults.put(checkID, ovalResult);
        m_results.put(checkID, result);
    }

    private final IRemoteExecutionService m_target;
    private final ILogSink m_logSink;
    private final Map<String, String> m_externalVariableValues;
    private final Function<String, PolicyCheck> m_checkLookup;
    private final INetworkNode m_node = new INetworkNode()
    {
        @Override
        public String toString()
        {
            return m_target.toString();
        }
    };
    private IOvalFileSystemAccessService m_fileSystemAccessService;
    /**
     * Null outside a run; PolicyCheckEvaluator.runTests sets it and restores it.
     */
    private PolicyCheck m_currentCheck;
    private final Map<String, PolicyCheckResult> m_results = new HashMap<>();
    private final Map<String, OvalResultEnumeration> m_ovalResults = new HashMap<>();
}
