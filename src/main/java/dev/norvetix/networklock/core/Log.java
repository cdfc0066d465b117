/*
 * Receives info, warning and error messages as plain strings, leaving where and how they are
 * written to each implementation.
 */
package dev.norvetix.networklock.core;

/**
 * Minimal logging facade so the shared core never touches {@code java.util.logging} or
 * any platform logger API.
 */
public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);
}
