package com.belbeno.net;

/**
 * The endpoint of a session with a target; toString identifies it in log lines.
 */
public interface ISessionEndpoint {
}
