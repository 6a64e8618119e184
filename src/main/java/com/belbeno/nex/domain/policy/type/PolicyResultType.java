/*
 * Unlike PolicyCheckResultType, this has no status bytes and no ERROR or UNKNOWN outcome.
 */
package com.belbeno.nex.domain.policy.type;

/**
 * Overall result of a policy on a scan.
 */
public enum PolicyResultType
{
    PASS,
    FAIL,
    NOT_APPLICABLE
}
