/*
 * Sponge plugin that checks a proxy-issued credential on every login and denies the login when the
 * check fails. On each Auth event, verify runs first: it splits the profile's properties into
 * networklock credentials and the rest, hands them with the UUID, name and address to BackendCore,
 * strips the credential from the pending profile by reflection, and for any outcome but OK records
 * the denial and cancels the event. enforce runs last on the same event, consumes that record and
 * cancels again if something undid the cancel. Startup launches core, update and usage-stat
 * services and logs doctor problems; a command exposes status, reload and diagnostics through the
 * shared Commands dispatcher.
 */
package dev.norvetix.networklock.sponge;

import com.google.inject.Inject;

import dev.norvetix.networklock.core.Addresses;
import dev.norvetix.networklock.core.BackendCore;
import dev.norvetix.networklock.core.Commands;
import dev.norvetix.networklock.core.Log;
import dev.norvetix.networklock.core.MiniText;
import dev.norvetix.networklock.core.Outcome;
import dev.norvetix.networklock.core.PlayerIdentity;
import dev.norvetix.networklock.core.ProfileScrubber;
import dev.norvetix.networklock.core.SecurityLog;
import dev.norvetix.networklock.core.UpdateChecker;
import dev.norvetix.networklock.core.UsageStats;
import dev.norvetix.networklock.core.config.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.api.event.filter.IsCancelled;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.profile.property.ProfileProperty;
import org.spongepowered.api.util.Tristate;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

/**
 * NetworkLock for Sponge. Verifies the proxy credential on each login,
 * denies logins that fail, and strips the used credential from the
 * pending login's profile.
 */
@Plugin("networklock")
public final class NetworkLockSponge {

    /**
     * With (?m), ^ matches at each line start, so a line such as "ip-forwarding = true" yields
     * group true; \w+ stops at the first non-word character.
     */
    private static final Pattern FORWARDING_MODULE =
            Pattern.compile("(?m)^\\s*ip-forwarding\\s*=\\s*(\\w+)");
    /**
     * With (?s), .*? crosses newlines and takes the nearest mode after the opening brace, so
     * ip-forwarding { mode = "modern" } yields modern; the quote is optional.
     */
    private static final Pattern FORWARDING_MODE =
            Pattern.compile("(?s)ip-forwarding\\s*\\{.*?\\bmode\\s*=\\s*\"?(\\w+)");

    /**
     * Parses strings that use the section sign as the code character into Components, reading hex
     * colours in the §x form followed by six §-prefixed digits.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final PluginContainer container;
    private final Logger logger;
    private final BackendCore core;
    // verified denials awaiting a check that no other plugin re-allowed the login
    private final Map<ServerSideConnectionEvent.Auth, Outcome> denied =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Sponge's per-plugin config directory; it is given to BackendCore, and config.yml for the
     * command names is read from it.
     */
    private final Path dataDir;
    private final UpdateChecker updates;
    private final UsageStats stats;

    @Inject
    public NetworkLockSponge(PluginContainer container, Logger logger,
                             @ConfigDir(sharedRoot = false) Path dataDir) {
        this.container = container;
        this.logger = logger;
        this.dataDir = dataDir;
        // Routes BackendCore's Log calls to the plugin's log4j logger at matching levels.
        Log log = new Log() {
            @Override public void info(String message) {
                NetworkLockSponge.this.logger.info(message);
            }

            @Override public void warn(String message) {
                NetworkLockSponge.this.logger.warn(message);
            }

            @Override public void error(String message) {
                NetworkLockSponge.this.logger.error(message);
            }
        };
        // Core gets the data directory, the logger adapter, a millisecond clock and the process
        // environment.
        this.core = new BackendCore(dataDir, log, System::currentTimeMillis, System.getenv());
        // The updatesEnabled, usageId and metricsEnabled method references are called by the
        // services when they need them, so they read core's current value instead of one fixed
        // here.
        this.updates = new UpdateChecker(container.metadata().version().toString(), log, core::updatesEnabled);
        this.stats = new UsageStats(container.metadata().version().toString(), "sponge", "server",
                core::usageId, core::metricsEnabled);
    }

