/*
 * Enum singleton that owns one ForkJoinPool, sized to the processor count at class initialization.
 */
package com.belbeno.thread;

import java.util.concurrent.ForkJoinPool;

/**
 * Holds the shared pool for CPU-bound work that does not block; one worker per processor.
 */
public enum ThreadPoolForNonBlockingOpsProvider {
    INSTANCE;

    /**
     * The processor count is read only once, so the pool is not resized if it later changes.
     */
    private final ForkJoinPool m_pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors());

    public ForkJoinPool getPool() {
        return m_pool;
    }
}
