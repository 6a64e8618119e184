package com.belbeno.assessment.policy;

import com.belbeno.framework.plugin.vulnck.AbstractDescriptorResult;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.nex.domain.policy.PolicyRuleID;

/**
 * <code>PolicyRuleResult</code>
 * 
 */
public class PolicyRuleResult extends AbstractDescriptorResult<PolicyRuleID, PolicyCheckResult, com.belbeno.assessment.policy.plugin.policy.PolicyCheck>
{
    /**
     * Indicates if the result contains a "definitive" FINAL status, e.g. is vulnerable, not vulnerable
     * or skipped.
     * <p>
     * Note: If the result contains any PolicyCheckResult instances that are informational, this method
     * will only check STATUS of the final result.
     */
    public boolean isDefinitive()
    {
        // True when the final status falls into the not-vulnerable, vulnerable or skipped class.
        // Any other status is not definitive.
        byte status = getFinalStatus();
        return (VulnStatusUtils.isNotVulnerableClass(status) ||
                VulnStatusUtils.isVulnerableClass(status) ||
                VulnStatusUtils.isSkippedClass(status) );
    }
    /**
     * Combines the check statuses into a final status, preferring not-vulnerable over vulnerable
     * over skipped over any other status.
     */
    public synchronized byte getFinalStatus()
    {
        // Recomputed only while the dirty flag is set. Clearing it makes later calls return the
        // cached value. The method is synchronized, so concurrent callers do not interleave a
        // recompute.
        if (m_dirtyStatus)
        {
            // Ranks, from highest: not-vulnerable, vulnerable, skipped, other. A status replaces
            // the current one if it ranks the same or higher, so the last status seen in the top
            // rank wins. Example: skipped, vulnerable V1, vulnerable V2, other gives V2.
            for (PolicyCheckResult ckRes : m_ckResults)
            {
                final byte ckStatus = ckRes.getStatus();
                if (VulnStatusUtils.isNotVulnerableClass(ckStatus))
                {
                    // assign final not-vulnerable as-is
                    m_finalStatus = ckStatus;
                }
                else if (VulnStatusUtils.isNotVulnerableClass(m_finalStatus))
                {
                    // leave at not-vulnerable, ignore others
                }
                else if (VulnStatusUtils.isVulnerableClass(ckStatus))
                {
                    // not yet not-vulnerable, so assign final vulnerable as-is
                    m_finalStatus = ckStatus;
                }
                else if (VulnStatusUtils.isVulnerableClass(m_finalStatus))
                {
                    // leave at vulnerable final
                }
                else if (VulnStatusUtils.isSkippedClass(ckStatus))
                {
                    // neither not-vulnerable nor vulnerable yet, so assign final skipped as-is
                    m_finalStatus = ckStatus;
                }
                else if (VulnStatusUtils.isSkippedClass(m_finalStatus))
                {
                    // leave at skipped
                }
                else
                {
                    // not not-vulnerable, vulnerable, or skipped yet, so CK status become final as-is
                    m_finalStatus = ckStatus;
                }
            }

            m_dirtyStatus = false;
        }

        return m_finalStatus;
    }

    /**
     * Creates a new policy rule result for the given policy rule.
     * 
     * @param policyRule
     *            The policy rule id.
     */
    public PolicyRuleResult(PolicyRuleID policyRule)
    {
        super(policyRule);
    }

    /** Cached of final status. */
    protected byte m_finalStatus = 0;

}