    @Listener
    public void onConstruct(ConstructPluginEvent event) {
        // Start order is core, then updates, then stats; a RuntimeException from any of them skips
        // the later starts and the doctor check.
        try {
            core.start();
            updates.start();
            stats.start();
            // Any line not prefixed OK, meaning WARN or FAIL, is logged as a warning.
            for (String line : doctor()) {
                if (!line.startsWith("OK")) {
                    logger.warn("doctor: {}", line);
                }
            }
        } catch (RuntimeException e) {
            // The fault goes to core.blockPlatform with only the exception class name, e.g.
            // "startup error: IllegalStateException".
            core.blockPlatform("startup error: " + e.getClass().getSimpleName());
        }
    }

    @Listener
    public void onStopping(StoppingEngineEvent<?> event) {
        // Only the two background services are stopped; core is not stopped here.
        updates.stop();
        stats.stop();
    }

    @Listener
    public void onRegisterCommands(RegisterCommandEvent<Command.Raw> event) {
        // Names are read from config.yml once, when Sponge fires the registration event.
        Settings.CommandNames names =
                Settings.CommandNames.read(dataDir.resolve("config.yml"));
        event.register(container, new NetworkLockCommand(names.name()), names.name(),
                names.aliases().toArray(new String[0]));
    }

    /**
     * Order.FIRST plus Tristate.UNDEFINED makes this run before other Auth listeners and also on
     * events already cancelled, so every login is verified.
     */
    @Listener(order = Order.FIRST)
    @IsCancelled(Tristate.UNDEFINED)
    public void verify(ServerSideConnectionEvent.Auth event) {
        Outcome outcome;
        try {
            // Every property named networklock counts as a credential, so zero, one or several
            // reach core.verify; the list is sized for the usual single one.
            List<String> tokens = new ArrayList<>(1);
            List<PlayerIdentity.Property> others = new ArrayList<>();
            for (ProfileProperty p : event.profile().properties()) {
                if ("networklock".equals(p.name())) {
                    tokens.add(p.value());
                } else {
                    // Non-credential properties are kept for the identity, with an absent
                    // signature stored as an empty string.
                    others.add(new PlayerIdentity.Property(
                            p.name(), p.value(), p.signature().orElse("")));
                }
            }
            PlayerIdentity identity = new PlayerIdentity(
                    event.profile().uuid(),
                    event.profile().name().orElse(""),
                    Addresses.normalize(event.connection().address()),
                    others);
            outcome = core.verify(identity, tokens);
            // Scrubbing depends only on a credential being present, not on the outcome, so denied
            // logins are scrubbed too; its result feeds only the debug log.
            if (!tokens.isEmpty()) {
                // strip the used credential from the pending login's profile
                boolean removed = scrub(event);
                if (core.debug()) {
                    logger.info("Used credential {} the profile of {}",
                            removed ? "removed from" : "left in (read-only)",
                            SecurityLog.clean(identity.name()));
                }
            }
        } catch (Throwable t) { // a fault must deny, never fail open
            logger.error("Error verifying a login (denied): {}", t.toString());
            outcome = Outcome.INTERNAL_ERROR;
        }
        // Any outcome but OK, including INTERNAL_ERROR from the catch, is recorded before
        // cancelling so enforce can find it on the same event; the map is synchronized and
        // weak-keyed, so an event that never reaches enforce drops out once collected.
        if (outcome != Outcome.OK) {
            denied.put(event, outcome);
            deny(event, outcome);
        }
    }

