/*
 * Holds static argument checks that return the checked value, so a check fits inside an assignment
 * or a constructor call.
 */
package com.belbeno.contracts;

/**
 * Argument checks.
 */
public final class Contracts {

    private Contracts() {
    }

    /**
     * Returns the value, or throws IllegalArgumentException naming it when it is null.
     */
    public static <T> T nonNullValue(T value, String name) {
        if (value == null) {
            // For nonNullValue(null, "key") the message reads "The key parameter cannot be null."
            throw new IllegalArgumentException("The " + name + " parameter cannot be null.");
        }
        return value;
    }
}
