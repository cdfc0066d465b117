/*
 * Stand-in host, not shipped: the BungeeCord proxy ('bungeecord'). It starts the plug-in the way
 * BungeeCord does, with the API's own PluginManager: the jar is copied into plugins/ in the server
 * folder, found there by its bungee.yml, loaded in the API's plug-in class loader and enabled. It
 * then runs the proxy lines of ../shared/hosts.md, delivering every event through
 * PluginManager.callEvent (by priority) and every command through dispatchCommand:
 * - join: pre-login; the login profile the session server would answer (uuid and properties) is
 *   set on the pending connection; login; post-login. A cancelled event denies the player.
 * - connect: the server connect event; unless it is cancelled (or the player is already there),
 *   what ip_forward hands the backend (uuid, client address, login profile properties), then,
 *   unless the connection fails, the connected event and the switch to that server.
 * - kick: the server kick event with that reason, then the message the player is shown; the player
 *   stays on the proxy, as when sent to a fallback server, so 'info' still answers.
 * - info: the properties of the login profile.
 */
package dev.norvetix.networklock.hosts.bungee;

import com.google.common.net.InetAddresses;

import dev.norvetix.networklock.hosts.Host;
import dev.norvetix.networklock.hosts.Out;
import dev.norvetix.networklock.hosts.Prop;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.connection.LoginResult;
import net.md_5.bungee.protocol.data.Property;

/**
 * The BungeeCord stand-in.
 */
public final class BungeeHost extends Host {

    private BungeeProxy proxy;

    public BungeeHost(String platform) {
        super(platform);
    }

    @Override
    public String[] start(Path plugin) throws Exception {
        proxy = new BungeeProxy(Path.of("").toAbsolutePath().toFile());
        ProxyServer.setInstance(proxy);
        Path plugins = proxy.getPluginsFolder().toPath();
        Path jar = Files.copy(plugin, Files.createDirectories(plugins).resolve(plugin.getFileName()),
                StandardCopyOption.REPLACE_EXISTING);
        PluginManager manager = proxy.getPluginManager();
        manager.detectPlugins(plugins.toFile());
        manager.loadPlugins();
        manager.enablePlugins();
        for (Plugin p : manager.getPlugins()) {
            if (Files.isSameFile(p.getFile().toPath(), jar)) {
                return new String[]{p.getDescription().getName(), p.getDescription().getVersion()};
            }
        }
        throw new IllegalStateException("the plug-in in " + jar + " did not load");
    }

    @Override
    public void command(String player, String label, String[] args, boolean tab) {
        CommandSender sender = player == null ? proxy.getConsole() : player(player);
        // A client asks for completions with the line up to the cursor, so the last argument may be empty.
        String line = tab || args.length > 0 ? label + " " + String.join(" ", args) : label;
        List<String> completions = tab ? new ArrayList<>() : null;
        if (!proxy.getPluginManager().dispatchCommand(sender, line, completions)) {
            Out.line("unknown command");
        } else if (tab) {
            Out.completions(completions);
        }
    }