    /**
     * Debug-only check that the credential is gone from the profile of the
     * player who joined.
     */
    @Listener(order = Order.LAST)
    public void checkStripped(ServerSideConnectionEvent.Join event) {
        // Debug only: reports whether the credential survived to the Join stage, changing nothing.
        if (!core.debug()) {
            return;
        }
        String name = SecurityLog.clean(event.player().name());
        if (event.player().profile().properties().stream()
                .anyMatch(p -> "networklock".equals(p.name()))) {
            logger.error("Connection credential still present on {}'s profile; please report this with your server version", name);
        } else {
            logger.info("Credential absent at join for {}", name);
        }
    }

    @Listener(order = Order.LAST)
    @IsCancelled(Tristate.UNDEFINED)
    public void enforce(ServerSideConnectionEvent.Auth event) {
        // remove consumes the record in every case, so each denial is acted on at most once; null
        // means verify let the login through or never saw the event.
        Outcome outcome = denied.remove(event);
        // A recorded denial on an uncancelled event means a later listener uncancelled it, so the
        // same outcome's message and cancel are applied again.
        if (outcome != null && !event.isCancelled()) {
            logger.warn("Another plugin re-allowed a login NetworkLock denied; denying again");
            deny(event, outcome);
        }
    }

    /**
     * Strips the credential from the profile held by the pending login's
     * packet listener, found by reflection through the connection. When a
     * new profile object is needed, references to the old one in the
     * listener and the connection are replaced.
     *
     * @return whether the credential is gone from the listener's field
     */
    private static boolean scrub(ServerSideConnectionEvent.Auth event) {
        try {
            Object connection = event.connection();
            // Each link in connection, network connection, login listener, profile is looked up by
            // name fragment; a missing link at any step ends in false.
            Object network = ProfileScrubber.findField(connection, "network.Connection");
            Object listener = network == null
                    ? null : ProfileScrubber.findField(network, "LoginPacketListenerImpl");
            Object profile = listener == null
                    ? null : ProfileScrubber.findField(listener, "authlib.GameProfile");
            // withoutCredential may return the same object or a new one; null means no cleaned
            // profile was produced.
            Object clean = profile == null ? null : ProfileScrubber.withoutCredential(profile);
            if (clean == null) {
                return false;
            }
            // A new object takes effect only once the old reference is swapped in both the
            // listener and the connection.
            if (clean != profile) {
                ProfileScrubber.replaceReferences(listener, profile, clean);
                ProfileScrubber.replaceReferences(connection, profile, clean);
            }
            // The field is read back rather than assumed, so true means the listener now holds a
            // profile without the credential.
            return !ProfileScrubber.hasCredential(
                    ProfileScrubber.findField(listener, "authlib.GameProfile"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Reflection or linkage failures give false; the outcome is already decided, so only
            // the debug line changes.
            return false;
        }
    }

    private void deny(ServerSideConnectionEvent.Auth event, Outcome outcome) {
        // Core's kick text for the outcome is converted to legacy codes and parsed into a
        // Component; the message is set before cancelling.
        event.setMessage(LEGACY.deserialize(MiniText.anyToLegacy(core.kickText(outcome))));
        event.setCancelled(true);
    }

    /**
     * Starts from a copy of core's doctor lines so adding does not touch core's list, then appends
     * one line on forwarding from config/sponge/sponge.conf, resolved against the working
     * directory.
     */
    private List<String> doctor() {
        List<String> out = new ArrayList<>(core.doctorLines());
        try {
            String conf = Files.readString(Path.of("config", "sponge", "sponge.conf"));
            Matcher module = FORWARDING_MODULE.matcher(conf);
            Matcher mode = FORWARDING_MODE.matcher(conf);
            // Enabled needs the line to be found with value true in any case; find short-circuits,
            // so a missing line means false.
            boolean enabled = module.find() && module.group(1).equalsIgnoreCase("true");
            // a missing mode counts as NONE (no forwarding)
            String m = mode.find() ? mode.group(1).toUpperCase(Locale.ROOT) : "NONE";
            // Example: ip-forwarding=true with mode = "legacy" gives "OK   proxy forwarding:
            // LEGACY"; true with no mode block gives NONE and so FAIL.
            if (enabled && !m.equals("NONE")) {
                out.add("OK   proxy forwarding: " + m);
            } else {
                out.add("FAIL proxy forwarding is off (sponge.conf: modules.ip-forwarding=true and ip-forwarding.mode LEGACY or MODERN); players cannot be verified and every login is denied");
            }
        } catch (IOException e) {
            // An absent or unreadable file yields WARN rather than FAIL.
            out.add("WARN config/sponge/sponge.conf not readable; forwarding mode not checked");
        }
        return out;
    }

    private final class NetworkLockCommand implements Command.Raw {
        private final String label;

        NetworkLockCommand(String label) {
            this.label = label;
        }

        @Override
        public CommandResult process(CommandCause cause, ArgumentReader.Mutable arguments) {
            // Each target answer comes from core, except doctor, which adds the sponge.conf check,
            // and status, which appends the platform line to a copy.
            Commands.dispatch(label, args(arguments), sender(cause), new Commands.Target() {
                @Override public List<String> status() {
                    List<String> l = new ArrayList<>(core.statusLines());
                    l.add("Platform: Sponge");
                    return l;
                }

                @Override public List<String> stats() {
                    return core.statsLines();
                }

                @Override
                public List<String> proxies() {
                    return core.proxiesLines();
                }

                @Override public List<String> doctor() {
                    return NetworkLockSponge.this.doctor();
                }

                @Override public List<String> reload() {
                    return core.reload();
                }

                @Override public UpdateChecker updates() {
                    return updates;
                }

                @Override public boolean notifyEnabled() {
                    return false;
                }

                @Override public int servers() {
                    return core.trustedProxyCount();
                }
            });
            // Success is returned whatever dispatch did.
            return CommandResult.success();
        }

        @Override
        public List<CommandCompletion> complete(CommandCause cause, ArgumentReader.Mutable arguments) {
            return Commands.complete(args(arguments), sender(cause)).stream()
                    .map(CommandCompletion::of).toList();
        }

        @Override
        public boolean canExecute(CommandCause cause) {
            // Every cause passes this gate; permission reaches Commands only through the sender's
            // hasPermission.
            return true;
        }

        @Override
        public Optional<Component> shortDescription(CommandCause cause) {
            return Optional.of(Component.text("NetworkLock administration"));
        }

        @Override
        public Optional<Component> extendedDescription(CommandCause cause) {
            return Optional.empty();
        }

        @Override
        public Component usage(CommandCause cause) {
            return Component.text("/" + label + " [help|about|status|reload|doctor|stats|proxies]");
        }

        private String[] args(ArgumentReader.Mutable arguments) {
            String rest = arguments.remaining().trim();
            // Whitespace runs split arguments, e.g. "  reload  now " gives [reload, now]; an empty
            // rest returns a zero-length array because splitting "" would give one empty element.
            return rest.isEmpty() ? new String[0] : rest.split("\\s+");
        }

        private Commands.Sender sender(CommandCause cause) {
            return new Commands.Sender() {
                @Override public boolean hasPermission(String node) {
                    return cause.hasPermission(node);
                }

                @Override public String text(String key) {
                    return core.text(key);
                }

                @Override public void send(String formatted) {
                    cause.audience().sendMessage(LEGACY.deserialize(MiniText.anyToLegacy(formatted)));
                }

                @Override public void lines(List<String> lines) {
                    // Only the prefix goes through MiniText.anyToLegacy; each line is appended
                    // unchanged and parsed as legacy § codes.
                    for (String l : lines) {
                        cause.audience().sendMessage(LEGACY.deserialize(
                                MiniText.anyToLegacy(core.text("prefix")) + l));
                    }
                }
            };
        }
    }
}
