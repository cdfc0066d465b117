package dev.norvetix.networklock.lib.snakeyaml.emitter;

import dev.norvetix.networklock.lib.snakeyaml.events.Event;

import java.io.IOException;

/**
 * An object to emit events to.
 *
 * @see Emitter
 */
public interface Emitable {
    /**
     * Emit an <code>Event</code>.
     *
     * @param event Event to emit
     * @throws IOException Thrown if an error occurs writing the event
     */
    void emit(Event event) throws IOException;
}
