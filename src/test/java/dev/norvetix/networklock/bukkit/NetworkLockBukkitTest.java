/*
 * Tests of the Paper/Spigot side: NetworkLockBukkit as the stand-in host starts it, in paper mode
 * (PaperLoginListener) and spigot mode (LegacyLoginListener), one test per job. Logins carry tokens
 * minted the way the proxy's core mints them. The re-allow test drives both listeners directly on
 * API events, as the server would around another plug-in's NORMAL-priority handler.
 */
package dev.norvetix.networklock.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.mojang.authlib.GameProfile;

import dev.norvetix.networklock.HostRun;
import dev.norvetix.networklock.core.BackendCore;
import dev.norvetix.networklock.core.ForwardingToken;
import dev.norvetix.networklock.core.JulLog;
import dev.norvetix.networklock.core.Keys;
import dev.norvetix.networklock.core.PlayerIdentity;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A login is accepted only when the `networklock:` token in its line is signed with a key from
 * `config.yml`, names this server (`lobby`), matches every field of the line, is fresh and has not
 * been used before. Each failure shows up as a coded denial.
 */
class NetworkLockBukkitTest {

    /**
     * A fresh key for each test run; every config and token in the class uses it unless a test
     * generates another on purpose.
     */
    private static final String KEY = Keys.generate();
    /**
     * Every login shares this uuid, so Alex, Bob and Eve differ only by name and, for Bob,
     * address.
     */
    private static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    /**
     * The text form of the one property that `login` signs: name, value and signature joined by
     * colons.
     */
    private static final String SKIN = "textures:dGV4dA==:c2ln";
    private static final String CONFIG = "plugins/NetworkLock/config.yml";

    @TempDir
    Path dir;

    /** A login line as a proxy forwards it to server {@code target}, signed {@code age} ms ago. */
    private static String login(String name, String target, String key, long age) {
        // The identity repeats the name, uuid, address and property that the returned line
        // carries. The token then signs what the host will read, and any edit of the line text
        // breaks the MAC.
        PlayerIdentity player = new PlayerIdentity(ID, name, "203.0.113.7",
                List.of(new PlayerIdentity.Property("textures", "dGV4dA==", "c2ln")));
        // The token is stamped `age` ms in the past. An `age` of 60_000 is expected to be refused
        // as NL-03, and 0 to pass.
        return "login " + name + " " + ID + " 203.0.113.7 " + SKIN + " networklock:" + ForwardingToken.mint(
                "proxy-1", Keys.decode(key), target, player, System.currentTimeMillis() - age);
    }

    /**
     * The keys become a YAML flow list: one key gives `["k"]`, two give `["k1", "k2"]`. The proxy
     * id and server id match what `login` mints with.
     */
    private static String config(String... keys) {
        return "network:\n  server-id: lobby\nauthentication:\n  trusted-proxies:\n    - id: proxy-1\n"
                + "      keys: [\"" + String.join("\", \"", keys) + "\"]\n";
    }

