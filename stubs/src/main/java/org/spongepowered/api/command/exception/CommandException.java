/*
 * Stand-in, not shipped: SpongeAPI's CommandException, the checked exception a command throws
 * with a message for the one who ran it.
 */
package org.spongepowered.api.command.exception;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandException(Component message) {
        super(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
