/*
 * Stand-in host, not shipped: the PROP form of the input and output lines, name:value or
 * name:value:signature (base64 holds no colon). An absent signature is null.
 */
package dev.norvetix.networklock.hosts;

import java.util.ArrayList;
import java.util.List;

/**
 * One profile property as the stand-in hosts read and print it.
 */
public record Prop(String name, String value, String signature) {

    public static Prop parse(String text) {
        String[] parts = text.split(":", -1);
        if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty()) {
            throw new IllegalArgumentException("not a property (name:value[:signature]): " + text);
        }
        return new Prop(parts[0], parts[1], parts.length == 3 && !parts[2].isEmpty() ? parts[2] : null);
    }

    public static List<Prop> parseAll(List<String> texts) {
        List<Prop> out = new ArrayList<>();
        for (String t : texts) {
            out.add(parse(t));
        }
        return out;
    }

    @Override
    public String toString() {
        return signature == null || signature.isEmpty() ? name + ":" + value : name + ":" + value + ":" + signature;
    }

    /** The properties as one space-separated text. */
    public static String format(List<Prop> props) {
        List<String> out = new ArrayList<>();
        for (Prop p : props) {
            out.add(p.toString());
        }
        return String.join(" ", out);
    }
}
