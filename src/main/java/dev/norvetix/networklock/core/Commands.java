/*
 * Implements the networklock admin command independently of the platform: a platform wraps its
 * command sender as Sender and its plugin state as Target, then calls dispatch to run a command
 * and complete for tab completion. dispatch lowercases the first argument, maps version to about,
 * rejects unknown names, checks permission and only then runs the subcommand. All message text
 * goes through Sender.text, so configured overrides apply, with builtIn as the default source and
 * about filling placeholders in it.
 */
package dev.norvetix.networklock.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The admin command vocabulary, shared by both platforms.
 *
 * <p>There is one command. {@code /networklock <sub>} covers everything; {@code version} is a
 * hidden alias of {@code about}.
 *
 * <p>Permissions are per command: {@code networklock.command.<sub>} for every subcommand,
 * {@code networklock.admin} as an all-of-them shortcut, and {@code networklock.notify} for
 * update notices.
 *
 * <p>Messages default to these built-ins. Placeholders: %current%, %latest%, %version%,
 * %status%, %notify%, %servers%.
 */
public final class Commands {

    public static final String ADMIN_PERMISSION = "networklock.admin";
    public static final String NOTIFY_PERMISSION = "networklock.notify";

    /** Canonical subcommand order, also the help order. */
    public static final List<String> SUBCOMMANDS = Collections.unmodifiableList(
            Arrays.asList("help", "about", "status", "reload", "doctor", "stats", "proxies"));

    /** The permission node for one subcommand. */
    public static String permission(String sub) {
        return "networklock.command." + sub;
    }

    /** A command sender, independent of the platform. */
    public interface Sender {
        boolean hasPermission(String node);

        String text(String key);

        /** Sends one line. */
        void send(String plainText);

        /** Sends several lines. */
        void lines(List<String> plain);

        /** Sends the prefixed message for a key. */
        default void message(String key) {
            // Prefix and message are looked up separately, so each can be overridden on its own.
            send(text("prefix") + text(key));
        }
    }

    /** The platform side of the commands. */
    public interface Target {
        List<String> status();

        List<String> stats();

        List<String> proxies();

        List<String> doctor();

        /** Reload config; returns the validation problems (empty on success). */
        List<String> reload();

        UpdateChecker updates();

        boolean notifyEnabled();

        int servers();
    }

    private Commands() {
    }

    static boolean allowed(Sender s, String sub) {
        // The admin node grants every subcommand; otherwise the sender needs that subcommand's own
        // node, for example networklock.command.reload.
        return s.hasPermission(ADMIN_PERMISSION) || s.hasPermission(permission(sub));
    }

