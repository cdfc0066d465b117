/*
 * Stand-in, not shipped: BungeeCord's internal InitialHandler, the pending connection of a player
 * logging in, which keeps the account profile in its private loginProfile field (null until the
 * player is authenticated). The plug-in reaches that field by reflection; the stand-in host sets it
 * after pre-login and reads it for 'info' and 'forward'. Members nothing calls refuse.
 */
package net.md_5.bungee.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;

public class InitialHandler implements PendingConnection {

    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private LoginResult loginProfile;

    /**
     * BungeeCord builds its InitialHandler from the proxy and listener and learns the name and id
     * during login, but this stub takes them at construction.
     */
    public InitialHandler(String name, UUID uniqueId, InetSocketAddress address) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.address = address;
    }

    public LoginResult getLoginProfile() {
        return loginProfile;
    }

    public void setLoginProfile(LoginResult loginProfile) {
        this.loginProfile = loginProfile;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return address;
    }

    /**
     * Each member from here on throws UnsupportedOperationException in this stub, whereas
     * BungeeCord's class implements all of them.
     */
    @Override public int getVersion() { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getVirtualHost() { throw new UnsupportedOperationException(); }
    @Override public ListenerInfo getListener() { throw new UnsupportedOperationException(); }
    @Override public String getUUID() { throw new UnsupportedOperationException(); }
    @Override public void setUniqueId(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public boolean isOnlineMode() { throw new UnsupportedOperationException(); }
    @Override public void setOnlineMode(boolean onlineMode) { throw new UnsupportedOperationException(); }
    @Override public boolean isLegacy() { throw new UnsupportedOperationException(); }
    @Override public boolean isTransferred() { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override public void disconnect(String reason) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent reason) { throw new UnsupportedOperationException(); }
    @Override public boolean isConnected() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
