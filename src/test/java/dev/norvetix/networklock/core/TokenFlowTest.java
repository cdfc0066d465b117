/*
 * A proxy core and a backend core joined as the platforms join them: the proxy starts in an empty
 * folder, generates its key and signs; a backend configured with that id and key accepts the
 * signature once and refuses everything else with the code the proxy then translates.
 */
package dev.norvetix.networklock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norvetix.networklock.core.config.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a ProxyCore and a BackendCore in folders under a temp directory, sharing one hand-driven
 * clock and one log that records every message with its level. The proxy's generated key is read
 * back from its config.yml and written into the backend's trusted-proxies list, so tokens minted
 * by the proxy verify at the backend. Tests then check each Outcome of BackendCore.verify, the
 * kick text and its code, how the proxy maps that text back to its own messages, the problems a
 * failed start or reload reports, and keys supplied through environment variables or files.
 */
class TokenFlowTest {

    @TempDir
    Path dir;

    /**
     * Each entry starts with its level, so a test can match a warning by its prefix.
     */
    final List<String> logged = new ArrayList<>();
    final Log log = new Log() {
        public void info(String m) { logged.add("INFO " + m); }
        public void warn(String m) { logged.add("WARN " + m); }
        public void error(String m) { logged.add("ERROR " + m); }
    };
    /**
     * Shared by both cores, so advancing it ages every token at once.
     */
    final AtomicLong now = new AtomicLong(1_800_000_000_000L);

    /**
     * The property value is covered by the signature: an identity that differs only in this value
     * makes the same token fail.
     */
    final PlayerIdentity alex = identity("textures", "dGV4dA==");

    static PlayerIdentity identity(String property, String value) {
        // The UUID, name and address are the same for every identity, so only the property can
        // differ between them.
        return new PlayerIdentity(UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e"), "Alex", "203.0.113.7",
                List.of(new PlayerIdentity.Property(property, value, null)));
    }

    ProxyCore proxy() {
        ProxyCore proxy = new ProxyCore(dir.resolve("proxy"), log, now::get, Map.of());
        // The message supplier prints the collected log if start fails.
        assertTrue(proxy.start(), logged::toString);
        return proxy;
    }

    String proxyKey() throws IOException {
        // Reads the key as written to config.yml, a quoted value on a 'key:' line; multiline mode
        // makes ^ and $ match at each line.
        Matcher m = Pattern.compile("(?m)^\\s*key: \"(.+)\"$").matcher(Files.readString(dir.resolve("proxy/config.yml")));
        assertTrue(m.find());
        return m.group(1);
    }

