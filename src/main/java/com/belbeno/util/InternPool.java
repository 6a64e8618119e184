/*
 * Maps equal objects to one shared instance across threads, using a concurrent map whose keys are
 * also its values.
 */
package com.belbeno.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe pool returning one shared instance per set of equal objects. Entries are held
 * until the pool is dropped.
 */
public class InternPool {

    private final ConcurrentHashMap<Object, Object> m_pool;

    public InternPool(int initialCapacity) {
        m_pool = new ConcurrentHashMap<>(initialCapacity);
    }

    /**
     * Returns the pooled instance equal to obj, pooling obj when there is none. Null gives null;
     * an equal instance of another class is not returned.
     */
    @SuppressWarnings("unchecked")
    public <T> T intern(T obj) {
        if (obj == null) {
            return null;
        }
        // putIfAbsent returns the earlier equal instance, or null when obj was just added, so
        // interning new String("a") twice returns the first instance both times.
        Object shared = m_pool.putIfAbsent(obj, obj);
        // When the pooled equal instance has another class, obj itself is returned and the pooled
        // one stays.
        return ((shared != null) && (shared.getClass() == obj.getClass())) ? (T) shared : obj;
    }
}
