/*
 * Static helper that tells an IPv6 literal apart from IPv4 literals and host names.
 */
package com.belbeno.net;

import com.google.common.net.InetAddresses;

public final class NetUtils
{
    /**
     * True for an IPv6 literal (e.g. "fe80::1", "::ffff:10.0.0.1"); false for IPv4, host names and null.
     */
    public static boolean isValidIPv6Address(String address)
    {
        // Requiring a colon rules out IPv4 literals, which Guava also accepts.
        return address != null && address.indexOf(':') >= 0 && InetAddresses.isInetAddress(address);
    }

    private NetUtils()
    {
    }
}
