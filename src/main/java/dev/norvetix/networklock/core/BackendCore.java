/*
 * Decides whether each backend login carries a valid proxy-signed forwarding token. start makes
 * sure the config file exists and calls reload, which publishes an immutable Active holding the
 * settings and the replay cache through one volatile field. verify and the reporting methods read
 * that field once into a local, so a single call sees one consistent configuration even if a
 * reload runs meanwhile. decide runs its checks in a fixed order and returns a Decision, and
 * verify counts the resulting Outcome and logs denials. Logins are blocked by either a null Active
 * (lockdown or a failed first load) or a non-null platformProblem set by blockPlatform.
 */
package dev.norvetix.networklock.core;

import dev.norvetix.networklock.core.config.ConfigException;
import dev.norvetix.networklock.core.config.ConfigFiles;
import dev.norvetix.networklock.core.config.Settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

/**
 * Backend decision engine. Invalid or missing configuration never lets a login through. Every
 * decision increments one counter; denials are written to the security log.
 */
public final class BackendCore {

    /** The immutable result of one configuration load. */
    private static final class Active {
        private final Settings.Backend settings;
        /**
         * The same cache object is handed from one Active to the next on reload, so nonces already
         * used stay remembered across reloads.
         */
        private final NonceCache nonces;

        Active(Settings.Backend settings, NonceCache nonces) {
            this.settings = settings;
            this.nonces = nonces;
        }

        Settings.Backend settings() {
            return settings;
        }

        NonceCache nonces() {
            return nonces;
        }
    }

    private final Path dataDir;
    private final Log log;
    private final SecurityLog securityLog;
    private final LongSupplier clock;
    private final Map<String, String> env;

    /**
     * Null means lockdown. It is replaced as a whole, never modified, so readers never see new
     * settings paired with an old cache.
     */
    private volatile Active active;
    /**
     * Reported while active is null; the initial value explains a lockdown before start has run.
     */
    private volatile String lockdownReason = "not started";
    /**
     * Set only by blockPlatform; reload does not touch it, so it keeps blocking logins even after
     * a successful reload.
     */
    private volatile String platformProblem;

    /**
     * One counter per Outcome, all created in the constructor, so get never returns null; the map
     * is not modified afterwards and LongAdder takes concurrent increments.
     */
    private final Map<Outcome, LongAdder> outcomes = new EnumMap<>(Outcome.class);
    /** Largest clock lead a proxy has shown, for the doctor. */
    private final AtomicLong maxObservedSkew = new AtomicLong();

    /**
     * Clock reading at construction, used only for the uptime line.
     */
    private final long startedAt;

    public BackendCore(Path dataDir, Log log, LongSupplier clock, Map<String, String> env) {
        this.dataDir = dataDir;
        this.log = log;
        this.securityLog = new SecurityLog(log);
        this.clock = clock;
        this.env = env;
        for (Outcome o : Outcome.values()) {
            outcomes.put(o, new LongAdder());
        }
        this.startedAt = clock.getAsLong();
    }

    /** Creates the template, then loads it. False means the server should not start. */
    public boolean start() {
        try {
            // Writes the config template when the file does not yet exist, so reload always has a
            // file to read.
            ConfigFiles.ensure(dataDir, "backend", "config.yml");
        } catch (IOException e) {
            lockdown("cannot create config.yml: " + e.getMessage());
            return false;
        }
        // The server may start only when reload reports no problems.
        return reload().isEmpty();
    }

    /**
     * Re-reads the config. On failure the previous settings (and replay cache) stay active.
     * Lockdown only happens when there was nothing to keep.
     *
     * @return the problems found, so the command can show them; empty on success
     */
    public List<String> reload() {
        Settings.Backend s;
        try {
            s = Settings.Backend.load(dataDir.resolve("config.yml"), env);
        } catch (ConfigException e) {
            for (String p : e.problems()) {
                log.error("Configuration problem: " + p);
            }
            // Lockdown only when nothing was loaded before; a bad edit on a running server keeps
            // the old settings and cache in force.
            if (active == null) {
                lockdown("invalid configuration");
            }
            return e.problems();
        }
        Active previous = this.active;
        // The first load creates a cache sized from replayCacheMax; later loads reuse the old one,
        // and capacity is set again so a changed limit also applies to the reused cache.
        NonceCache cache = previous != null ? previous.nonces() : new NonceCache(s.replayCacheMax());
        cache.capacity(s.replayCacheMax());
        this.active = new Active(s, cache);
        // Clears the reason left by a failed first load; platformProblem is separate and stays.
        this.lockdownReason = null;
        for (String w : s.warnings()) {
            log.warn(w);
        }
        return Collections.emptyList();
    }

