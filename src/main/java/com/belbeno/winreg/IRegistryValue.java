package com.belbeno.winreg;

/**
 * A named value of a Windows registry key.
 */
public interface IRegistryValue {
}
