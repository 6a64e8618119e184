package com.belbeno.assessment.policy;

/**
 *
 * Enumeration of different logical operations that can be used in a policy rule.
 *
 */
public enum PolicyOperatorType
{
    /**
     * The display names, not the constant names, are what getOperator matches.
     */
    EQUALS("equals"),
    NOT_EQUAL("not equal"),
    LESS_THAN("less than"),
    GREATER_THAN("greater than"),
    LESS_THAN_OR_EQUAL("less than or equal"),
    GREATER_THAN_OR_EQUAL("greater than or equal"),
    PATTERN_MATCH("pattern match");

    public String getDisplayName()
    {
        return m_name;
    }

    /**
     * The match ignores case and is made against the display name. For example, "Not Equal" finds
     * NOT_EQUAL, but "NOT_EQUAL" finds nothing. An unknown or null name returns null.
     */
    public static PolicyOperatorType getOperator(String name)
    {
        for (PolicyOperatorType type : PolicyOperatorType.values())
        {
            if (type.getDisplayName().equalsIgnoreCase(name))
            {
                return type;
            }
        }

        return null;
    }

    private PolicyOperatorType(String name)
    {
        m_name = name;
    }

    // Data member for this class.
    private String m_name;
}
