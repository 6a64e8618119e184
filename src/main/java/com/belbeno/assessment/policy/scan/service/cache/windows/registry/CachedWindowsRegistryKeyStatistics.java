package com.belbeno.assessment.policy.scan.service.cache.windows.registry;

/**
 * Maintains the statistics for the operations performed on cached Windows
 * registry keys.
 * 
 */
public class CachedWindowsRegistryKeyStatistics {

    /**
    * Constructs a <code>CachedWindowsRegistryKeyStatistics</code> with all values initialized to
    * zero.
    * 
    */
    public CachedWindowsRegistryKeyStatistics(){}
        
    /**
     * Adds to the number of keys represented by this instance of <code>CachedWindowsRegistryKeyStatistics</code>.
     * 
     * @param keys
     *               The size of additional keys to add.
     */
    public void addKeys(int keys){
        // Each add method adds its argument unchanged. WindowsRegistryKeyCache.close passes 1 per
        // cached key plus each key's map sizes. Example: two keys holding 3 and 2 values give keys
        // 2 and values 5.
        m_keys +=  keys;
    }

    /**
     * Adds to the number of values represented by this instance of <code>CachedWindowsRegistryKeyStatistics</code>.
     * 
     * @param values
     *               The size of additional values to add.
     */
    public void addValues(int values){
        m_values +=  values;
    }
    
    /**
     * Adds to the number of key names represented by this instance of <code>CachedWindowsRegistryKeyStatistics</code>.
     * 
     * @param keyNames
     *          The size of additional key names to add.
     */
    public void addKeyNames(int keyNames){
        m_keyNames += keyNames;
    }

    /**
     * Adds to the number of value names represented by this instance of <code>CachedWindowsRegistryKeyStatistics</code>.
     * 
     * @param valueNames
     *          The size of additional value names to add.
     */
    public void addValueNames(int valueNames){
        m_valueNames += valueNames;
    }
    
    /**
     * Returns the number of keys recorded in the statistics instance.
     * 
     * @return
     *      The number of keys recorded in the statistics instance.
     */
    public int getKeys(){
        // Counters start at 0 and change only by the amounts passed to the add methods.
        // WindowsRegistryKeyCache.close creates a fresh instance on every call, so these totals
        // cover a single close.
        return m_keys;
    }
    
    /**
     * Returns the number of values recorded in the statistics instance.
     * 
     * @return
     *      The number of values recorded in the statistics instance.
     */
    public int getValues(){
        return m_values;
    }

    /**
     * Returns the number of key names recorded in the statistics instance.
     * 
     * @return
     *      The number of key names recorded in the statistics instance.
     */
    public int getKeyNames(){
        return m_keyNames;
    }

    /**
     * Returns the number of value names recorded in the statistics instance.
     * 
     * @return
     *      The number of value names recorded in the statistics instance.
     */
    public int getValueNames(){
        return m_valueNames;
    }

    /**
     * The number of keys recorded in the statistics instance.
     */
    public int m_keys = 0;

    /**
     * The number of values recorded in the statistics instance.
     */
    public int m_values = 0;
    
    /**
     * The number of key names recorded in the statistics instance.
     */
    public int m_keyNames = 0;

    /**
     * The number of value names recorded in the statistics instance.
     */
    public int m_valueNames = 0;
}
