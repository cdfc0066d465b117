/*
 * Static probes of the running server, each done by reflective class or method lookup, so an
 * absent API yields a result instead of an error. NetworkLockBukkit uses missingApi to pick the
 * login listener, hasSpigot for the doctor's forwarding check, and isStopping in onDisable to tell
 * a shutdown from a disable while running.
 */
package dev.norvetix.networklock.bukkit;

import org.bukkit.Server;

/**
 * Probes of the running server's API.
 */
final class PaperSupport {

    private PaperSupport() {
    }

    /**
     * The reason this server cannot use the Paper profile API, or null when it can. Probed by looking up
     * the needed classes and methods.
     */
    static String missingApi() {
        try {
            Class<?> profile = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
            Class<?> event = Class.forName("org.bukkit.event.player.AsyncPlayerPreLoginEvent");
            // Each required method is looked up with its exact parameter types; any one missing
            // makes the whole API count as absent.
            event.getMethod("getPlayerProfile");
            event.getMethod("setPlayerProfile", profile);
            profile.getMethod("removeProperty", String.class);
            return null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return "this server lacks the Paper profile API; use Paper, Folia, Purpur or Pufferfish"
                    + " (plain Spigot and CraftBukkit are not supported)";
        }
    }

    /** True on Spigot, Paper and their forks; false on CraftBukkit (which has no proxy forwarding at all). */
    static boolean hasSpigot() {
        try {
            Class.forName("org.spigotmc.SpigotConfig");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * True while the server is shutting down. Uses {@code Server.isStopping()} through reflection; where
     * that is unavailable, a call from inside {@code CraftServer.disablePlugins} counts as stopping.
     */
    static boolean isStopping(Server server) {
        try {
            // Without isStopping this throws NoSuchMethodException, and a null result fails
            // unboxing with a NullPointerException; both fall through to the stack check.
            return (Boolean) Server.class.getMethod("isStopping").invoke(server);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Walks the current call stack: a CraftServer.disablePlugins frame counts as shutdown,
            // and any other caller returns false.
            for (StackTraceElement f : new Throwable().getStackTrace()) {
                if (f.getClassName().endsWith(".CraftServer") && f.getMethodName().equals("disablePlugins")) {
                    return true;
                }
            }
            return false;
        }
    }
}
