/*
 * Builds immutable, validated settings objects for the proxy and backend sides from config.yml,
 * using ConfigTree for typed reads and Secrets to resolve keys. Each loader reads every setting
 * first, letting bad values fall back to defaults while errors pile up, and calls throwIfErrors
 * only at the end. An operator therefore sees every problem at once, and no object is built from a
 * file with errors. The backend also gathers non-fatal warnings, such as one key shared by several
 * proxies, and returns them instead of throwing. CommandNames is read on its own path and never
 * fails.
 */
package dev.norvetix.networklock.core.config;

import dev.norvetix.networklock.core.Addresses;
import dev.norvetix.networklock.core.ConnectionLimiter;
import dev.norvetix.networklock.core.ForwardingToken;
import dev.norvetix.networklock.core.Keys;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Validated, typed configuration for both sides.
 *
 * <p>Validation is deliberately unforgiving: the shared key is security-sensitive
 * and must never be silently absent. A missing or malformed key makes the load
 * fail instead of falling back to running without authentication.
 */
public final class Settings {

    private Settings() {
    }

    /**
     * Proxy-side settings: the network id, the one shared key, the connection-limiting parameters,
     * and the logging and update switches.
     */
    public static final class Proxy {

        private final String networkId;
        private final byte[] key;
        private final ConnectionLimiter.Settings limiter;
        private final Logging logging;
        private final Updates updates;

        public Proxy(String networkId, byte[] key, ConnectionLimiter.Settings limiter,
                     Logging logging, Updates updates) {
            this.networkId = networkId;
            this.key = key;
            this.limiter = limiter;
            this.logging = logging;
            this.updates = updates;
        }

        public static Proxy load(Path file, Map<String, String> env) throws ConfigException {
            ConfigTree t = ConfigTree.load(file);
            // Read with an empty default so the pattern check below reports a missing id instead
            // of meeting null.
            String id = t.string("network.id", "");

            if (!ForwardingToken.PROXY_ID.matcher(id).matches()) {
                t.error("network.id", "must be 1-64 characters of A-Z a-z 0-9 . _ -");
            }

            // Stays null only when resolution failed, and that always records an error, so
            // throwIfErrors stops the load before a Proxy with no key is built.
            byte[] key = null;
            try {
                key = Secrets.resolveKey(t.string("security.key", ""), env);
            } catch (IllegalArgumentException e) {
                t.error("security.key", e.getMessage());
            }

            List<Addresses.Cidr> exempt = new ArrayList<Addresses.Cidr>();
            // Each exempt entry is parsed on its own, so one bad range is reported with its value
            // while the valid ones are kept.
            for (Object o : t.list("protection.exempt")) {
                try {
                    exempt.add(Addresses.Cidr.parse(String.valueOf(o)));
                } catch (RuntimeException e) {
                    t.error("protection.exempt", "contains an invalid address or range: " + o);
                }
            }

            // Arguments follow ConnectionLimiter.Settings' constructor order. Every integer has an
            // inclusive range and a default used when missing or invalid. For example,
            // window-seconds accepts 1 to 3600 and otherwise becomes 10.
            ConnectionLimiter.Settings limiter = new ConnectionLimiter.Settings(
                    t.bool("protection.connection-limit.enabled", true),
                    t.integer("protection.connection-limit.max-attempts", 10, 1, 10000),
                    t.integer("protection.connection-limit.window-seconds", 10, 1, 3600),
                    t.bool("protection.temporary-blocks.enabled", true),
                    t.integer("protection.temporary-blocks.violations-before-block", 5, 1, 10000),
                    t.integer("protection.temporary-blocks.duration-seconds", 60, 1, 86400),
                    t.integer("protection.connection-limit.ipv6-prefix-length", 64, 32, 128),
                    Collections.unmodifiableList(exempt),
                    t.integer("protection.max-tracked-addresses", 100000, 1000, 10000000),
                    t.integer("protection.flood-warning-threshold", 200, 1, 1000000));

            // Read before throwIfErrors so their errors join the same report.
            Logging logging = Logging.read(t);
            Updates updates = Updates.read(t);
            t.throwIfErrors();
            return new Proxy(id, key, limiter, logging, updates);
        }

        /**
         * Recomputed on every call from the stored key bytes.
         */
        public String keyFingerprint() {
            return Keys.fingerprint(key);
        }

        public String networkId() {
            return networkId;
        }

