/*
 * Stand-in, not shipped: Bukkit's Listener, the marker of a class holding event handlers.
 */
package org.bukkit.event;

public interface Listener {
}
