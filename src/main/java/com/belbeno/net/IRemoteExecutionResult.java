/*
 * Outcome of a remote command: a success flag, an optional return code and the output and error
 * streams. The return code and the error stream each have a presence check.
 */
package com.belbeno.net;

import java.io.InputStream;

/**
 * The outcome of a command run by an {@link IRemoteExecutionService}.
 */
public interface IRemoteExecutionResult {

    /**
     * true when the command ran and returned 0.
     */
    boolean isSuccessful();

    boolean hasReturnCode();

    int getReturnCode();

    /**
     * The standard output, or null when there was none.
     */
    InputStream getStdOutput();

    boolean hasStdError();

    InputStream getStdError();
}
