/*
 * Stand-in host, not shipped: the server object a Bukkit plug-in gets from getServer(), as
 * CraftServer is on Paper and Spigot. Its address comes from server.properties; getCommandMap is
 * public on this runtime class (the plug-in looks it up by reflection); isStopping turns true when
 * the server shuts down.
 */
package dev.norvetix.networklock.hosts.bukkit;

import org.bukkit.Server;

/**
 * The running server.
 */
public final class HostServer implements Server {

    private final String name;
    private final String ip;
    private final int port;
    private final HostPluginManager pluginManager = new HostPluginManager();
    private final HostCommandMap commandMap = new HostCommandMap();
    private volatile boolean stopping;

    HostServer(String name, String ip, int port) {
        this.name = name;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public HostPluginManager getPluginManager() {
        return pluginManager;
    }

    public HostCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    void stopping() {
        stopping = true;
    }
}
