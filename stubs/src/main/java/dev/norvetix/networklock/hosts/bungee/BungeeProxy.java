/*
 * Stand-in host, not shipped: the BungeeCord server itself, the ProxyServer that the API's classes
 * and the plug-in reach through ProxyServer.getInstance() and Plugin.getProxy(). It runs in the
 * server folder: its settings come from config.yml there, plug-ins live in plugins/, and its log
 * (the parent of every plug-in's logger) goes to standard error. It owns the API's own
 * PluginManager, the scheduler, the console and the players online; members nothing calls refuse.
 */
package dev.norvetix.networklock.hosts.bungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * The proxy.
 */
final class BungeeProxy extends ProxyServer {

    private final File folder;
    private final Logger logger = logger();
    private final PluginManager pluginManager = new PluginManager(this);
    private final Scheduler scheduler = new Scheduler(logger);
    private final Sender console = new Sender("CONSOLE", false);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final ProxySettings config;

    BungeeProxy(File folder) throws IOException {
        this.folder = folder;
        this.config = new ProxySettings(new File(folder, "config.yml"), this);
    }

    /** The proxy's log: one line a record on standard error, with the stack trace of a throwable. */
    private static Logger logger() {
        Logger logger = Logger.getLogger("BungeeCord");
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringWriter text = new StringWriter().append("[" + record.getLevel() + "] " + formatMessage(record) + "\n");
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                return text.toString();
            }
        });
        logger.addHandler(handler);
        return logger;
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    /** The version of the BungeeCord API this stand-in runs on. */
    @Override
    public String getVersion() {
        try (InputStream in = ProxyServer.class.getResourceAsStream("/META-INF/maven/net.md-5/bungeecord-api/pom.properties")) {
            Properties p = new Properties();
            if (in != null) {
                p.load(in);
            }
            return p.getProperty("version", "unknown");
        } catch (IOException e) {
            return "unknown";
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return config.getServers();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return getServers().get(name);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        // The motd and restricted arguments are dropped in this stub, whereas BungeeCord's server
        // info keeps both and reports them back.
        return new Backend(name, address);
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return constructServerInfo(name, (SocketAddress) address, motd, restricted);
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return config.getDisabledCommands();
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact match of the name as added finds a player here, while BungeeCord keeps its
        // players in a case-insensitive map, so a name in other letter case finds nobody in this
        // stub.
        return players.get(name);
    }

    void addPlayer(Player player) {
        players.put(player.getName(), player);
    }

    /** Shuts down as BungeeCord does: each plug-in is disabled and its tasks cancelled. */
    @Override
    public void stop() {
        // Unlike BungeeCord, which also disconnects every player, closes its listeners and ends
        // the process, this stop only disables each plug-in and cancels its tasks.
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), e);
            }
            scheduler.cancel(plugin);
        }
    }

    /**
     * From here down each member throws in this stub, so the player list, lookup by uuid, online
     * count, broadcasts, channels and protocol details are all unavailable here, where BungeeCord
     * answers them.
     */
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
