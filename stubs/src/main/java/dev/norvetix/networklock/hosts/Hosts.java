/*
 * Stand-in host, not shipped: the start command of the stand-in servers. It reads the platform,
 * the plug-in jar and --newest from the command line, stands in for the release server when asked,
 * starts the platform's host in the working directory (the server folder), then reads one line at
 * a time from standard input and hands it to the host, as ../shared/hosts.md describes.
 */
package dev.norvetix.networklock.hosts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * {@code java -jar hosts.jar velocity|bungeecord|paper|spigot|sponge <plug-in jar> [--newest VERSION]}.
 */
public final class Hosts {

    /** The host class for each platform, below this package. */
    private static final Map<String, String> HOSTS = Map.of(
            "velocity", "velocity.VelocityHost",
            "bungeecord", "bungee.BungeeHost",
            "paper", "bukkit.BukkitHost",
            "spigot", "bukkit.BukkitHost",
            "sponge", "sponge.SpongeHost");

    private Hosts() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && !(args.length == 4 && args[2].equals("--newest")) || !HOSTS.containsKey(args[0])) {
            System.err.println("usage: java -jar hosts.jar velocity|bungeecord|paper|spigot|sponge <plug-in jar> [--newest VERSION]");
            System.exit(2);
        }
        if (args.length == 4) {
            ReleaseServer.start(args[3]);
        }
        Host host = (Host) Class.forName(Hosts.class.getPackageName() + "." + HOSTS.get(args[0]))
                .getConstructor(String.class).newInstance(args[0]);
        String[] started = host.start(Path.of(args[1]).toAbsolutePath());
        Out.line("started " + args[0] + " " + started[0] + " " + started[1]);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            if (text.equals("stop")) {
                break;
            }
            try {
                run(host, text);
            } catch (Exception e) {
                Out.line("error: " + e);
            }
        }
        host.stop();
        System.out.flush();
        System.exit(0);
    }

    /** Runs one line: the shared verbs here, the platform's own through {@link Host#line}. */
    private static void run(Host host, String text) throws Exception {
        List<String> words = Arrays.asList(text.split("\\s+"));
        String player = null;
        if (words.get(0).equals("as") && words.size() >= 3) {
            player = words.get(1);
            words = words.subList(2, words.size());
        }
        boolean tab = words.get(0).equals("tab");
        if (tab) {
            words = words.subList(1, words.size());
        }
        if (!words.isEmpty() && words.get(0).startsWith("/") && words.get(0).length() > 1) {
            String label = words.get(0).substring(1);
            String[] arguments = words.subList(1, words.size()).toArray(new String[0]);
            host.command(player, label, arguments, tab);
            return;
        }
        if (player != null || tab) {
            throw new IllegalArgumentException("expected a /command after 'as NAME' or 'tab'");
        }
        switch (words.get(0)) {
            case "sleep" -> Thread.sleep(Long.parseLong(words.get(1)));
            case "perm" -> Permissions.grant(words.get(1), words.get(2));
            default -> {
                if (!host.line(words.get(0), words.subList(1, words.size()))) {
                    throw new IllegalArgumentException("unknown line: " + words.get(0));
                }
            }
        }
    }
}
