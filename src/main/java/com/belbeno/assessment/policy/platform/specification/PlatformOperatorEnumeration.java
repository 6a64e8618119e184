package com.belbeno.assessment.policy.platform.specification;

/**
 * The 'operator' for the 'PlatformLogicalTest' may be one of two values; otherwise, it's completely invalid and unparsable.
 */
public enum PlatformOperatorEnumeration
{
    /**
     * getTypedOperator uses valueOf, which matches the constant names, so getValue's lowercase
     * text is not what gets parsed.
     */
    AND("and"),

    OR("or");

    /**
     * This property's meaning is summarised elsewhere. This value should always be valid.
     * 
     * @see #getValue()
     */
    private final String m_value;

    /**
     * This property's meaning is summarised elsewhere. May not be <code>null</code>.
     * 
     * @return The property. May not be <code>null</code>.
     */
    public String getValue()
    {
        return m_value;
    }

    /*
     * INITIALISATION
     */

    /**
     * Constructor.
     */
    private PlatformOperatorEnumeration(String value)
    {
        m_value = value;

        return;
    }
}
