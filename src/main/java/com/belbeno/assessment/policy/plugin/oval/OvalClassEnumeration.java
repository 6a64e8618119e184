/*
 * Enumerates the five OVAL class names, each paired with its lowercase string form, and maps a
 * string back to its constant by linear search.
 */
package com.belbeno.assessment.policy.plugin.oval;

public enum OvalClassEnumeration {

    COMPLIANCE("compliance"),
    INVENTORY("inventory"),
    MISCELLANEOUS("miscellaneous"),
    PATCH("patch"),
    VULNERABILITY("vulnerability");

    public static OvalClassEnumeration parseStringValue(String value) {
        for (OvalClassEnumeration entity : OvalClassEnumeration.values()) {
            String entityValue = entity.m_value;
            // Matching is exact and case-sensitive: "patch" gives PATCH, but "Patch" or null falls
            // through to the IllegalArgumentException.
            if (entityValue.equals(value)) {
                return entity;
            }
        }
        throw new IllegalArgumentException("Invalid OVAL class entity: " + value);
    }

    /**
     * Returns the string representation of this class.
     */
    public String getValue() {
        return m_value;
    }

    /**
     * Sets the entity value.
     */
    OvalClassEnumeration(String value) {
        m_value = value;
    }

    /**
     * The entity value.
     */
    private String m_value;

}
