/*
 * Stand-in, not shipped: Bukkit's Server, the running server as a plug-in sees it. Only the members
 * the plug-in calls (isStopping is Paper's addition; the plug-in looks it up reflectively).
 */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();

    String getName();

    String getBukkitVersion();

    String getIp();

    int getPort();

    boolean isStopping();
}
