/*
 * Copies config files into a data directory from defaults bundled as classpath resources under
 * /defaults/<side>/, and later replaces an empty shared-key placeholder with a generated key. Both
 * ensure and generateProxyKeyIfUnset write through writeAtomically, which stages the content in a
 * temp file in the same directory and renames it over the target. Both also tighten the result to
 * owner-only permissions where POSIX attributes exist. isWorldOrGroupReadable reads those same
 * permission bits so a caller can warn. generateProxyKeyIfUnset reads the file and fails on a
 * missing one, so ensure has to run first.
 */
package dev.norvetix.networklock.core.config;

import dev.norvetix.networklock.core.Keys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates config files from the defaults bundled into the jar, and fills in
 * the shared key when it is still empty.
 *
 * <p>Nothing here guesses a value the operator should have chosen (network.id,
 * server-id, trusted proxies): those stay as bundled so validation can name the
 * missing piece. Only the shared key is filled in, with a generated one.
 */
public final class ConfigFiles {

    public static final String CONFIG = "config.yml";
    public static final String MESSAGES = "messages.yml";

    /**
     * Multiline mode lets ^ and $ match at every line. Group 1 keeps the indentation, "key:" and
     * the spaces after it, so the replacement keeps the layout. Only an empty double-quoted value
     * with nothing after it on the line matches, so `key: "abc"` and `key: ""  # note` are left
     * alone.
     */
    private static final Pattern EMPTY_KEY =
            Pattern.compile("(?m)^(\\s*key:[ \\t]*)\"\"[ \\t]*$");

    private ConfigFiles() {
    }

    /**
     * Copies the bundled default to the data directory when the file does not
     * exist yet. An existing file is never touched.
     */
    public static Path ensure(Path dataDir, String side, String name) throws IOException {
        Files.createDirectories(dataDir);
        Path target = dataDir.resolve(name);
        // Returning early means a file the operator has edited is never overwritten, even when it
        // differs from the bundled default.
        if (Files.exists(target)) {
            return target;
        }
        // The resource path is /defaults/<side>/<name>. getResourceAsStream returns null when no
        // such resource is on the classpath, which is turned into an IOException below.
        try (InputStream in = ConfigFiles.class.getResourceAsStream("/defaults/" + side + "/" + name)) {
            if (in == null) {
                throw new IOException("missing bundled default " + side + "/" + name);
            }
            // Reads the whole resource into memory in 8 KiB chunks. The bytes are decoded as UTF-8
            // here and encoded as UTF-8 again on write.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            writeAtomically(target, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
        // Applied to the final path as well as to the temp file inside writeAtomically.
        restrictPermissions(target);
        return target;
    }

    /**
     * Generates and writes the shared key when the config still carries the
     * empty placeholder. Returns true when a key was written.
     *
     * Only the first {@code key: ""} line is replaced; the rest of the file is
     * kept as it is.
     */
    public static boolean generateProxyKeyIfUnset(Path config) throws IOException {
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        Matcher m = EMPTY_KEY.matcher(text);
        // With no empty placeholder left, a key is already present or the line was changed, so the
        // file is left untouched and false tells the caller nothing was generated.
        if (!m.find()) {
            return false;
        }

        // Rebuilds the text around the match: everything before it, the kept indentation and
        // "key:" prefix, the new key in double quotes, then everything after. For example, `  key:
        // ""` becomes `  key: "<generated>"` and the rest of the file is unchanged.
        String updated = text.substring(0, m.start())
                + m.group(1) + "\"" + Keys.generate() + "\""
                + text.substring(m.end());
        writeAtomically(config, updated);
        restrictPermissions(config);
        return true;
    }

    private static void writeAtomically(Path target, String content) throws IOException {
        // The temp file is created next to the target, so the move below stays on one filesystem
        // and can be a rename.
        Path tmp = Files.createTempFile(target.getParent(), ".networklock", ".tmp");
        try {
            // Restricted before any content is written, so the content goes into a file that is
            // already owner-only where POSIX permissions apply.
            restrictPermissions(tmp);
            Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
            try {
                // REPLACE_EXISTING lets the rename overwrite an existing config. ATOMIC_MOVE makes
                // readers see either the old file or the new one, never a partial one.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // on some filesystems there is no atomic move; the content is
                // still written whole, just not as one rename
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing. After
            // a failure it removes the leftover temp file.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * rw-------. The config holds a shared key; other local users must not
     * be able to read it. Silently a no-op on non-POSIX filesystems.
     */
    static void restrictPermissions(Path file) {
        // Checks the default filesystem's attribute views. When "posix" is absent, for example on
        // Windows, the method returns without changing anything.
        if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return;
        }

        try {
            // rw------- is mode 0600: read and write for the owner, nothing for group or other.
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (IOException | UnsupportedOperationException e) {
            // failing to tighten permissions must not break startup
        }
    }

    /**
     * Whether group or other can read the file. Used to warn about an existing
     * config file that is too open.
     */
    public static boolean isWorldOrGroupReadable(Path file) {
        // Without POSIX attributes there are no bits to check, so the answer is false rather than
        // an error.
        if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return false;
        }

        try {
            // toString gives a nine-character string such as "rw-r-----". Index 3 is group read
            // and index 6 is other read, so that example returns true.
            String perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(file));
            // positions: owner rwx, group rwx, other rwx
            return perms.charAt(3) == 'r' || perms.charAt(6) == 'r';
        } catch (IOException | UnsupportedOperationException e) {
            // Permissions that cannot be read count as not readable, so no warning is raised.
            return false;
        }
    }
}
