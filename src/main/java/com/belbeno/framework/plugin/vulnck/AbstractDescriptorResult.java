/*
 * Collects check results for one descriptor and leaves combining them to subclasses.
 * addCheckResult appends under the object lock and marks the cached status stale. getFinalStatus
 * implementations recompute the status while that mark is set.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.framework.plugin.AbstractCheckResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a descriptor (D, such as a rule ID): the results R of its checks C, combined by
 * subclasses into one final status.
 */
public abstract class AbstractDescriptorResult<D, R extends AbstractCheckResult<C>, C>
{
    protected AbstractDescriptorResult(D descriptorID)
    {
        m_descriptorID = descriptorID;
    }

    public D getDescriptorID()
    {
        return m_descriptorID;
    }

    /** Adds a check result; the final status is recomputed on the next getFinalStatus. */
    public synchronized void addCheckResult(R checkResult)
    {
        m_ckResults.add(checkResult);
        m_dirtyStatus = true;
    }

    /** The status combined from the check results; recomputed only while m_dirtyStatus is set. */
    public abstract byte getFinalStatus();

    private final D m_descriptorID;
    protected final List<R> m_ckResults = new ArrayList<>();
    /**
     * Starts true so that the first getFinalStatus computes a status even before any result has
     * been added.
     */
    protected boolean m_dirtyStatus = true;
}
