package com.belbeno.assessment.policy.scan.service.cache;

import com.belbeno.assessment.policy.scan.service.cache.windows.registry.CachedWindowsRegistryKey;
import com.belbeno.assessment.policy.scan.service.cache.windows.registry.CachedWindowsRegistryKeyStatistics;
import com.belbeno.cache.Cache;
import com.belbeno.log.ILogSink;
import com.belbeno.winreg.IRegistryKey;

import java.util.Iterator;

/**
 * 
 * The WindowsRegistryKeyCache is an implementation of the Cache class that provides
 * an efficient mechanism to accelerate runtime checks for Windows registry keys.
 * 
 * This cache does not cache the whole registry on any host - it only keeps
 * the keys, values and names that have been requested.
 *
 */
public class WindowsRegistryKeyCache extends Cache<IRegistryKey, CachedWindowsRegistryKey> {

    /** The windows registry key cache type. */
    public static final int CACHE_TYPE = 2;
    
    /**
     * Returns the type of this cache.
     * 
     * @return
     *      The windows registry key cache type.
     */
    public int getCacheType() {
        return CACHE_TYPE;
    }
    
    /**
     * Overrides the default close operation by issuing a close operation to all the cached
     * windows registry keys. This should ensure the internal data structures for storing registry
     * key values (and other information) does not retain a significant amount of memory.
     * 
     */
    @Override
    public void close(ILogSink logSink){
        // One statistics instance gathers the counts from every cached key, so a single summary
        // line can be logged.
        final CachedWindowsRegistryKeyStatistics cachedWindowsRegistryKeyStatistics = new CachedWindowsRegistryKeyStatistics();
        for(Iterator<IRegistryKey> registryKeyIterator = this.getKeyIterator(); registryKeyIterator.hasNext();){
            IRegistryKey registryKey = registryKeyIterator.next();
            CachedWindowsRegistryKey cachedWindowsRegistryKey = this.getCachedResource(registryKey);
            // Counts each cached key once, before its close adds that key's value and name counts.
            cachedWindowsRegistryKeyStatistics.addKeys(1);
            // Empties the key's maps so their contents can be released. The cache entries
            // themselves are left for super.close.
            cachedWindowsRegistryKey.close(cachedWindowsRegistryKeyStatistics);
        }
        // A null log sink skips only the summary. Keys are still closed and super.close still
        // runs.
        if (logSink != null){
            logSink.log("Closed Windows Registry cache with " + cachedWindowsRegistryKeyStatistics.getKeys() + " key(s), " + cachedWindowsRegistryKeyStatistics.getValues() + " value(s), " + cachedWindowsRegistryKeyStatistics.getKeyNames() + " key name(s), and " + cachedWindowsRegistryKeyStatistics.getValueNames() + " value name(s).");
        }
        // Runs after the loop, so every cached key is closed and counted before the base close.
        super.close(logSink);
    }
    
}
