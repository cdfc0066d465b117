/*
 * Stand-in, not shipped: SpongeAPI's ServerSideConnectionEvent, the events of a player connecting:
 * Auth (the client authenticates; cancel it with a message to refuse the login) and, later, Join
 * (the player is in the world). The real profile() is a default method reading the connection.
 */
package org.spongepowered.api.event.network;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cancellable;
import org.spongepowered.api.event.Event;
import org.spongepowered.api.event.message.MessageEvent;
import org.spongepowered.api.network.ServerSideConnection;
import org.spongepowered.api.profile.GameProfile;

public interface ServerSideConnectionEvent extends Event {

    ServerSideConnection connection();

    GameProfile profile();

    /** The client attempts to authenticate. */
    interface Auth extends ServerSideConnectionEvent, MessageEvent, Cancellable {
    }

    /** The player has joined the server. */
    interface Join extends ServerSideConnectionEvent {

        ServerPlayer player();
    }
}