        /**
         * Returns the stored array itself, so callers must not modify it.
         */
        public byte[] key() {
            return key;
        }

        public ConnectionLimiter.Settings limiter() {
            return limiter;
        }

        public Logging logging() {
            return logging;
        }

        public Updates updates() {
            return updates;
        }
    }

    /**
     * Backend-side settings: this server's id, the trusted proxies and their keys, token age and
     * clock-skew limits in milliseconds, replay cache size, logging, message overrides, update
     * switches and load warnings.
     */
    public static final class Backend {

        private final String serverId;
        private final Map<String, TrustedProxy> proxies;
        private final long maxAgeMillis;
        private final long skewMillis;
        private final int replayCacheMax;
        private final Logging logging;
        private final List<String> warnings;
        private final Map<String, String> kickMessages;
        private final Updates updates;

        public Backend(String serverId, Map<String, TrustedProxy> proxies, long maxAgeMillis,
                       long skewMillis, int replayCacheMax, Logging logging, List<String> warnings,
                       Map<String, String> kickMessages, Updates updates) {
            this.serverId = serverId;
            this.proxies = proxies;
            this.maxAgeMillis = maxAgeMillis;
            this.skewMillis = skewMillis;
            this.replayCacheMax = replayCacheMax;
            this.logging = logging;
            this.warnings = warnings;
            this.kickMessages = kickMessages;
            this.updates = updates;
        }

        public static Backend load(Path file, Map<String, String> env) throws ConfigException {
            ConfigTree t = ConfigTree.load(file);
            String serverId = t.string("network.server-id", "");

            // surrounding whitespace is invisible in a config editor and would
            // keep the id from matching the proxy's server name, so it is a
            // load error rather than a silent mismatch
            if (serverId.trim().isEmpty()) {
                t.error("network.server-id", "must be set to this server's name in the proxy configuration");
            } else if (!serverId.equals(serverId.trim())) {
                t.error("network.server-id", "has spaces at the start or end; it must match the proxy's server name exactly");
            } else if (!ForwardingToken.isValidTarget(serverId)) {
                t.error("network.server-id", "must be 1 to 64 characters without control characters");
            }

            Map<String, TrustedProxy> proxies = new LinkedHashMap<String, TrustedProxy>();
            List<String> warnings = new ArrayList<String>();

            // key fingerprints seen across every entry, to flag one key reused
            // by several proxies: a leak of that key then compromises them all
            Set<String> fingerprints = new HashSet<String>();

            // An absent or non-list value also yields an empty list, which is reported here, so a
            // backend never loads with no trusted proxy.
            List<?> entries = t.list("authentication.trusted-proxies");
            if (entries.isEmpty()) {
                t.error("authentication.trusted-proxies",
                        "must list at least one proxy (id + key from the proxy's config.yml)");
            }

            // The index is part of every error path, for example
            // authentication.trusted-proxies[2], so the operator can find the entry.
            for (int i = 0; i < entries.size(); i++) {
                String where = "authentication.trusted-proxies[" + i + "]";
                // continue skips only this entry, and the later entries are still checked.
                if (!(entries.get(i) instanceof Map)) {
                    t.error(where, "must be a mapping with 'id' and 'keys'");
                    continue;
                }
                ConfigTree e = t.child((Map<?, ?>) entries.get(i), where);
                String id = e.string("id", "");

                if (!ForwardingToken.PROXY_ID.matcher(id).matches()) {
                    e.error("id", "must be 1-64 characters of A-Z a-z 0-9 . _ -");
                    continue;
                }
                // A repeated id is reported and its keys are never read, so the first entry with
                // that id is the one kept.
                if (proxies.containsKey(id)) {
                    e.error("id", "is listed twice ('" + id + "')");
                    continue;
                }

                // both the single `key` form and the `keys` list resolve to
                // the same thing: a set of keys for this proxy
                List<Object> rawKeys = new ArrayList<Object>(e.list("keys"));
                // The single form is appended after the list, so an entry with keys: [a] and key:
                // b trusts both a and b.
                String single = e.string("key", null);
                if (single != null) {
                    rawKeys.add(single);
                }
                // Covers a missing or empty keys list with no key field either.
                if (rawKeys.isEmpty()) {
                    e.error("keys", "must contain at least one key");
                }

                List<byte[]> keys = new ArrayList<byte[]>();
                Set<String> own = new HashSet<String>();
                // Each key resolves on its own. A failure records an error and the loop goes on
                // with the remaining keys.
                for (Object k : rawKeys) {
                    try {
                        byte[] key = Secrets.resolveKey(String.valueOf(k), env);
                        String fp = Keys.fingerprint(key);
                        // own catches repeats inside this entry and drops them silently. Because
                        // of this continue, one key listed twice in a single entry never reaches
                        // the cross-proxy check below.
                        if (!own.add(fp)) {
                            continue; // the same key listed twice for one proxy
                        }
                        // fingerprints spans every entry, so a key already seen under another
                        // proxy adds a warning but is still accepted for this one.
                        if (!fingerprints.add(fp)) {
                            warnings.add("Proxy '" + id + "' shares a key with another entry:"
                                    + " a leak of one compromises both. Give every proxy its own key.");
                        }
                        keys.add(key);
                    } catch (IllegalArgumentException ex) {
                        e.error("keys", ex.getMessage());
                    }
                }
                // The entry is stored even if some of its keys failed. throwIfErrors below keeps
                // such a map from ever being returned.
                proxies.put(id, new TrustedProxy(id, Collections.unmodifiableList(keys)));
            }

            // Ranges are 5 to 300 and 0 to 60 seconds, converted to milliseconds at construction,
            // so the default 30 becomes 30000.
            int maxAge = t.integer("authentication.max-token-age-seconds", 30, 5, 300);
            int skew = t.integer("authentication.max-clock-skew-seconds", 5, 0, 60);
            int cache = t.integer("authentication.replay-cache-max-entries", 100000, 1000, 10000000);

            Logging logging = Logging.read(t);
            Map<String, String> kickMessages = new LinkedHashMap<String, String>();
            // Only names in KICK_MESSAGE_KEYS are read, and only those present in the file are
            // stored. Missing ones are left out of the map rather than filled with defaults.
            for (String k : KICK_MESSAGE_KEYS) {
                String text = t.text("messages." + k, null);
                if (text != null) {
                    kickMessages.put(k, text);
                }
            }
            Updates updates = Updates.read(t);
            t.throwIfErrors();
            // Multiplying by 1000L does the seconds-to-milliseconds conversion in long arithmetic.
            return new Backend(serverId, Collections.unmodifiableMap(proxies),
                    maxAge * 1000L, skew * 1000L, cache, logging,
                    Collections.unmodifiableList(warnings),
                    Collections.unmodifiableMap(kickMessages), updates);
        }