    /** Enters lockdown. Every login is denied until a reload succeeds. */
    public void lockdown(String reason) {
        // Dropping Active also discards the replay cache, so the next successful reload starts
        // with an empty one.
        this.active = null;
        this.lockdownReason = reason;
        log.error("LOCKDOWN: every login will be denied until this is fixed (" + reason + ")");
    }

    /** Enters lockdown for a platform condition. */
    public void blockPlatform(String reason) {
        this.platformProblem = reason;
        log.error("LOCKDOWN: every login will be denied (" + reason + ")");
    }

    /** Decides one login attempt. Records the outcome and writes the security line. */
    public Outcome verify(PlayerIdentity identity, List<String> tokens) {
        Decision decision;
        try {
            // Any RuntimeException in the checks becomes INTERNAL_ERROR, so a failure always ends
            // in a denial rather than an acceptance.
            decision = decide(identity, tokens);
        } catch (RuntimeException e) {
            // Only the exception class is logged; the message could contain token data.
            log.error("Internal error while verifying a login (denied): " + e.getClass().getName());
            decision = new Decision(Outcome.INTERNAL_ERROR, "internal error, see the line above");
        }

        Outcome outcome = decision.outcome();
        // Exactly one counter is incremented per call, whatever the outcome.
        outcomes.get(outcome).increment();

        Active a = this.active;
        // Without configuration there are no logging settings, so addresses are not redacted and
        // the denial below is always logged.
        boolean redact = a != null && a.settings().logging().redactAddresses();

        if (outcome == Outcome.OK) {
            if (a != null && a.settings().logging().debug()) {
                log.info("Accepted " + SecurityLog.clean(identity.name()) + " (" + identity.uuid()
                        + ") properties=" + identity.properties().stream()
                        .map(PlayerIdentity.Property::name).collect(Collectors.toList()));
            }
        } else if (a == null || a.settings().logging().securityEvents()) {
            // decision is assigned in both try and catch, so it is not effectively final; this
            // copy lets the lambda capture it.
            Decision d = decision;
            securityLog.event(() -> "Denied login"
                            + " name=" + SecurityLog.clean(identity.name())
                            + " uuid=" + identity.uuid()
                            + " address=" + SecurityLog.address(identity.address(), redact)
                            + " reason=" + d.outcome() + ": " + d.detail(),
                    clock.getAsLong());
        }
        return outcome;
    }

