package com.belbeno.winreg;

/**
 * A named value of a Windows registry key.
 */
public interface IRegistryValue {

    /**
     * The value name; "" for the key's default value.
     */
    String getName();

    /**
     * The registry type, e.g. "REG_SZ" or "REG_DWORD".
     */
    String getType();

    /**
     * The data as text: a REG_SZ as it is, a REG_DWORD as an unsigned decimal number, other types
     * as comma-separated hex bytes.
     */
    String getData();
}
