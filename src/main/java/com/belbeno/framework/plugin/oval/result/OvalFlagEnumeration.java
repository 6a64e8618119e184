package com.belbeno.framework.plugin.oval.result;

/**
 * The OVAL flag of a collected object: the outcome of collecting its items.
 */
public enum OvalFlagEnumeration {
    ERROR("error"),
    COMPLETE("complete"),
    INCOMPLETE("incomplete"),
    DOES_NOT_EXIST("does not exist"),
    NOT_COLLECTED("not collected"),
    NOT_APPLICABLE("not applicable");

    /**
     * Get the OVAL string of this flag.
     */
    public String getValue() {
        return m_value;
    }

    OvalFlagEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
