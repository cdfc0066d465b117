/*
 * Stand-in, not shipped: Velocity 3.x API's ProxyShutdownEvent, fired when the proxy shuts down.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
