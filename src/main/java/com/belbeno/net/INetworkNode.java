package com.belbeno.net;

/**
 * A scanned node of the network; toString identifies it in log lines.
 */
public interface INetworkNode {
}
