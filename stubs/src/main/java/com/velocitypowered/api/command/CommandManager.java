/*
 * Stand-in, not shipped: Velocity 3.x API's CommandManager, where the plug-in registers its command
 * under a name and aliases.
 */
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
