/*
 * Stand-in, not shipped: SpongeAPI's GameProfile, a player's uuid, name and profile properties.
 */
package org.spongepowered.api.profile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.spongepowered.api.profile.property.ProfileProperty;

public interface GameProfile {

    UUID uuid();

    Optional<String> name();

    List<ProfileProperty> properties();
}
