/*
 * Stand-in, not shipped: Bukkit's CommandMap, with only command registration.
 */
package org.bukkit.command;

public interface CommandMap {

    boolean register(String fallbackPrefix, Command command);
}
