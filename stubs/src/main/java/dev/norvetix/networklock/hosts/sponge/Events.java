/*
 * Stand-in host, not shipped: the events the stand-in Sponge server fires to the plug-in: plug-in
 * construction, command registration (keeping each command under its aliases and the plug-in-id
 * prefixed forms, first come first served), the login's Auth and Join, and server stopping.
 */
package dev.norvetix.networklock.hosts.sponge;

import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.spongepowered.api.command.Command;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.network.ServerSideConnection;
import org.spongepowered.api.profile.GameProfile;
import org.spongepowered.plugin.PluginContainer;

/**
 * Event implementations of the stand-in server.
 */
final class Events {

    private Events() {
    }

    static final class Construct implements ConstructPluginEvent {
    }

    static final class Stopping implements StoppingEngineEvent<Object> {
    }

    /** RegisterCommandEvent&lt;Command.Raw&gt;, registering into the server's command map. */
    static final class RegisterCommands implements RegisterCommandEvent<Command.Raw> {
        private final Map<String, Command.Raw> commands;

        RegisterCommands(Map<String, Command.Raw> commands) {
            this.commands = commands;
        }

        @Override
        public Result<Command.Raw> register(PluginContainer container, Command.Raw command, String alias,
                                            String... aliases) {
            String id = container.metadata().id();
            commands.putIfAbsent(id + ":" + alias.toLowerCase(Locale.ROOT), command);
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            for (String a : aliases) {
                commands.putIfAbsent(id + ":" + a.toLowerCase(Locale.ROOT), command);
                commands.putIfAbsent(a.toLowerCase(Locale.ROOT), command);
            }
            return new Result<>() {
            };
        }
    }

    /** The client authenticates with a snapshot of its login profile; cancel to refuse. */
    static final class Auth implements ServerSideConnectionEvent.Auth {
        private final ServerSideConnection connection;
        private final GameProfile profile;
        private Component message = Component.empty();
        private boolean cancelled;

        Auth(ServerSideConnection connection, GameProfile profile) {
            this.connection = connection;
            this.profile = profile;
        }

        @Override
        public ServerSideConnection connection() {
            return connection;
        }

        @Override
        public GameProfile profile() {
            return profile;
        }

        @Override
        public Component message() {
            return message;
        }

        @Override
        public void setMessage(Component message) {
            this.message = message;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancel) {
            this.cancelled = cancel;
        }
    }

    /** The player joined; its profile is the player's. */
    record Join(ServerSideConnection connection, ServerPlayer player) implements ServerSideConnectionEvent.Join {
        @Override
        public GameProfile profile() {
            return player.profile();
        }
    }
}
