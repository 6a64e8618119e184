/*
 * Accumulates a log message in one StringBuilder. log starts the message, withDuration appends a
 * detail and returns the same builder for chaining, and toString returns the text built so far.
 */
package com.belbeno.logging;

/**
 * Builds a log message with optional details, e.g.
 * LogMessageBuilder.log("Loaded.").withDuration(start).toString() gives "Loaded. [duration=12 ms]".
 * Appended details hold neither "{}" nor "%", so the result stays usable as a format string.
 */
public class LogMessageBuilder
{
    private LogMessageBuilder(String message)
    {
        m_message = new StringBuilder(message);
    }

    public static LogMessageBuilder log(String message)
    {
        return new LogMessageBuilder(message);
    }

    /**
     * Appends the time elapsed since startMs (a System.currentTimeMillis() value).
     */
    public LogMessageBuilder withDuration(long startMs)
    {
        // The time is read at the moment of the call, so the duration runs up to this point. A
        // startMs later than now gives a negative duration, and calling this twice appends two
        // segments.
        m_message.append(" [duration=").append(System.currentTimeMillis() - startMs).append(" ms]");
        return this;
    }

    @Override
    public String toString()
    {
        return m_message.toString();
    }

    private final StringBuilder m_message;
}
