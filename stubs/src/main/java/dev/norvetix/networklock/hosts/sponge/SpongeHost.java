/*
 * Stand-in host, not shipped: the Sponge (API 8+) server for the stand-in line reader. It reads
 * META-INF/sponge_plugins.json from the jar with Sponge's own metadata reader, builds the plug-in's
 * container, creates the entry point with Guice (container, log4j logger, @ConfigDir path
 * config/<id>), registers its listeners, fires ConstructPluginEvent and then
 * RegisterCommandEvent<Command.Raw>. A login fires ServerSideConnectionEvent.Auth and, unless it
 * was cancelled, places the player and fires ServerSideConnectionEvent.Join; stop fires
 * StoppingEngineEvent. The plug-in logs INFO and up to standard error.
 */
package dev.norvetix.networklock.hosts.sponge;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Provides;

import dev.norvetix.networklock.hosts.Host;
import dev.norvetix.networklock.hosts.Out;
import dev.norvetix.networklock.hosts.Permissions;
import dev.norvetix.networklock.hosts.PluginLoader;
import dev.norvetix.networklock.hosts.Prop;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessageFactory;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.plugin.PluginCandidate;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.StandardPluginCandidate;
import org.spongepowered.plugin.builtin.jvm.JVMPluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;
import org.spongepowered.plugin.builtin.jvm.locator.JVMPluginResource;
import org.spongepowered.plugin.builtin.jvm.locator.ResourceType;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;

/**
 * The stand-in Sponge server.
 */
public final class SpongeHost extends Host {

    private final EventManager events = new EventManager();
    /** Commands by lower-case alias. */
    private final Map<String, Command.Raw> commands = new ConcurrentHashMap<>();
    /** Players in the world by name. */
    private final Map<String, Players.StandInPlayer> players = new ConcurrentHashMap<>();

    public SpongeHost(String platform) {
        super(platform);
    }

    @Override
    public String[] start(Path plugin) throws Exception {
        PluginLoader loader = new PluginLoader(plugin, List.of());
        PluginMetadata metadata = MetadataParser.read(new StringReader(loader.read("META-INF/sponge_plugins.json")))
                .metadata().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("sponge_plugins.json declares no plug-in"));
        Manifest manifest;
        try (JarFile jar = new JarFile(plugin.toFile())) {
            manifest = jar.getManifest();
        }
        Logger logger = new SimpleLogger(metadata.id(), Level.INFO, true, false, false, false, null,
                ParameterizedMessageFactory.INSTANCE, PropertiesUtil.getProperties(), System.err);
        Container container = new Container(new StandardPluginCandidate<>(metadata,
                new JVMPluginResource("java_directory", ResourceType.JAR, plugin, manifest)), logger);

        Class<?> main = Class.forName(metadata.entrypoint(), true, loader);
        Plugin annotation = main.getAnnotation(Plugin.class);
        if (annotation == null || !annotation.value().equals(metadata.id())) {
            throw new IllegalStateException(main + " is not annotated @Plugin(\"" + metadata.id() + "\")");
        }
        Path config = Path.of("config").toAbsolutePath();
        // Only the container, the log4j Logger and the private @ConfigDir path can be injected
        // here, unlike Sponge, which also provides the shared config root (@ConfigDir(sharedRoot =
        // true)) and game objects such as Game.
        Object instance = Guice.createInjector(new PluginModule(container, logger, config)).getInstance(main);
        container.initialize(instance);

