/*
 * Stand-in, not shipped: SpongeAPI's CommandCompletion, one suggestion for the argument being
 * typed.
 */
package org.spongepowered.api.command;

public interface CommandCompletion {

    static CommandCompletion of(String completion) {
        return () -> completion;
    }

    String completion();
}
