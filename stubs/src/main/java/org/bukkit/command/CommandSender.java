/*
 * Stand-in, not shipped: Bukkit's CommandSender (hasPermission comes from Permissible in the real
 * API). Only the members the plug-in and the host call.
 */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
