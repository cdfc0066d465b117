/*
 * Stand-in, not shipped: Paper's PlayerProfile, a player's profile with its properties. Only the
 * members the plug-in calls; the host implements it over an authlib GameProfile.
 */
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {

    Set<ProfileProperty> getProperties();

    boolean removeProperty(String property);
}
