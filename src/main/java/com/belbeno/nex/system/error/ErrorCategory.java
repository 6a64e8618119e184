/*
 * Broad kinds of failure that an error code can belong to.
 */
package com.belbeno.nex.system.error;

public enum ErrorCategory
{
    UNAVAILABLE,
    INVALID_DATA,
    AUTHORIZATION
}
