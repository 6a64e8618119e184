package com.belbeno.net;

/**
 * A service used to communicate with a target.
 */
public interface IService {
}
