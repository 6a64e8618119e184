/*
 * Checked exception for failed repository operations; it can carry no detail, a message, or a
 * wrapped cause.
 */
package com.belbeno.nex.system.repo;

/**
 * Failure of a repository operation.
 */
public class RepositoryException extends Exception
{
    public RepositoryException()
    {
    }

    public RepositoryException(String message)
    {
        super(message);
    }

    public RepositoryException(Throwable cause)
    {
        super(cause);
    }
}
