/*
 * Stand-in host, not shipped: the Player object of the Bukkit stand-in, as CraftPlayer is: its
 * profile lives in the server-side player (getHandle), getProfile() reads it from there, and
 * getPlayerProfile() is Paper's view of it. Messages print as "NAME <- ..."; permissions are the
 * nodes granted with 'perm'.
 */
package dev.norvetix.networklock.hosts.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.mojang.authlib.GameProfile;

import dev.norvetix.networklock.hosts.Out;
import dev.norvetix.networklock.hosts.Permissions;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * One player on the server.
 */
public final class HostPlayer implements Player {

    private final ServerPlayer handle;

    HostPlayer(ServerPlayer handle) {
        this.handle = handle;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public GameProfile getProfile() {
        return handle.getGameProfile();
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new HostProfile(getProfile());
    }

    @Override
    public UUID getUniqueId() {
        return getProfile().getId();
    }

    @Override
    public String getName() {
        return getProfile().getName();
    }

    @Override
    public boolean hasPermission(String name) {
        return Permissions.has(getName(), name);
    }

    @Override
    public void sendMessage(String message) {
        Out.message(getName(), Out.plain(message));
    }
}
