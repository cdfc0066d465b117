/*
 * Stand-in host, not shipped: a player on the Velocity stand-in, with the address it joined from,
 * its game profile properties, the backend it is on and the one it is still connecting to. Its
 * permissions are the nodes granted with 'perm'; what it is sent is printed as NAME <- MESSAGE.
 */
package dev.norvetix.networklock.hosts.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.GameProfile;

import dev.norvetix.networklock.hosts.Out;
import dev.norvetix.networklock.hosts.Permissions;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * One connected player.
 */
final class VelocityPlayer implements Player {

    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private List<GameProfile.Property> properties;
    /** The backend the player is on, null before the first connect. */
    ServerConnection current;
    /** The backend of a connect that has not completed, or null. */
    RegisteredServer connecting;

    VelocityPlayer(String name, UUID id, InetSocketAddress address, List<GameProfile.Property> properties) {
        this.name = name;
        this.id = id;
        this.address = address;
        this.properties = List.copyOf(properties);
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(current);
    }

    @Override
    public List<GameProfile.Property> getGameProfileProperties() {
        return properties;
    }

    @Override
    public void setGameProfileProperties(List<GameProfile.Property> properties) {
        this.properties = List.copyOf(properties);
    }

    @Override
    public boolean hasPermission(String permission) {
        return Permissions.has(name, permission);
    }

    @Override
    public void sendMessage(Component message) {
        Out.message(name, Out.plain(message));
    }
}
