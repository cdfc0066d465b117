/*
 * Stand-in host, not shipped: everything a host prints goes through here, one line at a time, with
 * formatting removed (Adventure components through the plain serializer, legacy text without its
 * section-sign codes) and one output line for each line of text.
 */
package dev.norvetix.networklock.hosts;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Standard output of the stand-in hosts.
 */
public final class Out {

    private Out() {
    }

    public static synchronized void line(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /** {@code WHO <- LINE} for every line of a message sent to a player or the console. */
    public static void message(String who, String text) {
        for (String l : text.split("\n", -1)) {
            line(who + " <- " + l);
        }
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Legacy text without its codes: each section sign and the character after it. */
    public static String plain(String legacy) {
        return legacy.replaceAll("§.?", "");
    }

    /** {@code completions: A B C}. */
    public static void completions(List<String> names) {
        line(("completions: " + String.join(" ", names)).trim());
    }
}
