package com.belbeno.cache;

import com.belbeno.log.ILogSink;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe cache of resources by key that counts its lookups.
 */
public class Cache<K, V> {

    private final ConcurrentHashMap<K, V> m_resources = new ConcurrentHashMap<>();
    private final AtomicLong m_hits = new AtomicLong();
    private final AtomicLong m_misses = new AtomicLong();

    /**
     * The cached resource of the key, or null when none.
     */
    public V getCachedResource(K key) {
        V resource = m_resources.get(key);
        (resource != null ? m_hits : m_misses).incrementAndGet();
        return resource;
    }

    /**
     * Caches the resource unless the key already has one; returns the one now cached for the key.
     */
    public V addCachedResource(K key, V resource) {
        V prior = m_resources.putIfAbsent(key, resource);
        return (prior != null) ? prior : resource;
    }

    public Iterator<K> getKeyIterator() {
        return m_resources.keySet().iterator();
    }

    /**
     * Logs a statistics line (when logSink is not null) and empties the cache.
     */
    public void close(ILogSink logSink) {
        if (logSink != null) {
            logSink.log(524288L, getClass().getSimpleName(), "Closed cache with " + m_resources.size() + " entries, "
                    + m_hits.get() + " hit(s) and " + m_misses.get() + " miss(es).");
        }
        m_resources.clear();
    }
}
