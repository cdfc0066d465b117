/*
 * Stand-in, not shipped: SpongeAPI's CommandCause, who ran a command: its permission check and
 * the audience that receives the replies.
 */
package org.spongepowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandCause {

    boolean hasPermission(String permission);

    Audience audience();
}
