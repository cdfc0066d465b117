/*
 * Decides, per source address and at a caller-supplied millisecond time, whether a connection
 * attempt is allowed, rate-limited or blocked, and separately counts attempts per second across
 * all sources to spot floods. check turns an address into a Key, finds or creates that source's
 * Bucket in a shared concurrent map, and updates the bucket under its own lock. Creating a bucket
 * can trigger a sweep, which drops idle buckets and recomputes the saturated flag that check also
 * sets. All times must come from one millisecond clock, because refill, blocking, idling and flood
 * seconds are all computed from differences of the passed values.
 */
package dev.norvetix.networklock.core;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-source connection throttle. Clock-injected: every call takes the current time.
 *
 * <p>A per-address token bucket (capacity {@code maxAttempts}, refilled continuously over
 * {@code windowSeconds}) rate-limits connection attempts. With temp-blocks enabled, a source
 * that runs out of tokens {@code violationsBeforeBlock} times is blocked for
 * {@code blockSeconds}; while blocked it is rejected without consuming a token. Exempt CIDRs
 * are allowed unconditionally and never tracked.</p>
 *
 * <p>IPv6 addresses are masked to {@code ipv6Prefix} bits before keying, so addresses sharing
 * that prefix share one bucket. The bucket map is bounded by {@code maxTracked}: a
 * rate-limited sweep drops idle entries, and if the map is still full the limiter lets the
 * attempt through unthrottled and reports itself as {@link #saturated()} instead of evicting a
 * bucket in use.</p>
 */
public final class ConnectionLimiter {

    /**
     * ALLOWED means a token was taken or the source was never throttled; LIMITED means the bucket
     * was empty; BLOCKED means a temp-block is active or was just started.
     */
    public enum Decision { ALLOWED, LIMITED, BLOCKED }

    /**
     * Immutable holder of limiter configuration; values are stored as given, without range checks.
     */
    public static final class Settings {
        private final boolean enabled;
        private final int maxAttempts;
        private final int windowSeconds;
        private final boolean tempBlocks;
        private final int violationsBeforeBlock;
        private final int blockSeconds;
        private final int ipv6Prefix;
        private final List<Addresses.Cidr> exempt;
        private final int maxTracked;
        private final int floodThreshold;

        public Settings(boolean enabled, int maxAttempts, int windowSeconds,
                        boolean tempBlocks, int violationsBeforeBlock, int blockSeconds,
                        int ipv6Prefix, List<Addresses.Cidr> exempt,
                        int maxTracked, int floodThreshold) {
            this.enabled = enabled;
            this.maxAttempts = maxAttempts;
            this.windowSeconds = windowSeconds;
            this.tempBlocks = tempBlocks;
            this.violationsBeforeBlock = violationsBeforeBlock;
            this.blockSeconds = blockSeconds;
            this.ipv6Prefix = ipv6Prefix;
            this.exempt = exempt;
            this.maxTracked = maxTracked;
            this.floodThreshold = floodThreshold;
        }

        public boolean enabled() { return enabled; }
        public int maxAttempts() { return maxAttempts; }
        public int windowSeconds() { return windowSeconds; }
        public boolean tempBlocks() { return tempBlocks; }
        public int violationsBeforeBlock() { return violationsBeforeBlock; }
        public int blockSeconds() { return blockSeconds; }
        public int ipv6Prefix() { return ipv6Prefix; }
        public List<Addresses.Cidr> exempt() { return exempt; }
        public int maxTracked() { return maxTracked; }
        public int floodThreshold() { return floodThreshold; }
    }

    /** Masked address bytes as a fixed-width map key. */
    private static final class Key {
        private final long hi; // -1 for IPv4 keys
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
            // Mixes both halves, so IPv6 keys that differ only in their high 64 bits still hash
            // differently.
            return 31 * Long.hashCode(hi) + Long.hashCode(lo);
        }
    }

    /**
     * Mutable per-source state; every read and write of its fields happens inside
     * synchronized(bucket) in check, sweep or blocked.
     */
    private static final class Bucket {
        double tokens;
        long lastRefill;
        int violations;
        /**
         * Millisecond time until which the source is rejected; 0 on a new bucket, so a new source
         * is never blocked.
         */
        long blockedUntil;
        /**
         * The last time check touched the bucket, read only by sweep to judge idleness.
         */
        long lastSeen;
    }

    private final Settings settings;
    /**
     * Tokens regained per millisecond: maxAttempts 10 over windowSeconds 5 gives 10 / 5000 =
     * 0.002, so an empty bucket regains one token every 500 ms and fills in one full window.
     */
    private final double refillPerMilli;
    private final ConcurrentHashMap<Key, Bucket> buckets = new ConcurrentHashMap<>();
    /**
     * Counts lookups that found no bucket, so a sweep is attempted on every 256th.
     */
    private final AtomicInteger sinceSweep = new AtomicInteger();
    // Starts far in the past, so the first sweep is never held back by the one-second rate limit.
    private final AtomicLong lastSweep = new AtomicLong(Long.MIN_VALUE / 2);
    private final AtomicInteger sweeps = new AtomicInteger(); // sweeps performed, for testing
    private final AtomicLong floodSecond = new AtomicLong();
    private final AtomicInteger floodCount = new AtomicInteger();
    /**
     * Volatile so saturated() sees writes made by check and sweep on other threads.
     */
    private volatile boolean saturated;

    public ConnectionLimiter(Settings settings) {
        this.settings = settings;
        this.refillPerMilli = settings.maxAttempts() / (settings.windowSeconds() * 1000.0);
    }

    /** Consume a connection attempt for this source. Always allowed when disabled. */
    public Decision check(InetAddress address, long now) {
        // A null address is allowed rather than tracked.
        if (!settings.enabled() || address == null) {
            return Decision.ALLOWED;
        }
        // Exempt ranges are tested before any key or bucket exists, so exempt sources never take
        // up tracking capacity.
        for (Addresses.Cidr c : settings.exempt()) {
            if (c.contains(address)) {
                return Decision.ALLOWED;
            }
        }
        Key key = key(address);
        Bucket b = buckets.get(key);
        if (b == null) {
            // A sweep runs when the map is full, or on every 256th new-source lookup (the
            // counter's low eight bits are zero), and only if claimSweep wins the once-per-second
            // slot.
            if (((sinceSweep.incrementAndGet() & 0xFF) == 0 || buckets.size() >= settings.maxTracked()) && claimSweep(now)) {
                sweep(now);
            }
            if (buckets.size() >= settings.maxTracked()) {
                // Still full after a sweep: let the attempt through rather than evict a bucket
                // that is in use, and flag the saturation.
                saturated = true;
                return Decision.ALLOWED;
            }
            // computeIfAbsent makes concurrent first attempts from one source share a single
            // bucket; a new bucket starts full, so its first maxAttempts attempts pass.
            b = buckets.computeIfAbsent(key, k -> {
                Bucket n = new Bucket();
                n.tokens = settings.maxAttempts();
                n.lastRefill = now;
                // Seen from creation, so a sweep before the lock below cannot take it for idle.
                n.lastSeen = now;
                return n;
            });
        }
        synchronized (b) {
            b.lastSeen = now;
            // A blocked source returns before refill, so it spends no token and adds no violations
            // while the block lasts.
            if (b.blockedUntil > now) {
                return Decision.BLOCKED;
            }
            // Refills from the time since the last check, capped at capacity: at 0.002 per ms, 1.5
            // tokens plus 300 ms gives 2.1.
            b.tokens = Math.min(settings.maxAttempts(), b.tokens + (now - b.lastRefill) * refillPerMilli);
            b.lastRefill = now;
            // A bucket that has refilled to capacity has been quiet for a full window, so earlier
            // violations are forgiven.
            if (b.tokens >= settings.maxAttempts()) {
                b.violations = 0;
            }
            if (b.tokens >= 1.0) {
                b.tokens -= 1.0;
                return Decision.ALLOWED;
            }
            // Each attempt on an empty bucket is one violation; with violationsBeforeBlock 3, the
            // third such attempt starts a block and clears the count. Without tempBlocks,
            // violations are never counted.
            if (settings.tempBlocks() && ++b.violations >= settings.violationsBeforeBlock()) {
                b.violations = 0;
                // The long multiplication keeps blockSeconds * 1000 from overflowing int.
                b.blockedUntil = now + settings.blockSeconds() * 1000L;
                return Decision.BLOCKED;
            }
            return Decision.LIMITED;
        }
    }

    /**
     * Counts an attempt in the current second across all sources. Returns true exactly once
     * per second, when the count reaches {@code floodThreshold}.
     */
    public boolean recordAttemptAndCheckFlood(long now) {
        long second = now / 1000L;
        // The first call to see a later second swaps it in and zeroes the count; an older second
        // never swaps back.
        long seen = floodSecond.get();
        if (second > seen && floodSecond.compareAndSet(seen, second)) {
            floodCount.set(0);
        }
        // Equality rather than >= means only the attempt that reaches the threshold returns true;
        // later attempts in the same second go past it and return false.
        return floodCount.incrementAndGet() == settings.floodThreshold();
    }

    private boolean claimSweep(long now) {
        long last = lastSweep.get();
        // The compare-and-set lets only one of several racing threads take a sweep slot, at most
        // once per 1000 ms of the passed clock.
        return now - last >= 1000L && lastSweep.compareAndSet(last, now);
    }

    int sweeps() {
        return sweeps.get();
    }

    /** Drop idle, unblocked buckets and refresh the saturation flag. */
    void sweep(long now) {
        sweeps.incrementAndGet();
        // A bucket idle longer than one window would have refilled to capacity with its violations
        // cleared, so dropping it and later recreating it full changes nothing.
        long idle = settings.windowSeconds() * 1000L;
        buckets.values().removeIf(b -> {
            synchronized (b) {
                // Buckets still serving a block are kept, so a sweep cannot end a block early.
                return b.blockedUntil <= now && now - b.lastSeen > idle;
            }
        });
        // Recomputed after every sweep, so the flag also clears once space has been freed.
        saturated = buckets.size() >= settings.maxTracked();
    }

    Key key(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (Addresses.isV4(address)) {
            // IPv4: the whole address in lo, with hi fixed at -1.
            return new Key(-1L, ByteBuffer.wrap(bytes).getInt() & 0xFFFF_FFFFL);
        }
        // The masked IPv6 bytes are read as two big-endian longs for hi and lo; with a 64-bit
        // prefix, every address in the same /64 gets the same key.
        ByteBuffer b = ByteBuffer.wrap(Addresses.mask(bytes, settings.ipv6Prefix()));
        return new Key(b.getLong(), b.getLong());
    }

    /** Number of tracked sources. */
    public int tracked() {
        return buckets.size();
    }

    /** Number of sources currently serving a temp-block. */
    public int blocked(long now) {
        // Each bucket is checked under its lock at the given time, so an expired block is not
        // counted even before a sweep removes it.
        int n = 0;
        for (Bucket b : buckets.values()) {
            synchronized (b) {
                if (b.blockedUntil > now) {
                    n++;
                }
            }
        }
        return n;
    }

    /** True while the tracked set is full and new sources are admitted unthrottled. */
    public boolean saturated() {
        return saturated;
    }
}
