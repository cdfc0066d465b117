/*
 * Stand-in, not shipped: Velocity 3.x API's ServerConnection, a player's connection to a backend.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public interface ServerConnection {

    RegisteredServer getServer();
}
