/*
 * Tests of NetworkLockSponge as the stand-in Sponge server starts it (stubs/, hosts/sponge): built
 * from sponge_plugins.json through Guice, sent the lifecycle, login and command events. One test
 * for each job of the Sponge issue; logins carry tokens minted as a proxy's core mints them.
 */
package dev.norvetix.networklock.sponge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norvetix.networklock.HostRun;
import dev.norvetix.networklock.core.ForwardingToken;
import dev.norvetix.networklock.core.Keys;
import dev.norvetix.networklock.core.PlayerIdentity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the Sponge host through HostRun in a temp folder and feeds it console lines: commands,
 * login lines that carry a signed token, and lines such as as, perm, tab and sleep. Each test
 * writes the backend config, and sponge.conf where needed, into the folder layout the plugin
 * reads, then checks the host's output lines and its log. Tokens are minted with ForwardingToken
 * and a generated key and aged by moving their issue time back from the wall clock.
 */
class NetworkLockSpongeTest {

    private static final UUID ALEX = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    private static final String IP = "203.0.113.7";
    /**
     * The property in name:value:signature form, as the login line carries it.
     */
    private static final String SKIN = "textures:dGV4dA==:c2ln";
    /**
     * The shared start of every denial; the bracketed code follows it.
     */
    private static final String DENIED = "denied Alex: Unable to verify your connection. Please join through the network. ";

    @TempDir
    Path dir;

    /** A login line as a proxy forwards Alex to "lobby", signed by {@code proxyId} with {@code key}. */
    private static String login(String proxyId, String key, long ageMillis) {
        PlayerIdentity identity = new PlayerIdentity(ALEX, "Alex", IP,
                List.of(new PlayerIdentity.Property("textures", "dGV4dA==", "c2ln")));
        // Issued at the wall clock minus ageMillis, so a positive age gives an older token.
        String token = ForwardingToken.mint(proxyId, Keys.decode(key), "lobby", identity,
                System.currentTimeMillis() - ageMillis);
        return "login Alex " + ALEX + " " + IP + " " + SKIN + " networklock:" + token + "\n";
    }

    /** Writes the backend config trusting proxy-1 with {@code key}. */
    private void config(String key, String maxAge, boolean debug) throws IOException {
        Path file = dir.resolve("config/networklock/config.yml");
        Files.createDirectories(file.getParent());
        // maxAge is written unquoted, so a value that is not a number, such as banana, makes the
        // config invalid.
        Files.writeString(file, "network:\n  server-id: lobby\n"
                + "authentication:\n  trusted-proxies:\n    - id: proxy-1\n      keys: [\"" + key + "\"]\n"
                + "  max-token-age-seconds: " + maxAge + "\n"
                + "logging:\n  debug: " + debug + "\n");
    }

    private void spongeConf(String forwarding) throws IOException {
        Path file = dir.resolve("config/sponge/sponge.conf");
        Files.createDirectories(file.getParent());
        // forwarding sets the ip-forwarding module flag; the mode is always modern.
        Files.writeString(file, "sponge {\n  modules {\n    ip-forwarding = " + forwarding + "\n  }\n"
                + "  ip-forwarding {\n    mode = \"modern\"\n  }\n}\n");
    }

