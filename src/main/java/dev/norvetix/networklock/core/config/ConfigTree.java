/*
 * Wraps one YAML file, parsed by SafeConstructor into nested maps and lists, and reads values by
 * dotted path with strict type checks. Loading fails at once with a single ConfigException. The
 * typed readers never throw: each bad value adds a message to a shared error list and returns the
 * caller's default. A loader can therefore read every setting and then call throwIfErrors once to
 * report them all. child views over nested mappings add to the same list, with their location in
 * each message.
 */
package dev.norvetix.networklock.core.config;

import dev.norvetix.networklock.lib.snakeyaml.LoaderOptions;
import dev.norvetix.networklock.lib.snakeyaml.Yaml;
import dev.norvetix.networklock.lib.snakeyaml.constructor.SafeConstructor;
import dev.norvetix.networklock.lib.snakeyaml.error.Mark;
import dev.norvetix.networklock.lib.snakeyaml.error.MarkedYAMLException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A parsed YAML configuration file with strict typed access.
 *
 * <ul>
 *   <li>Loading runs in strict mode: duplicate keys, alias bombs and
 *       oversized files are rejected.</li>
 *   <li>Values are read by dotted path and must already have the right YAML
 *       type. {@code limit: "8"} (a string instead of a number) or a list where
 *       a number belongs are errors, not coerced.</li>
 *   <li>Every error is collected and reported at once with the exact path, so
 *       an operator fixes the whole file in one go.</li>
 * </ul>
 */
public final class ConfigTree {

    /**
     * The top-level mapping. Keys are whatever types SafeConstructor produced, so a String lookup
     * only finds string keys.
     */
    private final Map<?, ?> root;
    private final String file;
    /**
     * Package-visible and shared by reference with every child view, so errors from nested
     * sections land in the parent's report.
     */
    final List<String> errors;

    private ConfigTree(Map<?, ?> root, String file, List<String> errors) {
        this.root = root;
        this.file = file;
        this.errors = errors;
    }

    public static ConfigTree load(Path path) throws ConfigException {
        LoaderOptions options = new LoaderOptions();
        // A repeated key becomes a parse error instead of the later value silently winning.
        options.setAllowDuplicateKeys(false);
        options.setMaxAliasesForCollections(10); // billion-laughs protection
        // Caps the input at 1,048,576 code points (1024 * 1024).
        options.setCodePointLimit(1024 * 1024);

        Object doc;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // SafeConstructor builds only standard YAML types such as maps, lists, strings,
            // numbers and booleans, so the document cannot make it instantiate arbitrary classes.
            doc = new Yaml(new SafeConstructor(options)).load(r);
        } catch (IOException e) {
            // only the exception type is reported, not its message
            throw new ConfigException(Collections.singletonList(
                    path.getFileName() + ": cannot read file (" + e.getClass().getSimpleName() + ")"));
        } catch (RuntimeException e) {
            // the SnakeYAML message can echo the offending line; keep only the
            // position so a parse failure never prints a value such as a key
            String where = "";
            // Only marked exceptions carry a position. Any other runtime failure is reported as
            // invalid YAML with no location.
            if (e instanceof MarkedYAMLException marked) {
                Mark mark = marked.getProblemMark();
                if (mark != null) {
                    where = " at line " + (mark.getLine() + 1);
                }
            }
            throw new ConfigException(Collections.singletonList(
                    path.getFileName() + ": invalid YAML" + where));
        }

