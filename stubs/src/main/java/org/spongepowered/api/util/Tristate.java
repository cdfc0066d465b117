/*
 * Stand-in, not shipped: SpongeAPI's Tristate, true, false or undefined.
 */
package org.spongepowered.api.util;

public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED
}
