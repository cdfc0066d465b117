/*
 * The daily usage ping. Its endpoint is fixed, so the test answers it on loopback through a URL
 * handler of its own; the ping must carry only the anonymous id, version, platform and side, and
 * send nothing while disabled or without an id.
 */
package dev.norvetix.networklock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Answers the usage ping on a loopback HttpServer by installing a URL stream handler factory that
 * sends every https URL to plain http on that server's port, keeping the path. The handler records
 * the method, path and body of each request in a thread-safe list. A JVM accepts the factory only
 * once, so it is installed in a static BeforeAll and the server is shared by both tests.
 */
class UsageStatsTest {

    static HttpServer server;
    /**
     * Copy-on-write because the server thread adds entries while the test thread reads them.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void answerTheEndpointOnLoopback() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Returning null for any other protocol leaves it on the default handler; only https is
        // redirected.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // u.getFile() keeps the path and query, so the recorded URI is the endpoint's own
                // path.
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
    }

    @AfterAll
    static void close() {
        server.stop(0);
    }

    @Test
    void thePingCarriesOnlyTheAnonymousFields() {
        // The id is derived from the keys and the side; a fresh key gives a different id, as
        // checked below.
        String id = UsageStats.anonymousId(List.of(Keys.decode(Keys.generate())), "proxy");
        new UsageStats("1.0.0", "velocity", "proxy", () -> id, () -> true).ping();
        assertEquals(List.of("POST /networklock/v1/ping {\"id\":\"" + id
                + "\",\"version\":\"1.0.0\",\"platform\":\"velocity\",\"side\":\"proxy\"}"), received);
        // The id is 32 characters long.
        assertEquals(32, id.length());
        assertNotEquals(id, UsageStats.anonymousId(List.of(Keys.decode(Keys.generate())), "proxy"));
    }

    @Test
    void nothingIsSentWhileDisabledOrWithoutAnId() {
        // The list is static and still holds the first test's ping, so it is cleared first.
        received.clear();
        // A disabled ping and a ping with a null id: neither may send anything.
        new UsageStats("1.0.0", "paper", "server", () -> "abc", () -> false).ping();
        new UsageStats("1.0.0", "paper", "server", () -> null, () -> true).ping();
        assertEquals(List.of(), received);
    }
}
