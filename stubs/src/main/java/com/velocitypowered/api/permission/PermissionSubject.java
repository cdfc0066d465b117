/*
 * Stand-in, not shipped: Velocity 3.x API's PermissionSubject, something with permission nodes.
 */
package com.velocitypowered.api.permission;

public interface PermissionSubject {

    boolean hasPermission(String permission);
}
