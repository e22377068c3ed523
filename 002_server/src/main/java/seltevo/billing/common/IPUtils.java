package seltevo.billing.common;

/**
 * IPv4 addresses as longs: dotted text, nets and subnets.
 */
public class IPUtils {

    /**
     * A net: address given, network, netmask, the first and the last host and the mask length.
     */
    public static class Netv4 {
        public long address;
        public long network;
        public long netmask;
        public long hostMin;
        public long hostMax;
        public short bitmask;
    }

    public static String convertLongIpToString(long ip) {
        // Each byte is masked after the shift. For example, 3232235777 gives 192.168.1.1.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * The address a.b.c.d as a long, 0 when the text is no address.
     */
    public static long convertStringIPtoLong(String ip) {
        // split drops trailing empty strings, so "1.2.3.4." still yields four parts and is
        // accepted.
        String[] parts = ip == null ? new String[0] : ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        long result = 0;
        for (String part : parts) {
            int value;
            try {
                value = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return 0;
            }
            if (value < 0 || value > 255) {
                return 0;
            }
            // Each part fills the next 8 bits, so a.b.c.d becomes a*2^24 + b*2^16 + c*2^8 + d.
            result = result << 8 | value;
        }
        return result;
    }

    /**
     * The net of the address with a mask of bitmask bits; hosts are those between the network and the broadcast
     * address, a /32 has its one.
     */
    public static Netv4 getNet(long address, short bitmask) {
        Netv4 net = new Netv4();
        // The mask length is clamped to 0..32, so a bad length never makes the shifts below
        // overflow.
        net.bitmask = (short) Math.max(0, Math.min(32, bitmask));
        net.address = address;
        // For a /24 this gives 0xFFFFFF00, which is 255.255.255.0.
        net.netmask = net.bitmask == 0 ? 0 : 0xFFFFFFFFL << (32 - net.bitmask) & 0xFFFFFFFFL;
        net.network = address & net.netmask;
        long broadcast = net.network | ~net.netmask & 0xFFFFFFFFL;
        net.hostMin = net.bitmask == 32 ? net.network : net.network + 1;
        net.hostMax = net.bitmask == 32 ? broadcast : broadcast - 1;
        return net;
    }

    /**
     * The first whole net of bitmask bits within the addresses a1..a2, or null when none fits.
     */
    public static Netv4 subnet(long a1, long a2, short bitmask) {
        long size = 1L << (32 - Math.max(0, Math.min(32, bitmask)));
        // Rounds a1 up to the next multiple of the net size. For a1 = 5 and /30 (size 4) the start
        // is 8. That net fits only if 11 <= a2.
        long start = (a1 + size - 1) / size * size;
        return start + size - 1 <= a2 ? getNet(start, bitmask) : null;
    }
}
