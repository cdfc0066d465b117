/*
 * Stand-in, not shipped: SpongeAPI's ConstructPluginEvent, fired to a plug-in right after its
 * instance is created (the real one extends LifecycleEvent).
 */
package org.spongepowered.api.event.lifecycle;

import org.spongepowered.api.event.Event;

public interface ConstructPluginEvent extends Event {
}
