/*
 * Checks each login on servers without the Paper profile API by reading the player's Mojang
 * profile through reflection during PlayerLoginEvent. verify runs at LOWEST priority and splits
 * the profile properties into networklock credential values and all other properties. It passes
 * these, with the player's id, name and normalized address, to BackendCore.verify, scrubs the
 * credential from the profile, and denies any non-OK outcome. The denied map is the only state
 * shared between handlers: enforce at MONITOR reads and removes each entry so that a later
 * plugin's re-allow is overturned. checkStripped only reports, in debug mode, whether the
 * credential survived to join.
 */
package dev.norvetix.networklock.bukkit;

import dev.norvetix.networklock.core.Addresses;
import dev.norvetix.networklock.core.BackendCore;
import dev.norvetix.networklock.core.MiniText;
import dev.norvetix.networklock.core.Outcome;
import dev.norvetix.networklock.core.PlayerIdentity;
import dev.norvetix.networklock.core.ProfileScrubber;
import dev.norvetix.networklock.core.SecurityLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Verification for servers without the Paper profile API: the Mojang profile is read by reflection
 * during {@code PlayerLoginEvent}, and the used credential is scrubbed from it afterwards.
 */
final class LegacyLoginListener implements Listener {

    private final BackendCore core;

    private final Logger logger;

    // outcomes of denied logins, so the MONITOR listener can deny again if another plugin re-allowed them
    private final Map<PlayerLoginEvent, Outcome> denied = Collections.synchronizedMap(new WeakHashMap<>());

    LegacyLoginListener(BackendCore core, Logger logger) {
        this.core = core;
        this.logger = logger;
    }

    /** The reason this Bukkit lacks the Mojang profile API, or null when it has it. */
    static String missingApi() {
        try {
            // Only the class lookup is probed. ClassNotFoundException covers an absent authlib,
            // and LinkageError covers a class that exists but fails to load or link.
            Class.forName("com.mojang.authlib.GameProfile");
            return null;
        } catch (ClassNotFoundException | LinkageError e) {
            return "this server has no Mojang GameProfile class, so forwarded players cannot be checked";
        }
    }