        /**
         * Fingerprints of the keys trusted for a proxy id. Empty when the id is
         * not listed.
         */
        public List<String> fingerprints(String proxyId) {
            // Recomputed from the stored key bytes on each call, in the order the keys were
            // configured.
            TrustedProxy p = proxies.get(proxyId);
            if (p == null) {
                return Collections.emptyList();
            }

            return Collections.unmodifiableList(p.keys().stream()
                    .map(Keys::fingerprint).collect(Collectors.toList()));
        }

        public String serverId() {
            return serverId;
        }

        public Map<String, TrustedProxy> proxies() {
            return proxies;
        }

        public long maxAgeMillis() {
            return maxAgeMillis;
        }

        public long skewMillis() {
            return skewMillis;
        }

        public int replayCacheMax() {
            return replayCacheMax;
        }

        public Logging logging() {
            return logging;
        }

        public List<String> warnings() {
            return warnings;
        }

        public Map<String, String> kickMessages() {
            return kickMessages;
        }

        public Updates updates() {
            return updates;
        }
    }

    /**
     * Pairs a proxy id with the keys accepted from it. Backend.load passes an unmodifiable list,
     * but the byte arrays inside are shared, not copied.
     */
    public static final class TrustedProxy {

        private final String id;
        private final List<byte[]> keys;

        public TrustedProxy(String id, List<byte[]> keys) {
            this.id = id;
            this.keys = keys;
        }

        public String id() {
            return id;
        }

        public List<byte[]> keys() {
            return keys;
        }
    }

