/*
 * Turns formatted text into strings of legacy section-sign codes in two stages. ampersandToMini
 * rewrites ampersand color, decoration and hex codes into tags using a 128-entry lookup table;
 * toLegacy then walks the tags, emitting one code per known tag and keeping a stack of open codes
 * so that closing a tag can reset and reapply the ones still open. anyToLegacy chains the two. All
 * methods are static, and the tables do not change after class initialisation.
 */
package dev.norvetix.networklock.core;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Converts a small MiniMessage subset (color and decoration tags, hex colors, nesting) and
 * legacy {@code &} codes into legacy {@code §} codes.
 *
 * <p>On {@code </tag>}, the innermost open frame is dropped, {@code §r} is emitted and the
 * remaining frames are replayed, so a closed decoration does not outlive its scope.</p>
 */
public final class MiniText {

    /**
     * Both spellings of gray and dark gray map to the same code.
     */
    private static final Map<String, Character> COLORS = map(
            "black", '0', "dark_blue", '1', "dark_green", '2', "dark_aqua", '3',
            "dark_red", '4', "dark_purple", '5', "gold", '6', "gray", '7',
            "grey", '7', "dark_gray", '8', "dark_grey", '8', "blue", '9',
            "green", 'a', "aqua", 'b', "red", 'c', "light_purple", 'd',
            "yellow", 'e', "white", 'f');

    /**
     * Short aliases map to the same code as the full names.
     */
    private static final Map<String, Character> DECORATIONS = map(
            "bold", 'l', "b", 'l', "italic", 'o', "i", 'o', "em", 'o',
            "underlined", 'n', "u", 'n', "strikethrough", 'm', "st", 'm',
            "obfuscated", 'k', "obf", 'k');

    /**
     * Arguments alternate a name and its code; the result cannot be modified.
     */
    private static Map<String, Character> map(Object... pairs) {
        Map<String, Character> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], (Character) pairs[i + 1]);
        }
        return Collections.unmodifiableMap(m);
    }

    private MiniText() {
    }

    /**
     * Translates legacy ampersand codes ({@code &a}, {@code &l}, ...) and {@code &#RRGGBB}
     * into MiniMessage tags. Unknown codes are left as they are.
     */
    public static String ampersandToMini(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // &#RRGGBB hex color.
            if (c == '&' && i + 8 <= s.length() && s.charAt(i + 1) == '#'
                    && s.substring(i + 2, i + 8).matches("[0-9A-Fa-f]{6}")) {
                // A color resets earlier decorations, as legacy color codes do.
                out.append("<reset><#").append(s, i + 2, i + 8).append('>');
                i += 8;
                continue;
            }
            if (c == '&' && i + 1 < s.length()) {
                // Lowercasing makes &A and &a equivalent; the range check keeps non-ASCII
                // characters from indexing past the 128-entry table.
                char code = Character.toLowerCase(s.charAt(i + 1));
                String tag = code < '\u0080' ? AMPERSAND_TAGS[code] : null;
                if (tag != null) {
                    out.append(tag);
                    i += 2;
                    continue;
                }
            }
            // Anything unrecognised, including a lone trailing '&', is copied unchanged.
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Indexed by ASCII character; characters with no code stay null.
     */
    private static final String[] AMPERSAND_TAGS = new String[128];

    static {
        // Legacy color codes also reset any active decorations.
        String[] colors = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
                "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua",
                "red", "light_purple", "yellow", "white"};
        for (int i = 0; i < 16; i++) {
            // For example, index 'a' gets "<reset><green>", so "&aHi" becomes "<reset><green>Hi".
            AMPERSAND_TAGS["0123456789abcdef".charAt(i)] = "<reset><" + colors[i] + ">";
        }
        AMPERSAND_TAGS['l'] = "<bold>";
        AMPERSAND_TAGS['o'] = "<italic>";
        AMPERSAND_TAGS['n'] = "<underlined>";
        AMPERSAND_TAGS['m'] = "<strikethrough>";
        AMPERSAND_TAGS['k'] = "<obfuscated>";
        AMPERSAND_TAGS['r'] = "<reset>";
    }

    /**
     * Translate a string with ampersand codes and/or MiniMessage tags to section-sign codes.
     */
    public static String anyToLegacy(String s) {
        return toLegacy(ampersandToMini(s));
    }

    /**
     * Translate a MiniMessage-subset string to section-sign codes. Unknown tags are dropped,
     * and any {@code §} characters in the input are stripped.
     */
    public static String toLegacy(String mini) {
        StringBuilder out = new StringBuilder(mini.length());
        // Codes of the currently open tags, innermost first.
        Deque<String> open = new ArrayDeque<>();
        int i = 0;
        while (i < mini.length()) {
            char c = mini.charAt(i);
            // A MiniMessage escape (\<) emits a literal '<' instead of being
            // parsed as a tag.
            if (c == '\\' && i + 1 < mini.length() && mini.charAt(i + 1) == '<') {
                out.append('<');
                i += 2;
                continue;
            }
            // A '<' with no later '>' is treated as ordinary text.
            int end = (c == '<') ? mini.indexOf('>', i) : -1;
            if (end < 0) {
                // Section signs in the text are dropped, so every code in the output comes from a
                // tag.
                if (c != '§') {
                    out.append(c);
                }
                i++;
                continue;
            }
            // Tags match case-insensitively and ignore surrounding spaces, because the name is
            // lowercased and trimmed.
            String tag = mini.substring(i + 1, end).toLowerCase(Locale.ROOT).trim();
            i = end + 1;
            // Any closing tag pops the innermost frame, whatever its name: "<red>x<bold>y</bold>z"
            // gives "§cx§ly§r§cz", where the reset ends bold and §c restores red.
            if (tag.startsWith("/")) {
                // Close the innermost frame, reset, then replay the outer frames in order.
                if (!open.isEmpty()) {
                    open.pop();
                }
                out.append("§r");
                for (Iterator<String> it = open.descendingIterator(); it.hasNext(); ) {
                    out.append(it.next());
                }
                continue;
            }
            if (tag.equals("reset")) {
                open.clear();
                out.append("§r");
                continue;
            }
            String code = code(tag);
            if (code != null) {
                // A color (named or hex) replaces everything open, as a legacy color code does.
                if (code.length() > 2 || isColor(code)) {
                    open.clear();
                }
                open.push(code);
                out.append(code);
            }
        }
        return out.toString();
    }

    private static boolean isColor(String code) {
        return code.length() == 2 && "0123456789abcdef".indexOf(code.charAt(1)) >= 0;
    }

    /**
     * The emitted {@code §} code for a tag, or {@code null} if the tag is unknown.
     */
    private static String code(String tag) {
        // "color:red" and "c:red" resolve like "red".
        if (tag.startsWith("color:") || tag.startsWith("c:")) {
            tag = tag.substring(tag.indexOf(':') + 1);
        }
        Character named = COLORS.get(tag);
        if (named != null) {
            return "§" + named;
        }
        Character deco = DECORATIONS.get(tag);
        if (deco != null) {
            return "§" + deco;
        }
        // The tag has already been lowercased, so "#FF8800" arrives as "#ff8800" and becomes
        // §x§f§f§8§8§0§0.
        if (tag.matches("#[0-9a-f]{6}")) {
            StringBuilder hex = new StringBuilder("§x");
            for (int k = 1; k < 7; k++) {
                hex.append('§').append(tag.charAt(k));
            }
            return hex.toString();
        }
        return null;
    }
}
