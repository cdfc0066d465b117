/*
 * Stand-in host, not shipped: the permission nodes granted to players with 'perm NAME NODE', before
 * or after they join. The console has every permission; a player has only the nodes granted here.
 */
package dev.norvetix.networklock.hosts;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Granted nodes by player name.
 */
public final class Permissions {

    private static final Map<String, Set<String>> GRANTED = new ConcurrentHashMap<>();

    private Permissions() {
    }

    public static void grant(String player, String node) {
        GRANTED.computeIfAbsent(player, p -> ConcurrentHashMap.newKeySet()).add(node);
    }

    /** Whether {@code player} was granted {@code node}; null stands for the console. */
    public static boolean has(String player, String node) {
        return player == null || GRANTED.getOrDefault(player, Set.of()).contains(node);
    }
}
