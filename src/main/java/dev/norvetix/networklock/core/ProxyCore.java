/*
 * Holds the proxy-side state that every login passes through. start creates the config files and,
 * if needed, a key; reload then parses settings and messages into one Active snapshot kept in a
 * volatile field. Each login calls admit first, which counts the attempt for flood detection and
 * asks the per-address limiter for a decision, and only an ALLOWED result should lead to mint,
 * which signs a token for the chosen backend. A null snapshot means lockdown, and each method
 * reads the field once into a local, so a concurrent reload cannot mix old and new settings within
 * one call.
 */
package dev.norvetix.networklock.core;

import dev.norvetix.networklock.core.config.ConfigException;
import dev.norvetix.networklock.core.config.ConfigFiles;
import dev.norvetix.networklock.core.config.Messages;
import dev.norvetix.networklock.core.config.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

/**
 * Loader-independent proxy logic: signing, throttling and configuration.
 *
 * <p>This class is <b>fail closed</b>: if there is no loadable configuration it
 * enters lockdown and {@link #admit} refuses every login.
 */
public final class ProxyCore {

    /** What {@link #admit} tells the shell to do. */
    public enum Admission {
        /** Continue normal processing and emit a token. */
        ALLOWED,
        /** Address is over its limit — show the throttled message and disconnect. */
        LIMITED,
        /** Address is temporarily blocked — show the blocked message and disconnect. */
        BLOCKED,
        /** Refuse the login because the plugin is in lockdown. */
        LOCKDOWN
    }

    /** The loaded, consistent set of settings. Swapped atomically so a reload never half-applies. */
    private static final class Active {
        private final Settings.Proxy settings;
        private final Messages messages;
        /**
         * Built from the same settings in reload, so every successful reload starts with empty
         * per-address counts and no blocks.
         */
        private final ConnectionLimiter limiter;

        Active(Settings.Proxy settings, Messages messages, ConnectionLimiter limiter) {
            this.settings = settings;
            this.messages = messages;
            this.limiter = limiter;
        }

        Settings.Proxy settings() {
            return settings;
        }

        Messages messages() {
            return messages;
        }

        ConnectionLimiter limiter() {
            return limiter;
        }
    }

    private final Path dataDir;
    private final Log log;
    private final SecurityLog securityLog;
    /**
     * Supplies milliseconds; one reading per call is shared by the limiter and the security log.
     */
    private final LongSupplier clock;
    private final Map<String, String> env;

    /**
     * These counters live outside Active, so reloads and lockdown never reset them. LongAdder
     * takes concurrent increments cheaply and is summed only when stats are shown.
     */
    private final LongAdder minted = new LongAdder();
    /**
     * Server names already reported as unsignable, so each bad name is logged once. It is never
     * cleared and grows by one entry per distinct bad name.
     */
    private final Set<String> badTargets = ConcurrentHashMap.newKeySet();
    private final LongAdder limited = new LongAdder();
    private final LongAdder blocked = new LongAdder();
    private final LongAdder lockdownDenied = new LongAdder();
    private final LongAdder backendRejections = new LongAdder();

    /** Null while in lockdown. */
    private volatile Active active;
    /**
     * Gives status and doctor a reason before start has run; reload sets it to null once a
     * configuration loads.
     */
    private volatile String lockdownReason = "not started";

    /**
     * @param env environment passed to the configuration loader
     */
    public ProxyCore(Path dataDir, Log log, LongSupplier clock, Map<String, String> env) {
        this.dataDir = dataDir;
        this.log = log;
        // Wraps the same log, adding rate limiting for throttling events.
        this.securityLog = new SecurityLog(log);
        this.clock = clock;
        this.env = env;
    }

    /** Called once at enable. Loads configuration and arms the limiter. */
    public boolean start() {
        try {
            // Copy the config first so, if no key was provided, a fresh one can be
            // generated and written into it before anything tries to read it.
            Path configFile = ConfigFiles.ensure(dataDir, "proxy", "config.yml");
            // Both files must exist before reload reads them.
            ConfigFiles.ensure(dataDir, "proxy", "messages.yml");
            // When a key is generated, the operator is told to copy it to the backends, because
            // until they trust it they reject this proxy's tokens.
            if (ConfigFiles.generateProxyKeyIfUnset(configFile)) {
                log.warn("Generated a new proxy key in config.yml. Add this proxy's id and key to every"
                        + " backend's authentication.trusted-proxies list, then run /networklock reload there.");
            }
        } catch (IOException e) {
            // Being unable to create the files is treated like an invalid configuration: the core
            // locks down and start reports false.
            lockdown("cannot create configuration files: " + e.getMessage());
            return false;
        }
        // Start succeeds only if the first reload reports no problems.
        return reload().isEmpty();
    }

