/*
 * Stand-in host, not shipped: Paper (paper) and Spigot (spigot). It reads plugin.yml from the jar,
 * creates the JavaPlugin through its no-arg constructor and sets it up as Bukkit does (server,
 * description, data folder plugins/NAME, a logger writing to standard error), then enables it.
 * 'login' is Paper's AsyncPlayerPreLoginEvent with the profile (paper only), then PlayerLoginEvent
 * with a player holding the profile, then PlayerJoinEvent if still allowed. The spigot mode hides
 * the Paper profile API from the plug-in's class loader. 'disable' disables the plug-in while the
 * server runs; stop disables it with isStopping() true.
 */
package dev.norvetix.networklock.hosts.bukkit;

import com.google.common.net.InetAddresses;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import dev.norvetix.networklock.hosts.Host;
import dev.norvetix.networklock.hosts.Out;
import dev.norvetix.networklock.hosts.PluginLoader;
import dev.norvetix.networklock.hosts.Prop;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The Paper / Spigot stand-in.
 */
public final class BukkitHost extends Host {

    private final boolean paper;
    private final Map<String, HostPlayer> online = new ConcurrentHashMap<>();
    private HostServer server;
    private JavaPlugin plugin;
    private boolean enabled;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            Out.message("console", Out.plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public BukkitHost(String platform) {
        super(platform);
        this.paper = platform.equals("paper");
    }

    @Override
    public String[] start(Path jar) throws Exception {
        PluginLoader loader = new PluginLoader(jar, paper ? List.of() : List.of("com.destroystokyo.paper."));
        Map<?, ?> yml = new Yaml().load(loader.read("plugin.yml"));
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        Properties properties = new Properties();
        if (Files.isRegularFile(Path.of("server.properties"))) {
            try (Reader in = Files.newBufferedReader(Path.of("server.properties"))) {
                properties.load(in);
            }
        }
        server = new HostServer(paper ? "Paper" : "Spigot", properties.getProperty("server-ip", "").trim(),
                Integer.parseInt(properties.getProperty("server-port", "25565").trim()));

        plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        // The server, description, data folder and logger are set through init only after the
        // constructor has returned, unlike Bukkit, where the JavaPlugin constructor has the
        // plug-in class loader initialize them while the plug-in is being constructed.
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class,
                File.class, Logger.class);
        init.setAccessible(true);
        init.invoke(plugin, server, description, new File("plugins", description.getName()),
                logger(description.getName()));
        // onLoad is never called before onEnable here, unlike Bukkit, which calls onLoad when it
        // loads the plug-in and onEnable later.
        plugin.onEnable();
        enabled = true;
        return new String[]{description.getName(), description.getVersion()};
    }

    /** The plug-in's logger: "[LEVEL] [NAME] message" lines on standard error. */
    private static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                return "[" + r.getLevel() + "] [" + name + "] " + formatMessage(r) + System.lineSeparator();
            }
        });
        logger.addHandler(handler);
        return logger;
    }

    @Override
    public void command(String player, String label, String[] args, boolean tab) {
        CommandSender sender = player == null ? console : player(player);
        Command command = server.getCommandMap().get(label);
        if (command == null) {
            Out.line("unknown command");
        } else if (tab) {
            Out.completions(command.tabComplete(sender, label, args));
        } else {
            command.execute(sender, label, args);
        }
    }

    @Override
    public boolean line(String verb, List<String> args) throws Exception {
        switch (verb) {
            case "login" -> login(args.get(0), UUID.fromString(args.get(1)), InetAddresses.forString(args.get(2)),
                    Prop.parseAll(args.subList(3, args.size())));
            case "info" -> Out.line((args.get(0) + " properties: " + properties(player(args.get(0)))).trim());
            case "disable" -> disable();
            default -> {
                return false;
            }
        }
        return true;
    }

    private void login(String name, UUID uuid, InetAddress address, List<Prop> props) throws InterruptedException {
        GameProfile profile = new GameProfile(uuid, name);
        for (Prop p : props) {
            profile.getProperties().put(p.name(), new Property(p.name(), p.value(), p.signature()));
        }
        // Only the paper mode fires AsyncPlayerPreLoginEvent here, so the spigot mode skips it and
        // goes straight to PlayerLoginEvent, unlike Spigot, which also fires
        // AsyncPlayerPreLoginEvent on a login thread before PlayerLoginEvent.
        if (paper) {
            AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, address, address, uuid, false,
                    new HostProfile(profile), "localhost");
            // Paper fires this event on a login thread of its own, not the main thread.
            Thread thread = new Thread(() -> server.getPluginManager().fire(pre), "User Authenticator");
            thread.start();
            thread.join();
            if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                Out.line("denied " + name + ": " + Out.plain(pre.getKickMessage()));
                return;
            }
            profile = ((HostProfile) pre.getPlayerProfile()).game();
        }
        HostPlayer player = new HostPlayer(new ServerPlayer(profile));
        PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", address);
        server.getPluginManager().fire(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            Out.line("denied " + name + ": " + Out.plain(login.getKickMessage()));
            return;
        }
        online.put(name, player);
        server.getPluginManager().fire(new PlayerJoinEvent(player, name + " joined the game"));
        Out.line(("allowed " + name + " properties: " + properties(player)).trim());
    }

    private HostPlayer player(String name) {
        HostPlayer player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " on this server");
        }
        return player;
    }

    /** The properties of the profile the player holds now. */
    private static String properties(HostPlayer player) {
        List<Prop> out = new ArrayList<>();
        for (Property p : player.getProfile().getProperties().values()) {
            out.add(new Prop(p.getName(), p.getValue(), p.getSignature()));
        }
        return Prop.format(out);
    }

    /** Disables the plug-in as Bukkit does: onDisable, then its event handlers are dropped. */
    private void disable() {
        if (enabled) {
            enabled = false;
            plugin.onDisable();
            server.getPluginManager().unregister(plugin);
        }
    }

    @Override
    public void stop() {
        server.stopping();
        disable();
    }
}
