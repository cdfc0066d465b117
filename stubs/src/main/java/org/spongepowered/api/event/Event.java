/*
 * Stand-in, not shipped: SpongeAPI's Event, the type every event implements (the real one also
 * carries the event's cause, which nothing here reads).
 */
package org.spongepowered.api.event;

public interface Event {
}
