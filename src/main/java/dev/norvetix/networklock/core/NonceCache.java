/*
 * Tracks nonces in a concurrent map from a 128-bit key to the nonce's issue time, and reports
 * whether each nonce is new, repeated or cannot be stored. use may purge expired entries before
 * checking, and purge removes every entry whose issue time plus the retention has passed at the
 * given time. The capacity is a volatile limit that can be changed while the cache is in use.
 */
package dev.norvetix.networklock.core;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Remembers used token nonces to prevent replay.
 *
 * <p>Each nonce is kept until its issue time plus the retention period has passed, and a
 * capacity bounds the number of remembered nonces.</p>
 */
public final class NonceCache {

    public enum Result {
        FRESH,
        /** Already seen within the window, so reject it. */
        REPLAY,
        /** Capacity exhausted by live nonces, so fail closed rather than drop one. */
        FULL
    }

    /** Fixed-width nonce key (the raw bytes are not retained). */
    private static final class Key {
        private final long hi;
        private final long lo;

        Key(long hi, long lo) {
            this.hi = hi;
            this.lo = lo;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.hi == hi && k.lo == lo;
        }

        @Override
        public int hashCode() {
            return 31 * Long.hashCode(hi) + Long.hashCode(lo);
        }
    }

    private final ConcurrentHashMap<Key, Long> seen = new ConcurrentHashMap<>();
    private final AtomicInteger inserts = new AtomicInteger();
    private volatile int maxEntries;

    public NonceCache(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    /**
     * Record {@code nonce}: {@link Result#FRESH} the first time within the window (the
     * nonce is remembered), {@link Result#REPLAY} if already used, {@link Result#FULL}
     * when capacity is exhausted by live nonces (the nonce is NOT remembered, so refuse).
     */
    public Result use(byte[] nonce, long issuedAtMillis, long nowMillis, long retentionMillis) {
        ByteBuffer b = ByteBuffer.wrap(nonce);
        // Only the first 16 bytes are used as the key; a shorter array makes getLong throw.
        Key key = new Key(b.getLong(), b.getLong());
        // Purge every 1024 calls, and whenever the cache is at capacity.
        if ((inserts.incrementAndGet() & 0x3FF) == 0 || seen.size() >= maxEntries) {
            purge(nowMillis, retentionMillis);
        }
        // Checked before capacity, so a repeat is still reported as REPLAY when the cache is full.
        if (seen.containsKey(key)) {
            return Result.REPLAY;
        }
        // A nonce that cannot be recorded must not be accepted.
        if (seen.size() >= maxEntries) {
            return Result.FULL;
        }
        // The issue time lets purge() age this nonce out.
        return seen.putIfAbsent(key, issuedAtMillis) == null ? Result.FRESH : Result.REPLAY;
    }

    void purge(long nowMillis, long retentionMillis) {
        // Example: a nonce issued at 1000 with retention 60000 is removed by any purge where now
        // is 61000 or later.
        seen.values().removeIf(issued -> issued + retentionMillis <= nowMillis);
    }

    public int size() {
        return seen.size();
    }

    /**
     * Change the capacity. Shrinking never removes nonces already recorded.
     */
    public void capacity(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public int capacity() {
        return maxEntries;
    }
}
