/*
 * Routes the core's Log calls to a java.util.logging Logger, as the Bukkit and BungeeCord plugin
 * loggers are, mapping warn to WARNING and error to SEVERE.
 */
package dev.norvetix.networklock.core;

import java.util.logging.Logger;

/**
 * A {@link Log} over a {@code java.util.logging} logger.
 */
public final class JulLog implements Log {

    private final Logger logger;

    public JulLog(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message) {
        logger.severe(message);
    }
}
