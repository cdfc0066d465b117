/*
 * Stand-in, not shipped: Velocity 3.x API's CommandMeta and its builder, the aliases a command is
 * registered under.
 */
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    /** Every alias, the first name included. */
    Collection<String> getAliases();

    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
