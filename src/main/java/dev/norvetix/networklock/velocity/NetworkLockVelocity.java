/*
 * Connects the platform-neutral ProxyCore to the Velocity proxy. It turns Velocity events into
 * core calls, and it turns the core's answers back into Velocity results and Adventure text.
 * Connections are filtered by address at pre-login and again at login. Just before each switch to
 * a backend, the core mints a token that travels as a networklock profile property and is stripped
 * once that connection succeeds or the player is kicked. Startup wires the core, the update
 * checker, usage stats and one config-named command, and shutdown stops the background helpers.
 */
package dev.norvetix.networklock.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.GameProfile;

import dev.norvetix.networklock.core.Addresses;
import dev.norvetix.networklock.core.Commands;
import dev.norvetix.networklock.core.Log;
import dev.norvetix.networklock.core.MiniText;
import dev.norvetix.networklock.core.PlayerIdentity;
import dev.norvetix.networklock.core.ProxyCore;
import dev.norvetix.networklock.core.UpdateChecker;
import dev.norvetix.networklock.core.UsageStats;
import dev.norvetix.networklock.core.config.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;

/**
 * Velocity adapter for NetworkLock.
 */
public final class NetworkLockVelocity {

    /**
     * Finds the first line that sets player-info-forwarding-mode to a quoted word; (?m) lets ^
     * match at the start of every line. For a line reading player-info-forwarding-mode = "Modern",
     * group 1 is Modern.
     */
    private static final Pattern FORWARDING_MODE =
            Pattern.compile("(?m)^\\s*player-info-forwarding-mode\\s*=\\s*\"(\\w+)\"");
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDir;
    private final Log log;
    private final ProxyCore core;
    /**
     * Both helpers stay null until onInitialize creates them, which is why onShutdown and
     * onPostLogin check for null.
     */
    private UpdateChecker updates;
    private UsageStats stats;
    /**
     * Root command name handed to Commands.dispatch; it starts as the default and is replaced by
     * the configured name during initialization.
     */
    private String label = Settings.CommandNames.DEFAULT.name();

    @Inject
    public NetworkLockVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDir = dataDir;
        // Adapter that routes the core's log calls to the plugin's SLF4J logger at the matching
        // level.
        this.log = new Log() {
            public void info(String m) { logger.info(m); }
            public void warn(String m) { logger.warn(m); }
            public void error(String m) { logger.error(m); }
        };
        // The core receives the data directory, the wall clock as its time source and the process
        // environment.
        this.core = new ProxyCore(dataDir, log, System::currentTimeMillis, System.getenv());
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        core.start();
        // Reads the version declared in the plugin's container, or "unknown" when none is
        // declared; both helpers are given this value.
        String version = proxy.getPluginManager().fromInstance(this)
                .flatMap(c -> c.getDescription().getVersion()).orElse("unknown");
        // The core's flags are passed as method references, so they are read whenever the helper
        // calls them instead of being captured once here.
        updates = new UpdateChecker(version, log, core::updatesEnabled);
        updates.start();
        stats = new UsageStats(version, "velocity", "proxy", core::usageId, core::metricsEnabled);
        stats.start();

