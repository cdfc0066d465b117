/*
 * Carries every problem found while loading a configuration file, so the caller can report them
 * all at once. It is checked, so each loader states that it can fail.
 */
package dev.norvetix.networklock.core.config;

import java.util.Collections;
import java.util.List;

/**
 * A configuration file could not be loaded; {@link #problems()} names each mistake.
 */
public final class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<String> problems;

    public ConfigException(List<String> problems) {
        super(String.join("; ", problems));
        this.problems = Collections.unmodifiableList(problems);
    }

    public List<String> problems() {
        return problems;
    }
}
