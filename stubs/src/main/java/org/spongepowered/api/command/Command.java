/*
 * Stand-in, not shipped: SpongeAPI's Command, the low-level interface every command implements,
 * and its Command.Raw sub-interface, which a plug-in implements to parse its own arguments. Only
 * the members the plug-in implements and the stand-in host calls.
 */
package org.spongepowered.api.command;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.command.parameter.ArgumentReader;

public interface Command {

    CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException;

    List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) throws CommandException;

    boolean canExecute(CommandCause cause);

    Optional<Component> shortDescription(CommandCause cause);

    Optional<Component> extendedDescription(CommandCause cause);

    Component usage(CommandCause cause);

    /** A command that reads its raw argument string itself. */
    interface Raw extends Command {
    }
}