    /**
     * The message keys the backend reads from its config under "messages.".
     */
    public static final List<String> KICK_MESSAGE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "authentication-failed", "authentication-timeout", "security-error",
            "prefix", "no-permission", "reloaded", "reload-failed", "invalid-command",
            "about", "status-latest", "status-outdated", "status-unknown",
            "notify-on", "notify-off"));

    /**
     * Logging switches. read defaults security events to on, and address redaction and debug to
     * off.
     */
    public static final class Logging {

        private final boolean securityEvents;
        private final boolean redactAddresses;
        private final boolean debug;

        public Logging(boolean securityEvents, boolean redactAddresses, boolean debug) {
            this.securityEvents = securityEvents;
            this.redactAddresses = redactAddresses;
            this.debug = debug;
        }

        /**
         * Package-private and used by both loaders, so both sides read the same logging paths.
         */
        static Logging read(ConfigTree t) {
            return new Logging(
                    t.bool("logging.security-events", true),
                    t.bool("logging.redact-addresses", false),
                    t.bool("logging.debug", false));
        }

        public boolean securityEvents() {
            return securityEvents;
        }

        public boolean redactAddresses() {
            return redactAddresses;
        }

        public boolean debug() {
            return debug;
        }
    }

    /**
     * Update check, join notification and metrics switches; all default to on.
     */
    public static final class Updates {

        private final boolean check;
        private final boolean notifyOnJoin;
        private final boolean metrics;

        public Updates(boolean check, boolean notifyOnJoin, boolean metrics) {
            this.check = check;
            this.notifyOnJoin = notifyOnJoin;
            this.metrics = metrics;
        }

        /**
         * The notify switch is read from updates.notify, and metrics from top-level
         * metrics.enabled rather than from under updates.
         */
        static Updates read(ConfigTree t) {
            return new Updates(
                    t.bool("updates.check", true),
                    t.bool("updates.notify", true),
                    t.bool("metrics.enabled", true));
        }

        public boolean check() {
            return check;
        }

        public boolean notifyOnJoin() {
            return notifyOnJoin;
        }

        public boolean metrics() {
            return metrics;
        }
    }

    /**
     * The command name and aliases, read out of config.yml so an operator can
     * avoid a conflict.
     *
     * <p>This is deliberately tolerant where the rest of the config is strict:
     * a malformed or unreadable value falls back to the defaults instead of
     * failing.
     */
    public static final class CommandNames {

        /**
         * Returned whenever the file cannot be used or the name is invalid: name networklock with
         * the single alias nlock.
         */
        public static final CommandNames DEFAULT = new CommandNames("networklock", Collections.singletonList("nlock"));

        /** Lower-case letters, digits, '_' and '-', 1 to 32 characters. */
        private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,32}");

        private final String name;
        private final List<String> aliases;

        public CommandNames(String name, List<String> aliases) {
            this.name = name;
            this.aliases = aliases;
        }

        public static CommandNames read(Path file) {
            try {
                ConfigTree t = ConfigTree.load(file);
                // Lower-cased with Locale.ROOT so the result does not depend on the server's
                // default locale. A non-string scalar such as a number is stringified before the
                // check.
                String name = t.string("commands.name", DEFAULT.name()).toLowerCase(Locale.ROOT);
                // An invalid name discards the whole section, aliases included.
                if (!NAME.matcher(name).matches()) {
                    return DEFAULT;
                }

                List<String> aliases = new ArrayList<String>();
                // raw is used instead of list() because list() would record an error, and this
                // reader has to stay tolerant.
                Object raw = t.raw("commands.aliases");
                // A list is used as given, a missing value keeps the default aliases, and any
                // other value, such as a single string, yields no aliases at all.
                for (Object a : raw instanceof List<?> ? (List<?>) raw : (raw == null ? DEFAULT.aliases() : Collections.emptyList())) {
                    String alias = String.valueOf(a).toLowerCase(Locale.ROOT);
                    // Invalid aliases, and any alias equal to the command name, are dropped one by
                    // one. Duplicates among the aliases themselves are kept.
                    if (NAME.matcher(alias).matches() && !alias.equals(name)) {
                        aliases.add(alias);
                    }
                }
                return new CommandNames(name, Collections.unmodifiableList(aliases));
            } catch (ConfigException | RuntimeException e) {
                // Any ConfigException from loading, or runtime failure while reading, ends here,
                // so a broken file yields the defaults instead of failing.
                return DEFAULT;
            }
        }

        public String name() {
            return name;
        }

        public List<String> aliases() {
            return aliases;
        }

        /**
         * Value equality on the name and the ordered alias list. hashCode uses the same two
         * fields, so the two methods agree.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CommandNames)) {
                return false;
            }
            CommandNames c = (CommandNames) o;
            return Objects.equals(name, c.name) && Objects.equals(aliases, c.aliases);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, aliases);
        }

        @Override
        public String toString() {
            return "CommandNames[name=" + name + ", aliases=" + aliases + "]";
        }
    }
}
