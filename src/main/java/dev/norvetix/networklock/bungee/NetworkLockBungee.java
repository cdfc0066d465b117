/*
 * BungeeCord plugin that wraps ProxyCore. It applies admission checks at pre-login and denies
 * logins during lockdown or when profile access failed. Before each backend connect it mints a
 * token and adds it to the player's profile as a "networklock" property. The property is removed
 * once the backend accepts, the player is kicked, or a timeout passes. onEnable must run first;
 * profiles stays null when reflective setup failed, and every handler checks for that. The profile
 * is shared state, and each read-modify-write of it is guarded by synchronising on the player's
 * pending connection.
 */
package dev.norvetix.networklock.bungee;

import dev.norvetix.networklock.core.Addresses;
import dev.norvetix.networklock.core.Commands;
import dev.norvetix.networklock.core.JulLog;
import dev.norvetix.networklock.core.MiniText;
import dev.norvetix.networklock.core.PlayerIdentity;
import dev.norvetix.networklock.core.ProxyCore;
import dev.norvetix.networklock.core.SecurityLog;
import dev.norvetix.networklock.core.UpdateChecker;
import dev.norvetix.networklock.core.UsageStats;
import dev.norvetix.networklock.core.config.Settings;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

/**
 * BungeeCord edition. Signs every connection into a backend server and denies logins when the
 * signing bridge cannot be built for this proxy build.
 */
public final class NetworkLockBungee extends Plugin implements Listener {
    private ProxyCore core;
    private BungeeProfiles profiles;
    private UpdateChecker updates;
    private UsageStats stats;

