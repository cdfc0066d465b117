/*
 * Stand-in, not shipped: Bukkit's PluginManager, with only listener registration.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);
}
