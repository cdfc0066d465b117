/*
 * Stand-in host, not shipped: Paper's profile implementation, a PlayerProfile view over an authlib
 * GameProfile, so that what the plug-in removes through it is gone from the player's profile.
 */
package dev.norvetix.networklock.hosts.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A PlayerProfile over a GameProfile.
 */
final class HostProfile implements PlayerProfile {

    private final GameProfile game;

    HostProfile(GameProfile game) {
        this.game = game;
    }

    GameProfile game() {
        return game;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        Set<ProfileProperty> out = new LinkedHashSet<>();
        for (Property p : game.getProperties().values()) {
            out.add(new ProfileProperty(p.getName(), p.getValue(), p.getSignature()));
        }
        return out;
    }

    @Override
    public boolean removeProperty(String property) {
        return !game.getProperties().removeAll(property).isEmpty();
    }
}
