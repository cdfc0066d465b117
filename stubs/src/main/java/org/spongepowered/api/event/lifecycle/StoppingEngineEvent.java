/*
 * Stand-in, not shipped: SpongeAPI's StoppingEngineEvent, fired when an engine (the server)
 * begins to shut down. The real one bounds E by Engine, which nothing here names.
 */
package org.spongepowered.api.event.lifecycle;

import org.spongepowered.api.event.Event;

public interface StoppingEngineEvent<E> extends Event {
}
