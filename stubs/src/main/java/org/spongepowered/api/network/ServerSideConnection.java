/*
 * Stand-in, not shipped: SpongeAPI's ServerSideConnection, a client's connection to this server;
 * only its remote address (declared on RemoteConnection in the real API).
 */
package org.spongepowered.api.network;

import java.net.InetSocketAddress;

public interface ServerSideConnection {

    InetSocketAddress address();
}