        // An empty file, or one holding only comments, loads as null. It is treated as an empty
        // mapping, so every read falls back to its default.
        if (doc == null) {
            doc = Collections.emptyMap();
        }
        // A top-level list or scalar cannot be addressed by path, so it is rejected outright.
        if (!(doc instanceof Map<?, ?> map)) {
            throw new ConfigException(Collections.singletonList(
                    path.getFileName() + ": top level must be a mapping"));
        }
        return new ConfigTree(map, path.getFileName().toString(), new ArrayList<String>());
    }

    /** A sub-view sharing this file's error list, for errors inside repeated sections. */
    ConfigTree child(Map<?, ?> map, String prefix) {
        // The label becomes, for example, "config.yml (authentication.trusted-proxies[0])". Paths
        // passed to the child are relative to the given map.
        return new ConfigTree(map, file + " (" + prefix + ")", errors);
    }

    // ------------------------------------------------------------------ access

    Object raw(String path) {
        // Walks one segment at a time. A missing segment, or a scalar part-way along, yields null,
        // which every typed reader treats as not set. A key that itself contains a dot cannot be
        // reached, because "a.b" always means a, then b inside it.
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    /** A scalar string. Must be a single value; lists are an error, not flattened. */
    public String string(String path, String def) {
        Object v = raw(path);
        if (v == null) {
            return def;
        }
        // Scalars such as numbers and booleans become text through String.valueOf, so `id: 12`
        // reads as "12". Only collections are rejected.
        if (v instanceof Map<?, ?> || v instanceof List<?>) {
            error(path, "must be a single value");
            return def;
        }
        return String.valueOf(v);
    }

    /**
     * A free-text value that may be a single string or a list of lines.
     * Lists are joined with "\n".
     */
    public String text(String path, String def) {
        Object v = raw(path);
        if (v == null) {
            return def;
        }
        String s;
        // Each element is stringified, so the list [a, 1] becomes "a\n1". A nested collection is
        // stringified as a whole rather than rejected.
        if (v instanceof List<?> lines) {
            List<String> parts = new ArrayList<String>();
            for (Object line : lines) {
                parts.add(String.valueOf(line));
            }
            s = String.join("\n", parts);
        } else if (v instanceof Map<?, ?>) {
            error(path, "must be text or a list of lines");
            return def;
        } else {
            s = String.valueOf(v);
        }
        // operator text is capped in length
        if (s.length() > 2048) {
            error(path, "is too long (max 2048 characters)");
            return def;
        }
        return s;
    }

    /** A real boolean. The string "false" must never become true. */
    public boolean bool(String path, boolean def) {
        Object v = raw(path);
        if (v == null) {
            return def;
        }
        // Only a YAML boolean passes. A quoted "false" is a String, so it is reported instead of
        // being read as a value.
        if (v instanceof Boolean b) {
            return b;
        }
        error(path, "must be true or false");
        return def;
    }

    /** A real integer within range. {@code 8.5} or "8" are errors. */
    public int integer(String path, int def, int min, int max) {
        Object v = raw(path);
        if (v == null) {
            return def;
        }
        // Requires an Integer as produced by the parser. A float, a quoted number, or a number too
        // large for Integer (parsed as Long or BigInteger) fails the type test. Bounds are
        // inclusive: with min 1 and max 3600, 3600 passes and 0 does not.
        if (!(v instanceof Integer i) || i < min || i > max) {
            error(path, "must be a whole number between " + min + " and " + max);
            return def;
        }
        return i;
    }

    /**
     * A missing value gives an empty list with no error, so the caller decides whether empty is
     * itself an error. Elements are returned as parsed, with no type checks.
     */
    public List<?> list(String path) {
        Object v = raw(path);
        if (v == null) {
            return Collections.emptyList();
        }
        if (!(v instanceof List<?> list)) {
            error(path, "must be a list");
            return Collections.emptyList();
        }
        return list;
    }

    // ------------------------------------------------------------------ errors

    public void error(String path, String message) {
        // Format is file, then quoted path, then text, for example "config.yml: 'logging.debug'
        // must be true or false".
        errors.add(file + ": '" + path + "' " + message);
    }

    /** Throws with everything collected so far, or returns when there is none. */
    public void throwIfErrors() throws ConfigException {
        if (!errors.isEmpty()) {
            // The list is copied, so the exception's contents stay fixed if more errors are added
            // later.
            throw new ConfigException(Collections.unmodifiableList(new ArrayList<String>(errors)));
        }
    }
}