    /** Writes a file of the server folder in one step, as an editor saving it would. */
    private void write(String file, String text) throws IOException {
        // The file path is relative to the temporary server folder, e.g.
        // `plugins/NetworkLock/config.yml`.
        Path target = dir.resolve(file);
        Files.createDirectories(target.getParent());
        // The text goes to a sibling such as `config.yml.tmp` and then moves over the target
        // atomically. A host reloading meanwhile reads the old file or the new one, never a
        // half-written one.
        Path temp = Files.writeString(target.resolveSibling(target.getFileName() + ".tmp"), text);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Output lines with kick texts cut down to the player and the code. */
    private static List<String> codes(HostRun run) {
        // Drops the first output line, then turns `denied Alex: <kick text> [NL-02]` into `denied
        // Alex [NL-02]`. Lines without a code, such as `allowed ...`, pass unchanged.
        return run.out.stream().skip(1).map(l -> l.replaceAll("^(denied \\S+):.*(\\[NL-\\d+])$", "$1 $2"))
                .collect(Collectors.toList());
    }

    /**
     * Each test so marked runs once per listener mode.
     */
    @ParameterizedTest
    @ValueSource(strings = {"paper", "spigot"})
    void firstStartLocksDown(String mode) throws Exception {
        // Without a config the first start writes the template and locks down. Alex's signed login
        // and Bob's unsigned one both get NL-05.
        HostRun run = HostRun.run(mode, dir, login("Alex", "lobby", KEY, 0) + "\nlogin Bob " + ID + " 203.0.113.8\n");
        assertTrue(Files.isRegularFile(dir.resolve(CONFIG)));
        assertTrue(run.log.contains("LOCKDOWN") && run.log.contains("network.server-id")
                && run.log.contains("trusted-proxies"), run::toString);
        assertEquals(List.of("denied Alex [NL-05]", "denied Bob [NL-05]"), codes(run), run::toString);
    }

    @ParameterizedTest
    @ValueSource(strings = {"paper", "spigot"})
    void checksEveryLogin(String mode) throws Exception {
        // Accepts logins from proxy-1 signed with `KEY` only.
        write(CONFIG, config(KEY));
        // The same token string is sent twice, so the second use is a replay.
        String good = login("Alex", "lobby", KEY, 0);
        // Script order maps one to one onto the expected list: accepted, the info line, replay
        // NL-04, no token NL-01, then NL-02 for each of these: wrong target, altered property
        // value, changed name, unknown key. Last comes NL-03 for a token a minute old.
        HostRun run = HostRun.run(mode, dir, String.join("\n", good, "info Alex", good,
                "login Bob " + ID + " 203.0.113.7 " + SKIN,
                login("Alex", "survival", KEY, 0),
                login("Alex", "lobby", KEY, 0).replace("dGV4dA==", "Zm9yZ2Vk"),
                login("Alex", "lobby", KEY, 0).replace("login Alex", "login Eve"),
                login("Alex", "lobby", Keys.generate(), 0),
                login("Alex", "lobby", KEY, 60_000)));
        // `info Alex` shows only the skin property: the token the login carried is no longer among
        // the player's properties.
        assertEquals(List.of("allowed Alex properties: " + SKIN, "Alex properties: " + SKIN,
                "denied Alex [NL-04]", "denied Bob [NL-01]", "denied Alex [NL-02]", "denied Alex [NL-02]",
                "denied Eve [NL-02]", "denied Alex [NL-02]", "denied Alex [NL-03]"), codes(run), run::toString);
    }

    @Test
    void reloadAppliesEditsAndKeepsSettingsOnBrokenOnes() throws Exception {
        // The first start writes the template (lockdown); the operator then edits it twice.
        HostRun run = HostRun.start("paper", dir);
        // Waits until startup has finished, so the first start has written its template before
        // this test overwrites it.
        run.await("started");
        // Also replaces the kick text for failed authentication, to show that reload picks up
        // message edits.
        write(CONFIG, config(KEY) + "messages:\n  authentication-failed: \"<red>Use the lobby\"\n");
        // The trailing empty element ends the script with a newline, so the host reads its last
        // line.
        run.send(String.join("\n", "/networklock reload", login("Alex", "lobby", KEY, 0),
                "login Bob " + ID + " 203.0.113.8", ""));
        // Waits for Bob's denial so the first reload has taken effect before the config is broken.
        run.await("denied Bob");
        // An invalid key makes the next reload fail, while the settings loaded before stay in
        // force.
        write(CONFIG, config("not-a-key"));
        run.send(String.join("\n", "/networklock reload", login("Alex", "lobby", KEY, 0), "")).finish();
        List<String> out = run.out;
        // After the startup line come the reload notice, Alex accepted, and Bob denied with the
        // edited text in place of a coded message. Then comes the failure notice for the broken
        // reload.
        assertEquals(List.of("console <- [NetworkLock] Configuration reloaded.", "allowed Alex properties: " + SKIN,
                "denied Bob: Use the lobby",
                "console <- [NetworkLock] Reload failed; the previous configuration is still active:"),
                out.subList(1, 5), run::toString);
        // The line after the failure notice names the `keys` problem.
        assertTrue(out.get(5).contains("keys"), run::toString);
        // The last login still passes under the keys from the first reload.
        assertEquals("allowed Alex properties: " + SKIN, out.get(out.size() - 1), run::toString);
    }

    @Test
    void adminCommands() throws Exception {
        // A second key for proxy-1, so `status`/`proxies` list two fingerprints and `doctor`
        // reports two keys.
        String oldKey = Keys.generate();
        write(CONFIG, config(KEY, oldKey));
        // An empty `server-ip` with port 25570 is expected to give the all-interfaces warning
        // naming that port.
        write("server.properties", "server-ip=\nserver-port=25570\n");
        // BungeeCord forwarding and Velocity forwarding both on is expected to give a doctor FAIL.
        write("spigot.yml", "settings:\n  bungeecord: true\n");
        write("config/paper-global.yml", "proxies:\n  velocity:\n    enabled: true\n");
        // `--newest 9.9.9` makes the update check answer 9.9.9 instead of hitting the closed port.
        // `sleep 1000` gives the check time to run before `/networklock version`.
        HostRun run = HostRun.run("paper", dir, String.join("\n", login("Alex", "lobby", KEY, 0),
                "login Bob " + ID + " 203.0.113.8", "/networklock status", "/networklock stats", "/nlock proxies",
                "/networklock doctor", "as Alex /networklock stats", "as Alex tab /networklock s",
                "perm Alex networklock.command.stats", "as Alex tab /networklock s", "tab /nlock s",
                "sleep 1000", "/networklock version"), "--newest", "9.9.9");
        // The output is joined with newlines so a pattern can pin a whole line. `\ncompletions:\n`
        // is Alex's empty completion list before he holds any command permission.
        String out = String.join("\n", run.out);
        // Fingerprints are listed in the order the keys appear in the config.
        String fingerprints = "proxy-1 - key fingerprints [" + Keys.fingerprint(Keys.decode(KEY)) + ", "
                + Keys.fingerprint(Keys.decode(oldKey)) + "]";
        // After the stats permission, Alex completes only `stats`, while the console completes
        // `status stats`.
        for (String line : List.of("State: enforcing", "] ok: 1", "] missing: 1", fingerprints,
                "FAIL both spigot.yml settings.bungeecord and Velocity forwarding",
                "WARN server listens on all interfaces; firewall port 25570", "INFO proxy 'proxy-1' has 2 keys",
                "Alex <- [NetworkLock] You do not have permission.", "\ncompletions:\n", "completions: stats\n",
                "completions: status stats\n", "console <- Version: OUTDATED (newest: 9.9.9)")) {
            assertTrue(out.contains(line), () -> line + " missing in\n" + run);
        }
    }

    @Test
    void disableWarnsButStopDoesNot() throws Exception {
        write(CONFIG, config(KEY));
        String warning = "no longer rejects direct or forged logins";
        // Disabling the plug-in alone logs a warning that logins are no longer checked.
        assertTrue(HostRun.run("spigot", dir, "disable\n").log.contains(warning));
        // A full server stop logs no such warning.
        assertFalse(HostRun.run("spigot", dir, "stop\n").log.contains(warning));
    }

    @Test
    void reallowedLoginIsDeniedAgain() throws Exception {
        write(CONFIG, config(KEY));
        // The core runs in this process on the test's folder, outside any host.
        Logger log = Logger.getLogger("NetworkLock");
        BackendCore core = new BackendCore(dir.resolve("plugins/NetworkLock"), new JulLog(log),
                System::currentTimeMillis, Map.of());
        core.start();
        InetAddress address = InetAddress.getByName("203.0.113.7");

        PaperLoginListener paper = new PaperLoginListener(core, log);
        // The profile carries no properties, so there is no token and `verify` expects NL-01.
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent("Alex", address, address, ID, false,
                new Profile(), "lobby");
        // `verify` decides and `enforce` reapplies the decision. Setting ALLOWED in between plays
        // another plug-in's NORMAL-priority handler, and `enforce` must turn it back to
        // KICK_OTHER.
        paper.verify(pre);
        pre.setLoginResult(AsyncPlayerPreLoginEvent.Result.ALLOWED);
        paper.enforce(pre);
        assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, pre.getLoginResult());
        assertTrue(pre.getKickMessage().endsWith("[NL-01]"), pre.getKickMessage());

        LegacyLoginListener legacy = new LegacyLoginListener(core, log);
        // The same sequence for the legacy listener, on a player with no token.
        PlayerLoginEvent login = new PlayerLoginEvent(new Joining(), "lobby", address);
        legacy.verify(login);
        login.setResult(PlayerLoginEvent.Result.ALLOWED);
        legacy.enforce(login);
        assertEquals(PlayerLoginEvent.Result.KICK_OTHER, login.getResult());
        assertTrue(login.getKickMessage().endsWith("[NL-01]"), login.getKickMessage());
    }

    /** A Paper profile without properties. */
    private static final class Profile implements PlayerProfile {
        @Override
        public Set<ProfileProperty> getProperties() {
            // A new empty set on every call: no properties, so no forwarding token.
            return new HashSet<>();
        }

        @Override
        public boolean removeProperty(String property) {
            return false;
        }
    }

    /** A joining player whose runtime class has getProfile(), as on Spigot. */
    public static final class Joining implements Player {
        public GameProfile getProfile() {
            // The same uuid and name as the pre-login event above.
            return new GameProfile(ID, "Alex");
        }

        @Override
        public UUID getUniqueId() {
            return ID;
        }

        @Override
        public String getName() {
            return "Alex";
        }

        @Override
        public PlayerProfile getPlayerProfile() {
            return new Profile();
        }

        @Override
        public boolean hasPermission(String name) {
            // Holds no permissions.
            return false;
        }

        /**
         * Messages are discarded.
         */
        @Override
        public void sendMessage(String message) {
        }
    }
}