    /**
     * Re-reads configuration and messages. On success swaps in the new set; on
     * failure returns the problems and — if this is the first load — locks down.
     *
     * @return validation problems (empty on success)
     */
    public List<String> reload() {
        Settings.Proxy s;
        Messages m;
        try {
            // Both files are parsed before anything is assigned, so an error in messages.yml also
            // leaves the previous settings in force.
            s = Settings.Proxy.load(dataDir.resolve("config.yml"), env);
            m = Messages.load(dataDir.resolve("messages.yml"));
        } catch (ConfigException e) {
            for (String problem : e.problems()) {
                log.error("Configuration problem: " + problem);
            }
            // A non-null active means an earlier load succeeded, so only a failed first load locks
            // down.
            if (active == null) {
                lockdown("invalid configuration");
            }
            // On a failed hot reload the previous, validated configuration keeps running.
            return e.problems();
        }
        // One volatile write publishes settings, messages and a fresh limiter together, so no
        // reader sees a mix.
        active = new Active(s, m, new ConnectionLimiter(s.limiter()));
        // Clearing the reason goes with the non-null snapshot to mark the end of lockdown.
        lockdownReason = null;
        log.info("Proxy '" + s.networkId() + "' ready, key fingerprint " + s.keyFingerprint());
        return Collections.emptyList();
    }

    private void lockdown(String reason) {
        // A null snapshot is what makes admit refuse, mint return null and the other methods fall
        // back to defaults.
        active = null;
        lockdownReason = reason;
        log.error("LOCKDOWN: logins will be refused until this is fixed (" + reason + ")");
    }

    /**
     * Decides whether a login should proceed. Also records the attempt for flood
     * detection. Call before any signing work so throttled attempts are cheap.
     */
    public Admission admit(InetAddress address) {
        // The volatile field is read once, so the whole decision uses one snapshot even if a
        // reload runs meanwhile.
        Active a = active;
        if (a == null) {
            // Lockdown refusals are counted before any limiter work, since there is no limiter in
            // lockdown.
            lockdownDenied.increment();
            return Admission.LOCKDOWN;
        }
        long now = clock.getAsLong();
        // Every attempt counts toward the global flood check, including attempts later limited. A
        // true result only logs a warning; it does not change this address's decision.
        if (a.limiter().recordAttemptAndCheckFlood(now)) {
            log.warn("Connection flood: more than " + a.settings().limiter().floodThreshold()
                    + " login attempts in one second across all addresses");
        }
        // Uses the same timestamp as the flood check. The switch has no default, so a decision
        // constant it does not know fails loudly instead of being treated as allowed.
        Admission result = switch (a.limiter().check(address, now)) {
            case ALLOWED -> Admission.ALLOWED;
            case LIMITED -> Admission.LIMITED;
            case BLOCKED -> Admission.BLOCKED;
        };
        if (result != Admission.ALLOWED) {
            (result == Admission.LIMITED ? limited : blocked).increment();
            if (a.settings().logging().securityEvents()) {
                // The message is built inside a supplier, so once the security log is over its
                // burst the address is never formatted.
                boolean redact = a.settings().logging().redactAddresses();
                securityLog.event(() -> "Throttled login from "
                        + SecurityLog.address(address, redact) + " (" + result + ")", now);
            }
        }
        return result;
    }

    /** @return whether debug logging is on; {@code false} during lockdown */
    public boolean debug() {
        Active a = active;
        return a != null && a.settings().logging().debug();
    }

    /**
     * Builds the signed token for an authenticated player headed to {@code targetServer}.
     *
     * @return the token, or {@code null} if the server name cannot be signed or the
     *         core is in lockdown — either way the player must be stopped
     */
    public String mint(PlayerIdentity identity, String targetServer) {
        // Read once, as in admit.
        Active a = active;
        if (a == null) {
            return null;
        }
        // An unsignable name returns null, which the caller must treat as a refusal for this
        // player.
        if (!ForwardingToken.isValidTarget(targetServer)) {
            // Fail this one login and say so once per name.
            if (badTargets.add(String.valueOf(targetServer))) {
                log.error("Server name '" + SecurityLog.clean(String.valueOf(targetServer))
                        + "' cannot be signed (it must be 1 to 64 characters without control characters);"
                        + " rename it in the proxy config. Players are refused there.");
            }
            return null;
        }
        // Signs with the configured network id and key plus the current clock reading.
        String token = ForwardingToken.mint(a.settings().networkId(), a.settings().key(),
                targetServer, identity, clock.getAsLong());
        // Counted only after a token is produced; refused targets and lockdown are not counted.
        minted.increment();
        if (a.settings().logging().debug()) {
            // The player name goes through SecurityLog.clean; the target name has already passed
            // isValidTarget.
            log.info("Signed connection of " + SecurityLog.clean(identity.name()) + " to " + targetServer);
        }
        return token;
    }

