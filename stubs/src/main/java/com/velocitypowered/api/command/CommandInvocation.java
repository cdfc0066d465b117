/*
 * Stand-in, not shipped: Velocity 3.x API's CommandInvocation, who runs a command and with which
 * arguments.
 */
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {

    CommandSource source();

    T arguments();
}
