/*
 * Sends one small JSON POST a day from a daemon scheduler thread, built from fixed version,
 * platform and side strings plus an id fetched on each run. start schedules ping, ping rechecks
 * enabled and the id every time and swallows every failure, and stop shuts the scheduler down.
 * anonymousId is the static helper that turns secrets and extra strings into a stable hex id from
 * a SHA-256 digest.
 */
package dev.norvetix.networklock.core;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Anonymous once-a-day usage statistic. Sends only {id, version, platform, side}
 * to a fixed endpoint, and only while {@code enabled} reports true.
 *
 * <p>The id is not random: {@link #anonymousId} returns the same value every restart
 * yet cannot be reversed into the key it was derived from.
 */
public final class UsageStats {

    /** The fixed, non-configurable telemetry endpoint. */
    static final URI ENDPOINT = URI.create("https://stats.networklock.example/networklock/v1/ping");

    private final String version;
    private final String platform;
    private final String side;
    /**
     * Asked on every run, so a changed key, or a lockdown that makes ProxyCore.usageId return
     * null, takes effect at the next ping.
     */
    private final Supplier<String> id;
    private final BooleanSupplier enabled;
    /**
     * Set by start and read only by stop.
     */
    private ScheduledExecutorService executor;

    public UsageStats(String version, String platform, String side,
                      Supplier<String> id, BooleanSupplier enabled) {
        this.version = version;
        this.platform = platform;
        this.side = side;
        this.id = id;
        this.enabled = enabled;
    }

    /** Starts a daemon thread that reports five minutes after start and then daily. */
    public void start() {
        // A daemon thread does not keep the JVM running at shutdown.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "NetworkLock-stats");
            thread.setDaemon(true);
            return thread;
        });
        // The first run comes after 5 minutes and then every 1440 minutes. A run that overruns
        // delays the next one rather than overlapping it.
        executor.scheduleAtFixedRate(this::ping, 5, TimeUnit.DAYS.toMinutes(1),
                TimeUnit.MINUTES);
    }

    /** Stops the thread immediately; an in-flight request is abandoned. */
    public void stop() {
        if (executor != null) {
            // shutdownNow cancels pending runs and interrupts a running one.
            executor.shutdownNow();
        }
    }

    void ping() {
        // Re-read every cycle so disabling takes effect without a restart.
        if (!enabled.getAsBoolean()) {
            return;
        }
        String usageId = id.get();
        // A null id, as from ProxyCore.usageId during lockdown, skips this cycle.
        if (usageId == null) {
            return;
        }
        HttpURLConnection connection = null;
        // An exception escaping a scheduleAtFixedRate task would cancel all later runs, so the
        // catches below keep the daily schedule alive.
        try {
            // Serialise before touching the socket so an encoder defect cannot abandon
            // an open connection.
            byte[] body = payload(usageId).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) ENDPOINT.toURL().openConnection();
            // Connecting and reading are each capped at ten seconds, so a stuck request cannot
            // hold the single thread for long.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            // Redirects are not followed, so the body is sent only to ENDPOINT.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "NetworkLock/" + version);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Reading the response code completes the exchange; the value is not checked.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // Telemetry is best-effort; never surface a stat-ping failure.
        } catch (Throwable ignored) {
            // Never let any failure escape the scheduled task.
        } finally {
            // Runs on every path, including failures after the connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the JSON body. Every value is stripped to a safe character set, so no
     * value can break out of its JSON string.
     */
    String payload(String usageId) {
        return "{\"id\":\"" + json(usageId)
                + "\",\"version\":\"" + json(version)
                + "\",\"platform\":\"" + json(platform)
                + "\",\"side\":\"" + json(side) + "\"}";
    }

    private static String json(String s) {
        // Characters other than letters, digits and ._+- are deleted rather than escaped. A quote
        // or backslash disappears entirely, so no value can close its JSON string.
        return s.replaceAll("[^A-Za-z0-9._+-]", "");
    }

    /**
     * Derives a stable, anonymous installation id: the leading bytes of
     * {@code SHA-256} over every secret and part, so it is deterministic for an
     * installation yet irreversible.
     *
     * @param secrets the secrets mixed into the hash
     * @param parts further strings mixed into the hash
     */
    public static String anonymousId(List<byte[]> secrets, String... parts) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // A fixed prefix keeps this digest apart from any other hash over the same inputs.
            sha.update("NetworkLock/usage-id/v2".getBytes(StandardCharsets.US_ASCII));
            for (byte[] secret : secrets) {
                // Hash a 0x01 marker and the secret's length before its bytes, so fields
                // can never be concatenated ambiguously.
                sha.update((byte) 1);
                // The length is written as 4 big-endian bytes, ByteBuffer's default order.
                sha.update(ByteBuffer.allocate(4).putInt(secret.length).array());
                sha.update(secret);
            }
            for (String part : parts) {
                // Each part is preceded by a 0x00 byte, distinct from the secrets' 0x01 marker.
                sha.update((byte) 0);
                sha.update(part.getBytes(StandardCharsets.UTF_8));
            }
            // Only the first 16 of the digest's 32 bytes go into the id.
            return Keys.hex(sha.digest(), 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
