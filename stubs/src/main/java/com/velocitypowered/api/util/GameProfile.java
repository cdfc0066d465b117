/*
 * Stand-in, not shipped: Velocity 3.x API's GameProfile, here only for its nested Property, one
 * profile property with its Mojang signature.
 */
package com.velocitypowered.api.util;

public final class GameProfile {

    private GameProfile() {
    }

    public static final class Property {

        private final String name;
        private final String value;
        private final String signature;

        public Property(String name, String value, String signature) {
            this.name = name;
            this.value = value;
            this.signature = signature;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getSignature() {
            return signature;
        }
    }
}
