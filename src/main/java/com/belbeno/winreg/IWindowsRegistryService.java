package com.belbeno.winreg;

import java.util.Iterator;

/**
 * Access to the Windows registry of a target.
 */
public interface IWindowsRegistryService {

    /**
     * Get a value of a key.
     *
     * @throws ValueNotFoundException if the key has no value of that name.
     * @throws RegistryException if the registry cannot be read.
     */
    IRegistryValue getValue(IRegistryKey key, String valueName) throws RegistryException;

    boolean doesKeyExist(IRegistryKey key) throws RegistryException;

    boolean doesValueExist(IRegistryKey key, String valueName) throws RegistryException;

    /**
     * The number of immediate child keys of a key.
     */
    int getSubKeyCount(IRegistryKey key) throws RegistryException;

    /**
     * The number of values of a key.
     */
    int getValueCount(IRegistryKey key) throws RegistryException;

    /**
     * The names of the immediate child keys of a key.
     */
    Iterator<String> getSubKeyNames(IRegistryKey key) throws RegistryException;

    /**
     * The names of the values of a key.
     */
    Iterator<String> getValueNames(IRegistryKey key) throws RegistryException;
}
