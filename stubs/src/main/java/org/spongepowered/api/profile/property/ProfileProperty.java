/*
 * Stand-in, not shipped: SpongeAPI's ProfileProperty, one property of a profile with an optional
 * signature.
 */
package org.spongepowered.api.profile.property;

import java.util.Optional;

public interface ProfileProperty {

    String name();

    String value();

    Optional<String> signature();
}