    private Decision decide(PlayerIdentity identity, List<String> tokens) {
        Active a = this.active;
        // Either lockdown source denies before any token data is read.
        if (inLockdown(a)) {
            return new Decision(Outcome.LOCKDOWN,
                    "this server is in lockdown (" + lockdownText() + ")"
                            + ". Fix config.yml and run /networklock reload");
        }
        if (tokens.isEmpty()) {
            return new Decision(Outcome.MISSING, "no NetworkLock signature. The player did not come through"
                    + " a proxy running NetworkLock, or player forwarding is off on the proxy or this server");
        }
        // Exactly one token is the only accepted form; more than one cannot be reconciled.
        if (tokens.size() > 1) {
            return new Decision(Outcome.MULTIPLE, "more than one signature in the profile");
        }

        ForwardingToken.Parsed t;
        try {
            // Any parse failure maps to MALFORMED, keeping bad input apart from INTERNAL_ERROR.
            t = ForwardingToken.parse(tokens.get(0));
        } catch (RuntimeException e) {
            return new Decision(Outcome.MALFORMED, "the signature could not be read");
        }

        Settings.TrustedProxy proxy = a.settings().proxies().get(t.proxyId());
        if (proxy == null) {
            return new Decision(Outcome.UNKNOWN_PROXY,
                    "signed by proxy '" + t.proxyId() + "', which is not in authentication.trusted-proxies");
        }
        // macMatches receives the proxy's whole key list, which can hold several keys during
        // rotation (doctorLines reports such proxies).
        if (!ForwardingToken.macMatches(t, proxy.keys(), identity)) {
            return new Decision(Outcome.BAD_SIGNATURE,
                    "the signature does not match the key set for proxy '" + t.proxyId() + "'. "
                            + "Copy security.key from that proxy again and compare /networklock proxies on both sides");
        }
        // The target is compared only after the MAC check, so WRONG_TARGET is reported only for a
        // token that verified.
        if (!t.target().equals(a.settings().serverId())) {
            return new Decision(Outcome.WRONG_TARGET, "signed for server '" + t.target()
                    + "', but this server's network.server-id is '" + a.settings().serverId()
                    + "'. They must match the server name in the proxy config");
        }

        long now = clock.getAsLong();
        long age = now - t.issuedAtMillis();
        // Only future-dated tokens raise the peak, since -age is positive when issuedAt is ahead
        // of now; it is recorded before the limits, so a token denied as NOT_YET_VALID still shows
        // in the doctor.
        maxObservedSkew.accumulateAndGet(Math.max(0, -age), Math::max);
        // With max age 30000 ms and skew 5000 ms: age 31000 gives EXPIRED, a token issued 6000 ms
        // ahead gives age -6000 and NOT_YET_VALID, and age -2000 passes both checks.
        if (age > a.settings().maxAgeMillis()) {
            return new Decision(Outcome.EXPIRED, "the signature is " + (age / 1000) + "s old (limit "
                    + (a.settings().maxAgeMillis() / 1000) + "s). Check that the server clocks are in sync");
        }
        if (-age > a.settings().skewMillis()) {
            return new Decision(Outcome.NOT_YET_VALID, "the proxy's clock is " + (-age / 1000)
                    + "s ahead of this server. Sync the server clocks");
        }

        // The nonce is consumed only here, after every other check, so a token denied earlier
        // never takes a cache slot; with the numbers above retention is 35000 ms.
        long retention = a.settings().maxAgeMillis() + a.settings().skewMillis();
        NonceCache.Result result = a.nonces().use(t.nonce(), t.issuedAtMillis(), now, retention);
        switch (result) {
            case FRESH:
                return new Decision(Outcome.OK, "");
            case REPLAY:
                return new Decision(Outcome.REPLAYED, "this signature was already used once");
            case FULL:
                return new Decision(Outcome.REPLAY_CACHE_FULL,
                        "the replay cache is full; raise authentication.replay-cache-max-entries");
            default:
                // Reached only if NonceCache.Result gains a value not handled above.
                throw new IllegalStateException(String.valueOf(result));
        }
    }

    /** Kick text for a denial, honouring any configured override. */
    public String kickText(Outcome outcome) {
        Active a = this.active;
        // The override is looked up by the outcome's message key; with no configuration the
        // built-in backend message is used.
        String override = a == null ? null : a.settings().kickMessages().get(outcome.code().messageKey());
        return override != null ? override : outcome.code().backendMessage();
    }

    /** Message text, honouring overrides. */
    public String text(String key) {
        Active a = this.active;
        String override = a == null ? null : a.settings().kickMessages().get(key);
        // Commands.builtIn returns the key itself for an unknown key, so this never returns null.
        return override != null ? override : Commands.builtIn(key);
    }

    public boolean updatesEnabled() {
        Active a = this.active;
        // With no configuration loaded, update checks and metrics both report off.
        return a != null && a.settings().updates().check();
    }

    public boolean metricsEnabled() {
        Active a = this.active;
        return a != null && a.settings().updates().metrics();
    }

    /** The anonymous metrics id, or null when nothing is loaded. */
    public String usageId() {
        Active a = this.active;
        if (a == null) {
            return null;
        }
        // One id for the whole server, derived from every configured key (in proxy id order)
        // and the server id.
        List<byte[]> keys = new ArrayList<>();
        // Sorting by proxy id makes the id independent of map iteration order; each proxy's keys
        // are added in their list order.
        a.settings().proxies().keySet().stream().sorted().forEach(
                id -> keys.addAll(a.settings().proxies().get(id).keys()));
        return UsageStats.anonymousId(keys, "server", a.settings().serverId());
    }

    public int trustedProxyCount() {
        Active a = this.active;
        return a == null ? 0 : a.settings().proxies().size();
    }

    public boolean inLockdown() {
        return inLockdown(active);
    }

    /**
     * Whether logins are denied with {@code a} as the configuration read: none loaded, or a
     * platform problem. decide, statusLines and doctorLines pass the copy they already hold.
     */
    private boolean inLockdown(Active a) {
        return a == null || platformProblem != null;
    }

