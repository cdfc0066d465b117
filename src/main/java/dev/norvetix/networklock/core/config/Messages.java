/*
 * Holds user-facing message strings, starting from a built-in default table and overlaying values
 * found in messages.yml. load reads every default key through ConfigTree.text, so each message may
 * be one string or a list of lines. It reports all type errors together, and lookups fall back to
 * the defaults and then to the key itself.
 */
package dev.norvetix.networklock.core.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operator-editable messages, with a bundled default for every key.
 */
public final class Messages {

    /**
     * The defaults, in the order they appear in messages.yml.
     */
    public static final Map<String, String> DEFAULTS;

    static {
        // LinkedHashMap keeps insertion order, which keys() exposes to callers.
        Map<String, String> d = new LinkedHashMap<String, String>();
        d.put("prefix", "&8[&bNetworkLock&8] ");
        d.put("no-permission", "&cYou do not have permission.");
        d.put("reloaded", "&aConfiguration reloaded.");
        d.put("reload-failed", "&cReload failed, the old config is still active. Check the console.");
        d.put("invalid-command", "&cUnknown command. Use &f/networklock help&c.");
        d.put("authentication-failed", "&cConnection authentication failed.");
        d.put("authentication-timeout", "&cAuthentication timed out. Please reconnect.");
        d.put("connection-limited", "&cToo many connection attempts. Please wait a moment.");
        d.put("temporarily-blocked", "&cConnection temporarily restricted.");
        d.put("security-error", "&cUnable to establish a secure connection. Please try again later.");
        // %version% = the running plugin version, %status% = update check result
        d.put("about", "&b&lNetworkLock &7v%version%\n&7Version: %status%\n&7Update notify: &f%notify%\n&7Servers: &f%servers%\n&7Made by &fExampleAuthor &8| &7Support: &bhttps://support.example");
        d.put("status-latest", "&aLATEST");
        d.put("status-outdated", "&cOUTDATED &7(newest: &f%latest%&7)");
        d.put("status-unknown", "&7not checked");
        d.put("notify-on", "on");
        d.put("notify-off", "off");
        d.put("update-available", "&eA new NetworkLock version is available!\n&7Current: &c%current% &7New: &a%latest%\n&7Download: &b%link%");
        DEFAULTS = Collections.unmodifiableMap(d);
    }

    private final Map<String, String> values;

    private Messages(Map<String, String> values) {
        this.values = values;
    }

    public static Messages defaults() {
        return new Messages(DEFAULTS);
    }

    public static Messages load(Path file) throws ConfigException {
        ConfigTree t = ConfigTree.load(file);
        // Starts from a full copy of the defaults, so keys missing from the file keep their
        // default text.
        Map<String, String> v = new LinkedHashMap<String, String>(DEFAULTS);

        for (String key : DEFAULTS.keySet()) {
            // The prefix sits at the top level of the file and every other message sits under
            // "messages.", so "reloaded" is read from messages.reloaded. Keys in the file that are
            // not in DEFAULTS are never read.
            String path = key.equals("prefix") ? "prefix" : "messages." + key;
            // text() accepts a single string or a list of lines
            String value = t.text(path, null);
            if (value != null) {
                v.put(key, value);
            }
        }

        // Checked only after every key was tried, so all malformed messages are reported at once
        // and no partly loaded instance is returned.
        t.throwIfErrors();
        return new Messages(Collections.unmodifiableMap(v));
    }

    public String get(String key) {
        // Falls back twice: loaded value, then bundled default, then the key itself. An unknown
        // key such as "foo" therefore returns "foo" rather than null.
        return values.getOrDefault(key, DEFAULTS.getOrDefault(key, key));
    }

    public String prefixed(String key) {
        // No separator is added, so any space between prefix and message must be part of the
        // prefix value, as it is in the default.
        return get("prefix") + get(key);
    }

    public List<String> keys() {
        // Copied into a new list, so callers get a fixed snapshot in default order.
        return Collections.unmodifiableList(new ArrayList<String>(DEFAULTS.keySet()));
    }
}
