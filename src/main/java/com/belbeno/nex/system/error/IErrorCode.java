/*
 * Contract for error codes: a category plus a name used for message lookup.
 */
package com.belbeno.nex.system.error;

/**
 * An error code: its category and the name used to look up its message.
 */
public interface IErrorCode
{
    ErrorCategory getCategory();

    String getErrorName();
}
