/*
 * Stand-in, not shipped: Velocity 3.x API's PluginContainer, a loaded plug-in.
 */
package com.velocitypowered.api.plugin;

public interface PluginContainer {

    PluginDescription getDescription();
}