    /**
     * If {@code plainReason} is a rejection produced by a NetworkLock backend, the
     * configured message for that reason; {@code null} for anyone else's kick.
     */
    public String translateBackendKick(String plainReason) {
        // Trimming stops surrounding whitespace from defeating the startsWith and endsWith checks,
        // and null stays null.
        Outcome.RejectCode code = Outcome.RejectCode.fromKickText(plainReason == null ? null : plainReason.trim());
        if (code == null) {
            return null;
        }
        backendRejections.increment();
        // Goes through messages(), so a kick arriving during lockdown still gets the default text
        // for its code.
        return messages().get(code.messageKey());
    }

    /** The loaded messages, or the defaults during lockdown. */
    public Messages messages() {
        Active a = active;
        // Never null: lockdown falls back to the defaults.
        return a == null ? Messages.defaults() : a.messages();
    }

    /** Whether the core is refusing logins. */
    public boolean inLockdown() {
        return active == null;
    }

    /** Whether update checks are enabled (and we are not in lockdown). */
    public boolean updatesEnabled() {
        Active a = active;
        return a != null && a.settings().updates().check();
    }

    /** Whether anonymous usage statistics are enabled. */
    public boolean metricsEnabled() {
        Active a = active;
        return a != null && a.settings().updates().metrics();
    }

    /**
     * The anonymous id for usage statistics, derived one-way from the proxy key.
     * {@code null} while in lockdown.
     */
    public String usageId() {
        Active a = active;
        // The id changes whenever the key changes. Hashing in the side string "proxy" as well
        // means the same key gives a different id when paired with a different part string.
        return a == null ? null : UsageStats.anonymousId(
                Collections.singletonList(a.settings().key()), "proxy");
    }

    /** Whether operators should be notified of updates on join. */
    public boolean notifyEnabled() {
        Active a = active;
        // Join notifications also require checks to be on, so turning checks off silences them.
        return a != null && a.settings().updates().check() && a.settings().updates().notifyOnJoin();
    }

    /** Human status lines for /networklock status. */
    public List<String> statusLines() {
        Active a = active;
        if (a == null) {
            // In lockdown there are no settings to report, only the reason.
            return Collections.singletonList("State: LOCKDOWN - logins refused (" + lockdownReason + ")");
        }
        // Passed to blocked, so the block count reflects this moment.
        long now = clock.getAsLong();
        List<String> out = new ArrayList<>();
        out.add("State: enforcing");
        out.add("Proxy id: " + a.settings().networkId());
        out.add("Key fingerprint: " + a.settings().keyFingerprint());
        out.add("Connection limit: " + (a.settings().limiter().enabled()
                ? a.settings().limiter().maxAttempts() + " per " + a.settings().limiter().windowSeconds() + "s"
                : "disabled"));
        out.add("Tracked addresses: " + a.limiter().tracked() + ", temporarily blocked: "
                + a.limiter().blocked(now));
        return out;
    }

    /** Counters for /networklock stats. */
    public List<String> statsLines() {
        // Totals since this core was constructed; reloads do not reset them.
        return Collections.unmodifiableList(Arrays.asList(
                "signed connections: " + minted.sum(),
                "throttled logins: " + limited.sum(),
                "blocked logins: " + blocked.sum(),
                "refused during lockdown: " + lockdownDenied.sum(),
                "backend rejections: " + backendRejections.sum()));
    }

    /** Information for /networklock proxies. */
    public List<String> proxiesLines() {
        Active a = active;
        if (a == null) {
            return Collections.singletonList("No configuration loaded (lockdown).");
        }
        return Collections.unmodifiableList(Arrays.asList(
                "This proxy: " + a.settings().networkId() + " (key fingerprint "
                        + a.settings().keyFingerprint() + ")",
                "Backends must list this id with a key of the same fingerprint."));
    }

    /** Non-destructive checks for /networklock doctor. */
    public List<String> doctorLines() {
        Active a = active;
        List<String> out = new ArrayList<>();
        if (a == null) {
            out.add("FAIL lockdown: " + lockdownReason);
            return out;
        }
        out.add("OK   configuration valid; key fingerprint " + a.settings().keyFingerprint());
        // Only the exact id "proxy-1" triggers this hint.
        if (a.settings().networkId().equals("proxy-1")) {
            out.add("INFO network.id is the default 'proxy-1'; give every proxy a distinct id when you run more than one");
        }
        if (!a.settings().limiter().enabled()) {
            out.add("WARN connection limiting is disabled");
        }
        // A full tracker means new addresses escape throttling, so it is reported even though the
        // configuration is valid.
        if (a.limiter().saturated()) {
            out.add("WARN address tracker is full; new addresses are not being throttled");
        }
        // Reads the file's permissions on disk each time the command runs.
        if (ConfigFiles.isWorldOrGroupReadable(dataDir.resolve("config.yml"))) {
            out.add("WARN config.yml (holds the proxy key) is readable by other users; run chmod 600 on it");
        }
        return out;
    }
}
