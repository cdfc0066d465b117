/*
 * Error type for the serializer that carries only a message and is a YAMLException, so a handler
 * for YAMLException also catches it.
 */
package dev.norvetix.networklock.lib.snakeyaml.serializer;

import dev.norvetix.networklock.lib.snakeyaml.error.YAMLException;

/**
 * Indicates an irrecoverable error from a {@link Serializer}.
 */
public class SerializerException extends YAMLException {
    private static final long serialVersionUID = 2632638197498912433L;

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The exception message.
     */
    public SerializerException(String message) {
        super(message);
    }
}
