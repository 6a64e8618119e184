/*
 * Deduplicates equal objects through one process-wide Guava weak interner, so callers keep a
 * shared instance in place of their own equal copy.
 */
package com.belbeno.memory;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Shares equal instances to save memory. Pooled instances are held weakly, so they are dropped
 * once no caller references them.
 */
public final class ObjectTracker {

    private static final Interner<Object> ms_interner = Interners.newWeakInterner();

    private ObjectTracker() {
    }

    /**
     * Returns the pooled instance equal to obj (obj itself when it is the first, or when the
     * pooled one is of another class, so callers' casts hold). Null gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSharedReference(T obj) {
        if (obj == null) {
            return null;
        }
        Object shared = ms_interner.intern(obj);
        // Two objects can be equal yet of different classes, such as an ArrayList and another List
        // with the same elements. Returning the pooled one would then break the caller's cast, so
        // obj is returned unshared. A pooled object must not be mutated, because other callers may
        // hold that same instance.
        return (shared.getClass() == obj.getClass()) ? (T) shared : obj;
    }
}