        events.register(instance);
        // Only construction and command registration are fired at start, unlike Sponge, which also
        // fires lifecycle events such as StartingEngineEvent and StartedEngineEvent.
        events.post(new Events.Construct(), null);
        events.post(new Events.RegisterCommands(commands), Command.Raw.class);
        return new String[]{metadata.name().orElse(metadata.id()), metadata.version().toString()};
    }

    @Override
    public void command(String player, String label, String[] args, boolean tab) throws Exception {
        Command.Raw command = commands.get(label.toLowerCase(Locale.ROOT));
        Cause cause = new Cause(player);
        if (command == null || !command.canExecute(cause)) {
            Out.line("unknown command");
            return;
        }
        Reader arguments = new Reader(String.join(" ", args));
        if (tab) {
            Out.completions(command.complete(cause, arguments).stream().map(CommandCompletion::completion).toList());
            return;
        }
        try {
            command.process(cause, arguments);
        } catch (CommandException e) {
            cause.sendMessage(Component.text(e.getMessage()));
        }
    }

    @Override
    public boolean line(String verb, List<String> args) throws Exception {
        switch (verb) {
            case "login" -> login(args.get(0), UUID.fromString(args.get(1)), InetAddress.getByName(args.get(2)),
                    Prop.parseAll(args.subList(3, args.size())));
            case "info" -> {
                Players.StandInPlayer p = players.get(args.get(0));
                if (p == null) {
                    throw new IllegalArgumentException("no player " + args.get(0));
                }
                Out.line((p.name() + " properties: " + Players.format(p.profile())).trim());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A player arrives: Auth, then, unless it was cancelled, Join. */
    private void login(String name, UUID uuid, InetAddress address, List<Prop> props) {
        com.mojang.authlib.GameProfile profile = Players.mojang(uuid, name, props);
        Connection network = new Connection();
        network.setListener(new ServerLoginPacketListenerImpl(profile));
        Players.StandInConnection connection = new Players.StandInConnection(network, new InetSocketAddress(address, 0));

        Events.Auth auth = new Events.Auth(connection, Players.snapshot(profile));
        events.post(auth, null);
        if (auth.isCancelled()) {
            Out.line("denied " + name + ": " + Out.plain(auth.message()));
            return;
        }
        // The player is placed with the profile the login listener holds now.
        Players.StandInPlayer player = new Players.StandInPlayer(
                ((ServerLoginPacketListenerImpl) network.getPacketListener()).authenticatedProfile());
        players.put(player.name(), player);
        events.post(new Events.Join(connection, player), null);
        Out.line(("allowed " + player.name() + " properties: " + Players.format(player.profile())).trim());
    }

    @Override
    public void stop() {
        // Only StoppingEngineEvent is fired, unlike Sponge, which also fires StoppedGameEvent on
        // shutdown.
        events.post(new Events.Stopping(), null);
    }

    /** The plug-in's container; the server hands it the instance once created. */
    private static final class Container extends JVMPluginContainer {
        Container(PluginCandidate<JVMPluginResource> candidate, Logger logger) {
            super(candidate, logger);
        }

        void initialize(Object instance) {
            initializeInstance(instance);
        }
    }

    /** What Sponge injects into a plug-in's constructor; its own config folder is config/<id>. */
    private static final class PluginModule extends AbstractModule {
        private final PluginContainer container;
        private final Logger logger;
        private final Path config;

        PluginModule(PluginContainer container, Logger logger, Path config) {
            this.container = container;
            this.logger = logger;
            this.config = config;
        }

        @Override
        protected void configure() {
            bind(PluginContainer.class).toInstance(container);
            bind(Logger.class).toInstance(logger);
        }

        @Provides
        @ConfigDir(sharedRoot = false)
        Path pluginConfig() {
            return config.resolve(container.metadata().id());
        }
    }

    /** The console (null) or a player running a command; replies print as NAME &lt;- LINE. */
    private record Cause(String player) implements CommandCause, Audience {
        @Override
        public boolean hasPermission(String permission) {
            return Permissions.has(player, permission);
        }

        @Override
        public Audience audience() {
            return this;
        }

        @Override
        public void sendMessage(Component message) {
            Out.message(player == null ? "console" : player, Out.plain(message));
        }
    }

    /** The argument string of one command line. */
    private record Reader(String remaining) implements ArgumentReader.Mutable {
    }
}
