/*
 * Stand-in, not shipped: Bukkit's AsyncPlayerPreLoginEvent with Paper's profile members, fired off
 * the main thread before a player object exists. Only the members the plug-in and the host use.
 */
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    private final String name;
    private final InetAddress ipAddress;
    private final UUID uniqueId;
    private PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private String message = "";

    /**
     * The raw address, transferred flag and hostname are dropped here, while Paper's event keeps
     * them.
     */
    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, InetAddress rawAddress, UUID uniqueId,
                                    boolean transferred, PlayerProfile profile, String hostname) {
        this.name = name;
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
        this.profile = profile;
    }

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public Result getLoginResult() {
        return result;
    }

    public void setLoginResult(Result result) {
        this.result = result;
    }

    public String getKickMessage() {
        return message;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return ipAddress;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Bukkit's enum also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }
}