    /**
     * LOWEST puts this ahead of other plugins' handlers for the same event, so the denial is set
     * early and enforce can later see whether it was undone.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void verify(PlayerLoginEvent e) {
        Outcome outcome;
        try {
            Player player = e.getPlayer();
            // The profile is fetched reflectively from the runtime player class; if the method is
            // absent, the exception is caught below and the login is denied with INTERNAL_ERROR.
            Object profile = player.getClass().getMethod("getProfile").invoke(player);
            // call tries the first name and then the second, so both getProperties() and
            // properties() style accessors work.
            Object propertyMap = call(profile, "getProperties", "properties");
            // values() flattens the property map into one collection, so a name stored several
            // times appears once per entry.
            Collection<?> properties = (Collection<?>) propertyMap.getClass()
                    .getMethod("values").invoke(propertyMap);
            // Every networklock value is collected, not just the first, so a profile carrying two
            // credentials passes both to core.verify, which decides how to treat them.
            List<String> tokens = new ArrayList<>(1);
            List<PlayerIdentity.Property> others = new ArrayList<>();
            for (Object p : properties) {
                String name = read(p, "getName", "name");
                String value = read(p, "getValue", "value");
                if ("networklock".equals(name)) {
                    tokens.add(value);
                } else {
                    // Other properties keep their signature so the core receives them as
                    // forwarded; the signature is null when read finds a null value.
                    others.add(new PlayerIdentity.Property(name, value,
                            read(p, "getSignature", "signature")));
                }
            }
            PlayerIdentity identity = new PlayerIdentity(player.getUniqueId(), player.getName(),
                    Addresses.normalize(e.getAddress()), others);
            outcome = core.verify(identity, tokens);
            // The credential is stripped whenever one was present, whether or not verify accepted
            // it.
            if (!tokens.isEmpty()) {
                // strip returns false when the profile could not be changed, which the debug line
                // reports as read-only.
                boolean removed = strip(player, profile);
                if (core.debug()) {
                    logger.info("Used credential " + (removed ? "removed from" : "left in (read-only)")
                            + " the profile of " + SecurityLog.clean(player.getName()));
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors raised by reflection, becomes INTERNAL_ERROR, so an
            // exception always ends in a denial and never in an allowed login.
            logger.severe("Error verifying login of " + SecurityLog.clean(e.getPlayer().getName()) + " (denied): " + t);
            outcome = Outcome.INTERNAL_ERROR;
        }
        if (outcome != Outcome.OK) {
            // Recorded before deny so enforce can reapply the same outcome and kick text at
            // MONITOR.
            denied.put(e, outcome);
            deny(e, outcome);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void enforce(PlayerLoginEvent e) {
        // remove both reads and clears the entry, so each denied event is rechecked once. Events
        // that verify allowed have no entry and are left alone.
        Outcome outcome = denied.remove(e);
        // Only an ALLOWED result is overridden; a different kick result set by another plugin is
        // kept.
        if (outcome != null && e.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            logger.warning("Another plugin re-allowed a login NetworkLock denied ("
                    + SecurityLog.clean(e.getPlayer().getName()) + "); denying again");
            deny(e, outcome);
        }
    }

    /** Debug-mode report of whether the credential is still on the profile when the player joins. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void checkStripped(PlayerJoinEvent e) {
        if (!core.debug()) {
            return;
        }
        try {
            // Reads the profile the player holds at join, after strip has had its chance to
            // replace it.
            boolean present = ProfileScrubber.hasCredential(
                    e.getPlayer().getClass().getMethod("getProfile").invoke(e.getPlayer()));
            String name = SecurityLog.clean(e.getPlayer().getName());
            if (present) {
                logger.severe("Connection credential still present on " + name
                        + "'s profile; please report this with your server version");
            } else {
                logger.info("Credential absent at join for " + name);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // diagnostic only
        }
    }

    /** Replaces the credential-bearing profile with a scrubbed one; returns whether the credential is gone. */
    private static boolean strip(Player player, Object profile) {
        try {
            Object clean = ProfileScrubber.withoutCredential(profile);
            // A null from withoutCredential means no clean profile was produced, so the credential
            // is reported as still present.
            if (clean == null) {
                return false;
            }
            // When the same object comes back, no references are swapped; the final check below
            // still decides whether the credential is gone.
            if (clean != profile) {
                // swap the old profile for the clean one in the server-side handle and in the player itself
                ProfileScrubber.replaceReferences(player.getClass().getMethod("getHandle").invoke(player), profile, clean);
                ProfileScrubber.replaceReferences(player, profile, clean);
            }
            // Success is judged by re-reading the profile from the player rather than by trusting
            // the swap, so a missed reference shows up as false.
            return !ProfileScrubber.hasCredential(
                    player.getClass().getMethod("getProfile").invoke(player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure is reported as not removed; the verification outcome already computed in
            // verify is unaffected.
            return false;
        }
    }

    private static String read(Object property, String oldName, String newName) throws ReflectiveOperationException {
        Object v = call(property, oldName, newName);
        // toString lets non-String values through, and null stays null, as for a property without
        // a signature.
        return v == null ? null : v.toString();
    }

    /** Calls {@code oldName()} if the target has it, otherwise {@code newName()}. */
    private static Object call(Object target, String oldName, String newName) throws ReflectiveOperationException {
        Method m;
        try {
            // Only NoSuchMethodException triggers the fallback. If neither name exists, the second
            // lookup throws, and in verify that ends in a denial.
            m = target.getClass().getMethod(oldName);
        } catch (NoSuchMethodException e) {
            m = target.getClass().getMethod(newName);
        }
        return m.invoke(target);
    }

    private void deny(PlayerLoginEvent e, Outcome outcome) {
        try {
            // The core's kick text for this outcome is converted to legacy colour codes for the
            // Bukkit message.
            e.disallow(PlayerLoginEvent.Result.KICK_OTHER, MiniText.anyToLegacy(core.kickText(outcome)));
        } catch (Throwable t) {
            // If building or setting the message fails, only the result is set, so the login is
            // still refused, just without text.
            e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
        }
    }
}
