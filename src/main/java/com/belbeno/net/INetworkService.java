package com.belbeno.net;

/**
 * A service reaching its target over the network.
 */
public interface INetworkService extends IService {
}
