/*
 * Stand-in host, not shipped: stands in for the Velocity 3.x proxy. It reads velocity-plugin.json
 * from the plug-in jar, builds the main class with Guice (the ProxyServer, an SLF4J logger and the
 * @DataDirectory path plugins/<id>), registers it as a listener and fires ProxyInitializeEvent. Each
 * event goes to the @Subscribe methods, higher priority first. The backends are the [servers]
 * entries of velocity.toml in the server folder. A player joins through pre-login, login and
 * post-login; a connect fires the pre-connect event, prints what the backend would be handed and,
 * unless the connection fails, fires the connected event; a backend's kick fires the kicked event
 * and prints the message the player is shown. Typed commands go to the command registered under
 * the typed name or alias; stop fires ProxyShutdownEvent.
 */
package dev.norvetix.networklock.hosts.velocity;

import com.google.common.net.InetAddresses;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.GameProfile;
import com.velocitypowered.api.util.ProxyVersion;

import dev.norvetix.networklock.hosts.Host;
import dev.norvetix.networklock.hosts.Out;
import dev.norvetix.networklock.hosts.PluginLoader;
import dev.norvetix.networklock.hosts.Prop;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Velocity stand-in.
 */
public final class VelocityHost extends Host {

    /** A {@code name = "host:port"} line; the name may be quoted, as TOML allows. */
    private static final Pattern SERVER = Pattern.compile("^\\s*\"?([\\w.-]+)\"?\\s*=\\s*\"([^\"]*):(\\d+)\"\\s*$");

    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, VelocityPlayer> players = new LinkedHashMap<>();
    /** Registered commands by lower-case name and alias. */
    private final Map<String, Command> commands = new LinkedHashMap<>();
    /** The plug-in's handlers, higher priority first. */
    private final List<Method> handlers = new ArrayList<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            Out.message("console", Out.plain(message));
        }
    };
    private Object plugin;

    public VelocityHost(String platform) {
        super(platform);
    }

    @Override
    public String[] start(Path jar) throws Exception {
        readServers(Path.of("velocity.toml"));
        PluginLoader loader = new PluginLoader(jar, List.of());
        JsonObject json = JsonParser.parseString(loader.read("velocity-plugin.json")).getAsJsonObject();
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        String version = json.has("version") ? json.get("version").getAsString() : null;
        Class<?> main = Class.forName(json.get("main").getAsString(), true, loader);

        PluginDescription description = () -> Optional.ofNullable(version);
        PluginContainer container = () -> description;
        ProxyServer proxy = new Proxy(instance -> instance == plugin ? Optional.of(container) : Optional.empty());
        Path dataDirectory = Path.of("plugins", id);
        plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(proxy);
                bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(main);

        // The main instance is a listener; its handlers in the class and its superclasses.
        for (Class<?> c = main; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    handlers.add(m);
                }
            }
        }
        handlers.sort(Comparator.comparingInt((Method m) -> -m.getAnnotation(Subscribe.class).priority()));
        fire(new ProxyInitializeEvent());
        return new String[]{name, version == null ? "unknown" : version};
    }

    /** The servers listed in the [servers] table of velocity.toml; the try list is no server. */
    private void readServers(Path toml) throws Exception {
        if (!Files.exists(toml)) {
            return;
        }
        boolean inServers = false;
        for (String line : Files.readAllLines(toml)) {
            String text = line.trim();
            if (text.startsWith("[")) {
                inServers = text.equals("[servers]");
                continue;
            }
            Matcher m = SERVER.matcher(text);
            if (inServers && m.matches() && !m.group(1).equals("try")) {
                ServerInfo info = new ServerInfo(m.group(1),
                        InetSocketAddress.createUnresolved(m.group(2), Integer.parseInt(m.group(3))));
                servers.put(m.group(1), () -> info);
            }
        }
    }

    /** Hands the event to every handler taking its type, in order, and returns it. */
    private <E> E fire(E event) {
        for (Method m : handlers) {
            if (m.getParameterTypes()[0].isInstance(event)) {
                try {
                    m.invoke(plugin, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    // As the proxy does: the failure is logged and the other handlers still run.
                    System.err.println("Couldn't pass " + event.getClass().getSimpleName() + " to " + m);
                    (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
                }
            }
        }
        return event;
    }

    @Override
    public void command(String player, String label, String[] args, boolean tab) {
        Command command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            Out.line("unknown command");
            return;
        }
        CommandSource source = player == null ? console : online(player);
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return args;
            }
        };
        if (!(command instanceof SimpleCommand simple)) {
            throw new IllegalStateException("the stand-in runs only SimpleCommand");
        }
        if (tab) {
            Out.completions(simple.suggest(invocation));
        } else {
            simple.execute(invocation);
        }
    }

    @Override
    public boolean line(String verb, List<String> args) {
        switch (verb) {
            case "join" -> join(args.get(0), UUID.fromString(args.get(1)), args.get(2),
                    Prop.parseAll(args.subList(3, args.size())));
            case "connect" -> connect(online(args.get(0)), server(args.get(1)),
                    args.size() > 2 && args.get(2).equals("fail"));
            case "kick" -> kick(online(args.get(0)), server(args.get(1)),
                    String.join(" ", args.subList(2, args.size())));
            case "info" -> Out.line((args.get(0) + " properties: "
                    + Prop.format(props(online(args.get(0)).getGameProfileProperties()))).trim());
            default -> {
                return false;
            }
        }
        return true;
    }

    private void join(String name, UUID id, String ip, List<Prop> props) {
        InetSocketAddress address = new InetSocketAddress(InetAddresses.forString(ip), 0);
        PreLoginEvent pre = fire(new PreLoginEvent(() -> address, name));
        if (!pre.getResult().isAllowed()) {
            denied(name, pre.getResult().getReasonComponent());
            return;
        }
        List<GameProfile.Property> properties = new ArrayList<>();
        for (Prop p : props) {
            properties.add(new GameProfile.Property(p.name(), p.value(), p.signature() == null ? "" : p.signature()));
        }
        VelocityPlayer player = new VelocityPlayer(name, id, address, properties);
        LoginEvent login = fire(new LoginEvent(player));
        if (!login.getResult().isAllowed()) {
            denied(name, login.getResult().getReasonComponent());
            return;
        }
        players.put(name, player);
        fire(new PostLoginEvent(player));
        Out.line("joined " + name);
    }

    private static void denied(String name, Optional<Component> reason) {
        for (String l : reason.map(Out::plain).orElse("").split("\n", -1)) {
            Out.line("denied " + name + ": " + l);
        }
    }

    /**
     * The pre-connect event; unless denied, the backend is handed the player's identity and profile
     * properties as they are now. With {@code fail} the connection never completes.
     */
    private void connect(VelocityPlayer player, RegisteredServer server, boolean fail) {
        ServerPreConnectEvent pre = fire(new ServerPreConnectEvent(player, server));
        if (!pre.getResult().isAllowed()) {
            Out.line("denied " + player.getUsername() + ": connection to " + server.getServerInfo().getName() + " cancelled");
            return;
        }
        RegisteredServer target = pre.getResult().getServer().orElseThrow();
        Out.line(("forward " + player.getUsername() + " " + player.getUniqueId() + " "
                + player.getRemoteAddress().getAddress().getHostAddress() + " "
                + Prop.format(props(player.getGameProfileProperties()))).trim());
        if (fail) {
            player.connecting = target;
            return;
        }
        player.connecting = null;
        RegisteredServer previous = player.getCurrentServer().map(c -> c.getServer()).orElse(null);
        fire(new ServerConnectedEvent(player, target, previous));
        // As the proxy's post-connect event says, the new server is the current one only now.
        player.current = () -> target;
    }

    /**
     * SERVER kicks the player. As Velocity does by default, a player refused by the server it was
     * connecting to while on another server stays there and is told; otherwise it is disconnected
     * (the stand-in has no fallback servers to redirect to).
     */
    private void kick(VelocityPlayer player, RegisteredServer server, String text) {
        boolean connecting = server.equals(player.connecting);
        if (!connecting && !player.getCurrentServer().map(c -> c.getServer().equals(server)).orElse(false)) {
            throw new IllegalArgumentException(player.getUsername() + " is not on " + server.getServerInfo().getName());
        }
        Component reason = Component.text(text);
        KickedFromServerEvent.ServerKickResult initial = connecting && player.current != null
                ? KickedFromServerEvent.Notify.create(reason)
                : KickedFromServerEvent.DisconnectPlayer.create(reason);
        KickedFromServerEvent e = fire(new KickedFromServerEvent(player, server, reason, connecting, initial));
        if (connecting) {
            player.connecting = null;
        }
        Component shown;
        if (e.getResult() instanceof KickedFromServerEvent.DisconnectPlayer disconnect) {
            players.remove(player.getUsername());
            shown = disconnect.getReasonComponent();
        } else if (e.getResult() instanceof KickedFromServerEvent.Notify notify) {
            shown = notify.getMessageComponent();
        } else {
            throw new IllegalStateException("the stand-in cannot redirect players: " + e.getResult());
        }
        for (String l : Out.plain(shown).split("\n", -1)) {
            Out.line("kicked " + player.getUsername() + ": " + l);
        }
    }

    private static List<Prop> props(List<GameProfile.Property> properties) {
        List<Prop> out = new ArrayList<>();
        for (GameProfile.Property p : properties) {
            out.add(new Prop(p.getName(), p.getValue(), p.getSignature()));
        }
        return out;
    }

    private VelocityPlayer online(String name) {
        VelocityPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " on the proxy");
        }
        return player;
    }

    private RegisteredServer server(String name) {
        RegisteredServer server = servers.get(name);
        if (server == null) {
            throw new IllegalArgumentException("no server " + name + " in velocity.toml");
        }
        return server;
    }

    @Override
    public void stop() {
        fire(new ProxyShutdownEvent());
    }

    /** The proxy as the plug-in sees it, with the command manager that keeps what it registers. */
    private final class Proxy implements ProxyServer, CommandManager {

        private final PluginManager plugins;

        Proxy(PluginManager plugins) {
            this.plugins = plugins;
        }

        @Override
        public Collection<RegisteredServer> getAllServers() {
            return List.copyOf(servers.values());
        }

        @Override
        public CommandManager getCommandManager() {
            return this;
        }

        @Override
        public PluginManager getPluginManager() {
            return plugins;
        }

        @Override
        public ProxyVersion getVersion() {
            return new ProxyVersion("Velocity", "stand-in", "stand-in");
        }

        @Override
        public CommandMeta.Builder metaBuilder(String alias) {
            List<String> aliases = new ArrayList<>(List.of(alias.toLowerCase(Locale.ROOT)));
            return new CommandMeta.Builder() {
                @Override
                public CommandMeta.Builder aliases(String... more) {
                    Arrays.stream(more).map(a -> a.toLowerCase(Locale.ROOT)).forEach(aliases::add);
                    return this;
                }

                @Override
                public CommandMeta.Builder plugin(Object plugin) {
                    return this;
                }

                @Override
                public CommandMeta build() {
                    List<String> all = List.copyOf(aliases);
                    return () -> all;
                }
            };
        }

        @Override
        public void register(CommandMeta meta, Command command) {
            for (String alias : meta.getAliases()) {
                commands.put(alias, command);
            }
        }
    }
}
