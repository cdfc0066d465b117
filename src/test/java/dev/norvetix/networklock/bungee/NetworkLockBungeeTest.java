/*
 * Tests of NetworkLockBungee as the stand-in BungeeCord proxy starts it (stubs/, hosts/bungee):
 * found through bungee.yml by the API's PluginManager, sent the login, connect and kick events by
 * priority, and typed commands. One test for each job of the BungeeCord issue.
 */
package dev.norvetix.networklock.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norvetix.networklock.HostRun;
import dev.norvetix.networklock.core.ForwardingToken;
import dev.norvetix.networklock.core.Keys;
import dev.norvetix.networklock.core.Outcome;
import dev.norvetix.networklock.core.PlayerIdentity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkLockBungeeTest {

    private static final UUID UUID_ALEX = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    /**
     * Name, uuid and address in the order a `join` line takes them.
     */
    private static final String ALEX = "Alex " + UUID_ALEX + " 203.0.113.7";
    private static final String SKIN = "textures:dGV4dA==:c2ln";

    @TempDir
    Path dir;

    /**
     * Runs the proxy with ip_forward on, servers lobby and games, a 300 ms connect timeout, and
     * NetworkLock's config.yml as proxy-1 with {@code key} plus {@code config}.
     */
    private HostRun run(String key, String config, String script, String... args) throws Exception {
        // The proxy's own `config.yml` in the folder root, apart from the plug-in's `config.yml`
        // under `plugins/NetworkLock`.
        Files.writeString(dir.resolve("config.yml"), "ip_forward: true\nserver_connect_timeout: 300\nservers:\n"
                + "  lobby:\n    address: localhost:25566\n  games:\n    address: localhost:25567\n");
        Path file = dir.resolve("plugins/NetworkLock/config.yml");
        Files.createDirectories(file.getParent());
        // The key is quoted as YAML text, and `config` is appended as further top-level sections.
        Files.writeString(file, "network:\n  id: proxy-1\nsecurity:\n  key: \"" + key + "\"\n" + config);
        return HostRun.run("bungeecord", dir, script, args);
    }

    @Test
    void firstStartWritesConfigAndKeyAndAConfigWithMistakesLocksDown() throws Exception {
        // An empty script: the host starts, writes its files and stops.
        HostRun first = HostRun.run("bungeecord", dir, "");
        Path data = dir.resolve("plugins/NetworkLock");
        String config = Files.readString(data.resolve("config.yml"));
        // A generated key is 32 bytes, which base64 writes as 44 characters, so a quoted value of
        // 40 or more characters shows a key was filled in.
        assertTrue(Files.exists(data.resolve("messages.yml")) && config.matches("(?s).*\n  key: \"[^\"]{40,}\".*"), config);
        for (String line : List.of("Generated a new proxy key", "Proxy 'proxy-1' ready", "doctor: FAIL ip_forward is false")) {
            assertTrue(first.log.contains(line), line + "\n" + first);
        }

        // These replacements only take effect if the template holds exactly `id: "proxy-1"` and
        // `max-attempts: 10`. The space in the id and the zero are expected to be named by their
        // keys.
        Files.writeString(data.resolve("config.yml"), config.replace("id: \"proxy-1\"", "id: \"bad id\"")
                .replace("max-attempts: 10", "max-attempts: 0"));
        HostRun broken = HostRun.run("bungeecord", dir, "join " + ALEX + "\njoin Bob " + UUID.randomUUID() + " 10.0.0.2\n");
        for (String line : List.of("'network.id'", "'protection.connection-limit.max-attempts'", "LOCKDOWN")) {
            assertTrue(broken.log.contains(line), line + "\n" + broken);
        }
        // Under lockdown every join gets the same generic text and no reason.
        assertEquals(List.of("denied Alex: Unable to establish a secure connection. Please try again later.",
                "denied Bob: Unable to establish a secure connection. Please try again later."), broken.grep("denied"));
    }

    @Test
    void joinsAreLimitedThenBlockedButNeverFromExemptRanges() throws Exception {
        HostRun run = run(Keys.generate(), "protection:\n  connection-limit:\n    max-attempts: 2\n"
                        + "  temporary-blocks:\n    violations-before-block: 2\n  exempt: [\"10.0.0.0/8\"]\n",
                ("join " + ALEX + "\n").repeat(4) + ("join Bob " + UUID.randomUUID() + " 10.1.2.3\n").repeat(4));
        // Alex's first two joins pass, the third is refused as too many, and the fourth meets the
        // block. Bob joins all four times.
        assertEquals(List.of("joined Alex", "joined Alex", "denied Alex: Too many connection attempts. Please wait a moment.",
                "denied Alex: Connection temporarily restricted.", "joined Bob", "joined Bob", "joined Bob", "joined Bob"),
                run.out.subList(1, run.out.size()), run.toString());
    }

    @Test
    void connectCarriesATokenForTheTargetThatGoesOnceConnectedOrAfterTheTimeout() throws Exception {
        String key = Keys.generate();
        // `connect ... fail` starts a connect that never completes. The 3.5 s sleep runs well past
        // the 300 ms connect timeout.
        HostRun run = run(key, "", "join " + ALEX + " " + SKIN + "\nconnect Alex lobby\ninfo Alex\n"
                + "connect Alex games fail\ninfo Alex\nsleep 3500\ninfo Alex\n");
        String forward = run.find("forward ");
        assertTrue(forward.startsWith("forward " + ALEX + " " + SKIN + " networklock:"), run.toString());
        // The token is the text after the last colon, which comes after `networklock:` and after
        // the skin's colons.
        ForwardingToken.Parsed token = ForwardingToken.parse(forward.substring(forward.lastIndexOf(':') + 1));
        PlayerIdentity alex = new PlayerIdentity(UUID_ALEX, "Alex", "203.0.113.7",
                List.of(new PlayerIdentity.Property("textures", "dGV4dA==", "c2ln")));
        assertEquals("lobby", token.target());
        // The forwarded token verifies against the configured key for an identity built from the
        // join line alone.
        assertTrue(ForwardingToken.macMatches(token, List.of(Keys.decode(key)), alex));

        List<String> info = run.grep("Alex properties:");
        // Before any connect, only the skin; while the failing connect is pending, the token too;
        // after the timeout, only the skin again.
        assertEquals("Alex properties: " + SKIN, info.get(0));
        assertTrue(info.get(1).startsWith("Alex properties: " + SKIN + " networklock:"), run.toString());
        assertEquals("Alex properties: " + SKIN, info.get(2));
    }

    @Test
    void kickShowsCodedRejectionsAsConfiguredKeepsOtherReasonsAndStripsTheToken() throws Exception {
        Files.createDirectories(dir.resolve("plugins/NetworkLock"));
        // Overrides one message in `messages.yml`; `run` writes only `config.yml`, so this file
        // stays.
        Files.writeString(dir.resolve("plugins/NetworkLock/messages.yml"),
                "messages:\n  authentication-timeout: \"&cToo slow, please rejoin.\"\n");
        // A kick carrying the backend's EXPIRED text is replaced by the configured message. Any
        // other reason is shown as given, and the token is gone from the profile after the kick.
        HostRun run = run(Keys.generate(), "", "join " + ALEX + " " + SKIN + "\nconnect Alex lobby fail\n"
                + "kick Alex lobby " + Outcome.RejectCode.EXPIRED.backendMessage() + "\ninfo Alex\n"
                + "kick Alex lobby Server closed\n");
        assertEquals(List.of("kicked Alex: Too slow, please rejoin.", "Alex properties: " + SKIN,
                "kicked Alex: Server closed"), run.out.subList(run.out.size() - 3, run.out.size()), run.toString());
    }

    @Test
    void newerReleaseIsAnnouncedToNotifyHoldersAndShownInAbout() throws Exception {
        // `--newest 9.0` makes the check report 9.0, and `sleep 1000` lets it answer before the
        // joins. Only Alex holds the notify permission.
        HostRun run = run(Keys.generate(), "", "sleep 1000\nperm Alex networklock.notify\njoin " + ALEX + "\n"
                + "join Bob " + UUID.randomUUID() + " 203.0.113.8\n/networklock about\n", "--newest", "9.0");
        assertEquals(List.of("Alex <- A new NetworkLock version is available!", "Alex <- Current: 1.0.0 New: 9.0"),
                run.grep("<- ").subList(0, 2), run.toString());
        assertTrue(run.grep("Bob <-").isEmpty() && run.out.contains("console <- Version: OUTDATED (newest: 9.0)"), run.toString());
    }

    @Test
    void adminCommandAnswersUnderItsAliasDeniesPlayersWithoutPermissionAndCompletes() throws Exception {
        // `/nlocks` is not an alias and should give `unknown command`. Alex can use `stats` only
        // after gaining its permission.
        HostRun run = run(Keys.generate(), "", "join " + ALEX + "\n/nlock status\n/networklock doctor\n"
                + "as Alex /networklock status\nperm Alex networklock.command.stats\nas Alex /nlock stats\n"
                + "as Alex tab /networklock s\ntab /nlock st\n/nlocks\n");
        for (String line : List.of("console <- [NetworkLock] State: enforcing", "console <- [NetworkLock] OK   ip_forward is enabled",
                "Alex <- [NetworkLock] You do not have permission.", "completions: stats", "completions: status stats",
                "Alex <- [NetworkLock] signed connections: 0", "unknown command")) {
            assertTrue(run.out.contains(line), line + "\n" + run);
        }
        // Only the start of the platform line is fixed; what follows is not checked.
        assertTrue(run.find("console <- [NetworkLock] Platform: BungeeCord ") != null, run.toString());
    }
}
