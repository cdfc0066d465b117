/*
 * Plugin entry point that wires the backend verification core into Bukkit. onEnable builds the
 * BackendCore, update checker and usage stats, then registers exactly one login listener. That is
 * the Paper one when PaperSupport finds the profile API, otherwise the reflective legacy one,
 * whose own probe may block the platform after core.start. Any exception during startup blocks the
 * platform. The admin command forwards to the shared Commands dispatcher through adapters over the
 * core, and doctor combines the core's checks with the server's proxy forwarding files.
 */
package dev.norvetix.networklock.bukkit;

import dev.norvetix.networklock.core.BackendCore;
import dev.norvetix.networklock.core.Commands;
import dev.norvetix.networklock.core.JulLog;
import dev.norvetix.networklock.core.MiniText;
import dev.norvetix.networklock.core.UpdateChecker;
import dev.norvetix.networklock.core.UsageStats;
import dev.norvetix.networklock.core.config.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class NetworkLockBukkit extends JavaPlugin {

    private BackendCore core;

    private UpdateChecker updates;

    private UsageStats stats;

    @Override
    public void onEnable() {
        JulLog log = new JulLog(getLogger());
        // The core gets the data folder, a JUL-backed log, a millisecond clock and the process
        // environment. It is created outside the try so that the catch below can always call
        // blockPlatform on it.
        core = new BackendCore(getDataFolder().toPath(), log, System::currentTimeMillis, System.getenv());
        // The enable switches are passed as method references, so the checker and stats evaluate
        // them rather than having them fixed here.
        updates = new UpdateChecker(getDescription().getVersion(), log, core::updatesEnabled);
        stats = new UsageStats(getDescription().getVersion(),
                getServer().getName().toLowerCase(Locale.ROOT), "server", core::usageId,
                core::metricsEnabled);
        try {
            String unsupported = null;
            // The Paper listener is chosen whenever its API is present; only on the legacy path is
            // the authlib probe consulted, so unsupported stays null on Paper.
            if (PaperSupport.missingApi() == null) {
                getServer().getPluginManager().registerEvents(new PaperLoginListener(core, getLogger()), this);
            } else {
                unsupported = LegacyLoginListener.missingApi();
                // The legacy listener is registered even when authlib is missing. Its verify then
                // denies on the reflective failure, and the reason is also handed to blockPlatform
                // after core.start.
                getServer().getPluginManager().registerEvents(new LegacyLoginListener(core, getLogger()), this);
            }
            core.start();
            if (unsupported != null) {
                core.blockPlatform(unsupported);
            }
            // Command name and aliases are read from config.yml in the plugin's data folder.
            registerCommand(Settings.CommandNames.read(getDataFolder().toPath().resolve("config.yml")));
            updates.start();
            stats.start();
            // Doctor runs once at startup, and every line not starting with OK, meaning FAIL and
            // WARN findings, is logged as a warning.
            for (String line : doctor()) {
                if (!line.startsWith("OK")) {
                    getLogger().warning("doctor: " + line);
                }
            }
        } catch (Throwable t) {
            // any startup failure must leave the backend denying every login rather than unprotected
            getLogger().severe("Startup error (" + t + "); all logins will be denied");
            // Only the exception's simple class name goes to the core; the full exception text is
            // in the log line above.
            core.blockPlatform("startup error: " + t.getClass().getSimpleName());
        }
    }

    private void registerCommand(Settings.CommandNames names) {
        // the command map is looked up reflectively; a failure only costs the command
        try {
            // getCommandMap is looked up on the runtime server class. A failed cast to CommandMap
            // is a ClassCastException, which the RuntimeException catch also covers; "networklock"
            // is the fallback prefix for the command.
            Object commandMap = getServer().getClass().getMethod("getCommandMap").invoke(getServer());
            ((CommandMap) commandMap).register("networklock", new NetworkLockCommand(names));
        } catch (ReflectiveOperationException | RuntimeException e) {
            getLogger().warning("Could not register the /" + names.name() + " command: " + e);
        }
    }

    @Override
    public void onDisable() {
        // These are null only if onEnable threw before constructing them, for example from the
        // BackendCore constructor.
        if (updates != null) {
            updates.stop();
        }
        if (stats != null) {
            stats.stop();
        }
        // being disabled outside a shutdown leaves this backend without any login checks
        if (!PaperSupport.isStopping(getServer())) {
            getLogger().severe("NetworkLock was disabled while the server is running: this backend "
                    + "no longer rejects direct or forged logins. Restart the server to restore protection.");
        }
    }

    /**
     * Command whose name, aliases and usage text are all derived from the configured names.
     */
    private final class NetworkLockCommand extends Command {

        NetworkLockCommand(Settings.CommandNames names) {
            super(names.name(), "NetworkLock administration",
                    "/" + names.name() + " help", names.aliases());
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Each run builds a fresh Target adapter over the current core and update checker, so
            // dispatch sees live values.
            Commands.dispatch(getName(), args, sender(sender), new Commands.Target() {
                @Override
                public List<String> status() {
                    // The core's lines are copied before the platform line is appended, so the
                    // core's own list is never modified.
                    List<String> l = new ArrayList<>(core.statusLines());
                    l.add("Platform: " + getServer().getName() + " " + getServer().getBukkitVersion());
                    return l;
                }

                @Override
                public List<String> stats() {
                    return core.statsLines();
                }

                @Override
                public List<String> proxies() {
                    return core.proxiesLines();
                }

                @Override
                public List<String> doctor() {
                    return NetworkLockBukkit.this.doctor();
                }

                @Override
                public List<String> reload() {
                    return core.reload();
                }

                @Override
                public UpdateChecker updates() {
                    return updates;
                }

                @Override
                public boolean notifyEnabled() {
                    return false;
                }

                @Override
                public int servers() {
                    return core.trustedProxyCount();
                }
            });
            // Returning true always keeps Bukkit from printing the usage text, whatever dispatch
            // did.
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // Completion uses the same sender adapter as execution, so permission checks match.
            return Commands.complete(args, sender(sender));
        }
    }

    /**
     * Adapts a Bukkit sender to the core's Sender: permission checks go straight to Bukkit, texts
     * come from the core, and single messages are converted to legacy colour codes.
     */
    private Commands.Sender sender(CommandSender s) {
        return new Commands.Sender() {
            @Override
            public boolean hasPermission(String node) {
                return s.hasPermission(node);
            }

            @Override
            public String text(String key) {
                return core.text(key);
            }

            @Override
            public void send(String formatted) {
                s.sendMessage(MiniText.anyToLegacy(formatted));
            }

            @Override
            public void lines(List<String> lines) {
                // Only the prefix is converted, once per call, and prepended to each line; the
                // lines themselves are sent as given.
                String prefix = MiniText.anyToLegacy(core.text("prefix"));
                for (String l : lines) {
                    s.sendMessage(prefix + l);
                }
            }
        };
    }

    /**
     * Operator self-check: the core's own checks, plus the proxy forwarding setup read from
     * spigot.yml / paper-global.yml / paper.yml in the working directory and the listen address.
     */
    private List<String> doctor() {
        List<String> out = new ArrayList<>();
        out.addAll(core.doctorLines());
        // These paths are relative to the process working directory, not the plugin data folder.
        File spigotYml = new File("spigot.yml");
        // A missing spigot.yml counts as BungeeCord forwarding off.
        boolean bungee = spigotYml.isFile()
                && YamlConfiguration.loadConfiguration(spigotYml).getBoolean("settings.bungeecord", false);
        File paperGlobal = new File("config", "paper-global.yml");
        File paperYml = new File("paper.yml");
        // && binds tighter than ||, so this reads: paper-global.yml enables Velocity, or the older
        // paper.yml key does; either file alone is enough.
        boolean velocity = paperGlobal.isFile()
                && YamlConfiguration.loadConfiguration(paperGlobal).getBoolean("proxies.velocity.enabled", false)
                || paperYml.isFile()
                && YamlConfiguration.loadConfiguration(paperYml).getBoolean("settings.velocity-support.enabled", false);
        // without Spigot's classes there is no proxy forwarding to check at all
        if (!PaperSupport.hasSpigot()) {
            out.add("FAIL this is CraftBukkit, which has no proxy forwarding at all; every login is"
                    + " denied. Use Spigot, Paper or a Paper fork behind a proxy");
        } else if (!bungee && !velocity) {
            // Exactly one forwarding mode must be on. With neither, nothing forwards the player's
            // identity; with both, the setup is ambiguous.
            out.add("FAIL no proxy forwarding enabled (spigot.yml settings.bungeecord, or Velocity"
                    + " forwarding in paper-global.yml / paper.yml); players cannot be verified and"
                    + " every login is denied");
        } else if (bungee && velocity) {
            out.add("FAIL both spigot.yml settings.bungeecord and Velocity forwarding are enabled;"
                    + " enable only the one your proxy uses");
        } else {
            // Reached only with exactly one mode on; for example, bungee false and velocity true
            // gives "Velocity modern".
            out.add("OK   proxy forwarding: " + (velocity ? "Velocity modern" : "BungeeCord legacy"));
        }
        if (getServer().getIp().isEmpty() || getServer().getIp().equals("0.0.0.0")) {
            out.add("WARN server listens on all interfaces; firewall port " + getServer().getPort()
                    + " so only your proxies can reach it (NetworkLock still rejects direct logins)");
        }
        return out;
    }
}
