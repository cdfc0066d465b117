/*
 * Stand-in, not shipped: Velocity 3.x API's SimpleCommand, a command with its arguments split at
 * spaces, as the plug-in implements it.
 */
package com.velocitypowered.api.command;

public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {

    interface Invocation extends CommandInvocation<String[]> {
    }
}
