/*
 * Stand-in, not shipped: Velocity 3.x API's RegisteredServer, a backend registered with the proxy.
 */
package com.velocitypowered.api.proxy.server;

public interface RegisteredServer {

    ServerInfo getServerInfo();
}
