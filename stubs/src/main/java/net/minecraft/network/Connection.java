/*
 * Stand-in, not shipped: Minecraft's network Connection as the Sponge stand-in host holds it for a
 * logging-in player: a field holding its current packet listener, which the plug-in reaches by
 * reflection to strip the credential from the login profile.
 */
package net.minecraft.network;

public class Connection {

    private volatile PacketListener packetListener;

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }
}
