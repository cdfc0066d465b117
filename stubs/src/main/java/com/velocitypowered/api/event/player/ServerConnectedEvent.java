/*
 * Stand-in, not shipped: Velocity 3.x API's ServerConnectedEvent, a player's connection to a backend
 * that has succeeded. Constructor arguments nothing reads are not kept.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerConnectedEvent {

    private final Player player;

    public ServerConnectedEvent(Player player, RegisteredServer server, RegisteredServer previousServer) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
