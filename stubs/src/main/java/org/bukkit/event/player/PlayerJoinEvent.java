/*
 * Stand-in, not shipped: Bukkit's PlayerJoinEvent, fired when an allowed player has joined.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
    }
}
