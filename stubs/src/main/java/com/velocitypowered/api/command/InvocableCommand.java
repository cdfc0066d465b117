/*
 * Stand-in, not shipped: Velocity 3.x API's InvocableCommand, a command run and tab-completed
 * through an invocation.
 */
package com.velocitypowered.api.command;

import java.util.List;

public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {

    void execute(I invocation);

    default List<String> suggest(I invocation) {
        return List.of();
    }
}
