/*
 * Stand-in, not shipped: SpongeAPI's MessageEvent, an event carrying a message, e.g. the text a
 * refused player is disconnected with.
 */
package org.spongepowered.api.event.message;

import net.kyori.adventure.text.Component;

import org.spongepowered.api.event.Event;

public interface MessageEvent extends Event {

    Component message();

    void setMessage(Component message);
}
