/*
 * Stand-in, not shipped: Spigot's SpigotConfig. The plug-in only checks that the class exists,
 * which tells Spigot and its forks from CraftBukkit.
 */
package org.spigotmc;

public class SpigotConfig {
}
