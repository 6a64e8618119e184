/*
 * Unchecked exception that carries only a message, for failed licensed content or licence checks.
 */
package com.belbeno.license;

/**
 * Raised when licensed content or a licence check fails.
 */
public class LicenseException extends RuntimeException
{
    public LicenseException(String message)
    {
        super(message);
    }
}
