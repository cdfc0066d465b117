/*
 * Stand-in, not shipped: Bukkit's Plugin, with only the members JavaPlugin implements for the
 * plug-in and the host.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Server getServer();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
