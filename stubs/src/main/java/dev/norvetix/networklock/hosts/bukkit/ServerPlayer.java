/*
 * Stand-in host, not shipped: the server-side player object (what CraftPlayer.getHandle() returns on
 * Spigot), which holds the player's Mojang GameProfile in a field of its own.
 */
package dev.norvetix.networklock.hosts.bukkit;

import com.mojang.authlib.GameProfile;

/**
 * The server's own player, holding the profile.
 */
public final class ServerPlayer {

    private GameProfile gameProfile;

    ServerPlayer(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
