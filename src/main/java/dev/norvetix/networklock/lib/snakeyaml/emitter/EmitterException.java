/*
 * Error type for the emitter that carries only a message and is a YAMLException, so a handler for
 * YAMLException also catches it.
 */
package dev.norvetix.networklock.lib.snakeyaml.emitter;

import dev.norvetix.networklock.lib.snakeyaml.error.YAMLException;

public class EmitterException extends YAMLException {
    private static final long serialVersionUID = -8280070025452995908L;

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The exception message.
     */
    public EmitterException(String message) {
        super(message);
    }
}
