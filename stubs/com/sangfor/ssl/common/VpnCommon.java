/*
 * Stand-in for the Sangfor SSL VPN client SDK (not served by any registry): ipToLong only.
 */
package com.sangfor.ssl.common;

public class VpnCommon {

    /** Dotted IPv4 text to its number, first part highest; 0 for text that is not one. */
    public static long ipToLong(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        long result = 0;
        try {
            for (String part : parts) {
                result = (result << 8) | (Long.parseLong(part) & 0xff);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }
}
