/*
 * Stand-in, not shipped: Velocity 3.x API's Player, a player connected to the proxy, with its game
 * profile properties (what the proxy forwards to a backend) and the backend it is on.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.util.GameProfile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource, InboundConnection {

    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();

    List<GameProfile.Property> getGameProfileProperties();

    void setGameProfileProperties(List<GameProfile.Property> properties);
}
