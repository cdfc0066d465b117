/*
 * Wraps a Log so that security events share a fixed ten-second window: the first BURST events in a
 * window are written, later ones are only counted, and that count is reported when the next window
 * opens. The static helpers prepare externally supplied strings and addresses for a log line,
 * either by replacing non-printable characters and truncating, or by cutting an address down to
 * its network part.
 */
package dev.norvetix.networklock.core;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Rate-limited, safe logging for security events.
 *
 * <p>Two rules:
 * <ul>
 *   <li>an unauthenticated actor can cause any number of rejections, and writing
 *       every one of them turns logging into the attacker's disk-filling lever, so
 *       events are capped per window and a suppression line is emitted when the
 *       window ends; and</li>
 *   <li>client-influenced strings are sanitised before they are written to a log.</li>
 * </ul>
 */
public final class SecurityLog {

    /** Events logged individually per window before suppression starts. */
    static final int BURST = 20;

    /**
     * WINDOW_MS / 1000 gives the 10 shown in the suppression line.
     */
    static final long WINDOW_MS = 10_000L;

    /** Maximum length of any externally-controlled string written to a log. */
    private static final int MAX_FIELD = 32;

    private final Log log;
    /**
     * Starts at 0, so the first event whose clock reading is at least WINDOW_MS opens a new
     * window.
     */
    private final AtomicLong windowStart = new AtomicLong();
    private final AtomicInteger inWindow = new AtomicInteger();
    private final AtomicInteger suppressed = new AtomicInteger();

    public SecurityLog(Log log) {
        this.log = log;
    }

    /**
     * Emits {@code message} if the current window is not exhausted.
     *
     * <p>The message is a supplier: an attacker who causes a flood must not be able
     * to make the handler spend time formatting lines it will never write.
     */
    public void event(Supplier<String> message, long nowMillis) {
        long start = windowStart.get();
        // When several threads see an expired window, compareAndSet lets only one of them reset
        // it; the rest simply count in the new window.
        if (nowMillis - start >= WINDOW_MS && windowStart.compareAndSet(start, nowMillis)) {
            inWindow.set(0);
            // The suppression line is written at the first event after a window ends, not on a
            // timer, so it waits until another event arrives.
            int dropped = suppressed.getAndSet(0);
            if (dropped > 0) {
                log.warn("Suppressed " + dropped + " further security events in the last "
                        + (WINDOW_MS / 1000) + "s");
            }
        }
        // The 21st event in a window exceeds BURST, so it is counted and its supplier is never
        // called.
        if (inWindow.incrementAndGet() <= BURST) {
            log.warn(message.get());
        } else {
            suppressed.incrementAndGet();
        }
    }

    /**
     * Removes control characters and bounds the length of an externally-controlled
     * string, so a crafted hostname or name cannot forge extra log lines.
     */
    public static String clean(String value) {
        if (value == null) {
            return "null";
        }
        // A 40-character name yields its first 32 characters, and a tab within them becomes '?'.
        StringBuilder out = new StringBuilder(Math.min(value.length(), MAX_FIELD));
        for (int i = 0; i < value.length() && out.length() < MAX_FIELD; i++) {
            char c = value.charAt(i);
            // Everything outside printable ASCII is replaced, including CR/LF.
            out.append(c >= 0x20 && c < 0x7f ? c : '?');
        }
        return out.toString();
    }

    /**
     * Formats an address already in {@link Addresses#normalize} form for a security
     * log, optionally redacting it.
     *
     * <p>Redaction keeps the network part and drops the rest: IPv4 keeps the first two
     * octets, IPv6 the first three groups; anything else becomes {@code "redacted"}.
     */
    public static String address(String normalized, boolean redact) {
        // Unredacted or empty input is returned unchanged.
        if (!redact || normalized.isEmpty()) {
            return normalized;
        }
        if (normalized.indexOf(':') < 0) {
            String[] parts = normalized.split("\\.");
            return parts.length == 4 ? parts[0] + "." + parts[1] + ".x.x" : "redacted";
        }
        // A "::" stands for zero groups, so only the groups before it are split and zeros follow:
        // "2001:db8:1:2::5" becomes "2001:db8:1::x", "fe80::1" becomes "fe80:0:0::x", and fewer
        // than three parts gives "redacted".
        int gap = normalized.indexOf("::");
        String[] parts = (gap < 0 ? normalized : (gap == 0 ? "0" : normalized.substring(0, gap)) + ":0:0").split(":");
        return parts.length >= 3 ? parts[0] + ":" + parts[1] + ":" + parts[2] + "::x" : "redacted";
    }

    /** Renders an address for a security log, redacted or not. */
    public static String address(InetAddress address, boolean redact) {
        return address(Addresses.normalize(address), redact);
    }
}
