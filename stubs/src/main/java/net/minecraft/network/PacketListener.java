/*
 * Stand-in, not shipped: Minecraft's PacketListener, the handler a network connection hands its
 * packets to in the connection's current phase (login, then play).
 */
package net.minecraft.network;

public interface PacketListener {
}
