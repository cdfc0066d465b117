/*
 * The player data a forwarding token is bound to: uuid, name, client address and the profile
 * properties other than the token itself. Both sides build one from their platform's profile and
 * must feed the MAC the same text, so an absent signature is always held as the empty string.
 */
package dev.norvetix.networklock.core;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A player's identity as signed by the proxy and checked by the backend.
 */
public final class PlayerIdentity {

    private final UUID uuid;
    private final String name;
    private final String address;
    private final List<Property> properties;

    public PlayerIdentity(UUID uuid, String name, String address, List<Property> properties) {
        this.uuid = uuid;
        this.name = name;
        this.address = address;
        this.properties = Collections.unmodifiableList(properties);
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    /** The client address in {@link Addresses#normalize} form. */
    public String address() {
        return address;
    }

    public List<Property> properties() {
        return properties;
    }

    /** One profile property; a null signature is held as {@code ""}. */
    public static final class Property {
        private final String name;
        private final String value;
        private final String signature;

        public Property(String name, String value, String signature) {
            this.name = name;
            this.value = value;
            this.signature = signature == null ? "" : signature;
        }

        public String name() {
            return name;
        }

        public String value() {
            return value;
        }

        public String signature() {
            return signature;
        }
    }
}
