/*
 * Stand-in, not shipped: SpongeAPI's CommandResult, what a command reports back; only the
 * success result the plug-in returns.
 */
package org.spongepowered.api.command;

public interface CommandResult {

    static CommandResult success() {
        return new CommandResult() {
        };
    }
}
