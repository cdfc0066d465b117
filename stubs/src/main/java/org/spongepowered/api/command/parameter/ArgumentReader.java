/*
 * Stand-in, not shipped: SpongeAPI's ArgumentReader, the cursor over a command's argument string,
 * and its Mutable form that commands receive. Only the rest-of-input read.
 */
package org.spongepowered.api.command.parameter;

public interface ArgumentReader {

    /** The input not yet read. */
    String remaining();

    /** A reader whose cursor moves as it reads. */
    interface Mutable extends ArgumentReader {
    }
}