    /** Runs one command. {@code label} is the command label shown in help lines. */
    public static void dispatch(String label, String[] args, Sender s, Target t) {
        // No arguments means help; any arguments after the first are ignored. Lowercasing with
        // Locale.ROOT keeps matching independent of the server locale.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("version")) {
            sub = "about";
        }
        // Unknown names are answered before the permission check, so the reply to a typo is the
        // same for every sender.
        if (!SUBCOMMANDS.contains(sub)) {
            s.message("invalid-command");
            return;
        }
        // Hidden from tab complete for a sender without permission, but a direct invocation
        // must still be denied.
        if (!allowed(s, sub)) {
            s.message("no-permission");
            return;
        }
        switch (sub) {
            case "help": {
                List<String> lines = new ArrayList<>();
                for (String c : SUBCOMMANDS) {
                    // Help lists only subcommands this sender may run, with the label the platform
                    // registered.
                    if (allowed(s, c)) {
                        lines.add("/" + label + " " + c + " - " + describe(c));
                    }
                }
                s.lines(lines);
                break;
            }
            case "about":
                s.send(about(s, t));
                break;
            case "status":
                s.lines(t.status());
                break;
            case "stats":
                s.lines(t.stats());
                break;
            case "proxies":
                s.lines(t.proxies());
                break;
            case "doctor":
                s.lines(t.doctor());
                break;
            case "reload": {
                // On failure the problem lines follow the reload-failed message, so the admin sees
                // why the previous configuration was kept.
                List<String> problems = t.reload();
                if (problems.isEmpty()) {
                    s.message("reloaded");
                } else {
                    s.message("reload-failed");
                    s.lines(problems);
                }
                break;
            }
            // Reached only if a name in SUBCOMMANDS lacks a case here.
            default:
                s.message("invalid-command");
        }
    }

    /** The about text for the current state. */
    static String about(Sender s, Target t) {
        UpdateChecker u = t.updates();
        String status;
        // Every Status value has a case; the default throws only if Status gains a new value.
        switch (u.status()) {
            case LATEST:
                status = s.text("status-latest");
                break;
            case OUTDATED:
                status = s.text("status-outdated");
                break;
            case UNKNOWN:
                status = s.text("status-unknown");
                break;
            default:
                throw new IllegalStateException();
        }
        // The status text is inserted first, so a %latest% inside the outdated status text is
        // filled by the later %latest% replacement; swapping the order would leave it unfilled.
        return s.text("about")
                .replace("%status%", status)
                .replace("%version%", u.current())
                .replace("%latest%", u.latest())
                .replace("%notify%", s.text(t.notifyEnabled() ? "notify-on" : "notify-off"))
                .replace("%servers%", String.valueOf(t.servers()));
    }

    /**
     * The "new version found" line. Returns null unless the version is outdated, so a caller
     * can skip printing. Placeholders: {@code %current%}, {@code %latest%}, {@code %link%}.
     */
    public static String updateNotice(String template, UpdateChecker u) {
        // Null for LATEST and UNKNOWN, so a caller prints nothing unless a newer release is known.
        if (u.status() != UpdateChecker.Status.OUTDATED) {
            return null;
        }
        return template.replace("%current%", u.current())
                .replace("%latest%", u.latest())
                .replace("%link%", "https://releases.example/networklock/latest");
    }

    /** Tab completion: the subcommands the sender may use. */
    public static List<String> complete(String[] args, Sender s) {
        // Only the first argument is completed; later positions get no suggestions.
        if (args.length > 1) {
            return Collections.emptyList();
        }
        // An empty prefix matches every name, so with no argument all subcommands the sender may
        // use are offered.
        String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String c : SUBCOMMANDS) {
            if (c.startsWith(prefix) && allowed(s, c)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * One-line help descriptions; an unknown name gives an empty string.
     */
    private static String describe(String sub) {
        switch (sub) {
            case "help":
                return "this list";
            case "about":
                return "version, update status and info";
            case "status":
                return "current protection state";
            case "reload":
                return "validate and apply config changes";
            case "doctor":
                return "check for unsafe or broken setup";
            case "stats":
                return "counters since startup";
            case "proxies":
                return "trusted proxy ids and key fingerprints";
            default:
                return "";
        }
    }

    /** English fallbacks, used until config loads and when an override is absent. */
    public static String builtIn(String key) {
        // These defaults are used until configuration loads and whenever a key has no override.
        switch (key) {
            case "prefix":
                return "&8[&bNetworkLock&8] &r";
            case "no-permission":
                return "&cYou do not have permission.";
            case "reloaded":
                return "&aConfiguration reloaded.";
            case "reload-failed":
                return "&cReload failed; the previous configuration is still active:";
            case "invalid-command":
                return "&cUnknown command. Use /networklock help.";
            case "about":
                return "&b&lNetworkLock &7v%version%\n&7Version: %status%\n&7Trusted proxies: &f%servers%\n"
                        + "&7Made by &fExampleAuthor &8| &7Support: &bhttps://support.example";
            case "status-latest":
                return "&aLATEST";
            case "status-outdated":
                return "&cOUTDATED &7(newest: &f%latest%&7)";
            case "status-unknown":
                return "&7not checked";
            case "notify-on":
                return "on";
            case "notify-off":
                return "off";
            default:
                // An unknown key returns itself, so a missing message shows its key instead of
                // null or an empty line.
                return key;
        }
    }
}
