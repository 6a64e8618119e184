/*
 * Checked exception for SCAP content that fails parsing, validation or writing. The cause
 * constructor takes its message from the wrapped throwable.
 */
package com.belbeno.model.scap;

/**
 * Raised when SCAP content cannot be parsed, validated against its schema, or written.
 */
public class ValidatorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidatorException(String message)
    {
        super(message);
    }

    public ValidatorException(Throwable cause)
    {
        super(cause);
    }
}
