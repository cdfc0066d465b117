/*
 * Matches client IP addresses against configured CIDR ranges or single addresses. normalize turns
 * a connection or an address into its host text with any IPv6 zone id removed, and gives an empty
 * string when there is no address. Cidr.parse reads a literal into raw bytes and a prefix length,
 * then stores the network already masked. contains masks a candidate to the same prefix and
 * compares bytes, so both sides go through mask with identical rules.
 */
package dev.norvetix.networklock.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * IP matching without platform classes. Accepts single addresses and CIDR ranges.
 */
public final class Addresses {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Addresses() {
    }

    /** The host address text without an IPv6 zone id. */
    public static String normalize(InetAddress address) {
        if (address == null) {
            return "";
        }
        String text = address.getHostAddress();
        // Everything from '%' on is dropped, so "fe80:0:0:0:0:0:0:1%eth0" becomes
        // "fe80:0:0:0:0:0:0:1" and compares equal to configured text.
        int zone = text.indexOf('%');
        return zone >= 0 ? text.substring(0, zone) : text;
    }

    /** The client address of a connection, or empty when there is none. */
    public static String normalize(SocketAddress address) {
        // An unresolved InetSocketAddress has a null address, and any other SocketAddress kind
        // carries no IP, so both give the empty string.
        if (address instanceof InetSocketAddress socket && socket.getAddress() != null) {
            return normalize(socket.getAddress());
        }
        return "";
    }

    /** A CIDR range ({@code 10.0.0.0/8}, {@code fd00::/8}) or a single address. */
    public static final class Cidr {
        private final byte[] network;
        private final int prefix;

        /**
         * The bytes are stored as given; parse always passes them already masked, and contains
         * compares against them directly.
         */
        public Cidr(byte[] network, int prefix) {
            this.network = network;
            this.prefix = prefix;
        }

        public byte[] network() {
            return network;
        }

        public int prefix() {
            return prefix;
        }

        public static Cidr parse(String text) {
            String value = text.trim();
            int slash = value.indexOf('/');
            String addressPart = slash < 0 ? value : value.substring(0, slash);
            // Only hex digits, colons and dots pass, so text with spaces or other letters is
            // rejected before getByName sees it.
            if (!addressPart.matches("[0-9A-Fa-f:.]+")) {
                throw new IllegalArgumentException("not an IP address: " + text);
            }
            InetAddress address;
            try {
                address = InetAddress.getByName(addressPart);
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("not an IP address: " + text);
            }
            byte[] bytes = address.getAddress();
            int maxPrefix = bytes.length * 8;
            // Without a slash the whole address is matched: 32 for IPv4, 128 for IPv6. An empty or
            // non-numeric prefix makes parseInt throw NumberFormatException, which is itself an
            // IllegalArgumentException.
            int prefix = slash < 0 ? maxPrefix : Integer.parseInt(value.substring(slash + 1));
            if (prefix < 0 || prefix > maxPrefix) {
                throw new IllegalArgumentException("bad prefix length: " + text);
            }
            return new Cidr(mask(bytes, prefix), prefix);
        }

        public boolean contains(InetAddress address) {
            byte[] bytes = address.getAddress();
            if (bytes.length != network.length) {
                return false; // IPv4 never matches IPv6 space
            }
            // The candidate is cut to the stored prefix before comparing, so any host bits in it
            // are ignored.
            return Arrays.equals(mask(bytes, prefix), network);
        }
    }

    static byte[] mask(byte[] bytes, int prefix) {
        // Works on a copy, so the caller's array stays unchanged.
        byte[] masked = bytes.clone();
        for (int i = 0; i < masked.length; i++) {
            int bits = Math.max(0, Math.min(8, prefix - i * 8));
            int keep = (0xFF << (8 - bits)) & 0xFF;
            masked[i] &= (byte) keep;
        }
        return masked;
    }

    static boolean isV4(InetAddress address) {
        return address instanceof Inet4Address;
    }
}
