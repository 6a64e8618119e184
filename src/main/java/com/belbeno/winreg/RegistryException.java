package com.belbeno.winreg;

/**
 * Thrown when the Windows registry cannot be read.
 */
public class RegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistryException(final String message) {
        super(message);
    }
}
