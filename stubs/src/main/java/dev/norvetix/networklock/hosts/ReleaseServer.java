/*
 * Stand-in host, not shipped: stands in for the release server with --newest VERSION. It answers
 * every request on loopback with that version as plain text and points the plug-in's update check
 * at itself through the system property the check reads.
 */
package dev.norvetix.networklock.hosts;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The release endpoint on loopback.
 */
public final class ReleaseServer {

    /** The setting the plug-in's update check reads for its endpoint. */
    public static final String ENDPOINT_PROPERTY = "networklock.update-url";

    private ReleaseServer() {
    }

    public static void start(String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = version.getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ENDPOINT_PROPERTY, "http://" + server.getAddress().getAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/networklock/version");
    }
}