    private String lockdownText() {
        return platformProblem != null ? platformProblem : lockdownReason;
    }

    public boolean debug() {
        Active a = this.active;
        return a != null && a.settings().logging().debug();
    }

    // ---- commands ----

    public List<String> statusLines() {
        Active a = this.active;
        List<String> out = new ArrayList<>();
        // In lockdown only the state line is shown, since the settings may be absent. The local
        // copy is tested, so a reload in between cannot leave it null past this check.
        if (inLockdown(a)) {
            out.add("State: LOCKDOWN - all logins denied (" + lockdownText() + ")");
            return out;
        }
        out.add("State: enforcing");
        out.add("Server id: " + a.settings().serverId());
        out.add("Trusted proxies: " + a.settings().proxies().size());
        out.add("Token lifetime: " + (a.settings().maxAgeMillis() / 1000) + "s"
                + " (clock skew allowance " + (a.settings().skewMillis() / 1000) + "s)");
        out.add("Replay cache: " + a.nonces().size() + "/" + a.nonces().capacity());
        out.add("Uptime: " + ((clock.getAsLong() - startedAt) / 1000) + "s");
        return out;
    }

    public List<String> statsLines() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<Outcome, LongAdder> e : outcomes.entrySet()) {
            long n = e.getValue().sum();
            // EnumMap iterates in Outcome declaration order; zero counters are left out except OK,
            // so the list always has at least one line.
            if (n > 0 || e.getKey() == Outcome.OK) {
                out.add(e.getKey().name().toLowerCase(Locale.ROOT) + ": " + n);
            }
        }
        Active a = this.active;
        if (a != null) {
            out.add("replay memory: " + a.nonces().size() + " / " + a.nonces().capacity());
        }
        return out;
    }

    public List<String> proxiesLines() {
        Active a = this.active;
        if (a == null) {
            return Collections.singletonList("No configuration loaded (lockdown).");
        }
        List<String> out = new ArrayList<>();
        for (Settings.TrustedProxy p : a.settings().proxies().values()) {
            out.add(p.id() + " - key fingerprints " + a.settings().fingerprints(p.id()));
        }
        return out;
    }

    public List<String> doctorLines() {
        List<String> out = new ArrayList<>();
        Active a = this.active;
        if (inLockdown(a)) {
            out.add("FAIL lockdown: " + lockdownText());
            // With only a platform problem the configuration is still loaded, so the remaining
            // checks run; with none loaded there is nothing more to check.
            if (a == null) {
                return out;
            }
        }
        out.add("OK   configuration valid, " + a.settings().proxies().size() + " trusted proxy(ies)");
        for (String w : a.settings().warnings()) {
            out.add("WARN " + w);
        }
        for (Settings.TrustedProxy p : a.settings().proxies().values()) {
            if (p.keys().size() > 1) {
                out.add("INFO proxy '" + p.id() + "' has " + p.keys().size()
                        + " keys; remove the old one once rotation is finished");
            }
        }
        long skew = maxObservedSkew.get();
        // A peak of 1000 ms or less is recorded but not reported.
        if (skew > 1000) {
            out.add("WARN a proxy clock is up to " + skew + "ms ahead of this server"
                    + "; keep clocks NTP-synced");
        }
        if (outcomes.get(Outcome.MISSING).sum() > 0) {
            out.add("INFO " + outcomes.get(Outcome.MISSING).sum() + " login(s) arrived without proxy credentials:"
                    + " direct connections, or a proxy without NetworkLock / with forwarding disabled");
        }
        if (outcomes.get(Outcome.WRONG_TARGET).sum() > 0) {
            out.add("WARN logins signed for another server name were denied;"
                    + " check network.server-id matches the proxy's server name");
        }
        // Checked on every doctor run, whether or not the configuration loaded.
        if (ConfigFiles.isWorldOrGroupReadable(dataDir.resolve("config.yml"))) {
            out.add("WARN config.yml is readable by other users; run chmod 600 on it");
        }
        return out;
    }

    /**
     * Pairs an outcome with the detail text that verify writes into the security log line.
     */
    private static final class Decision {
        private final Outcome outcome;
        private final String detail;

        Decision(Outcome outcome, String detail) {
            this.outcome = outcome;
            this.detail = detail;
        }

        Outcome outcome() {
            return outcome;
        }

        String detail() {
            return detail;
        }
    }
}
