/*
 * Tests of NetworkLockVelocity as the stand-in Velocity proxy starts it (stubs/, hosts/velocity):
 * built from velocity-plugin.json through Guice and sent the proxy's login, connect, kick and
 * command events. One test for each job of the Velocity issue.
 */
package dev.norvetix.networklock.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norvetix.networklock.HostRun;
import dev.norvetix.networklock.core.ForwardingToken;
import dev.norvetix.networklock.core.Keys;
import dev.norvetix.networklock.core.PlayerIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkLockVelocityTest {

    /**
     * A host script line that joins Alex as name, UUID, address and one property written as
     * name:value:signature; the trailing newline lets tests repeat it or append further commands.
     */
    private static final String ALEX = "join Alex 0f8fad5b-d9cb-469f-a165-70867728950e 203.0.113.7 textures:dGV4dA==:c2ln\n";
    /**
     * Captures the quoted base64 text, at least 40 characters long, that follows "key: " in
     * config.yml as group 1.
     */
    private static final Pattern KEY = Pattern.compile("key: \"([A-Za-z0-9+/=]{40,})\"");

    @TempDir
    Path dir;

    private Path config() {
        return dir.resolve("plugins/networklock/config.yml");
    }

    /** The bundled proxy config with {@code from -> to} replacements, written before the start. */
    private void config(String... replacements) throws IOException {
        // The text comes from the test classpath copy of the bundled proxy config, so every test
        // starts from the shipped defaults.
        String text;
        try (InputStream in = NetworkLockVelocityTest.class.getResourceAsStream("/defaults/proxy/config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Arguments are taken as from/to pairs, so an odd count throws on the missing partner.
        // Each replace is literal, hits every occurrence and runs in order, so a later pair sees
        // the result of the earlier ones.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // The plugins/networklock folder does not exist yet in a fresh temp dir, and writeString
        // would fail without it.
        Files.createDirectories(config().getParent());
        Files.writeString(config(), text);
    }

    private void velocityToml(String forwarding) throws IOException {
        // Sets the forwarding mode and registers the backends lobby and survival, which the
        // connect and kick scripts name as targets.
        Files.writeString(dir.resolve("velocity.toml"), "player-info-forwarding-mode = \"" + forwarding + "\"\n\n"
                + "[servers]\nlobby = \"127.0.0.1:30066\"\nsurvival = \"127.0.0.1:30067\"\ntry = [\n  \"lobby\"\n]\n");
    }

    private String key() throws IOException {
        // Gives null when config.yml holds no key line; callers pass the result straight to
        // Keys.decode.
        Matcher m = KEY.matcher(Files.readString(config()));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Runs {@code before} until the host prints a line starting with {@code seen}, rewrites
     * config.yml with {@code edit} while the proxy runs, then runs {@code after}.
     */
    private HostRun runEditing(String before, String seen, UnaryOperator<String> edit, String after) throws Exception {
        // start only launches the host; await blocks until the line appears, so the edit happens
        // between the two script halves while the proxy runs, and finish ends the run.
        HostRun run = HostRun.start("velocity", dir).send(before);
        run.await(seen);
        Files.writeString(config(), edit.apply(Files.readString(config())));
        return run.send(after).finish();
    }

    @Test
    void firstStartWritesFilesAndKeyAndBadConfigLocksDownUntilFixed() throws Exception {
        // An empty script only starts and stops the proxy, which is enough for it to write
        // messages.yml, config.yml and its key.
        HostRun first = HostRun.run("velocity", dir, "");
        assertTrue(Files.exists(dir.resolve("plugins/networklock/messages.yml")));
        String key = key();
        assertTrue(first.log.contains("Proxy 'proxy-1' ready, key fingerprint " + Keys.fingerprint(Keys.decode(key))),
                first.toString());

        // Quoting max-attempts makes it a string, and a /33 prefix is longer than IPv4's 32 bits,
        // so the proxy starts with an invalid config and must lock down. The edit below restores
        // 10 and sets a valid /8 before the reload.
        config("max-attempts: 10", "max-attempts: \"10\"", "exempt: []", "exempt: [\"10.0.0.0/33\"]");
        HostRun run = runEditing(ALEX, "denied Alex", text -> text.replace("\"10\"", "10").replace("/33", "/8"),
                "/networklock reload\n" + ALEX);
        assertTrue(run.log.contains("'protection.connection-limit.max-attempts'") && run.log.contains("10.0.0.0/33"),
                run.log);
        assertTrue(run.log.contains("LOCKDOWN"), run.log);
        // Index 0 of out is the host's start line, so entries 1 to 3 are the refused join under
        // lockdown, the reload reply and the join that the repaired config then allows.
        assertEquals(List.of("denied Alex: Unable to establish a secure connection. Please try again later.",
                "console <- [NetworkLock] Configuration reloaded.", "joined Alex"), run.out.subList(1, 4));
    }

    @Test
    void joinIsLimitedThenBlockedExceptFromExemptAddresses() throws Exception {
        config("max-attempts: 10", "max-attempts: 1", "violations-before-block: 5", "violations-before-block: 2",
                "exempt: []", "exempt: [\"198.51.100.0/24\"]");
        String exempt = "join Bob 1f8fad5b-d9cb-469f-a165-70867728950e 198.51.100.5\n";
        HostRun run = HostRun.run("velocity", dir, ALEX.repeat(4) + exempt.repeat(4));
        assertEquals(List.of("joined Alex",
                "denied Alex: Too many connection attempts. Please wait a moment.",
                "denied Alex: Connection temporarily restricted.",
                "denied Alex: Connection temporarily restricted.",
                "joined Bob", "joined Bob", "joined Bob", "joined Bob"), run.out.subList(1, 9), run.toString());
    }

    @Test
    void connectForwardsTokenSignedForTargetAndThenStripsIt() throws Exception {
        velocityToml("modern");
        HostRun run = HostRun.run("velocity", dir, ALEX + "connect Alex lobby\ninfo Alex\n");
        // The forward line is split on spaces into the word forward, name, UUID, address, the
        // property and the token.
        List<String> forward = Arrays.asList(run.find("forward ").split(" "));
        assertEquals(List.of("forward", "Alex", "0f8fad5b-d9cb-469f-a165-70867728950e", "203.0.113.7",
                "textures:dGV4dA==:c2ln"), forward.subList(0, 5), run.toString());
        // Exactly six fields means the token is the last field and nothing else was added.
        assertEquals(6, forward.size());
        assertTrue(forward.get(5).startsWith("networklock:"));
        // The info after connect still lists only the textures property, so the token was taken
        // off the player's own properties after forwarding.
        assertEquals("Alex properties: textures:dGV4dA==:c2ln", run.find("Alex properties"));

        // What a backend checks on the login line: the target and the MAC over the identity it sees.
        ForwardingToken.Parsed token = ForwardingToken.parse(forward.get(5).substring("networklock:".length()));
        assertEquals("proxy-1", token.proxyId());
        assertEquals("lobby", token.target());
        PlayerIdentity identity = new PlayerIdentity(UUID.fromString(forward.get(2)), "Alex", "203.0.113.7",
                List.of(new PlayerIdentity.Property("textures", "dGV4dA==", "c2ln")));
        // The MAC is checked with the key the proxy wrote to config.yml. Dropping the properties
        // in the second identity must break the match, which shows the MAC covers the skin data
        // and not just name, UUID and address.
        assertTrue(ForwardingToken.macMatches(token, List.of(Keys.decode(key())), identity));
        PlayerIdentity otherSkin = new PlayerIdentity(identity.uuid(), "Alex", "203.0.113.7", List.of());
        assertFalse(ForwardingToken.macMatches(token, List.of(Keys.decode(key())), otherSkin));
    }

    @Test
    void kickShowsConfiguredTextForCodedRejectionsKeepsOthersAndStripsToken() throws Exception {
        velocityToml("modern");
        // The script covers a successful connect to lobby, a failed connect to survival, a kick
        // from survival whose reason carries the [NL-04] code, and a plain kick from lobby.
        HostRun run = HostRun.run("velocity", dir, ALEX + "connect Alex lobby\nconnect Alex survival fail\n"
                + "kick Alex survival Unable to verify your connection. Please join through the network. [NL-04]\n"
                + "info Alex\nkick Alex lobby Server closed\n");
        assertTrue(run.find("forward ").contains("networklock:"), run.toString());
        // The coded reason is replaced by the configured text, while the uncoded "Server closed"
        // reaches the player unchanged.
        assertEquals(List.of("kicked Alex: Connection authentication failed.", "kicked Alex: Server closed"),
                run.grep("kicked "), run.toString());
        assertEquals("Alex properties: textures:dGV4dA==:c2ln", run.find("Alex properties"));
    }

    @Test
    void newerReleaseIsAnnouncedToNotifyPlayersAndShownByAbout() throws Exception {
        // Only Alex gets networklock.notify, and he gets it before joining, so the update notice
        // must reach Alex and never Bob.
        String script = "perm Alex networklock.notify\nsleep 700\n" + ALEX
                + "join Bob 1f8fad5b-d9cb-469f-a165-70867728950e 203.0.113.8\n/networklock about\n";
        HostRun run = HostRun.run("velocity", dir, script, "--newest", "99.0");
        // The plug-in's own version is read from the host's first output line, so the second run
        // can report exactly that version as newest.
        String version = run.out.get(0).substring("started velocity NetworkLock ".length());
        assertEquals(List.of("Alex <- A new NetworkLock version is available!", "Alex <- Current: " + version + " New: 99.0",
                "Alex <- Download: https://releases.example/networklock/latest"), run.grep("Alex <- "), run.toString());
        assertTrue(run.out.contains("console <- Version: OUTDATED (newest: 99.0)"), run.toString());
        assertTrue(run.grep("Bob <-").isEmpty());

        // The same script with the current version as newest must report LATEST and send Alex no
        // notice.
        HostRun same = HostRun.run("velocity", dir, script, "--newest", version);
        assertTrue(same.out.contains("console <- Version: LATEST"), same.toString());
        assertTrue(same.grep("Alex <-").isEmpty(), same.toString());
    }

    @Test
    void adminCommandAnswersConsolePlayersAliasAndCompletion() throws Exception {
        // Legacy forwarding makes doctor print the legacy line expected below.
        velocityToml("legacy");
        String script = "/networklock\n/networklock help\n/networklock version\n/networklock about\n"
                + "/networklock status\n/networklock stats\n/networklock proxies\n/networklock doctor\n"
                + "/networklock nonsense\n/nlock status\ntab /networklock st\n" + ALEX
                + "as Alex /networklock status\nas Alex tab /networklock\nperm Alex networklock.command.stats\n"
                + "as Alex tab /nlock\nas Alex /nlock stats\n";
        // The edit waits until Alex's stats reply appears, then makes max-attempts the word ten.
        // The reload after it must fail and leave the old config active.
        HostRun run = runEditing(script, "Alex <- [NetworkLock] signed connections:",
                text -> text.replace("max-attempts: 10", "max-attempts: ten"), "/networklock reload\n/networklock status\n");
        List<String> help = run.grep("/networklock help - this list");
        assertEquals(2, help.size(), run.toString());
        assertEquals(2, run.grep("console <- Version: not checked").size());
        String fingerprint = Keys.fingerprint(Keys.decode(key()));
        // From the console, "st" completes to status and stats. Alex without permissions is
        // refused status and gets no completions. After networklock.command.stats is granted, the
        // /nlock alias both completes and runs stats.
        List<String> expected = new ArrayList<>(List.of("console <- [NetworkLock] Platform: Velocity stand-in",
                "console <- [NetworkLock] signed connections: 0",
                "console <- [NetworkLock] This proxy: proxy-1 (key fingerprint " + fingerprint + ")",
                "console <- [NetworkLock] OK   forwarding mode: legacy (NetworkLock signs each connection;"
                        + " use modern for 1.13+ backends where possible)",
                "console <- [NetworkLock] Unknown command. Use /networklock help.",
                "completions: status stats", "Alex <- [NetworkLock] You do not have permission.",
                "completions:", "completions: stats", "Alex <- [NetworkLock] signed connections: 0",
                "console <- [NetworkLock] Reload failed, the old config is still active. Check the console."));
        for (String line : expected) {
            assertTrue(run.out.contains(line), line + "\n" + run);
        }
        // The reload failure must name the bad max-attempts key somewhere in the output.
        assertFalse(run.grep("max-attempts").isEmpty(), run.toString());
        List<String> states = run.grep("console <- [NetworkLock] State: ");
        // The two console status commands before the edit give the first two State lines. Exactly
        // one follows the failed reload, and it still reads enforcing because the old config
        // stayed in force.
        assertEquals(List.of("console <- [NetworkLock] State: enforcing"), states.subList(2, states.size()));
    }
}
