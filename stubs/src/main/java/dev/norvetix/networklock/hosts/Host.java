/*
 * Stand-in host, not shipped: what every stand-in server does for the shared line reader. A host
 * loads the plug-in in its own class loader and starts it the way its platform does, runs typed
 * commands for the console or a player, and takes the lines that only its platform reads.
 */
package dev.norvetix.networklock.hosts;

import java.nio.file.Path;
import java.util.List;

/**
 * One stand-in server; a subclass has a public constructor taking the platform name.
 */
public abstract class Host {

    /** The platform name from the command line, e.g. paper or spigot. */
    protected final String platform;

    protected Host(String platform) {
        this.platform = platform;
    }

    /**
     * Loads the plug-in from the jar, creates it as the platform does and fires its start-up.
     *
     * @return the plug-in's name and version from its descriptor
     */
    public abstract String[] start(Path plugin) throws Exception;

    /**
     * The console ({@code player} null) or a player types {@code /label args}; with {@code tab}
     * the command is asked for completions of its last argument instead.
     */
    public abstract void command(String player, String label, String[] args, boolean tab) throws Exception;

    /** A line only this platform reads; false when the verb is not one of them. */
    public abstract boolean line(String verb, List<String> args) throws Exception;

    /** The server shuts down: the plug-in's shutdown lifecycle. */
    public abstract void stop() throws Exception;
}
