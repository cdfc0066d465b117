/*
 * Stand-in, not shipped: Velocity 3.x API's Command, the kind every registered command is.
 */
package com.velocitypowered.api.command;

public interface Command {
}
