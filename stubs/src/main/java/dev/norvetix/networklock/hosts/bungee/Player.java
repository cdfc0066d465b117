/*
 * Stand-in host, not shipped: a BungeeCord ProxiedPlayer, made once the login events let a 'join'
 * in. Its name, uuid and address are those of its pending connection (the InitialHandler stand-in
 * that holds the login profile), and it remembers the backend it is on. Messages and permissions
 * are a Sender's; members nothing calls refuse.
 */
package dev.norvetix.networklock.hosts.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.md_5.bungee.connection.InitialHandler;

/**
 * A player on the proxy.
 */
final class Player extends Sender implements ProxiedPlayer {

    private final InitialHandler connection;
    private volatile Server server;

    Player(InitialHandler connection) {
        super(connection.getName(), true);
        this.connection = connection;
    }

    @Override
    public InitialHandler getPendingConnection() {
        return connection;
    }

    @Override
    public UUID getUniqueId() {
        return connection.getUniqueId();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return connection.getSocketAddress();
    }

    /** The backend the player is on, or null before the first completed connection. */
    @Override
    public Server getServer() {
        return server;
    }

    void setServer(Server server) {
        this.server = server;
    }

    /**
     * From here down each member throws in this stub, whereas BungeeCord's player sends chat,
     * connects to other servers and reports ping, locale, client settings and mods; connect in
     * particular never fires the connect events here.
     */
    @Override public String getDisplayName() { throw new UnsupportedOperationException(); }
    @Override public void setDisplayName(String name) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerConnectRequest request) { throw new UnsupportedOperationException(); }
    @Override public int getPing() { throw new UnsupportedOperationException(); }
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void chat(String message) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getReconnectServer() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectServer(ServerInfo server) { throw new UnsupportedOperationException(); }
    @Override public String getUUID() { throw new UnsupportedOperationException(); }
    @Override public Locale getLocale() { throw new UnsupportedOperationException(); }
    @Override public byte getViewDistance() { throw new UnsupportedOperationException(); }
    @Override public ChatMode getChatMode() { throw new UnsupportedOperationException(); }
    @Override public boolean hasChatColors() { throw new UnsupportedOperationException(); }
    @Override public SkinConfiguration getSkinParts() { throw new UnsupportedOperationException(); }
    @Override public MainHand getMainHand() { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent header, BaseComponent footer) { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) { throw new UnsupportedOperationException(); }
    @Override public void resetTabHeader() { throw new UnsupportedOperationException(); }
    @Override public void sendTitle(Title title) { throw new UnsupportedOperationException(); }
    @Override public boolean isForgeUser() { throw new UnsupportedOperationException(); }
    @Override public Map<String, String> getModList() { throw new UnsupportedOperationException(); }
    @Override public Scoreboard getScoreboard() { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException(); }
    @Override public void storeCookie(String cookie, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void transfer(String host, int port) { throw new UnsupportedOperationException(); }
    @Override public String getClientBrand() { throw new UnsupportedOperationException(); }
    @Override public void clearDialog() { throw new UnsupportedOperationException(); }
    @Override public void showDialog(Dialog dialog) { throw new UnsupportedOperationException(); }
    @Override public void sendServerLinks(List<ServerLink> links) { throw new UnsupportedOperationException(); }
    /**
     * getAddress throws here even though getSocketAddress above works, while BungeeCord answers
     * both with the client's address.
     */
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    /**
     * Disconnecting throws in this stub instead of kicking the player, and isConnected below
     * throws rather than reporting whether the player is still online.
     */
    @Override public void disconnect(String reason) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent reason) { throw new UnsupportedOperationException(); }
    @Override public boolean isConnected() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
