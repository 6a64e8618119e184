package com.belbeno.winreg;

/**
 * A key of the Windows registry. Implementations give value equality: keys are used as map keys.
 */
public interface IRegistryKey {

    /**
     * The name of the key relative to its parent.
     */
    String getName();

    /**
     * The full path of the key, hive included, e.g. "HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft".
     */
    String getFullName();

    /**
     * The parent key, or null for a hive.
     */
    IRegistryKey getParent();
}
