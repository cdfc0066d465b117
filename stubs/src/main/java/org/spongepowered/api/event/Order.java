/*
 * Stand-in, not shipped: SpongeAPI's Order, the order listeners are called in, first to last.
 */
package org.spongepowered.api.event;

public enum Order {
    PRE,
    AFTER_PRE,
    FIRST,
    EARLY,
    DEFAULT,
    LATE,
    LAST,
    BEFORE_POST,
    POST
}
