/*
 * Stand-in, not shipped: Velocity 3.x API's PreLoginEvent, a connection starting to log in, before
 * authentication, with its allowed/denied result. Constructor arguments nothing reads are not kept.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class PreLoginEvent implements ResultedEvent<PreLoginEvent.PreLoginComponentResult> {

    private final InboundConnection connection;
    private PreLoginComponentResult result = PreLoginComponentResult.allowed();

    /**
     * The username is dropped, so unlike Velocity's event this stub offers no getUsername.
     */
    public PreLoginEvent(InboundConnection connection, String username) {
        this.connection = connection;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    @Override
    public PreLoginComponentResult getResult() {
        return result;
    }

    @Override
    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    public static final class PreLoginComponentResult implements ResultedEvent.Result {

        private final Component reason;

        private PreLoginComponentResult(Component reason) {
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            // Allowed here simply means no reason was given. Velocity also has forced online and
            // offline mode results, which this stub lacks, and Velocity rejects a null reason in
            // denied.
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static PreLoginComponentResult allowed() {
            return new PreLoginComponentResult(null);
        }

        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason);
        }
    }
}
