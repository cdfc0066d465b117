/*
 * Stand-in, not shipped: Velocity 3.x API's ServerInfo, a backend's name and address. Constructor
 * arguments nothing reads are not kept.
 */
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

public final class ServerInfo {

    private final String name;

    public ServerInfo(String name, InetSocketAddress address) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
