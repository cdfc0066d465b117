/*
 * Checks logins on servers with the Paper profile API, during AsyncPlayerPreLoginEvent, before any
 * Player object exists. verify, at LOWEST priority, separates networklock credential values from
 * the other profile properties and hands them, with the event's id, name and normalized address,
 * to BackendCore.verify. It then removes the credential, writes the profile back, and denies
 * non-OK outcomes. The synchronized weak denied map carries each denial to enforce at MONITOR,
 * which denies again if another plugin re-allowed the login. checkStripped confirms at join that
 * no credential reached the player's profile.
 */
package dev.norvetix.networklock.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import dev.norvetix.networklock.core.Addresses;
import dev.norvetix.networklock.core.BackendCore;
import dev.norvetix.networklock.core.MiniText;
import dev.norvetix.networklock.core.Outcome;
import dev.norvetix.networklock.core.PlayerIdentity;
import dev.norvetix.networklock.core.ProfileScrubber;
import dev.norvetix.networklock.core.SecurityLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Verification through the Paper profile API, rejecting logins in {@code AsyncPlayerPreLoginEvent}.
 * Only registered on a server that passed {@code PaperSupport.missingApi()}.
 */
final class PaperLoginListener implements Listener {

    private final BackendCore core;

    private final Logger logger;

    // Another plugin running after us can re-allow a login we denied; the denial outcome is kept per
    // event so a MONITOR listener can re-assert it.
    private final Map<AsyncPlayerPreLoginEvent, Outcome> denied = Collections.synchronizedMap(new WeakHashMap<>());

    PaperLoginListener(BackendCore core, Logger logger) {
        this.core = core;
        this.logger = logger;
    }

    /**
     * The event is asynchronous, so logins can be verified concurrently; that is why the denied
     * map is synchronized.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void verify(AsyncPlayerPreLoginEvent e) {
        Outcome outcome;
        try {
            PlayerProfile profile = e.getPlayerProfile();
            // All networklock values are gathered so that core.verify sees every credential
            // attached to the profile.
            List<String> tokens = new ArrayList<>(1);
            List<PlayerIdentity.Property> others = new ArrayList<>();
            for (ProfileProperty p : profile.getProperties()) {
                if ("networklock".equals(p.getName())) {
                    tokens.add(p.getValue());
                } else {
                    others.add(new PlayerIdentity.Property(
                            p.getName(), p.getValue(), p.getSignature()));
                }
            }
            PlayerIdentity identity = new PlayerIdentity(e.getUniqueId(), e.getName(),
                    Addresses.normalize(e.getAddress()), others);
            outcome = core.verify(identity, tokens);
            // The credential is removed whether or not verify accepted it.
            if (!tokens.isEmpty()) {
                // strip the used credential so nothing later sees it
                profile.removeProperty("networklock");
                // The edited profile is written back to the event rather than relying on the local
                // object alone.
                e.setPlayerProfile(profile);
                if (core.debug()) {
                    // confirm the removal actually took effect
                    boolean left = false;
                    for (ProfileProperty p : e.getPlayerProfile().getProperties()) {
                        left |= "networklock".equals(p.getName());
                    }
                    logger.info("Used credential " + (left ? "left in (read-only)" : "removed from")
                            + " the profile of " + SecurityLog.clean(e.getName()));
                }
            }
        } catch (Throwable t) {
            // Exceptions and Errors alike end in INTERNAL_ERROR, which is then denied rather than
            // let through.
            logger.severe("Error verifying login of " + SecurityLog.clean(e.getName()) + " (denied): " + t);
            outcome = Outcome.INTERNAL_ERROR;
        }
        if (outcome != Outcome.OK) {
            // Stored before deny; enforce later consumes the entry.
            denied.put(e, outcome);
            deny(e, outcome);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void enforce(AsyncPlayerPreLoginEvent e) {
        // remove consumes the entry so each event is checked once; logins that verify allowed have
        // no entry.
        Outcome outcome = denied.remove(e);
        // Only ALLOWED is overridden; any other refusal result set by another plugin is kept.
        if (outcome != null && e.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            logger.warning("Another plugin re-allowed a login NetworkLock denied (" + SecurityLog.clean(e.getName())
                    + "); denying again");
            deny(e, outcome);
        }
    }

    /**
     * Reports a credential still present on the profile at join; the absent case is only logged in
     * debug mode.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void checkStripped(PlayerJoinEvent e) {
        try {
            // A leftover credential is logged as severe in every mode, not only debug, and the
            // first match ends the check.
            for (ProfileProperty p : e.getPlayer().getPlayerProfile().getProperties()) {
                if ("networklock".equals(p.getName())) {
                    logger.severe("Connection credential still present on "
                            + SecurityLog.clean(e.getPlayer().getName())
                            + "'s profile; please report this with your server version");
                    return;
                }
            }
            if (core.debug()) {
                logger.info("Credential absent at join for " + SecurityLog.clean(e.getPlayer().getName()));
            }
        } catch (LinkageError oldPaper) {
            // without Player.getPlayerProfile(), read the profile reflectively (debug mode only)
            if (!core.debug()) {
                return;
            }
            try {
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
    }

    private void deny(AsyncPlayerPreLoginEvent e, Outcome outcome) {
        try {
            // Kick text for the outcome comes from the core and is converted to legacy colour
            // codes.
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, MiniText.anyToLegacy(core.kickText(outcome)));
        } catch (Throwable t) {
            // still deny, just without the kick message
            e.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
        }
    }
}
