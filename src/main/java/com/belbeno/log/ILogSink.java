/*
 * Sink for log messages. The shorter log overloads all forward to the four-argument method,
 * filling in a null source and a null cause. The message-only form also supplies the INFO level,
 * so an implementer writes only that one method.
 */
package com.belbeno.log;

/**
 * Receives log messages. Levels seen: 131072/131073 error, 524288/524289 info, 1048577 debug.
 */
public interface ILogSink
{
    long INFO = 524288L;

    /**
     * @param source the component that logs (may be null).
     * @param cause  the throwable behind the message (may be null).
     */
    void log(long level, String source, String message, Throwable cause);

    default void log(long level, String source, String message)
    {
        log(level, source, message, null);
    }

    default void log(long level, String message)
    {
        log(level, null, message, null);
    }

    default void log(String message)
    {
        log(INFO, null, message, null);
    }
}
