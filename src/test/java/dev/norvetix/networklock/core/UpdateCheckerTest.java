/*
 * The update check against a release server on loopback: a newer version, the same one, no answer,
 * and a disabled check that asks nothing.
 */
package dev.norvetix.networklock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Serves the newest version as a plain-text body from an HttpServer on a free loopback port and
 * points UpdateChecker at it through a system property, set before each test and cleared after it.
 * The served version sits in a volatile field so a test can change it between checks, and a
 * counter records how many requests arrived. Warnings from the checker are collected to confirm
 * that an outdated version is logged.
 */
class UpdateCheckerTest {

    HttpServer server;
    /**
     * Read on the server's handler thread, hence volatile.
     */
    volatile String newest = "1.3.0";
    final AtomicInteger requests = new AtomicInteger();
    final List<String> warnings = new ArrayList<>();
    final Log log = new Log() {
        public void info(String m) { }
        public void warn(String m) { warnings.add(m); }
        public void error(String m) { }
    };

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the
        // endpoint URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = newest.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Must be set before any checker runs; it is cleared after each test so no later test sees
        // this endpoint.
        System.setProperty(UpdateChecker.ENDPOINT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v");
    }

    @AfterEach
    void close() {
        server.stop(0);
        System.clearProperty(UpdateChecker.ENDPOINT_PROPERTY);
    }

    @Test
    void aNewerReleaseIsOutdatedAndLoggedTheSameOneIsLatest() {
        // The third argument enables the check; 1.2.9 against the served 1.3.0 is OUTDATED and
        // logs a warning naming 1.3.0.
        UpdateChecker checker = new UpdateChecker("1.2.9", log, () -> true);
        checker.check();
        assertEquals(UpdateChecker.Status.OUTDATED, checker.status());
        assertEquals("1.3.0", checker.latest());
        assertTrue(warnings.get(0).contains("1.3.0"), warnings::toString);
        assertTrue(Commands.updateNotice("%current% -> %latest% %link%", checker)
                .startsWith("1.2.9 -> 1.3.0 https://"));

        newest = "1.2.9";
        checker.check();
        assertEquals(UpdateChecker.Status.LATEST, checker.status());
        // Once up to date the notice is null, so there is nothing to show.
        assertEquals(null, Commands.updateNotice("%latest%", checker));
    }

    @Test
    void versionsCompareNumberByNumber() {
        // Parts compare as numbers: 10 beats 9, unlike text order.
        assertTrue(UpdateChecker.compare("1.10.0", "1.9.3") > 0);
        // 2.0 and 2.0.0 compare equal, so a shorter version string is not treated as older.
        assertEquals(0, UpdateChecker.compare("2.0", "2.0.0"));
        // A suffix such as -beta still lets 2.0.0-beta rank below 2.0.1.
        assertTrue(UpdateChecker.compare("2.0.0-beta", "2.0.1") < 0);
    }

    @Test
    void noAnswerOrADisabledCheckStaysUnknown() {
        UpdateChecker disabled = new UpdateChecker("1.2.9", log, () -> false);
        disabled.check();
        // A disabled check sends no request at all and the status stays UNKNOWN.
        assertEquals(0, requests.get());
        assertEquals(UpdateChecker.Status.UNKNOWN, disabled.status());

        // With the server stopped the request gets no answer; the status stays UNKNOWN and latest
        // reads 'unknown'.
        server.stop(0);
        UpdateChecker unanswered = new UpdateChecker("1.2.9", log, () -> true);
        unanswered.check();
        assertEquals(UpdateChecker.Status.UNKNOWN, unanswered.status());
        assertEquals("unknown", unanswered.latest());
    }
}
