package com.belbeno.assessment.policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This enum holds the possible values when used to describe the
 * data type of a {@link PolicyValue}
 *
 */
public enum PolicyValueType {
    /**
     * Each constant lists the operators it accepts. isValidOperator and getOperators work from
     * this list in the order given. NUMBER alone allows ordering comparisons.
     */
    NUMBER("number",
            PolicyOperatorType.EQUALS,
            PolicyOperatorType.NOT_EQUAL,
            PolicyOperatorType.LESS_THAN,
            PolicyOperatorType.GREATER_THAN,
            PolicyOperatorType.LESS_THAN_OR_EQUAL,
            PolicyOperatorType.GREATER_THAN_OR_EQUAL),
    BOOLEAN("boolean",
            PolicyOperatorType.EQUALS,
            PolicyOperatorType.NOT_EQUAL),
    STRING("string",
            PolicyOperatorType.EQUALS,
            PolicyOperatorType.NOT_EQUAL,
            PolicyOperatorType.PATTERN_MATCH);

    /**
     * Get the display name for this policy value type
     *
     * @return the display name
     */
    public String getDisplayName() {
        return m_name;
    }

    /**
     * Get the default operator when creating a policy value with this
     * type
     *
     * @return default operator type (currently always EQUALS)
     */
    public PolicyOperatorType getDefaultOperator() {
        //For now always return Equals as default
        return PolicyOperatorType.EQUALS;
    }

    /**
     * Get the {@link PolicyValueType} for the given name.  The
     * check is case neutral.
     *
     * @param name  name to get type for
     * @return the type specified, or null if there is no type with that name
     */
    public static PolicyValueType getType(final String name) {
        // A null name matches nothing, because equalsIgnoreCase(null) is false, so the method
        // returns null.
        for (PolicyValueType type : PolicyValueType.values()) {
            if (type.getDisplayName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
    /**
     * Verify that the operator passed in is compatible with this type
     *
     * @param operator operator to verify
     * @return  true if it is compatible, otherwise false
     */
    public boolean isValidOperator(final PolicyOperatorType operator) {
        return m_operators.contains(operator);
    }

    /**
     * Verify that the given value is compatible with this type
     *
     * @param value value to verify
     * @return  true if it is compatible, otherwise false
     */
    public boolean isValidValue(final String value) {
        //Ensure the value matches the type if we know it
        switch (this) {
            case NUMBER:
                try {
                    // Only whole numbers in long range pass. A leading sign is allowed. "1.5", ""
                    // and null fail, and so does 9223372036854775808, which overflows a long.
                    Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    return false;
                }
                break;
            // Accepts "true" or "false" in any case, or exactly "1" or "0". "yes" and null are
            // rejected.
            case BOOLEAN:
                //Just to be nice lets not be case specific
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value) &&
                        !"1".equals(value) && !"0".equals(value)) {
                    return false;
                }
                break;
            // Every string passes, including empty and null.
            case STRING:
                //Any string is a good string
                break;
        }
        return true;
    }

    /**
     * Get an unmodifiable list of the compatible
     * {@link PolicyOperatorType} values to this type
     *
     * @return the compatible operators
     */
    public List<PolicyOperatorType> getOperators() {
        return Collections.unmodifiableList(m_operators);
    }

    /**
     * Policy value type.
     *
     * @param name          the friendly display name of the value type
     * @param operators     the valid operators
     */
    PolicyValueType(final String name, final PolicyOperatorType... operators) {
        m_name = name;
        // The varargs are kept in the order they are declared.
        m_operators.addAll(Arrays.asList(operators));
    }

    /** List of valid operators this type can support */
    private List<PolicyOperatorType> m_operators = new ArrayList<>();

    /** Display name of the policy value type */
    private String m_name;
}
