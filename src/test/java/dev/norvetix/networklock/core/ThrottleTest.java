/*
 * The proxy's per-address throttle as ProxyCore builds it from config.yml: the limit, the temporary
 * block and its end, exempt ranges, and IPv6 addresses sharing one bucket per prefix.
 */
package dev.norvetix.networklock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norvetix.networklock.core.ProxyCore.Admission;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThrottleTest {

    @TempDir
    Path dir;

    /**
     * A fixed start in epoch milliseconds, advanced by hand within a test.
     */
    final AtomicLong now = new AtomicLong(1_800_000_000_000L);

    ProxyCore proxy() throws IOException {
        // A freshly generated key is written each time so start succeeds; the limits below set the
        // counts traced in the tests.
        Files.writeString(dir.resolve("config.yml"), "network:\n  id: edge\nsecurity:\n  key: \"" + Keys.generate() + "\"\n"
                + "protection:\n  connection-limit:\n    max-attempts: 2\n    window-seconds: 10\n    ipv6-prefix-length: 64\n"
                + "  temporary-blocks:\n    violations-before-block: 2\n    duration-seconds: 60\n"
                + "  exempt: [\"10.0.0.0/8\"]\n");
        // The log discards everything, since these tests check admissions and status lines rather
        // than messages.
        ProxyCore proxy = new ProxyCore(dir, new Log() {
            public void info(String m) { }
            public void warn(String m) { }
            public void error(String m) { }
        }, now::get, Map.of());
        // start must succeed before admit is used; a failed start leaves the proxy in lockdown.
        assertTrue(proxy.start());
        return proxy;
    }

    static List<Admission> attempts(ProxyCore proxy, String address, int count) throws IOException {
        Admission[] out = new Admission[count];
        for (int i = 0; i < count; i++) {
            // Each attempt passes an IP literal, which getByName turns into an address without a
            // name lookup.
            out[i] = proxy.admit(InetAddress.getByName(address));
        }
        return List.of(out);
    }

    @Test
    void anAddressOverItsLimitIsLimitedThenBlockedUntilTheBlockEnds() throws IOException {
        ProxyCore proxy = proxy();
        // Two attempts fit max-attempts 2; the third goes over and is LIMITED; from the fourth on
        // the address is blocked, in line with violations-before-block 2.
        assertEquals(List.of(Admission.ALLOWED, Admission.ALLOWED, Admission.LIMITED, Admission.BLOCKED, Admission.BLOCKED),
                attempts(proxy, "203.0.113.7", 5));
        // A neighbouring IPv4 address keeps its own bucket and is unaffected.
        assertEquals(List.of(Admission.ALLOWED), attempts(proxy, "203.0.113.8", 1));
        assertTrue(proxy.statusLines().contains("Tracked addresses: 2, temporarily blocked: 1"));
        // 60 001 ms is just past duration-seconds 60, so the block has ended.
        now.addAndGet(60_001);
        assertEquals(List.of(Admission.ALLOWED), attempts(proxy, "203.0.113.7", 1));
        // The counters keep the earlier history: one LIMITED attempt and two BLOCKED ones.
        assertTrue(proxy.statsLines().containsAll(List.of("throttled logins: 1", "blocked logins: 2")));
    }

    @Test
    void exemptRangesAreNeverThrottledAndIpv6SharesABucketPerPrefix() throws IOException {
        ProxyCore proxy = proxy();
        assertEquals(List.of(Admission.ALLOWED, Admission.ALLOWED, Admission.ALLOWED, Admission.ALLOWED),
                attempts(proxy, "10.1.2.3", 4));
        // 2001:db8::1, ::2 and ::ffff share the 2001:db8::/64 bucket, so the third of them goes
        // over the limit of two.
        attempts(proxy, "2001:db8::1", 1);
        attempts(proxy, "2001:db8::2", 1);
        assertEquals(List.of(Admission.LIMITED), attempts(proxy, "2001:db8::ffff", 1));
        // 2001:db8:0:1::/64 is a different prefix, so this bucket starts empty.
        assertEquals(List.of(Admission.ALLOWED), attempts(proxy, "2001:db8:0:1::1", 1));
    }
}