    @Test
    void firstStartLocksDownAndReloadedConfigLetsOnlyFreshSignedLoginsIn() throws Exception {
        String key = Keys.generate();
        String signed = login("proxy-1", key, 0);
        // No config exists yet, so the first start locks down and this first signed login is
        // denied.
        HostRun run = HostRun.start("sponge", dir).send("/networklock status\n" + signed);
        run.await("denied Alex");
        config(key, "30", false);
        // After the reload: the fresh token is allowed, info shows its properties, the same token
        // again is a replay, then a login with no token, one signed by an untrusted proxy, and one
        // 60 seconds old against the 30-second limit.
        run.send("/networklock reload\n" + signed + "info Alex\n" + signed
                + "login Alex " + ALEX + " " + IP + " " + SKIN + "\n"
                + login("proxy-2", Keys.generate(), 0) + login("proxy-1", key, 60_000));
        // Waits for the last login's result before the config is rewritten.
        run.await(DENIED + "[NL-03]");
        // banana is not a number, so this reload fails and the previous config stays active.
        config(key, "banana", false);
        run.send("/networklock reload\n/networklock status\n").finish();

        assertTrue(run.log.contains("network.server-id") && run.log.contains("trusted-proxies"), run.toString());
        // The first state printed is the lockdown caused by the missing config.
        assertEquals("console <- [NetworkLock] State: LOCKDOWN - all logins denied (invalid configuration)",
                run.find("console <- [NetworkLock] State:"), run.toString());
        // The order follows the login lines sent: lockdown, allowed, replay, missing token,
        // untrusted proxy, expired.
        assertEquals(List.of(
                DENIED + "[NL-05]",
                "allowed Alex properties: " + SKIN,
                DENIED + "[NL-04]",
                DENIED + "[NL-01]",
                DENIED + "[NL-02]",
                DENIED + "[NL-03]"), run.out.stream().filter(l -> l.startsWith("allowed") || l.startsWith("denied")).toList());
        assertEquals("Alex properties: " + SKIN, run.find("Alex properties"), run.toString());
        assertTrue(run.out.contains("console <- [NetworkLock] Configuration reloaded."), run.toString());
        assertTrue(run.out.contains("console <- [NetworkLock] Reload failed; the previous configuration is still active:"));
        assertFalse(run.grep("max-token-age-seconds").isEmpty(), run.toString());
        List<String> states = run.grep("] State: ");
        // The last state is still enforcing, because the failed reload kept the earlier config.
        assertEquals("console <- [NetworkLock] State: enforcing", states.get(states.size() - 1), run.toString());
    }

    @Test
    void adminCommandAnswersConsolePlayersAliasesAndCompletion() throws Exception {
        String key = Keys.generate();
        config(key, "30", false);
        spongeConf("true");
        // --newest 9.9.9 is passed to the host, and about, sent after the sleep, reports OUTDATED
        // against it.
        HostRun run = HostRun.run("sponge", dir, "/networklock status\n/networklock stats\n/networklock proxies\n"
                + "/networklock doctor\nsleep 1000\n/networklock about\n"
                + "as Alex /networklock reload\nperm Alex networklock.command.status\nas Alex /nlock status\n"
                + "tab /networklock s\nas Alex tab /networklock\n", "--newest", "9.9.9");
        String fingerprint = Keys.fingerprint(Keys.decode(key));
        // The console sees every subcommand; Alex is refused reload, then, given the status node,
        // runs status through the nlock alias; console completion of 's' offers status and stats,
        // Alex's bare completion only status.
        for (String line : List.of("console <- [NetworkLock] Platform: Sponge", "console <- [NetworkLock] ok: 0",
                "console <- [NetworkLock] proxy-1 - key fingerprints [" + fingerprint + "]",
                "console <- [NetworkLock] OK   proxy forwarding: MODERN",
                "console <- Version: OUTDATED (newest: 9.9.9)",
                "Alex <- [NetworkLock] You do not have permission.",
                "Alex <- [NetworkLock] Platform: Sponge",
                "completions: status stats", "completions: status")) {
            assertTrue(run.out.contains(line), line + "\n" + run);
        }

        // Forwarding switched off fails that doctor check, while a missing sponge.conf only warns.
        spongeConf("false");
        assertFalse(HostRun.run("sponge", dir, "/networklock doctor\n").grep("FAIL proxy forwarding is off").isEmpty());
        Files.delete(dir.resolve("config/sponge/sponge.conf"));
        assertFalse(HostRun.run("sponge", dir, "/networklock doctor\n")
                .grep("WARN config/sponge/sponge.conf not readable").isEmpty());
    }

    @Test
    void debugLogSaysCredentialRemovedAtLoginAndAbsentAtJoin() throws Exception {
        String key = Keys.generate();
        config(key, "30", true);
        // With debug logging on, the skin property still reaches the player while the log shows
        // the credential removed at login and gone by join.
        HostRun run = HostRun.run("sponge", dir, login("proxy-1", key, 0));
        assertEquals("allowed Alex properties: " + SKIN, run.find("allowed"), run.toString());
        assertTrue(run.log.contains("Used credential removed from the profile of Alex"), run.toString());
        assertTrue(run.log.contains("Credential absent at join for Alex"), run.toString());
    }
}
