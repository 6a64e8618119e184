/*
 * Keeps one resource per key in a concurrent map shared by all threads; the first resource stored
 * for a key wins, and later adders get that one back.
 */
package com.belbeno.cache;

import com.belbeno.log.ILogSink;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe cache of resources by key.
 */
public class Cache<K, V> {

    private final ConcurrentHashMap<K, V> m_resources = new ConcurrentHashMap<>();

    /**
     * The cached resource of the key, or null when none.
     */
    public V getCachedResource(K key) {
        // ConcurrentHashMap rejects a null key with NullPointerException.
        return m_resources.get(key);
    }

    /**
     * Caches the resource unless the key already has one; returns the one now cached for the key.
     */
    public V addCachedResource(K key, V resource) {
        // putIfAbsent is atomic: when two threads add for the same key at once, only one resource
        // is stored and both callers receive it.
        V prior = m_resources.putIfAbsent(key, resource);
        return (prior != null) ? prior : resource;
    }

    public Iterator<K> getKeyIterator() {
        // The iterator is weakly consistent: it never throws ConcurrentModificationException while
        // other threads add or clear.
        return m_resources.keySet().iterator();
    }

    /**
     * Empties the cache. Subclasses that keep statistics log them to logSink (when not null).
     */
    public void close(ILogSink logSink) {
        m_resources.clear();
    }
}
