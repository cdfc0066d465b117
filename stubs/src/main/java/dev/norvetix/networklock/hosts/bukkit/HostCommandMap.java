/*
 * Stand-in host, not shipped: the server's command map, as Bukkit's SimpleCommandMap keeps it. A
 * command is found by its name, each alias, and each of these behind "fallbackPrefix:".
 */
package dev.norvetix.networklock.hosts.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

/**
 * Registered commands by label.
 */
public final class HostCommandMap implements CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        boolean free = !known.containsKey(command.getName().toLowerCase(Locale.ROOT));
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            known.putIfAbsent(key, command);
            known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + key, command);
        }
        return free;
    }

    /** The command registered under this label, or null. */
    Command get(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }
}
