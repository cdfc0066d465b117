/*
 * Pull-style event stream in which checkEvent and peekEvent look at the next event without
 * consuming it, while getEvent returns and removes it, so a caller can test the next event's type
 * before taking it.
 */
package dev.norvetix.networklock.lib.snakeyaml.parser;

import dev.norvetix.networklock.lib.snakeyaml.events.Event;

public interface Parser {

    /**
     * Check if the next event is of the given type.
     *
     * @param choice Event ID to check
     * @return <code>true</code> if the next event is of the given type
     */
    boolean checkEvent(Event.ID choice);


    /**
     * Return the next event, but do not delete it from the stream.
     *
     * @return The event that will be returned on the next call to
     * <code>getEvent</code>
     */
    Event peekEvent();

    /**
     * Return the next event, and remove it from the stream.
     *
     * @return The next event
     */
    Event getEvent();
}
