/*
 * Lists the collection status of an item or entity with its OVAL text, which OvalItem.toProof
 * prints in brackets for entities that do not exist.
 */
package com.belbeno.framework.plugin.oval.result;

/**
 * The OVAL status of a collected item or item entity.
 */
public enum OvalStatusEnumeration {
    EXISTS("exists"),
    DOES_NOT_EXIST("does not exist"),
    ERROR("error"),
    NOT_COLLECTED("not collected");

    /**
     * Get the OVAL string of this status.
     */
    public String getValue() {
        return m_value;
    }

    OvalStatusEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
