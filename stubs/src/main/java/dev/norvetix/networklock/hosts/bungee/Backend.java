/*
 * Stand-in host, not shipped: a BungeeCord ServerInfo, one entry of 'servers' in the proxy's own
 * config.yml (its name and address). Members nothing calls refuse.
 */
package dev.norvetix.networklock.hosts.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * A backend server the proxy knows.
 */
final class Backend implements ServerInfo {

    private final String name;
    private final SocketAddress address;

    Backend(String name, SocketAddress address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return address;
    }

    /**
     * Unlike BungeeCord's own server info, which answers with its address, players, motd and
     * access rules and can send data and pings, each member from here down throws in this stub.
     */
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public String getMotd() { throw new UnsupportedOperationException(); }
    @Override public boolean isRestricted() { throw new UnsupportedOperationException(); }
    @Override public String getPermission() { throw new UnsupportedOperationException(); }
    @Override public boolean canAccess(CommandSender sender) { throw new UnsupportedOperationException(); }
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public boolean sendData(String channel, byte[] data, boolean queue) { throw new UnsupportedOperationException(); }
    @Override public void ping(Callback<ServerPing> callback) { throw new UnsupportedOperationException(); }
}
