/*
 * Asks the release endpoint for the newest version from a daemon scheduler thread, at start and
 * then daily, while enabled reports true. The answer is plain text; it is compared with the running
 * version number by number, and the result is kept as LATEST or OUTDATED for the about command and
 * the join notice. Disabled or unanswered, the status stays UNKNOWN. The endpoint is fixed beside
 * the download link; the system property networklock.update-url points it elsewhere.
 */
package dev.norvetix.networklock.core;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Checks for a newer release of the plugin.
 */
public final class UpdateChecker {

    /** The outcome of the last answered check. */
    public enum Status { LATEST, OUTDATED, UNKNOWN }

    /** The release endpoint, beside the download link that the update notice shows. */
    static final String ENDPOINT = "https://releases.example/networklock/version";
    /** Names the system property that replaces {@link #ENDPOINT}. */
    public static final String ENDPOINT_PROPERTY = "networklock.update-url";

    /** A version answer: dotted numbers, optionally followed by a suffix such as -beta. */
    private static final Pattern VERSION = Pattern.compile("[0-9]+(\\.[0-9]+)*[A-Za-z0-9.+-]*");

    private final String current;
    private final Log log;
    private final BooleanSupplier enabled;
    private volatile Status status = Status.UNKNOWN;
    private volatile String latest = "unknown";
    /**
     * Set by start and read only by stop.
     */
    private ScheduledExecutorService executor;

    public UpdateChecker(String current, Log log, BooleanSupplier enabled) {
        this.current = current;
        this.log = log;
        this.enabled = enabled;
    }

    /** Starts a daemon thread that checks at once and then daily. */
    public void start() {
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "NetworkLock-updates");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleAtFixedRate(this::check, 0, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
    }

    /** Stops the thread immediately; an in-flight request is abandoned. */
    public void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** Asks the endpoint once; a failure leaves the status as it was. */
    void check() {
        if (!enabled.getAsBoolean()) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(System.getProperty(ENDPOINT_PROPERTY, ENDPOINT))
                    .toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "NetworkLock/" + current);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            String answer;
            try (InputStream in = connection.getInputStream()) {
                // A version is short; anything past 64 bytes is not read.
                answer = new String(in.readNBytes(64), StandardCharsets.UTF_8).trim();
            }
            if (!VERSION.matcher(answer).matches()) {
                return;
            }
            latest = answer;
            status = compare(answer, current) > 0 ? Status.OUTDATED : Status.LATEST;
            if (status == Status.OUTDATED) {
                log.warn(Commands.updateNotice(
                        "A new NetworkLock version is available: %latest% (running %current%). Download: %link%", this));
            }
        } catch (Exception ignored) {
            // Unanswered: the status stays as it was.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares two versions number by number, reading the leading digits of each dot-separated
     * part; a missing part counts as 0, so 1.2 equals 1.2.0.
     */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceFirst("^([0-9]{0,18}).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public Status status() {
        return status;
    }

    public String current() {
        return current;
    }

    /** The newest version the endpoint named, or "unknown" before one was answered. */
    public String latest() {
        return latest;
    }
}
