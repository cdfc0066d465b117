/*
 * Stand-in, not shipped: Velocity 3.x API's ResultedEvent, an event whose result handlers may
 * replace, with the allowed/denied ComponentResult.
 */
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {

        boolean isAllowed();
    }

    final class ComponentResult implements Result {

        private static final ComponentResult ALLOWED = new ComponentResult(true, null);

        private final boolean allowed;
        private final Component reason;

        private ComponentResult(boolean allowed, Component reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        /**
         * Velocity rejects a null reason here; this stub accepts it, and getReasonComponent then
         * gives an empty Optional.
         */
        public static ComponentResult denied(Component reason) {
            return new ComponentResult(false, reason);
        }
    }
}
