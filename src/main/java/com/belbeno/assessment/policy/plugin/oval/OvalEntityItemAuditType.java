package com.belbeno.assessment.policy.plugin.oval;

public enum OvalEntityItemAuditType {

    AUDIT_FAILURE("AUDIT_FAILURE"),
    AUDIT_NONE("AUDIT_NONE"),
    AUDIT_SUCCESS("AUDIT_SUCCESS"),
    AUDIT_SUCCESS_FAILURE("AUDIT_SUCCESS_FAILURE");

    public String getAuditName() {
        return m_auditName;
    }

    /**
     * A right counts as audited only when every bit of mask is set. For example, mask 0x6 with
     * allowed 0x4 gives no success logging, while allowed 0x7 gives success. A mask of 0 makes
     * both checks true.
     */
    public static OvalEntityItemAuditType getAuditPermissionType(int mask, int auditAllowedAccessRight, int auditDeniedAccessRight) {
        boolean isSuccessLogged = ((auditAllowedAccessRight & mask) == mask);
        boolean isFailureLogged = ((auditDeniedAccessRight & mask) == mask);

        // The success or failure flag is set if the event attempted passed or failed respectively.
        // If the success and failure flag is set then both events should be done.   
        if (isSuccessLogged) {
            if (isFailureLogged) {
                return AUDIT_SUCCESS_FAILURE;
            }
            return AUDIT_SUCCESS;
        }
        else if (isFailureLogged) {
            return AUDIT_FAILURE;
        }
        return AUDIT_NONE;
    }

    /**
     * Intentionally defined set to private so the constants must be used.
     * @param auditName the audit name of the constant
     */
    private OvalEntityItemAuditType(String auditName) {
        m_auditName = auditName;
    }

    private String m_auditName;
}
