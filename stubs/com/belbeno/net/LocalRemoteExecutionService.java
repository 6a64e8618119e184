// Stand-in for the remote-execution host: the commands of a scan run on this machine.
package com.belbeno.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs each command on this machine with /bin/sh -c under LC_ALL=C (so GNU tools print their
 * messages in the C locale), within the timeout, and returns its standard output, standard error
 * and return code.
 */
public class LocalRemoteExecutionService implements IRemoteExecutionService
{
    @Override
    public IRemoteExecutionResult executeCommand(String command, long timeout) throws IOException
    {
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
        builder.environment().put("LC_ALL", "C");
        Process process = builder.start();
        process.getOutputStream().close();
        CompletableFuture<byte[]> stdout = read(process.getInputStream());
        CompletableFuture<byte[]> stderr = read(process.getErrorStream());
        try
        {
            if (timeout < 0)
            {
                process.waitFor();
            }
            else if (!process.waitFor(timeout, TimeUnit.MILLISECONDS))
            {
                process.destroyForcibly();
                throw new IOException("The command timed out after " + timeout + " ms: " + command);
            }
            return new Result(process.exitValue(), stdout.join(), stderr.join());
        }
        catch (InterruptedException e)
        {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running: " + command, e);
        }
        catch (CompletionException e)
        {
            throw new IOException("Unable to read the output of: " + command, e.getCause());
        }
    }

    @Override
    public void close()
    {
    }

    @Override
    public String toString()
    {
        return "localhost";
    }

    private static CompletableFuture<byte[]> read(InputStream stream)
    {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = stream)
            {
                return in.readAllBytes();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static class Result implements IRemoteExecutionResult
    {
        Result(int returnCode, byte[] stdout, byte[] stderr)
        {
            m_returnCode = returnCode;
            m_stdout = stdout;
            m_stderr = stderr;
        }

        @Override
        public boolean isSuccessful()
        {
            return m_returnCode == 0;
        }

        @Override
        public boolean hasReturnCode()
        {
            return true;
        }

        @Override
        public int getReturnCode()
        {
            return m_returnCode;
        }

        @Override
        public InputStream getStdOutput()
        {
            return m_stdout.length == 0 ? null : new ByteArrayInputStream(m_stdout);
        }

        @Override
        public boolean hasStdError()
        {
            return m_stderr.length > 0;
        }

        @Override
        public InputStream getStdError()
        {
            return new ByteArrayInputStream(m_stderr);
        }

        private final int m_returnCode;
        private final byte[] m_stdout;
        private final byte[] m_stderr;
    }
}
