/*
 * Abstract base event closing a sequence or a mapping; it adds no fields and hands both marks
 * straight to Event, so subclasses differ only by type.
 */
package dev.norvetix.networklock.lib.snakeyaml.events;

import dev.norvetix.networklock.lib.snakeyaml.error.Mark;

/**
 * Marks the end of a collection (sequence or mapping).
 *
 * @see SequenceEndEvent
 * @see MappingEndEvent
 */
public abstract class CollectionEndEvent extends Event {
    /**
     * Creates a new CollectionEndEvent instance.
     *
     * @param startMark The starting position for the event.
     * @param endMark   The ending position for the event.
     */
    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }
}