    /**
     * Core is started before the update checker and stats because both take suppliers bound to it.
     * A BungeeProfiles failure is only logged, so the plugin still registers its listener and
     * onLogin turns every login away.
     */
    @Override
    public void onEnable() {
        var log = new JulLog(getLogger());
        core = new ProxyCore(getDataFolder().toPath(), log, System::currentTimeMillis, System.getenv());
        core.start();
        updates = new UpdateChecker(getDescription().getVersion(), log, core::updatesEnabled);
        updates.start();
        // Lower-casing with Locale.ROOT keeps the platform name independent of the server's
        // default locale.
        stats = new UsageStats(getDescription().getVersion(),
                getProxy().getName().toLowerCase(Locale.ROOT), "proxy",
                core::usageId, core::metricsEnabled);
        stats.start();

        try {
            profiles = new BungeeProfiles();
        } catch (ReflectiveOperationException | RuntimeException e) {
            getLogger().severe("This proxy build is not supported (" + e
                    + "). Connections cannot be signed, so backends will reject every player.");
        }

        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this,
                new NetworkLockCommand(Settings.CommandNames.read(getDataFolder().toPath().resolve("config.yml"))));
        // The "OK" prefix convention from doctor() decides which lines count as problems worth a
        // warning at startup.
        for (var line : doctor()) {
            if (!line.startsWith("OK")) {
                getLogger().warning("doctor: " + line);
            }
        }
    }

    /**
     * Priority -64 runs among BungeeCord's earliest handlers; an already cancelled event is left
     * untouched.
     */
    @EventHandler(priority = -64)
    public void onPreLogin(PreLoginEvent e) {
        if (e.isCancelled()) {
            return;
        }
        // Connections without an IP socket address are not subject to admission checks.
        if (e.getConnection().getSocketAddress() instanceof InetSocketAddress address) {
            // Each admission outcome maps to a message key; null means the connection is let
            // through.
            String key = switch (core.admit(address.getAddress())) {
                case ALLOWED -> null;
                case LIMITED -> "connection-limited";
                case BLOCKED -> "temporarily-blocked";
                case LOCKDOWN -> "security-error";
            };
            if (key != null) {
                e.setReason(render(key));
                e.setCancelled(true);
            }
        }
    }

    @Override
    public void onDisable() {
        // Either field may still be null if onEnable failed before creating it.
        if (updates != null) {
            updates.stop();
        }
        if (stats != null) {
            stats.stop();
        }
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent e) {
        var p = e.getPlayer();
        // Only players holding networklock.notify or networklock.admin are told about updates, and
        // only while notifications are enabled.
        if (!core.notifyEnabled()) {
            return;
        }
        if (!p.hasPermission("networklock.notify") && !p.hasPermission("networklock.admin")) {
            return;
        }
        var notice = Commands.updateNotice(
                core.messages().get("update-available"), updates);
        // A null notice means there is nothing to announce, so nothing is sent.
        if (notice != null) {
            p.sendMessage(renderMini(notice));
        }
    }

    /**
     * Runs early at priority -64; this deny applies even to connections that passed pre-login.
     */
    @EventHandler(priority = -64)
    public void onLogin(LoginEvent e) {
        // Deny while in lockdown, and always deny when signing cannot work.
        if (core.inLockdown() || profiles == null) {
            e.setReason(render("security-error"));
            e.setCancelled(true);
        }
    }

    /**
     * Priority 64 runs late, so the target seen here already includes other plugins' changes and
     * cancellations.
     */
    @EventHandler(priority = 64)
    public void onServerConnect(ServerConnectEvent e) {
        if (e.isCancelled() || profiles == null) {
            return;
        }
        var player = e.getPlayer();
        // Staying on the same server means no new backend login, so no token is minted.
        if (player.getServer() != null && player.getServer().getInfo().equals(e.getTarget())) {
            return; // already connected to the target
        }
        try {
            String token;
            // Reading and rewriting the profile is one read-modify-write on shared state;
            // serialize the whole sequence on the connection.
            synchronized (player.getPendingConnection()) {
                // Any earlier token is dropped first, so it is neither included in the identity
                // being signed nor left alongside the new one.
                var others = withoutToken(profiles.read(player.getPendingConnection()));
                var identity = new PlayerIdentity(
                        player.getUniqueId(), player.getName(),
                        Addresses.normalize(player.getSocketAddress()), others);
                // The token is bound to the target server's name; returning on null also skips
                // scheduling the cleanup below.
                token = core.mint(identity, e.getTarget().getName());
                if (token == null) {
                    return; // nothing to sign with
                }
                var signed = new ArrayList<>(others);
                // The empty signature is stored as null by BungeeProfiles.write.
                signed.add(new PlayerIdentity.Property("networklock", token, ""));
                profiles.write(player.getPendingConnection(),
                        player.getUniqueId(), player.getName(), signed);
            }
            // If the connection never completes, remove this token after the connect timeout so
            // it is not carried into later connections.
            getProxy().getScheduler().schedule(this,
                    () -> stripToken(player, token), connectTimeout(e) + 2000, TimeUnit.MILLISECONDS);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // The player name goes through SecurityLog.clean before being logged.
            getLogger().severe("Could not sign the connection of " + SecurityLog.clean(player.getName())
                    + " (backend will refuse it): " + ex);
        }
    }

    // Builds without ServerConnectRequest.getConnectTimeout() fall back to 5 seconds.
    private static long connectTimeout(ServerConnectEvent e) {
        // A floor of 1000 ms applies, e.g. a configured 300 ms still yields a 3000 ms cleanup
        // delay after the 2000 ms margin.
        try {
            return Math.max(1000, e.getRequest().getConnectTimeout());
        } catch (LinkageError | RuntimeException old) {
            return 5000;
        }
    }

    @EventHandler(priority = 64)
    public void onServerConnected(ServerConnectedEvent e) {
        // The backend has accepted; the token must not be carried any further.
        stripToken(e.getPlayer(), null);
    }

    @EventHandler(priority = 64)
    public void onKick(ServerKickEvent e) {
        // Remove any token, then translate the backend's kick reason if one applies.
        stripToken(e.getPlayer(), null);
        // The kick reason is flattened to plain text; a null result from translateBackendKick
        // keeps the backend's original reason.
        var reason = e.getReason() == null ? null : e.getReason().toPlainText();
        var replacement = core.translateBackendKick(reason);
        if (replacement != null) {
            e.setReason(renderMini(replacement));
        }
    }

    /**
     * Removes the networklock property from the player's profile. {@code only}, when not null,
     * restricts the removal to that specific token.
     */
    private void stripToken(ProxiedPlayer player, String only) {
        if (profiles == null) {
            return;
        }
        try {
            synchronized (player.getPendingConnection()) {
                var props = profiles.read(player.getPendingConnection());
                // The profile is rewritten only when a matching property exists. Once one matches,
                // every "networklock" property is removed, not just the matching one.
                boolean present = false;
                for (var p : props) {
                    present |= "networklock".equals(p.name()) && (only == null || only.equals(p.value()));
                }
                if (present) {
                    profiles.write(player.getPendingConnection(),
                            player.getUniqueId(), player.getName(), withoutToken(props));
                    // The log line appears only for the timed cleanup path and only in debug mode.
                    if (only != null && core.debug()) {
                        getLogger().info("Removed an unused signature from " + SecurityLog.clean(player.getName())
                                + " (that connection never happened)");
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best-effort; a failed removal is ignored.
        }
    }

    /**
     * Returns a new list in the original order; the input list is not modified.
     */
    private static List<PlayerIdentity.Property> withoutToken(List<PlayerIdentity.Property> props) {
        var out = new ArrayList<PlayerIdentity.Property>(props.size());
        for (var p : props) {
            if (!"networklock".equals(p.name())) {
                out.add(p);
            }
        }
        return out;
    }

    /** Renders the configured message for {@code key}. */
    private BaseComponent render(String key) {
        return renderMini(core.messages().get(key));
    }

    /** Converts MiniMessage or legacy text into a BungeeCord component. */
    private static BaseComponent renderMini(String mini) {
        // Both MiniMessage and legacy input are first turned into legacy colour codes, which
        // BungeeCord can parse into a component.
        return TextComponent.fromLegacy(
                MiniText.anyToLegacy(mini));
    }

    /**
     * Platform checks are appended after the core's lines; lines starting with "OK" are the ones
     * treated as healthy.
     */
    private List<String> doctor() {
        var out = new ArrayList<>(core.doctorLines());
        if (profiles == null) {
            out.add("FAIL proxy internals not recognised; connections are not being signed");
        }
        if (getProxy().getConfig().isIpForward()) {
            out.add("OK   ip_forward is enabled");
        } else {
            out.add("FAIL ip_forward is false in BungeeCord's config.yml; backends cannot verify players");
        }
        return out;
    }

    /** Platform binding only; the behaviour is {@link Commands}. */
    private final class NetworkLockCommand extends Command implements TabExecutor {
        NetworkLockCommand(Settings.CommandNames names) {
            // No permission is passed, so BungeeCord itself lets any sender invoke the command.
            super(names.name(), null, names.aliases().toArray(new String[0]));
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // The anonymous Target adapts core and proxy calls to the interface Commands.dispatch
            // works against.
            Commands.dispatch(getName(), args, sender(sender),
                    new Commands.Target() {
                @Override public List<String> status() {
                    var l = new ArrayList<>(core.statusLines());
                    l.add("Platform: " + getProxy().getName() + " " + getProxy().getVersion());
                    return l;
                }
                @Override public List<String> stats() { return core.statsLines(); }
                @Override public List<String> proxies() { return core.proxiesLines(); }
                @Override public List<String> doctor() { return NetworkLockBungee.this.doctor(); }
                @Override public List<String> reload() { return core.reload(); }
                @Override public UpdateChecker updates() { return updates; }
                @Override public boolean notifyEnabled() { return core.notifyEnabled(); }
                @Override public int servers() { return getProxy().getServers().size(); }
            });
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            return Commands.complete(args, sender(sender));
        }

        private Commands.Sender sender(CommandSender s) {
            return new Commands.Sender() {
                @Override public boolean hasPermission(String node) { return s.hasPermission(node); }
                @Override public String text(String key) { return core.messages().get(key); }
                @Override public void send(String formatted) {
                    s.sendMessage(renderMini(formatted));
                }
                @Override public void lines(List<String> lines) {
                    // The prefix is converted once per batch and prepended to every line, and each
                    // line is sent as its own message.
                    var prefix = MiniText.anyToLegacy(core.messages().get("prefix"));
                    for (var l : lines) {
                        s.sendMessage(TextComponent.fromLegacy(prefix + l));
                    }
                }
            };
        }
    }
}
