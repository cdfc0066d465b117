/*
 * Stand-in, not shipped: Velocity 3.x API's CommandSource, the console or a player: an Adventure
 * audience with permissions.
 */
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience, PermissionSubject {
}
