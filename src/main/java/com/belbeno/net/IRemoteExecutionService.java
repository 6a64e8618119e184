package com.belbeno.net;

import java.io.IOException;

/**
 * Runs commands on a target.
 */
public interface IRemoteExecutionService extends INetworkService {

    /**
     * Run a command through the target's shell.
     *
     * @param command The command line.
     * @param timeout The time limit in milliseconds, or -1 for none.
     * @return The outcome of the command.
     * @throws IOException if the command could not be run.
     */
    IRemoteExecutionResult executeCommand(String command, long timeout) throws IOException;

    /**
     * Release the connection to the target.
     */
    void close();
}
