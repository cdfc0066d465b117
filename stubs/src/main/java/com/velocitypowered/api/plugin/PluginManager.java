/*
 * Stand-in, not shipped: Velocity 3.x API's PluginManager, which finds a loaded plug-in's container.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);
}
