/*
 * Stand-in, not shipped: Velocity 3.x API's PluginDescription, a plug-in's metadata from its
 * velocity-plugin.json.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {

    Optional<String> getVersion();
}
