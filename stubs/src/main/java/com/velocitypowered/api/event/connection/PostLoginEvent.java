/*
 * Stand-in, not shipped: Velocity 3.x API's PostLoginEvent, a player that has joined the proxy.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