    BackendCore backend(String keys, Map<String, String> env) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("backend"));
        // The keys argument is inserted as-is, so callers pass the YAML array text for the single
        // trusted proxy, proxy-1.
        Files.writeString(folder.resolve("config.yml"), "network:\n  server-id: lobby\n"
                + "authentication:\n  trusted-proxies:\n    - id: proxy-1\n      keys: " + keys + "\n");
        BackendCore backend = new BackendCore(folder, log, now::get, env);
        assertTrue(backend.start(), logged::toString);
        return backend;
    }

    @Test
    void firstStartGeneratesAKeyAndABackendTrustingItAcceptsTheSignatureOnce() throws IOException {
        ProxyCore proxy = proxy();
        // Starting in an empty folder also writes messages.yml and logs a warning that a key was
        // generated.
        assertTrue(Files.exists(dir.resolve("proxy/messages.yml")));
        assertTrue(logged.stream().anyMatch(l -> l.startsWith("WARN Generated a new proxy key")));
        BackendCore backend = backend("[\"" + proxyKey() + "\"]", Map.of());

        // Minted for target lobby, which matches the backend's server-id.
        String token = proxy.mint(alex, "lobby");
        assertEquals(Outcome.OK, backend.verify(alex, List.of(token)));
        // The same token a second time is REPLAYED, so each token is accepted once.
        assertEquals(Outcome.REPLAYED, backend.verify(alex, List.of(token)));
        // The proxies listing shows the fingerprint of the key the proxy signs with.
        assertTrue(proxy.proxiesLines().get(0).contains(Keys.fingerprint(Keys.decode(proxyKey()))));
    }

    @Test
    void everyRefusalCarriesItsCodeAndTheProxyShowsItsConfiguredText() throws IOException {
        ProxyCore proxy = proxy();
        BackendCore backend = backend("[\"" + proxyKey() + "\"]", Map.of());
        String token = proxy.mint(alex, "lobby");

        assertEquals(Outcome.MISSING, backend.verify(alex, List.of()));
        assertEquals(Outcome.MULTIPLE, backend.verify(alex, List.of(token, token)));
        assertEquals(Outcome.MALFORMED, backend.verify(alex, List.of("not-a-token")));
        // Cut after the proxy id and after the target: both are refused as malformed input.
        for (int chars : new int[] {12, 20}) {
            assertThrows(IllegalArgumentException.class, () -> ForwardingToken.parse(token.substring(0, chars)));
        }
        assertEquals("fe80:0:0::x", SecurityLog.address("fe80::1", true));
        // A token for survival presented at lobby is WRONG_TARGET.
        assertEquals(Outcome.WRONG_TARGET, backend.verify(alex, List.of(proxy.mint(alex, "survival"))));
        // Only the property value changed, and the signature no longer matches.
        assertEquals(Outcome.BAD_SIGNATURE, backend.verify(identity("textures", "b3RoZXI="), List.of(token)));
        // The trusted proxy id but a freshly generated key gives BAD_SIGNATURE.
        assertEquals(Outcome.BAD_SIGNATURE, backend.verify(alex, List.of(
                ForwardingToken.mint("proxy-1", Keys.decode(Keys.generate()), "lobby", alex, now.get()))));
        // The right key under an id the backend does not trust gives UNKNOWN_PROXY.
        assertEquals(Outcome.UNKNOWN_PROXY, backend.verify(alex, List.of(
                ForwardingToken.mint("proxy-2", Keys.decode(proxyKey()), "lobby", alex, now.get()))));
        // 31 seconds later the token is past the backend's allowed age and is EXPIRED.
        now.addAndGet(31_000);
        assertEquals(Outcome.EXPIRED, backend.verify(alex, List.of(token)));
        // A token issued 6 seconds in the future is NOT_YET_VALID.
        assertEquals(Outcome.NOT_YET_VALID, backend.verify(alex, List.of(
                ForwardingToken.mint("proxy-1", Keys.decode(proxyKey()), "lobby", alex, now.get() + 6_000))));

        // The kick is a fixed sentence ending in a bracketed code; EXPIRED carries NL-03.
        String kick = backend.kickText(Outcome.EXPIRED);
        assertEquals("Unable to verify your connection. Please join through the network. [NL-03]", kick);
        // The code is the last seven characters; cutting at the EXPIRED text's length works only
        // because both kick texts have the same length.
        assertEquals("[NL-01]", backend.kickText(Outcome.MISSING).substring(kick.length() - 7));
        // The proxy recognises the backend's kick and replaces it with its own configured text,
        // chosen by the outcome's code.
        assertEquals(Messages.DEFAULTS.get("authentication-timeout"), proxy.translateBackendKick(kick));
        assertEquals(Messages.DEFAULTS.get("authentication-failed"),
                proxy.translateBackendKick(backend.kickText(Outcome.REPLAYED)));
        // Text that is not the backend's kick sentence returns null even with a bracketed code.
        assertNull(proxy.translateBackendKick("You are banned [NL-04]"));
        // The two kicks translated above are counted as two backend rejections.
        assertTrue(proxy.statsLines().contains("backend rejections: 2"));
        // The backend counts by lower-case outcome name; the two bad signatures come from the
        // changed property and the foreign key.
        assertTrue(backend.statsLines().containsAll(List.of("missing: 1", "bad_signature: 2", "expired: 1")));
    }

    @Test
    void everyMistakeIsReportedAtOnceAFirstFailureLocksDownAndAFailedReloadKeepsTheOldSettings() throws IOException {
        Path proxyDir = Files.createDirectories(dir.resolve("proxy"));
        // Several faulty values at once, including numbers and a boolean written as quoted strings
        // and a /33 mask on an IPv4 range.
        Files.writeString(proxyDir.resolve("config.yml"), "network:\n  id: proxy-1\nsecurity:\n  key: \"c2VjcmV0LWtleQ==\"\n"
                + "protection:\n  connection-limit:\n    max-attempts: \"8\"\n  exempt: [\"10.0.0.0/33\"]\n"
                + "logging:\n  debug: \"false\"\n");
        ProxyCore proxy = new ProxyCore(proxyDir, log, now::get, Map.of());
        // A failed first start leaves the proxy in lockdown.
        assertFalse(proxy.start());
        List<String> problems = proxy.reload();
        assertEquals(4, problems.size(), problems::toString);
        // No problem line contains the key text from the config.
        assertTrue(problems.stream().noneMatch(p -> p.contains("c2VjcmV0")), "a key is never echoed");
        assertTrue(proxy.inLockdown());
        // In lockdown every admission is LOCKDOWN and mint returns null, so no token is issued.
        assertEquals(ProxyCore.Admission.LOCKDOWN, proxy.admit(java.net.InetAddress.getLoopbackAddress()));
        assertNull(proxy.mint(alex, "lobby"));

        String key = Keys.generate();
        BackendCore backend = backend("[\"" + key + "\"]", Map.of());
        // Overwrites the backend config with a padded server id and no trust list, which reload
        // reports as two problems.
        Files.writeString(dir.resolve("backend/config.yml"), "network:\n  server-id: \" lobby\"\n");
        assertEquals(2, backend.reload().size());
        // A failed reload after a good start keeps the old settings: the backend is not in
        // lockdown and the earlier key still verifies.
        assertFalse(backend.inLockdown());
        assertEquals(Outcome.OK, backend.verify(alex, List.of(
                ForwardingToken.mint("proxy-1", Keys.decode(key), "lobby", alex, now.get()))));
    }

    @Test
    void keysComeFromTheEnvironmentOrAFileAndTwoKeysAreTrustedDuringRotation() throws IOException {
        String oldKey = Keys.generate();
        String newKey = Keys.generate();
        Path file = Files.writeString(dir.resolve("new.key"), newKey + "\n");
        // One key comes from the environment map given to the core, the other from a file whose
        // trailing newline does not stop it from verifying.
        BackendCore backend = backend("[\"env:NL_OLD_KEY\", \"file:" + file + "\"]", Map.of("NL_OLD_KEY", oldKey));
        for (String key : List.of(oldKey, newKey)) {
            assertEquals(Outcome.OK, backend.verify(alex, List.of(
                    ForwardingToken.mint("proxy-1", Keys.decode(key), "lobby", alex, now.get()))));
        }
        // doctor reports two keys for one proxy as a rotation still in progress.
        assertTrue(backend.doctorLines().contains("INFO proxy 'proxy-1' has 2 keys; remove the old one once rotation is finished"));

        // With the file deleted and an unset variable named, both key sources fail, and the
        // problems follow the order of the keys list.
        Files.delete(file);
        Files.writeString(dir.resolve("backend/config.yml"), "network:\n  server-id: lobby\nauthentication:\n"
                + "  trusted-proxies:\n    - id: proxy-1\n      keys: [\"env:NL_UNSET\", \"file:" + file + "\"]\n");
        List<String> problems = backend.reload();
        assertEquals(2, problems.size(), problems::toString);
        assertTrue(problems.get(0).endsWith("environment variable NL_UNSET is not set"), problems::toString);
        assertTrue(problems.get(1).endsWith("cannot read key file " + file), problems::toString);
    }
}
