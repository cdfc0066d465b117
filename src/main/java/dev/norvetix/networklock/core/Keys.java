/*
 * Makes and reads the shared proxy keys. generate draws 32 random bytes and writes them as base64
 * text for config.yml; decode reads that text back and refuses empty, malformed or short input
 * without ever repeating it in the message. fingerprint gives a short one-way text that both sides
 * show, so operators can compare keys without revealing them, and hex formats part of a byte array.
 */
package dev.norvetix.networklock.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Shared key text, decoding and fingerprints.
 */
public final class Keys {

    /** Length of a generated key, and the shortest key that decode accepts. */
    public static final int KEY_BYTES = 32;

    /** Domain-separates the fingerprint digest from any other hash over the same key. */
    private static final byte[] FINGERPRINT_DOMAIN =
            "NetworkLock/key-fingerprint/v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private Keys() {
    }

    /** A new random key in the text form {@link #decode} reads. */
    public static String generate() {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * The key bytes of a configured key text.
     *
     * @throws IllegalArgumentException if the text is empty, not base64 or too short; the message
     *                                  never contains the text itself
     */
    public static byte[] decode(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("is empty; set it to the key from the proxy's config.yml");
        }
        byte[] key;
        try {
            key = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            // The decoder's own message quotes the offending character, so it is not passed on.
            throw new IllegalArgumentException("is not a valid key (expected base64 text)");
        }
        if (key.length < KEY_BYTES) {
            throw new IllegalArgumentException("is too short (a key must hold at least " + KEY_BYTES + " bytes)");
        }
        return key;
    }

    /** A short one-way text identifying a key, the same on every server that holds it. */
    public static String fingerprint(byte[] key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(FINGERPRINT_DOMAIN);
            sha.update(key);
            return hex(sha.digest(), 0, 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex of {@code length} bytes starting at {@code offset}. */
    public static String hex(byte[] bytes, int offset, int length) {
        return HexFormat.of().formatHex(bytes, offset, offset + length);
    }
}
