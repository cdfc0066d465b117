/*
 * Creates and checks compact signed tokens that tie a proxy id, a target server name and an issue
 * time to one player's identity. mint builds a header from validated fields and a random nonce,
 * computes an HMAC-SHA256 over a domain tag, that header and the identity, and base64url-encodes
 * the header followed by the MAC. parse undoes the encoding and does structural checks only;
 * macMatches then recomputes the MAC over the received header for each candidate key. The Mac, the
 * SHA-256 digest and a scratch buffer are kept per thread and reused, and the key last installed
 * is remembered so init can be skipped.
 */
package dev.norvetix.networklock.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The signed forwarding token, binding a player identity to a proxy id and a target server.
 *
 * <p>Wire format: {@code version|proxyIdLen|proxyId|targetLen|target|issuedAtMillis|nonce|mac},
 * encoded as unpadded base64url. Field lengths are one byte. The MAC covers the header plus
 * the player's uuid, name, address and properties, so a token verifies only for the identity
 * it was minted for.</p>
 */
public final class ForwardingToken {

    /**
     * Name of the player property left out of the properties digest, so a value carried under this
     * name never affects the MAC.
     */
    public static final String PROPERTY = "networklock";
    /** Wire-format version byte. Any other leading byte is rejected. */
    public static final int VERSION = 1;
    public static final int NONCE_BYTES = 16;
    /**
     * The HMAC-SHA256 output length; parse requires exactly this many bytes after the nonce.
     */
    public static final int MAC_BYTES = 32;
    /** Longest encoded token {@link #parse} accepts; longer input is rejected before decoding. */
    public static final int MAX_ENCODED_LENGTH = 512;
    /**
     * ASCII only, so each character is one byte, and at most 64 characters, so the length fits its
     * one-byte field.
     */
    public static final Pattern PROXY_ID =
            Pattern.compile("[A-Za-z0-9._-]{1,64}");

    /** Domain-separates a token MAC from any other HMAC made with the same secret. */
    private static final byte[] DOMAIN = "NetworkLock/forwarding/v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();
    // Slots in the per-thread crypto array.
    private static final int MAC = 0;
    private static final int SHA = 1;
    private static final int SCRATCH = 2;
    private static final int KEY = 3;

    private ForwardingToken() {
    }

    /** A decoded token; not trustworthy until {@link #macMatches(Parsed, List, PlayerIdentity)} passes. */
    public static final class Parsed {
        private final String proxyId;
        private final String target;
        private final long issuedAtMillis;
        private final byte[] nonce;
        private final byte[] header;
        private final byte[] mac;

        /**
         * Arrays are stored as given, so this object shares them with the caller.
         */
        public Parsed(String proxyId, String target, long issuedAtMillis, byte[] nonce, byte[] header, byte[] mac) {
            this.proxyId = proxyId;
            this.target = target;
            this.issuedAtMillis = issuedAtMillis;
            this.nonce = nonce;
            this.header = header;
            this.mac = mac;
        }

        public String proxyId() {
            return proxyId;
        }

        /** The server this token was minted for. */
        public String target() {
            return target;
        }

        public long issuedAtMillis() {
            return issuedAtMillis;
        }

        public byte[] nonce() {
            return nonce;
        }

        /** The MAC'd header bytes (version..nonce), as carried on the wire. */
        public byte[] header() {
            return header;
        }

        public byte[] mac() {
            return mac;
        }
    }

    /**
     * Mint a token bound to {@code identity} under {@code proxyId}'s {@code key}, naming
     * {@code target}.
     *
     * @throws IllegalArgumentException if proxyId or target is malformed
     */
    public static String mint(String proxyId, byte[] key, String target, PlayerIdentity identity, long nowMillis) {
        byte[] nonce = new byte[NONCE_BYTES];
        // Sixteen random bytes make each token distinct even for the same player, proxy and
        // millisecond.
        RANDOM.nextBytes(nonce);
        // header throws IllegalArgumentException before any MAC work if proxyId or target is
        // invalid.
        byte[] header = header(proxyId, target, nowMillis, nonce);
        byte[] mac = mac(key, header, identity);

        byte[] out = new byte[header.length + mac.length];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(mac, 0, out, header.length, mac.length);
        // Size example: proxy id "edge" and target "lobby" give 1+1+4+1+5+8+16 = 36 header bytes
        // plus 32 MAC bytes = 68, which encodes to 91 characters; with both fields at 64 bytes a
        // token is 187 bytes, or 250 characters, under MAX_ENCODED_LENGTH.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    static byte[] header(String proxyId, String target, long issuedAtMillis, byte[] nonce) {
        byte[] proxyIdBytes = checkedId(proxyId, "proxy id");
        byte[] targetBytes = checkedTarget(target);
        // Sized exactly, so array() returns the header with no spare trailing bytes.
        ByteBuffer buf = ByteBuffer.allocate(
                1 + 1 + proxyIdBytes.length + 1 + targetBytes.length + Long.BYTES + NONCE_BYTES);
        buf.put((byte) VERSION);
        buf.put((byte) proxyIdBytes.length).put(proxyIdBytes);
        buf.put((byte) targetBytes.length).put(targetBytes);
        buf.putLong(issuedAtMillis);
        buf.put(nonce);
        return buf.array();
    }

