/*
 * Turns the configured value of a key setting into key bytes, first fetching the text from an
 * environment variable or a file when asked to. Decoding itself is done by Keys.decode. Lookup
 * failures surface as IllegalArgumentException, which the settings loaders record as config
 * errors.
 */
package dev.norvetix.networklock.core.config;

import dev.norvetix.networklock.core.Keys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

final class Secrets {

    private Secrets() {
    }

    /**
     * Resolves a configured key form to its raw bytes. A plain value is decoded
     * as the key directly; the {@code env:} and {@code file:} prefixes load it
     * from the environment or the contents of a file (trimmed) instead, so the
     * secret never has to be written into config.yml.
     */
    static byte[] resolveKey(String configured, Map<String, String> env) {
        // Null becomes empty and surrounding whitespace is trimmed first, so "  env:X " is
        // recognised as the env form.
        String value = configured == null ? "" : configured.trim();

        if (value.startsWith("env:")) {
            String name = value.substring("env:".length());
            String fromEnv = env.get(name);
            // An unset or whitespace-only variable is reported by name only.
            if (fromEnv == null || fromEnv.trim().isEmpty()) {
                throw new IllegalArgumentException("environment variable " + name + " is not set");
            }
            // The environment value is used as read, without the trim that file contents get.
            value = fromEnv;
        } else if (value.startsWith("file:")) {
            // Everything after "file:" is the path. A relative path resolves against the process
            // working directory.
            Path file = Paths.get(value.substring("file:".length()));
            try {
                // Trimming drops the trailing newline that editors usually add to a key file.
                value = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                // The IOException's own message is dropped and only the path is reported.
                throw new IllegalArgumentException("cannot read key file " + file);
            }
        }
        // Whichever form was used, the final text is decoded here, and anything Keys.decode throws
        // reaches the caller.
        return Keys.decode(value);
    }
}
