/*
 * Stand-in, not shipped: SpongeAPI's ServerPlayer, a player on this server; only its name and
 * profile (inherited from other interfaces in the real API).
 */
package org.spongepowered.api.entity.living.player.server;

import org.spongepowered.api.profile.GameProfile;

public interface ServerPlayer {

    String name();

    GameProfile profile();
}
