/*
 * Stand-in, not shipped: Velocity 3.x API's InboundConnection, a client's connection to the proxy.
 */
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface InboundConnection {

    InetSocketAddress getRemoteAddress();
}
