/*
 * Base of the checks a plugin loads from a source file, typed by their ID type; toScope turns a
 * check's scope attribute into the scope byte the constructor takes.
 */
package com.belbeno.framework.plugin;

import com.belbeno.framework.plugin.vulnck.ITest;

/**
 * A check loaded from a source file: its ID and its parsed tests.
 */
public abstract class AbstractCheck<ID>
{
    /** Scope of a check run once per target node (scope="node"). */
    public static final byte SCOPE_NODE = 1;

    /**
     * Only the ID and the tests are kept: nothing in the policy code reads the source path, scope,
     * type byte or the three flags back (the policy checks pass 5, true, true, false).
     */
    protected AbstractCheck(ID id, String sourcePath, byte scope, byte type, boolean safe,
        boolean enabled, boolean potential, ITest[] tests)
    {
        m_id = id;
        // The array is stored and handed out by getTests as the same instance, so changes a caller
        // makes to it are seen by the check.
        m_tests = tests;
    }

    public ID getID()
    {
        return m_id;
    }

    public ITest[] getTests()
    {
        return m_tests;
    }

    /**
     * The scope byte of a check's scope attribute.
     * @throws IllegalArgumentException for a missing or unknown scope.
     */
    public static byte toScope(String scope)
    {
        // Only "node" is known; null, empty or any other text, including "Node", throws with that
        // text in the message.
        if ("node".equals(scope))
        {
            return SCOPE_NODE;
        }
        throw new IllegalArgumentException("Unknown check scope: " + scope);
    }

    private final ID m_id;
    private final ITest[] m_tests;
}
