/*
 * Stand-in, not shipped: Velocity 3.x API's ProxyServer, the proxy as a plug-in sees it.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

public interface ProxyServer {

    Collection<RegisteredServer> getAllServers();

    CommandManager getCommandManager();

    PluginManager getPluginManager();

    ProxyVersion getVersion();
}
