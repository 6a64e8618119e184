/*
 * Maps each check result to a fixed status byte and back; fromPolicyCheckResultStatus scans the
 * constants one by one.
 */
package com.belbeno.nex.domain.policy.type;

/**
 * Result of a policy check, with the status byte the check framework records for it.
 */
public enum PolicyCheckResultType
{
    /**
     * Status bytes must stay unique, since the lookup returns the first match.
     */
    PASS((byte) 1),
    FAIL((byte) 2),
    ERROR((byte) 3),
    UNKNOWN((byte) 4),
    NOT_APPLICABLE((byte) 5),
    NOT_SELECTED((byte) 6),
    INFORMATIONAL((byte) 7);

    private PolicyCheckResultType(byte status)
    {
        m_status = status;
    }

    public byte getStatus()
    {
        return m_status;
    }

    /**
     * @return the result type with the given status byte, or null for an unknown status.
     */
    public static PolicyCheckResultType fromPolicyCheckResultStatus(byte status)
    {
        for (PolicyCheckResultType type : values())
        {
            if (type.m_status == status)
            {
                return type;
            }
        }
        // Callers must handle null, for example for status 0 or 8.
        return null;
    }

    private final byte m_status;
}
