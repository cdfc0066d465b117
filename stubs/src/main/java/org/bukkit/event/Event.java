/*
 * Stand-in, not shipped: Bukkit's Event, the base class of every event the host delivers.
 */
package org.bukkit.event;

public abstract class Event {
}
