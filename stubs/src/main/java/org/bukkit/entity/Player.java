/*
 * Stand-in, not shipped: Bukkit's Player with Paper's getPlayerProfile. getUniqueId is declared on
 * Entity/OfflinePlayer in the real API; only the members the plug-in calls are here.
 */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    PlayerProfile getPlayerProfile();
}
