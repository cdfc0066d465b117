/*
 * Stand-in host, not shipped: the player side of the stand-in Sponge server. A login's connection
 * holds Minecraft's network Connection, whose login listener holds the Mojang GameProfile with the
 * properties the player arrived with; the player placed in the world takes the profile that
 * listener holds by then. Sponge's GameProfile is a snapshot of a Mojang one.
 */
package dev.norvetix.networklock.hosts.sponge;

import com.mojang.authlib.properties.Property;

import dev.norvetix.networklock.hosts.Prop;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.Connection;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.network.ServerSideConnection;
import org.spongepowered.api.profile.GameProfile;
import org.spongepowered.api.profile.property.ProfileProperty;

/**
 * Connections, players and profiles of the stand-in server.
 */
final class Players {

    private Players() {
    }

    /** A client's connection: Minecraft's network connection and the client's address. */
    record StandInConnection(Connection network, InetSocketAddress address) implements ServerSideConnection {
    }

    /** A player in the world, with the Mojang profile it was placed with. */
    record StandInPlayer(com.mojang.authlib.GameProfile gameProfile) implements ServerPlayer {
        @Override
        public String name() {
            return gameProfile.getName();
        }

        @Override
        public GameProfile profile() {
            return snapshot(gameProfile);
        }
    }

    record SpongeProfile(UUID uuid, Optional<String> name, List<ProfileProperty> properties) implements GameProfile {
    }

    record SpongeProperty(String name, String value, Optional<String> signature) implements ProfileProperty {
    }

    /** A Mojang profile with these properties. */
    static com.mojang.authlib.GameProfile mojang(UUID uuid, String name, List<Prop> props) {
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(uuid, name);
        for (Prop p : props) {
            profile.getProperties().put(p.name(), new Property(p.name(), p.value(), p.signature()));
        }
        return profile;
    }

    /** Sponge's view of a Mojang profile as it is now. */
    static GameProfile snapshot(com.mojang.authlib.GameProfile profile) {
        List<ProfileProperty> properties = new ArrayList<>();
        for (Property p : profile.getProperties().values()) {
            properties.add(new SpongeProperty(p.getName(), p.getValue(), Optional.ofNullable(p.getSignature())));
        }
        return new SpongeProfile(profile.getId(), Optional.ofNullable(profile.getName()), List.copyOf(properties));
    }

    /** The profile's properties in PROP form. */
    static String format(GameProfile profile) {
        List<Prop> props = new ArrayList<>();
        for (ProfileProperty p : profile.properties()) {
            props.add(new Prop(p.name(), p.value(), p.signature().orElse(null)));
        }
        return Prop.format(props);
    }
}
