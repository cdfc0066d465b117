/*
 * Stand-in, not shipped: Velocity 3.x API's ServerPreConnectEvent, a player about to connect to a
 * backend, with the server it will connect to as its result.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class ServerPreConnectEvent implements ResultedEvent<ServerPreConnectEvent.ServerResult> {

    private final Player player;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.result = ServerResult.allowed(originalServer);
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public ServerResult getResult() {
        return result;
    }

    @Override
    public void setResult(ServerResult result) {
        this.result = result;
    }

    public static class ServerResult implements ResultedEvent.Result {

        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) {
            this.server = server;
        }

        @Override
        public boolean isAllowed() {
            return server != null;
        }

        /** The server to connect to; empty when the connection is denied. */
        public Optional<RegisteredServer> getServer() {
            return Optional.ofNullable(server);
        }

        public static ServerResult allowed(RegisteredServer server) {
            return new ServerResult(server);
        }
    }
}