    @Override
    public boolean line(String verb, List<String> args) {
        switch (verb) {
            case "join" -> join(args);
            case "connect" -> connect(args);
            case "kick" -> kick(args);
            case "info" -> {
                Player player = player(args.get(0));
                Out.line((player.getName() + " properties: " + Prop.format(properties(player))).trim());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void stop() {
        proxy.stop();
    }

    private void join(List<String> args) {
        if (args.size() < 3) {
            throw new IllegalArgumentException("usage: join NAME UUID IP [PROP...]");
        }
        String name = args.get(0);
        UUID uuid = UUID.fromString(args.get(1));
        InitialHandler connection = new InitialHandler(name, uuid,
                new InetSocketAddress(InetAddresses.forString(args.get(2)), 0));
        List<Prop> props = Prop.parseAll(args.subList(3, args.size()));
        PreLoginEvent preLogin = fire(done -> new PreLoginEvent(connection, done));
        if (preLogin.isCancelled()) {
            denied(name, preLogin.getReason());
            return;
        }
        Property[] properties = new Property[props.size()];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new Property(props.get(i).name(), props.get(i).value(), props.get(i).signature());
        }
        connection.setLoginProfile(new LoginResult(uuid.toString().replace("-", ""), name, properties));
        LoginEvent login = fire(done -> new LoginEvent(connection, done));
        if (login.isCancelled()) {
            denied(name, login.getReason());
            return;
        }
        Player player = new Player(connection);
        proxy.addPlayer(player);
        this.<PostLoginEvent>fire(done -> new PostLoginEvent(player, null, done));
        Out.line("joined " + name);
    }

    private void connect(List<String> args) {
        boolean fail = args.size() == 3 && args.get(2).equals("fail");
        if (args.size() != 2 && !fail) {
            throw new IllegalArgumentException("usage: connect NAME SERVER [fail]");
        }
        Player player = player(args.get(0));
        ServerConnectRequest request = ServerConnectRequest.builder().target(server(args.get(1)))
                .reason(player.getServer() == null ? ServerConnectEvent.Reason.JOIN_PROXY : ServerConnectEvent.Reason.PLUGIN)
                .connectTimeout(proxy.getConfig().getServerConnectTimeout()).build();
        ServerConnectEvent event = proxy.getPluginManager().callEvent(
                new ServerConnectEvent(player, request.getTarget(), request.getReason(), request));
        ServerInfo target = event.getTarget();
        if (event.isCancelled() || player.getServer() != null && player.getServer().getInfo().equals(target)) {
            return;
        }
        InetSocketAddress address = (InetSocketAddress) player.getSocketAddress();
        Out.line(("forward " + player.getName() + " " + player.getUniqueId() + " "
                + address.getAddress().getHostAddress() + " " + Prop.format(properties(player))).trim());
        if (!fail) {
            Server server = new BackendConnection(target);
            proxy.getPluginManager().callEvent(new ServerConnectedEvent(player, server));
            player.setServer(server);
        }
    }

    private void kick(List<String> args) {
        if (args.size() < 3) {
            throw new IllegalArgumentException("usage: kick NAME SERVER TEXT...");
        }
        Player player = player(args.get(0));
        ServerInfo from = server(args.get(1));
        boolean on = player.getServer() != null && player.getServer().getInfo().equals(from);
        ServerKickEvent event = proxy.getPluginManager().callEvent(new ServerKickEvent(player, from,
                new TextComponent(String.join(" ", args.subList(2, args.size()))), null,
                on ? ServerKickEvent.State.CONNECTED : ServerKickEvent.State.CONNECTING));
        if (event.isCancelled()) {
            return;
        }
        if (on) {
            player.setServer(null);
        }
        Out.line("kicked " + player.getName() + ": " + event.getReason().toPlainText());
    }

    /** Fires an async event and waits until every intent registered on it is done. */
    private <T extends AsyncEvent<T>> T fire(Function<Callback<T>, T> event) {
        CompletableFuture<T> done = new CompletableFuture<>();
        proxy.getPluginManager().callEvent(event.apply((result, error) -> done.complete(result)));
        return done.join();
    }

    private static void denied(String name, BaseComponent reason) {
        Out.line("denied " + name + ": " + (reason == null ? "" : reason.toPlainText()));
    }

    /** The properties of the player's login profile, read under the lock the plug-in takes. */
    private static List<Prop> properties(Player player) {
        List<Prop> out = new ArrayList<>();
        InitialHandler connection = player.getPendingConnection();
        synchronized (connection) {
            LoginResult profile = connection.getLoginProfile();
            if (profile != null && profile.getProperties() != null) {
                for (Property p : profile.getProperties()) {
                    out.add(new Prop(p.getName(), p.getValue(), p.getSignature()));
                }
            }
        }
        return out;
    }

    private Player player(String name) {
        Player player = proxy.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " on the proxy");
        }
        return player;
    }

    private ServerInfo server(String name) {
        ServerInfo server = proxy.getServerInfo(name);
        if (server == null) {
            throw new IllegalArgumentException("no server " + name + " in config.yml");
        }
        return server;
    }
}
