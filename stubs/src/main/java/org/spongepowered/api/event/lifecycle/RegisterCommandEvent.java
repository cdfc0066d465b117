/*
 * Stand-in, not shipped: SpongeAPI's RegisterCommandEvent, the lifecycle event in which plug-ins
 * register commands of type C (Command.Raw here) under an alias and further aliases. The real one
 * extends GenericEvent and LifecycleEvent; its Result is what registration returns.
 */
package org.spongepowered.api.event.lifecycle;

import org.spongepowered.api.event.Event;
import org.spongepowered.plugin.PluginContainer;

public interface RegisterCommandEvent<C> extends Event {

    Result<C> register(PluginContainer container, C command, String alias, String... aliases);

    /** The outcome of one registration. */
    interface Result<C> {
    }
}