        // Command names come from config and are fixed at registration.
        Settings.CommandNames names = Settings.CommandNames.read(dataDir.resolve("config.yml"));
        this.label = names.name();
        proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder(names.name())
                        .aliases(names.aliases().toArray(new String[0])).plugin(this).build(),
                new Command());
        // Runs the setup checks once at startup and logs only the lines that do not begin with OK,
        // so WARN and FAIL findings reach the console.
        for (String line : doctor()) {
            if (!line.startsWith("OK")) logger.warn("doctor: {}", line);
        }
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // The null checks cover a shutdown that arrives before initialization created the helpers.
        if (updates != null) updates.stop();
        if (stats != null) stats.stop();
    }

    /**
     * Tells a joining player with notify or admin permission about an available update.
     */
    @Subscribe
    public void onPostLogin(PostLoginEvent e) {
        Player p = e.getPlayer();
        // Returns early when the checker does not exist yet or the core has notices turned off.
        if (updates == null || !core.notifyEnabled()) return;
        if (!p.hasPermission("networklock.notify") && !p.hasPermission("networklock.admin")) return;
        // updateNotice returns null when there is nothing to announce, and in that case no message
        // is sent.
        String notice = Commands.updateNotice(core.messages().get("update-available"), updates);
        if (notice != null) p.sendMessage(text(notice));
    }

    /**
     * Rate limiting and lockdown at the edge, decided by the connection's remote address.
     */
    @Subscribe(priority = Short.MAX_VALUE)
    public void onPreLogin(PreLoginEvent e) {
        // The highest priority makes this listener run before other listeners. Each admission
        // verdict maps to a message key; ALLOWED maps to null and leaves the event's result
        // untouched.
        String key = switch (core.admit(e.getConnection().getRemoteAddress().getAddress())) {
            case ALLOWED -> null;
            case LIMITED -> "connection-limited";
            case BLOCKED -> "temporarily-blocked";
            case LOCKDOWN -> "security-error";
        };
        if (key != null) e.setResult(PreLoginEvent.PreLoginComponentResult.denied(render(key)));
    }

    @Subscribe(priority = Short.MAX_VALUE)
    public void onLogin(LoginEvent e) {
        // Lockdown is checked again at login, so a player who passed pre-login is still refused if
        // lockdown is in effect by this point.
        if (core.inLockdown()) {
            e.setResult(ResultedEvent.ComponentResult.denied(render("security-error")));
        }
    }

    /**
     * Attaches a signed token for the target backend as a GameProfile property.
     */
    @Subscribe(priority = Short.MIN_VALUE)
    public void onServerPreConnect(ServerPreConnectEvent e) {
        // The lowest priority makes this listener run last, so the target seen here is the one
        // left after other listeners have had their say.
        RegisteredServer target = e.getResult().getServer().orElse(null);
        if (target == null) return;                          // no target; nothing to sign
        Player player = e.getPlayer();
        // Already connected to this backend; nothing to sign.
        if (player.getCurrentServer().map(c -> c.getServer().equals(target)).orElse(false)) return;

        // Any earlier token is dropped first, so both the identity and the new profile carry only
        // the player's other properties.
        List<GameProfile.Property> others = withoutToken(player.getGameProfileProperties());
        List<PlayerIdentity.Property> props = new ArrayList<>(others.size());
        for (GameProfile.Property p : others) {
            props.add(new PlayerIdentity.Property(p.getName(), p.getValue(), p.getSignature()));
        }
        // The identity combines the UUID, the name, the normalized remote address and the
        // remaining properties; mint also receives the target's registered server name.
        PlayerIdentity identity = new PlayerIdentity(
                player.getUniqueId(),
                player.getUsername(),
                Addresses.normalize(player.getRemoteAddress()),
                props);
        String token = core.mint(identity, target.getServerInfo().getName());
        if (token == null) return;       // no token; the connection stays unsigned

        // The token is appended with an empty signature. Because others is already token-free, the
        // profile ends up with exactly one networklock property.
        List<GameProfile.Property> signed = new ArrayList<>(others);
        signed.add(new GameProfile.Property("networklock", token, ""));
        player.setGameProfileProperties(signed);
    }

    /**
     * The token is meant for one backend only, so it is removed from the profile once
     * the connection is established.
     */
    @Subscribe(priority = Short.MIN_VALUE)
    public void onServerConnected(ServerConnectedEvent e) {
        Player player = e.getPlayer();
        List<GameProfile.Property> props = player.getGameProfileProperties();
        // The profile is rewritten only when a token is actually present.
        if (props.stream().anyMatch(p -> "networklock".equals(p.getName()))) {
            player.setGameProfileProperties(withoutToken(props));
        }
    }

    @Subscribe(priority = Short.MIN_VALUE)
    public void onKicked(KickedFromServerEvent e) {
        // Always strip the token, even when there is no kick message to replace.
        Player player = e.getPlayer();
        player.setGameProfileProperties(withoutToken(player.getGameProfileProperties()));
        // The backend's kick component is flattened to plain text, or to null when the backend
        // gave no reason. translateBackendKick returning null keeps the backend's own outcome.
        String reason = e.getServerKickReason()
                .map(c -> PlainTextComponentSerializer.plainText().serialize(c)).orElse(null);
        String replacement = core.translateBackendKick(reason);
        if (replacement == null) return;
        Component message = text(replacement);

        // The replacement message goes into the same kind of result the event already holds, and a
        // redirect keeps its target server. Any other result type is left unchanged.
        KickedFromServerEvent.ServerKickResult result = e.getResult();
        if (result instanceof KickedFromServerEvent.DisconnectPlayer) {
            e.setResult(KickedFromServerEvent.DisconnectPlayer.create(message));
        } else if (result instanceof KickedFromServerEvent.RedirectPlayer redirect) {
            e.setResult(KickedFromServerEvent.RedirectPlayer.create(redirect.getServer(), message));
        } else if (result instanceof KickedFromServerEvent.Notify) {
            // The player stays connected, so the message goes to chat.
            e.setResult(KickedFromServerEvent.Notify.create(message));
        }
    }

    /**
     * Builds a new list with every property named networklock removed, keeping the others in
     * order; the input list is only read.
     */
    private static List<GameProfile.Property> withoutToken(List<GameProfile.Property> props) {
        List<GameProfile.Property> out = new ArrayList<>(props.size());
        for (GameProfile.Property p : props) {
            if (!"networklock".equals(p.getName())) out.add(p);
        }
        return out;
    }

    /**
     * Looks up the key in the core's current messages and renders the text found.
     */
    private Component render(String key) { return text(core.messages().get(key)); }

    private static Component text(String message) {
        // Ampersand codes are converted to MiniMessage tags before parsing. Each URL match then
        // keeps its text and gains a click event that opens that same text.
        return MiniMessage.miniMessage().deserialize(MiniText.ampersandToMini(message))
                // Make URLs clickable.
                .replaceText(TextReplacementConfig.builder().match(URL)
                        .replacement(b -> b.clickEvent(
                                ClickEvent.openUrl(b.content())))
                        .build());
    }

    /** Setup checks on the proxy, as OK/WARN/FAIL lines. */
    private List<String> doctor() {
        // Starts from the core's own checks and adds the proxy's forwarding check. velocity.toml
        // is read relative to the working directory, and when the setting is not found the mode is
        // "unknown", which lands in the WARN branch.
        List<String> out = new ArrayList<>(core.doctorLines());
        try {
            Matcher m = FORWARDING_MODE.matcher(Files.readString(Path.of("velocity.toml")));
            String mode = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "unknown";
            // Matching ignores case because the mode was lowercased, so "BungeeGuard" becomes
            // bungeeguard and yields an OK line.
            switch (mode) {
                case "modern" -> out.add("OK   forwarding mode: modern "
                        + "(Velocity's own HMAC forwarding stays active)");
                case "legacy", "bungeeguard" -> out.add("OK   forwarding mode: " + mode
                        + " (NetworkLock signs each connection; use modern for 1.13+ backends where possible)");
                case "none" -> out.add("FAIL player-info-forwarding-mode is none; backends cannot verify players");
                default -> out.add("WARN could not determine player-info-forwarding-mode from velocity.toml");
            }
        } catch (IOException e) {
            out.add("WARN velocity.toml not readable; forwarding mode not checked");
        }
        return out;
    }

    /**
     * Bridges Velocity's SimpleCommand to the shared Commands logic. The command source is wrapped
     * as a Commands.Sender and the proxy's data as a Commands.Target, so argument handling lives
     * in Commands.
     */
    private final class Command implements SimpleCommand {
        @Override public void execute(Invocation inv) {
            Commands.dispatch(label, inv.arguments(), sender(inv), new Commands.Target() {
                public List<String> status() {
                    List<String> l = new ArrayList<>(core.statusLines());
                    // The status output appends the running proxy's name and version after the
                    // core's lines.
                    l.add("Platform: " + proxy.getVersion().getName() + " " + proxy.getVersion().getVersion());
                    return l;
                }
                public List<String> stats() { return core.statsLines(); }
                public List<String> proxies() { return core.proxiesLines(); }
                public List<String> doctor() { return NetworkLockVelocity.this.doctor(); }
                public List<String> reload() { return core.reload(); }
                public UpdateChecker updates() { return updates; }
                public boolean notifyEnabled() { return core.notifyEnabled(); }
                /** Number of registered backends. */
                public int servers() { return proxy.getAllServers().size(); }
            });
        }

        @Override public List<String> suggest(Invocation inv) {
            // Tab completion also goes through Commands and uses the same sender adapter.
            return Commands.complete(inv.arguments(), sender(inv));
        }

        private Commands.Sender sender(Invocation inv) {
            return new Commands.Sender() {
                public boolean hasPermission(String node) { return inv.source().hasPermission(node); }
                // text returns the raw configured message, while send renders formatting and
                // clickable links before delivering it.
                public String text(String key) { return core.messages().get(key); }
                public void send(String formatted) {
                    inv.source().sendMessage(NetworkLockVelocity.text(formatted));
                }
                public void lines(List<String> lines) {
                    // The prefix is rendered once per call. Each line is appended after it as
                    // literal text, so formatting codes inside these lines are not interpreted.
                    Component prefix = NetworkLockVelocity.text(core.messages().get("prefix"));
                    for (String l : lines) inv.source().sendMessage(prefix.append(Component.text(l)));
                }
            };
        }
    }
}
