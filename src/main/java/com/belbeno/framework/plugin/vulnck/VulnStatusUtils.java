/*
 * Classifies a status byte by converting it through PolicyCheckResultType and comparing the
 * resulting constant.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

/**
 * Classes of check status bytes (PolicyCheckResultType.getStatus() values): PASS is
 * not-vulnerable, FAIL is vulnerable, NOT_APPLICABLE and NOT_SELECTED are skipped; ERROR, UNKNOWN,
 * INFORMATIONAL and unknown bytes are in none of these classes.
 */
public final class VulnStatusUtils
{
    public static boolean isNotVulnerableClass(byte status)
    {
        return PolicyCheckResultType.fromPolicyCheckResultStatus(status) == PolicyCheckResultType.PASS;
    }

    public static boolean isVulnerableClass(byte status)
    {
        return PolicyCheckResultType.fromPolicyCheckResultStatus(status) == PolicyCheckResultType.FAIL;
    }

    public static boolean isSkippedClass(byte status)
    {
        PolicyCheckResultType type = PolicyCheckResultType.fromPolicyCheckResultStatus(status);
        // Two types count as skipped; every other type, ERROR and UNKNOWN included, gives false.
        return type == PolicyCheckResultType.NOT_APPLICABLE || type == PolicyCheckResultType.NOT_SELECTED;
    }

    /**
     * Private, so the class is never instantiated; it offers only static methods.
     */
    private VulnStatusUtils()
    {
    }
}
