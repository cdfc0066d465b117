/*
 * Stand-in, not shipped: SpongeAPI's Cancellable, an event whose action can be stopped.
 */
package org.spongepowered.api.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
