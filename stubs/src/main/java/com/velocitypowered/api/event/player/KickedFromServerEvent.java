/*
 * Stand-in, not shipped: Velocity 3.x API's KickedFromServerEvent, a backend kicking a player, and
 * its results: disconnect the player, redirect it to another server, or only tell it. Constructor
 * arguments nothing reads are not kept.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class KickedFromServerEvent implements ResultedEvent<KickedFromServerEvent.ServerKickResult> {

    private final Player player;
    private final Component originalReason;
    private ServerKickResult result;

    /**
     * Unlike Velocity's event, this stub drops the server and the during-connect flag, so it
     * offers no getServer or kickedDuringServerConnect.
     */
    public KickedFromServerEvent(Player player, RegisteredServer server, Component originalReason,
                                 boolean duringServerConnect, ServerKickResult result) {
        this.player = player;
        this.originalReason = originalReason;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    /** The backend's own reason, empty when it gave none. */
    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(originalReason);
    }

    @Override
    public ServerKickResult getResult() {
        return result;
    }

    @Override
    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    public interface ServerKickResult extends ResultedEvent.Result {
    }

    public static final class DisconnectPlayer implements ServerKickResult {

        private final Component reason;

        private DisconnectPlayer(Component reason) {
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return true;
        }

        public Component getReasonComponent() {
            return reason;
        }

        /**
         * Velocity rejects a null reason here; this stub stores it unchecked.
         */
        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }
    }

    public static final class RedirectPlayer implements ServerKickResult {

        private final RegisteredServer server;
        private final Component message;

        private RedirectPlayer(RegisteredServer server, Component message) {
            this.server = server;
            this.message = message;
        }

        @Override
        public boolean isAllowed() {
            return false;
        }

        public RegisteredServer getServer() {
            return server;
        }

        /** The message sent to the player after the redirect, or null. */
        public Component getMessageComponent() {
            return message;
        }

        public static RedirectPlayer create(RegisteredServer server, Component message) {
            return new RedirectPlayer(server, message);
        }
    }

    public static final class Notify implements ServerKickResult {

        private final Component message;

        private Notify(Component message) {
            this.message = message;
        }

        @Override
        public boolean isAllowed() {
            return false;
        }

        public Component getMessageComponent() {
            return message;
        }

        public static Notify create(Component message) {
            return new Notify(message);
        }
    }
}
