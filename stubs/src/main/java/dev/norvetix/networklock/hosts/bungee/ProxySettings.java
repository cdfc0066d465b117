/*
 * Stand-in host, not shipped: BungeeCord's ProxyConfig, read with the API's own YAML configuration
 * from config.yml in the server folder: ip_forward, servers (name: address), server_connect_timeout,
 * log_commands and disabled_commands, with BungeeCord's defaults when a key or the file is absent.
 * Members nothing calls refuse.
 */
package dev.norvetix.networklock.hosts.bungee;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.md_5.bungee.Util;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The proxy's own settings.
 */
final class ProxySettings implements ProxyConfig {

    private final boolean ipForward;
    private final int serverConnectTimeout;
    private final boolean logCommands;
    private final Collection<String> disabledCommands;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();

    ProxySettings(File file, ProxyServer proxy) throws IOException {
        Configuration c = file.isFile()
                ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(file) : new Configuration();
        ipForward = c.getBoolean("ip_forward", false);
        serverConnectTimeout = c.getInt("server_connect_timeout", 5000);
        logCommands = c.getBoolean("log_commands", false);
        disabledCommands = c.getStringList("disabled_commands");
        Configuration section = c.getSection("servers");
        for (String name : section.getKeys()) {
            // Only the address is read from each server entry; its motd and restricted flag are
            // ignored in this stub, where BungeeCord takes both from the entry.
            String address = section.getSection(name).getString("address", "localhost:25565");
            servers.put(name, proxy.constructServerInfo(name, Util.getAddr(address), "", false));
        }
    }

    @Override
    public boolean isIpForward() {
        return ipForward;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public int getServerConnectTimeout() {
        return serverConnectTimeout;
    }

    @Override
    public boolean isLogCommands() {
        return logCommands;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return disabledCommands;
    }

    /**
     * These settings throw in this stub, whereas BungeeCord reads and returns each of them from
     * config.yml.
     */
    @Override public int getTimeout() { throw new UnsupportedOperationException(); }
    @Override public String getUuid() { throw new UnsupportedOperationException(); }
    @Override public Collection<ListenerInfo> getListeners() { throw new UnsupportedOperationException(); }
    @Override public boolean isOnlineMode() { throw new UnsupportedOperationException(); }
    @Override public int getRemotePingCache() { throw new UnsupportedOperationException(); }
    @Override public int getPlayerLimit() { throw new UnsupportedOperationException(); }
    @Override public int getRemotePingTimeout() { throw new UnsupportedOperationException(); }
    @Override public int getThrottle() { throw new UnsupportedOperationException(); }
    @Override public String getFavicon() { throw new UnsupportedOperationException(); }
    @Override public Favicon getFaviconObject() { throw new UnsupportedOperationException(); }
}
