package com.belbeno.winreg;

/**
 * Thrown when a registry key has no value of the requested name.
 */
public class ValueNotFoundException extends RegistryException {

    private static final long serialVersionUID = 1L;

    public ValueNotFoundException(final String message) {
        super(message);
    }
}
