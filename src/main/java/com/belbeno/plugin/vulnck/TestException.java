/*
 * Checked exception raised when a parsed test cannot be evaluated.
 */
package com.belbeno.plugin.vulnck;

/**
 * A parsed test could not be evaluated.
 */
public class TestException extends Exception
{
    public TestException(String message)
    {
        super(message);
    }
}
