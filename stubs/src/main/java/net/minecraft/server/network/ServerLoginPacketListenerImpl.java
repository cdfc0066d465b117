/*
 * Stand-in, not shipped: Minecraft's ServerLoginPacketListenerImpl, the login-phase listener that
 * holds the player's authenticated Mojang GameProfile until the player is placed in the world,
 * where the player's profile is taken from it.
 */
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.PacketListener;

public class ServerLoginPacketListenerImpl implements PacketListener {

    private GameProfile authenticatedProfile;

    public ServerLoginPacketListenerImpl(GameProfile profile) {
        this.authenticatedProfile = profile;
    }

    public GameProfile authenticatedProfile() {
        return authenticatedProfile;
    }
}