    /**
     * Decode a token's fields. Structural validation only - the result is not authentic
     * until {@link #macMatches(Parsed, List, PlayerIdentity)} passes.
     *
     * @throws IllegalArgumentException if the wire bytes are malformed
     */
    public static Parsed parse(String encoded) {
        // Checked on the raw input, before decoding.
        if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_ENCODED_LENGTH) {
            throw new IllegalArgumentException("bad token length");
        }
        // The base64url decoder throws IllegalArgumentException on characters outside its
        // alphabet.
        byte[] raw = Base64.getUrlDecoder().decode(encoded);
        ByteBuffer buf = ByteBuffer.wrap(raw);
        if (buf.get() != VERSION) {
            throw new IllegalArgumentException("unsupported token version");
        }
        String proxyId = readString(buf);
        String target = readString(buf);
        // Bytes that end before the timestamp and nonce are complete are refused as a bad length.
        if (buf.remaining() < Long.BYTES + NONCE_BYTES) {
            throw new IllegalArgumentException("bad token length");
        }
        long issuedAtMillis = buf.getLong();
        byte[] nonce = new byte[NONCE_BYTES];
        buf.get(nonce);
        // After the nonce has been read, the position equals the header length.
        int headerLen = buf.position();
        // Exactly 32 bytes must remain, so both extra trailing bytes and a short MAC are rejected.
        if (buf.remaining() != MAC_BYTES) {
            throw new IllegalArgumentException("bad token length");
        }
        byte[] mac = new byte[MAC_BYTES];
        buf.get(mac);
        byte[] header = new byte[headerLen];
        // The header is copied from the received bytes rather than rebuilt, so the MAC is checked
        // over exactly what was sent.
        System.arraycopy(raw, 0, header, 0, headerLen);
        // The same field rules mint enforces.
        checkedId(proxyId, "proxy id");
        checkedTarget(target);
        return new Parsed(proxyId, target, issuedAtMillis, nonce, header, mac);
    }

    /**
     * Check the token MAC against every candidate key, in constant time per key.
     */
    public static boolean macMatches(Parsed token, List<byte[]> keys, PlayerIdentity identity) {
        // An empty key list always yields false.
        boolean ok = false;
        for (byte[] key : keys) {
            // No early exit, so timing does not reveal which key matched.
            ok |= MessageDigest.isEqual(mac(key, token.header(), identity), token.mac());
        }
        return ok;
    }

    /** Per-thread reusable crypto objects. */
    private static final ThreadLocal<Object[]> CRYPTO = ThreadLocal.withInitial(() -> {
        try {
            // {mac, md, scratch (16B), installedKey}
            return new Object[]{Mac.getInstance("HmacSHA256"), MessageDigest.getInstance("SHA-256"),
                    new byte[16], null};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256/SHA-256 unavailable", e);
        }
    });

    /** Canonical property order: by name, then value, then signature. */
    private static final Comparator<PlayerIdentity.Property> PROPERTY_ORDER =
            Comparator.comparing(PlayerIdentity.Property::name)
                    .thenComparing(PlayerIdentity.Property::value)
                    .thenComparing(PlayerIdentity.Property::signature);

    static byte[] mac(byte[] key, byte[] header, PlayerIdentity id) {
        Object[] c = CRYPTO.get();
        Mac hmac = (Mac) c[MAC];
        byte[] scratch = (byte[]) c[SCRATCH];
        try {
            // The key is compared by reference: passing the same array again skips init, while an
            // equal copy in another array re-initialises the Mac.
            if (c[KEY] != key) {
                hmac.init(new SecretKeySpec(key, "HmacSHA256"));
                c[KEY] = key;
            }
            hmac.update(DOMAIN);
            hmac.update(header);
            // The uuid goes in as its 16 raw big-endian bytes.
            ByteBuffer.wrap(scratch)
                    .putLong(id.uuid().getMostSignificantBits())
                    .putLong(id.uuid().getLeastSignificantBits());
            hmac.update(scratch, 0, 16);
            // Length prefixes keep field boundaries unambiguous: name "ab" with address "c" and
            // name "a" with address "bc" feed different bytes.
            updateLengthPrefixed(hmac, null, id.name(), scratch);
            updateLengthPrefixed(hmac, null, id.address(), scratch);
            // The 32-byte properties digest is fed in place of the properties; it reuses this
            // thread's digest and scratch buffer, which is harmless because update has already
            // taken the uuid bytes.
            hmac.update(propertiesDigest(c, id.properties()));
            // doFinal also resets the Mac with its key kept, ready for the next call on this
            // thread.
            return hmac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        } catch (RuntimeException e) {
            // The installed key state is unknown after a failure; force a reinstall next time.
            c[KEY] = null;
            hmac.reset();
            throw e;
        }
    }

    /**
     * Order-independent digest of the player's properties. The reserved {@code networklock}
     * property is excluded.
     */
    static byte[] propertiesDigest(List<PlayerIdentity.Property> properties) {
        return propertiesDigest(CRYPTO.get(), properties);
    }

    private static byte[] propertiesDigest(Object[] c, List<PlayerIdentity.Property> properties) {
        // Filtered copy, sorted into the canonical order.
        List<PlayerIdentity.Property> sorted = new ArrayList<>(properties.size());
        for (PlayerIdentity.Property property : properties) {
            if (!PROPERTY.equals(property.name())) {
                sorted.add(property);
            }
        }
        if (sorted.size() > 1) {
            sorted.sort(PROPERTY_ORDER);
        }
        MessageDigest sha = (MessageDigest) c[SHA];
        byte[] scratch = (byte[]) c[SCRATCH];
        // The reset clears any state left by an earlier call that failed part-way.
        sha.reset();
        for (PlayerIdentity.Property p : sorted) {
            updateLengthPrefixed(null, sha, p.name(), scratch);
            updateLengthPrefixed(null, sha, p.value(), scratch);
            updateLengthPrefixed(null, sha, p.signature(), scratch);
        }
        return sha.digest();
    }

    /**
     * Feed a 4-byte big-endian length followed by the UTF-8 value into {@code mac}, or into
     * {@code md} when {@code mac} is null.
     */
    private static void updateLengthPrefixed(Mac mac, MessageDigest md, String value, byte[] scratch) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Example: a 300-byte value gives the prefix bytes 00 00 01 2C.
        scratch[0] = (byte) (bytes.length >>> 24);
        scratch[1] = (byte) (bytes.length >>> 16);
        scratch[2] = (byte) (bytes.length >>> 8);
        scratch[3] = (byte) bytes.length;
        if (mac != null) {
            mac.update(scratch, 0, 4);
            mac.update(bytes);
        } else {
            md.update(scratch, 0, 4);
            md.update(bytes);
        }
    }

    private static String readString(ByteBuffer buf) {
        // The length byte is read unsigned, 0 to 255 (a missing one counts as 0), and a length
        // beyond the remaining bytes is rejected before any read.
        int len = buf.hasRemaining() ? buf.get() & 0xFF : 0;
        if (len == 0 || len > buf.remaining()) {
            // Empty fields are never minted.
            throw new IllegalArgumentException("bad field length");
        }
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] checkedId(String id, String what) {
        if (id == null || !PROXY_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("invalid " + what);
        }
        // PROXY_ID already limits the id to ASCII, so this is one byte per character.
        return id.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Whether {@code target} is a server name a token can carry: non-empty, at most 64 bytes
     * in UTF-8, and free of ISO control characters.
     */
    public static boolean isValidTarget(String target) {
        if (target == null) {
            return false;
        }
        int bytes = target.getBytes(StandardCharsets.UTF_8).length;
        // The limit counts UTF-8 bytes, not characters: 32 two-byte characters (64 bytes) pass, 33
        // (66 bytes) fail.
        return bytes > 0 && bytes <= 64 && target.chars().noneMatch(Character::isISOControl);
    }

    /**
     * The UTF-8 bytes of a valid target.
     *
     * @throws IllegalArgumentException if {@link #isValidTarget} refuses it
     */
    private static byte[] checkedTarget(String target) {
        if (!isValidTarget(target)) {
            throw new IllegalArgumentException("invalid target server name");
        }
        return target.getBytes(StandardCharsets.UTF_8);
    }
}
