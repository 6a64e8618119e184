/*
 * Holds the shared SLF4J logger named "com.belbeno" and cannot be instantiated.
 */
package com.belbeno.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerConstants
{
    public static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger("com.belbeno");

    private LoggerConstants()
    {
    }
}
