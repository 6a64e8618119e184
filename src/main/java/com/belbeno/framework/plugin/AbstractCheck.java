package com.belbeno.framework.plugin;

import com.belbeno.framework.plugin.vulnck.ITest;

/**
 * A check loaded from a source file: its ID, the scope it runs in and its parsed tests.
 */
public abstract class AbstractCheck<ID>
{
    /** Scope of a check run once per target node (scope="node"). */
    public static final byte SCOPE_NODE = 1;

    /**
     * The type byte and the three flags are kept as given; the policy checks pass 5, true, true,
     * false and nothing in the policy code reads them back.
     */
    protected AbstractCheck(ID id, String sourcePath, byte scope, byte type, boolean safe,
        boolean enabled, boolean potential, ITest[] tests)
    {
        m_id = id;
        m_sourcePath = sourcePath;
        m_scope = scope;
        m_type = type;
        m_safe = safe;
        m_enabled = enabled;
        m_potential = potential;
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
        if ("node".equals(scope))
        {
            return SCOPE_NODE;
        }
        throw new IllegalArgumentException("Unknown check scope: " + scope);
    }

    private final ID m_id;
    private final String m_sourcePath;
    private final byte m_scope;
    private final byte m_type;
    private final boolean m_safe;
    private final boolean m_enabled;
    private final boolean m_potential;
    private final ITest[] m_tests;
}
